// Stand-in for Google's map web services (Geocoding, reverse geocoding, Directions, Places search and
// Place details, and the Places icons on maps.gstatic.com). It is not part of the app: the app's URL literals stay as
// they are and the JVM's proxy setting (http.proxyHost / http.proxyPort, and https.proxyHost for the Places calls,
// which NetworkService.getHttp then sends as plain http) points them at this server, which therefore accepts
// absolute-form request lines ("GET http://maps.google.com/maps/api/... HTTP/1.1") as well as plain paths and
// dispatches on the path, whatever the host. It answers from the small table of real places below (the same addresses
// are in the app's location database); distances are straight lines, drive times assume 30 km/h.
//
//   java -cp target/test-classes mapserver.MapServer 7001
//
// Tests: MapServer s = MapServer.start(0); ... s.port() ... s.stop();
package mapserver;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public final class MapServer {

    // ------------------------------------------------------------------------------------------ the place table

    /** One real place: its address (as the app's location database spells it), name, position and Places types. */
    static final class Place {
        final String id;
        final String name;
        final String address;
        final double lat;
        final double lng;
        final List<String> types;   // first = the primary Places type
        final String postalCode;
        final Addr parts;           // the address split into county / town / route / number

        Place(String id, String name, String address, double lat, double lng, String postalCode, String... types) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lng = lng;
            this.postalCode = postalCode;
            this.types = List.of(types);
            this.parts = Addr.parse(address);
            if (parts == null || parts.county == null || parts.town == null || parts.number == null
                    || !address.equals(parts.county + parts.town + parts.route + parts.number + "號")) {
                throw new IllegalStateException("cannot split address " + address);
            }
        }

        String type() {
            return types.get(0);
        }

        /** The Places "reference" of this place (URL-safe; the app pastes it into the details URL as it is). */
        String reference() {
            return "ref-" + id;
        }

        String icon() {
            return "http://maps.gstatic.com/icons/" + type() + ".png";
        }
    }

    static final List<Place> PLACES = List.of(
        new Place("taipei-station", "台北車站", "台北市中正區北平西路3號", 25.047924, 121.517081, "100",
                  "train_station", "transit_station", "point_of_interest", "establishment"),
        new Place("taipei-101", "台北101", "台北市信義區信義路五段7號", 25.033964, 121.564468, "110",
                  "shopping_mall", "point_of_interest", "establishment"),
        new Place("sogo-fuxing", "遠東SOGO復興館", "台北市大安區忠孝東路三段300號", 25.041568, 121.544030, "106",
                  "department_store", "store", "point_of_interest", "establishment"),
        new Place("songshan-airport", "松山機場", "台北市松山區敦化北路340號", 25.063, 121.552, "105",
                  "airport", "point_of_interest", "establishment"),
        new Place("banqiao-station", "板橋車站", "新北市板橋區縣民大道二段7號", 25.0143, 121.4637, "220",
                  "train_station", "transit_station", "point_of_interest", "establishment"),
        new Place("taoyuan-airport", "桃園機場", "桃園市大園區航站南路9號", 25.0777, 121.2328, "337",
                  "airport", "point_of_interest", "establishment"),
        new Place("taichung-station", "台中車站", "台中市中區台灣大道一段1號", 24.1372, 120.6869, "400",
                  "train_station", "transit_station", "point_of_interest", "establishment"),
        new Place("kaohsiung-station", "高雄車站", "高雄市三民區建國二路318號", 22.6394, 120.3025, "807",
                  "train_station", "transit_station", "point_of_interest", "establishment"));

    // ------------------------------------------------------------------------------------------ address matching

    /** A Taiwanese address split as Google's address components split it. Any part may be null. */
    static final class Addr {
        private static final Pattern SHAPE = Pattern.compile(
            "^(?<county>[^市縣]{2}[市縣])?(?<town>[^區鄉鎮市]{1,3}?[區鄉鎮市])?"
            + "(?<route>.+?(?:大道|路|街)(?:[一二三四五六七八九十]+段)?)(?<rest>.*)$");
        private static final Pattern NUMBER = Pattern.compile("(\\d+)(?:之\\d+)?號");
        private static final Pattern DIGITS = Pattern.compile("(\\d+)");
        private static final Pattern SECTION = Pattern.compile("(\\d+)段");
        private static final String[] CN = {"", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};

        String county;
        String town;
        String route;    // road with its section, e.g. 忠孝東路三段
        String street;   // road without section, e.g. 忠孝東路
        String number;   // house number without 號, e.g. 300

        /** Cleans what a user or the app typed: drops a "(memo)", spaces, full-width digits, 臺 and digit sections. */
        static String normalize(String text) {
            String s = text;
            int cut = indexOfAny(s, '(', '（');
            if (cut >= 0) {
                s = s.substring(0, cut);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c >= '０' && c <= '９') {
                    c = (char) ('0' + (c - '０'));
                } else if (c == '臺') {
                    c = '台';
                }
                if (!Character.isWhitespace(c) && c != '\u3000') {
                    sb.append(c);
                }
            }
            s = sb.toString();
            if (s.startsWith("台灣")) {
                s = s.substring(2);
            }
            s = s.replaceFirst("^\\d{3,6}", "");   // a leading postal code
            if (s.startsWith("台灣")) {
                s = s.substring(2);
            }
            Matcher m = SECTION.matcher(s);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                int n = Integer.parseInt(m.group(1));
                m.appendReplacement(out, (n >= 1 && n <= 10 ? CN[n] : m.group(1)) + "段");
            }
            m.appendTail(out);
            return out.toString();
        }

        static Addr parse(String text) {
            Matcher m = SHAPE.matcher(normalize(text));
            if (!m.matches()) {
                return null;
            }
            Addr a = new Addr();
            a.county = m.group("county");
            a.town = m.group("town");
            a.route = m.group("route");
            a.street = a.route.replaceFirst("[一二三四五六七八九十]+段$", "");
            String rest = m.group("rest");
            Matcher n = NUMBER.matcher(rest);
            if (n.find()) {
                a.number = n.group(1);
            } else {
                Matcher d = DIGITS.matcher(rest);
                if (d.find()) {
                    a.number = d.group(1);
                }
            }
            return a;
        }

        private static int indexOfAny(String s, char a, char b) {
            int i = s.indexOf(a);
            int j = s.indexOf(b);
            return i < 0 ? j : (j < 0 ? i : Math.min(i, j));
        }
    }

    /** A geocoding hit: the place, and whether the query only partly matched it. */
    static final class Match {
        final Place place;
        final boolean partial;

        Match(Place place, boolean partial) {
            this.place = place;
            this.partial = partial;
        }
    }

    /**
     * Finds the place an address names: the same address; else a place on the same road (with its section) in the same
     * county and town, the one with the nearest house number; else a place on the same road (any section) in the same
     * county. Null when none.
     */
    static Match geocode(String query) {
        if (query == null) {
            return null;
        }
        String q = Addr.normalize(query);
        if (q.isEmpty()) {
            return null;
        }
        for (Place p : PLACES) {
            if (p.address.equals(q)) {
                return new Match(p, false);
            }
        }
        Addr a = Addr.parse(q);
        if (a == null) {
            return null;
        }
        Place best = null;
        long bestGap = Long.MAX_VALUE;
        for (Place p : PLACES) {
            if (!p.parts.route.equals(a.route) || !same(a.county, p.parts.county) || !same(a.town, p.parts.town)) {
                continue;
            }
            long gap = a.number == null ? 0 : Math.abs(parseLong(a.number) - parseLong(p.parts.number));
            if (gap < bestGap) {
                best = p;
                bestGap = gap;
            }
        }
        if (best != null) {
            boolean exact = bestGap == 0 && a.number != null && a.county != null && a.town != null;
            return new Match(best, !exact);
        }
        for (Place p : PLACES) {
            if (p.parts.street.equals(a.street) && same(a.county, p.parts.county)) {
                return new Match(p, true);
            }
        }
        return null;
    }

    private static boolean same(String asked, String held) {
        return asked == null || asked.equals(held);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE / 4;
        }
    }

    // ------------------------------------------------------------------------------------------ geometry

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000d;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1d, Math.sqrt(h)));
    }

    static Place nearest(double lat, double lng) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double d = distanceMetres(lat, lng, p.lat, p.lng);
            if (d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** Compass direction (Chinese) of the initial bearing from one point to another. */
    static String heading(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lng2 - lng1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        double deg = (Math.toDegrees(Math.atan2(y, x)) + 360d) % 360d;
        String[] names = {"北", "東北", "東", "東南", "南", "西南", "西", "西北"};
        return names[(int) Math.round(deg / 45d) % 8];
    }

    /** Google's encoded polyline format (1e5 precision, zig-zag deltas, 5-bit chunks + 63). */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        long s = v < 0 ? ~(v << 1) : (v << 1);
        while (s >= 0x20) {
            sb.append((char) ((0x20 | (s & 0x1f)) + 63));
            s >>= 5;
        }
        sb.append((char) (s + 63));
    }

    /** Parses "lat,lng"; null when it is not that. */
    static double[] latLng(String s) {
        if (s == null) {
            return null;
        }
        String[] parts = s.trim().split("\\s*,\\s*");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0]);
            double lng = Double.parseDouble(parts[1]);
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                return null;
            }
            return new double[] {lat, lng};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static String num(double d) {
        String s = String.format(Locale.ROOT, "%.7f", d);
        s = s.replaceFirst("0+$", "");
        return s.endsWith(".") ? s + "0" : s;
    }

    static String distanceText(long metres) {
        if (metres < 1000) {
            return metres + " 公尺";
        }
        if (metres < 100000) {
            return String.format(Locale.ROOT, "%.1f 公里", metres / 1000d);
        }
        return Math.round(metres / 1000d) + " 公里";
    }

    static String durationText(long seconds) {
        long minutes = Math.max(1, Math.round(seconds / 60d));
        if (minutes < 60) {
            return minutes + " 分鐘";
        }
        return (minutes / 60) + " 小時 " + (minutes % 60) + " 分鐘";
    }

    /** Seconds to drive a distance at 30 km/h. */
    static long driveSeconds(long metres) {
        return Math.round(metres / (30000d / 3600d));
    }

    // ------------------------------------------------------------------------------------------ the endpoints

    /** A reply: HTTP status, content type and body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply xml(String s) {
            return new Reply(200, "application/xml; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(String s) {
            return new Reply(200, "application/json; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=UTF-8", (s + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Pattern ICON = Pattern.compile("^(?:/mapfiles/place_api)?/icons/([a-z_]+)(?:-\\d+)?\\.png$");
    private static final Pattern ABSOLUTE = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*");

    static Reply answer(String path, Map<String, String> q) {
        switch (path) {
            case "/maps/api/geocode/xml":
                return geocodeXml(q);
            case "/maps/api/directions/json":
                return directionsJson(q);
            case "/maps/api/place/search/xml":
            case "/maps/api/place/nearbysearch/xml":
                return placeSearchXml(q);
            case "/maps/api/place/details/xml":
                return placeDetailsXml(q);
            default:
                break;
        }
        Matcher icon = ICON.matcher(path);
        if (icon.matches()) {
            for (Place p : PLACES) {
                if (p.type().equals(icon.group(1))) {
                    // served as application/octet-stream: the app reads it with new URL(icon).getContent() and casts
                    // the result to InputStream, which the JVM's image/png content handler would not give.
                    return new Reply(200, "application/octet-stream", png(p.type()));
                }
            }
        }
        return Reply.text(404, "Not Found: " + path);
    }

    /** Geocode (address=...) and reverse geocode (latlng=...), Google's XML form. */
    static Reply geocodeXml(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n");
        Place p = null;
        boolean partial = false;
        String status;
        if (q.containsKey("latlng")) {
            double[] at = latLng(q.get("latlng"));
            if (at == null) {
                status = "INVALID_REQUEST";
            } else {
                p = nearest(at[0], at[1]);
                status = "OK";
            }
        } else if (q.containsKey("address")) {
            Match m = geocode(q.get("address"));
            status = m == null ? "ZERO_RESULTS" : "OK";
            if (m != null) {
                p = m.place;
                partial = m.partial;
            }
        } else {
            status = "INVALID_REQUEST";
        }
        x.append(" <status>").append(status).append("</status>\n");
        if (p != null) {
            x.append(" <result>\n");
            x.append("  <type>street_address</type>\n");
            x.append("  <formatted_address>").append(esc(p.address)).append("</formatted_address>\n");
            appendComponents(x, p, "  ");
            x.append("  <geometry>\n");
            x.append("   <location>\n");
            x.append("    <lat>").append(num(p.lat)).append("</lat>\n");
            x.append("    <lng>").append(num(p.lng)).append("</lng>\n");
            x.append("   </location>\n");
            x.append("   <location_type>ROOFTOP</location_type>\n");
            x.append("  </geometry>\n");
            if (partial) {
                x.append("  <partial_match>true</partial_match>\n");
            }
            x.append(" </result>\n");
        }
        x.append("</GeocodeResponse>\n");
        return Reply.xml(x.toString());
    }

    /** The address components in Google's order; the app reads long_name and the first type of each. */
    static void appendComponents(StringBuilder x, Place p, String in) {
        component(x, in, p.parts.number, p.parts.number, "street_number");
        component(x, in, p.parts.route, p.parts.route, "route");
        component(x, in, p.parts.town, p.parts.town, "administrative_area_level_3", "political");
        component(x, in, p.parts.county, p.parts.county, "administrative_area_level_1", "political");
        component(x, in, "台灣", "TW", "country", "political");
        component(x, in, p.postalCode, p.postalCode, "postal_code");
    }

    private static void component(StringBuilder x, String in, String longName, String shortName, String... types) {
        x.append(in).append("<address_component>\n");
        x.append(in).append(" <long_name>").append(esc(longName)).append("</long_name>\n");
        x.append(in).append(" <short_name>").append(esc(shortName)).append("</short_name>\n");
        for (String t : types) {
            x.append(in).append(" <type>").append(t).append("</type>\n");
        }
        x.append(in).append("</address_component>\n");
    }

    /** Directions between two points (or table addresses): one straight-line route, Google's JSON form. */
    static Reply directionsJson(Map<String, String> q) {
        String o = q.get("origin");
        String d = q.get("destination");
        if (o == null || d == null || o.isBlank() || d.isBlank()) {
            return Reply.json("{\n   \"routes\" : [],\n   \"status\" : \"INVALID_REQUEST\"\n}\n");
        }
        double[] from = pointOf(o);
        double[] to = pointOf(d);
        if (from == null || to == null) {
            return Reply.json("{\n   \"routes\" : [],\n   \"status\" : \"NOT_FOUND\"\n}\n");
        }
        long metres = Math.round(distanceMetres(from[0], from[1], to[0], to[1]));
        long seconds = driveSeconds(metres);
        String startAddress = nearest(from[0], from[1]).address;
        String endAddress = nearest(to[0], to[1]).address;

        // a straight line of five points
        List<double[]> line = new ArrayList<>();
        int pieces = 4;
        for (int i = 0; i <= pieces; i++) {
            double f = (double) i / pieces;
            line.add(new double[] {from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f});
        }
        double[] mid = line.get(pieces / 2);
        String dir = heading(from[0], from[1], to[0], to[1]);

        // two steps: the first half and the second half of the line
        long m1 = metres / 2;
        long m2 = metres - m1;
        long s1 = seconds / 2;
        long s2 = seconds - s1;
        String step1 = "從<b>" + startAddress + "</b>附近出發，往<b>" + dir + "</b>方向前進";
        String step2 = "繼續往<b>" + dir + "</b>方向直行，抵達<b>" + endAddress + "</b>附近的目的地";

        StringBuilder j = new StringBuilder();
        j.append("{\n   \"routes\" : [\n      {\n");
        j.append("         \"bounds\" : {\n");
        j.append("            \"northeast\" : ").append(loc(Math.max(from[0], to[0]), Math.max(from[1], to[1])))
            .append(",\n");
        j.append("            \"southwest\" : ").append(loc(Math.min(from[0], to[0]), Math.min(from[1], to[1])))
            .append("\n         },\n");
        j.append("         \"copyrights\" : ").append(js("地圖資料：本機替身 (stand-in)")).append(",\n");
        j.append("         \"legs\" : [\n            {\n");
        j.append("               \"distance\" : ").append(amount(distanceText(metres), metres)).append(",\n");
        j.append("               \"duration\" : ").append(amount(durationText(seconds), seconds)).append(",\n");
        j.append("               \"end_address\" : ").append(js(endAddress)).append(",\n");
        j.append("               \"end_location\" : ").append(loc(to[0], to[1])).append(",\n");
        j.append("               \"start_address\" : ").append(js(startAddress)).append(",\n");
        j.append("               \"start_location\" : ").append(loc(from[0], from[1])).append(",\n");
        j.append("               \"steps\" : [\n");
        appendStep(j, m1, s1, from, mid, step1, line.subList(0, pieces / 2 + 1));
        j.append(",\n");
        appendStep(j, m2, s2, mid, to, step2, line.subList(pieces / 2, pieces + 1));
        j.append("\n               ],\n");
        j.append("               \"via_waypoint\" : []\n");
        j.append("            }\n         ],\n");
        j.append("         \"overview_polyline\" : {\n            \"points\" : ").append(js(encodePolyline(line)))
            .append("\n         },\n");
        j.append("         \"summary\" : ").append(js(dir + "向直線")).append(",\n");
        j.append("         \"warnings\" : [],\n");
        j.append("         \"waypoint_order\" : []\n");
        j.append("      }\n   ],\n   \"status\" : \"OK\"\n}\n");
        return Reply.json(j.toString());
    }

    private static void appendStep(StringBuilder j, long metres, long seconds, double[] a, double[] b, String html,
                                   List<double[]> points) {
        String in = "                  ";
        j.append(in).append("{\n");
        j.append(in).append("   \"distance\" : ").append(amount(distanceText(metres), metres)).append(",\n");
        j.append(in).append("   \"duration\" : ").append(amount(durationText(seconds), seconds)).append(",\n");
        j.append(in).append("   \"end_location\" : ").append(loc(b[0], b[1])).append(",\n");
        j.append(in).append("   \"html_instructions\" : ").append(js(html)).append(",\n");
        j.append(in).append("   \"polyline\" : {\n");
        j.append(in).append("      \"points\" : ").append(js(encodePolyline(points))).append("\n");
        j.append(in).append("   },\n");
        j.append(in).append("   \"start_location\" : ").append(loc(a[0], a[1])).append(",\n");
        j.append(in).append("   \"travel_mode\" : \"DRIVING\"\n");
        j.append(in).append("}");
    }

    private static double[] pointOf(String s) {
        double[] at = latLng(s);
        if (at != null) {
            return at;
        }
        Match m = geocode(s);
        return m == null ? null : new double[] {m.place.lat, m.place.lng};
    }

    private static String loc(double lat, double lng) {
        return "{ \"lat\" : " + num(lat) + ", \"lng\" : " + num(lng) + " }";
    }

    private static String amount(String text, long value) {
        return "{ \"text\" : " + js(text) + ", \"value\" : " + value + " }";
    }

    /** Places nearby search: the places within the radius (of the asked types), nearest first. */
    static Reply placeSearchXml(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceSearchResponse>\n");
        double[] at = latLng(q.get("location"));
        double radius = -1;
        try {
            radius = Double.parseDouble(q.getOrDefault("radius", "").trim());
        } catch (NumberFormatException e) {
            radius = -1;
        }
        if (at == null || !(radius > 0)) {
            x.append(" <status>INVALID_REQUEST</status>\n</PlaceSearchResponse>\n");
            return Reply.xml(x.toString());
        }
        radius = Math.min(radius, 50000d);
        Set<String> wanted = new HashSet<>();
        for (String key : new String[] {"types", "type"}) {
            String t = q.get(key);
            if (t != null) {
                for (String one : t.split("\\|")) {
                    if (!one.isBlank()) {
                        wanted.add(one.trim());
                    }
                }
            }
        }
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES) {
            if (distanceMetres(at[0], at[1], p.lat, p.lng) > radius) {
                continue;
            }
            if (!wanted.isEmpty() && Collections.disjoint(wanted, p.types)) {
                continue;
            }
            found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distanceMetres(at[0], at[1], p.lat, p.lng)));
        x.append(" <status>").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("</status>\n");
        for (Place p : found) {
            x.append(" <result>\n");
            x.append("  <name>").append(esc(p.name)).append("</name>\n");
            x.append("  <vicinity>").append(esc(p.address)).append("</vicinity>\n");
            for (String t : p.types) {
                x.append("  <type>").append(t).append("</type>\n");
            }
            appendGeometry(x, p);
            x.append("  <icon>").append(esc(p.icon())).append("</icon>\n");
            x.append("  <reference>").append(esc(p.reference())).append("</reference>\n");
            x.append("  <id>").append(esc(p.id)).append("</id>\n");
            x.append(" </result>\n");
        }
        x.append("</PlaceSearchResponse>\n");
        return Reply.xml(x.toString());
    }

    /** Place details by reference: the place with its address components and formatted address. */
    static Reply placeDetailsXml(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PlaceDetailsResponse>\n");
        String ref = q.get("reference");
        if (ref == null || ref.isBlank()) {
            ref = q.get("placeid");
        }
        if (ref == null || ref.isBlank()) {
            x.append(" <status>INVALID_REQUEST</status>\n</PlaceDetailsResponse>\n");
            return Reply.xml(x.toString());
        }
        Place p = null;
        for (Place c : PLACES) {
            if (c.reference().equals(ref.trim()) || c.id.equals(ref.trim())) {
                p = c;
            }
        }
        if (p == null) {
            x.append(" <status>NOT_FOUND</status>\n</PlaceDetailsResponse>\n");
            return Reply.xml(x.toString());
        }
        x.append(" <status>OK</status>\n");
        x.append(" <result>\n");
        x.append("  <name>").append(esc(p.name)).append("</name>\n");
        x.append("  <vicinity>").append(esc(p.address)).append("</vicinity>\n");
        for (String t : p.types) {
            x.append("  <type>").append(t).append("</type>\n");
        }
        x.append("  <formatted_address>").append(esc(p.address)).append("</formatted_address>\n");
        appendComponents(x, p, "  ");
        appendGeometry(x, p);
        x.append("  <icon>").append(esc(p.icon())).append("</icon>\n");
        x.append("  <reference>").append(esc(p.reference())).append("</reference>\n");
        x.append("  <id>").append(esc(p.id)).append("</id>\n");
        x.append(" </result>\n");
        x.append("</PlaceDetailsResponse>\n");
        return Reply.xml(x.toString());
    }

    private static void appendGeometry(StringBuilder x, Place p) {
        x.append("  <geometry>\n");
        x.append("   <location>\n");
        x.append("    <lat>").append(num(p.lat)).append("</lat>\n");
        x.append("    <lng>").append(num(p.lng)).append("</lng>\n");
        x.append("   </location>\n");
        x.append("  </geometry>\n");
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A JSON string literal, with < > & escaped as Google escapes them. */
    static String js(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** A tiny 16x16 one-colour PNG, its colour taken from the name. */
    static byte[] png(String name) {
        int h = name.hashCode();
        byte r = (byte) (0x40 | (h & 0xbf));
        byte g = (byte) (0x40 | ((h >> 8) & 0xbf));
        byte b = (byte) (0x40 | ((h >> 16) & 0xbf));
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);   // filter: none
            for (int xx = 0; xx < size; xx++) {
                raw.write(r);
                raw.write(g);
                raw.write(b);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, size);
        writeInt(ihdr, size);
        ihdr.writeBytes(new byte[] {8, 2, 0, 0, 0});   // 8-bit RGB
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ------------------------------------------------------------------------------------------ HTTP

    private final ServerSocket server;
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean running = true;
    private volatile boolean verbose;

    private MapServer(ServerSocket server) {
        this.server = server;
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port); all its threads are daemons. */
    public static MapServer start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        MapServer s = new MapServer(ss);
        Thread t = new Thread(s::acceptLoop, "MapServer-accept-" + ss.getLocalPort());
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        List<Socket> copy;
        synchronized (open) {
            copy = new ArrayList<>(open);
        }
        for (Socket s : copy) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void acceptLoop() {
        while (running) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                if (!running || server.isClosed()) {
                    return;
                }
                continue;
            }
            open.add(s);
            Thread t = new Thread(() -> serve(s), "MapServer-conn-" + s.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (running) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    return;
                }
                if (requestLine.isEmpty()) {
                    continue;   // a stray CRLF between requests
                }
                Map<String, String> headers = new LinkedHashMap<>();
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int c = line.indexOf(':');
                    if (c > 0) {
                        headers.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
                    }
                }
                if (line == null) {
                    return;
                }
                long length = 0;
                try {
                    length = Long.parseLong(headers.getOrDefault("content-length", "0"));
                } catch (NumberFormatException ignored) {
                    length = 0;
                }
                while (length > 0) {   // a request body is read and ignored
                    long skipped = in.skip(length);
                    if (skipped <= 0) {
                        if (in.read() < 0) {
                            return;
                        }
                        skipped = 1;
                    }
                    length -= skipped;
                }
                String[] parts = requestLine.split(" ");
                String method = parts[0];
                String target = parts.length > 1 ? parts[1] : "";
                String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
                boolean close = "close".equalsIgnoreCase(headers.get("connection"))
                    || "close".equalsIgnoreCase(headers.get("proxy-connection"))
                    || (version.equals("HTTP/1.0") && !"keep-alive".equalsIgnoreCase(headers.get("connection"))
                        && !"keep-alive".equalsIgnoreCase(headers.get("proxy-connection")));
                Reply reply;
                if (!method.equals("GET") && !method.equals("HEAD")) {
                    reply = Reply.text(405, "Method Not Allowed: " + method);
                } else {
                    reply = handle(target);
                }
                if (verbose) {
                    System.out.println(reply.status + " " + method + " " + target);
                }
                StringBuilder head = new StringBuilder();
                head.append("HTTP/1.1 ").append(reply.status).append(' ').append(reason(reply.status)).append("\r\n");
                head.append("Content-Type: ").append(reply.type).append("\r\n");
                head.append("Content-Length: ").append(reply.body.length).append("\r\n");
                if (reply.status == 405) {
                    head.append("Allow: GET, HEAD\r\n");
                }
                head.append("Connection: ").append(close ? "close" : "keep-alive").append("\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!method.equals("HEAD")) {
                    out.write(reply.body);
                }
                out.flush();
                if (close) {
                    return;
                }
            }
        } catch (SocketException ignored) {
            // the client or stop() closed the connection
        } catch (IOException ignored) {
            // read time-out or a broken connection
        } finally {
            open.remove(s);
        }
    }

    /** Dispatches a request target: absolute form (any host, http or https) or a plain path. */
    static Reply handle(String target) {
        String t = target;
        Matcher abs = ABSOLUTE.matcher(t);
        if (abs.find()) {
            t = t.substring(abs.end());
        }
        int hash = t.indexOf('#');
        if (hash >= 0) {
            t = t.substring(0, hash);
        }
        if (t.isEmpty()) {
            t = "/";
        }
        if (!t.startsWith("/")) {
            return Reply.text(404, "Not Found: " + target);
        }
        int qm = t.indexOf('?');
        String path = decode(qm < 0 ? t : t.substring(0, qm), false);
        Map<String, String> query = new LinkedHashMap<>();
        if (qm >= 0) {
            for (String pair : t.substring(qm + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
                query.putIfAbsent(k, v);
            }
        }
        return answer(path, query);
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Reads one line (to LF, CR dropped) as UTF-8, so a request line with raw non-ASCII text still reads. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (b.size() > 65536) {
                throw new IOException("line too long");
            }
            b.write(c);
        }
        if (c < 0 && b.size() == 0) {
            return null;
        }
        String line = b.toString(StandardCharsets.UTF_8);
        return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return "Status";
        }
    }

    /** java -cp target/test-classes mapserver.MapServer [port]   (default 7001) */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        MapServer s = start(port);
        s.verbose = true;
        System.out.println("MapServer (stand-in for Google's map web services) listening on 127.0.0.1:" + s.port()
            + " with " + PLACES.size() + " places");
        Thread.currentThread().join();   // the server's threads are daemons: keep the process alive
    }
}
