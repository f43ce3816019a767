// Stand-in for the taxi company's dispatch server, which is outside this project and cannot be had.
// It speaks the app's TCP protocol (requests `%Act=X^K=V...$`, replies `Act=X^Result=n^Reason=...^K=V...$`, UTF-8,
// one open socket per client, the logged-in passenger remembered per connection) and answers every command from
// its own state: passengers, fleets, cars, fare parameters, car types, services, notices, shuttles, jobs, blacklists,
// company-pay employees, TapPay cards and payment records. The pictures and pages whose URLs its replies carry (car
// types, services, drivers, the fare readme) are served by com.sun.net.httpserver on a second free loopback port.
// Plain Java 17, no libraries. Run: java -cp target/test-classes dispatchserver.DispatchServer 7000
package dispatchserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mapserver.MapServer;

/**
 * Answers the app's TCP protocol from in-memory state that the constructor seeds and that this
 * object's lock guards, so every run starts with the same three fleets, nine cars and two car
 * types, and nothing is kept after the server stops.
 */
public final class DispatchServer {

    // ---- job statuses (CurrStatus); the new client looks for 到達 / 載客, the history for 取消 ----
    public static final String ON_THE_WAY = "前往中";
    public static final String ARRIVED = "已到達";
    public static final String ON_BOARD = "載客中";
    public static final String FINISHED = "已完成";
    public static final String CANCELLED = "已取消";
    /** EmployeeStatus of a company-pay account that may pay. */
    public static final String USABLE = "已可用";

    /** The server's app version; a PnrLogin whose Version is older gets MustUpdate=Y. */
    public volatile String version = "1.0";
    /** Pause between the interim `Act=Dispatch^Result=4` and the final dispatch answer. */
    public volatile long dispatchDelayMillis = 500;

    private static final double MIN_STEP_METRES = 300;  // a car covers at least this much per CarLocation poll
    private static final double NEARBY_METRES = 5000;   // GetNearByCar's reach

    private final ServerSocket serverSocket;
    private final HttpServer http;
    /** What the HTTP server serves, by path: a PNG per picture name and the pages, registered as URLs are made. */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /** The pictures made so far, by path: a square each, of the next of the map stand-in's colours. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private volatile boolean logTraffic;

    // ---- state (guarded by `this`) ----
    private final List<Passenger> passengers = new ArrayList<>();
    private final List<Fleet> fleets = new ArrayList<>();
    private final List<Car> cars = new ArrayList<>();
    private final List<CarType> carTypes = new ArrayList<>();
    private final Map<String, String> paymentMethods = new LinkedHashMap<>(); // name -> code
    private final List<Job> jobs = new ArrayList<>();
    private final Map<String, Destination> destinations = new LinkedHashMap<>();
    private final List<String> taxiServices = new ArrayList<>();
    private final List<String> specialNotices = new ArrayList<>();
    private double taxiBasicFee = 70, taxiBasicDistance = 1.25, taxiUnitFee = 5, taxiUnitDistance = 0.2;
    private double taxiFeeTopFactor = 1.2, taxiFeeBottomFactor = 0.9;
    private String smsMachinePhoneNo = "0911510510";
    private int extraDispatchTimes = 2, dispatchInterval = 30, reserveMinMinute = 30, reserveMaxMinute = 4320;
    private int nextPnrId = 10001, nextJobNo = 1, nextBlackId = 1, nextCardKey = 1, nextPayNo = 1;
    private final Random random = new Random();

    // ======================================================================================== state records

    public static final class Passenger {
        public String phone, password, country = "886", name = "", title = "", company = "", email = "";
        public String pnrId, openCode = "";
        public boolean activated;
        public final List<BlackEntry> blackList = new ArrayList<>();
        public Employee employee; // the company-pay account, or null
        public final List<Card> cards = new ArrayList<>();
        public final List<PayRecord> companyPays = new ArrayList<>(), tapPays = new ArrayList<>();
    }

    public static final class Employee {
        public String id = "", name = "", status = "", taxId = "", department = "", payPassword = "";
    }

    /**
     * A bound TapPay card. DirectPay_GetAllCardInfo lists each as
     * `CardKey`k|LastFour`nnnn|Bincode`nnnnnn|IsDefault`1/0`; DirectPay_RemoveCard and DirectPay_SetDefaultCard name
     * the card by `CardKey=k`.
     */
    public static final class Card {
        public String key, lastFour, binCode;
        public boolean isDefault;
    }

    public static final class PayRecord {
        public String jobId = "", fleet, callNo, vehicleId, amount, payReason, combineAddress = "", destination = "";
        public String confirmNo, payTime;
        String row() {
            return record("JobID", jobId, "Fleet", fleet, "CallNo", callNo, "VehicleID", vehicleId, "Amount", amount,
                    "PayReason", payReason, "CombineAddress", combineAddress, "Destination", destination,
                    "PayConfirmNo", confirmNo, "PayTime", payTime);
        }
    }

    public static final class BlackEntry {
        public String id, fleet, callNo, vehicleId, reasonType;
    }

    public static final class Fleet {
        public String name, phone, area, tpMerchantId; // tpMerchantId empty: no Google Pay for its cars
        Fleet(String name, String phone, String area, String tpMerchantId) {
            this.name = name; this.phone = phone; this.area = area; this.tpMerchantId = tpMerchantId;
        }
    }

    public static final class Car {
        public String fleet, callNo, vehicleId, brand, model, type, year, intro, mobile, imei;
        public double lat, lon;
        public Job job; // the open job it serves, or null when free
        Car(String fleet, String callNo, String vehicleId, String brand, String model, String type, String year,
                String intro, double lat, double lon) {
            this.fleet = fleet; this.callNo = callNo; this.vehicleId = vehicleId;
            this.brand = brand; this.model = model; this.type = type; this.year = year; this.intro = intro;
            this.lat = lat; this.lon = lon;
            mobile = "0935000" + callNo;
            imei = "352099000000" + callNo;
        }
        public boolean isFree() { return job == null || !job.isOpen(); }
    }

    public static final class Job {
        public String jobId, clientOrderId, act;
        public Passenger passenger;
        public Car car;
        public String fleet, callNo, vehicleId;
        public String county = "", town = "", street = "", pSection = "", lane = "", alley = "", subAlley = "";
        public String roadNo = "", addrMemo = "", destAddr = "", taxiService = "", specialNotice = "", travelCode = "";
        public String estimatedTaxiFee = "", paymentMethod = "", carType = "", meterFactor = "";
        public double lat, lon; // pickup point
        public boolean reserve, accepted, historyRemoved;
        public String appointDT, createTime, pickupTime = "";
        public String status = ON_THE_WAY;
        public String score = "", comment = "";
        public double stepMetres;
        /** Points the car went through (to the pickup, then the trip): {lon, lat} with the time in `trackTimes`. */
        public final List<double[]> track = new ArrayList<>();
        public final List<String> trackTimes = new ArrayList<>();
        public boolean isOpen() { return !status.equals(FINISHED) && !status.equals(CANCELLED); }
        public String combineAddress() {
            return county + town + street + suffix(pSection, "段") + suffix(lane, "巷") + suffix(alley, "弄")
                    + suffix(subAlley, "衖") + suffix(roadNo, "號");
        }
    }

