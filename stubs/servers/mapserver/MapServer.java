// Stand-in for Google's map web services as the app calls them: Geocoding (address=) and reverse geocoding (latlng=)
// in XML, Directions in JSON, Places search and Place details in XML, and the Places icons (on this server).
// It is not part of the app. The app's URL literals stay as they are: the app's setting calltaxi.maps (host:port)
// makes NetworkService.getHttp send them, http and https, to this server as plain http, keeping their path and query;
// it dispatches on the path. It answers from the table of real places below (the same addresses are in the app's
// location database), with only the fields the app's parsers read. Distances are straight lines, drive times assume
// 30 km/h.
//
//   java -cp target/test-classes mapserver.MapServer 7001
//
// Tests: MapServer s = MapServer.start(0); ... s.port() ... s.stop();
package mapserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public final class MapServer {

    /** A place: its address in parts (as Google splits it), name, position, Places type and Places reference. */
    record Place(String name, String county, String town, String road, String number, double lat, double lng,
                 String type, String reference) {
        String address() {
            return county + town + road + number + "號";
        }
    }

    static final List<Place> PLACES = List.of(
        new Place("台北車站", "台北市", "中正區", "北平西路", "3", 25.047924, 121.517081, "train_station", "taipei-station"),
        new Place("台北101", "台北市", "信義區", "信義路五段", "7", 25.033964, 121.564468, "shopping_mall", "taipei-101"),
        new Place("遠東SOGO復興館", "台北市", "大安區", "忠孝東路三段", "300", 25.041568, 121.544030, "department_store",
                  "sogo-fuxing"),
        new Place("松山機場", "台北市", "松山區", "敦化北路", "340", 25.063, 121.552, "airport", "songshan-airport"),
        new Place("板橋車站", "新北市", "板橋區", "縣民大道二段", "7", 25.0143, 121.4637, "train_station", "banqiao-station"),
        new Place("桃園機場", "桃園市", "大園區", "航站南路", "9", 25.0777, 121.2328, "airport", "taoyuan-airport"),
        new Place("台中車站", "台中市", "中區", "台灣大道一段", "1", 24.1372, 120.6869, "train_station", "taichung-station"),
        new Place("高雄車站", "高雄市", "三民區", "建國二路", "318", 22.6394, 120.3025, "train_station",
                  "kaohsiung-station"));

    /** The place at this address, or null. */
    static Place place(String address) {
        return PLACES.stream().filter(c -> c.address().equals(address)).findFirst().orElse(null);
    }

    /** The position {lat, lng} of the place at this address, or null: where the dispatch stand-in ends a ride. */
    public static double[] locate(String address) {
        Place p = place(address);
        return p == null ? null : new double[] {p.lat(), p.lng()};
    }

    /** The place types, in the order the table first names them; each type's icon is of the colour at its index. */
    static final List<String> TYPES = PLACES.stream().map(Place::type).distinct().toList();
    /** The stand-in pictures' colours, in turn, so that pictures side by side differ. */
    public static final int[] COLOURS = {0x1E88E5, 0xD81B60, 0xFB8C00, 0x00897B, 0x8E24AA, 0x43A047, 0x6D4C41, 0x3949AB};

    /** A PNG of one colour, size pixels square: a place type's icon, or a picture of the dispatch stand-in's. */
    public static byte[] square(int rgb, int size) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    // ------------------------------------------------------------------------------------------ the answers

    /** Geocode: the place at the address (a trailing "(memo)" dropped); reverse geocode: the place nearest to latlng. */
    static String geocode(Map<String, String> q) {
        Place p;
        if (q.containsKey("latlng")) {
            double[] at = latLng(q.get("latlng"));
            // Any latlng gives exactly one result: the nearest place in the table, however far
            // off. Google's reverse geocoding gives several results for a point, from the street
            // address up to the country.
            p = PLACES.stream().min(Comparator.comparingDouble(c -> metres(at, c))).get();
        } else {
            p = place(q.get("address").split("\\(")[0]);
        }
        return xml("GeocodeResponse", p == null ? List.of() : List.of(components(p) + "<geometry><location><lat>"
            + p.lat() + "</lat><lng>" + p.lng() + "</lng></location></geometry>"));
    }

    /** Directions between two lat,lng points: one leg of one step along a straight line of five points. */
    static String directions(Map<String, String> q) {
        double[] a = latLng(q.get("origin"));
        double[] b = latLng(q.get("destination"));
        long metres = Math.round(metres(a, b[0], b[1]));
        String amounts = "\"distance\": {\"value\": " + metres + "}, \"duration\": {\"value\": "
            + Math.round(metres / (30000d / 3600)) + "}";
        String[] compass = {"北", "東北", "東", "東南", "南", "西南", "西", "西北"};
        double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
        // The whole leg is one step with one instruction, where Google's Directions gives a step
        // for each manoeuvre along the road.
        String step = "{" + amounts + ", \"html_instructions\": \"往<b>" + compass[(int) Math.round((bearing + 360) / 45) % 8]
            + "</b>方向直行，抵達目的地\", \"travel_mode\": \"DRIVING\"}";
        // Google's encoded polyline: 1e5 degrees, deltas, zig-zag, 5-bit chunks + 63
        StringBuilder line = new StringBuilder();
        long[] last = {0, 0};
        for (int i = 0; i <= 4; i++) {
            for (int k = 0; k < 2; k++) {
                long v = Math.round((a[k] + (b[k] - a[k]) * i / 4) * 1e5);
                long s = v - last[k] < 0 ? ~((v - last[k]) << 1) : (v - last[k]) << 1;
                for (; s >= 0x20; s >>= 5) {
                    line.append((char) ((0x20 | (s & 0x1f)) + 63));
                }
                line.append((char) (s + 63));
                last[k] = v;
            }
        }
        return "{\"routes\": [{\"legs\": [{" + amounts + ", \"steps\": [" + step + "]}], \"overview_polyline\": "
            + "{\"points\": \"" + line.toString().replace("\\", "\\\\") + "\"}}], \"status\": \"OK\"}";
    }

    /** Places search: the places within the radius of the location (of the type asked, if any), nearest first. */
    static String placeSearch(Map<String, String> q, String host) {
        double[] at = latLng(q.get("location"));
        double radius = Double.parseDouble(q.get("radius"));
        String type = q.get("types");
        // Results come nearest first, and no key is asked for. Google's Places search ranks by
        // prominence unless rankby=distance is given, and refuses a request without a key.
        return xml("PlaceSearchResponse", PLACES.stream()
            .filter(p -> metres(at, p) <= radius && (type == null || type.equals(p.type())))
            .sorted(Comparator.comparingDouble(p -> metres(at, p)))
            .map(p -> "<name>" + p.name() + "</name><vicinity>" + p.address() + "</vicinity><type>" + p.type()
                + "</type><geometry><location><lat>" + p.lat() + "</lat><lng>" + p.lng() + "</lng></location></geometry>"
                + "<icon>http://" + host + "/icons/" + p.type() + ".png</icon><reference>" + p.reference()
                + "</reference>")
            .collect(Collectors.toList()));
    }

    /** Place details by reference: the place's address components. */
    static String placeDetails(Map<String, String> q) {
        return xml("PlaceDetailsResponse", PLACES.stream().filter(p -> p.reference().equals(q.get("reference")))
            .map(MapServer::components).collect(Collectors.toList()));
    }

    /** The address components in Google's order; the app reads each one's long_name and first type. */
    static String components(Place p) {
        // Each component here has one type and no short_name. Google's components also carry a
        // short_name, and often further types such as political.
        String[][] parts = {{p.number(), "street_number"}, {p.road(), "route"}, {p.town(), "administrative_area_level_3"},
            {p.county(), "administrative_area_level_1"}, {"台灣", "country"}};
        StringBuilder x = new StringBuilder();
        for (String[] c : parts) {
            x.append("<address_component><long_name>").append(c[0]).append("</long_name><type>").append(c[1])
                .append("</type></address_component>");
        }
        return x.toString();
    }

    static String xml(String root, List<String> results) {
        StringBuilder x = new StringBuilder("<" + root + "><status>" + (results.isEmpty() ? "ZERO_RESULTS" : "OK")
            + "</status>");
        results.forEach(r -> x.append("<result>").append(r).append("</result>"));
        return x.append("</").append(root).append(">").toString();
    }

    static double[] latLng(String text) {
        String[] s = text.split(",");
        return new double[] {Double.parseDouble(s[0]), Double.parseDouble(s[1])};
    }

    static double metres(double[] at, Place p) {
        return metres(at, p.lat(), p.lng());
    }

    /** Great-circle distance in metres. */
    static double metres(double[] at, double lat, double lng) {
        double dLat = Math.toRadians(lat - at[0]);
        double dLng = Math.toRadians(lng - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(at[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000d * Math.asin(Math.sqrt(h));
    }

    // ------------------------------------------------------------------------------------------ HTTP

    private final HttpServer server;

    private MapServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port). */
    public static MapServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", MapServer::serve);
        http.start();
        return new MapServer(http);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        String type;
        int icon = TYPES.indexOf(path.replaceFirst("^/icons/(.*)\\.png$", "$1"));
        if (icon >= 0) {
            // served as application/octet-stream: the app reads it with new URL(icon).getContent() and casts the
            // result to InputStream, which the JVM's image/png content handler would not give.
            body = square(COLOURS[icon % COLOURS.length], 32);
            type = "application/octet-stream";
        } else {
            String text = switch (path) {
                case "/maps/api/geocode/xml" -> geocode(q);
                case "/maps/api/directions/json" -> directions(q);
                case "/maps/api/place/search/xml" -> placeSearch(q, exchange.getRequestHeaders().getFirst("Host"));
                case "/maps/api/place/details/xml" -> placeDetails(q);
                default -> null;
            };
            body = text == null ? null : text.getBytes(StandardCharsets.UTF_8);
            type = path.endsWith("json") ? "application/json; charset=UTF-8" : "application/xml; charset=UTF-8";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** java -cp target/test-classes mapserver.MapServer [port]   (default 7001) */
    public static void main(String[] args) throws IOException {
        MapServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7001);
        System.out.println("MapServer (stand-in for Google's map web services) listening on 127.0.0.1:" + s.port()
            + " with " + PLACES.size() + " places");
    }
}
