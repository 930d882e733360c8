// Replaces the social network's servers for the tests and the start: the seeded in-memory store
// behind the API (/method/<name>), the sign-in page and the media, with the execute interpreter.
package stubserver;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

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

public class Store {
    interface Fn {
        Object run(int uid, Map<String, String> p);
    }

    static class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>(), groups = new LinkedHashMap<>(), chats = new LinkedHashMap<>();
    public final Map<Integer, List<Integer>> friends = new HashMap<>(), appFriends = new HashMap<>();
    /** group id -> member user ids */
    public final Map<Integer, Set<Integer>> members = new HashMap<>();
    /** owner id (negative for groups) -> its audios (newest first), albums, wall posts (newest first) */
    public final Map<Integer, List<Map<String, Object>>> audios = new HashMap<>(), albums = new HashMap<>(), walls = new HashMap<>();
    /** "<owner>_<id>" -> the track behind /media/<owner>_<id>.mp3 (kept after a delete) */
    public final Map<String, Map<String, Object>> files = new LinkedHashMap<>();
    public final Map<Integer, String> lyrics = new HashMap<>();
    /** conversation ("u<a>_<b>" with a<b, or "c<chat_id>") -> messages, oldest first */
    public final Map<String, List<Map<String, Object>>> convs = new LinkedHashMap<>();
    /** access token -> user id; screen name -> user id, or -group id */
    public final Map<String, Integer> tokens = new HashMap<>(), screenNames = new HashMap<>();
    /** texts sent by execute.sendLog */
    public final List<String> logs = new ArrayList<>();
    /**
     * The only captcha answer accepted is captchaKey, whereas the real VK API checks the answer
     * against the image it served; setting captchaNext makes the next call fail with error 14,
     * instead of the server deciding for itself when to ask.
     */
    public String captchaKey = "abc12", captchaSid;
    public boolean captchaNext;
    private final StubServer s;
    private final Map<String, Fn> methods = new LinkedHashMap<>();
    private final Random random = new Random();
    private int nextId = 456239001, date = 1700000000, msgDate = 1700100000;

    Store(StubServer s) {
        this.s = s;
        seed();
        methods();
    }

    // ---- public helpers for tests ----

    public synchronized String token(int uid) {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(t, uid);
        return t;
    }

    /** Adds a track at the top of the owner's audios; its url is served at once. */
    public synchronized Map<String, Object> addTrack(int owner, String artist, String title, int duration) {
        int id = nextId++;
        Map<String, Object> t = o("id", id, "owner_id", owner, "artist", artist, "title", title, "duration", duration,
                "date", (int) (System.currentTimeMillis() / 1000), "url", s.url("/media/" + owner + "_" + id + ".mp3"), "genre_id", 18);
        files.put(owner + "_" + id, t);
        audios.computeIfAbsent(owner, k -> new ArrayList<>()).add(0, t);
        return t;
    }

    public synchronized Map<String, Object> track(int owner, int id) {
        for (Map<String, Object> t : audios.getOrDefault(owner, Collections.emptyList()))
            if ((Integer) t.get("id") == id) return t;
        return null;
    }

    /** Messages between uid and peer (user id, -group id, or 2000000000 + chat id), oldest first. */
    public synchronized List<Map<String, Object>> history(int uid, int peer) {
        return convs.getOrDefault(key(uid, peer), Collections.emptyList());
    }

    synchronized Map<String, Object> file(String key) {
        return files.get(key);
    }

    synchronized String authorize(Map<String, String> q) {
        // Signs in with no login or consent page, as user_id from the query or else user 100,
        // whereas the real VK OAuth flow redirects to blank.html only after the user signs in and
        // allows access.
        int uid = q.containsKey("user_id") ? Integer.parseInt(q.get("user_id")) : 100;
        return "https://oauth.vk.com/blank.html#access_token=" + token(uid) + "&expires_in=0&user_id=" + uid
                + "&secret=" + Integer.toHexString(random.nextInt()) + "&https_required=1";
    }

    // ---- seed ----

