/*
 * Drives PlaylistImporter against a local YouTube API stub that serves the playlists in
 * youtube.json, with its address passed in through the belvora.youtube.api property. run turns the
 * ImportCallback into a blocking wait of at most ten seconds and keeps only the folder and the
 * message key. One test imports a 120-video list and then syncs it after the file grows; the other
 * asks for an unknown list id.
 */
package net.belvora.playlist;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.youtube.YoutubeApiServer;

import static org.junit.jupiter.api.Assertions.*;

class YoutubeImportTest {
    private static Path dir, playlists;

    private record Result(PlaylistNode folder, String key) {}

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("belvora-youtube");
        System.setProperty("fabric.gameDir", dir.toString());
        playlists = dir.resolve("youtube.json");
        writeVideos(120);
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        int port = YoutubeApiServer.start(0, playlists).getAddress().getPort();
        System.setProperty("belvora.youtube.api", "http://127.0.0.1:" + port);
    }

    private static void writeVideos(int count) throws Exception {
        JsonArray videos = new JsonArray();
        for (int i = 0; i < count; i++) {
            JsonObject video = new JsonObject();
            video.addProperty("videoId", "vid" + i);
            // Video 7 carries the title the importer skips, so n videos give n − 1 tracks.
            video.addProperty("title", i == 7 ? "Deleted video" : "Song " + i);
            video.addProperty("channel", "Channel");
            videos.add(video);
        }
        JsonObject playlist = new JsonObject();
        playlist.addProperty("title", "Big list");
        playlist.add("videos", videos);
        JsonObject all = new JsonObject();
        all.add("PLbig", playlist);
        Files.writeString(playlists, all.toString());
    }

    private static Result run(Consumer<PlaylistImporter.ImportCallback> call) throws Exception {
        CompletableFuture<Result> result = new CompletableFuture<>();
        call.accept((folder, key, error) -> result.complete(new Result(folder, key)));
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    void importReadsEveryPageSkipsDeletedVideosAndSyncAddsOnlyNewOnes() throws Exception {
        Result imported = run(cb -> PlaylistImporter.importPlaylist("https://www.youtube.com/playlist?list=PLbig", cb));
        assertEquals("belvora.import.success", imported.key());
        PlaylistNode folder = imported.folder();
        assertEquals("Big list", folder.getName());
        // 120 − 1 = 119 tracks; vid119 at index 118 shows that every page was read in playlist
        // order.
        assertEquals(119, folder.getChildren().size());
        assertEquals("https://www.youtube.com/watch?v=vid119", folder.getChildren().get(118).getTrackUrl());
        assertTrue(PlaylistManager.getInstance().getRoot().getChildren().contains(folder));
        String saved = Files.readString(dir.resolve("config/belvora/playlists.json"));
        assertTrue(saved.contains("Big list") && saved.contains("vid119") && !saved.contains("Deleted video"));

        // The stub serves the rewritten file, so a sync sees vid120..vid124 as new: 119 + 5 = 124,
        // and the known videos are not added twice.
        writeVideos(125);
        assertEquals("belvora.import.sync_added", run(cb -> PlaylistImporter.syncFolder(folder, cb)).key());
        assertEquals(124, folder.getChildren().size());
        // A second sync against the same file finds nothing to add.
        assertEquals("belvora.import.sync_uptodate", run(cb -> PlaylistImporter.syncFolder(folder, cb)).key());
        assertEquals(124, folder.getChildren().size());
    }

    @Test
    void anUnknownPlaylistIsNotFound() throws Exception {
        Result result = run(cb -> PlaylistImporter.importPlaylist("https://www.youtube.com/playlist?list=PLnone", cb));
        assertEquals("belvora.import.youtube_not_found", result.key());
        assertNull(result.folder());
    }
}
