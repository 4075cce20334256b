/*
 * Business web service stand-in, schedule group: another worker's day (DownloadScheduleForOtherUser), a schedule's
 * items, attached files and attached images (downloads, and the file hand-over DownloadFileAttach, which also serves the
 * "locationFiles" of the location group), schedule upload
 * (new, unplanned, edit, order), item upload, result status (arrive/depart/cancel/absent), note update and the image
 * upload/delete/title change. State: the "schedules", "scheduleItems", "scheduleFiles" and "scheduleAttaches"
 * sections of stubs/server/data/business.json plus what the app sends; "statusHistory" keeps every status received.
 * A schedule whose ManageTerminalUpdateState is "1" is being changed on the manager terminal: edits and statuses for it
 * are refused with "13" (update conflict).
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScheduleEndpoints implements BusinessServer.Endpoints {

    @Override
    public void register(BusinessServer s) {
        s.on("DownloadScheduleForOtherUser", c -> {
            c.user();
            JsonArray rows = new JsonArray();
            for (JsonObject sch : rowsOf(s, "schedules", c.param("iOtherUserId"), c.param("iBusinessDate"), c.param("iScheduleNo"))) {
                JsonObject row = sch.deepCopy();
                row.addProperty("DispFlag", true);
                rows.add(row);
            }
            c.list("SCHEDULE", rows);
        });
        s.on("DownloadScheduleItem", c -> c.list("SCHEDULE_ITEM", copies(rowsOf(s, "scheduleItems", owner(c),
                c.param("iBusinessDate"), c.param("iScheduleNo")))));
        s.on("DownloadScheduleFileAttachItem", c -> c.list("SCHEDULE_FILEATTACHITEM", copies(rowsOf(s, "scheduleFiles",
                owner(c), c.param("iBusinessDate"), c.param("iScheduleNo")))));
        s.on("DownloadScheduleAttach", c -> {
            JsonArray rows = new JsonArray();
            for (JsonObject a : rowsOf(s, "scheduleAttaches", owner(c), c.param("iBusinessDate"), c.param("iScheduleNo"))) {
                if (s.changedSince(a, c.param("iDownloadDate"))) {
                    rows.add(a.deepCopy());
                }
            }
            c.list("SCHEDULE_ATTACH", rows);
        });

        // The file (of a schedule or of a location) goes from the application server's source folder to the public
        // target folder, where the row's Url then answers it.
        s.on("DownloadFileAttach", c -> {
            c.user();
            for (String section : new String[]{"scheduleFiles", "locationFiles"}) {
                for (JsonElement e : s.rows(section)) {
                    JsonObject f = e.getAsJsonObject();
                    if (c.param("iFileAttachname").equals(str(f, "FileAttachname")) && c.param("iSourceFolder").equals(str(f, "SourceFolder"))) {
                        s.publish(c.param("iTargetFolder") + "/" + str(f, "FileAttachname"), str(f, "Content").getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
            throw new BusinessServer.Refused("12", "file not found");
        });

        s.on("UploadSchedule", c -> {
            String userId = str(c.user(), "UserId");
            JsonArray out = new JsonArray();
            for (JsonElement e : c.jsonList("iSCHEDULE", "SCHEDULE")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject row;
                if ("2".equals(str(req, "RegistState")) || "3".equals(str(req, "RegistState"))) {
                    // New (planned or unplanned): the server numbers it after the day's last schedule.
                    row = req.deepCopy();
                    row.addProperty("UserId", userId);
                    row.addProperty("ScheduleNo", String.valueOf(max(s, userId, str(req, "BusinessDate"), "ScheduleNo") + 1));
                    row.addProperty("Order", String.valueOf(max(s, userId, str(req, "BusinessDate"), "Order") + 1));
                    row.addProperty("AttachEntryAmount", "0");
                    row.addProperty("ManageTerminalUpdateState", "0");
                    s.rows("schedules").add(row);
                } else {
                    row = schedule(s, userId, str(req, "BusinessDate"), str(req, "ScheduleNo"));
                    for (String f : req.keySet()) {
                        if (!f.equals("ScheduleNo") && !f.equals("BusinessDate") && !f.equals("RegistState")) {
                            row.add(f, req.get(f));
                        }
                    }
                }
                row.remove("RegistState");
                BusinessServer.touch(row);
                JsonObject reply = row.deepCopy();
                JsonObject location = s.find("locations", "LocationId", str(row, "LocationId"));
                reply.addProperty("Distance", "0");
                reply.addProperty("TimeRequired", "0");
                reply.addProperty("WorkingHours", location == null ? "0" : str(location, "WorkingHours"));
                out.add(reply);
            }
            c.put("SCHEDULE", out);
        });

        s.on("UploadScheduleItem", c -> {
            String userId = str(c.user(), "UserId");
            JsonArray out = new JsonArray();
            for (JsonElement e : c.jsonList("iSCHEDULE", "SCHEDULE_ITEM")) {
                JsonObject req = e.getAsJsonObject();
                schedule(s, userId, str(req, "BusinessDate"), str(req, "ScheduleNo"));
                JsonObject row = null;
                for (JsonObject i : rowsOf(s, "scheduleItems", userId, str(req, "BusinessDate"), str(req, "ScheduleNo"))) {
                    if (i.get("ManagementNo").getAsString().equals(str(req, "ManagementNo"))) {
                        row = i;
                    }
                }
                if ("3".equals(str(req, "RegistState"))) {
                    if (row != null) {
                        s.rows("scheduleItems").remove(row);
                    }
                    continue;
                }
                if (row == null) {
                    row = new JsonObject();
                    row.addProperty("UserId", userId);
                    s.rows("scheduleItems").add(row);
                }
                for (String f : req.keySet()) {
                    // "4" only toggles completion; other states replace the row's values.
                    if (!f.equals("RegistState") && (!"4".equals(str(req, "RegistState")) || !f.equals("ItemName") && !f.equals("Mount"))) {
                        row.add(f, req.get(f));
                    }
                }
                out.add(row.deepCopy());
            }
            c.put("ITEM", out);
        });

        s.on("SendResultStatus", c -> {
            String userId = str(c.user(), "UserId");
            for (JsonElement e : c.jsonList("iSTATUS", "STATUS")) {
                JsonObject st = e.getAsJsonObject();
                JsonObject row = schedule(s, userId, str(st, "BusinessDate"), str(st, "ScheduleNo"));
                String time = str(st, "WorkingDateTime").replaceAll("\\.\\d+$", "");
                String side = "1".equals(str(st, "ResultStatusNo")) ? "Arrival" : "Departure";
                row.addProperty("ResultStatusNo", str(st, "ResultStatusNo"));
                row.addProperty("ResultsTimeOf" + side, time);
                row.add("ResultsCommentOf" + side, st.get("ResultComment"));
                row.add("ResultsLatitudeOf" + side, st.get("Latitude"));
                row.add("ResultsLongitudeOf" + side, st.get("Longitude"));
                row.add("CarId", st.get("CarId"));
                row.add("CarName", st.get("CarName"));
                row.add("CarNo", st.get("CarNo"));
                BusinessServer.touch(row);
                JsonObject history = st.deepCopy();
                history.addProperty("UserId", userId);
                s.rows("statusHistory").add(history);
            }
        });

        s.on("UpdateNote", c -> {
            String userId = str(c.user(), "UserId");
            JsonArray out = new JsonArray();
            for (JsonElement e : c.jsonList("iSCHEDULE", "SCHEDULE")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject row = schedule(s, userId, str(req, "BusinessDate"), str(req, "ScheduleNo"));
                row.add("Note", req.get("Note"));
                BusinessServer.touch(row);
                out.add(row.deepCopy());
            }
            c.put("SCHEDULE", out);
        });

        // Images: iImage1..n in the order of iIMAGE_LIST; the server names and numbers them and publishes them at Url.
        s.on("UploadScheduleAttach", c -> {
            String userId = str(c.user(), "UserId");
            String date = c.param("iBusinessDate");
            String no = c.param("iScheduleNo");
            JsonObject row = schedule(s, userId, date, no);
            int next = 1;
            for (JsonObject a : rowsOf(s, "scheduleAttaches", userId, date, no)) {
                next = Math.max(next, a.get("ImageNo").getAsInt() + 1);
            }
            JsonArray out = new JsonArray();
            int part = 1;
            for (JsonElement e : c.jsonList("iIMAGE_LIST", "JsonImageList")) {
                JsonObject img = e.getAsJsonObject();
                byte[] bytes = c.fileParts.get("iImage" + part++);
                String name = date.replace("/", "") + "_" + no + "_" + next + ".jpg";
                JsonObject a = new JsonObject();
                a.addProperty("UserId", userId);
                a.addProperty("BusinessDate", date);
                a.addProperty("ScheduleNo", no);
                a.addProperty("ImageNo", next++);
                a.add("ImageTitle", img.get("ImageTitle"));
                a.add("PhotographyDatetime", img.get("PhotographyDatetime"));
                a.addProperty("AttachFilename", name);
                a.addProperty("Url", s.publish("SCH/" + name, bytes == null ? new byte[0] : bytes));
                a.addProperty("DownloadDate", BusinessServer.now());
                BusinessServer.touch(a);
                s.rows("scheduleAttaches").add(a);
                out.add(BusinessServer.pick(a, "ImageNo", "ImageTitle", "PhotographyDatetime", "AttachFilename"));
            }
            row.addProperty("AttachEntryAmount", String.valueOf(rowsOf(s, "scheduleAttaches", userId, date, no).length));
            c.put("list", out);
        });
        s.on("DeleteScheduleAttach", c -> {
            String userId = str(c.user(), "UserId");
            JsonObject row = schedule(s, userId, c.param("iBusinessDate"), c.param("iScheduleNo"));
            for (JsonObject a : images(s, c, userId)) {
                s.rows("scheduleAttaches").remove(a);
            }
            row.addProperty("AttachEntryAmount", String.valueOf(rowsOf(s, "scheduleAttaches", userId,
                    c.param("iBusinessDate"), c.param("iScheduleNo")).length));
        });
        s.on("TitleModifyScheduleAttach", c -> {
            String userId = str(c.user(), "UserId");
            schedule(s, userId, c.param("iBusinessDate"), c.param("iScheduleNo"));
            JsonArray list = c.jsonList("iIMAGE_LIST", "JsonImageList");
            for (JsonObject a : images(s, c, userId)) {
                for (JsonElement e : list) {
                    if (e.getAsJsonObject().get("ImageNo").getAsInt() == a.get("ImageNo").getAsInt()) {
                        a.add("ImageTitle", e.getAsJsonObject().get("ImageTitle"));
                        BusinessServer.touch(a);
                    }
                }
            }
        });
    }

    /** The user whose rows a download asks for: iOtherUserId with iOtherUserMode "1", else the session's user. */
    private static String owner(BusinessServer.Call c) {
        String self = str(c.user(), "UserId");
        return "1".equals(c.param("iOtherUserMode")) ? c.param("iOtherUserId") : self;
    }

    /** The rows of a section for one user and day, and one schedule when scheduleNo is not empty. */
    private static JsonObject[] rowsOf(BusinessServer s, String section, String userId, String date, String scheduleNo) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.rows(section)) {
            JsonObject r = e.getAsJsonObject();
            if (userId != null && userId.equals(str(r, "UserId")) && date != null && date.equals(str(r, "BusinessDate"))
                    && (scheduleNo == null || scheduleNo.isEmpty() || scheduleNo.equals(str(r, "ScheduleNo")))) {
                out.add(r);
            }
        }
        return out.toArray(new JsonObject[0]);
    }

    private static JsonArray copies(JsonObject[] rows) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            out.add(r.deepCopy());
        }
        return out;
    }

    /** The user's schedule; "12" (not found) when it is gone. */
    private static JsonObject schedule(BusinessServer s, String userId, String date, String scheduleNo) {
        JsonObject[] rows = rowsOf(s, "schedules", userId, date, scheduleNo);
        if (scheduleNo == null || scheduleNo.isEmpty() || rows.length == 0) {
            throw new BusinessServer.Refused("12", "schedule not found");
        }
        if ("1".equals(str(rows[0], "ManageTerminalUpdateState"))) {
            throw new BusinessServer.Refused("13", "changed on the manager terminal");
        }
        return rows[0];
    }

    private static int max(BusinessServer s, String userId, String date, String field) {
        int max = 0;
        for (JsonObject r : rowsOf(s, "schedules", userId, date, "")) {
            max = Math.max(max, Integer.parseInt(str(r, field)));
        }
        return max;
    }

    /** The stored images of the request's schedule named in its iIMAGE_LIST. */
    private static List<JsonObject> images(BusinessServer s, BusinessServer.Call c, String userId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : rowsOf(s, "scheduleAttaches", userId, c.param("iBusinessDate"), c.param("iScheduleNo"))) {
            for (JsonElement e : c.jsonList("iIMAGE_LIST", "JsonImageList")) {
                if (e.getAsJsonObject().get("ImageNo").getAsInt() == a.get("ImageNo").getAsInt()) {
                    out.add(a);
                }
            }
        }
        return out;
    }
}
