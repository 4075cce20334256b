/*
 * Business web service stand-in, route group: SearchRoute (iCommand "Route", iPoints "Point(lon lat),Point(lon lat),…"
 * in the Tokyo datum, iMode Car/Pedestrian/Bicycle, iToll 1 = toll roads allowed / 9 = avoided). It has no road network:
 * each leg goes along the meridian of its start and then along the parallel of its end (an L), and the answer is that
 * path ("lon lat" strings), its length in metres and the time at the mode's speed. The reply keys are the route
 * service's own (oResultCode "0", or "-1" with a message for a bad request or session).
 */
package standin.business;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RouteEndpoints implements BusinessServer.Endpoints {

    private static final Pattern POINT = Pattern.compile("Point\\(\\s*(-?[0-9.]+)\\s+(-?[0-9.]+)\\s*\\)");

    @Override
    public void register(BusinessServer s) {
        s.on("SearchRoute", c -> {
            c.reply.remove("ResultCode");
            c.reply.remove("ResultMessage");
            double speed; // metres per second
            try {
                c.user();
                if (!"Route".equals(c.param("iCommand"))) {
                    throw new BusinessServer.Refused("-1", "unknown iCommand");
                }
                String mode = String.valueOf(c.param("iMode"));
                boolean toll = "1".equals(c.param("iToll"));
                speed = mode.equals("Car") ? (toll ? 40 : 30) / 3.6 : mode.equals("Bicycle") ? 15 / 3.6
                        : mode.equals("Pedestrian") ? 4.8 / 3.6 : -1;
                if (speed < 0) {
                    throw new BusinessServer.Refused("-1", "unknown iMode");
                }
            } catch (BusinessServer.Refused r) {
                c.reply.addProperty("oResultCode", "-1");
                c.reply.addProperty("oResultMessage", r.getMessage());
                return;
            }
            List<double[]> stops = new ArrayList<>();
            Matcher m = POINT.matcher(String.valueOf(c.param("iPoints")));
            while (m.find()) {
                stops.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))});
            }
            if (stops.size() < 2) {
                c.reply.addProperty("oResultCode", "-1");
                c.reply.addProperty("oResultMessage", "at least two points are needed");
                return;
            }
            List<double[]> path = new ArrayList<>();
            path.add(stops.get(0));
            for (int i = 1; i < stops.size(); i++) {
                double[] from = stops.get(i - 1);
                double[] to = stops.get(i);
                path.add(new double[] {from[0], to[1]});
                path.add(to);
            }
            JsonArray points = new JsonArray();
            double metres = 0;
            for (int i = 0; i < path.size(); i++) {
                points.add(String.format(Locale.ROOT, "%.6f %.6f", path.get(i)[0], path.get(i)[1]));
                if (i > 0) {
                    metres += distance(path.get(i - 1), path.get(i));
                }
            }
            c.reply.addProperty("oResultCode", "0");
            c.reply.addProperty("oResultMessage", "");
            c.reply.add("oPointList", points);
            c.reply.addProperty("oTimeRequired", String.valueOf(Math.round(metres / speed)));
            c.reply.addProperty("oDistance", String.valueOf(Math.round(metres)));
        });
    }

    /** Great-circle distance in metres between two lon/lat points. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[1]);
        double lat2 = Math.toRadians(b[1]);
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