    /**
     * A car type (SubFleet) with its meter. Its MTPInfoList row is `Name`BasicFee`BasicDistance`UnitFee`UnitDistance
     * `TopFactor`BottomFactor`svc1,svc2`yyyy/MM/dd HH:mm:ss`FareReadme` (one line, no spaces): fields 0-6 are what the
     * app sends back as MeterFactor and computes its fare estimate from (fees in NT$, distances in km, the units of the
     * login's TaxiBasicFee...TaxiFeeBottomFactor), then the services the type offers, the time after which it can no
     * longer be called, and the fare text.
     */
    static final class CarType {
        final String name, services, deadline;
        final double basicFee, basicDistance, unitFee, unitDistance, topFactor, bottomFactor;
        CarType(String name, double basicFee, double basicDistance, double unitFee, double unitDistance,
                double topFactor, double bottomFactor, String services, String deadline) {
            this.name = name; this.basicFee = basicFee; this.basicDistance = basicDistance; this.unitFee = unitFee;
            this.unitDistance = unitDistance; this.topFactor = topFactor; this.bottomFactor = bottomFactor;
            this.services = services; this.deadline = deadline;
        }
        String meterFactor() {
            return String.join("`", clean(name), num(basicFee), num(basicDistance), num(unitFee), num(unitDistance),
                    num(topFactor), num(bottomFactor));
        }
        String readme() {
            return name + "：起跳" + num(basicDistance) + "公里" + num(basicFee) + "元，續跳每" + num(unitDistance * 1000)
                    + "公尺" + num(unitFee) + "元";
        }
        String row() { return String.join("`", meterFactor(), clean(services), deadline, clean(readme())); }
    }

    static final class Shuttle {
        String travelCode, travelMemo, allowInputAddress, county, town, custAddrMemo, lon, lat, dest, carType, car,
                fee, reservationMins, fleetList;
        String row() {
            return String.join("`", travelCode, travelMemo, allowInputAddress, county, town, custAddrMemo, lon, lat,
                    dest, carType, car, fee, reservationMins, fleetList);
        }
    }

    static final class Destination {
        final String name;
        final List<Shuttle> shuttles = new ArrayList<>();
        final List<String> services = new ArrayList<>(), notices = new ArrayList<>();
        Destination(String name) { this.name = name; }
    }

    private static final class Session {
        Passenger passenger;
    }

    // ======================================================================================== life cycle

