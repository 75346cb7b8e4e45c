/*
 * Turns a playlist link into a saved folder of tracks, or adds new tracks to a folder imported
 * earlier. A regex sorts each URL as YouTube or SoundCloud. SoundCloud links go through
 * MusicManager's search future, while YouTube links are fetched page by page from the Data API on
 * a background task using HttpURLConnection and Gson. Both paths build a folder PlaylistNode with
 * one track child per item, attach it under PlaylistManager's root, save it, and report through
 * ImportCallback with a translation key and an ImportError. Results arrive on the thread that
 * finishes the work, except early rejections, which call back at once on the caller's thread.
 */
package net.belvora.playlist;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.belvora.BelvoRa;
import net.belvora.audio.MusicManager;

/**
 * Импортирует плейлисты из YouTube и SoundCloud, сохраняя их как PlaylistNode-папки.
 *
 * YouTube Data API v3 — только публичные плейлисты.
 * Приватные/авторизованные плейлисты требуют OAuth 2.0 и импортированы быть не могут.
 *
 * SoundCloud — читает треки через LavaPlayer, как обычный поиск.
 */
@Environment(EnvType.CLIENT)
public class PlaylistImporter {

    /**
     * Returned by detectSource; UNKNOWN covers null, empty and unmatched URLs alike.
     */
    @Environment(EnvType.CLIENT)
    public enum ImportSource { YOUTUBE, SOUNDCLOUD, UNKNOWN }

    @Environment(EnvType.CLIENT)
    public enum ImportError {
        NONE,
        /** Приватный или недоступный YouTube-плейлист */
        PRIVATE_PLAYLIST,
        /** Требуется авторизация */
        AUTH_FAILED,
        /** Пустой плейлист */
        EMPTY,
        /** Общая ошибка */
        ERROR
    }

    /**
     * The capture stops at the first character outside letters, digits, underscore and hyphen, so
     * for "watch?v=abc&list=PLx_1#t" group 1 is "PLx_1". The list= must follow ? or &, so
     * "playlist=" inside a path does not match.
     */
    private static final Pattern YOUTUBE_PLAYLIST_PATTERN =
        Pattern.compile("[?&]list=([a-zA-Z0-9_-]+)");
    /**
     * Requires at least two non-empty path segments after the host: "soundcloud.com/artist/sets/x"
     * matches, "soundcloud.com/artist" and "soundcloud.com/artist/" do not.
     */
    private static final Pattern SOUNDCLOUD_URL_PATTERN =
        Pattern.compile("soundcloud\\.com/.+/.+");
    /**
     * The system property belvora.youtube.api points the importer at another address.
     */
    private static final String YT_API_BASE =
        System.getProperty("belvora.youtube.api", "https://www.googleapis.com/youtube/v3");
    /**
     * Встроенный YouTube Data API v3 ключ (read-only, только публичные плейлисты).
     */
    private static final String YT_API_KEY = "YOUR_YOUTUBE_API_KEY";

    /**
     * The YouTube test runs first, so a SoundCloud link that also carries a ?list= or &list=
     * parameter is classed as YOUTUBE.
     */
    public static ImportSource detectSource(String url) {
        if (url == null || url.isEmpty()) return ImportSource.UNKNOWN;
        if (YOUTUBE_PLAYLIST_PATTERN.matcher(url).find()) return ImportSource.YOUTUBE;
        if (SOUNDCLOUD_URL_PATTERN.matcher(url).find()) return ImportSource.SOUNDCLOUD;
        return ImportSource.UNKNOWN;
    }

    /**
     * callback: result folder (или null при ошибке), translationKey, ImportError
     */
    @FunctionalInterface
    @Environment(EnvType.CLIENT)
    public interface ImportCallback {
        /**
         * In every call in this class, NONE comes with a non-null folder, and EMPTY or ERROR come
         * with null.
         */
        void onResult(PlaylistNode folderNode, String translationKey, ImportError error);
    }

    /**
     * Returns right away for both known sources; the result comes later through the callback. For
     * UNKNOWN, the callback runs synchronously on the calling thread.
     */
    public static void importPlaylist(String url, ImportCallback callback) {
        ImportSource source = detectSource(url);
        switch (source) {
            case SOUNDCLOUD -> importSoundCloud(url, callback);
            case YOUTUBE    -> importYouTube(url, callback);
            default         -> callback.onResult(null, "belvora.import.unknown_url", ImportError.ERROR);
        }
    }

