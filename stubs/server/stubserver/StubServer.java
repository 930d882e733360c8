// Replaces the social network's servers (API, sign-in page, media, images, captcha) and the chat
// service for the tests and the start: one in-process HTTP server on 127.0.0.1 with a free port.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Routes each request by path prefix: /method/ calls merge query and form body into one map, run
 * against the store under its lock and return JSON; /authorize redirects; media, image and captcha
 * paths get MP3 and PNG bytes built per request; and /chat paths go to the chat service.
 * Exceptions are printed (except IOException), and the exchange is closed in every case.
 */
public class StubServer {
    public final Store store;
    public final ChatService chat;
    private final HttpServer http;
    private final String base;
    // 128 frames of 128 kbps / 44.1 kHz MPEG-1 Layer III, 418 bytes each (padded), silent payload
    private static final byte[] FRAMES = new byte[418 * 128];

    static {
        for (int i = 0; i < FRAMES.length; i += 418) {
            FRAMES[i] = (byte) 0xFF; FRAMES[i + 1] = (byte) 0xFB; FRAMES[i + 2] = (byte) 0x92; FRAMES[i + 3] = (byte) 0xC0;
        }
    }

    private StubServer(HttpServer http) {
        this.http = http;
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(this);
        chat = new ChatService(this);
    }

    public static StubServer start() {
        try {
            HttpServer h = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            StubServer s = new StubServer(h);
            h.createContext("/", s::handle);
            h.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            h.start();
            return s;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String url(String path) {
        return base + path;
    }

    public void stop() {
        http.stop(0);
    }

    /** A fresh sign-in token for an account, as the sign-in page would give. */
    public String token(int userId) {
        return store.token(userId);
    }

    /** The next API call answers error 14; a retry with its captcha_sid and store.captchaKey passes. */
    public void requireCaptcha() {
        synchronized (store) {
            store.captchaNext = true;
        }
    }

    public List<String> mediaUrls() {
        return new ArrayList<>(mediaDurations().keySet());
    }

    /** Every track's url with its duration in milliseconds. */
    public Map<String, Integer> mediaDurations() {
        Map<String, Integer> r = new LinkedHashMap<>();
        synchronized (store) {
            for (Map<String, Object> t : store.files.values())
                r.put((String) t.get("url"), (Integer) t.get("duration") * 1000);
        }
        return r;
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> q = new LinkedHashMap<>();
            form(ex.getRequestURI().getRawQuery(), q);
            if (path.startsWith("/method/")) {
                form(new String(body, StandardCharsets.UTF_8), q);
                String j;
                synchronized (store) {
                    j = json(store.api(path.substring(8), q));
                }
                send(ex, 200, "application/json; charset=utf-8", j.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/authorize")) {
                ex.getResponseHeaders().set("Location", store.authorize(q));
                send(ex, 302, null, new byte[0]);
            } else if (path.startsWith("/media/")) {
                media(ex, store.file(path.substring(7).replace(".mp3", "")));
            } else if (path.startsWith("/img/") || path.startsWith("/captcha/")) {
                boolean captcha = path.startsWith("/captcha/");
                send(ex, 200, "image/png", png(captcha ? 130 : 100, captcha ? 50 : 100, path.hashCode()));
            } else if (path.startsWith("/chat/photo/")) {
                byte[] b = chat.photo(path.substring(12).replace(".jpg", ""));
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, b.length > 0 && b[0] == (byte) 0x89 ? "image/png" : "image/jpeg", b);
            } else if (path.startsWith("/chat")) {
                String j = json(chat.handle(q, body));
                send(ex, 200, "application/json; charset=utf-8", j.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Throwable e) {
            if (!(e instanceof IOException)) e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    /** The track's MP3: an ID3v2.3 tag, then silent frames for its duration; Range gives a 206. */
    private void media(HttpExchange ex, Map<String, Object> t) throws IOException {
        if (t == null) {
            send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        byte[] tag = id3((String) t.get("title"), (String) t.get("artist"), png(64, 64, t.get("artist").hashCode()));
        long frames = (Integer) t.get("duration") * 44100L / 1152 + 1;
        long len = tag.length + frames * 418, from = 0, to = len - 1;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "audio/mpeg");
        h.set("Accept-Ranges", "bytes");
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split(",")[0].split("-", -1);
            if (r[0].trim().isEmpty()) {
                from = Math.max(0, len - Long.parseLong(r[1].trim()));
            } else {
                from = Long.parseLong(r[0].trim());
                if (!r[1].trim().isEmpty()) to = Math.min(to, Long.parseLong(r[1].trim()));
            }
            if (from > to) {
                h.set("Content-Range", "bytes */" + len);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        }
        ex.sendResponseHeaders(code, to - from + 1);
        OutputStream os = ex.getResponseBody();
        long p = from;
        if (p < tag.length) {
            int n = (int) Math.min(tag.length - p, to - p + 1);
            os.write(tag, (int) p, n);
            p += n;
        }
        while (p <= to) {
            int off = (int) ((p - tag.length) % FRAMES.length);
            int n = (int) Math.min(FRAMES.length - off, to - p + 1);
            os.write(FRAMES, off, n);
            p += n;
        }
        os.close();
    }

    static byte[] id3(String title, String artist, byte[] cover) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        frame(f, "TIT2", text(title));
        frame(f, "TPE1", text(artist));
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        a.write(0);
        a.writeBytes("image/png".getBytes(StandardCharsets.ISO_8859_1));
        a.write(0);
        a.write(3); // front cover
        a.write(0); // empty description
        a.writeBytes(cover);
        frame(f, "APIC", a.toByteArray());
        int n = f.size();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 127), (byte) (n >> 14 & 127), (byte) (n >> 7 & 127), (byte) (n & 127)});
        o.writeBytes(f.toByteArray());
        return o.toByteArray();
    }

    private static byte[] text(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_16LE);
        byte[] r = new byte[b.length + 3];
        r[0] = 1;
        r[1] = (byte) 0xFF;
        r[2] = (byte) 0xFE;
        System.arraycopy(b, 0, r, 3, b.length);
        return r;
    }

    private static void frame(ByteArrayOutputStream o, String id, byte[] d) {
        int n = d.length;
        o.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        o.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0});
        o.writeBytes(d);
    }

    /** A small RGB PNG with diagonal stripes in two colours taken from seed. */
    static byte[] png(int w, int h, int seed) {
        int c1 = (seed * 0x9E3779B1) & 0x7F7F7F | 0x404040, c2 = c1 ^ 0x3F3F3F;
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                int c = (x + y) / 10 % 2 == 0 ? c1 : c2;
                raw[i++] = (byte) (c >> 16);
                raw[i++] = (byte) (c >> 8);
                raw[i++] = (byte) c;
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            DeflaterOutputStream d = new DeflaterOutputStream(z);
            d.write(raw);
            d.close();
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(o, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return o.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream o, String type, byte[] d) {
        CRC32 crc = new CRC32();
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        crc.update(t);
        crc.update(d);
        o.writeBytes(ByteBuffer.allocate(4).putInt(d.length).array());
        o.writeBytes(t);
        o.writeBytes(d);
        o.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Adds the pairs of a form-encoded string (or query) to into. */
    static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            into.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** Maps, lists, strings, numbers and booleans as JSON; integral doubles are written as integers. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        json(sb, v);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                str(sb, String.valueOf(e.getKey()));
                sb.append(':');
                json(sb, e.getValue());
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) sb.append(',');
                first = false;
                json(sb, o);
            }
            sb.append(']');
        } else if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else {
            str(sb, v.toString());
        }
    }

    private static void str(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        sb.append('"');
    }
}
