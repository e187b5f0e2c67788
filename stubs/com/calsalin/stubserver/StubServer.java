// Stand-in for the servers the app talks to: Instagram's API and sign-in (api.instagram.com), its web hosts
// (instagram.com, www.instagram.com: post thumbnails, images, videos), ig.me short links and the resolver backend
// (resolver.example). One HTTPS server on the loopback address, port 443, answering from stubs/stubserver-data.json.
package com.calsalin.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String API = "https://api.instagram.com", WEB = "https://www.instagram.com";
    static final int PAGE = 3, POPULAR_PAGE = 6;
    static final Pattern TAG = Pattern.compile("#(\\w+)");
    static final Pattern POST = Pattern.compile("https?://(?:www\\.)?instagram\\.com/(?:[\\w.]+/)?(?:p|tv)/([\\w-]+)/?(?:\\?.*)?");
    // a few bytes of an mp4 header: the placeholder video
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '2'};

    static class User { String id, username, full_name, bio, token; @SerializedName("private") boolean isPrivate; }
    static class Post { String id, code, owner, type, caption; double aspect; long created; int comments; }
    /** The data file; edges are pairs: follows [follower, followee], requests [requester, private user], likes [user, media]. */
    static class Data { List<User> users; List<Post> media; List<String[]> follows, requests, likes; }

    final Data d;

    StubServer(Data d) {
        this.d = d;
    }

    /** Starts the server once per JVM; the guard is a System property because sandbox class loaders may load this class again. */
    public static void start() {
        if (System.getProperties().putIfAbsent("stubserver.started", "1") != null)
            return;
        try {
            String file = System.getProperty("stubserver.data", "stubs/stubserver-data.json");
            new StubServer(new Gson().fromJson(Files.readString(Path.of(file)), Data.class)).listen();
        } catch (Exception e) {
            System.getProperties().remove("stubserver.started");
            throw new IllegalStateException("stub server did not start: " + e, e);
        }
    }

    void listen() throws Exception {
        char[] pw = System.getProperty("javax.net.ssl.trustStorePassword", "repostapp").toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ssl.createSSLEngine(); // sets up the TLS classes now: once Robolectric puts Conscrypt first, they fail to load
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.instagram.com"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", this::handle);
        s.start();
    }

    void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Map<String, String> q = params(x.getRequestURI().getRawQuery());
            q.putAll(params(new String(x.getRequestBody().readAllBytes(), UTF_8)));
            String path = x.getRequestURI().getPath();
            switch (host) {
                case "api.instagram.com": api(x, path, q); break;
                case "instagram.com": case "www.instagram.com": web(x, path, q); break;
                case "ig.me": shortLink(x, path); break;
                case "resolver.example": resolver(x, path, q); break;
                default: send(x, 404, "text/plain", ("unknown host " + host).getBytes(UTF_8));
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            x.close();
        }
    }

    // ---- api.instagram.com

    void api(HttpExchange x, String path, Map<String, String> q) throws IOException {
        if (path.startsWith("/oauth/authorize")) {
            // sign-in: the first stored user, or the one named by "username"
            String r = q.get("redirect_uri"), name = q.get("username");
            User u = name == null ? d.users.get(0) : byName(name);
            // Unlike Instagram's authorize page, no login form is shown and client_id is not
            // checked, so the redirect comes at once.
            if (r == null)
                json(x, 400, err(400, "OAuthException", "You must include a valid redirect_uri"));
            else
                redirect(x, u == null ? r + "?error_reason=user_denied&error=access_denied&error_description=Unknown+user" : r + "#access_token=" + u.token);
            return;
        }
        User me = d.users.stream().filter(u -> u.token.equals(q.get("access_token"))).findFirst().orElse(null);
        JsonObject out = !path.startsWith("/v1/") ? null : me == null
                ? err(400, "OAuthAccessTokenException", "The access_token provided is invalid.")
                : v1(x.getRequestMethod(), path.substring(4).split("/"), q, me, x.getRequestURI().getRawPath());
        // errors answer HTTP 200 with meta.code 400, as the app reads them from the body
        json(x, out == null ? 404 : 200, out == null ? err(404, "APINotFoundError", "invalid endpoint") : out);
    }

    JsonObject v1(String method, String[] p, Map<String, String> q, User me, String rawPath) {
        int n = p.length;
        String rest = n > 2 ? String.join("/", Arrays.copyOfRange(p, 2, n)) : "";
        if (p[0].equals("users") && n == 2 && p[1].equals("search")) {
            String s = q.getOrDefault("q", "").toLowerCase();
            return ok(array(d.users.stream().filter(u -> (u.username + " " + u.full_name).toLowerCase().contains(s))
                    .sorted(Comparator.comparingInt(u -> u.username.equals(s) ? 0 : u.username.startsWith(s) ? 1 : 2))
                    .limit(num(q.get("count"), 50)).collect(Collectors.toList()), this::user));
        }
        if (p[0].equals("users") && n >= 2) {
            User t = p[1].equals("self") ? me : byId(p[1]);
            if (t == null)
                return err(400, "APINotFoundError", "this user does not exist");
            if (rest.equals("relationship")) {
                if (method.equals("POST")) {
                    String a = q.get("action");
                    // Only follow and unfollow are handled here; Instagram's endpoint also took
                    // approve and ignore, which get an error in this server.
                    if ("follow".equals(a)) {
                        if (!has(d.follows, me.id, t.id))
                            link(t.isPrivate ? d.requests : d.follows, me.id, t.id);
                    } else if ("unfollow".equals(a)) {
                        unlink(d.follows, me.id, t.id);
                        unlink(d.requests, me.id, t.id);
                    } else
                        return err(400, "APIInvalidParametersError", "please supply a valid action");
                }
                JsonObject r = new JsonObject();
                r.addProperty("outgoing_status", has(d.follows, me.id, t.id) ? "follows" : has(d.requests, me.id, t.id) ? "requested" : "none");
                r.addProperty("incoming_status", has(d.follows, t.id, me.id) ? "followed_by" : has(d.requests, t.id, me.id) ? "requested_by" : "none");
                r.addProperty("target_user_is_private", t.isPrivate);
                return ok(r);
            }
            if (!sees(me, t))
                return err(400, "APINotAllowedError", "you cannot view this resource");
            switch (rest) {
                case "": return ok(user(t));
                case "followed-by": return page(users(u -> has(d.follows, u.id, t.id)), this::user, q, me, rawPath);
                case "follows": return page(users(u -> has(d.follows, t.id, u.id)), this::user, q, me, rawPath);
                case "media/recent": return page(newest(m -> m.owner.equals(t.id)), m -> media(m, me, null), q, me, rawPath);
                case "feed": return page(newest(m -> m.owner.equals(t.id) || has(d.follows, t.id, m.owner)), m -> media(m, me, null), q, me, rawPath);
                case "media/liked":
                    List<Post> liked = new ArrayList<>();
                    for (String[] l : d.likes)
                        if (l[0].equals(t.id))
                            liked.add(0, post(l[1]));
                    return page(liked, m -> media(m, me, null), q, me, rawPath);
            }
        }
        if (p[0].equals("media") && n >= 2) {
            Post m = post(p[1]);
            if (m == null)
                return err(400, "APINotFoundError", "invalid media id");
            if (!sees(me, byId(m.owner)))
                return err(400, "APINotAllowedError", "you cannot view this resource");
            if (n == 2)
                return ok(media(m, me, null));
            if (rest.equals("likes") && (method.equals("POST") || method.equals("DELETE"))) {
                unlink(d.likes, me.id, m.id);
                if (method.equals("POST"))
                    d.likes.add(new String[]{me.id, m.id});
                return ok(null);
            }
        }
        if (p[0].equals("tags") && n == 2 && p[1].equals("search")) {
            String s = q.getOrDefault("q", "").replaceFirst("^#", "").toLowerCase();
            Map<String, Integer> counts = new TreeMap<>();
            // media_count counts only tagged captions in the data file that the caller may see,
            // unlike Instagram, whose counts cover all its posts.
            newest(m -> sees(me, byId(m.owner))).forEach(m -> tags(m).forEach(t -> counts.merge(t, 1, Integer::sum)));
            return ok(array(counts.entrySet().stream().filter(e -> e.getKey().startsWith(s))
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).collect(Collectors.toList()), e -> {
                JsonObject o = new JsonObject();
                o.addProperty("name", e.getKey());
                o.addProperty("media_count", e.getValue());
                return o;
            }));
        }
        if (p[0].equals("tags") && rest.equals("media/recent"))
            return page(newest(m -> tags(m).contains(p[1].toLowerCase()) && sees(me, byId(m.owner))), m -> media(m, me, null), q, me, rawPath);
        return null;
    }

    /** One page of a list (count, cursor = offset); next_url is absolute and carries the token. */
    <T> JsonObject page(List<T> all, Function<T, JsonElement> f, Map<String, String> q, User me, String rawPath) {
        int count = Math.max(1, num(q.get("count"), PAGE)), from = num(q.get("cursor"), 0), to = Math.min(all.size(), from + count);
        JsonObject o = ok(array(all.subList(Math.min(from, to), to), f)), pg = new JsonObject();
        // Instagram's own next_url paged by max_id; this one pages by a count offset instead.
        pg.addProperty("next_url", to < all.size() ? API + rawPath + "?access_token=" + me.token + "&count=" + count + "&cursor=" + to : null);
        o.add("pagination", pg);
        return o;
    }

    boolean sees(User me, User t) {
        return !t.isPrivate || t.id.equals(me.id) || has(d.follows, me.id, t.id);
    }

    JsonObject user(User u) {
        JsonObject o = ref(u), c = new JsonObject();
        o.addProperty("bio", u.bio);
        c.addProperty("media", d.media.stream().filter(m -> m.owner.equals(u.id)).count());
        c.addProperty("follows", d.follows.stream().filter(l -> l[0].equals(u.id)).count());
        c.addProperty("followed_by", d.follows.stream().filter(l -> l[1].equals(u.id)).count());
        o.add("counts", c);
        return o;
    }

    JsonObject ref(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("full_name", u.full_name);
        o.addProperty("profile_picture", WEB + "/img/u/" + u.id + ".png");
        return o;
    }

    /** A media object: the flat fields and the Instagram objects; url is the post link unless given. */
    JsonObject media(Post m, User me, String url) {
        User u = byId(m.owner);
        String link = WEB + "/p/" + m.code + "/", img = img(m, 640), vid = m.type.equals("video") ? WEB + "/vid/" + m.id + ".mp4" : null;
        JsonObject o = new JsonObject(), images = new JsonObject();
        o.addProperty("media_id", m.id);
        o.addProperty("url", url == null ? link : url);
        o.addProperty("image", img);
        o.addProperty("thumbnail", img);
        o.addProperty("video", vid);
        o.addProperty("username", u.username);
        o.addProperty("profile_picture", WEB + "/img/u/" + u.id + ".png");
        o.addProperty("aspect_ratio", m.aspect);
        o.addProperty("caption", m.caption);
        images.add("thumbnail", res(img(m, 150), 150, m));
        images.add("low_resolution", res(img(m, 320), 320, m));
        images.add("standard_resolution", res(img, 640, m));
        o.add("images", images);
        if (vid != null) {
            JsonObject v = new JsonObject();
            v.add("standard_resolution", res(vid, 640, m));
            o.add("videos", v);
        }
        o.addProperty("type", m.type);
        o.add("user", ref(u));
        JsonObject likes = new JsonObject(), comments = new JsonObject();
        likes.addProperty("count", d.likes.stream().filter(l -> l[1].equals(m.id)).count());
        comments.addProperty("count", m.comments);
        o.add("likes", likes);
        o.add("comments", comments);
        o.addProperty("user_has_liked", me != null && has(d.likes, me.id, m.id));
        o.addProperty("created_time", String.valueOf(m.created));
        o.addProperty("link", link);
        o.add("tags", array(tags(m), t -> new JsonPrimitive(t)));
        return o;
    }

    static JsonObject res(String url, int w, Post m) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("width", w);
        o.addProperty("height", height(w, m));
        return o;
    }

    static String img(Post m, int w) {
        return WEB + "/img/" + m.id + "_" + w + ".png";
    }

    static int height(int w, Post m) {
        return (int) Math.round(w / m.aspect);
    }

    static List<String> tags(Post m) {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        Matcher t = TAG.matcher(m.caption);
        while (t.find())
            s.add(t.group(1).toLowerCase());
        return new ArrayList<>(s);
    }

    // ---- instagram.com, www.instagram.com, ig.me

    void web(HttpExchange x, String path, Map<String, String> q) throws IOException {
        Matcher m;
        if ((m = Pattern.compile("/(?:p|tv)/([\\w-]+)/media/?").matcher(path)).matches()) {
            Post p = byCode(m.group(1));
            String size = q.getOrDefault("size", "m");
            if (p == null || byId(p.owner).isPrivate)
                send(x, 404, "text/plain", new byte[0]);
            else
                redirect(x, img(p, size.equals("t") ? 150 : size.equals("l") ? 640 : 320));
        } else if ((m = Pattern.compile("/img/u/(\\d+)\\.png").matcher(path)).matches() && byId(m.group(1)) != null)
            send(x, 200, "image/png", png(150, 150));
        else if ((m = Pattern.compile("/img/(\\d+)_(150|320|640)\\.png").matcher(path)).matches() && post(m.group(1)) != null) {
            int w = Integer.parseInt(m.group(2));
            send(x, 200, "image/png", png(w, height(w, post(m.group(1)))));
        } else if ((m = Pattern.compile("/vid/(\\d+)\\.mp4").matcher(path)).matches() && post(m.group(1)) != null)
            send(x, 200, "video/mp4", MP4);
        else
            send(x, 404, "text/plain", new byte[0]);
    }

    void shortLink(HttpExchange x, String path) throws IOException {
        Post p = byCode(path.substring(path.lastIndexOf('/') + 1));
        if (p == null)
            send(x, 404, "text/plain", new byte[0]);
        else
            redirect(x, WEB + "/p/" + p.code + "/");
    }

    /**
     * Every picture served is a plain white PNG of the asked size, not a real photo as Instagram
     * serves.
     */
    static byte[] png(int w, int h) throws IOException {
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) b.getRaster().getDataBuffer()).getData(), 0xffffff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return out.toByteArray();
    }

    // ---- resolver.example

    void resolver(HttpExchange x, String path, Map<String, String> q) throws IOException {
        String url = q.get("url"), name = q.get("username");
        int page = num(q.get("page"), 1), from = (page - 1) * POPULAR_PAGE;
        JsonObject o = new JsonObject();
        switch (path) {
            case "/1/resolve":
                Matcher m = POST.matcher(String.valueOf(url));
                Post p = m.matches() ? byCode(m.group(1)) : null;
                if (p != null && !byId(p.owner).isPrivate) {
                    json(x, 200, media(p, null, url));
                    return;
                }
                o.addProperty("error", "404");
                o.addProperty("url", url);
                json(x, 404, o);
                return;
            case "/1/user":
                User u = name == null ? null : byName(name);
                if (u == null) {
                    o.addProperty("error", "404");
                    o.addProperty("username", name);
                }
                json(x, u == null ? 404 : 200, u == null ? o : ref(u));
                return;
            case "/1/popular/reposts":
                // public media, most liked first
                List<Post> l = newest(m2 -> !byId(m2.owner).isPrivate);
                l.sort(Comparator.comparingLong((Post m2) -> d.likes.stream().filter(k -> k[1].equals(m2.id)).count()).reversed());
                o.add("data", array(from < 0 ? List.of() : l.stream().skip(from).limit(POPULAR_PAGE).collect(Collectors.toList()), m2 -> media(m2, null, null)));
                json(x, 200, o);
                return;
            case "/1/popular/users":
                // most followed first
                o.add("data", array(from < 0 ? List.<User>of() : d.users.stream().sorted(Comparator.comparingLong((User u2) -> -d.follows.stream().filter(k -> k[1].equals(u2.id)).count()))
                        .skip(from).limit(POPULAR_PAGE).collect(Collectors.toList()), this::user));
                json(x, 200, o);
                return;
            default:
                send(x, 404, "text/plain", new byte[0]);
        }
    }

    // ---- data and answers

    User byId(String id) {
        return d.users.stream().filter(u -> u.id.equals(id)).findFirst().orElse(null);
    }

    User byName(String name) {
        return d.users.stream().filter(u -> u.username.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    Post post(String id) {
        return d.media.stream().filter(m -> m.id.equals(id)).findFirst().orElse(null);
    }

    Post byCode(String code) {
        return d.media.stream().filter(m -> m.code.equals(code)).findFirst().orElse(null);
    }

    List<User> users(Predicate<User> f) {
        return d.users.stream().filter(f).collect(Collectors.toList());
    }

    List<Post> newest(Predicate<Post> f) {
        return d.media.stream().filter(f).sorted(Comparator.comparingLong((Post m) -> m.created).reversed()).collect(Collectors.toList());
    }

    static boolean has(List<String[]> edges, String a, String b) {
        return edges.stream().anyMatch(e -> e[0].equals(a) && e[1].equals(b));
    }

    static void link(List<String[]> edges, String a, String b) {
        unlink(edges, a, b);
        edges.add(new String[]{a, b});
    }

    static void unlink(List<String[]> edges, String a, String b) {
        edges.removeIf(e -> e[0].equals(a) && e[1].equals(b));
    }

    static <T> JsonArray array(List<T> items, Function<T, JsonElement> f) {
        JsonArray a = new JsonArray();
        items.forEach(i -> a.add(f.apply(i)));
        return a;
    }

    static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject(), meta = new JsonObject();
        meta.addProperty("code", 200);
        o.add("meta", meta);
        o.add("data", data);
        return o;
    }

    static JsonObject err(int code, String type, String message) {
        JsonObject o = new JsonObject(), meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("error_type", type);
        meta.addProperty("error_message", message);
        o.add("meta", meta);
        return o;
    }

    static int num(String s, int def) {
        return s == null || s.isEmpty() ? def : Integer.parseInt(s);
    }

    static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        return m;
    }

    static void json(HttpExchange x, int code, JsonElement body) throws IOException {
        send(x, code, "application/json; charset=utf-8", body.toString().getBytes(UTF_8));
    }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            x.getResponseBody().write(body);
    }
}
