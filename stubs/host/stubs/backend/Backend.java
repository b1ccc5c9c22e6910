// Stands in for the app's backend server: answers its RC4+Base64 JSON API from the data in stubs/backend.
package stubs.backend;

import com.jalradex.netlib.utils.RC4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {
    private static final String[] FUNS = {"urllist", "userlogin", "linelist", "advertisement", "statistics",
            "guestbook", "sendmessage", "upgrade", "routetable", "getcountry"};
    private static final Pattern VERSION = Pattern.compile("^(\\d{1,9}(?:\\.\\d{1,9})*)");
    private static final String ALNUM = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

    private final int port;
    private final String key;
    private final JSONObject data;
    private final byte[] routeZip;
    private final String routeMd5;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<JSONObject>> messages = new HashMap<>();
    private final Map<String, Integer> lineUses = new HashMap<>();
    private int nextMsgId = 1;
    private HttpServer server;
    private ExecutorService pool;

    /** An API answer with a status other than 200. */
    private static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String errmsg) {
            super(errmsg);
            this.status = status;
        }
    }

    public Backend(int port, String key, File dataDir) {
        this.port = port;
        this.key = key;
        try {
            File file = new File(dataDir, "backend.json");
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            routeZip = buildZip(data.getJSONObject("routes"));
            routeMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(routeZip)));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load backend data from " + dataDir + ": " + e, e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null || !host.matches("[A-Za-z0-9.\\-\\[\\]:]{1,255}")) {
                host = "127.0.0.1:" + server.getAddress().getPort();
            }
            String base = "http://" + host;
            byte[] body = ex.getRequestBody().readAllBytes();
            JSONObject pages = data.getJSONObject("pages");
            if (path.startsWith("/api/") && method.equals("POST")) {
                String answer = RC4.encryptRC4(api(path.substring(5), body, base).toString(), key);
                send(ex, 200, "text/plain; charset=utf-8", answer.getBytes(StandardCharsets.US_ASCII));
            } else if (!method.equals("GET")) {
                send(ex, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.US_ASCII));
            } else if (path.startsWith("/page/") && pages.has(path.substring(6))) {
                send(ex, 200, "text/html; charset=utf-8", page(pages.getJSONObject(path.substring(6))));
            } else if (path.matches("/img/[A-Za-z0-9_\\-]{1,64}\\.png")) {
                send(ex, 200, "image/png", png(path.substring(5, path.length() - 4)));
            } else if (path.equals("/route.zip")) {
                send(ex, 200, "application/zip", routeZip);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.US_ASCII));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 500, "text/plain", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    /** Decodes the request, runs the function and returns the answer object (not yet encrypted). */
    private JSONObject api(String fun, byte[] body, String base) throws JSONException {
        try {
            JSONObject req;
            try {
                String text = new String(body, StandardCharsets.US_ASCII).replaceAll("\\s", "");
                byte[] plain = RC4.decryptRC4(Base64.getDecoder().decode(text), key);
                req = new JSONObject(new String(plain, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException | JSONException e) {
                throw new Fail(400, "bad request body");
            }
            synchronized (this) {
                return call(fun, req, base).put("status", 200);
            }
        } catch (Fail f) {
            return new JSONObject().put("status", f.status).put("errmsg", f.getMessage());
        }
    }

    private JSONObject call(String fun, JSONObject req, String base) throws Fail, JSONException {
        JSONObject out = new JSONObject();
        switch (fun) {
            case "urllist":
                JSONObject c = data.getJSONObject("client");
                List<String> names = new ArrayList<>(Arrays.asList(FUNS));
                data.getJSONObject("pages").keys().forEachRemaining(names::add);
                JSONArray list = new JSONArray();
                for (int i = 0; i < names.size(); i++) {
                    String url = base + (i < FUNS.length ? "/api/" : "/page/") + names.get(i);
                    list.put(new JSONObject().put("fun", names.get(i)).put("url", url).put("retry", c.getInt("retry"))
                            .put("interval", c.getInt("interval")).put("timeout", c.getInt("timeout")));
                }
                return out.put("list", list);
            case "userlogin":
                String userid = req.optString("userid", "");
                if (userid.isEmpty()) {
                    do {
                        userid = String.valueOf(10000000 + random.nextInt(90000000));
                    } while (passwords.containsKey(userid));
                    StringBuilder password = new StringBuilder();
                    for (int i = 0; i < 12; i++) {
                        password.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
                    }
                    passwords.put(userid, password.toString());
                    messages.put(userid, new ArrayList<>());
                    message(userid, text("welcome", req), 0);
                } else {
                    user(req);
                }
                JSONObject content = new JSONObject().put("userid", userid).put("password", passwords.get(userid))
                        .put("comment", rows(data.getJSONArray("configs"), null, base));
                return out.put("content", content.toString());
            case "linelist":
                user(req);
                return out.put("list", rows(data.getJSONArray("lines"), null, base));
            case "advertisement":
                return out.put("list", rows(data.getJSONArray("ads"), need(req, "position"), base));
            case "statistics":
                String lineId = need(req, "line_id");
                need(req, "country_id");
                JSONArray lines = data.getJSONArray("lines");
                for (int i = 0; i < lines.length(); i++) {
                    if (lines.getJSONObject(i).getString("id").equals(lineId)) {
                        return out.put("count", lineUses.merge(lineId, 1, Integer::sum));
                    }
                }
                throw new Fail(400, "unknown line: " + lineId);
            case "guestbook":
                List<JSONObject> msgs = messages.get(user(req));
                int page = number(req, "page", 100000);
                int size = number(req, "pagesize", 100);
                JSONArray rows = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(page * size, msgs.size()); i++) {
                    rows.put(msgs.get(msgs.size() - 1 - i));
                }
                return out.put("list", rows);
            case "sendmessage":
                String msg = req.optString("content", "").trim();
                if (msg.isEmpty()) {
                    throw new Fail(400, text("empty", req));
                }
                message(user(req), msg, 1);
                return out.put("errmsg", text("thanks", req));
            case "upgrade":
                JSONObject up = data.getJSONObject("upgrade");
                String version = need(req, "version");
                int type = compare(version, up.getString("minimum")) < 0 ? 1
                        : compare(version, up.getString("latest")) < 0 ? 2 : 0;
                JSONObject info = new JSONObject().put("up_type", type)
                        .put("intro", up.getString("intro")).put("url", up.getString("url").replace("{base}", base));
                return out.put("content", info.toString());
            case "routetable":
                return out.put("md5", routeMd5).put("address", base + "/route.zip");
            case "getcountry":
                double lon = coordinate(req, "longitude", 180);
                double lat = coordinate(req, "latitude", 90);
                JSONArray countries = data.getJSONArray("countries");
                for (int i = 0; i < countries.length(); i++) {
                    JSONArray box = countries.getJSONObject(i).getJSONArray("box");
                    if (lon >= box.getDouble(0) && lat >= box.getDouble(1) && lon <= box.getDouble(2) && lat <= box.getDouble(3)) {
                        return out.put("code", countries.getJSONObject(i).getString("code"));
                    }
                }
                throw new Fail(404, "no country known for " + lon + "," + lat);
            default:
                throw new Fail(404, "unknown function: " + fun);
        }
    }

    /** The userid of the request, when its password is right. */
    private String user(JSONObject req) throws Fail, JSONException {
        String userid = req.optString("userid", "");
        if (!req.optString("password", "").equals(passwords.get(userid))) {
            throw new Fail(401, text("login", req));
        }
        return userid;
    }

    private void message(String userid, String content, int isUser) throws JSONException {
        messages.get(userid).add(new JSONObject().put("id", nextMsgId++).put("content", content).put("is_user", isUser));
    }

    private static String need(JSONObject req, String name) throws Fail {
        String value = req.optString(name, "").trim();
        if (value.isEmpty()) {
            throw new Fail(400, name + " is required");
        }
        return value;
    }

    private static int number(JSONObject req, String name, int max) throws Fail {
        try {
            int n = Integer.parseInt(need(req, name));
            if (n >= 1 && n <= max) {
                return n;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Fail(400, name + " must be a number from 1 to " + max);
    }

    private static double coordinate(JSONObject req, String name, double limit) throws Fail {
        try {
            double d = Double.parseDouble(need(req, name));
            if (Math.abs(d) <= limit) {
                return d;
            }
        } catch (NumberFormatException ignored) {
        }
        throw new Fail(400, name + " must be a number from -" + (int) limit + " to " + (int) limit);
    }

    /** Dotted numeric compare; a trailing non-numeric suffix such as "-beta" is ignored. */
    private static int compare(String a, String b) throws Fail {
        int[] x = parts(a);
        int[] y = parts(b);
        int n = Math.max(x.length, y.length);
        return Arrays.compare(Arrays.copyOf(x, n), Arrays.copyOf(y, n));
    }

    private static int[] parts(String version) throws Fail {
        Matcher m = VERSION.matcher(version.trim());
        if (!m.find()) {
            throw new Fail(400, "bad version: " + version);
        }
        return Arrays.stream(m.group(1).split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    /** Text from data in the request's language, English when that language is missing. */
    private String text(String name, JSONObject req) throws JSONException {
        JSONObject t = data.getJSONObject("texts").getJSONObject(name);
        return t.optString(req.optString("lang", "").toLowerCase(), t.getString("us"));
    }

    /**
     * Copies data rows (only those of the given position, without that field, when one is given)
     * with {base} filled in. base is http:// and a checked host, so it needs no escaping in JSON text.
     */
    private static JSONArray rows(JSONArray src, String position, String base) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject row = new JSONObject(src.getJSONObject(i).toString().replace("{base}", base));
            if (position == null || position.equals(row.remove("position"))) {
                out.put(row);
            }
        }
        return out;
    }

    private static byte[] page(JSONObject page) throws JSONException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(page.getString("title"))).append("</title></head><body><h1>")
                .append(escape(page.getString("title"))).append("</h1>");
        JSONArray paragraphs = page.getJSONArray("paragraphs");
        for (int i = 0; i < paragraphs.length(); i++) {
            html.append("<p>").append(escape(paragraphs.getString(i))).append("</p>");
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A 48x48 solid PNG whose colour comes from the name's hash. */
    private static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[48 * 48];
        Arrays.fill(pixels, ((name.hashCode() * 0x9E3779B9) >>> 8) | 0x303030);
        img.setRGB(0, 0, 48, 48, pixels, 0, 48);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** route/<name> entries, one per data route, lines joined with newlines, fixed time so the md5 is stable. */
    private static byte[] buildZip(JSONObject routes) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Iterator<String> it = routes.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray lines = routes.getJSONArray(name);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < lines.length(); i++) {
                    text.append(lines.getString(i)).append('\n');
                }
                ZipEntry entry = new ZipEntry("route/" + name);
                entry.setTime(1704067200000L);
                zip.putNextEntry(entry);
                zip.write(text.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
