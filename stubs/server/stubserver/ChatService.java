// Replaces the chat service for the tests and the start: rooms and their messages (anonymous,
// self-deleting, photo) behind POST /chat/?method=<name>, signed in with a social-network token.
package stubserver;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static stubserver.Store.o;

public class ChatService {
    /** chat token -> social-network user id */
    public final Map<String, Integer> tokens = new HashMap<>();
    /** user id -> {id, name, photo} as set by setLogin */
    public final Map<Integer, Map<String, Object>> people = new HashMap<>();
    /** room id -> {id, title, photo} */
    public final Map<Integer, Map<String, Object>> rooms = new LinkedHashMap<>();
    /** every message, oldest first: id, room, uid, anon, text, size, photo (index or -1), w, h, date, deleteAt (ms, 0 = kept), viewers */
    public final List<Map<String, Object>> messages = new ArrayList<>();
    public final List<byte[]> photos = new ArrayList<>();
    private final StubServer s;
    private final Random random = new Random();
    private int nextId = 1, date;

    ChatService(StubServer s) {
        this.s = s;
        rooms.put(1, o("id", 1, "title", "Общий чат", "photo", s.url("/img/room1.png")));
        rooms.put(2, o("id", 2, "title", "Музыкальный чат", "photo", s.url("/img/room2.png")));
        add(1, 101, false, "Всем привет!", -1, 0);
        add(1, 102, false, "Кто слушал новый альбом?", -1, 0);
        add(1, 103, true, "Секретное сообщение", -1, 0);
        Map<String, Object> gone = add(1, 104, false, "Исчезающее сообщение", -1, 0);
        gone.put("deleteAt", 1L);
        ((Set<Integer>) gone.get("viewers")).addAll(Arrays.asList(101, 102, 103));
        add(1, 101, false, "Заходите в музыкальный чат", -1, 0);
        photos.add(StubServer.png(320, 240, 7));
        add(2, 103, false, "Мой плейлист", 0, 0);
        add(2, 101, false, "Отличная подборка", -1, 0);
    }

    /** Adds a message as user uid (anonymous if anon) to a room; deleteSeconds > 0 makes it self-delete. */
    public synchronized Map<String, Object> add(int room, int uid, boolean anon, String text, int photo, int deleteSeconds) {
        int[] wh = photo >= 0 ? size(photos.get(photo)) : new int[]{0, 0};
        date = Math.max(date + 1, (int) (System.currentTimeMillis() / 1000));
        Map<String, Object> m = o("id", nextId++, "room", room, "uid", uid, "anon", anon, "text", text, "size", 0, "photo", photo,
                "w", wh[0], "h", wh[1], "date", date, "deleteAt", deleteSeconds > 0 ? System.currentTimeMillis() + deleteSeconds * 1000L : 0L,
                "viewers", new LinkedHashSet<Integer>());
        messages.add(m);
        return m;
    }

    synchronized byte[] photo(String n) {
        try {
            return photos.get(Integer.parseInt(n));
        } catch (RuntimeException e) {
            return null;
        }
    }

    synchronized Map<String, Object> handle(Map<String, String> q, byte[] body) {
        byte[] file = null;
        if (body.length > 1 && body[0] == '-' && body[1] == '-') file = multipart(body, q);
        else StubServer.form(new String(body, StandardCharsets.UTF_8), q);
        String method = q.getOrDefault("method", "");
        if (method.equals("auth")) {
            Integer uid;
            synchronized (s.store) {
                uid = s.store.tokens.get(q.get("vk_token"));
            }
            if (uid == null) return o("done", false, "error_code", 2);
            String t = "c" + Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            tokens.put(t, uid);
            return o("done", true, "access_token", t);
        }
        Integer uid = tokens.get(q.get("access_token"));
        if (uid == null) return o("done", false, "error_code", 2);
        try {
            switch (method) {
                case "setLogin":
                    people.put(uid, o("id", uid, "name", q.getOrDefault("name", "vk.com/" + uid), "photo", q.getOrDefault("photo", "")));
                    return o("done", true, "saved", 1);
                case "getDialogs": {
                    List<Object> items = new ArrayList<>();
                    for (Map<String, Object> r : rooms.values()) {
                        Map<String, Object> d = new LinkedHashMap<>(r), last = null;
                        for (Map<String, Object> m : messages) if (m.get("room").equals(r.get("id"))) last = m;
                        if (last == null) continue; // a room is listed once it has a message
                        d.put("message", view(last, uid));
                        items.add(d);
                    }
                    return o("done", true, "items", page(items, q));
                }
                case "getMessages": {
                    Object room = room(q);
                    List<Object> items = new ArrayList<>();
                    for (int k = messages.size() - 1; k >= 0; k--) if (messages.get(k).get("room").equals(room)) items.add(messages.get(k));
                    items = page(items, q);
                    for (int k = 0; k < items.size(); k++) {
                        Map<String, Object> m = (Map<String, Object>) items.get(k);
                        if (!gone(m) && !m.get("uid").equals(uid)) ((Set<Integer>) m.get("viewers")).add(uid);
                        items.set(k, view(m, uid));
                    }
                    return o("done", true, "items", items);
                }
                case "sendMessage": {
                    int room = room(q);
                    String text = q.getOrDefault("text", "");
                    if (text.isEmpty() && file == null) return o("done", false, "error_code", 3);
                    int photo = -1;
                    if (file != null) {
                        photos.add(file);
                        photo = photos.size() - 1;
                    }
                    Map<String, Object> m = add(room, uid, "1".equals(q.get("anon")), text, photo, Integer.parseInt(q.getOrDefault("delete", "0")));
                    m.put("size", Integer.parseInt(q.getOrDefault("size", "0")));
                    return o("done", true, "item", view(m, uid));
                }
                default:
                    return o("done", false, "error_code", 3);
            }
        } catch (RuntimeException e) {
            return o("done", false, "error_code", 3);
        }
    }