    /**
     * Treats the playlist link as a search query, so the track list is whatever
     * MusicManager.search resolves for that URL.
     */
    private static void importSoundCloud(String url, ImportCallback callback) {
        BelvoRa.LOGGER.info("PlaylistImporter: импорт SoundCloud: {}", url);

        MusicManager mgr = MusicManager.getInstance();
        mgr.search(url).thenAccept(tracks -> {
            if (tracks.isEmpty()) {
                callback.onResult(null, "belvora.import.empty", ImportError.EMPTY);
                return;
            }

            // The name falls back to the fixed text unless the first track's author is non-empty
            // and not "Unknown artist"; an author "Artist" gives "Artist — Playlist".
            String playlistName = "SoundCloud Playlist";
            String author = tracks.get(0).getInfo().author;
            if (author != null && !author.isEmpty() && !author.equals("Unknown artist"))
                playlistName = author + " — Playlist";

            PlaylistNode folder = PlaylistNode.createFolder(playlistName);
            folder.setSource("soundcloud");
            folder.setSourceUrl(url);

            // Each track keeps its uri as the track URL; syncSoundCloud later compares against
            // these uris to skip duplicates.
            for (AudioTrack track : tracks) {
                PlaylistNode trackNode = PlaylistNode.createTrack(
                    track.getInfo().title, track.getInfo().author,
                    track.getInfo().uri, track.getDuration());
                folder.addChild(trackNode);
            }

            // The folder is attached and saved only after all children are added, so a failure
            // while building leaves the tree untouched.
            PlaylistManager pm = PlaylistManager.getInstance();
            pm.getRoot().addChild(folder);
            pm.save();

            BelvoRa.LOGGER.info("PlaylistImporter: SoundCloud — {} треков в '{}'",
                tracks.size(), playlistName);
            callback.onResult(folder, "belvora.import.success", ImportError.NONE);

        }).exceptionally(ex -> {
            BelvoRa.LOGGER.error("PlaylistImporter: ошибка SoundCloud", ex);
            callback.onResult(null, "belvora.import.error", ImportError.ERROR);
            return null;
        });
    }

    // ─────────────────────────────────────────────────────────────────────
    //  YouTube — через Data API v3
    // ─────────────────────────────────────────────────────────────────────

    private static void importYouTube(String url, ImportCallback callback) {
        // A URL that passed detectSource always contains the list parameter, so this null branch
        // only matters if the two regex uses ever diverge.
        String playlistId = extractYoutubePlaylistId(url);
        if (playlistId == null) {
            callback.onResult(null, "belvora.import.unknown_url", ImportError.ERROR);
            return;
        }

        BelvoRa.LOGGER.info("PlaylistImporter: импорт YouTube playlist ID: {}", playlistId);

        // Network calls run on the common fork-join pool; every exception is caught inside, so the
        // callback, not the future, carries the outcome.
        CompletableFuture.runAsync(() -> {
            try {
                // 1. Получаем название плейлиста
                String playlistName = fetchYouTubePlaylistName(playlistId, YT_API_KEY);
                // A missing playlist entry in the response falls back to a fixed name instead of
                // failing the import.
                if (playlistName == null) playlistName = "YouTube Playlist";

                // 2. Получаем все видео из плейлиста (с пагинацией)
                List<YtVideo> videos = fetchYouTubePlaylistItems(playlistId, YT_API_KEY);

                // Checked after deleted and private entries are filtered out, so a playlist
                // holding only such entries reports EMPTY.
                if (videos.isEmpty()) {
                    callback.onResult(null, "belvora.import.empty", ImportError.EMPTY);
                    return;
                }

                // 3. Строим папку
                PlaylistNode folder = PlaylistNode.createFolder(playlistName);
                folder.setSource("youtube");
                folder.setSourceUrl(url);

                for (YtVideo v : videos) {
                    // Must stay in the same form as the URL built in syncYouTube, since that
                    // method matches existing tracks by this exact string.
                    String trackUrl = "https://www.youtube.com/watch?v=" + v.videoId;
                    PlaylistNode trackNode = PlaylistNode.createTrack(
                        v.title, v.channel, trackUrl, 0L);
                    folder.addChild(trackNode);
                }

                // 4. Сохраняем
                PlaylistManager pm = PlaylistManager.getInstance();
                // Runs on the background thread, so PlaylistManager's tree is modified and saved
                // off the caller's thread.
                pm.getRoot().addChild(folder);
                pm.save();

                BelvoRa.LOGGER.info(
                    "PlaylistImporter: YouTube — {} треков в '{}'", videos.size(), playlistName);
                callback.onResult(folder, "belvora.import.success", ImportError.NONE);

            } catch (Exception e) {
                // ytApiGet puts the HTTP status into the message ("YouTube API error 404"), which
                // is what these substring checks pick up. 404 is tested before 403, so a message
                // containing both maps to not-found.
                String msg = e.getMessage();
                if (msg != null && (msg.contains("404") || msg.contains("playlistNotFound"))) {
                    // Плейлист недоступен (приватный или не существует)
                    callback.onResult(null, "belvora.import.youtube_not_found", ImportError.ERROR);
                } else if (msg != null && (msg.contains("403") || msg.contains("quotaExceeded"))) {
                    // Квота API исчерпана
                    callback.onResult(null, "belvora.import.youtube_quota", ImportError.ERROR);
                } else {
                    // Общая ошибка: не логируем текст исключения
                    // (оно может содержать API ключ в URL)
                    BelvoRa.LOGGER.error("PlaylistImporter: ошибка YouTube импорта");
                    // The key alone tells the UI which case occurred; all three branches report
                    // ImportError.ERROR.
                    callback.onResult(null, "belvora.import.error", ImportError.ERROR);
                }
            }
        });
    }

