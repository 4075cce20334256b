/*
 * Business web service stand-in, master-data group: the downloads of the login/settings flow (System, Company, Account,
 * Status, Warning, Item, Group, ScheduleTemplate, UserList). Company, Account, System and Item answer the rows changed
 * after iDownloadDate; Status, Warning, Group, Template and UserList always answer the full set, because the app
 * empties those tables before it downloads them.
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class MasterEndpoints implements BusinessServer.Endpoints {

    private static final String[] COMPANY = {"CompanyId", "CompanyName", "CompanyKana", "ZipCode", "Address1", "Address2",
            "TelNo", "FaxNo", "MailAddress", "UserName", "Note", "Latitude", "Longitude", "LoginFailureCount"};

    @Override
    public void register(BusinessServer s) {
        s.on("DownloadSystem", c -> c.list("SYSTEM", changed(s, c, s.data.getAsJsonObject("system"))));
        s.on("DownloadCompany", c -> c.list("COMPANY", changed(s, c, BusinessServer.pick(s.company(c.user()), COMPANY))));
        s.on("DownloadAccount", c -> c.list("ACCOUNT", changed(s, c, s.data.getAsJsonObject("account"))));
        s.on("DownloadItem", c -> {
            c.user();
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.rows("items")) {
                if (s.changedSince(e.getAsJsonObject(), c.param("iDownloadDate"))) {
                    rows.add(e);
                }
            }
            c.list("ITEM", rows);
        });
        s.on("DownloadStatus", c -> c.list("STATUS", all(s, c, "statuses")));
        s.on("DownloadWarning", c -> c.list("WARNING", all(s, c, "warnings")));
        s.on("DownloadGroup", c -> c.list("GROUP", all(s, c, "groups")));

        s.on("DownloadScheduleTemplate", c -> {
            c.user();
            String groupId = c.param("iGroupId");
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.rows("templates")) {
                if (groupId == null || groupId.isEmpty() || groupId.equals(str(e.getAsJsonObject(), "GroupId"))) {
                    rows.add(BusinessServer.pick(e.getAsJsonObject(), "TemplateNo", "TemplateName", "GroupId"));
                }
            }
            c.list("TEMPLATE", rows);
        });

        // One row per other user (of the same company) and group, sorted by UserId, with the counts of their schedules on
        // iBusinessDate.
        s.on("DownloadUserList", c -> {
            JsonObject me = c.user();
            String date = c.param("iBusinessDate");
            List<JsonObject> users = new ArrayList<>();
            for (JsonElement e : s.rows("users")) {
                if (e.getAsJsonObject() != me && s.company(e.getAsJsonObject()) == s.company(me)) {
                    users.add(e.getAsJsonObject());
                }
            }
            users.sort(Comparator.comparing(u -> str(u, "UserId")));
            JsonArray rows = new JsonArray();
            for (JsonObject u : users) {
                int total = 0;
                int complete = 0;
                for (JsonElement e : s.rows("schedules")) {
                    JsonObject sch = e.getAsJsonObject();
                    if (str(u, "UserId").equals(str(sch, "UserId")) && date != null && date.equals(str(sch, "BusinessDate"))) {
                        total++;
                        complete += Arrays.asList("2", "3", "4").contains(str(sch, "ResultStatusNo")) ? 1 : 0;
                    }
                }
                for (JsonElement g : u.getAsJsonArray("Groups")) {
                    JsonObject group = s.find("groups", "GroupId", g.getAsString());
                    JsonObject row = BusinessServer.pick(u, "UserId", "UserName", "UserKana");
                    row.add("GroupId", g);
                    row.add("GroupName", group.get("GroupName"));
                    row.add("Order", group.get("Order"));
                    row.addProperty("TotalNumberOfSchedule", total);
                    row.addProperty("CompleteNumberOfSchedule", complete);
                    rows.add(row);
                }
            }
            c.list("UserInfo", rows);
        });
    }

    /** The single row as a list when it changed after iDownloadDate, else an empty list. */
    private static JsonArray changed(BusinessServer s, BusinessServer.Call c, JsonObject row) {
        c.user();
        JsonArray rows = new JsonArray();
        if (s.changedSince(row, c.param("iDownloadDate"))) {
            rows.add(row.deepCopy());
        }
        return rows;
    }

    private static JsonArray all(BusinessServer s, BusinessServer.Call c, String section) {
        c.user();
        return s.rows(section).deepCopy();
    }
}