    private DispatchServer(ServerSocket serverSocket, HttpServer http) {
        this.serverSocket = serverSocket;
        this.http = http;
        seed();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port), serving on daemon threads, and its HTTP server. */
    public static DispatchServer start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DispatchServer server = new DispatchServer(ss, http);
        http.createContext("/", exchange -> {
            byte[] body = server.served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        Thread acceptor = new Thread(server::acceptLoop, "dispatch-accept-" + ss.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int port() { return serverSocket.getLocalPort(); }

    public void stop() {
        http.stop(0);
        try { serverSocket.close(); } catch (IOException ignored) { }
        for (Socket s : connections) {
            try { s.close(); } catch (IOException ignored) { }
        }
        connections.clear();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7000;
        DispatchServer server = start(port);
        server.logTraffic = true;
        System.out.println("Dispatch server stand-in listening on 127.0.0.1:" + server.port()
                + " (version " + server.version + "), pictures on port " + server.http.getAddress().getPort());
        Thread.currentThread().join();
    }

    // ======================================================================================== test API

    /** Adds an activated passenger; the returned record may be changed (under `synchronized (server)`). */
    public synchronized Passenger addPassenger(String phone, String password, String name, String email) {
        if (find(phone) != null) throw new IllegalStateException("phone already registered: " + phone);
        Passenger p = new Passenger();
        p.phone = phone; p.password = password; p.name = name; p.email = email;
        p.pnrId = String.valueOf(nextPnrId++);
        p.activated = true;
        passengers.add(p);
        return p;
    }

    public synchronized Passenger passenger(String phone) { return find(phone); }

    /** The SMS machine's side: an SMS to SMSMachinePhoneNo from a registered phone, with the activation content that
     *  GiveMeActivateSMSContent hands out, activates that passenger; another text or sender changes nothing. */
    public synchronized void smsArrives(String from, String to, String body) {
        Passenger p = find(from);
        if (p != null && smsMachinePhoneNo.equals(to) && "開通帳號".equals(body)) p.activated = true;
    }

    public synchronized List<Job> jobs() { return new ArrayList<>(jobs); }

    public synchronized List<Car> cars() { return new ArrayList<>(cars); }

    public synchronized List<Fleet> fleets() { return new ArrayList<>(fleets); }

    /** Binds a card for the passenger (as DirectPay_BindCard does); the first card is the default. */
    public synchronized Card addCard(Passenger p, String lastFour, String binCode) {
        Card c = new Card();
        c.key = String.valueOf(nextCardKey++); c.lastFour = lastFour; c.binCode = binCode;
        c.isDefault = p.cards.isEmpty();
        p.cards.add(c);
        return c;
    }

    // ======================================================================================== seed

    private void seed() {
        fleets.add(new Fleet("快樂衛星車隊", "02-2555-1111", "台北市", "tp_happy_gp"));
        fleets.add(new Fleet("大安無線電車隊", "02-2700-2222", "台北市", "tp_daan_gp"));
        fleets.add(new Fleet("北都優質車隊", "02-2999-3333", "新北市", ""));

        String small = "小型車", van = "休旅車";
        cars.add(new Car("快樂衛星車隊", "101", "TDA-1010", "TOYOTA", "Wish", van, "2018", "資歷12年", 25.0478, 121.5170));
        cars.add(new Car("快樂衛星車隊", "102", "TDA-1022", "TOYOTA", "Altis", small, "2020", "熟悉路況", 25.0335, 121.5645));
        cars.add(new Car("快樂衛星車隊", "103", "TDB-2033", "NISSAN", "Tiida", small, "2016", "親切準時", 25.0520, 121.5440));
        cars.add(new Car("大安無線電車隊", "201", "TDC-3301", "TOYOTA", "Camry", small, "2021", "機場接送", 25.0340, 121.5430));
        cars.add(new Car("大安無線電車隊", "202", "TDC-3302", "HONDA", "CR-V", van, "2019", "協助搬運", 25.0415, 121.5500));
        cars.add(new Car("大安無線電車隊", "203", "TDD-4403", "FORD", "Mondeo", small, "2015", "資歷20年", 25.0580, 121.5230));
        cars.add(new Car("北都優質車隊", "301", "TDE-5501", "TOYOTA", "Wish", van, "2017", "車內禁菸", 25.0595, 121.5125));
        cars.add(new Car("北都優質車隊", "302", "TDE-5502", "NISSAN", "Sentra", small, "2022", "新車服務", 25.0450, 121.5300));
        cars.add(new Car("北都優質車隊", "303", "TDF-6603", "LEXUS", "ES200", small, "2023", "商務接送", 25.0380, 121.5680));

        carTypes.add(new CarType(small, taxiBasicFee, taxiBasicDistance, taxiUnitFee, taxiUnitDistance,
                taxiFeeTopFactor, taxiFeeBottomFactor, "攜帶寵物,刷卡付費", "2099/12/31 23:59:59"));
        carTypes.add(new CarType(van, 100, 1.25, 5, 0.2, 1.2, 0.9, "輪椅,大型行李,刷卡付費", "2099/12/31 23:59:59"));
        paymentMethods.put("現金", "Cash");
        paymentMethods.put("信用卡", "DirectPay");
        paymentMethods.put("企業電子簽單", "CompanyPay");
        paymentMethods.put("Google Pay", "GooglePay");

        Collections.addAll(taxiServices, "攜帶寵物", "輪椅", "大型行李", "刷卡付費");
        Collections.addAll(specialNotices, "需要收據", "請勿吸菸", "孕婦乘車", "長者乘車");

        Destination tpe = new Destination("桃園機場");
        tpe.shuttles.add(shuttle("TPE01", "台北市區至桃園機場 單程送機", "1", "台北市", "中正區;大安區;信義區;中山區;松山區",
                "請於大樓門口等候", "121.5434", "25.0418", "桃園國際機場第一、二航廈", "小型車", "TOYOTA Altis", "1200元", "60",
                "快樂衛星車隊;大安無線電車隊"));
        tpe.shuttles.add(shuttle("TPE02", "台北車站定點至桃園機場", "0", "台北市", "中正區", "台北車站東三門", "121.5170",
                "25.0478", "桃園國際機場第一、二航廈", "休旅車", "TOYOTA Wish", "1400元", "0", "北都優質車隊"));
        Collections.addAll(tpe.services, "大型行李", "兒童安全座椅");
        Collections.addAll(tpe.notices, "航班延誤免費等候", "需要收據");
        destinations.put(tpe.name, tpe);

        Destination tsa = new Destination("松山機場");
        tsa.shuttles.add(shuttle("TSA01", "大安、信義區至松山機場", "1", "台北市", "大安區;信義區", "請於大樓門口等候",
                "121.5500", "25.0330", "松山機場國內線航廈", "小型車", "NISSAN Tiida", "350元", "-1",
                "快樂衛星車隊;北都優質車隊"));
        tsa.shuttles.add(shuttle("TSA02", "市府轉運站定點至松山機場", "0", "台北市", "信義區", "市府轉運站一樓計程車招呼站",
                "121.5675", "25.0410", "松山機場國內線航廈", "休旅車", "HONDA CR-V", "450元", "30", "大安無線電車隊"));
        Collections.addAll(tsa.services, "大型行李", "攜帶寵物");
        Collections.addAll(tsa.notices, "需要收據");
        destinations.put(tsa.name, tsa);
    }

    private static Shuttle shuttle(String... f) {
        Shuttle s = new Shuttle();
        s.travelCode = f[0]; s.travelMemo = f[1]; s.allowInputAddress = f[2]; s.county = f[3]; s.town = f[4];
        s.custAddrMemo = f[5]; s.lon = f[6]; s.lat = f[7]; s.dest = f[8]; s.carType = f[9]; s.car = f[10];
        s.fee = f[11]; s.reservationMins = f[12]; s.fleetList = f[13];
        return s;
    }

    // ======================================================================================== connections

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                connections.add(s);
                Thread t = new Thread(() -> serve(s), "dispatch-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (serverSocket.isClosed()) return;
            }
        }
    }

    /** Reads bytes, cuts requests at '$' (a '$' byte never occurs inside a UTF-8 sequence) and answers them in order. */
    private void serve(Socket socket) {
        Session session = new Session();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) >= 0) {
                pending.write(chunk, 0, n);
                byte[] bytes = pending.toByteArray();
                int start = 0;
                for (int i = 0; i < bytes.length; i++) {
                    if (bytes[i] == '$') {
                        String one = new String(bytes, start, i - start, StandardCharsets.UTF_8);
                        if (!one.isBlank()) handleRequest(one, session, out);
                        start = i + 1;
                    }
                }
                pending.reset();
                pending.write(bytes, start, bytes.length - start);
            }
        } catch (IOException ignored) {
            // the client went away
        } finally {
            connections.remove(socket);
        }
    }

    private void handleRequest(String text, Session session, OutputStream out) throws IOException {
        text = text.trim();
        int at = text.indexOf("%Act=");
        if (at >= 0) text = text.substring(at + 1);
        else if (text.startsWith("%")) text = text.substring(1);
        Map<String, String> req = new LinkedHashMap<>();
        for (String part : text.split("\\^")) {
            int eq = part.indexOf('=');
            if (eq > 0) req.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        if (logTraffic) System.out.println("<< " + text);
        String act = req.getOrDefault("Act", "");
        if (List.of("DispatchDetail", "DispatchShuttle", "DispatchTaxiFee", "DispatchAssign").contains(act)) {
            synchronized (this) {
                if (session.passenger == null) {
                    send(out, new Reply("Dispatch", 1, "請先登入。"));
                    return;
                }
            }
            send(out, new Reply("Dispatch", 4, "派車中，請稍候。"));
            try {
                Thread.sleep(dispatchDelayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Reply reply;
            synchronized (this) { reply = dispatch(act, req, session); }
            send(out, reply);
            return;
        }
        Reply reply;
        synchronized (this) { reply = answer(act, req, session); }
        send(out, reply);
    }

    private void send(OutputStream out, Reply reply) throws IOException {
        String s = reply.toString();
        if (logTraffic) System.out.println(">> " + s);
        out.write(s.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ======================================================================================== commands

    private Reply answer(String act, Map<String, String> req, Session session) {
        switch (act) {
            case "PnrLogin": return login(req, session);
            case "Register": return register(req);
            case "VerifyOpenCode": return verifyOpenCode(req);
            case "RequestOpenCode": return requestOpenCode(req);
            case "RequestPassword": return requestPassword(req);
            case "GiveMeActivateSMSContent": return smsContent(req, session);
            case "":
                return new Reply("Error", 1, "無法辨識的指令。");
            default:
                break;
        }
        if (!isKnownSessionAct(act)) return new Reply(act, 1, "不支援的指令：" + clean(act));
        Passenger p = session.passenger;
        if (p == null) return new Reply(act, 1, "請先登入。");
        switch (act) {
            case "GetPnrData": return getPnrData(req, p);
            case "ChangePnrData": return changePnrData(req, p);
            case "ChangePassword": return changePassword(req, p);
            case "JobAccept": return jobAccept(req, p);
            case "JobCancel": return jobCancel(req, p);
            case "JobScore": return jobScore(req, p);
            case "AllCarLocation": return allCarLocation(p);
            case "CarLocation": return carLocation(req, p);
            case "GetAllMyOrders": return allMyOrders(p);
            case "GetHistoryLocus": return historyLocus(req, p);
            case "RemoveHistoryLocus": return removeHistoryLocus(req, p);
            case "GetShuttleList": return shuttleList(req);
            case "GetMyBlackList": return getBlackList(p);
            case "SetMyBlackList": return setBlackList(req, p);
            case "RemoveMyBlackList": return removeBlackList(req, p);
            case "GetNearByCar": return nearByCars(req, p);
            case "Employee": return employee(req, p);
            case "CompanyPay": return companyPay(req, p);
            case "TapPay": return tapPay(req, p);
            default: return new Reply(act, 1, "不支援的指令：" + clean(act));
        }
    }

    private static boolean isKnownSessionAct(String act) {
        return List.of("GetPnrData", "ChangePnrData", "ChangePassword", "JobAccept", "JobCancel", "JobScore",
                "AllCarLocation", "CarLocation", "GetAllMyOrders", "GetHistoryLocus", "RemoveHistoryLocus",
                "GetShuttleList", "GetMyBlackList", "SetMyBlackList", "RemoveMyBlackList", "GetNearByCar",
                "Employee", "CompanyPay", "TapPay").contains(act);
    }

    // ---- account ----

    private Reply login(Map<String, String> req, Session session) {
        String mustUpdate = isOlder(req.getOrDefault("Version", ""), version) ? "Y" : "N";
        Passenger p = find(req.get("PnrPhone"));
        Reply r;
        session.passenger = null;
        if (p == null) {
            r = new Reply("PnrLogin", 1, "查無此帳號，請先註冊。");
        } else if (!p.password.equals(req.getOrDefault("PnrPwd", ""))) {
            r = new Reply("PnrLogin", 2, "密碼錯誤，請重新輸入。");
        } else if (!p.activated) {
            r = new Reply("PnrLogin", 3, "帳號尚未開通，請輸入開通碼。");
        } else {
            session.passenger = p;
            String country = req.getOrDefault("CountryCode", req.getOrDefault("CountyCode", ""));
            if (!country.isEmpty()) p.country = country;
            r = new Reply("PnrLogin", 0, "登入成功。");
            r.put("PnrID", p.pnrId).put("PassengerName", p.name).put("PassengerTitle", p.title)
                    .put("PnrCompany", p.company).put("Email", p.email);
            List<String> fl = new ArrayList<>();
            for (Fleet f : fleets) fl.add(clean(f.name) + "`" + clean(f.phone) + "`" + clean(f.area));
            r.putRaw("FleetList", String.join("|", fl));
            r.putRaw("TaxiService", joinClean(taxiServices, "|"));
            r.putRaw("SpecialNotice", joinClean(specialNotices, "|"));
            r.putRaw("ShuttleDestination", joinClean(new ArrayList<>(destinations.keySet()), "|"));
            r.put("TaxiBasicFee", num(taxiBasicFee)).put("TaxiBasicDistance", num(taxiBasicDistance))
                    .put("TaxiUnitFee", num(taxiUnitFee)).put("TaxiUnitDistance", num(taxiUnitDistance))
                    .put("TaxiFeeTopFactor", num(taxiFeeTopFactor)).put("TaxiFeeBottomFactor", num(taxiFeeBottomFactor))
                    .put("SMSMachinePhoneNo", smsMachinePhoneNo);
            // the second app's fields
            List<String> fees = new ArrayList<>(), mtp = new ArrayList<>(), carPics = new ArrayList<>(),
                    servicePics = new ArrayList<>(), payments = new ArrayList<>(), readme = new ArrayList<>();
            for (CarType t : carTypes) {
                fees.add(clean(t.name) + "`" + num(t.basicFee));
                mtp.add(t.row());
                carPics.add(clean(t.name) + "`" + pictureUrl("Car", t.name));
                readme.add(t.readme());
            }
            for (String svc : taxiServices) servicePics.add(clean(svc) + "`" + pictureUrl("Service", svc));
            for (Map.Entry<String, String> m : paymentMethods.entrySet()) payments.add(
                    clean(m.getKey()) + "`" + m.getValue());
            r.put("ExtraDispatchTimes", String.valueOf(extraDispatchTimes))
                    .put("DispatchInterval", String.valueOf(dispatchInterval))
                    .putRaw("TaxiFeeList", String.join("|", fees))
                    .putRaw("MTPInfoList", String.join("|", mtp)).putRaw("PaymentMethod", String.join("|", payments))
                    .putRaw("CarPictureList", String.join("|", carPics))
                    .putRaw("ServicePictureList", String.join("|", servicePics))
                    .put("FareURL", page("fare", String.join("<br>", readme)))
                    .put("AppID", "10000").put("AppKey", "standin_app_key").put("AppOSMerchantID", "standin_merchant")
                    .put("AndroidMerchantPublicKey", "standin_public_key");
            employeeFields(r, p)
                    .put("CompanyPayStatus", paymentMethods.containsValue("CompanyPay") ? "1" : "0")
                    .put("ShowFleet", fleets.size() > 1 ? "1" : "0").put("GoogleMapKey", "standin_map_key")
                    .put("EnableReserve", "1").put("ReserveMinMinute", String.valueOf(reserveMinMinute))
                    .put("ReserveMaxMinute", String.valueOf(reserveMaxMinute)).put("EnableSelectDriver", "1")
                    .put("Contract_URL", page("contract", "乘客服務條款")).put("ReadMe_URL", page("readme", "使用說明"));
        }
        return r.put("Version", version).put("MustUpdate", mustUpdate);
    }

    private static Reply employeeFields(Reply r, Passenger p) {
        Employee e = p.employee != null ? p.employee : new Employee();
        return r.put("EmployeeID", e.id).put("EmployeeName", e.name).put("EmployeeStatus", e.status)
                .put("CompanyTaxIDNumber", e.taxId).put("DepartmentName", e.department);
    }

    private Reply register(Map<String, String> req) {
        String phone = req.getOrDefault("PnrPhone", "");
        String pwd = req.getOrDefault("PnrPwd", "");
        if (phone.isEmpty() || pwd.isEmpty()) return new Reply("Register", 1, "請輸入手機號碼及密碼。");
        if (find(phone) != null) return new Reply("Register", 2, "此手機號碼已註冊。");
        Passenger p = new Passenger();
        p.phone = phone; p.password = pwd;
        p.country = req.getOrDefault("CountryCode", req.getOrDefault("CountyCode", "886"));
        p.name = req.getOrDefault("PnrName", ""); p.title = req.getOrDefault("PnrTitle", "");
        p.company = req.getOrDefault("PnrCompany", ""); p.email = req.getOrDefault("Email", "");
        p.pnrId = String.valueOf(nextPnrId++);
        p.openCode = String.format("%04d", random.nextInt(10000));
        p.activated = false;
        passengers.add(p);
        boolean sent = "true".equalsIgnoreCase(req.get("SendAuthorizeCode")); // the second app's: the code goes by SMS
        return new Reply("Register", 0, sent ? "註冊成功，開通碼已以簡訊傳送至" + phone + "，請輸入開通碼開通帳號。"
                : "註冊成功，請輸入簡訊開通碼開通帳號。").put("PnrID", p.pnrId);
    }

    private Reply verifyOpenCode(Map<String, String> req) {
        Passenger p = find(req.get("PnrPhone"));
        if (p == null) return new Reply("VerifyOpenCode", 1, "查無此帳號，請先註冊。");
        if (p.activated) return new Reply("VerifyOpenCode", 0, "帳號已開通。").put("PnrID", p.pnrId);
        if (!p.openCode.equals(req.getOrDefault("OpenCode", ""))) return new Reply("VerifyOpenCode", 2, "開通碼錯誤。");
        p.activated = true;
        return new Reply("VerifyOpenCode", 0, "開通成功，您的帳戶已可使用。").put("PnrID", p.pnrId);
    }

    private Reply requestOpenCode(Map<String, String> req) {
        Passenger p = find(req.get("PnrPhone"));
        if (p == null) return new Reply("RequestOpenCode", 3, "查無註冊資料，請重新註冊。");
        if (p.activated) return new Reply("RequestOpenCode", 1, "帳號已開通。");
        return new Reply("RequestOpenCode", 0, "開通碼已重新傳送至" + p.phone + "。");
    }

    private Reply requestPassword(Map<String, String> req) {
        Passenger p = find(req.get("PnrPhone"));
        if (p == null) return new Reply("RequestPassword", 1, "查無此帳號。");
        return new Reply("RequestPassword", 0, "密碼已寄至您的信箱。").put("Email", p.email);
    }

    private Reply smsContent(Map<String, String> req, Session session) {
        Passenger p = session.passenger != null ? session.passenger : find(req.get("PnrPhone"));
        String content = p == null ? "開通帳號" : p.activated ? "開通帳號 " + p.phone
                : "開通帳號 " + p.phone + " 開通碼 " + p.openCode;
        return new Reply("GiveMeActivateSMSContent", 0, "")
                .put("SMSContent", content).put("SMSMachinePhoneNo", smsMachinePhoneNo);
    }

    private static boolean phoneMismatch(Map<String, String> req, Passenger p) {
        String phone = req.getOrDefault("PnrPhone", "");
        return !phone.isEmpty() && !phone.equals(p.phone);
    }

    private Reply getPnrData(Map<String, String> req, Passenger p) {
        if (phoneMismatch(req, p)) return new Reply("GetPnrData", 1, "帳號不符，請重新登入。");
        return new Reply("GetPnrData", 0, "").put("PnrPhone", p.phone).put("PnrName", p.name)
                .put("PnrTitle", p.title).put("PnrCompany", p.company).put("Email", p.email);
    }

    private Reply changePnrData(Map<String, String> req, Passenger p) {
        if (phoneMismatch(req, p)) return new Reply("ChangePnrData", 1, "帳號不符，請重新登入。");
        if (req.containsKey("PnrName")) p.name = req.get("PnrName");
        if (req.containsKey("PnrTitle")) p.title = req.get("PnrTitle");
        if (req.containsKey("PnrCompany")) p.company = req.get("PnrCompany");
        if (req.containsKey("Email")) p.email = req.get("Email");
        return new Reply("ChangePnrData", 0, "修改會員資料成功。");
    }

    private Reply changePassword(Map<String, String> req, Passenger p) {
        if (phoneMismatch(req, p)) return new Reply("ChangePassword", 1, "帳號不符，請重新登入。");
        if (!p.password.equals(req.getOrDefault("OldPnrPwd", ""))) return new Reply("ChangePassword", 1, "舊密碼錯誤。");
        String pwd = req.getOrDefault("NewPnrPwd", "");
        if (pwd.isEmpty()) return new Reply("ChangePassword", 2, "請輸入新密碼。");
        p.password = pwd;
        return new Reply("ChangePassword", 0, "修改密碼成功。");
    }

    // ---- dispatch ----

    private Reply dispatch(String act, Map<String, String> req, Session session) {
        Passenger p = session.passenger;
        if (p == null) return new Reply("Dispatch", 1, "請先登入。");
        String clientOrderId = req.getOrDefault("ClientOrderID", "");
        if (!clientOrderId.isEmpty()) { // a resend after a reconnect gets the job it already made
            for (Job j : jobs) {
                if (j.passenger == p && clientOrderId.equals(j.clientOrderId)) return dispatchSuccess(j);
            }
        }
        Job job = new Job();
        job.act = act;
        job.clientOrderId = clientOrderId;
        job.county = req.getOrDefault("County", ""); job.town = req.getOrDefault("Town", "");
        job.street = req.getOrDefault("Street", ""); job.pSection = req.getOrDefault("PSection", "");
        job.lane = req.getOrDefault("Lane", ""); job.alley = req.getOrDefault("Alley", "");
        job.roadNo = req.getOrDefault("RoadNo", ""); job.addrMemo = req.getOrDefault("AddrMemo", "");
        job.destAddr = req.getOrDefault("DestAddr", "");
        job.taxiService = req.getOrDefault("TaxiService", ""); job.specialNotice = req.getOrDefault("SpecialNotice", "");
        job.estimatedTaxiFee = req.getOrDefault("EstimatedTaxiFee", "");
        job.subAlley = req.getOrDefault("SubAlley", ""); job.paymentMethod = req.getOrDefault("PaymentMethod", "");
        job.meterFactor = req.getOrDefault("MeterFactor", "");
        CarType type = findType(req.get("SubFleet"));
        if (type != null) job.carType = type.name;
        if (type != null && !job.meterFactor.isEmpty() && !job.meterFactor.equals(type.meterFactor()))
            return new Reply("Dispatch", 1, "車資費率已更新，請重新叫車。");
        double lat = parse(req.get("Lat")), lon = parse(req.get("Lon"));

        List<String> fleetNames = new ArrayList<>();
        if (act.equals("DispatchShuttle")) {
            job.travelCode = req.getOrDefault("TravelCode", "");
            Shuttle s = findShuttle(job.travelCode);
            if (s == null) return new Reply("Dispatch", 1, "查無此接送行程。");
            if (job.destAddr.isEmpty()) job.destAddr = s.dest;
            if (s.allowInputAddress.equals("0")) { // fixed pickup point
                if (job.combineAddress().isEmpty()) { job.county = s.county; job.addrMemo = s.custAddrMemo; }
                if (Double.isNaN(lat) || Double.isNaN(lon)) { lat = parse(s.lat); lon = parse(s.lon); }
            }
            int mins = (int) parse(s.reservationMins);
            if (mins > 0 && !"Yes".equalsIgnoreCase(req.get("IsReserve")))
                return new Reply("Dispatch", 1, "此行程須預約用車。");
            for (String f : s.fleetList.split(";")) if (!f.isBlank()) fleetNames.add(f.trim());
        }
        if (job.combineAddress().isEmpty()) return new Reply("Dispatch", 1, "上車地址不完整，請重新輸入。");
        if (Double.isNaN(lat) || Double.isNaN(lon) || (lat == 0 && lon == 0))
            return new Reply("Dispatch", 1, "無法取得上車地點座標，請重新定位。");
        job.lat = lat; job.lon = lon;

        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        job.reserve = "Yes".equalsIgnoreCase(req.get("IsReserve"));
        if (job.reserve) {
            Date when = parseDate(req.getOrDefault("AppointDT", ""));
            if (when == null) return new Reply("Dispatch", 1, "預約時間有誤，請重新選擇。");
            job.appointDT = out.format(when);
        } else {
            job.appointDT = out.format(new Date());
        }

        String fleet = req.getOrDefault("Fleet", "");
        if (!fleet.isEmpty()) {
            if (findFleet(fleet) == null) return new Reply("Dispatch", 1, "查無車隊：" + clean(fleet));
            fleetNames.clear();
            fleetNames.add(fleet);
        }
        String imei = act.equals("DispatchAssign") ? req.getOrDefault("IMEI", "") : null; // the car the passenger chose
        Car best = null;
        double bestDist = Double.MAX_VALUE;
        for (Car c : cars) {
            if (imei != null && !imei.equals(c.imei) || !bookable(p, c, fleetNames, job.carType)) continue;
            double d = distanceMetres(c.lat, c.lon, lat, lon);
            if (d < bestDist) { best = c; bestDist = d; }
        }
        if (best == null && imei != null) return new Reply("Dispatch", 2, "您選擇的車輛已無法派遣，請重新選擇。");
        if (best == null) {
            return new Reply("Dispatch", 1, (fleet.isEmpty() ? "" : clean(fleet)) + "目前附近無空車，請稍後再試。");
        }
        job.jobId = new SimpleDateFormat("yyMMdd").format(new Date()) + String.format("%05d", nextJobNo++);
        job.passenger = p;
        job.car = best;
        job.fleet = best.fleet; job.callNo = best.callNo; job.vehicleId = best.vehicleId;
        job.createTime = now();
        job.stepMetres = Math.max(MIN_STEP_METRES, bestDist / 3);
        job.status = ON_THE_WAY;
        best.job = job;
        addTrackPoint(job);
        jobs.add(job);
        return dispatchSuccess(job);
    }

    private Reply dispatchSuccess(Job j) {
        return new Reply("Dispatch", 0, "派車成功。").put("Fleet", j.fleet).put("CallNo", j.callNo)
                .put("VehicleID", j.vehicleId).put("JobID", j.jobId).put("IsReserve", j.reserve ? "Yes" : "No")
                .put("AppointDT", j.appointDT).put("RspExpectMins", String.valueOf(expectMins(remaining(j))));
    }

    /** A free car the passenger has not blacklisted, of one of the fleets (any if none) and the type (any if empty). */
    private static boolean bookable(Passenger p, Car c, List<String> fleetNames, String type) {
        return c.isFree() && !isBlacklisted(p, c) && (fleetNames.isEmpty() || fleetNames.contains(c.fleet))
                && (type.isEmpty() || type.equals(c.type));
    }

    /** Free cars within NEARBY_METRES of the point, for the passenger to choose one (DispatchAssign). */
    private Reply nearByCars(Map<String, String> req, Passenger p) {
        double lat = parse(req.get("Lat")), lon = parse(req.get("Lon"));
        List<String> fleetNames = new ArrayList<>();
        for (String f : req.getOrDefault("Fleet", "").split(";")) if (!f.isBlank()) fleetNames.add(f.trim());
        CarType type = findType(req.get("SubFleet"));
        List<String> rows = new ArrayList<>();
        for (Car c : cars) {
            double d = distanceMetres(c.lat, c.lon, lat, lon);
            if (!(d <= NEARBY_METRES) || !bookable(p, c, fleetNames, type == null ? "" : type.name)) continue;
            rows.add(record("IMEI", c.imei, "Fleet", c.fleet, "CallNo", c.callNo, "VehicleID", c.vehicleId,
                    "Lat", num(c.lat), "Lon", num(c.lon), "Score", score(c), "CarModel", c.brand + " " + c.model,
                    "ManufactureYear", c.year, "DriverIntroduce", c.intro, "DriverMobileTEL11", c.mobile,
                    "Distance", String.valueOf(Math.round(d)), "ExpectMins", String.valueOf(expectMins(d)), // metres
                    "Driver1PicURL", pictureUrl("Driver", c.vehicleId), "CarPicURL", pictureUrl("CarPic", c.vehicleId),
                    "License1PicURL", pictureUrl("License", c.vehicleId)));
        }
        return new Reply("GetNearByCar", 0, "").put("Rows", String.valueOf(rows.size()))
                .putRaw("CarList", String.join("*", rows));
    }

    /** The mean of the scores its finished jobs got, one decimal; 0 before the first. */
    private String score(Car c) {
        double sum = 0;
        int n = 0;
        for (Job j : jobs) if (j.car == c && !j.score.isEmpty()) { sum += Double.parseDouble(j.score); n++; }
        return n == 0 ? "0" : BigDecimal.valueOf(sum / n).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    private static boolean isBlacklisted(Passenger p, Car c) {
        for (BlackEntry b : p.blackList) {
            if (!b.fleet.equals(c.fleet)) continue;
            if (b.callNo.equals(c.callNo) || (!b.vehicleId.isEmpty() && b.vehicleId.equals(c.vehicleId))) return true;
        }
        return false;
    }

    // ---- jobs ----

    private Job ownJob(Map<String, String> req, Passenger p) {
        String id = req.getOrDefault("JobID", "");
        for (Job j : jobs) if (j.passenger == p && j.jobId.equals(id)) return j;
        return null;
    }

    private Reply jobAccept(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null || !j.isOpen())
            return new Reply("JobAccept", 1, "查無此訂單。").put("JobID", req.getOrDefault("JobID", ""));
        j.accepted = true;
        return new Reply("JobAccept", 0, "訂單確認成功。").put("JobID", j.jobId);
    }

    private Reply jobCancel(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null || !j.isOpen())
            return new Reply("JobCancel", 1, "查無此訂單或訂單已結束。").put("JobID", req.getOrDefault("JobID", ""));
        if (j.status.equals(ON_BOARD)) return new Reply("JobCancel", 2, "乘客已上車，無法取消。").put("JobID", j.jobId);
        j.status = CANCELLED;
        j.car.job = null;
        return new Reply("JobCancel", 0, "訂單取消成功。").put("JobID", j.jobId);
    }

    private Reply jobScore(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null) return new Reply("JobScore", 1, "查無此訂單。");
        if (!j.status.equals(FINISHED)) return new Reply("JobScore", 2, "行程未完成，無法評分。");
        int score = (int) parse(req.get("Score"));
        if (score < 1 || score > 5) return new Reply("JobScore", 3, "評分須為1到5分。");
        j.score = String.valueOf(score);
        j.comment = req.getOrDefault("Comment", "");
        return new Reply("JobScore", 0, "評分成功。");
    }

    private Reply allCarLocation(Passenger p) {
        List<String> rows = new ArrayList<>();
        for (Job j : jobs) {
            if (j.passenger != p || !j.isOpen()) continue;
            rows.add(record("JobID", j.jobId, "Fleet", j.fleet, "CallNo", j.callNo, "VehicleID", j.vehicleId,
                    "CurrStatus", j.status, "Lat", num(j.lat), "Lon", num(j.lon), "CurrentLat", num(j.car.lat),
                    "CurrentLon", num(j.car.lon), "IsReserve", j.reserve ? "Yes" : "No", "AppointDT", j.appointDT,
                    "ExpectMins", String.valueOf(expectMins(remaining(j))), "CombineAddress", j.combineAddress(),
                    "CurrentDistance", distanceText(remaining(j))));
        }
        return new Reply("AllCarLocation", 0, "").put("Rows", String.valueOf(rows.size()))
                .putRaw("JobList", String.join("*", rows));
    }

    /** Each poll moves the job's car a step towards the pickup point; then it arrives, picks up, finishes. */
    private Reply carLocation(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null || !j.isOpen()) return new Reply("CarLocation", 0, "").put("Rows", "0").putRaw("JobList", "");
        switch (j.status) {
            case ON_THE_WAY: {
                Car c = j.car;
                double rest = remaining(j);
                // In this stub a car moves only when its passenger polls CarLocation, not from any
                // position a vehicle reports. Each poll moves it stepMetres toward the pickup
                // point, which is a third of the starting distance but at least 300 m. For a car
                // 2,400 m away the step is 800 m: the first poll leaves 1,600 m, the second 800 m,
                // and the third finds 800 ≤ 801 and arrives. The next poll after that boards the
                // passenger, and the one after finishes the ride.
                if (rest <= j.stepMetres + 1) { // the last step reaches the pickup point
                    c.lat = j.lat; c.lon = j.lon;
                    j.status = ARRIVED;
                } else {
                    double f = j.stepMetres / rest;
                    c.lat = round6(c.lat + (j.lat - c.lat) * f);
                    c.lon = round6(c.lon + (j.lon - c.lon) * f);
                }
                addTrackPoint(j);
                break;
            }
            case ARRIVED: // the trip's track starts at the pickup point
                j.status = ON_BOARD;
                j.pickupTime = now();
                j.track.clear();
                j.trackTimes.clear();
                addTrackPoint(j);
                break;
            default: // ON_BOARD: the ride ends, at the destination when the map stand-in knows its address
                double[] dest = MapServer.locate(j.destAddr);
                if (dest != null) {
                    j.car.lat = dest[0]; j.car.lon = dest[1];
                    addTrackPoint(j);
                }
                j.status = FINISHED;
                j.car.job = null;
                return new Reply("CarLocation", 0, "").put("Rows", "0").putRaw("JobList", "");
        }
        String rec = record("CurrStatus", j.status, "Lat", num(j.lat), "Lon", num(j.lon), "CurrentLat", num(j.car.lat),
                "CurrentLon", num(j.car.lon), "Fleet", j.fleet, "CallNo", j.callNo, "JobID", j.jobId,
                "VehicleID", j.vehicleId, "ExpectMins", String.valueOf(expectMins(remaining(j))),
                "CurrentDistance", distanceText(remaining(j)), "CarBrand", j.car.brand, "CarModel", j.car.model,
                "CombineAddress", j.combineAddress(), "Destination", j.destAddr, "AppointDT", j.appointDT);
        return new Reply("CarLocation", 0, "").put("Rows", "1").putRaw("JobList", rec);
    }

    private Reply allMyOrders(Passenger p) {
        List<String> rows = new ArrayList<>();
        for (int i = jobs.size() - 1; i >= 0; i--) { // newest first
            Job j = jobs.get(i);
            if (j.passenger != p || j.historyRemoved) continue;
            rows.add(record("JobID", j.jobId, "Fleet", j.fleet, "CallNo", j.callNo, "VehicleID", j.vehicleId,
                    "CurrStatus", j.status, "AppointDT", j.appointDT, "PickupTime", j.pickupTime, "County", j.county,
                    "Town", j.town, "Street", j.street, "PSection", j.pSection, "Lane", j.lane, "Alley", j.alley,
                    "RoadNo", j.roadNo, "AddrMemo", j.addrMemo, "DestAddr", j.destAddr, "Lat", num(j.lat),
                    "Lon", num(j.lon), "Score", j.score, "PassengerComment", j.comment,
                    "ShowScore", !j.isOpen() && !j.status.equals(CANCELLED) && j.score.isEmpty() ? "1" : "0"));
        }
        return new Reply("GetAllMyOrders", 0, "").put("Rows", String.valueOf(rows.size()))
                .putRaw("JobList", String.join("*", rows));
    }

    private Reply historyLocus(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null) return new Reply("GetHistoryLocus", 1, "查無此訂單。").putRaw("RecordList", "");
        List<String> points = new ArrayList<>();
        for (int i = 0; i < j.track.size(); i++) {
            double[] pt = j.track.get(i);
            points.add(record("Lon", num(pt[0]), "Lat", num(pt[1]), "LastUpdateTime", j.trackTimes.get(i),
                    "PickupTime", j.pickupTime));
        }
        return new Reply("GetHistoryLocus", 0, "").putRaw("RecordList", String.join("*", points));
    }

    private Reply removeHistoryLocus(Map<String, String> req, Passenger p) {
        Job j = ownJob(req, p);
        if (j == null || j.historyRemoved) return new Reply("RemoveHistoryLocus", 1, "查無此訂單。");
        if (j.isOpen()) return new Reply("RemoveHistoryLocus", 2, "行程尚未結束，無法刪除軌跡。");
        j.track.clear();
        j.trackTimes.clear();
        j.historyRemoved = true;
        return new Reply("RemoveHistoryLocus", 0, "軌跡刪除成功。");
    }

    // ---- shuttle and blacklist ----

    private Reply shuttleList(Map<String, String> req) {
        Destination d = destinations.get(req.getOrDefault("Destination", ""));
        if (d == null) {
            return new Reply("GetShuttleList", 1, "查無此目的地的接送行程。").putRaw("Shuttle", "")
                    .putRaw("ShuttleService", "").putRaw("ShuttleSpecialNotice", "");
        }
        List<String> rows = new ArrayList<>();
        for (Shuttle s : d.shuttles) rows.add(s.row());
        return new Reply("GetShuttleList", 0, "").putRaw("Shuttle", String.join("|", rows))
                .putRaw("ShuttleService", joinClean(d.services, "|"))
                .putRaw("ShuttleSpecialNotice", joinClean(d.notices, "|"));
    }

    private Reply getBlackList(Passenger p) {
        List<String> rows = new ArrayList<>();
        for (BlackEntry b : p.blackList) {
            rows.add(record("ID", b.id, "Fleet", b.fleet, "CallNo", b.callNo, "VehicleID", b.vehicleId,
                    "ReasonType", b.reasonType));
        }
        return new Reply("GetMyBlackList", 0, "").putRaw("BlackList", String.join("*", rows));
    }

    private Reply setBlackList(Map<String, String> req, Passenger p) {
        BlackEntry b = new BlackEntry();
        b.fleet = req.getOrDefault("Fleet", ""); b.callNo = req.getOrDefault("CallNo", "");
        b.vehicleId = req.getOrDefault("VehicleID", ""); b.reasonType = req.getOrDefault("ReasonType", "");
        if (b.fleet.isEmpty() || b.callNo.isEmpty()) return new Reply("SetMyBlackList", 1, "請指定車隊及車號。");
        for (BlackEntry e : p.blackList) {
            if (e.fleet.equals(b.fleet) && e.callNo.equals(b.callNo)) return new Reply("SetMyBlackList", 2, "此車輛已在黑名單中。");
        }
        b.id = String.valueOf(nextBlackId++);
        p.blackList.add(b);
        return new Reply("SetMyBlackList", 0, "黑名單新增成功。").put("ID", b.id);
    }

    private Reply removeBlackList(Map<String, String> req, Passenger p) {
        String id = req.getOrDefault("ID", "");
        for (BlackEntry e : p.blackList) {
            if (e.id.equals(id)) {
                p.blackList.remove(e);
                return new Reply("RemoveMyBlackList", 0, "黑名單刪除成功。");
            }
        }
        return new Reply("RemoveMyBlackList", 1, "查無此黑名單。");
    }

    // ---- company pay and TapPay (replies carry SubAct) ----

    private Reply employee(Map<String, String> req, Passenger p) {
        String sub = req.getOrDefault("SubAct", "");
        Employee e = p.employee;
        if (sub.equals("Register")) {
            if (e != null) return reply("Employee", sub, 1, "您已是企業客戶。");
            e = new Employee();
            e.id = req.getOrDefault("EmployeeID", ""); e.name = req.getOrDefault("EmployeeName", "");
            e.taxId = req.getOrDefault("CompanyTaxIDNumber", ""); e.department = req.getOrDefault("DepartmentName", "");
            e.payPassword = req.getOrDefault("EmployeePayPassword", "");
            if (e.id.isEmpty() || e.name.isEmpty() || e.taxId.isEmpty() || e.payPassword.length() != 6)
                return reply("Employee", sub, 2, "請輸入員工編號、姓名、公司統編及六位數付款密碼。");
            e.status = USABLE;
            p.employee = e;
            return employeeFields(reply("Employee", sub, 0, "企業客戶註冊成功。"), p).put("PnrCompany", p.company);
        }
        if (e == null) return reply("Employee", sub, 1, "您尚未註冊企業客戶。");
        switch (sub) {
            case "Unregister":
                p.employee = null;
                return reply("Employee", sub, 0, "企業客戶刪除成功。");
            case "UpdateEmpPayPwd": {
                String pwd = req.getOrDefault("NewEmployeePayPassword", "");
                if (!e.payPassword.equals(req.getOrDefault("EmployeePayPassword", "")))
                    return reply("Employee", sub, 2, "原付款密碼錯誤。");
                if (pwd.length() != 6) return reply("Employee", sub, 3, "付款密碼須為六位數。");
                e.payPassword = pwd;
                return reply("Employee", sub, 0, "付款密碼修改成功。");
            }
            case "RequestEmpPayPwd": return reply("Employee", sub, 0, "付款密碼已寄至您的信箱：" + p.email);
            default: return reply("Employee", sub, 1, "不支援的指令：" + clean(sub));
        }
    }

    private Reply companyPay(Map<String, String> req, Passenger p) {
        String sub = req.getOrDefault("SubAct", "");
        switch (sub) {
            case "Confirm": {
                Employee e = p.employee;
                if (e == null || !e.status.equals(USABLE)) return reply("CompanyPay", sub, 1, "企業客戶帳號無法使用。");
                if (!e.payPassword.equals(req.getOrDefault("EmployeePayPassword", "")))
                    return reply("CompanyPay", sub, 2, "付款密碼錯誤。");
                PayRecord r = pay(req, p);
                if (r == null) return reply("CompanyPay", sub, 3, "查無此車輛或金額有誤。");
                p.companyPays.add(r);
                return reply("CompanyPay", sub, 0, "付款成功。").put("PayConfirmNo", r.confirmNo);
            }
            case "GetPayRecords": return payRecords("CompanyPay", sub, p.companyPays);
            case "FillAddress":
                for (PayRecord r : p.companyPays) {
                    if (!r.jobId.equals(req.getOrDefault("JobID", ""))) continue;
                    r.combineAddress = req.getOrDefault("CombineAddress", r.combineAddress);
                    r.destination = req.getOrDefault("Destination", r.destination);
                    r.payReason = req.getOrDefault("PayReason", r.payReason);
                    return reply("CompanyPay", sub, 0, "設定成功。");
                }
                return reply("CompanyPay", sub, 1, "查無此付款紀錄。");
            default: return reply("CompanyPay", sub, 1, "不支援的指令：" + clean(sub));
        }
    }

    private Reply tapPay(Map<String, String> req, Passenger p) {
        String sub = req.getOrDefault("SubAct", "");
        switch (sub) {
            case "DirectPay_GetAllCardInfo": {
                List<String> rows = new ArrayList<>();
                for (Card c : p.cards) {
                    rows.add(record("CardKey", c.key, "LastFour", c.lastFour, "Bincode", c.binCode,
                            "IsDefault", c.isDefault ? "1" : "0"));
                }
                return reply("TapPay", sub, 0, "").putRaw("RecordList", String.join("*", rows));
            }
            case "DirectPay_BindCard": {
                String four = req.getOrDefault("LastFour", ""), bin = req.getOrDefault("Bincode", "");
                // In this stub the Prime is only checked to be non-empty, and the last four digits
                // and BIN are taken from the request as sent. TapPay's real card binding sends the
                // prime from the merchant's server to TapPay, which returns the card's details and
                // token. Here no card is checked and no token is kept.
                if (!four.matches("\\d{4}") || req.getOrDefault("Prime", "").isEmpty())
                    return reply("TapPay", sub, 1, "信用卡驗證失敗。");
                for (Card c : p.cards) {
                    if (c.lastFour.equals(four) && c.binCode.equals(bin))
                        return reply("TapPay", sub, 2, "此信用卡已綁定。").put("LastFour", four);
                }
                addCard(p, four, bin);
                return reply("TapPay", sub, 0, "新增成功。").put("LastFour", four);
            }
            case "DirectPay_RemoveCard":
            case "DirectPay_SetDefaultCard": {
                Card card = null;
                for (Card c : p.cards) if (c.key.equals(req.getOrDefault("CardKey", ""))) card = c;
                if (card == null) return reply("TapPay", sub, 1, "查無此信用卡。");
                if (sub.equals("DirectPay_RemoveCard")) {
                    p.cards.remove(card);
                    if (card.isDefault && !p.cards.isEmpty()) p.cards.get(0).isDefault = true;
                } else {
                    for (Card c : p.cards) c.isDefault = c == card;
                }
                return reply("TapPay", sub, 0, sub.equals("DirectPay_RemoveCard") ? "移除成功。" : "預設卡設定成功。")
                        .put("LastFour", card.lastFour);
            }
            case "GetPayRecords": // Google Pay's records, from the same TapPay payments
            case "DirectPay_GetPayRecords": return payRecords("TapPay", sub, p.tapPays);
            case "GetTPMerchantID": {
                Car c = findCar(req);
                if (c == null) return reply("TapPay", sub, 1, "查無此車輛。").put("TPMerchantID", "");
                String id = findFleet(c.fleet).tpMerchantId;
                return reply("TapPay", sub, id.isEmpty() ? 2 : 0, id.isEmpty() ? "此車隊未提供行動支付。" : "")
                        .put("TPMerchantID", id);
            }
            case "AndroidPay_PayByPrime": {
                // Any non-empty Prime counts as paid in this stub. With TapPay the merchant's
                // server sends the prime to TapPay's pay-by-prime API, which charges the card or
                // refuses it. Here no charge is made, and the confirmation number is only the next
                // value of a local counter.
                if (req.getOrDefault("Prime", "").isEmpty()) return reply("TapPay", sub, 1, "付款失敗。");
                PayRecord r = pay(req, p);
                if (r == null) return reply("TapPay", sub, 2, "查無此車輛或金額有誤。");
                p.tapPays.add(r);
                return reply("TapPay", sub, 0, "付款成功。").put("Amount", r.amount).put("Fleet", r.fleet)
                        .put("CallNo", r.callNo).put("VehicleID", r.vehicleId).put("PayConfirmNo", r.confirmNo);
            }
            default: return reply("TapPay", sub, 1, "不支援的指令：" + clean(sub));
        }
    }

    /** A payment to the car the request names (Fleet, CallNo) for the job (JobID, else the passenger's last with it). */
    private PayRecord pay(Map<String, String> req, Passenger p) {
        Car c = findCar(req);
        double amount = parse(req.getOrDefault("Amount", "").replace("元", ""));
        if (c == null || !(amount > 0)) return null;
        Job j = ownJob(req, p);
        if (j == null) for (Job o : jobs) if (o.passenger == p && o.car == c) j = o; // the latest ride with that car
        PayRecord r = new PayRecord();
        r.fleet = c.fleet; r.callNo = c.callNo; r.vehicleId = c.vehicleId; r.amount = num(amount);
        r.payReason = req.getOrDefault("PayReason", "");
        if (j != null) { r.jobId = j.jobId; r.combineAddress = j.combineAddress(); r.destination = j.destAddr; }
        r.confirmNo = String.format("%08d", nextPayNo++);
        r.payTime = now();
        return r;
    }

    private static Reply payRecords(String act, String sub, List<PayRecord> records) {
        List<String> rows = new ArrayList<>();
        for (PayRecord r : records) rows.add(r.row());
        return reply(act, sub, 0, "").putRaw("RecordList", String.join("*", rows));
    }

    private static Reply reply(String act, String subAct, int result, String reason) {
        return new Reply(act, result, reason).put("SubAct", subAct);
    }

    // ======================================================================================== helpers

    private Passenger find(String phone) {
        if (phone == null) return null;
        for (Passenger p : passengers) if (p.phone.equals(phone.trim())) return p;
        return null;
    }

    private Fleet findFleet(String name) {
        for (Fleet f : fleets) if (f.name.equals(name)) return f;
        return null;
    }

    private Car findCar(Map<String, String> req) {
        for (Car c : cars) {
            if (c.fleet.equals(req.get("Fleet")) && c.callNo.equals(req.get("CallNo"))) return c;
        }
        return null;
    }

    /** The car type the app's SubFleet names (its picture's file name, maybe with .png); the first app's names none. */
    private CarType findType(String subFleet) {
        String name = subFleet == null ? "" : subFleet.replaceFirst("\\.png$", "");
        for (CarType t : carTypes) if (t.name.equals(name)) return t;
        return null;
    }

    /** The URL at which this name's picture is served. */
    private String pictureUrl(String dir, String name) {
        String path = "/" + dir + "/" + name + ".png";
        return serve(path, pictures.computeIfAbsent(path,
                p -> MapServer.square(MapServer.COLOURS[pictures.size() % MapServer.COLOURS.length], 64)));
    }

    private String page(String name, String html) {
        return serve("/" + name + ".html", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Paths are plain ASCII (a name's UTF-8 bytes in hex): the app strips every '%' from a reply. */
    private String serve(String path, byte[] body) {
        String ascii = URLEncoder.encode(path, StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "_")
                .replace("%", "");
        served.put(ascii, body);
        return "http://127.0.0.1:" + http.getAddress().getPort() + ascii;
    }

    private Shuttle findShuttle(String code) {
        for (Destination d : destinations.values())
            for (Shuttle s : d.shuttles) if (s.travelCode.equals(code)) return s;
        return null;
    }

    private void addTrackPoint(Job j) {
        j.track.add(new double[] {j.car.lon, j.car.lat});
        j.trackTimes.add(now());
    }

    private static double remaining(Job j) {
        if (!j.isOpen() || j.status.equals(ARRIVED) || j.status.equals(ON_BOARD)) return 0;
        return distanceMetres(j.car.lat, j.car.lon, j.lat, j.lon);
    }

    /** City driving at about 30 km/h: two minutes a kilometre, at least one. */
    private static int expectMins(double metres) {
        return Math.max(1, (int) Math.ceil(metres / 500));
    }

    private static String distanceText(double metres) {
        if (metres < 1000) return Math.round(metres) + "公尺";
        return BigDecimal.valueOf(metres / 1000).setScale(1, java.math.RoundingMode.HALF_UP).toPlainString() + "公里";
    }

    static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    private static double round6(double d) { return Math.round(d * 1e6) / 1e6; }

    private static double parse(String s) {
        try { return s == null || s.isBlank() ? Double.NaN : Double.parseDouble(s.trim()); }
        catch (NumberFormatException e) { return Double.NaN; }
    }

    private static Date parseDate(String s) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            try { return f.parse(s.trim()); } catch (ParseException ignored) { }
        }
        return null;
    }

    private static String now() { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()); }

    /** Dotted versions compared number by number; a client without a Version is never told to update. */
    static boolean isOlder(String client, String server) {
        if (client == null || client.isBlank() || server == null || server.isBlank()) return false;
        String[] a = client.trim().split("[^0-9]+"), b = server.trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    private static String num(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    private static String suffix(String part, String unit) {
        if (part == null || part.isEmpty()) return "";
        return part.endsWith(unit) ? part : part + unit;
    }

    /** Values never carry the protocol's delimiters. */
    static String clean(String v) {
        return v == null ? "" : v.replaceAll("[$^=*|`\\r\\n]", "");
    }

    private static String joinClean(List<String> items, String sep) {
        List<String> out = new ArrayList<>();
        for (String s : items) out.add(clean(s));
        return String.join(sep, out);
    }

    /** One list record: `Key`Value` pairs separated by '|'. */
    private static String record(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append('|');
            sb.append(kv[i]).append('`').append(clean(kv[i + 1]));
        }
        return sb.toString();
    }

    /** `Act=X^Result=n^Reason=...^K=V...$`, no leading '%'. */
    private static final class Reply {
        private final StringBuilder sb = new StringBuilder();
        Reply(String act, int result, String reason) {
            sb.append("Act=").append(clean(act)).append("^Result=").append(result).append("^Reason=").append(clean(reason));
        }
        Reply put(String key, String value) { return putRaw(key, clean(value)); }
        Reply putRaw(String key, String value) { sb.append('^').append(key).append('=').append(value); return this; }
        @Override public String toString() { return sb + "$"; }
    }
}