    private void seed() {
        user(100, "Иван", "Петров", "ivan_petrov");
        user(101, "Анна", "Смирнова", "anna_s");
        user(102, "Сергей", "Иванов", null);
        user(103, "Мария", "Козлова", null);
        user(104, "Дмитрий", "Волков", null);
        user(105, "Павел", "Орлов", "durov");
        user(29258893, "Никита", "Белов", "nikita_b");
        for (int f = 101; f <= 104; f++) link(100, f);
        link(101, 102);
        group(123681524, "Garsator Music", "club_name");
        group(131963979, "Garsator Music: общение", null);
        group(108278518, "Новинки музыки", "newmusic");
        group(22866546, "Рок-волна", null);
        group(35983383, "Электронная сцена", null);
        group(27895931, "Инди музыка", null);
        group(30654771, "Джаз по вечерам", null);
        group(17964514, "Хип-хоп радар", null);
        group(26163284, "Классика для всех", null);
        group(555001, "Любители винила", null);
        for (int g : new int[]{108278518, 22866546, 35983383, 555001}) members.get(g).add(100);
        members.get(123681524).add(101);
        members.get(131963979).add(101);
        appFriends.put(100, new ArrayList<>(Arrays.asList(101, 102)));
        // The fixed tokens tok100 to tok105 sign in as users 100 to 105, whereas real access
        // tokens are issued only through OAuth.
        for (int u = 100; u <= 105; u++) tokens.put("tok" + u, u);

        // news sources first: their posts are older than the club's and the friends'
        tracks(-108278518, "Northern Lights|Frozen Lake|130;Синий трамвай|Город после дождя|100");
        tracks(29258893, "Rooftop Session|City Pulse|90");
        int[] src = {-22866546, -35983383, -27895931, -30654771, -17964514, -26163284};
        tracks(src[0], "Iron Valley|Thunder Road|200");
        tracks(src[1], "Pixel Rain|Digital Sunset|160");
        tracks(src[2], "Paper Lanterns|Little Rooms|110");
        tracks(src[3], "Blue Note Quartet|Late Evening|230");
        tracks(src[4], "Street Chronicles|Район|85");
        tracks(src[5], "Камерный оркестр|Адажио соль минор|180");
        Map<String, Object> fresh = post(-108278518, -108278518, "Свежий релиз недели", au(-108278518, 0));
        post(-108278518, -108278518, "Осенний плейлист", ph(-108278518), au(-108278518, 1));
        post(-108278518, -108278518, "Голосуйте за трек месяца!");
        post(29258893, 29258893, "Записали новую песню", au(29258893, 0));
        for (int g : src) post(g, g, "Новинка", au(g, 0));

        tracks(-131963979, "Garsator Band|Добро пожаловать|60");
        post(-131963979, -131963979, "Музыка для общения", au(-131963979, 0));
        tracks(-555001, "Vinyl Crackle|Old Records|140");
        post(-555001, -555001, "Находка с барахолки", ph(-555001), au(-555001, 0));

        int club = -123681524;
        tracks(club, "Garsator Band|Главная тема|120;Open Air|Летний вечер|90;Night Drive|Road Lights|150");
        post(club, club, "Добро пожаловать в сообщество приложения!").put("is_pinned", 1);
        post(club, club, "Новый дизайн плеера", ph(club));
        Map<String, Object> week = post(club, club, "Подборка недели", au(club, 0), au(club, 1));
        post(club, club, "Видеоинструкция: как скачать трек", vi(club, "Как скачать трек"));
        repost(club, club, "Советуем послушать", fresh);
        post(club, club, "Трек дня", ph(club), ph(club), au(club, 2));

        tracks(100, "Северный ветер|Ночной город|95;Aurora Lane|Silver Lines|140;The Paper Boats|Harbor Lights|61;"
                + "Луна и море|Пристань|180;Midnight Radio|Static Dreams|45;Echo Valley|Blue Hour|210;"
                + "Бумажные змеи|Ветер перемен|120;Neon Harbor|Afterglow|75;Lighthouse Keepers|Open Sea|150;"
                + "Полярный экспресс|Снег|200;Glass Orchard|Morning Rain|33;Stone Garden|Quiet Roads|240");
        tracks(101, "Sunny Street|Cafe Morning|100;Осенний сад|Листопад|130;Velvet Sky|Slow Motion|170");
        tracks(102, "Rocket Club|Launch Day|80;Old Bridge|River Song|190;Тёплый ламповый|Виниловый вечер|110");
        tracks(103, "Coral Reef|Deep Water|150;Maple Leaf|Homecoming|70");
        tracks(105, "Quiet Signal|Long Distance|125;Рассвет|Первые лучи|95");
        lyric(100, 0, 7001, "Ночной город не спит,\nфонари горят до утра.\nМы идём по мостам,\nи нам домой не пора.");
        lyric(101, 1, 7002, "Листопад, листопад,\nжёлтый сад.");
        album(100, "Любимое", 0, 1, 2);
        album(100, "В дорогу", 7, 8);
        album(101, "Летнее", 0);

        Map<String, Object> anna = post(101, 101, "Моя любимая песня", au(101, 0));
        post(101, 101, "Всем привет!");
        repost(101, 101, "", week);
        post(102, 102, "Концерт был отличный", ph(102), au(102, 1));
        post(103, 103, "", au(103, 0), au(103, 1));
        post(105, 105, "Новый трек", au(105, 0));
        post(100, 100, "Слушаю сейчас", au(100, 0));
        post(100, 100, "Отпуск", ph(100));
        repost(100, 100, "", anna);

        msg(100, 101, 101, "Послушай это", au(101, 0));
        msg(100, 101, 100, "Класс! А вот моё", au(100, 1));
        msg(100, 102, 102, "Привет! Как дела?");
        msg(101, 102, 102, "Как дела?");
        msg(100, -131963979, -131963979, "Спасибо за подписку!", au(-131963979, 0));
        chats.put(1, o("id", 1, "type", "chat", "title", "Музыкальная беседа", "admin_id", 100,
                "users", l(100, 101, 103), "photo_100", img("chat1")));
        msg(100, 2000000001, 103, "Новая находка", au(103, 0));
        msg(100, 2000000001, 101, "Отлично звучит");
        msg(100, 2000000001, 100, "", au(100, 4));
    }