    /**
     * Одно видео из ответа YouTube Data API.
     */
    @Environment(EnvType.CLIENT)
    private record YtVideo(String videoId, String title, String channel) {}

    /**
     * Returns the title of the first matching playlist, or null when items is missing or empty. A
     * missing snippet or title throws a NullPointerException with no message, which the caller
     * reports as a generic error.
     */
    private static String fetchYouTubePlaylistName(String playlistId, String apiKey) throws Exception {
        // The id is appended without encoding; this works because the extracting regex admits only
        // letters, digits, underscore and hyphen.
        String urlStr = YT_API_BASE + "/playlists"
            + "?part=snippet&id=" + playlistId + "&key=" + apiKey;
        JsonObject json = ytApiGet(urlStr);
        JsonArray items = json.getAsJsonArray("items");
        if (items == null || items.isEmpty()) return null;
        return items.get(0).getAsJsonObject()
                    .getAsJsonObject("snippet")
                    .get("title").getAsString();
    }

    /**
     * Collects up to 10 pages of at most 50 items, stopping early when a page has no items or no
     * next token. Deleted and private entries are dropped, so the result can be shorter than the
     * playlist.
     */
    private static List<YtVideo> fetchYouTubePlaylistItems(
            String playlistId, String apiKey) throws Exception {

        List<YtVideo> result = new ArrayList<>();
        String pageToken = null;
        int page = 0;

        do {
            StringBuilder urlStr = new StringBuilder(YT_API_BASE)
                .append("/playlistItems?part=snippet&maxResults=50")
                .append("&playlistId=").append(playlistId)
                .append("&key=").append(apiKey);
            if (pageToken != null)
                urlStr.append("&pageToken=").append(pageToken);

            JsonObject json = ytApiGet(urlStr.toString());
            JsonArray items = json.getAsJsonArray("items");
            // An empty or missing items array ends paging even if a token was returned.
            if (items == null || items.isEmpty()) break;

            for (JsonElement el : items) {
                JsonObject snippet = el.getAsJsonObject().getAsJsonObject("snippet");
                String videoId = snippet.getAsJsonObject("resourceId")
                    .get("videoId").getAsString();
                String title = snippet.get("title").getAsString();
                // Пропускаем удалённые и приватные видео
                if ("Deleted video".equals(title) || "Private video".equals(title)) continue;
                // Absent channel titles become null and are passed through as the track author.
                String channel = snippet.has("videoOwnerChannelTitle")
                    ? snippet.get("videoOwnerChannelTitle").getAsString() : null;
                result.add(new YtVideo(videoId, title, channel));
            }

            // A missing token and a JSON null token both end the loop.
            pageToken = json.has("nextPageToken") && !json.get("nextPageToken").isJsonNull()
                ? json.get("nextPageToken").getAsString() : null;
            page++;
        } while (pageToken != null && page < 10); // max 500 треков

        return result;
    }

