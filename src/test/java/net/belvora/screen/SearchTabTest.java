/*
 * Tests the Search tab of BelvoRaScreen against scripted answers: twelve rock tracks for 'rock'
 * and for 'popular music 2026', and one track, solo, for 'Artist rock2'. search types a query,
 * submits it with a key press and waits for the expected number of results. The tests cover link
 * and text searches, author clicks, a search error, the heart and queue toggles and where
 * favourites land, the right-click menu, and suggestions with scrolling.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Search tab at 640×360: rows of 28 px from y 70, heart at x 599, queue at x 619. */
class SearchTabTest {
    /**
     * Static, so the answer set up once in start and every test share the same track objects and
     * URIs.
     */
    private static final List<AudioTrack> ROCK = new ArrayList<>();
    private final MusicManager manager = MusicManager.getInstance();
    private SearchTab tab;

    @BeforeAll
    static void start() throws Exception {
        boot();
        for (int i = 1; i <= 12; i++) ROCK.add(track("rock" + i, 3000));
        AudioTrack byAuthor = track("solo", 3000);
        answer(query -> Map.of("rock", ROCK, "popular music 2026", ROCK, "Artist rock2", List.of(byAuthor)).get(query));
    }

    @BeforeEach
    void open() throws Exception {
        manager.stop();
        manager.clearQueue();
        client.method_1507(new BelvoRaScreen());
        tab = field(client.field_1755, "searchTab");
    }

    private List<AudioTrack> results() {
        return field(tab, "results");
    }

    private void search(String query, int expected) throws Exception {
        exec("click 100 40", "type " + query, "key 257");
        until(expected + " results", 60, () -> results().size() == expected);
    }

    @Test
    void linkAndTextSearchShowResultsAndARowPlaysTheListFromThere() throws Exception {
        String link = url("linked", 2000);
        search(link, 1);
        assertEquals(link, results().get(0).getInfo().uri);
        exec("click 200 80");
        assertEquals(link, manager.getCurrentTrack().getInfo().uri);

        for (int i = 0; i < link.length(); i++) exec("key 259");
        // The click at (610, 35) submits the query in place of the key press.
        exec("type rock", "click 610 35");
        until("rock results", 60, () -> results().size() == 12);
        // Row (136 − 70) / 28 = 2 is rock3; playing it queues the whole list of 12.
        exec("click 200 136");
        assertEquals("rock3", manager.getDisplayTitle());
        assertEquals(12, manager.getQueue().size());
    }

    @Test
    void authorClickSearchesTheAuthorAndAnUnreachableSourceShowsTheError() throws Exception {
        search("rock", 12);
        // (62, 115) is on row 1, rock2; its author click must send 'Artist rock2', the one query
        // that returns solo.
        exec("click 62 115");
        until("the author's tracks", 60, () -> results().size() == 1);
        assertEquals("solo", results().get(0).getInfo().title);

        exec("click 100 40");
        for (int i = 0; i < 20; i++) exec("key 259");
        exec("type unreachable", "key 257");
        until("the error", 100, () -> ((String) field(tab, "statusMessage")).startsWith("Search error:"));
        assertTrue(results().isEmpty());
    }

    @Test
    void heartTogglesTheFavouriteAndPlusTogglesTheNowPlayingQueue() throws Exception {
        search("rock", 12);
        String uri = ROCK.get(0).getInfo().uri;
        PlaylistNode favorites = PlaylistManager.getInstance().getRoot().getChildren().get(0);
        // The heart on row 0 appends rock1 to the first root folder and saves it; a second click
        // takes it out.
        exec("click 599 84");
        assertEquals(uri, favorites.getChildren().get(favorites.getChildren().size() - 1).getTrackUrl());
        assertTrue(Files.readString(GAME_DIR.resolve("config/belvora/playlists.json")).contains("/rock1.wav"));
        exec("click 599 84");
        assertTrue(favorites.getChildren().stream().noneMatch(n -> uri.equals(n.getTrackUrl())));

        PlaylistNode nowPlaying = SearchTab.getOrCreateNowPlayingFolder();
        int queued = manager.getQueue().size();
        // x 619 toggles the track in the Now Playing folder and in the player's queue together.
        exec("click 619 84");
        assertTrue(nowPlaying.getChildren().stream().anyMatch(n -> uri.equals(n.getTrackUrl())));
        assertEquals(queued + 1, manager.getQueue().size());
        exec("click 619 84");
        assertTrue(nowPlaying.getChildren().stream().noneMatch(n -> uri.equals(n.getTrackUrl())));
        assertEquals(queued, manager.getQueue().size(), "removing it takes it out of the player's queue too");
    }

    @Test
    void aFavouriteGoesToTheFirstFolderNeverIntoATrackOrTheQueueFolder() throws Exception {
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        List<PlaylistNode> folders = new ArrayList<>(root.getChildren());
        // With the root emptied, the first + creates Now Playing as a root child; the hearts on
        // rock2 and rock3 are then added at root, not into Now Playing or into the first track.
        root.getChildren().clear();
        search("rock", 12);
        exec("click 619 84", "click 599 112", "click 599 140");
        assertEquals(List.of("\u25B6 Now Playing", "rock2", "rock3"), root.getChildren().stream().map(PlaylistNode::getName).toList());
        root.getChildren().clear();
        // Puts the default folders back, since the library is shared with the other tests.
        root.getChildren().addAll(folders);
    }

    @Test
    void heartOnAQueuedTrackMakesItAFavouriteAndLeavesItQueued() throws Exception {
        search("rock", 12);
        String uri = ROCK.get(3).getInfo().uri;
        // Row 3 (y 168) is rock4, which is queued first and then given a heart.
        exec("click 619 168", "click 599 168");
        assertTrue(PlaylistManager.getInstance().getRoot().getChildren().get(0).getChildren().stream()
                .anyMatch(n -> uri.equals(n.getTrackUrl())));
        assertTrue(SearchTab.getOrCreateNowPlayingFolder().getChildren().stream().anyMatch(n -> uri.equals(n.getTrackUrl())));
    }

    @Test
    void rightClickMenuPlaysNextQueuesAndCopiesTheLink() throws Exception {
        search("rock", 12);
        exec("click 200 80");
        // Right-click row 1 and take the entry 6 px lower, play next: rock2 goes to queue index 1,
        // straight after the playing rock1.
        exec("click 200 112 1", "click 210 118");
        assertEquals("rock2", manager.getQueue().get(1).getInfo().title, "play next goes right after the current");
        // On row 2, the entry 24 px lower adds rock3 at the end of the queue, and the one 36 px
        // lower copies its link.
        exec("click 200 140 1", "click 210 164");
        assertEquals("rock3", manager.getQueue().get(manager.getQueue().size() - 1).getInfo().title);
        exec("click 200 140 1", "click 210 176");
        assertEquals(ROCK.get(2).getInfo().uri, client.field_1774.method_1460());
        exec("click 200 140 1", "click 5 5");
        assertFalse(tab.isCtxOpen(), "a click outside closes the menu");
    }

    @Test
    void suggestionsFillTheFirstOpenAndTheListScrolls() throws Exception {
        until("suggestions", 60, () -> ((List<?>) field(tab, "suggestions")).size() == 10);
        // Each scroll of −1 moves the offset one row down and +1 moves it one row back: 0 → 1 → 2
        // → 1.
        exec("scroll 300 150 -1", "scroll 300 150 -1");
        assertEquals(2, (int) field(tab, "scrollOffset"));
        exec("scroll 300 150 1");
        assertEquals(1, (int) field(tab, "scrollOffset"));
    }
}
