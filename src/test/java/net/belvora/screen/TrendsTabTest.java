/*
 * Checks the Trends tab against search answers that the test host fakes: a failed load, three
 * queries merged without repeats, caching and refresh, and what row clicks, row buttons and the
 * context menu do to the queue, the playlists and the clipboard. The tab's loading and tracks
 * fields are read reflectively and polled with until.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.List;
import java.util.Map;

import net.belvora.audio.MusicManager;
import net.belvora.audio.SearchCache;
import net.belvora.playlist.PlaylistManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Trends tab at 640×360: refresh at (597, 15), rows of 28 px from y 42. */
class TrendsTabTest {
    private final MusicManager manager = MusicManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    private List<String> shown(TrendsTab tab) {
        return ((List<AudioTrack>) field(tab, "tracks")).stream().map(t -> t.getInfo().title).toList();
    }

    private TrendsTab openTrends() throws Exception {
        client.method_1507(new BelvoRaScreen());
        exec("wait 1", "click 21 110");
        return field(client.field_1755, "trendsTab");
    }

    @Test
    void threeQueriesMergeWithoutDuplicateLinksAreCachedAndRefreshed() throws Exception {
        // Every query answers null so the load fails, and the cached trends are dropped so that
        // the tab really queries.
        answer(query -> null);
        SearchCache.getInstance().invalidate("trends_global");
        TrendsTab failing = openTrends();
        until("the failure", 100, () -> !(boolean) field(failing, "loading"));
        assertEquals("Could not load trends", field(failing, "statusMessage"));

        AudioTrack a = track("t1", 3000), b = track("t2", 3000), c = track("t3", 3000), d = track("t4", 3000);
        // First occurrences win: [t1, t2] + [t2, t3] + [t3, t4, t1] gives t1, t2, t3, t4.
        answer(query -> Map.of("top hits 2026", List.of(a, b), "trending music", List.of(b, c),
                "popular songs", List.of(c, d, a)).get(query));
        // Counting from here checks that this load makes three searches and that the cached
        // opening makes none.
        int asked = QUERIES.size();
        TrendsTab tab = openTrends();
        until("the merged list", 60, () -> !(boolean) field(tab, "loading"));
        assertEquals(List.of("t1", "t2", "t3", "t4"), shown(tab));
        assertEquals(asked + 3, QUERIES.size());

        TrendsTab cached = openTrends();
        assertEquals(List.of("t1", "t2", "t3", "t4"), shown(cached));
        assertEquals(asked + 3, QUERIES.size(), "the cache answers a second opening");

        exec("click 597 15");
        until("the refresh", 60, () -> QUERIES.size() == asked + 6 && !(boolean) field(cached, "loading"));
        assertEquals(4, shown(cached).size());
    }

    @Test
    void rowsPlayTheListAndTheirButtonsAndMenuWork() throws Exception {
        AudioTrack a = track("r1", 3000), b = track("r2", 3000), c = track("r3", 3000);
        answer(query -> List.of(a, b, c));
        client.method_1507(new BelvoRaScreen());
        // Refreshing at once keeps the list from coming out of a cache that the other test filled.
        exec("wait 1", "click 21 110", "click 597 15");
        TrendsTab tab = field(client.field_1755, "trendsTab");
        until("trends", 60, () -> !(boolean) field(tab, "loading"));

        // Rows are 28 px tall from y 42, so y 80 falls in row 1, which is r2; playing it queues
        // all three tracks.
        exec("click 200 80");
        assertEquals("r2", manager.getDisplayTitle());
        assertEquals(3, manager.getQueue().size());

        // In row 0 the button at x 619 adds r1 to the Now Playing folder and to the queue; its
        // second click below takes r1 out of the queue again.
        exec("click 619 56");
        assertTrue(SearchTab.getOrCreateNowPlayingFolder().getChildren().stream().anyMatch(n -> n.getName().equals("r1")));
        assertEquals(4, manager.getQueue().size());
        exec("click 599 56");
        assertTrue(PlaylistManager.getInstance().getRoot().getChildren().get(0).getChildren().stream()
                .anyMatch(n -> n.getName().equals("r1")), "heart on a queued track adds to the first folder");
        exec("click 619 56");
        assertEquals(3, manager.getQueue().size(), "taken out of the player's queue too");

        // A click with button 1 on row 2 (y 98 to 125) opens the menu. Its entry at y 118 is play
        // next, and the entry at y 154 copies the track's link.
        exec("click 200 112 1", "click 210 118");
        assertEquals("r3", manager.getQueue().get(2).getInfo().title, "play next lands after the current");
        exec("click 200 112 1", "click 210 154");
        assertEquals(c.getInfo().uri, client.field_1774.method_1460());
    }
}