    /**
     * Performs one GET with 10-second connect and read timeouts and parses the body as a JSON
     * object. Only status 200 is accepted; any other code, including other 2xx codes, throws with
     * just the number in the message. A body that is not a JSON object makes getAsJsonObject
     * throw.
     */
    private static JsonObject ytApiGet(String urlStr) throws Exception {
        URL url = URI.create(urlStr).toURL();
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(10_000);
        conn.setRequestProperty("Accept", "application/json");
        conn.connect();

        int code = conn.getResponseCode();
        if (code != 200) {
            String errorBody = "";
            try (InputStream es = conn.getErrorStream()) {
                if (es != null)
                    errorBody = new String(es.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Тело ошибки не логируется и в исключение не попадает
            throw new RuntimeException("YouTube API error " + code);
        }

        try (InputStreamReader reader = new InputStreamReader(
                conn.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    //  Синхронизация существующей папки
    // ─────────────────────────────────────────────────────────────────────

    /**
     * Синхронизирует существующую папку с провайдером (добавляет новые треки).
     * Безопасно вызывать повторно.
     * callback: result folder (или null при ошибке), translationKey, ImportError
     */
    public static void syncFolder(PlaylistNode folder, ImportCallback callback) {
        // A null folder, a track node, or a folder without a recorded source all map to the same
        // no-source result.
        if (folder == null || !folder.isFolder() || folder.getSource() == null) {
            callback.onResult(null, "belvora.import.sync_no_source", ImportError.ERROR);
            return;
        }
        String source = folder.getSource();
        String url = folder.getSourceUrl();
        if (url == null || url.isEmpty()) {
            callback.onResult(null, "belvora.import.sync_no_source", ImportError.ERROR);
            return;
        }

        // Built on the caller's thread and used only by the SoundCloud path; syncYouTube rebuilds
        // the same set inside its task after fetching.
        Set<String> existingUrls = new HashSet<>();
        if (folder.getChildren() != null)
            for (PlaylistNode child : folder.getChildren())
                if (child.getTrackUrl() != null)
                    existingUrls.add(child.getTrackUrl());

        // Source strings must match exactly the values written by the import methods
        // ("soundcloud", "youtube").
        if ("soundcloud".equals(source))
            syncSoundCloud(folder, url, existingUrls, callback);
        else if ("youtube".equals(source))
            syncYouTube(folder, url, callback);
        else
            callback.onResult(null, "belvora.import.sync_no_source", ImportError.ERROR);
    }

    /**
     * Only adds tracks and never removes ones that have left the remote playlist. existingUrls is
     * not updated while adding, so a uri that appears twice in the search result is added twice.
     */
    private static void syncSoundCloud(PlaylistNode folder, String url,
                                        Set<String> existingUrls, ImportCallback callback) {
        MusicManager.getInstance().search(url).thenAccept(tracks -> {
            int added = 0;
            for (AudioTrack track : tracks) {
                if (!existingUrls.contains(track.getInfo().uri)) {
                    PlaylistNode tn = PlaylistNode.createTrack(
                        track.getInfo().title, track.getInfo().author,
                        track.getInfo().uri, track.getDuration());
                    folder.addChild(tn);
                    added++;
                }
            }
            // Saves even when nothing was added.
            PlaylistManager.getInstance().save();
            // With added = 3, the key is sync_added; with 0, it is sync_uptodate.
            String key = added > 0 ? "belvora.import.sync_added" : "belvora.import.sync_uptodate";
            callback.onResult(folder, key, ImportError.NONE);
        }).exceptionally(ex -> {
            BelvoRa.LOGGER.error("PlaylistImporter: ошибка sync SoundCloud", ex);
            callback.onResult(null, "belvora.import.error", ImportError.ERROR);
            return null;
        });
    }

    /**
     * Unlike importYouTube, an unparsable URL here reports the generic error key, and the folder's
     * name is not refreshed from the API.
     */
    private static void syncYouTube(PlaylistNode folder, String url, ImportCallback callback) {
        String playlistId = extractYoutubePlaylistId(url);
        if (playlistId == null) {
            callback.onResult(null, "belvora.import.error", ImportError.ERROR);
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                List<YtVideo> videos = fetchYouTubePlaylistItems(playlistId, YT_API_KEY);

                // Built after the fetch, so it reflects children present when the network call
                // returns.
                Set<String> existingUrls = new HashSet<>();
                if (folder.getChildren() != null)
                    for (PlaylistNode child : folder.getChildren())
                        if (child.getTrackUrl() != null)
                            existingUrls.add(child.getTrackUrl());

                int added = 0;
                for (YtVideo v : videos) {
                    String trackUrl = "https://www.youtube.com/watch?v=" + v.videoId;
                    if (!existingUrls.contains(trackUrl)) {
                        PlaylistNode tn = PlaylistNode.createTrack(v.title, v.channel, trackUrl, 0L);
                        folder.addChild(tn);
                        added++;
                    }
                }

                PlaylistManager.getInstance().save();
                String key = added > 0 ? "belvora.import.sync_added" : "belvora.import.sync_uptodate";
                callback.onResult(folder, key, ImportError.NONE);

            } catch (Exception e) {
                // All failures, including 404 and 403, collapse into the generic key, and the
                // exception text is not logged.
                BelvoRa.LOGGER.error("PlaylistImporter: ошибка sync YouTube");
                callback.onResult(null, "belvora.import.error", ImportError.ERROR);
            }
        });
    }

    /**
     * Returns the first list value in the URL, or null if none. Unlike detectSource, it does not
     * check for null, so a null url makes matcher throw.
     */
    public static String extractYoutubePlaylistId(String url) {
        Matcher m = YOUTUBE_PLAYLIST_PATTERN.matcher(url);
        return m.find() ? m.group(1) : null;
    }
}