    private void user(int id, String first, String last, String screen) {
        users.put(id, o("id", id, "first_name", first, "last_name", last, "photo_50", img("u" + id),
                "photo_100", img("u" + id), "online", 0));
        friends.put(id, new ArrayList<>());
        if (screen != null) screenNames.put(screen, id);
    }

    private void link(int a, int b) {
        friends.get(a).add(b);
        friends.get(b).add(a);
    }

    private void group(int id, String name, String screen) {
        String img = img("g" + id);
        groups.put(id, o("id", id, "name", name, "screen_name", screen != null ? screen : "club" + id, "is_closed", 0,
                "type", "page", "photo_50", img, "photo_100", img, "photo_200", img));
        members.put(id, new LinkedHashSet<>());
        if (screen != null) screenNames.put(screen, -id);
    }

    /** "artist|title|seconds;..." in list order (the first is the newest) */
    private void tracks(int owner, String list) {
        String[] all = list.split(";");
        int top = date - 600;
        date -= 600 * all.length;
        for (int i = all.length - 1; i >= 0; i--) {
            String[] t = all[i].split("\\|");
            addTrack(owner, t[0], t[1], Integer.parseInt(t[2])).put("date", top - 600 * i);
        }
    }

    private void lyric(int owner, int index, int id, String text) {
        audios.get(owner).get(index).put("lyrics_id", id);
        lyrics.put(id, text);
    }

    private void album(int owner, String title, int... tracks) {
        Map<String, Object> a = o("id", nextId++, "owner_id", owner, "title", title);
        albums.computeIfAbsent(owner, k -> new ArrayList<>()).add(a);
        for (int i : tracks) audios.get(owner).get(i).put("album_id", a.get("id"));
    }

    private Map<String, Object> post(int owner, int from, String text, Object... att) {
        // Likes, reposts and comments carry fixed counts (5, 1 and 0) rather than real tallies,
        // and user_likes stays 0.
        Map<String, Object> p = o("id", nextId++, "owner_id", owner, "from_id", from, "date", date -= 3600,
                "post_type", "post", "text", text, "likes", o("count", 5, "user_likes", 0, "can_like", 1),
                "reposts", o("count", 1, "user_reposted", 0), "comments", o("count", 0, "can_post", 1));
        if (att.length > 0) p.put("attachments", l(att));
        walls.computeIfAbsent(owner, k -> new ArrayList<>()).add(0, p);
        walls.get(owner).sort((a, b) -> (Integer) b.get("date") - (Integer) a.get("date"));
        return p;
    }

    private void repost(int owner, int from, String text, Map<String, Object> orig) {
        Map<String, Object> c = new LinkedHashMap<>(orig);
        c.keySet().retainAll(Arrays.asList("id", "owner_id", "from_id", "date", "post_type", "text", "attachments"));
        post(owner, from, text).put("copy_history", l(c));
    }

    private Map<String, Object> au(int owner, int index) {
        Map<String, Object> t = new LinkedHashMap<>(audios.get(owner).get(index));
        t.remove("album_id");
        return o("type", "audio", "audio", t);
    }

