/*
 * Business web service stand-in, temperature group: TemperatureBulkTrans, the readings of one BLE temperature logger
 * (warning 26, branch 1-4 = the logger's use, serial as 8 hex digits) sent in parts of up to 50. Every reading is
 * kept in the "temperatures" section (one row per logger serial and record time, a resend replaces it); a malformed
 * part is refused with "10".
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TemperatureEndpoints implements BusinessServer.Endpoints {

    @Override
    public void register(BusinessServer s) {
        s.on("TemperatureBulkTrans", c -> {
            String userId = str(c.user(), "UserId");
            JsonObject req = c.json("iTEMPERATURE");
            String serial = str(req, "SerialNo");
            int branch = req.has("WarningBranchNo") ? req.get("WarningBranchNo").getAsInt() : 0;
            if (!req.has("WarningNo") || req.get("WarningNo").getAsInt() != 26 || branch < 1 || branch > 4
                    || serial == null || !serial.matches("[0-9A-F]{8}")) {
                throw new BusinessServer.Refused("10", "bad logger header");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            format.setLenient(false);
            for (JsonElement e : c.jsonList("iTEMPERATURE", "TEMPERATURE")) {
                JsonObject t = e.getAsJsonObject();
                String time = str(t, "RecordDatetime");
                try {
                    format.parse(time);
                    Double.parseDouble(str(t, "Temperature"));
                } catch (ParseException | NullPointerException | NumberFormatException ex) {
                    throw new BusinessServer.Refused("10", "bad reading " + t);
                }
                JsonObject row = null;
                for (JsonElement r : s.rows("temperatures")) {
                    JsonObject o = r.getAsJsonObject();
                    if (serial.equals(str(o, "SerialNo")) && time.equals(str(o, "RecordDatetime"))) {
                        row = o;
                    }
                }
                if (row == null) {
                    row = new JsonObject();
                    s.rows("temperatures").add(row);
                }
                row.addProperty("UserId", userId);
                row.addProperty("WarningBranchNo", branch);
                row.addProperty("SerialNo", serial);
                row.addProperty("RecordDatetime", time);
                row.add("Temperature", t.get("Temperature"));
            }
        });
    }
}
