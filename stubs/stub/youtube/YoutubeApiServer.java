// Stand-in for the YouTube Data API v3 (Google's servers can't be reached from here): the two endpoints
// PlaylistImporter calls, /playlists?part=snippet&id=… and /playlistItems?part=snippet&maxResults=50&playlistId=…
// [&pageToken=…], and for the youtube-source stand-in a video's details, /videos?part=snippet&id=…, and its
// audio, /audio/<video id>, answered from a JSON file that is read again on every request, the audio files
// named relative to it:
//   { "<playlist id>": { "title": "…", "videos": [ { "videoId": "…", "title": "…", "channel": "…", "audio": "…" } ] } }
// Usage: YoutubeApiServer <port> <playlists.json>, then start the mod with -Dbelvora.youtube.api=http://127.0.0.1:<port>
package stub.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;

import stub.soundcloud.SoundCloudServer;

/**
 * Each request reads the JSON file again and builds a reply whose items hold only a snippet,
 * unlike YouTube's, which also carry kind, etag and id; the key and part parameters are ignored,
 * so no API key is needed.
 */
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
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> handle(exchange, playlistsFile));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path playlistsFile) throws IOException {
        Map<String, String> query = SoundCloudServer.query(exchange);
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
                // The page token here is the decimal start index, unlike YouTube's opaque tokens,
                // so a non-numeric token throws; maxResults is ignored and pages always hold up to
                // 50, whereas YouTube honours smaller maxResults values.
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
        } else if (path.endsWith("/videos")) {
            // Only one exact id is looked up, whereas YouTube accepts a comma-separated list of
            // ids.
            JsonObject video = video(playlists, query.getOrDefault("id", ""));
            if (video != null) {
                JsonObject item = item(video.get("title").getAsString());
                item.getAsJsonObject("snippet").add("channelTitle", video.get("channel"));
                items.add(item);
            }
        } else if (path.startsWith("/audio/") && video(playlists, path.substring(7)) instanceof JsonObject video) {
            SoundCloudServer.sendFile(exchange, playlistsFile.resolveSibling(video.get("audio").getAsString()), "audio/mpeg");
            return;
        } else {
            status = 404;
        }
        SoundCloudServer.send(exchange, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The video with this id in any of the playlists, or null. */
    private static JsonObject video(JsonObject playlists, String videoId) {
        for (String id : playlists.keySet()) {
            for (JsonElement video : playlists.getAsJsonObject(id).getAsJsonArray("videos")) {
                if (video.getAsJsonObject().get("videoId").getAsString().equals(videoId)) return video.getAsJsonObject();
            }
        }
        return null;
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
