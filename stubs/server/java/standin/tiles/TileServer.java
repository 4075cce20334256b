// Stand-in for the map tile server (AppSettings.MapUrl(), http://127.0.0.1:18082/ in assets/pls.xml).
// GET /RstSvrStd.xml serves the map definition in RstSvrStd.xml beside this file. GET
// /img{LL}/K{NN}/{col 3 digits}{row 3 digits}/{col 2 digits}{row 2 digits}.{format} (the path the
// map library's PFM builds from a tile's level, zone and 5-digit column and row) answers 200 with a
// plain placeholder PNG when the level and zone are in the definition and the tile lies inside the
// zone's metre box, else 404 (the library then marks the tile as having no image). Every request
// path is kept for the tests.
package standin.tiles;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class TileServer {

    public static final int PORT = 18082;
    public static final Path DEFINITION = Path.of("stubs/server/java/standin/tiles/RstSvrStd.xml");

    private static final Pattern TILE = Pattern.compile("/img(\\d{2})/K(\\d{2})/(\\d{3})(\\d{3})/(\\d{2})(\\d{2})\\.(\\w+)");

    private final HttpServer server;
    private final byte[] definition;
    private final double mmPerPixel;
    private final int rasterPixels;
    private final String format;
    private final Map<Integer, Integer> scaleOfLevel = new HashMap<>();
    private final Map<Integer, double[]> extentXyOfZone = new HashMap<>();
    private final byte[] tilePng;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static TileServer start() throws Exception {
        return new TileServer();
    }

    private TileServer() throws Exception {
        definition = Files.readAllBytes(DEFINITION);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(DEFINITION.toFile()).getDocumentElement();
        mmPerPixel = Double.parseDouble(text(root, "mmperpixel"));
        rasterPixels = Integer.parseInt(text(root, "rasterpixelsize").split(",")[0]);
        format = text(root, "rasterformat");
        for (Element scale : children(first(root, "scalelevel"), "scale")) {
            scaleOfLevel.put(Integer.parseInt(scale.getAttribute("level")), Integer.parseInt(scale.getTextContent().trim()));
        }
        for (Element kei : children(root, "kei")) {
            Element xy = first(kei, "extentxy");
            extentXyOfZone.put(Integer.parseInt(kei.getAttribute("NO")), new double[] {
                    Double.parseDouble(text(xy, "L")), Double.parseDouble(text(xy, "B")),
                    Double.parseDouble(text(xy, "R")), Double.parseDouble(text(xy, "T"))});
        }
        tilePng = placeholder(rasterPixels);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Paths the app requested, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/RstSvrStd.xml")) {
            reply(exchange, 200, "text/xml; charset=utf-8", definition);
            return;
        }
        Matcher m = TILE.matcher(path);
        if (m.matches() && m.group(7).equalsIgnoreCase(format)
                && inside(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                        Integer.parseInt(m.group(3) + m.group(5)), Integer.parseInt(m.group(4) + m.group(6)))) {
            reply(exchange, 200, "image/" + format.toLowerCase(Locale.ROOT), tilePng);
            return;
        }
        reply(exchange, 404, "text/plain", new byte[0]);
    }

    /** Columns count east and rows north from the zone box's left-bottom corner, one tile edge each. */
    private boolean inside(int level, int zone, int column, int row) {
        Integer scale = scaleOfLevel.get(level);
        double[] box = extentXyOfZone.get(zone);
        if (scale == null || box == null) {
            return false;
        }
        double edge = rasterPixels * (double) scale * mmPerPixel / 1000.0;
        return column * edge < box[2] - box[0] && row * edge < box[3] - box[1];
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** One solid light square with a darker edge, so tile borders show. */
    private static byte[] placeholder(int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC8C2B4));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(0xEDE9E0));
        g.fillRect(1, 1, size - 2, size - 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equalsIgnoreCase(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element first(Element parent, String tag) {
        return children(parent, tag).get(0);
    }

    private static String text(Element parent, String tag) {
        return first(parent, tag).getTextContent().trim();
    }
}