    private Map<String, Object> ph(int owner) {
        int id = nextId++;
        return o("type", "photo", "photo", o("id", id, "album_id", -7, "owner_id", owner, "date", date, "text", "",
                "width", 604, "height", 453, "photo_75", img("p" + id + "_75"), "photo_130", img("p" + id + "_130"),
                "photo_604", img("p" + id + "_604")));
    }

    private Map<String, Object> vi(int owner, String title) {
        int id = nextId++;
        return o("type", "video", "video", o("id", id, "owner_id", owner, "title", title, "description", "", "date", date,
                "views", 120, "comments", 3, "duration", 95, "access_key", "k" + id, "photo_130", img("v" + id + "_130"),
                "photo_320", img("v" + id + "_320")));
    }

    private Map<String, Object> msg(int uid, int peer, int from, String text, Object... att) {
        Map<String, Object> m = o("id", nextId++, "date", msgDate++, "from_id", from, "body", text, "attachments", l(att));
        convs.computeIfAbsent(key(uid, peer), k -> new ArrayList<>()).add(m);
        return m;
    }

    private String img(String name) {
        return s.url("/img/" + name + ".png");
    }

    static String key(int uid, int peer) {
        return peer > 2000000000 ? "c" + (peer - 2000000000) : "u" + Math.min(uid, peer) + "_" + Math.max(uid, peer);
    }

    // ---- API ----

    synchronized Map<String, Object> api(String method, Map<String, String> p) {
        try {
            Integer uid = tokens.get(p.get("access_token"));
            if (uid == null) throw new ApiError(5, "User authorization failed: invalid access_token.");
            String sid = p.get("captcha_sid");
            if (captchaSid != null && sid != null) {
                if (sid.equals(captchaSid) && captchaKey.equals(p.get("captcha_key"))) captchaSid = null;
                else captchaNext = true;
            }
            if (captchaNext) {
                captchaNext = false;
                captchaSid = String.valueOf(random.nextInt(900000) + 100000);
                return o("error", o("error_code", 14, "error_msg", "Captcha needed", "captcha_sid", captchaSid,
                        "captcha_img", s.url("/captcha/" + captchaSid + ".png")));
            }
            Object r = call(uid, method, p);
            return o("response", r);
        } catch (ApiError e) {
            return o("error", o("error_code", e.code, "error_msg", e.getMessage()));
        } catch (RuntimeException e) {
            // Any other runtime failure, such as an unparsable number, becomes error 100 with the
            // Java exception text in error_msg, where the real API gives its own message.
            return o("error", o("error_code", 100, "error_msg", "One of the parameters specified was missing or invalid: " + e));
        }
    }

    private Object call(int uid, String method, Map<String, String> p) {
        Fn f = methods.get(method);
        if (f == null) throw new ApiError(3, "Unknown method passed");
        return f.run(uid, p);
    }

