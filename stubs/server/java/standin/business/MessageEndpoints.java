/*
 * Business web service stand-in, message group: DownloadMessage, GetMessageUnOpendCount (the top menu's count),
 * SendMessage, SendOpenMessage and SendReplyMessage. The "messages" section keeps one row per message and addressee
 * (key SendUserId, SendDatetime, ReplyUserId) without SendReceiveFlag: a row is "1" (sent) for its sender and "2"
 * (received) for its addressee, so a message one user sends is received by the other, and an open notice or a reply
 * one side sends reaches the other side.
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MessageEndpoints implements BusinessServer.Endpoints {

    private static final String[] FIELDS = {"SendUserId", "SendUserName", "SendDatetime", "SendTelNo", "Subject", "Body",
            "AttachOnOff", "AttachFilename", "ReplyType", "SendOpenFlag", "ReplyUserId", "ReplyUserName", "ReplyDatetime",
            "ReplyTelNo", "ReplyComment", "ReplyOpenFlag", "ReplyOnOff", "ReplyFlag"};

    @Override
    public void register(BusinessServer s) {
        // The user's messages (sent and received) changed after iDownloadDate and sent since iRangeDatetime;
        // iOrder "1" = newest first.
        s.on("DownloadMessage", c -> {
            String me = str(c.user(), "UserId");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : s.rows("messages")) {
                JsonObject m = e.getAsJsonObject();
                String flag = me.equals(str(m, "ReplyUserId")) ? "2" : me.equals(str(m, "SendUserId")) ? "1" : null;
                if (flag != null && s.changedSince(m, c.param("iDownloadDate")) && inRange(m, c.param("iRangeDatetime"))) {
                    rows.add(out(m, flag));
                }
            }
            Comparator<JsonObject> bySent = Comparator.comparing(m -> str(m, "SendDatetime"));
            rows.sort("1".equals(c.param("iOrder")) ? bySent.reversed() : bySent);
            JsonArray list = new JsonArray();
            rows.forEach(list::add);
            c.list("MESSAGE", list);
        });

        // Received messages the user has not opened yet.
        s.on("GetMessageUnOpendCount", c -> {
            String me = str(c.user(), "UserId");
            int count = 0;
            for (JsonElement e : s.rows("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (me.equals(str(m, "ReplyUserId")) && "0".equals(str(m, "ReplyOpenFlag")) && inRange(m, c.param("iRangeDatetime"))) {
                    count++;
                }
            }
            c.put("UnOpendCount", String.valueOf(count));
        });

        // New messages of the user, one row per addressee; answered as stored.
        s.on("SendMessage", c -> {
            JsonObject me = c.user();
            JsonArray stored = new JsonArray();
            for (JsonElement e : c.jsonList("MESSAGE", "MESSAGE")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject to = s.find("users", "UserId", str(req, "ReplyUserId"));
                if (!str(me, "UserId").equals(str(req, "SendUserId"))) {
                    throw new BusinessServer.Refused("11", "SendUserId is not the user");
                }
                if (to == null) {
                    throw new BusinessServer.Refused("12", "no such addressee");
                }
                JsonObject m = new JsonObject();
                for (String f : FIELDS) {
                    m.add(f, BusinessServer.s(str(req, f)));
                }
                m.addProperty("ReplyUserName", str(to, "UserName"));
                for (String f : new String[] {"ReplyDatetime", "ReplyComment"}) {
                    m.addProperty(f, "");
                }
                for (String f : new String[] {"SendOpenFlag", "ReplyOpenFlag", "ReplyOnOff", "ReplyFlag"}) {
                    m.addProperty(f, "0");
                }
                JsonObject old = find(s, m);
                if (old != null) {
                    s.rows("messages").remove(old);
                }
                BusinessServer.touch(m);
                s.rows("messages").add(m);
                JsonObject row = out(m, "1");
                row.addProperty("RegistState", "0");
                stored.add(row);
            }
            c.put("MESSAGE", stored);
        });

        // Open notices: the addressee opened the message (ReplyOpenFlag), or the sender saw the reply (SendOpenFlag).
        s.on("SendOpenMessage", c -> {
            String me = str(c.user(), "UserId");
            for (JsonElement e : c.jsonList("MESSAGE", "MESSAGE")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject m = known(s, req);
                if (me.equals(str(m, "ReplyUserId")) && "1".equals(str(req, "ReplyOpenFlag"))) {
                    m.addProperty("ReplyOpenFlag", "1");
                }
                if (me.equals(str(m, "SendUserId")) && "1".equals(str(req, "SendOpenFlag"))) {
                    m.addProperty("SendOpenFlag", "1");
                }
                BusinessServer.touch(m);
            }
        });

        // The addressee's reply: stored on the message, and the sender has not seen it yet.
        s.on("SendReplyMessage", c -> {
            String me = str(c.user(), "UserId");
            for (JsonElement e : c.jsonList("MESSAGE", "MESSAGE")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject m = known(s, req);
                if (!me.equals(str(m, "ReplyUserId"))) {
                    throw new BusinessServer.Refused("11", "not the addressee");
                }
                for (String f : new String[] {"ReplyDatetime", "ReplyComment", "ReplyFlag"}) {
                    m.add(f, BusinessServer.s(str(req, f)));
                }
                m.addProperty("ReplyOpenFlag", "1");
                m.addProperty("ReplyOnOff", "1");
                m.addProperty("SendOpenFlag", "0");
                BusinessServer.touch(m);
            }
        });
    }

    private static boolean inRange(JsonObject m, String since) {
        return since == null || since.isEmpty() || str(m, "SendDatetime").compareTo(since) >= 0;
    }

    /** The row as the app reads it: the 18 stored fields ("" for missing) and the viewer's SendReceiveFlag. */
    private static JsonObject out(JsonObject m, String sendReceiveFlag) {
        JsonObject o = new JsonObject();
        for (String f : FIELDS) {
            o.add(f, BusinessServer.s(str(m, f)));
        }
        o.addProperty("SendReceiveFlag", sendReceiveFlag);
        return o;
    }

    private static JsonObject find(BusinessServer s, JsonObject key) {
        for (JsonElement e : s.rows("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (same(m, key, "SendUserId") && same(m, key, "SendDatetime") && same(m, key, "ReplyUserId")) {
                return m;
            }
        }
        return null;
    }

    private static boolean same(JsonObject a, JsonObject b, String field) {
        String v = str(b, field);
        return v != null && v.trim().equals(str(a, field));
    }

    /** The stored message the request names (Refused "12" when there is none). */
    private static JsonObject known(BusinessServer s, JsonObject req) {
        JsonObject m = find(s, req);
        if (m == null) {
            throw new BusinessServer.Refused("12", "no such message");
        }
        return m;
    }
}
