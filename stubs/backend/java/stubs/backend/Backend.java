/*
 * Replacement backend for the app's real server (http://api.example:11023/icpms_appserverV3), which
 * cannot be had. A small working server on the JDK's com.sun.net.httpserver, listening on
 * 127.0.0.1:11023 under the context /icpms_appserverV3/: it answers every path the app's
 * MyHttpUtils calls with {errorCode, errorInfo, data}, computed from the requests so far and the
 * seed data (seed.json), keeps all state in memory (Store), and also serves uploaded avatars, the
 * charging help page and the update download. Hooks for tests: lastSmsCode, markPaid,
 * pendingPayOrders, reset, advanceClock, setGunState, publishVersion.
 * Run alone: java -cp <classes>:<fastjson jar> stubs.backend.Backend
 */
package stubs.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Backend {

    public static final int PORT = 11023;
    public static final String CONTEXT = "/icpms_appserverV3";
    /**
     * Name of the thread that keeps the server: interrupting it stops the server. A copy of this class
     * loaded by another class loader (a Robolectric sandbox beside plain JUnit) finds it by name.
     */
    private static final String KEEPER = "stubs-backend-keeper";

    /** One endpoint: computes the data of the reply, or throws Fail. */
    interface Api {
        Object call(Store s, Req r);
    }

    /** A failure answered as errorCode 1 (or the given code) with the message as errorInfo. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(String message) { this(1, message); }

        Fail(int code, String message) {
            super(message, null, false, false);
            this.code = code;
        }
    }

    /** A success carrying an errorInfo text the app shows. */
    static final class Reply {
        final Object data;
        final String info;

        Reply(Object data, String info) {
            this.data = data;
            this.info = info;
        }
    }

    /** The parameters of a request: query string, form body and multipart parts alike. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();

        String s(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        boolean has(String key) { return !s(key).isEmpty(); }

        int i(String key) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                throw new Fail("参数错误：" + key);
            }
        }

        int i(String key, int fallback) { return has(key) ? i(key) : fallback; }

        double d(String key, double fallback) {
            try {
                return has(key) ? Double.parseDouble(s(key)) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The JSON object sent in one parameter (the app's msg/* and getOrgSubList calls use "param"). */
        JSONObject json(String key) {
            try {
                JSONObject o = JSON.parseObject(s(key));
                if (o != null) return o;
            } catch (RuntimeException ignored) {
                // answered below
            }
            throw new Fail("参数错误：" + key);
        }

        /** The member named by a parameter (memberId by default); logged-out calls send "" or 0. */
        Store.Member member(Store s, String key) {
            Store.Member m = has(key) ? s.members.get(i(key, 0)) : null;
            if (m == null) throw new Fail("请先登录");
            return m;
        }

        Store.Member member(Store s) { return member(s, "memberId"); }

        /** The member if the parameter names one, else null (for calls made logged out too). */
        Store.Member optMember(Store s) {
            try {
                return s.members.get(i("memberId", 0));
            } catch (Fail e) {
                return null;
            }
        }
    }

    /** An ordered JSON object from key/value pairs. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static final Map<String, Api> ROUTES = new LinkedHashMap<>();

    static {
        MemberApi.routes(ROUTES);
        StationApi.routes(ROUTES);
        ChargeApi.routes(ROUTES);
        WalletApi.routes(ROUTES);
    }

    private static Backend running;

    private final HttpServer server;
    private Thread keeper;
    private volatile Store store = new Store();

    private Backend(HttpServer server) { this.server = server; }

    /** Starts the server once per JVM and returns it; later calls return the running one. */
    public static synchronized Backend start() {
        if (running != null && running.keeper.isAlive()) return running;   // not taken over meanwhile
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (KEEPER.equals(t.getName())) stopKeeper(t);         // started through another class loader
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(address(), PORT), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }));
            Backend b = new Backend(server);
            server.createContext(CONTEXT + "/", b::handle);
            server.start();
            b.keeper = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    server.stop(0);
                }
            }, KEEPER);
            b.keeper.setDaemon(true);
            b.keeper.start();
            running = b;
            System.out.println("[backend] listening on http://" + address().getHostAddress() + ":" + PORT + CONTEXT + "/");
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on " + address().getHostAddress() + ":" + PORT, e);
        }
    }

    /** The address of this machine that the hosts setting (jdk.net.hosts.file) gives the app's host, else 127.0.0.1. */
    private static InetAddress address() {
        if (System.getProperty("jdk.net.hosts.file") != null) {
            try {
                return InetAddress.getByName("api.example");
            } catch (IOException e) {
                // not listed: loopback
            }
        }
        return InetAddress.getLoopbackAddress();
    }

    private static void stopKeeper(Thread keeper) {
        keeper.interrupt();
        try {
            keeper.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() {
        synchronized (Backend.class) {
            stopKeeper(keeper);
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ test hooks

    /** The last SMS code sent to a mobile number (any purpose), or null. */
    public String lastSmsCode(String mobile) {
        Store s = store;
        synchronized (s) {
            return s.lastSms.get(mobile);
        }
    }

    /** Marks a pending WeChat/Alipay pay order paid (a top-up is credited, a charging order becomes ready). */
    public boolean markPaid(String payOrderId) {
        Store s = store;
        synchronized (s) {
            s.tick();
            Store.PayOrder p = s.payOrders.get(payOrderId);
            if (p == null || p.status != 0) return false;
            s.paid(p);
            return true;
        }
    }

    /** Serial numbers of the pay orders still waiting for WeChat/Alipay, oldest first. */
    public List<String> pendingPayOrders() {
        Store s = store;
        synchronized (s) {
            s.tick();
            List<String> list = new ArrayList<>();
            for (Store.PayOrder p : s.payOrders.values()) if (p.status == 0) list.add(p.serial);
            return list;
        }
    }

    /** Forgets everything and reloads the seed. */
    public void reset() { store = new Store(); }

    /** Moves the server's clock forward, so charging sessions and bookings progress. */
    public void advanceClock(long millis) {
        Store s = store;
        synchronized (s) {
            s.clockOffset += millis;
            s.tick();
        }
    }

    /** Sets a gun's state as the pile would report it (e.g. 2 when a car is plugged in, 51 on a fault). */
    public void setGunState(String pileCode, int gunId, int state) {
        Store s = store;
        synchronized (s) {
            Store.Pile p = s.piles.get(pileCode);
            Store.Gun g = p == null ? null : p.gun(gunId);
            if (g == null) throw new IllegalArgumentException("no gun " + gunId + " on pile " + pileCode);
            g.state = state;
        }
    }

    /** Publishes a new app version for the update check. */
    public void publishVersion(String vername, int vercode, String verinfo) {
        Store s = store;
        synchronized (s) {
            JSONObject v = new JSONObject(new LinkedHashMap<>(s.version));
            v.put("id", s.version.getIntValue("id") + 1);
            v.put("vername", vername);
            v.put("vercode", String.valueOf(vercode));
            v.put("verinfo", verinfo);
            v.put("appUrl", "/download/talvolio-" + vercode + ".apk");
            v.put("createDays", 0);
            s.version = v;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(CONTEXT.length());
            if (path.endsWith(".action")) {
                Req req = new Req();
                parseForm(ex.getRequestURI().getRawQuery(), req);
                readBody(ex, req);
                send(ex, 200, "application/json;charset=UTF-8", answer(ROUTES.get(path), req).getBytes(StandardCharsets.UTF_8));
            } else {
                serveFile(ex, path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } finally {
            ex.close();
        }
    }

    private String answer(Api api, Req req) {
        Map<String, Object> out = new LinkedHashMap<>();
        try {
            if (api == null) throw new Fail(404, "接口不存在");
            Object data;
            Store s = store;
            synchronized (s) {
                s.tick();
                data = api.call(s, req);
            }
            String info = "";
            if (data instanceof Reply) {
                info = ((Reply) data).info;
                data = ((Reply) data).data;
            }
            out.put("errorCode", 0);
            out.put("errorInfo", info);
            out.put("data", data == null ? "" : data);
        } catch (Fail f) {
            out.put("errorCode", f.code);
            out.put("errorInfo", f.getMessage());
            out.put("data", "");
        } catch (RuntimeException e) {
            e.printStackTrace();
            out.put("errorCode", 500);
            out.put("errorInfo", "服务器内部错误：" + e);
            out.put("data", "");
        }
        return JSON.toJSONString(out, SerializerFeature.DisableCircularReferenceDetect);
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] body = null;
        String type = "application/octet-stream";
        if (path.startsWith("/upload/head/")) {
            Store s = store;
            synchronized (s) {
                for (Store.Member m : s.members.values()) if (m.avatar != null && path.equals(m.imageurl.replaceAll("\\?.*", ""))) body = m.avatar;
            }
            if (body != null) type = body.length > 3 && (body[0] & 0xff) == 0xff && (body[1] & 0xff) == 0xd8 ? "image/jpeg" : "image/png";
        } else if (path.startsWith("/html/") && !path.contains("..")) {
            try (InputStream in = Backend.class.getResourceAsStream(path.substring(1))) {
                if (in != null) body = in.readAllBytes();
            }
            type = "text/html;charset=UTF-8";
        } else if (path.matches("/download/[\\w.-]+\\.apk")) {
            body = apk(path.substring("/download/".length()));
            type = "application/vnd.android.package-archive";
        }
        if (body == null) send(ex, 404, "text/plain;charset=UTF-8", "404 未找到".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, type, body);
    }

    /** The update download: a package (zip) naming the version it carries. */
    private byte[] apk(String name) throws IOException {
        JSONObject v;
        Store s = store;
        synchronized (s) {
            v = s.version;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(("file=" + name + "\nvername=" + v.getString("vername") + "\nvercode=" + v.getString("vercode")
                    + "\nverinfo=" + v.getString("verinfo") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Req req) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            req.params.put(k, v);
        }
    }

    private static void readBody(HttpExchange ex, Req req) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0) return;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            int at = type.indexOf("boundary=");
            if (at >= 0) parseMultipart(body, type.substring(at + 9).replace("\"", "").split(";")[0].trim(), req);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), req);
        }
    }

    /** Splits a multipart body into fields (params) and file parts (files). */
    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;   // closing delimiter
            start += 2;                                                                       // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = Math.max(headerEnd + 4, next - 2);                                // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, contentEnd);
            String name = attribute(headers, "name");
            if (name != null) {
                if (attribute(headers, "filename") != null) req.files.put(name, content);
                else req.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
