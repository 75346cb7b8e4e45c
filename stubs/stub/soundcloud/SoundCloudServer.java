// Stand-in for SoundCloud (its servers can't be reached from here): one HTTPS server for soundcloud.com and
// api-v2.soundcloud.com answering what lavaplayer's SoundCloud source asks (the page and script that give the
// client id, /search/tracks, /resolve, /tracks?ids=, the transcoding lookup, the MP3 stream) and the artwork,
// from a catalog file that is read again on every request, the audio files lying beside it:
//   { "tracks": [ { "id": 1, "title": "…", "user": "…", "genre": "…", "duration": <ms>, "audio": "<file.mp3>" } ],
//     "playlists": [ { "user": "…", "name": "<link name>", "title": "…", "tracks": [ <track ids> ] } ] }
// The JVM reaches it through -Djdk.net.hosts.file and a trust store holding its certificate (pom.xml's exec).
// Usage: started by the stand-in host's main on 127.0.0.1:443 with stubs/soundcloud/.
package stub.soundcloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SoundCloudServer {
    private static final String SITE = "https://soundcloud.com";
    private static final String API = "https://api-v2.soundcloud.com";
    private static final Pattern MEDIA = Pattern.compile("/media/(\\d+)/stream/progressive");
    private static final Pattern STREAM = Pattern.compile("/stream/(\\d+)\\.mp3");
    private static final Pattern ARTWORK = Pattern.compile("/artwork/(\\d+)-\\w+\\.jpg");

    private SoundCloudServer() {}

    /** Starts serving on 127.0.0.1 with the key in a PKCS12 store. */
    public static HttpsServer start(int port, Path catalogFile, Path keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> handle(exchange, catalogFile));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path catalogFile) throws IOException {
        Map<String, String> query = query(exchange);
        JsonObject catalog = JsonParser.parseString(Files.readString(catalogFile)).getAsJsonObject();
        Map<String, JsonObject> tracks = new LinkedHashMap<>();
        for (JsonElement track : catalog.getAsJsonArray("tracks")) {
            tracks.put(track.getAsJsonObject().get("id").getAsString(), track.getAsJsonObject());
        }
        String path = exchange.getRequestURI().getPath();
        Matcher m;
        // No client_id is checked, so every request is served, while the real API refuses requests
        // that lack a valid one.
        if (path.equals("/")) {
            send(exchange, 200, "text/html", "<html><script crossorigin src=\"" + SITE + "/assets/0be1c0-1.js\"></script></html>");
        } else if (path.startsWith("/assets/")) {
            send(exchange, 200, "text/javascript", "window.config={client_id:\"belvoraStandIn\"};");
        } else if (path.equals("/search/tracks")) {
            List<String> words = Arrays.stream(query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"))
                    .filter(w -> !w.isEmpty()).toList();
            Map<JsonObject, Long> hits = new HashMap<>();
            for (JsonObject track : tracks.values()) {
                String text = (track.get("title").getAsString() + " " + track.get("user").getAsString() + " "
                        + track.get("genre").getAsString()).toLowerCase(Locale.ROOT);
                long count = words.stream().filter(text::contains).count();
                if (count > 0) hits.put(track, count);
            }
            JsonArray collection = new JsonArray();
            tracks.values().stream().filter(hits::containsKey)
                    .sorted(Comparator.comparing(hits::get, Comparator.reverseOrder()))
                    .skip(Long.parseLong(query.getOrDefault("offset", "0")))
                    .limit(Long.parseLong(query.getOrDefault("limit", "10")))
                    .forEach(track -> collection.add(trackJson(track)));
            // The body holds only the collection, whereas the real search also gives total_results
            // and a next_href for paging.
            JsonObject body = new JsonObject();
            body.add("collection", collection);
            send(exchange, 200, "application/json", body.toString());
        } else if (path.equals("/resolve")) {
            String url = query.getOrDefault("url", "").replaceAll("[?#].*", "").replaceAll("/$", "");
            JsonObject found = tracks.values().stream().map(SoundCloudServer::trackJson)
                    .filter(t -> t.get("permalink_url").getAsString().equals(url)).findFirst().orElse(null);
            for (JsonElement element : catalog.getAsJsonArray("playlists")) {
                JsonObject playlist = element.getAsJsonObject();
                if (url.equals(SITE + "/" + slug(playlist.get("user").getAsString()) + "/sets/" + playlist.get("name").getAsString())) {
                    found = new JsonObject();
                    found.addProperty("kind", "playlist");
                    found.add("title", playlist.get("title"));
                    found.add("permalink", playlist.get("name"));
                    JsonArray ids = new JsonArray();
                    for (JsonElement id : playlist.getAsJsonArray("tracks")) {
                        JsonObject entry = new JsonObject();
                        entry.add("id", id);
                        ids.add(entry);
                    }
                    found.add("tracks", ids);
                }
            }
            if (found == null) send(exchange, 404, "application/json", "{}");
            else send(exchange, 200, "application/json", found.toString());
        } else if (path.equals("/tracks")) {
            JsonArray list = new JsonArray();
            for (String id : query.getOrDefault("ids", "").split(",")) {
                if (tracks.containsKey(id)) list.add(trackJson(tracks.get(id)));
            }
            send(exchange, 200, "application/json", list.toString());
        } else if ((m = MEDIA.matcher(path)).matches() && tracks.containsKey(m.group(1))) {
            send(exchange, 200, "application/json", "{\"url\":\"" + API + "/stream/" + m.group(1) + ".mp3\"}");
        } else if ((m = STREAM.matcher(path)).matches() && tracks.containsKey(m.group(1))) {
            sendFile(exchange, catalogFile.resolveSibling(tracks.get(m.group(1)).get("audio").getAsString()), "audio/mpeg");
        } else if ((m = ARTWORK.matcher(path)).matches() && tracks.containsKey(m.group(1))) {
            // Each artwork is a flat colour computed from the track id, while the real service
            // serves the uploaded image.
            BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB(Integer.parseInt(m.group(1)) * 0.37f % 1, 0.6f, 0.9f);
            for (int i = 0; i < 100 * 100; i++) image.setRGB(i % 100, i / 100, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", out);
            send(exchange, 200, "image/jpeg", out.toByteArray());
        } else {
            send(exchange, 404, "application/json", "{}");
        }
    }

    /** A catalog track as the SoundCloud API gives it. */
    private static JsonObject trackJson(JsonObject track) {
        String id = track.get("id").getAsString();
        JsonObject user = new JsonObject();
        user.add("username", track.get("user"));
        JsonObject format = new JsonObject();
        format.addProperty("protocol", "progressive");
        format.addProperty("mime_type", "audio/mpeg");
        JsonObject transcoding = new JsonObject();
        transcoding.addProperty("url", API + "/media/" + id + "/stream/progressive");
        transcoding.add("format", format);
        JsonArray transcodings = new JsonArray();
        // Only one progressive MP3 transcoding is listed, whereas real tracks usually also list
        // HLS transcodings.
        transcodings.add(transcoding);
        JsonObject media = new JsonObject();
        media.add("transcodings", transcodings);
        JsonObject json = new JsonObject();
        json.addProperty("kind", "track");
        json.add("id", track.get("id"));
        json.add("title", track.get("title"));
        json.add("user", user);
        json.add("genre", track.get("genre"));
        json.add("full_duration", track.get("duration"));
        json.addProperty("permalink_url", SITE + "/" + slug(track.get("user").getAsString()) + "/" + slug(track.get("title").getAsString()));
        json.addProperty("artwork_url", SITE + "/artwork/" + id + "-large.jpg");
        // Every track is ALLOW here, while real tracks can also be SNIP or BLOCK, which limit
        // playback to a preview or allow none.
        json.addProperty("policy", "ALLOW");
        json.add("media", media);
        return json;
    }

    /** A name as it stands in a link: "Velvet Rooms" gives "velvet-rooms". */
    private static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** The request's query parameters, decoded. */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** A file, or with "Range: bytes=N-" its part from N with 206, as a seek asks for it. */
    public static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        byte[] body = Files.readAllBytes(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null) {
            send(exchange, 200, type, body);
            return;
        }
        // Only the start of the range is read and the rest of the file is always sent, whereas a
        // server that follows HTTP range rules stops at a requested end.
        int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        send(exchange, 206, type, Arrays.copyOfRange(body, from, body.length));
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
