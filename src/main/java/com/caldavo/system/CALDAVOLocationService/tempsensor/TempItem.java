/*
 * Loads temperature measurement items from the server's schedule data and writes back which item
 * of a type has been chosen. Schedules and their items are fetched in two calls and joined into
 * Schedule objects by schedule number. The Note of each schedule is parsed into a TempResult, and
 * a schedule counts as pending while that result holds no date. Items are encoded in ItemName as a
 * name plus a lower and an upper alert limit. The item's CompletionFlag maps to the selected
 * state.
 */
package com.caldavo.system.CALDAVOLocationService.tempsensor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caldavo.system.CALDAVOLocationService.R;
import com.caldavo.system.CALDAVOLocationService.common.AppSettings;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadSchedule;
import com.caldavo.system.CALDAVOLocationService.serverapi.DownloadScheduleItem;
import com.caldavo.system.CALDAVOLocationService.serverapi.UploadScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TempItem {
    /**
     * Splits ItemName into name, lower limit and upper limit; this is the full-width space that
     * TempResult also turns into an ASCII space.
     */
    private static final String SEPARATOR = "　";
    private final TempItemType type;
    private final String name;
    private final TempRange alertRange;
    /**
     * Only mutable field; it starts from the server's CompletionFlag and can be changed locally
     * with setSelected.
     */
    private boolean selected;

    /**
     * Uses only the first schedule whose result is not yet sent, and drops items that do not
     * parse. Returns an empty list when every schedule is sent or none exist.
     */
    public static List<TempItem> download(@NonNull Context context, @NonNull String businessDate) throws Exception {
        return Schedule.download(context, businessDate).stream()
                .filter(x -> !x.getResult().isSent())
                .findFirst()
                .map(x -> x.getItems().stream()
                        .map(TempItem::parse)
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .collect(Collectors.toList()))
                .orElse(new ArrayList<>());
    }

    /**
     * Makes uncompletedItem the one flagged "1" among items of its type, and flags the others "0".
     * This applies to every unsent schedule, not just the first. Items match on name only, and
     * items of the other type are left alone. Example: FROZEN items A (flag "1") and B (flag "0"),
     * with B chosen: A becomes "0" and B becomes "1", and both go into one upload. If A is chosen
     * instead, nothing changes and no upload is made.
     */
    public static void update(@NonNull Context context, @NonNull String businessDate, @NonNull TempItem uncompletedItem) throws Exception {
        List<UploadScheduleItem.RequestData> uploadData = new ArrayList<>();

        Schedule.download(context, businessDate).forEach(schedule -> {
            if (schedule.getResult().isSent())
                return;

            schedule.getItems().forEach(downloadData -> {
                TempItem.parse(downloadData).ifPresent(item -> {
                    if (!item.getType().equals(uncompletedItem.getType()))
                        return;

                    String completionFlag = StringUtils.equals(item.getName(), uncompletedItem.getName()) ? "1" : "0";
                    // Skips items whose flag already has the target value, so only real changes
                    // are uploaded.
                    if (StringUtils.equals(completionFlag, downloadData.CompletionFlag))
                        return;

                    // Only the downloaded copy is changed here; the server sees the change only
                    // through the upload below.
                    downloadData.CompletionFlag = completionFlag;
                    UploadScheduleItem.RequestData requestData = new UploadScheduleItem.RequestData();
                    requestData.BusinessDate = downloadData.BusinessDate;
                    requestData.ScheduleNo = downloadData.ScheduleNo;
                    requestData.ManagementNo = downloadData.ManagementNo;
                    requestData.WorkType = downloadData.WorkType;
                    requestData.ItemName = downloadData.ItemName;
                    requestData.Mount = downloadData.Mount;
                    requestData.RegistState = "4";
                    requestData.CompletionFlag = completionFlag;
                    uploadData.add(requestData);
                });
            });
        });

        // Avoids a server call when no flag changed.
        if (!uploadData.isEmpty())
            uploadScheduleItem(context, uploadData);
    }

    public static Optional<TempItem> parse(DownloadScheduleItem.ResponseData data) {
        return parse(data.WorkType, data.ItemName, data.CompletionFlag);
    }

    /**
     * ItemName must split into exactly three parts: a non-empty name and two numbers. Example:
     * "Box" + full-width space + "-25" + full-width space + "-15" gives name "Box" with range
     * (-25, -15). Fewer or more parts, or an unparsable limit, yield empty.
     */
    public static Optional<TempItem> parse(@NonNull String workType, @NonNull String name, @NonNull String completionFlag) {
        if (StringUtils.isEmpty(workType) || StringUtils.isEmpty(name))
            return Optional.empty();

        Optional<TempItemType> type = TempItemType.parse(workType);
        if (!type.isPresent())
            return Optional.empty();

        // String.split drops trailing empty parts, so a name ending in a separator has fewer than
        // three parts and is rejected.
        String[] names = name.split(SEPARATOR);
        if (names.length != 3)
            return Optional.empty();

        String itemName = names[0];
        if (StringUtils.isEmpty(itemName))
            return Optional.empty();

        OptionalDouble lowerLimit = Tools.parseDouble(names[1]);
        if (!lowerLimit.isPresent())
            return Optional.empty();

        OptionalDouble upperLimit = Tools.parseDouble(names[2]);
        if (!upperLimit.isPresent())
            return Optional.empty();

        // Any flag other than exactly "1", including empty, means not selected.
        boolean selected = StringUtils.equals(completionFlag, "1");
        return Optional.of(new TempItem(type.get(), itemName, new TempRange(lowerLimit.getAsDouble(), upperLimit.getAsDouble()), selected));
    }

    /**
     * Fails with the HTTP error message when there is no response, and with "[code] message" when
     * ResultCode is anything but "0".
     */
    private static List<DownloadSchedule.ResponseData> downloadSchedules(
            @NonNull Context context,
            @NonNull String businessDate)
            throws Exception {
        final AppSettings appSettings = new AppSettings(context);
        DownloadSchedule.Response response = new DownloadSchedule(appSettings.WebServiceUrl(), appSettings.PlsKey()).Execute(businessDate, "", appSettings.DownloadDateScheduleItem());
        if (response == null) {
            throw new Exception(context.getString(R.string.message_http_error));
        } else if (!"0".equals(response.ResultCode)) {
            throw new Exception(String.format("[%s] %s", response.ResultCode, response.ResultMessage));
        }

        return response.SCHEDULE;
    }

    /**
     * Same error rules as downloadSchedules. The returned items still have to be grouped by
     * ScheduleNo.
     */
    private static List<DownloadScheduleItem.ResponseData> downloadScheduleItems(
            @NonNull Context context,
            @NonNull String businessDate,
            @NonNull String scheduleNo)
            throws Exception {
        final AppSettings appSettings = new AppSettings(context);
        DownloadScheduleItem.Response response = new DownloadScheduleItem(appSettings.WebServiceUrl(), appSettings.PlsKey()).Execute(businessDate, scheduleNo, appSettings.DownloadDateScheduleItem());
        if (response == null) {
            throw new Exception(context.getString(R.string.message_http_error));
        } else if (!"0".equals(response.ResultCode)) {
            throw new Exception(String.format("[%s] %s", response.ResultCode, response.ResultMessage));
        }

        return response.SCHEDULE_ITEM;
    }

    /**
     * Sends all changed items in one request, with the same error rules as the downloads.
     */
    private static void uploadScheduleItem(
            @NonNull Context context,
            @NonNull List<UploadScheduleItem.RequestData> postDataList)
            throws Exception {
        final AppSettings appSettings = new AppSettings(context);
        UploadScheduleItem.Response response = new UploadScheduleItem(appSettings.WebServiceUrl(), appSettings.PlsKey()).Execute(postDataList);
        if (response == null) {
            throw new Exception(context.getString(R.string.message_http_error));
        } else if (!"0".equals(response.ResultCode)) {
            throw new Exception(String.format("[%s] %s", response.ResultCode, response.ResultMessage));
        }
    }

    public TempItem(
            @NonNull TempItemType type,
            @NonNull String name,
            @NonNull TempRange alertRange,
            boolean selected) {
        this.type = type;
        this.name = name;
        this.alertRange = alertRange;
        this.selected = selected;
    }

    public TempItemType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public TempRange getAlertRange() {
        return alertRange;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

    /**
     * False when there is no reading or the reading has no value. Otherwise true when
     * alertRange.isWithin rejects the value.
     */
    public boolean isAlert(@Nullable TempData tempData) {
        if (tempData == null)
            return false;

        OptionalDouble value = tempData.getValue();
        if (!value.isPresent())
            return false;

        return !this.alertRange.isWithin(value.getAsDouble());
    }

    /**
     * スケジュール情報
     */
    private static class Schedule {
        /**
         * ダウンロードスケジュールを取得する。
         *
         * @param context 呼び出し元のコンテキスト
         */
        @NonNull
        public static List<Schedule> download(@NonNull Context context, @NonNull String businessDate)
                throws Exception {
            // Makes two server calls, schedules first, then items; an exception from either one
            // ends the download.
            return grouping(
                    TempItem.downloadSchedules(context, businessDate),
                    TempItem.downloadScheduleItems(context, businessDate, ""));
        }

        /**
         * Indexes items by ScheduleNo, keeping download order within each list. Items whose number
         * matches no schedule are dropped. A schedule with no items gets null here, which the
         * constructor turns into an empty list.
         */
        private static List<Schedule> grouping(
                List<DownloadSchedule.ResponseData> schedules,
                List<DownloadScheduleItem.ResponseData> scheduleItems) {
            Map<String, List<DownloadScheduleItem.ResponseData>> map = new HashMap<>();
            scheduleItems.forEach(x -> {
                List<DownloadScheduleItem.ResponseData> list = map.get(x.ScheduleNo);
                if (list == null)
                    map.put(x.ScheduleNo, list = new ArrayList<>());

                list.add(x);
            });

            return schedules.stream()
                    .map(x -> new Schedule(x, map.get(x.ScheduleNo)))
                    .collect(Collectors.toList());
        }

        private final DownloadSchedule.ResponseData schedule;
        private final List<DownloadScheduleItem.ResponseData> items;

        public Schedule(@NonNull DownloadSchedule.ResponseData schedule, List<DownloadScheduleItem.ResponseData> items) {
            this.schedule = schedule;
            // Sorts by ManagementNo as a number, so "2" comes before "10". Unparsable numbers sort
            // last as Long.MAX_VALUE, and the stable sort keeps ties in download order.
            this.items = items == null ?
                    new ArrayList<>() :
                    items.stream()
                            .sorted((a, b) ->
                                    Long.compare(
                                            Tools.parseLong(a.ManagementNo).orElse(Long.MAX_VALUE),
                                            Tools.parseLong(b.ManagementNo).orElse(Long.MAX_VALUE)))
                            .collect(Collectors.toList());
        }

        @NonNull
        public DownloadSchedule.ResponseData getSchedule() {
            return this.schedule;
        }

        @NonNull
        public List<DownloadScheduleItem.ResponseData> getItems() {
            return this.items;
        }

        @NonNull
        public TempResult getResult() {
            // Parses the Note again on every call, so each call returns a new TempResult.
            return TempResult.parse(this.schedule.Note);
        }
    }
}
