/*
 * Stand-ins for every server the app reaches, run on this machine (see README "Stand-ins"):
 *  - plain HTTP on a free port: the shop's data service (/query, /execute) over ShopDatabase,
 *    the catalog SOAP service (CATWCFService: years, makes, models, VIN decode from
 *    stubs/vehicles.txt) and the package service (BoltOnInterfaceService: AddPackageToOrder
 *    copies a canned job's lines into the order);
 *  - HTTPS on 443 for the host names of stubs/hosts: image upload/serve/delete, inspection
 *    upload and page, URL shortener, SMS gateway, mobile action, update feed and package, and
 *    the licence plate service (stubs/plates.txt).
 * Each request is kept in a record that tests read.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    public static ShopDatabase database;
    public static int port;
    /** What each service received: the query parameters, plus "body" for posts. */
    public static final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded pictures by image key, inspections by id, shortened links by code. */
    public static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    public static final Map<String, String> inspections = new ConcurrentHashMap<>();
    public static final Map<String, String> links = new ConcurrentHashMap<>();
    /** The version the update feed announces. */
    public static String updateVersion;
    /** Milliseconds the data service takes for each /execute (a slow network or database); 0 after start. */
    public static volatile long executeDelay;

    /** The servers are the JVM's: Robolectric loads this class again in each sandbox (each SDK or graphics mode). */
    private static final String SERVERS = "standins.servers";

    /** Starts the servers once a JVM, answering for the sandbox that started last; each call gives a new database (with the seed when asked). */
    @SuppressWarnings("unchecked")
    public static synchronized void start(boolean seed) throws Exception {
        Map<String, Object> servers = (Map<String, Object>) System.getProperties().get(SERVERS);
        if (servers == null) {
            Map<String, Object> shared = servers = new ConcurrentHashMap<>();
            HttpHandler handler = exchange -> ((HttpHandler) shared.get("handler")).handle(exchange);
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
            http.createContext("/", handler);
            http.setExecutor(Executors.newCachedThreadPool()); // requests are served side by side, as by the shop's server
            http.start();
            servers.put("port", http.getAddress().getPort());

            KeyStore keys = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", handler);
            https.start();
            System.getProperties().put(SERVERS, servers);
        }
        port = (Integer) servers.get("port");
        servers.put("handler", (HttpHandler) StandIns::handle);
        if (database != null) {
            database.close();
        }
        database = new ShopDatabase(seed ? "stubs/seed.sql" : null, port);
        records.clear();
        images.clear();
        inspections.clear();
        links.clear();
        updateVersion = read("stubs/updates/mobilemanager.txt").trim();
        executeDelay = 0;
    }

    /** The records of one service, oldest first. */
    public static List<Map<String, String>> received(String service) {
        List<Map<String, String>> found = new ArrayList<>();
        synchronized (records) {
            for (Map<String, String> record : records) {
                if (service.equals(record.get("service"))) {
                    found.add(record);
                }
            }
        }
        return found;
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> request = query(exchange.getRequestURI().getRawQuery());
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String service = service(path, request.getOrDefault("request", ""));
            request.put("service", service);
            records.add(request);
            switch (service) {
                case "data":
                    Thread.sleep(path.equals("/execute") ? executeDelay : 0);
                    reply(exchange, 200, "application/json", database.answer(request.get("body")).getBytes(StandardCharsets.UTF_8));
                    break;
                case "catalog":
                    soap(exchange, Catalog.answer(request.get("body")));
                    break;
                case "package":
                    soap(exchange, addPackage(request.get("body")));
                    break;
                case "imageupload":
                    String key = UUID.randomUUID().toString();
                    images.put(key, Base64.getMimeDecoder().decode(tag(request.get("body"), "image")));
                    text(exchange, 200, key);
                    break;
                case "image":
                    byte[] image = images.get(path.replaceAll(".*/", "").replace(".png", ""));
                    reply(exchange, image == null ? 404 : 200, "image/jpeg", image == null ? new byte[0] : image);
                    break;
                case "imagedelete":
                    text(exchange, images.remove(request.get("guid")) == null ? 404 : 200, "OK");
                    break;
                case "inspectionupload":
                    String id = String.valueOf(1000 + inspections.size());
                    inspections.put(id, request.get("body"));
                    text(exchange, 200, id);
                    break;
                case "inspection":
                    String inspection = inspections.get(request.get("inspectionid"));
                    reply(exchange, inspection == null ? 404 : 200, "text/html", inspection == null ? new byte[0] : page(inspection).getBytes(StandardCharsets.UTF_8));
                    break;
                case "shorten":
                    String code = Integer.toString(links.size() + 1, 36);
                    links.put(code, request.get("url"));
                    text(exchange, 200, code);
                    break;
                case "feed":
                    text(exchange, 200, updateVersion);
                    break;
                case "package-file":
                    reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs/updates/mobilemanager.apk")));
                    break;
                case "plate":
                    String vin = Catalog.plate(request.get("plate"), request.get("state"));
                    text(exchange, vin == null ? 404 : 200, vin == null ? "" : vin);
                    break;
                case "sms":
                case "mobileaction":
                    text(exchange, 200, "OK");
                    break;
                default:
                    String link = links.get(path.substring(1));
                    if (link != null) {
                        exchange.getResponseHeaders().add("Location", link);
                        reply(exchange, 302, "text/plain", new byte[0]);
                    } else {
                        text(exchange, 404, "");
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                text(exchange, 500, String.valueOf(ex));
            } catch (Exception ignored) {
            }
        }
    }

    private static String service(String path, String request) {
        if (path.equals("/query") || path.equals("/execute")) return "data";
        if (path.contains("CATWCFService")) return "catalog";
        if (path.contains("BoltOnInterfaceService")) return "package";
        if (path.equals("/api/api.aspx")) return request;
        if (path.startsWith("/images/")) return "image";
        if (path.equals("/inspection.aspx")) return "inspection";
        if (path.equals("/shorten.aspx")) return "shorten";
        if (path.equals("/sms.aspx")) return "sms";
        if (path.endsWith("/mobileaction.asp")) return "mobileaction";
        if (path.equals("/updates/mobilemanager.txt")) return "feed";
        if (path.equals("/updates/mobilemanager.apk")) return "package-file";
        if (path.equals("/decode")) return "plate";
        return "";
    }

    /** AddPackageToOrder: the canned job becomes a job header with its lines on the order. */
    private static String addPackage(String body) throws Exception {
        String order = tag(body, "orderId");
        String job = tag(body, "packageCode");
        Map<String, Object> found = database.run("SELECT j.Description, j.Category FROM CannedJob j, SrHeader h WHERE j.CannedJobID = ? AND h.SrOrderId = ?", job, order);
        @SuppressWarnings("unchecked")
        List<String[]> rows = (List<String[]>) found.get("rows");
        if (rows.isEmpty()) {
            return null;
        }
        database.run("INSERT INTO SrDetail (SrOrderId, IsJobHeader, Title, Category) VALUES (?, 1, ?, ?); "
                + "INSERT INTO SrDetail (SrOrderId, JobID, LineType, Description, Category, PartNo, Quantity, LaborHours) "
                + "SELECT ?, (SELECT MAX(LineItemID) FROM SrDetail WHERE SrOrderId = ? AND IsJobHeader = 1), LineType, Description, ?, PartNo, Quantity, LaborHours "
                + "FROM CannedJobLine WHERE CannedJobID = ? ORDER BY CannedJobLineID",
                order, rows.get(0)[0], rows.get(0)[1], order, order, rows.get(0)[1], job);
        return "<AddPackageToOrderResponse xmlns=\"http://www.catalogvendor.example/b2cServices\"><AddPackageToOrderResult>SUCCESS</AddPackageToOrderResult></AddPackageToOrderResponse>";
    }

    /** The inspection page: the uploaded inspection's title, vehicle and points with their decisions. */
    private static String page(String json) {
        com.google.gson.JsonObject inspection = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        com.google.gson.JsonObject vehicle = inspection.getAsJsonObject("vehicle");
        StringBuilder html = new StringBuilder("<html><body><h1>" + inspection.get("title").getAsString() + "</h1><p>"
                + vehicle.get("year").getAsString() + " " + vehicle.get("make").getAsString() + " " + vehicle.get("model").getAsString() + "</p><ul>");
        String[] decisions = {"Not checked", "OK", "Needs attention soon", "Needs attention now"};
        for (com.google.gson.JsonElement point : inspection.getAsJsonArray("inspectionPoints")) {
            int decision = point.getAsJsonObject().get("decision").getAsInt();
            html.append("<li>").append(point.getAsJsonObject().get("description").getAsString()).append(": ")
                    .append(decisions[decision >= 0 && decision <= 3 ? decision : 0]).append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    private static void soap(HttpExchange exchange, String body) throws Exception {
        String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + (body == null ? "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown order or job</faultstring></s:Fault>" : body)
                + "</s:Body></s:Envelope>";
        reply(exchange, body == null ? 500 : 200, "text/xml; charset=utf-8", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** The text of the first element with the tag (any namespace prefix), "" when absent. */
    static String tag(String xml, String name) {
        // A regular expression finds the text here, not an XML parser. Entity references such as
        // &amp; come back still escaped. An element that holds CDATA, a comment or child elements,
        // or that is self-closing, is not matched, so the next element of that name or "" is
        // returned instead. A namespace prefix is matched only when it is word characters, though
        // XML also allows prefixes with '-' or '.'.
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }

    private static void text(HttpExchange exchange, int status, String body) throws Exception {
        reply(exchange, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
