/*
 * Stand-in for the app's web service: the HTTPS JSON API under /api/v1/ that the app reaches as
 * service.example, api.example, portal.example, portal.medapp.example, portal.health-app.example,
 * portal.sample-health.example, portal.events-app.example and portal.app-backend.example (all mapped
 * to 127.0.0.1 by stubs/hosts). It serves accounts and tokens, the signed requests (X-User-Email,
 * Date, X-Authorize "TokenHash " + hex HMAC-MD5 of the Date keyed by the user's token), events and
 * attendances, news, congresses, pages, push notifications, the product catalogue with search by
 * photo, medinfo enquiries, and the images and PDF files these point at.
 * Seed data: the JSON files in stubs/service/data/, held in memory (never written back). Keys that
 * start with "_" are internal and never sent.
 * Run: java stubs/service/WebServiceStandIn.java <keystore.p12> <password> <dataDir>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class WebServiceStandIn implements HttpHandler {

    static final String PREFIX = "/api/v1/";
    static final long MAX_SKEW_SECONDS = 300;
    /** Squared distance of mean colours (RGB) beyond which a picture shows no product. */
    static final double MAX_COLOUR_DISTANCE = 3 * 48 * 48;
    static final SecureRandom RANDOM = new SecureRandom();

    // Seed data (read-only) and run-time state; every access goes through this object's lock.
    final List<Object> users, countries, specialties, banners, news, congresses, notifications, events,
            categories, products;
    final Map<String, Object> content, pages, images;
    final List<Map<String, Object>> attendances = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> enquiries = new ArrayList<Map<String, Object>>();
    int nextUserId, nextAttendanceId = 1, nextEnquiryId = 1;

    /** An answer other than the normal one, thrown from anywhere inside a request. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 3) {
            System.err.println("usage: java WebServiceStandIn.java <keystore.p12> <password> <dataDir>");
            System.exit(2);
        }
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(args[0]);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new WebServiceStandIn(Paths.get(args[2])));
        final ExecutorService executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                server.stop(0);
                executor.shutdownNow();
                System.out.println("WebServiceStandIn stopped");
            }
        });
        server.start();
        System.out.println("WebServiceStandIn listening");
    }

    WebServiceStandIn(Path dataDir) throws IOException {
        users = (List<Object>) read(dataDir, "users.json");
        content = (Map<String, Object>) read(dataDir, "content.json");
        countries = list(content, "countries");
        specialties = list(content, "specialties");
        banners = list(content, "banners");
        news = list(content, "news");
        congresses = list(content, "congresses");
        notifications = list(content, "push_notifications");
        pages = map(content, "pages");
        events = list((Map<String, Object>) read(dataDir, "events.json"), "events");
        Map<String, Object> catalog = (Map<String, Object>) read(dataDir, "catalog.json");
        categories = list(catalog, "categories");
        products = list(catalog, "products");
        images = (Map<String, Object>) read(dataDir, "images.json");
        for (Object u : users) {
            nextUserId = Math.max(nextUserId, num(u, "id"));
        }
        nextUserId++;
    }

    static Object read(Path dir, String name) throws IOException {
        return new Json(new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8)).value();
    }

    // ---------------------------------------------------------------- dispatch

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int code;
        try {
            byte[] body = readAll(ex);
            if (!path.startsWith(PREFIX)) {
                throw new Fail(404, "not found");
            }
            String[] p = path.substring(PREFIX.length()).split("/");
            synchronized (this) {
                code = route(ex, method, p, body);
            }
        } catch (Fail f) {
            code = f.code;
            sendJson(ex, code, obj("message", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            sendJson(ex, code, obj("message", String.valueOf(e)));
        }
        System.out.println(method + " " + path + " " + code);
    }

    int route(HttpExchange ex, String method, String[] p, byte[] body) throws IOException {
        String r = p[0];
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        // unsigned: what the app sends without a signature
        if (get && p.length == 1 && r.equals("timestamp")) {
            return sendJson(ex, 200, obj("timestamp", System.currentTimeMillis() / 1000));
        }
        if (get && p.length == 1 && r.equals("version")) {
            return sendJson(ex, 200, obj("version", content.get("version")));
        }
        if (get && p.length == 1 && r.equals("countries")) {
            return sendJson(ex, 200, obj("countries", countries));
        }
        if (get && p.length == 1 && r.equals("specialties")) {
            return sendJson(ex, 200, obj("specialties", specialties));
        }
        if (post && p.length == 2 && r.equals("users") && p[1].equals("register")) {
            return register(ex, form(body));
        }
        if (post && p.length == 1 && r.equals("tokens")) {
            return login(ex, form(body));
        }
        if (post && p.length == 1 && r.equals("reminder")) {
            Map<String, String> f = form(body);
            if (findUser(f.get("email")) == null) {
                throw new Fail(422, "unknown e-mail");
            }
            return sendJson(ex, 201, obj("message", "a new password was sent"));
        }
        if (get && p.length == 2 && r.equals("pages") && p[1].equals("disclaimer")) {
            return sendJson(ex, 200, obj("page", pages.get("disclaimer")));
        }
        if (get && p.length == 2 && r.equals("images") && p[1].endsWith(".png")) {
            return image(ex, p[1].substring(0, p[1].length() - 4));
        }

        // signed
        boolean known = get && p.length == 1 && (r.equals("banners") || r.equals("events") || r.equals("news")
                || r.equals("congresses") || r.equals("catalog-categories"))
                || get && p.length == 2 && (r.equals("pages") || r.equals("push-notifications")
                || r.equals("catalog-categories") || r.equals("catalog-products"))
                || get && p.length == 2 && r.equals("users") && p[1].equals("me")
                || post && p.length == 1 && (r.equals("devices") || r.equals("medinfo-enquiries"))
                || post && p.length == 2 && r.equals("catalog-products") && p[1].equals("search")
                || post && p.length == 3 && (r.equals("events") || r.equals("subevents")) && p[2].equals("attendances")
                || get && p.length == 5 && (r.equals("catalog-product-files") || r.equals("event-files"))
                && p[2].equals("actions") && p[3].equals("download");
        if (!known) {
            throw new Fail(404, "not found");
        }
        Map<String, Object> user = authorize(ex);
        if (r.equals("users") && p[1].equals("me")) {
            Map<String, Object> u = obj("email", user.get("email"), "full_name",
                    user.get("first_name") + " " + user.get("last_name"), "title", user.get("title"),
                    "qr_code_token", user.get("qr_code_token"));
            return sendJson(ex, 200, obj("user", u));
        }
        if (r.equals("devices")) {
            String token = form(body).get("device_token");
            if (empty(token)) {
                throw new Fail(422, "device_token is missing");
            }
            List<Object> devices = list(user, "_devices");
            if (!devices.contains(token)) {
                devices.add(token);
            }
            return sendJson(ex, 201, obj("device_token", token));
        }
        if (r.equals("banners")) {
            return sendJson(ex, 200, obj("banners", banners));
        }
        if (r.equals("events") && get) {
            List<Object> out = new ArrayList<Object>();
            for (Object e : events) {
                out.add(eventFor(user, (Map<String, Object>) e));
            }
            return sendJson(ex, 200, obj("events", out));
        }
        if (r.equals("events")) {
            return attendEvent(ex, user, find(events, p[1], "event"));
        }
        if (r.equals("subevents")) {
            return attendSubEvent(ex, user, p[1]);
        }
        if (r.equals("news")) {
            return sendJson(ex, 200, obj("news", news));
        }
        if (r.equals("congresses")) {
            return sendJson(ex, 200, obj("congresses", congresses));
        }
        if (r.equals("pages")) {
            if (!p[1].equals("about") && !p[1].equals("contact")) {
                throw new Fail(404, "no such page");
            }
            return sendJson(ex, 200, obj("page", pages.get(p[1])));
        }
        if (r.equals("push-notifications")) {
            return sendJson(ex, 200, obj("push_notification", find(notifications, p[1], "push notification")));
        }
        if (r.equals("catalog-categories") && p.length == 1) {
            return sendJson(ex, 200, obj("categories", categories));
        }
        if (r.equals("catalog-categories")) {
            Map<String, Object> c = new LinkedHashMap<String, Object>(find(categories, p[1], "category"));
            List<Object> ps = new ArrayList<Object>();
            for (Object o : products) {
                if (num(o, "_category_id") == num(c, "id")) {
                    ps.add(o);
                }
            }
            c.put("products", ps);
            return sendJson(ex, 200, obj("category", c));
        }
        if (r.equals("catalog-products") && get) {
            return sendJson(ex, 200, obj("product", find(products, p[1], "product")));
        }
        if (r.equals("catalog-products")) {
            return search(ex, body);
        }
        if (r.equals("medinfo-enquiries")) {
            return medinfo(ex, user, form(body));
        }
        return download(ex, r);
    }

    // ---------------------------------------------------------------- accounts and signature

    int register(HttpExchange ex, Map<String, String> f) throws IOException {
        for (String k : new String[] {"email", "password", "first_name", "last_name", "specialty_id"}) {
            if (empty(f.get(k))) {
                throw new Fail(422, k + " is missing");
            }
        }
        Map<String, Object> country = null;
        if (!empty(f.get("country_id"))) {
            country = find(countries, f.get("country_id"), "country", 422);
        } else if (!empty(f.get("country"))) {
            for (Object c : countries) {
                if (((String) ((Map<?, ?>) c).get("name")).equalsIgnoreCase(f.get("country").trim())) {
                    country = (Map<String, Object>) c;
                }
            }
        }
        if (country == null) {
            throw new Fail(422, "country is missing or unknown");
        }
        Map<String, Object> specialty = find(specialties, f.get("specialty_id"), "specialty", 422);
        if (findUser(f.get("email")) != null) {
            throw new Fail(409, "e-mail already registered");
        }
        Map<String, Object> u = obj("id", (long) nextUserId++, "email", f.get("email").trim(),
                "password", f.get("password"), "first_name", f.get("first_name"), "last_name", f.get("last_name"),
                "title", specialty.get("name"), "country_id", country.get("id"), "specialty_id", specialty.get("id"),
                "qr_code_token", hex(16), "token", hex(16));
        users.add(u);
        return sendJson(ex, 201, obj("token", u.get("token")));
    }

    int login(HttpExchange ex, Map<String, String> f) throws IOException {
        Map<String, Object> u = findUser(f.get("email"));
        if (u == null || f.get("password") == null || !f.get("password").equals(u.get("password"))) {
            throw new Fail(422, "wrong e-mail or password");
        }
        u.put("token", hex(16)); // the previous token stops working
        return sendJson(ex, 201, obj("token", u.get("token")));
    }

    Map<String, Object> findUser(String email) {
        if (email == null) {
            return null;
        }
        for (Object u : users) {
            if (((String) ((Map<?, ?>) u).get("email")).equalsIgnoreCase(email.trim())) {
                return (Map<String, Object>) u;
            }
        }
        return null;
    }

    /** 403 for an unknown user or a hash that doesn't match the user's current token; 400 for a bad Date. */
    Map<String, Object> authorize(HttpExchange ex) {
        String email = ex.getRequestHeaders().getFirst("X-User-Email");
        String auth = ex.getRequestHeaders().getFirst("X-Authorize");
        String date = ex.getRequestHeaders().getFirst("Date");
        Map<String, Object> user = findUser(email);
        if (user == null || auth == null || !auth.startsWith("TokenHash ")) {
            throw new Fail(403, "not signed");
        }
        if (date == null) {
            throw new Fail(400, "Date is missing");
        }
        if (!hmacMd5(date, (String) user.get("token")).equals(auth.substring("TokenHash ".length()).trim())) {
            throw new Fail(403, "signature does not match");
        }
        long sent;
        try {
            sent = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US).parse(date).getTime() / 1000;
        } catch (Exception e) {
            throw new Fail(400, "Date is not readable");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - sent) > MAX_SKEW_SECONDS) {
            throw new Fail(400, "Date is too far from the server clock");
        }
        return user;
    }

    static String hmacMd5(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- events and attendances

    /** The event as this user sees it: own attendances, places left on each sub-event. */
    Map<String, Object> eventFor(Map<String, Object> user, Map<String, Object> event) {
        Map<String, Object> e = new LinkedHashMap<String, Object>(event);
        e.put("attendance", attendanceOf(user, num(event, "id"), 0));
        List<Object> subs = new ArrayList<Object>();
        for (Object o : list(event, "subevents")) {
            Map<String, Object> s = new LinkedHashMap<String, Object>((Map<String, Object>) o);
            s.put("attendance", attendanceOf(user, num(s, "event_id"), num(s, "id")));
            s.put("attendance_available_places", placesLeft(s));
            subs.add(s);
        }
        e.put("subevents", subs);
        return e;
    }

    Map<String, Object> attendanceOf(Map<String, Object> user, int eventId, int subEventId) {
        for (Map<String, Object> a : attendances) {
            if (num(a, "user_id") == num(user, "id") && num(a, "event_id") == eventId
                    && num(a, "subevent_id") == subEventId) {
                return a;
            }
        }
        return null;
    }

    /** Null when the sub-event has no limit. */
    Long placesLeft(Map<String, Object> sub) {
        if (sub.get("_capacity") == null) {
            return null;
        }
        long taken = 0;
        for (Map<String, Object> a : attendances) {
            if (num(a, "subevent_id") == num(sub, "id")) {
                taken++;
            }
        }
        return Math.max(0, num(sub, "_capacity") - taken);
    }

    int attendEvent(HttpExchange ex, Map<String, Object> user, Map<String, Object> event) throws IOException {
        Map<String, Object> a = attendanceOf(user, num(event, "id"), 0);
        if (a != null) {
            return sendJson(ex, 200, a);
        }
        return sendJson(ex, 201, newAttendance(user, num(event, "id"), 0));
    }

    int attendSubEvent(HttpExchange ex, Map<String, Object> user, String id) throws IOException {
        Map<String, Object> sub = null;
        for (Object e : events) {
            for (Object s : list((Map<String, Object>) e, "subevents")) {
                if (String.valueOf(num(s, "id")).equals(id)) {
                    sub = (Map<String, Object>) s;
                }
            }
        }
        if (sub == null) {
            throw new Fail(404, "no such sub-event");
        }
        Map<String, Object> own = attendanceOf(user, num(sub, "event_id"), num(sub, "id"));
        if (own != null) {
            return sendJson(ex, 200, own);
        }
        for (Map<String, Object> a : attendances) {
            if (num(a, "user_id") != num(user, "id") || num(a, "subevent_id") == 0) {
                continue;
            }
            Map<String, Object> other = subEvent(num(a, "subevent_id"));
            // same time: the two [starts_at, ends_at) periods overlap ("yyyy-MM-dd HH:mm:ss" sorts as text)
            if (str(other, "starts_at").compareTo(str(sub, "ends_at")) < 0
                    && str(sub, "starts_at").compareTo(str(other, "ends_at")) < 0) {
                throw new Fail(409, "already attending another sub-event at the same time");
            }
        }
        Long left = placesLeft(sub);
        if (left != null && left == 0) {
            throw new Fail(422, "no places left");
        }
        return sendJson(ex, 201, newAttendance(user, num(sub, "event_id"), num(sub, "id")));
    }

    Map<String, Object> subEvent(int id) {
        for (Object e : events) {
            for (Object s : list((Map<String, Object>) e, "subevents")) {
                if (num(s, "id") == id) {
                    return (Map<String, Object>) s;
                }
            }
        }
        return null;
    }

    Map<String, Object> newAttendance(Map<String, Object> user, int eventId, int subEventId) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        Map<String, Object> a = obj("id", (long) nextAttendanceId++, "confirmation_code", hex(4).toUpperCase(),
                "created_at", now, "updated_at", now, "event_id", (long) eventId, "subevent_id", (long) subEventId,
                "user_id", user.get("id"));
        attendances.add(a);
        return a;
    }

    // ---------------------------------------------------------------- catalogue search, medinfo

    /**
     * The product whose main image is nearest by mean colour; none when the upload is not a picture
     * or its colour is near no product's image.
     */
    int search(HttpExchange ex, byte[] body) throws IOException {
        Object json;
        try {
            json = new Json(new String(body, StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            throw new Fail(422, "body is not JSON");
        }
        if (!(json instanceof Map) || !(((Map<?, ?>) json).get("image") instanceof String)) {
            throw new Fail(422, "image is missing");
        }
        List<Object> found = new ArrayList<Object>();
        BufferedImage picture = null;
        try {
            picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode((String) ((Map<?, ?>) json).get("image"))));
        } catch (Exception e) {
            picture = null;
        }
        if (picture != null) {
            long r = 0, g = 0, b = 0, n = (long) picture.getWidth() * picture.getHeight();
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int rgb = picture.getRGB(x, y);
                    r += (rgb >> 16) & 0xff;
                    g += (rgb >> 8) & 0xff;
                    b += rgb & 0xff;
                }
            }
            Map<String, Object> best = null;
            double bestDistance = MAX_COLOUR_DISTANCE;
            for (Object o : products) {
                Color c = colourOfUrl(productImageUrl((Map<String, Object>) o));
                if (c == null) {
                    continue;
                }
                double dr = r / (double) n - c.getRed(), dg = g / (double) n - c.getGreen(), db = b / (double) n - c.getBlue();
                double d = dr * dr + dg * dg + db * db;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = (Map<String, Object>) o;
                }
            }
            if (best != null) {
                found.add(obj("id", best.get("id"), "title", best.get("title")));
            }
        }
        return sendJson(ex, 200, obj("recognized_products", found));
    }

    static String productImageUrl(Map<String, Object> product) {
        Map<String, Object> imgs = map(product, "images");
        return imgs == null || imgs.get("main") == null ? null : (String) ((Map<?, ?>) imgs.get("main")).get("url");
    }

    int medinfo(HttpExchange ex, Map<String, Object> user, Map<String, String> f) throws IOException {
        Map<String, Object> e = obj("id", (long) nextEnquiryId++);
        for (String k : new String[] {"email", "full_name", "country", "workplace", "specialty", "message"}) {
            if (empty(f.get(k))) {
                throw new Fail(422, k + " is missing");
            }
            e.put(k, f.get(k));
        }
        e.put("user_id", user.get("id"));
        enquiries.add(e);
        return sendJson(ex, 200, obj("medinfo_enquiry", e));
    }

    // ---------------------------------------------------------------- images and files

    int image(HttpExchange ex, String name) throws IOException {
        Color c = colour(name);
        if (c == null) {
            throw new Fail(404, "no such image");
        }
        BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return send(ex, 200, "image/png", out.toByteArray());
    }

    Color colour(String name) {
        Object hex = images.get(name);
        return hex == null ? null : Color.decode((String) hex);
    }

    Color colourOfUrl(String url) {
        if (url == null || !url.endsWith(".png")) {
            return null;
        }
        return colour(url.substring(url.lastIndexOf('/') + 1, url.length() - 4));
    }

    /** A file of a product ("catalog-product-files") or of an event ("event-files"), as a small PDF. */
    int download(HttpExchange ex, String kind) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (Object o : kind.equals("event-files") ? events : products) {
            for (Object f : list((Map<String, Object>) o, "files")) {
                if (URI.create(str((Map<String, Object>) f, "url")).getPath().equals(path)) {
                    return send(ex, 200, "application/pdf", pdf(str((Map<String, Object>) f, "title")));
                }
            }
        }
        throw new Fail(404, "no such file");
    }

    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", sb.length()));
            sb.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = sb.length();
        sb.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    static byte[] readAll(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return f;
    }

    static int sendJson(HttpExchange ex, int code, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        Json.write(sb, value);
        return send(ex, code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static int send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
        return code;
    }

    /** The item whose "id" is the given path segment; 404 (or the given code) when there is none. */
    static Map<String, Object> find(List<Object> items, String id, String what) {
        return find(items, id, what, 404);
    }

    static Map<String, Object> find(List<Object> items, String id, String what, int code) {
        for (Object o : items) {
            if (String.valueOf(num(o, "id")).equals(id.trim())) {
                return (Map<String, Object>) o;
            }
        }
        throw new Fail(code, "no such " + what);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static List<Object> list(Map<String, Object> m, String key) {
        if (m.get(key) == null) {
            m.put(key, new ArrayList<Object>());
        }
        return (List<Object>) m.get(key);
    }

    static Map<String, Object> map(Map<String, Object> m, String key) {
        return (Map<String, Object>) m.get(key);
    }

    static int num(Object m, String key) {
        Object v = ((Map<?, ?>) m).get(key);
        return v == null ? 0 : ((Number) v).intValue();
    }

    static String str(Map<String, Object> m, String key) {
        return String.valueOf(m.get(key));
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** A small JSON reader (objects, arrays, strings, numbers, true, false, null) and writer. */
    static class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            Object v = next();
            skip();
            if (i != s.length()) {
                throw new IllegalArgumentException("trailing text at " + i);
            }
            return v;
        }

        void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object next() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("unexpected end");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    expect(':');
                    m.put(k, next());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , at " + i);
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(next());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                    if (s.charAt(i - 1) != ',') {
                        throw new IllegalArgumentException("expected , at " + i);
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("unexpected " + c + " at " + i);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        /** Writes a value; map keys starting with "_" are internal and left out. */
        static void write(StringBuilder sb, Object v) {
            if (v instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (((String) e.getKey()).startsWith("_")) {
                        continue;
                    }
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    write(sb, e.getKey());
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (v instanceof List) {
                sb.append('[');
                for (int k = 0; k < ((List<?>) v).size(); k++) {
                    if (k > 0) {
                        sb.append(',');
                    }
                    write(sb, ((List<?>) v).get(k));
                }
                sb.append(']');
            } else if (v instanceof String) {
                sb.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            } else {
                sb.append(v); // numbers, booleans, null
            }
        }
    }
}
