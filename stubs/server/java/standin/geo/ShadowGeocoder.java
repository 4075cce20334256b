/*
 * Stand-in for the device's geocoding service behind android.location.Geocoder (a Robolectric shadow, test side,
 * registered in robolectric.properties). Reverse geocoding answers the addresses of the places in
 * stubs/server/data/geocoder.json (WGS84, as the real service) that lie within 100 m of the point, nearest first;
 * forward geocoding answers the places whose address holds the name asked for (spaces and hyphen forms ignored).
 */
package standin.geo;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    private static final File DATA = new File("stubs/server/data/geocoder.json");

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
        List<Address> found = new ArrayList<>();
        for (Address a : places()) {
            if (metres(a, latitude, longitude) <= 100) {
                found.add(a);
            }
        }
        found.sort(Comparator.comparingDouble(a -> metres(a, latitude, longitude)));
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws Exception {
        List<Address> found = new ArrayList<>();
        for (Address a : places()) {
            if (!plain(locationName).isEmpty() && plain(a.getAddressLine(0)).contains(plain(locationName))) {
                found.add(a);
            }
        }
        return found.subList(0, Math.min(maxResults, found.size()));
    }

    private static List<Address> places() throws Exception {
        List<Address> places = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(new String(Files.readAllBytes(DATA.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("places")) {
            JsonObject p = e.getAsJsonObject();
            Address a = new Address(Locale.JAPAN);
            a.setLatitude(p.get("Latitude").getAsDouble());
            a.setLongitude(p.get("Longitude").getAsDouble());
            a.setAddressLine(0, p.get("AddressLine").getAsString());
            places.add(a);
        }
        return places;
    }

    /** An address as compared: without spaces, every hyphen or dash form written "-". */
    private static String plain(String address) {
        return address.replaceAll("[\\s\u3000]", "").replaceAll("[\u2010-\u2015\u2212\uFF0D]", "-");
    }

    /** Distance on a sphere of the earth's mean radius. */
    private static double metres(Address a, double latitude, double longitude) {
        double dLat = Math.toRadians(a.getLatitude() - latitude);
        double dLon = Math.toRadians(a.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
        return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
    }
}
