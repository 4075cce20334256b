/*
 * Business web service stand-in, group of the way from login to the top menu: the business-date check (DownloadSchedule:
 * the session user's schedules of a day), the worker search (SearchUser: one row per user and group, by text or by kana
 * row) and the course start (CreateSchedule: the day's schedules made from a template's locations). Answers come from
 * the state (stubs/server/data/business.json). The top menu's unopened-message count is MessageEndpoints'.
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StartEndpoints implements BusinessServer.Endpoints {

    /** Schedule fields the app reads (the row's UserId is the server's own). */
    private static final String[] SCHEDULE = {"BusinessDate", "ScheduleNo", "Order", "CarId", "CarName", "CarNo", "LocationId",
            "LocationName", "TelNo", "ResultStatusNo", "DesignateTimeOfStart", "DesignateTimeOfEnd", "EstimatedTimeOfArrival",
            "EstimatedTimeOfDeparture", "ResultsTimeOfArrival", "ResultsCommentOfArrival", "ResultsLatitudeOfArrival",
            "ResultsLongitudeOfArrival", "ResultsTimeOfDeparture", "ResultsCommentOfDeparture", "ResultsLatitudeOfDeparture",
            "ResultsLongitudeOfDeparture", "Note", "AttachEntryAmount", "ManageTerminalUpdateState", "PaymentMethod",
            "SettlementAmount", "RecoveryType"};

    /** Kana rows of the user search (hiragana; katakana readings are folded to hiragana). */
    private static final String[] ROWS = {"あいうえおぁぃぅぇぉ", "かきくけこがぎぐげご", "さしすせそざじずぜぞ", "たちつてとだぢづでどっ",
            "なにぬねの", "はひふへほばびぶべぼぱぴぷぺぽ", "まみむめも", "やゆよゃゅょ", "らりるれろ", "わをんゎ"};

    @Override
    public void register(BusinessServer s) {
        s.on("DownloadSchedule", c -> {
            String userId = str(c.user(), "UserId");
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.rows("schedules")) {
                JsonObject sch = e.getAsJsonObject();
                if (userId.equals(str(sch, "UserId")) && str(sch, "BusinessDate").equals(c.param("iBusinessDate"))
                        && (isEmpty(c.param("iScheduleNo")) || c.param("iScheduleNo").equals(str(sch, "ScheduleNo")))
                        && s.changedSince(sch, c.param("iDownloadDate"))) {
                    rows.add(BusinessServer.pick(sch, SCHEDULE));
                }
            }
            c.list("SCHEDULE", rows);
        });

        s.on("SearchUser", c -> {
            JsonObject me = c.user();
            String text = c.param("iSearchString");
            String row = c.param("iRowString");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : s.rows("users")) {
                JsonObject u = e.getAsJsonObject();
                String kana = hiragana(str(u, "UserKana"));
                boolean hit = !isEmpty(text)
                        ? (str(u, "UserName") + kana).replace(" ", "").contains(hiragana(text).replace(" ", "").replace("　", ""))
                        : isEmpty(row) || "全".equals(row) || (!kana.isEmpty() && rowOf(row).indexOf(kana.charAt(0)) >= 0);
                if (hit && s.company(u) == s.company(me)) {
                    found.add(u);
                }
            }
            found.sort(Comparator.comparing(u -> hiragana(str(u, "UserKana"))));
            JsonArray rows = new JsonArray();
            for (JsonObject u : found) {
                for (JsonElement g : u.getAsJsonArray("Groups")) {
                    JsonObject r = BusinessServer.pick(s.find("groups", "GroupId", g.getAsString()), "GroupId", "GroupName");
                    r.add("UserId", u.get("UserId"));
                    r.add("UserName", u.get("UserName"));
                    r.add("UserKana", u.get("UserKana"));
                    rows.add(r);
                }
            }
            c.put("USER", rows);
        });

        // The template's locations become the day's schedules of that user, numbered after the ones the day has.
        s.on("CreateSchedule", c -> {
            c.user();
            JsonObject template = s.find("templates", "TemplateNo", c.param("iTemplateNo"));
            JsonObject user = s.find("users", "UserId", c.param("iUserId"));
            if (template == null || user == null || isEmpty(c.param("iBusinessDate"))) {
                throw new BusinessServer.Refused("12", "template or user not found");
            }
            int no = 0;
            for (JsonElement e : s.rows("schedules")) {
                JsonObject sch = e.getAsJsonObject();
                if (str(user, "UserId").equals(str(sch, "UserId")) && c.param("iBusinessDate").equals(str(sch, "BusinessDate"))) {
                    no = Math.max(no, Integer.parseInt(str(sch, "ScheduleNo")));
                }
            }
            JsonObject car = s.find("cars", "CarId", str(user, "CarId"));
            for (JsonElement l : template.getAsJsonArray("Locations")) {
                JsonObject location = s.find("locations", "LocationId", l.getAsString());
                JsonObject sch = new JsonObject();
                for (String f : SCHEDULE) {
                    sch.addProperty(f, "");
                }
                no++;
                sch.addProperty("UserId", str(user, "UserId"));
                sch.addProperty("BusinessDate", c.param("iBusinessDate"));
                sch.addProperty("ScheduleNo", String.valueOf(no));
                sch.addProperty("Order", String.valueOf(no));
                sch.add("CarId", BusinessServer.s(car == null ? "" : str(car, "CarId")));
                sch.add("CarName", BusinessServer.s(car == null ? "" : str(car, "CarName")));
                sch.add("CarNo", BusinessServer.s(car == null ? "" : str(car, "CarNo")));
                sch.add("LocationId", location.get("LocationId"));
                sch.add("LocationName", location.get("LocationName"));
                sch.add("TelNo", location.get("TelNo"));
                sch.addProperty("ResultStatusNo", "0");
                for (String f : new String[]{"ResultsLatitudeOfArrival", "ResultsLongitudeOfArrival", "ResultsLatitudeOfDeparture",
                        "ResultsLongitudeOfDeparture", "AttachEntryAmount", "ManageTerminalUpdateState", "SettlementAmount"}) {
                    sch.addProperty(f, "0");
                }
                BusinessServer.touch(sch);
                s.rows("schedules").add(sch);
            }
        });
    }

    static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    static String rowOf(String label) {
        for (String row : ROWS) {
            if (row.indexOf(label.charAt(0)) >= 0) {
                return row;
            }
        }
        return label;
    }

    /** Katakana to hiragana (other characters stay). */
    static String hiragana(String text) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        for (int i = 0; i < sb.length(); i++) {
            char ch = sb.charAt(i);
            if (ch >= 'ァ' && ch <= 'ヶ') {
                sb.setCharAt(i, (char) (ch - 0x60));
            }
        }
        return sb.toString();
    }
}
