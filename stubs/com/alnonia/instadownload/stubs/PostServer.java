package com.alnonia.instadownload.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Instagram web server (https://www.instagram.com), which can't be had here.
 * An HTTPS server on 127.0.0.1:443 that serves what its callers add: for each post the page
 * /p/<shortcode>/ with the meta tags, the canonical link and the window._sharedData script that
 * the clipboard service reads, and the image, video and profile-picture URLs that the page names.
 * Anything else answers 404. The host name reaches it through stubs/hosts, and its certificate
 * (target/stand-in.p12, made by the build) is trusted through the test JVM's trust store.
 */
public class PostServer {

    public static final String BASE = "https://www.instagram.com";

    /**
     * What a caller adds. caption, video, sharedData and dropsMedia are optional: without a video
     * the post is a photo; with sharedData false the page leaves out the window._sharedData
     * script; with dropsMedia the image and video stop halfway, as when the connection drops.
     */
    public static class Post {
        public String shortcode;
        public String mediaId;
        public String ownerId;
        public String username;
        public String caption;
        public byte[] image;
        public byte[] video;
        public byte[] profilePicture;
        public boolean sharedData = true;
        public boolean dropsMedia;
    }

    private static PostServer instance;

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    private final Set<String> dropped = ConcurrentHashMap.newKeySet();

    /**
     * The one server of this JVM, started on first use.
     */
    public static synchronized PostServer get() throws Exception {
        if (instance == null)
            instance = new PostServer();
        return instance;
    }

    private PostServer() throws Exception {
        char[] password = System.getProperty("standin.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "post-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                byte[] body = bodies.get(path);
                if (path.startsWith("/p/"))
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null && dropped.contains(path)) {
                        // half the body, then the connection is closed
                        out.write(body, 0, body.length / 2);
                        out.flush();
                        throw new IOException("connection dropped");
                    }
                    if (body != null)
                        out.write(body);
                }
            }
        });
        server.start();
    }

    /**
     * Serves the post's page and media; returns the post link, BASE/p/<shortcode>/.
     */
    public String add(Post post) throws JSONException {
        String page = "/p/" + post.shortcode + "/";
        String image = "/media/" + post.mediaId + ".jpg";
        String video = "/media/" + post.mediaId + ".mp4";
        String profile = "/profile/" + post.ownerId + ".jpg";

        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head>");
        meta(html, "og:image", BASE + image);
        meta(html, "og:url", BASE + page);
        if (post.video != null)
            meta(html, "og:video:secure_url", BASE + video);
        meta(html, "instapp:owner_user_id", post.ownerId);
        html.append("<link rel=\"canonical\" href=\"").append(BASE).append(page).append("\" />");
        html.append("</head><body>");
        if (post.sharedData) {
            JSONObject media = new JSONObject().put("id", post.mediaId)
                    .put("owner", new JSONObject().put("username", post.username)
                            .put("profile_pic_url", BASE + profile));
            if (post.caption != null)
                media.put("caption", post.caption);
            JSONObject shared = new JSONObject().put("entry_data", new JSONObject()
                    .put("PostPage", new JSONArray().put(new JSONObject().put("media", media))));
            html.append("<script type=\"text/javascript\">window._sharedData = ")
                    .append(shared.toString()).append(";</script>");
        }
        html.append("</body></html>");

        bodies.put(page, html.toString().getBytes(StandardCharsets.UTF_8));
        bodies.put(image, post.image);
        bodies.put(profile, post.profilePicture);
        if (post.video != null)
            bodies.put(video, post.video);
        if (post.dropsMedia) {
            dropped.add(image);
            dropped.add(video);
        }
        return BASE + page;
    }

    /**
     * How many times the path was asked for.
     */
    public int hits(String path) {
        Integer n = hits.get(path);
        return n == null ? 0 : n;
    }

    private static void meta(StringBuilder html, String property, String content) {
        html.append("<meta property=\"").append(property).append("\" content=\"")
                .append(content).append("\" />");
    }
}