    private int room(Map<String, String> q) {
        int id = Integer.parseInt(q.getOrDefault("id", "0"));
        if (!rooms.containsKey(id)) throw new IllegalArgumentException("room " + id);
        return id;
    }

    private static List<Object> page(List<Object> all, Map<String, String> q) {
        int off = Math.min(all.size(), Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))));
        return new ArrayList<>(all.subList(off, Math.min(all.size(), off + Integer.parseInt(q.getOrDefault("count", "50")))));
    }

    private static boolean gone(Map<String, Object> m) {
        long at = (Long) m.get("deleteAt");
        return at > 0 && System.currentTimeMillis() >= at;
    }

    /** The ChatMessage JSON as the caller me sees it; an anonymous message is nobody's own (MessagesAdapter binds from_id 2 as incoming). */
    private Map<String, Object> view(Map<String, Object> m, int me) {
        int from = (Integer) m.get("uid"), photo = (Integer) m.get("photo");
        boolean anon = (Boolean) m.get("anon"), gone = gone(m), isPhoto = photo >= 0 && !gone;
        Map<String, Object> who = anon ? o("id", 2, "name", "Аноним", "photo", s.url("/img/anon.png")) : people.get(from);
        if (who == null) {
            Map<String, Object> u;
            synchronized (s.store) {
                u = s.store.users.get(from);
            }
            who = o("id", from, "name", u != null ? u.get("first_name") + " " + u.get("last_name") : "vk.com/" + from,
                    "photo", u != null ? u.get("photo_100") : s.url("/img/u" + from + ".png"));
        }
        return o("id", m.get("id"), "from_id", anon ? 2 : from, "from", who, "message", gone ? "" : m.get("text"),
                "text_size", m.get("size"), "out", !anon && from == me, "isPhoto", isPhoto,
                "photoThumb", isPhoto ? s.url("/chat/photo/" + photo + ".jpg") : "", "photo_width", isPhoto ? m.get("w") : 0,
                "photo_height", isPhoto ? m.get("h") : 0, "snap", gone ? 2 : (Long) m.get("deleteAt") > 0 ? 1 : 0,
                "views", ((Set<?>) m.get("viewers")).size(), "date", m.get("date"));
    }

    /** Reads a multipart body: text parts go to q, the first file part is returned. */
    private static byte[] multipart(byte[] body, Map<String, String> q) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int eol = all.indexOf("\r\n");
        if (eol < 0) return null;
        String b = all.substring(0, eol);
        byte[] file = null, first = null;
        for (int p = 0; (p = all.indexOf(b, p)) >= 0; ) {
            int hs = p + b.length();
            if (all.startsWith("--", hs)) break;
            int he = all.indexOf("\r\n\r\n", hs);
            if (he < 0) break;
            int end = all.indexOf("\r\n" + b, he + 4);
            if (end < 0) end = all.length();
            String head = all.substring(hs, he).toLowerCase();
            byte[] data = Arrays.copyOfRange(body, he + 4, end);
            if (first == null) first = data;
            if (head.contains("filename=") || head.contains("content-type: image") || head.contains("octet-stream")) {
                if (file == null) file = data;
            } else if (head.contains("name=\"")) {
                String name = all.substring(hs, he).replaceAll("(?is).*name=\"([^\"]*)\".*", "$1");
                q.put(name, new String(data, StandardCharsets.UTF_8));
            }
            p = end + 2;
        }
        return file != null ? file : first;
    }

    /** Width and height of a PNG or JPEG, else 200x200. */
    static int[] size(byte[] b) {
        try {
            if (b[0] == (byte) 0x89 && b[1] == 'P') return new int[]{ByteBuffer.wrap(b, 16, 4).getInt(), ByteBuffer.wrap(b, 20, 4).getInt()};
            for (int i = 2; i + 9 < b.length && (b[i] & 0xFF) == 0xFF; ) {
                int mk = b[i + 1] & 0xFF, len = (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
                if (mk >= 0xC0 && mk <= 0xCF && mk != 0xC4 && mk != 0xC8 && mk != 0xCC)
                    return new int[]{(b[i + 7] & 0xFF) << 8 | b[i + 8] & 0xFF, (b[i + 5] & 0xFF) << 8 | b[i + 6] & 0xFF};
                i += 2 + len;
            }
        } catch (RuntimeException ignored) {
        }
        return new int[]{200, 200};
    }
}
