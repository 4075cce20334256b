/*
 * Business web service stand-in, location and map-photo group: location downloads (DownloadLocationLeast pages,
 * DownloadLocation), SearchLocation (kana row or text), SendLocation (new locations get an id here; moved positions and
 * parking points are stored), the location's attached files and images (download, upload, title change, delete) and the
 * map photos (DownloadPhoto, DownloadPhotoImage, UploadPhotoImage — a new photo gets its PhotoId here —, title change,
 * delete). State: the "locations", "locationFiles", "locationAttaches", "photos" and "photoAttaches" sections of
 * stubs/server/data/business.json plus what the app sends. Uploaded images are published at their Url.
 */
package standin.business;

import static standin.business.BusinessServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class LocationEndpoints implements BusinessServer.Endpoints {

    private static final String[] LEAST = {"LocationIdType", "LocationId", "LocationType", "LocationName", "MatchingLevel",
            "Latitude", "Longitude", "ParkLatitude", "ParkLongitude", "RegistState"};
    private static final String[] FULL = {"LocationIdType", "LocationId", "GroupId", "LocationType", "LocationName",
            "LocationKana", "ZipCode", "Address1", "Address2", "MatchingLevel", "Floor", "TelNo", "FaxNo", "MailAddress",
            "UserName", "WorkingHours", "Note", "Latitude", "Longitude", "ParkLatitude", "ParkLongitude", "RegistState"};
    private static final String[] SENT = {"LocationIdType", "LocationId", "LocationType", "LocationName", "LocationKana",
            "ZipCode", "Address1", "Address2", "TelNo", "MailAddress", "UserName", "Note", "Latitude", "Longitude",
            "ParkLatitude", "ParkLongitude", "RegistState"};
    private static final String[] FILE = {"LocationId", "FileNo", "FileTitle", "FileSize", "FileModifyDate",
            "FileAttachname", "FileTypeName", "MimeType", "SourceFolder", "TargetFolder", "Url"};
    private static final String[] IMAGE = {"ImageNo", "ImageTitle", "PhotographyDatetime", "AttachFilename"};
    @Override
    public void register(BusinessServer s) {
        s.on("DownloadLocationLeast", c -> {
            c.user();
            int offset = Integer.parseInt(c.param("iOffsetRecordCount"));
            JsonArray rows = new JsonArray();
            List<JsonObject> changed = changed(s, "locations", null, null, c.param("iDownloadDate"));
            for (int i = offset; i < Math.min(changed.size(), offset + 1000); i++) {
                rows.add(BusinessServer.pick(changed.get(i), LEAST));
            }
            c.list("LOCATION", rows);
        });
        s.on("DownloadLocation", c -> {
            c.user();
            JsonArray rows = new JsonArray();
            JsonObject row = s.find("locations", "LocationId", c.param("iLocationId"));
            if (row != null) {
                rows.add(BusinessServer.pick(row, FULL));
            }
            c.list("LOCATION", rows);
        });

        // iRowString: a kana row (あ, か, …; "全" = every row), else iSearchString found in the name, kana or address.
        s.on("SearchLocation", c -> {
            c.user();
            String text = c.param("iSearchString");
            String row = c.param("iRowString");
            JsonArray rows = new JsonArray();
            for (JsonElement e : s.rows("locations")) {
                JsonObject l = e.getAsJsonObject();
                String kana = str(l, "LocationKana") == null ? "" : str(l, "LocationKana");
                String address = (str(l, "Address1") == null ? "" : str(l, "Address1"))
                        + (str(l, "Address2") == null ? "" : str(l, "Address2"));
                boolean hit = !StartEndpoints.isEmpty(row)
                        ? "全".equals(row) || (!kana.isEmpty() && StartEndpoints.rowOf(row).indexOf(StartEndpoints.hiragana(kana).charAt(0)) >= 0)
                        : !StartEndpoints.isEmpty(text) && StartEndpoints.hiragana(str(l, "LocationName") + kana + address)
                        .contains(StartEndpoints.hiragana(text));
                if (hit) {
                    JsonObject out = BusinessServer.pick(l, "LocationId", "LocationName", "LocationKana", "Latitude", "Longitude");
                    out.addProperty("Address", address);
                    out.addProperty("WorkingHours", Integer.parseInt(str(l, "WorkingHours")));
                    rows.add(out);
                }
            }
            c.put("LOCATION", rows);
        });

        // RegistState 1 = new (the id is issued here and the created row answered, as the app inserts it); 2/3/4 = the
        // position, the parking point or both moved: the coordinates sent are stored. As the app does (SendLocation's
        // UpdateLocation), a parking point that equalled the position (no parking) moves with the position.
        s.on("SendLocation", c -> {
            JsonObject user = c.user();
            JsonArray created = new JsonArray();
            for (JsonElement e : c.jsonList("iLOCATION_LIST", "JsonLocationList")) {
                JsonObject req = e.getAsJsonObject();
                JsonObject row;
                if ("1".equals(str(req, "RegistState"))) {
                    row = BusinessServer.pick(req, SENT);
                    row.addProperty("LocationId", String.format("L%03d", s.rows("locations").size() + 1));
                    row.add("GroupId", user.getAsJsonArray("Groups").get(0));
                    row.addProperty("MatchingLevel", 1);
                    row.addProperty("WorkingHours", "0");
                    s.rows("locations").add(row);
                    created.add(BusinessServer.pick(row, SENT));
                } else {
                    row = s.find("locations", "LocationId", str(req, "LocationId"));
                    if (row == null) {
                        throw new BusinessServer.Refused("12", "location not found");
                    }
                    if (req.has("Latitude") && same(row, "Latitude", "ParkLatitude") && same(row, "Longitude", "ParkLongitude")) {
                        row.add("ParkLatitude", req.get("Latitude"));
                        row.add("ParkLongitude", req.get("Longitude"));
                    }
                    for (String f : new String[]{"Latitude", "Longitude", "ParkLatitude", "ParkLongitude"}) {
                        if (req.has(f)) {
                            row.add(f, req.get(f));
                        }
                    }
                }
                BusinessServer.touch(row);
            }
            c.put("LOCATION", created);
        });

        s.on("DownloadLocationFileAttachItem", c -> {
            c.user();
            JsonArray rows = new JsonArray();
            for (JsonObject f : changed(s, "locationFiles", "LocationId", c.param("iLocationId"), "")) {
                rows.add(BusinessServer.pick(f, FILE));
            }
            c.list("LOCATION_FILEATTACHITEM", rows);
        });
        s.on("DownloadLocationImage", c -> c.list("LOCATION_ATTACH",
                images(s, c, "locationAttaches", "LocationId", c.param("iLocationId"))));
        s.on("UploadLocationImage", c -> upload(s, c, "locationAttaches", "LocationId", c.param("iLocationId"), "LOC"));
        s.on("DeleteLocationImage", c -> delete(s, c, "locationAttaches", "LocationId", c.param("iLocationId")));
        s.on("TitleModifyLocationImage", c -> retitle(s, c, "locationAttaches", "LocationId", c.param("iLocationId")));

        s.on("DownloadPhoto", c -> {
            c.user();
            String id = c.param("iPhotoId");
            JsonArray rows = new JsonArray();
            for (JsonObject p : changed(s, "photos", "PhotoId", id == null || id.isEmpty() ? null : id, c.param("iDownloadDate"))) {
                rows.add(BusinessServer.pick(p, "PhotoId", "Latitude", "Longitude"));
            }
            c.list("PHOTO", rows);
        });
        s.on("DownloadPhotoImage", c -> {
            String id = c.param("iPhotoId");
            c.list("PHOTO_ATTACH", images(s, c, "photoAttaches", "PhotoId", id == null || id.isEmpty() ? null : id));
        });
        // iPhotoId "" = a new photo point at iLatitude/iLongitude, whose PhotoId is issued here.
        s.on("UploadPhotoImage", c -> {
            c.user();
            String id = c.param("iPhotoId");
            if (id == null || id.isEmpty()) {
                id = String.format("P%03d", s.rows("photos").size() + 1);
                JsonObject photo = new JsonObject();
                photo.addProperty("PhotoId", id);
                photo.addProperty("Latitude", c.param("iLatitude"));
                photo.addProperty("Longitude", c.param("iLongitude"));
                BusinessServer.touch(photo);
                s.rows("photos").add(photo);
            } else if (s.find("photos", "PhotoId", id) == null) {
                throw new BusinessServer.Refused("12", "photo not found");
            }
            c.put("PhotoId", id);
            upload(s, c, "photoAttaches", "PhotoId", id, "MAP");
        });
        s.on("DeletePhotoImage", c -> delete(s, c, "photoAttaches", "PhotoId", c.param("iPhotoId")));
        s.on("TitleModifyPhotoImage", c -> retitle(s, c, "photoAttaches", "PhotoId", c.param("iPhotoId")));
    }

    /** Whether the row's two coordinates are equal as numbers (the app compares doubles). */
    private static boolean same(JsonObject row, String a, String b) {
        return Double.parseDouble(str(row, a)) == Double.parseDouble(str(row, b));
    }

    /** The section's rows whose key field equals key (all when key is null) and that changed after since. */
    private static List<JsonObject> changed(BusinessServer s, String section, String field, String key, String since) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.rows(section)) {
            JsonObject r = e.getAsJsonObject();
            if ((key == null || key.equals(str(r, field))) && s.changedSince(r, since)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Image rows of a location or photo changed after iDownloadDate. */
    private static JsonArray images(BusinessServer s, BusinessServer.Call c, String section, String field, String key) {
        c.user();
        JsonArray rows = new JsonArray();
        for (JsonObject a : changed(s, section, field, key, c.param("iDownloadDate"))) {
            JsonObject out = BusinessServer.pick(a, field, "ImageTitle", "PhotographyDatetime", "AttachFilename", "Url", "DownloadDate");
            out.addProperty("ImageNo", str(a, "ImageNo"));
            rows.add(out);
        }
        return rows;
    }

    /** iImage1..n in the order of iIMAGE_LIST: numbered, named and published here; answered as "list" in that order. */
    private static void upload(BusinessServer s, BusinessServer.Call c, String section, String field, String key, String folder) {
        c.user();
        int next = 1;
        for (JsonObject a : changed(s, section, field, key, "")) {
            next = Math.max(next, a.get("ImageNo").getAsInt() + 1);
        }
        JsonArray out = new JsonArray();
        int part = 1;
        for (JsonElement e : c.jsonList("iIMAGE_LIST", "JsonImageList")) {
            JsonObject img = e.getAsJsonObject();
            byte[] bytes = c.fileParts.get("iImage" + part++);
            String name = key + "_" + next + ".jpg";
            JsonObject a = new JsonObject();
            a.addProperty(field, key);
            a.addProperty("ImageNo", next++);
            a.add("ImageTitle", img.get("ImageTitle"));
            a.add("PhotographyDatetime", img.get("PhotographyDatetime"));
            a.addProperty("AttachFilename", name);
            a.addProperty("Url", s.publish(folder + "/" + name, bytes == null ? new byte[0] : bytes));
            a.addProperty("DownloadDate", BusinessServer.now());
            BusinessServer.touch(a);
            s.rows(section).add(a);
            out.add(BusinessServer.pick(a, IMAGE));
        }
        c.put("list", out);
    }

    /** The stored images named by ImageNo in iIMAGE_LIST. */
    private static List<JsonObject[]> named(BusinessServer s, BusinessServer.Call c, String section, String field, String key) {
        c.user();
        List<JsonObject[]> out = new ArrayList<>();
        for (JsonElement e : c.jsonList("iIMAGE_LIST", "JsonImageList")) {
            for (JsonObject a : changed(s, section, field, key, "")) {
                if (a.get("ImageNo").getAsInt() == e.getAsJsonObject().get("ImageNo").getAsInt()) {
                    out.add(new JsonObject[]{a, e.getAsJsonObject()});
                }
            }
        }
        return out;
    }

    private static void delete(BusinessServer s, BusinessServer.Call c, String section, String field, String key) {
        for (JsonObject[] pair : named(s, c, section, field, key)) {
            s.rows(section).remove(pair[0]);
        }
    }

    private static void retitle(BusinessServer s, BusinessServer.Call c, String section, String field, String key) {
        for (JsonObject[] pair : named(s, c, section, field, key)) {
            pair[0].add("ImageTitle", pair[1].get("ImageTitle"));
            BusinessServer.touch(pair[0]);
        }
    }
}
