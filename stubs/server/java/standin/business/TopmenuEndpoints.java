/*
 * Business web service stand-in, group of the top menu's other screens: the car search (SearchCar: cars whose name or
 * number contains the text), the car change (SendCar: binds a car of the state to the session user; a car the state
 * does not hold is refused with code 12), the action bar's operating status (SendStatus: kept in the state's status
 * history and as the user's status) and the log upload (UploadLogfile: the zip is kept under /pls/files/logs/ and
 * listed in the state's "logfiles"). Answers come from the state (stubs/server/data/business.json plus what the app sent).
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class TopmenuEndpoints implements BusinessServer.Endpoints {

    @Override
    public void register(BusinessServer s) {
        s.on("SearchCar", c -> {
            c.user();
            String text = c.param("iSearchString") == null ? "" : c.param("iSearchString");
            JsonArray cars = new JsonArray();
            for (JsonElement e : s.rows("cars")) {
                JsonObject car = e.getAsJsonObject();
                if (str(car, "CarName").contains(text) || str(car, "CarNo").contains(text)) {
                    cars.add(BusinessServer.pick(car, "GroupName", "CarId", "CarName", "CarNo"));
                }
            }
            c.put("CAR", cars);
        });

        // An empty car id leaves the user without a car.
        s.on("SendCar", c -> {
            JsonObject user = c.user();
            String carId = c.param("iCarId") == null ? "" : c.param("iCarId");
            if (!carId.isEmpty() && s.find("cars", "CarId", carId) == null) {
                throw new BusinessServer.Refused("12", "car " + carId + " cannot be used");
            }
            user.addProperty("CarId", carId);
        });

        s.on("SendStatus", c -> {
            JsonObject user = c.user();
            if (c.jsonList("iSTATUS", "STATUS").size() == 0) {
                throw new BusinessServer.Refused("10", "STATUS missing");
            }
            SessionEndpoints.recordStatus(s, c, user);
        });

        s.on("UploadLogfile", c -> {
            JsonObject user = c.user();
            byte[] zip = c.fileParts.get("iLogfile1");
            if (zip == null) {
                throw new BusinessServer.Refused("10", "iLogfile1 missing");
            }
            String name = c.fileNames.get("iLogfile1");
            JsonObject row = new JsonObject();
            row.addProperty("UserId", str(user, "UserId"));
            row.addProperty("Filename", c.param("iFilename"));
            row.addProperty("Url", s.publish("logs/" + str(user, "UserId") + "/" + s.rows("logfiles").size() + "/" + name, zip));
            row.addProperty("UploadDate", BusinessServer.now());
            s.rows("logfiles").add(row);
        });
    }
}
