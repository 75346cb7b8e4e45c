// Stand-in for the YouTube Data API v3 (Google's servers can't be reached from here): the two endpoints
// PlaylistImporter calls, /playlists?part=snippet&id=… and /playlistItems?part=snippet&maxResults=50&playlistId=…
// [&pageToken=…], answered from a JSON file that is read again on every request:
//   { "<playlist id>": { "title": "…", "videos": [ { "videoId": "…", "title": "…", "channel": "…" } ] } }
// Usage: YoutubeApiServer <port> <playlists.json>, then start the mod with -Dbelvora.youtube.api=http://127.0.0.1:<port>
package stub.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public final class YoutubeApiServer {
    private static final int PAGE_SIZE = 50;

    private YoutubeApiServer() {}

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("YouTube API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts serving on 127.0.0.1 (port 0 picks a free one). */
    public static HttpServer start(int port, Path playlistsFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, playlistsFile));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path playlistsFile) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        JsonObject playlists = JsonParser.parseString(Files.readString(playlistsFile)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath();
        JsonObject body = new JsonObject();
        JsonArray items = new JsonArray();
        body.add("items", items);
        int status = 200;
        if (path.endsWith("/playlists")) {
            JsonObject playlist = playlists.getAsJsonObject(query.getOrDefault("id", ""));
            if (playlist != null) items.add(item(playlist.get("title").getAsString()));
        } else if (path.endsWith("/playlistItems")) {
            JsonObject playlist = playlists.getAsJsonObject(query.getOrDefault("playlistId", ""));
            if (playlist == null) {
                status = 404;
                body = JsonParser.parseString("{\"error\":{\"code\":404,\"message\":\"The playlist identified with the "
                        + "request's playlistId parameter cannot be found.\",\"errors\":[{\"domain\":\"youtube.playlistItem\","
                        + "\"reason\":\"playlistNotFound\"}]}}").getAsJsonObject();
            } else {
                JsonArray videos = playlist.getAsJsonArray("videos");
                int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
                for (int i = start; i < Math.min(videos.size(), start + PAGE_SIZE); i++) {
                    JsonObject video = videos.get(i).getAsJsonObject();
                    JsonObject item = item(video.get("title").getAsString());
                    JsonObject snippet = item.getAsJsonObject("snippet");
                    JsonObject resourceId = new JsonObject();
                    resourceId.addProperty("kind", "youtube#video");
                    resourceId.addProperty("videoId", video.get("videoId").getAsString());
                    snippet.add("resourceId", resourceId);
                    if (video.has("channel")) snippet.addProperty("videoOwnerChannelTitle", video.get("channel").getAsString());
                    items.add(item);
                }
                if (start + PAGE_SIZE < videos.size()) body.addProperty("nextPageToken", String.valueOf(start + PAGE_SIZE));
            }
        } else {
            status = 404;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An item whose snippet holds its title. */
    private static JsonObject item(String title) {
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", title);
        JsonObject item = new JsonObject();
        item.add("snippet", snippet);
        return item;
    }
}
