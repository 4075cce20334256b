/*
 * Business web service stand-in, warning group: SendWarningRelease, the release of a long-stop warning (24) that the
 * worker sends by tapping its notice. Each row of iWARNING is kept in the "warningReleases" section with the session's
 * UserId; a row without GroupId or WorkingDateTime is refused with "10".
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class WarningEndpoints implements BusinessServer.Endpoints {

    @Override
    public void register(BusinessServer s) {
        s.on("SendWarningRelease", c -> {
            String userId = str(c.user(), "UserId");
            for (JsonElement e : c.jsonList("iWARNING", "WARNING")) {
                JsonObject row = e.getAsJsonObject().deepCopy();
                if (str(row, "GroupId") == null || str(row, "WorkingDateTime") == null) {
                    throw new BusinessServer.Refused("10", "bad warning release " + row);
                }
                row.addProperty("UserId", userId);
                s.rows("warningReleases").add(row);
            }
        });
    }
}