    private void methods() {
        Fn audioGet = (u, p) -> {
            int owner = i(p, "owner_id", u), album = i(p, "album_id", 0);
            List<Object> r = new ArrayList<>();
            for (Map<String, Object> t : audios.getOrDefault(owner, Collections.emptyList()))
                if (album == 0 || Integer.valueOf(album).equals(t.get("album_id"))) r.add(t);
            return page(r, p, 100);
        };
        methods.put("audio.get", audioGet);
        methods.put("audio.getRecommendations", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (int f : friends.getOrDefault(u, Collections.emptyList())) r.addAll(audios.getOrDefault(f, Collections.emptyList()));
            // Recommendations here are only the friends' tracks in friend order; shuffle=1
            // shuffles them with the user id as seed, so a given user always gets the same order.
            if (i(p, "shuffle", 0) == 1) Collections.shuffle(r, new Random(u));
            return page(r, p, 100);
        });
        // Ignores genre_id and every other filter: all groups' tracks are listed in group order,
        // paged only by offset and count.
        methods.put("audio.getPopular", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (int g : groups.keySet()) r.addAll(audios.getOrDefault(-g, Collections.emptyList()));
            return page(r, p, 100);
        });
        methods.put("audio.getById", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (String a : p.getOrDefault("audios", "").split(",")) {
                String[] k = a.trim().split("_");
                Map<String, Object> t = k.length > 1 ? track(Integer.parseInt(k[0]), Integer.parseInt(k[1])) : null;
                if (t != null) r.add(t);
            }
            return r;
        });
        methods.put("audio.add", (u, p) -> {
            Map<String, Object> t = track(i(p, "owner_id", u), i(p, "audio_id", 0));
            if (t == null) throw new ApiError(15, "Access denied");
            Map<String, Object> c = new LinkedHashMap<>(t);
            c.remove("album_id");
            c.put("id", nextId++);
            c.put("owner_id", u);
            c.put("date", (int) (System.currentTimeMillis() / 1000));
            audios.computeIfAbsent(u, k -> new ArrayList<>()).add(0, c);
            return c.get("id");
        });
        methods.put("audio.delete", (u, p) -> {
            Map<String, Object> t = track(i(p, "owner_id", u), i(p, "audio_id", 0));
            if (t == null || (Integer) t.get("owner_id") != u) throw new ApiError(15, "Access denied");
            audios.get(u).remove(t);
            return 1;
        });
        methods.put("audio.getAlbums", (u, p) -> page(albums.getOrDefault(i(p, "owner_id", u), Collections.emptyList()), p, 100));
        methods.put("audio.addAlbum", (u, p) -> {
            Map<String, Object> a = o("id", nextId++, "owner_id", u, "title", need(p, "title"));
            albums.computeIfAbsent(u, k -> new ArrayList<>()).add(a);
            return o("album_id", a.get("id"));
        });
        methods.put("audio.moveToAlbum", (u, p) -> {
            int album = i(p, "album_id", 0);
            for (String id : need(p, "audio_ids").split(",")) {
                Map<String, Object> t = track(u, Integer.parseInt(id.trim()));
                if (t != null) t.put("album_id", album);
            }
            return 1;
        });
        methods.put("audio.getLyrics", (u, p) -> {
            int id = i(p, "lyrics_id", 0);
            if (!lyrics.containsKey(id)) throw new ApiError(100, "One of the parameters specified was missing or invalid: lyrics_id");
            return o("lyrics_id", id, "text", lyrics.get(id));
        });
        methods.put("users.get", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (String id : p.getOrDefault("user_ids", String.valueOf(u)).split(","))
                if (!id.trim().isEmpty()) r.add(userObj(screenNames.containsKey(id.trim()) ? screenNames.get(id.trim()) : Integer.parseInt(id.trim())));
            return r;
        });
        methods.put("friends.get", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (int f : friends.getOrDefault(i(p, "user_id", u), Collections.emptyList())) r.add(userObj(f));
            return page(r, p, 5000);
        });
        methods.put("friends.getAppUsers", (u, p) -> new ArrayList<>(appFriends.getOrDefault(u, Collections.emptyList())));
        methods.put("groups.get", (u, p) -> {
            List<Object> r = new ArrayList<>();
            int who = i(p, "user_id", u);
            for (Map.Entry<Integer, Map<String, Object>> g : groups.entrySet())
                if (members.get(g.getKey()).contains(who)) r.add(g.getValue());
            return page(r, p, 1000);
        });
        methods.put("groups.getById", (u, p) -> {
            List<Object> r = new ArrayList<>();
            for (String id : p.getOrDefault("group_ids", p.getOrDefault("group_id", "")).split(","))
                if (!id.trim().isEmpty() && groups.containsKey(Math.abs(Integer.parseInt(id.trim()))))
                    r.add(groups.get(Math.abs(Integer.parseInt(id.trim()))));
            if (r.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids");
            return r;
        });
        methods.put("groups.isMember", (u, p) -> members.getOrDefault(i(p, "group_id", 0), Collections.emptySet()).contains(i(p, "user_id", u)) ? 1 : 0);
        methods.put("groups.join", (u, p) -> {
            Set<Integer> m = members.get(i(p, "group_id", 0));
            if (m == null) throw new ApiError(15, "Access denied");
            m.add(u);
            return 1;
        });
        methods.put("utils.resolveScreenName", (u, p) -> {
            String n = need(p, "screen_name");
            Integer id = screenNames.get(n);
            if (id == null && n.matches("id\\d+") && users.containsKey(Integer.parseInt(n.substring(2)))) id = Integer.parseInt(n.substring(2));
            if (id == null && n.matches("(club|public|event)\\d+") && groups.containsKey(Integer.parseInt(n.replaceAll("\\D", ""))))
                id = -Integer.parseInt(n.replaceAll("\\D", ""));
            if (id == null) return new ArrayList<>();
            return o("type", id > 0 ? "user" : "group", "object_id", Math.abs(id));
        });
        // Always adds profiles and groups, which the real wall.get returns only with extended=1.
        methods.put("wall.get", (u, p) -> withOwners(page(walls.getOrDefault(i(p, "owner_id", u), Collections.emptyList()), p, 20)));
        methods.put("wall.post", (u, p) -> {
            // Keeps only audio attachments, and posts to any owner's wall without the permission
            // checks the real wall.post makes.
            List<Object> att = attachments(p.getOrDefault("attachments", p.get("attachment")));
            String text = p.getOrDefault("message", "");
            if (text.isEmpty() && att.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
            Map<String, Object> post = post(i(p, "owner_id", u), u, text, att.toArray());
            post.put("date", (int) (System.currentTimeMillis() / 1000));
            walls.get(post.get("owner_id")).sort((a, b) -> (Integer) b.get("date") - (Integer) a.get("date"));
            return o("post_id", post.get("id"));
        });
        // Ignores filters and start_from: only posts with audio become items, all of type audio,
        // paging goes by offset and count, and next_from is always empty, so no further page is
        // announced.
        methods.put("newsfeed.get", (u, p) -> {
            List<Integer> src = new ArrayList<>();
            if (p.containsKey("source_ids")) {
                for (String id : p.get("source_ids").split(",")) if (!id.trim().isEmpty()) src.add(Integer.parseInt(id.trim()));
            } else {
                src.addAll(friends.getOrDefault(u, Collections.emptyList()));
                for (int g : groups.keySet()) if (members.get(g).contains(u)) src.add(-g);
            }
            List<Map<String, Object>> r = new ArrayList<>();
            for (int id : src) {
                for (Map<String, Object> post : walls.getOrDefault(id, Collections.emptyList())) {
                    List<Object> au = new ArrayList<>();
                    for (Object a : (List<?>) post.getOrDefault("attachments", Collections.emptyList()))
                        if (((Map<?, ?>) a).containsKey("audio")) au.add(((Map<?, ?>) a).get("audio"));
                    if (!au.isEmpty()) r.add(o("type", "audio", "source_id", id, "post_id", post.get("id"),
                            "date", post.get("date"), "audio", o("count", au.size(), "items", au)));
                }
            }
            r.sort((a, b) -> (Integer) b.get("date") - (Integer) a.get("date"));
            Map<String, Object> res = withOwners(page(r, p, 50));
            res.put("next_from", "");
            return res;
        });
        methods.put("messages.getDialogs", (u, p) -> {
            List<Object[]> d = new ArrayList<>();
            for (Map.Entry<String, List<Map<String, Object>>> e : convs.entrySet()) {
                String k = e.getKey();
                Integer peer = null;
                if (k.startsWith("c")) {
                    int cid = Integer.parseInt(k.substring(1));
                    if (chats.containsKey(cid) && ((List<?>) chats.get(cid).get("users")).contains(u)) peer = 2000000000 + cid;
                } else {
                    String[] ab = k.substring(1).split("_");
                    if (Integer.parseInt(ab[0]) == u) peer = Integer.parseInt(ab[1]);
                    else if (Integer.parseInt(ab[1]) == u) peer = Integer.parseInt(ab[0]);
                }
                if (peer != null && !e.getValue().isEmpty()) d.add(new Object[]{peer, e.getValue().get(e.getValue().size() - 1)});
            }
            d.sort((a, b) -> (Integer) ((Map<?, ?>) b[1]).get("date") - (Integer) ((Map<?, ?>) a[1]).get("date"));
            List<Object> r = new ArrayList<>();
            for (Object[] x : d) {
                int peer = (Integer) x[0];
                Map<?, ?> m = (Map<?, ?>) x[1];
                int from = (Integer) m.get("from_id");
                // Every dialog gets read_state 1, so nothing shows as unread, unlike the real API.
                Map<String, Object> v = o("id", m.get("id"), "date", m.get("date"), "out", from == u ? 1 : 0,
                        "user_id", peer > 2000000000 ? from : peer, "read_state", 1, "title", " ... ", "body", m.get("body"));
                if (!((List<?>) m.get("attachments")).isEmpty()) v.put("attachments", m.get("attachments"));
                if (peer > 2000000000) {
                    Map<String, Object> c = chats.get(peer - 2000000000);
                    v.put("title", c.get("title"));
                    v.put("chat_id", c.get("id"));
                    v.put("chat_active", c.get("users"));
                    v.put("admin_id", c.get("admin_id"));
                }
                r.add(o("message", v));
            }
            return page(r, p, 20);
        });
        methods.put("messages.getChat", (u, p) -> {
            if (p.containsKey("chat_id")) return chatObj(i(p, "chat_id", 0));
            List<Object> r = new ArrayList<>();
            for (String id : need(p, "chat_ids").split(",")) if (!id.trim().isEmpty()) r.add(chatObj(Integer.parseInt(id.trim())));
            return r;
        });
        // Ignores media_type: only audio attachments are returned, newest message first, and
        // next_from is always empty.
        methods.put("messages.getHistoryAttachments", (u, p) -> {
            List<Map<String, Object>> h = history(u, i(p, "peer_id", 0));
            int peer = i(p, "peer_id", 0);
            if (peer > 2000000000 && !((List<?>) chatObj(peer - 2000000000).get("users")).contains(u)) h = Collections.emptyList();
            List<Object> r = new ArrayList<>();
            for (int k = h.size() - 1; k >= 0; k--)
                for (Object a : (List<?>) h.get(k).get("attachments"))
                    if ("audio".equals(((Map<?, ?>) a).get("type")))
                        r.add(o("message_id", h.get(k).get("id"), "attachment", a, "audio", ((Map<?, ?>) a).get("audio")));
            Map<String, Object> res = page(r, p, 200);
            res.put("next_from", "");
            return res;
        });
        methods.put("messages.send", (u, p) -> {
            int peer = p.containsKey("peer_id") ? i(p, "peer_id", 0) : p.containsKey("chat_id") ? 2000000000 + i(p, "chat_id", 0) : i(p, "user_id", 0);
            // Drops every attachment that is not an existing audio, whereas the real messages.send
            // also accepts photos, videos and other kinds.
            List<Object> att = attachments(p.get("attachment"));
            String text = p.getOrDefault("message", "");
            if (peer == 0 || text.isEmpty() && att.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid");
            if (peer > 2000000000) chatObj(peer - 2000000000);
            msgDate = Math.max(msgDate, (int) (System.currentTimeMillis() / 1000));
            return msg(u, peer, u, text, att.toArray()).get("id");
        });
        // On the real API, execute.<name> runs a stored procedure set up for the app; here this
        // one only appends its text to logs.
        methods.put("execute.sendLog", (u, p) -> {
            logs.add(p.getOrDefault("text", ""));
            return 1;
        });
        methods.put("execute", this::execute);
    }

    private Map<String, Object> userObj(int id) {
        Map<String, Object> r = users.get(id);
        return r != null ? r : o("id", id, "first_name", "DELETED", "last_name", "", "deactivated", "deleted");
    }

    private Map<String, Object> chatObj(int id) {
        Map<String, Object> c = chats.get(id);
        if (c == null) throw new ApiError(100, "One of the parameters specified was missing or invalid: chat_id");
        return c;
    }

    /** "audio<owner>_<id>,..." -> audio attachments (other kinds are dropped) */
    private List<Object> attachments(String list) {
        List<Object> r = new ArrayList<>();
        if (list == null) return r;
        for (String a : list.split(",")) {
            String[] k = a.trim().replaceFirst("^audio", "").split("_");
            if (!a.trim().startsWith("audio") || k.length < 2) continue;
            Map<String, Object> t = track(Integer.parseInt(k[0]), Integer.parseInt(k[1]));
            if (t != null) r.add(o("type", "audio", "audio", t));
        }
        return r;
    }

    /** Adds profiles and groups for every owner and author of the page's posts and their reposts. */
    private Map<String, Object> withOwners(Map<String, Object> page) {
        Set<Integer> ids = new LinkedHashSet<>();
        List<Object> items = new ArrayList<>((List<?>) page.get("items"));
        for (int k = 0; k < items.size(); k++) {
            Map<?, ?> post = (Map<?, ?>) items.get(k);
            for (String f : new String[]{"owner_id", "from_id", "source_id"}) if (post.containsKey(f)) ids.add((Integer) post.get(f));
            if (post.containsKey("copy_history")) items.addAll((List<?>) post.get("copy_history"));
        }
        List<Object> profiles = new ArrayList<>(), gs = new ArrayList<>();
        for (int id : ids) {
            if (id > 0) profiles.add(userObj(id));
            else if (groups.containsKey(-id)) gs.add(groups.get(-id));
        }
        page.put("profiles", profiles);
        page.put("groups", gs);
        return page;
    }

    // ---- execute: the script runs in Rhino, API.<section>.<method> call the handlers above ----

    private Object execute(int uid, Map<String, String> p) {
        String code = need(p, "code");
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initSafeStandardObjects();
            Scriptable args = cx.newObject(scope), api = cx.newObject(scope);
            for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().equals("code")) args.put(e.getKey(), args, e.getValue());
            for (String m : methods.keySet()) {
                int dot = m.indexOf('.');
                if (dot < 0) continue;
                String sec = m.substring(0, dot);
                if (!(api.get(sec, api) instanceof Scriptable)) api.put(sec, api, cx.newObject(scope));
                Scriptable so = (Scriptable) api.get(sec, api);
                so.put(m.substring(dot + 1), so, new ApiFn(uid, m, scope));
            }
            scope.put("Args", scope, args);
            scope.put("API", scope, api);
            String js = code.replaceAll("(^|[;{}()\\s])int\\s+", "$1var ");
            // Runs the code as ES6 JavaScript in Rhino, wrapped in a function so that a top-level
            // return gives the result; the real server runs VKScript, a narrower language, and
            // caps one execute at 25 API calls, a limit not enforced here.
            return fromJs(cx.evaluateString(scope, "(function(){" + js + "\n})()", "execute", 1, null));
        } catch (RhinoException e) {
            // Runtime errors in the script also come back as error 12 here, where the real API
            // reports them as error 13.
            throw new ApiError(12, "Unable to compile code: " + e.getMessage());
        } finally {
            Context.exit();
        }
    }

    private class ApiFn extends BaseFunction {
        final int uid;
        final String method;
        final Scriptable scope;

        ApiFn(int uid, String method, Scriptable scope) {
            this.uid = uid;
            this.method = method;
            this.scope = scope;
        }

        @Override
        public Object call(Context cx, Scriptable sc, Scriptable thisObj, Object[] a) {
            Map<String, String> q = new LinkedHashMap<>();
            if (a.length > 0 && a[0] instanceof Scriptable) {
                Scriptable o = (Scriptable) a[0];
                for (Object id : o.getIds())
                    q.put(String.valueOf(id), str(id instanceof Integer ? o.get((Integer) id, o) : o.get((String) id, o)));
            }
            try {
                return toJs(cx, scope, Store.this.call(uid, method, q));
            } catch (RuntimeException e) {
                return false; // a failed call yields false, as VKScript does
            }
        }
    }

    private static String str(Object v) {
        if (v instanceof NativeArray) {
            StringBuilder sb = new StringBuilder();
            NativeArray a = (NativeArray) v;
            for (int k = 0; k < a.getLength(); k++) sb.append(k > 0 ? "," : "").append(str(a.get(k, a)));
            return sb.toString();
        }
        if (v instanceof Number && ((Number) v).doubleValue() == Math.rint(((Number) v).doubleValue()))
            return String.valueOf(((Number) v).longValue());
        return Context.toString(v);
    }

    private static Object toJs(Context cx, Scriptable scope, Object v) {
        if (v instanceof Map) {
            Scriptable o = cx.newObject(scope);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) o.put(String.valueOf(e.getKey()), o, toJs(cx, scope, e.getValue()));
            return o;
        }
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            Object[] r = new Object[l.size()];
            for (int k = 0; k < r.length; k++) r[k] = toJs(cx, scope, l.get(k));
            return cx.newArray(scope, r);
        }
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v;
    }

    private static Object fromJs(Object v) {
        if (v instanceof NativeArray) {
            NativeArray a = (NativeArray) v;
            List<Object> r = new ArrayList<>();
            for (int k = 0; k < a.getLength(); k++) r.add(fromJs(a.get(k, a)));
            return r;
        }
        if (v instanceof Scriptable) {
            Scriptable o = (Scriptable) v;
            Map<String, Object> r = new LinkedHashMap<>();
            for (Object id : o.getIds())
                r.put(String.valueOf(id), fromJs(id instanceof Integer ? o.get((Integer) id, o) : o.get((String) id, o)));
            return r;
        }
        if (v instanceof CharSequence) return v.toString();
        if (v instanceof Number || v instanceof Boolean) return v;
        return null;
    }

    // ---- small helpers ----

    static Map<String, Object> o(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    static List<Object> l(Object... v) {
        return new ArrayList<>(Arrays.asList(v));
    }

    private static int i(Map<String, String> p, String k, int def) {
        String v = p.get(k);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static String need(Map<String, String> p, String k) {
        String v = p.get(k);
        if (v == null || v.isEmpty()) throw new ApiError(100, "One of the parameters specified was missing or invalid: " + k + " is undefined");
        return v;
    }

    private static Map<String, Object> page(List<?> all, Map<String, String> p, int def) {
        int off = Math.min(Math.max(0, i(p, "offset", 0)), all.size());
        int end = Math.min(all.size(), off + Math.max(0, i(p, "count", def)));
        return o("count", all.size(), "items", new ArrayList<>(all.subList(off, end)));
    }
}
