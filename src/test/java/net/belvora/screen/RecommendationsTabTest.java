/*
 * Drives the Recommendations tab with scripted search answers and counts the queries it sends.
 * With a track playing, the tab lists similar tracks from two queries, leaves the playing one out
 * and keeps the list across openings until refresh; with nothing playing, it asks for a genre. A
 * genre button loads its own list without replacing the cached similar list, and the rows play,
 * queue, favourite and open a menu.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.List;
import java.util.Map;

import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Recommendations tab at 640×360: refresh at (597, 15), genres from x 51 at y 28, rows of 28 px from y 76. */
class RecommendationsTabTest {
    private final MusicManager manager = MusicManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    /**
     * Each call opens a new screen, clicks the fourth sidebar tab (top 132) and waits for loading
     * to end.
     */
    private RecommendationsTab openRecs() throws Exception {
        client.method_1507(new BelvoRaScreen());
        exec("wait 1", "click 21 144");
        RecommendationsTab tab = field(client.field_1755, "recsTab");
        until("recommendations", 60, () -> !(boolean) field(tab, "loading"));
        return tab;
    }

    private List<String> shown(RecommendationsTab tab) {
        return ((List<AudioTrack>) field(tab, "tracks")).stream().map(t -> t.getInfo().title).toList();
    }

    @Test
    void similarTracksLeaveOutThePlayingOneAndAreCachedUntilRefresh() throws Exception {
        manager.stop();
        assertEquals("Choose a genre", field(openRecs(), "statusMessage"));

        AudioTrack song = track("Song (Live) feat. Guest", "Band", 5000, null);
        AudioTrack r1 = track("r1", 3000), r2 = track("r2", 3000), r3 = track("r3", 3000);
        // Only 'Band mix' and 'Band Song' are answered; the second is the artist with the title
        // stripped of '(Live)' and 'feat. Guest'. Merging song, r1, r2 with r2, r3 and dropping
        // the playing song and the repeated r2 leaves r1, r2, r3.
        answer(query -> Map.of("Band mix", List.of(song, r1, r2), "Band Song", List.of(r2, r3)).get(query));
        manager.playNow(song);
        int asked = QUERIES.size();
        assertEquals(List.of("r1", "r2", "r3"), shown(openRecs()));
        assertEquals(asked + 2, QUERIES.size());

        RecommendationsTab cached = openRecs();
        assertEquals(List.of("r1", "r2", "r3"), shown(cached));
        assertEquals(asked + 2, QUERIES.size(), "served from the cache");
        // Refresh skips the cache and sends both queries again, two more on top of the first load.
        exec("click 597 15");
        until("the refresh", 60, () -> QUERIES.size() == asked + 4 && !(boolean) field(cached, "loading"));
        assertEquals(3, shown(cached).size());
    }

    @Test
    void theCachedSimilarListStaysWhenTheTabShowsAGenreAfterIt() throws Exception {
        AudioTrack s1 = track("s1", 3000), p1 = track("p1", 3000);
        // s1 answers any query starting with the artist Solo, and p1 only the phonk genre query.
        answer(query -> query.equals("phonk music mix") ? List.of(p1) : query.startsWith("Solo") ? List.of(s1) : null);
        manager.playNow(track("Tune", "Solo", 5000, null));
        RecommendationsTab tab = openRecs();
        assertEquals(List.of("s1"), shown(tab));
        // x 117 at y 35 is the phonk genre button; it replaces the shown list, but a reopened tab
        // still gets the cached s1 list.
        exec("click 117 35");
        until("the genre", 60, () -> shown(tab).equals(List.of("p1")));
        assertEquals(List.of("s1"), shown(openRecs()));
    }

    @Test
    void genreButtonLoadsTheGenreAndItsRowsPlayAndToggle() throws Exception {
        AudioTrack g1 = track("g1", 3000), g2 = track("g2", 3000);
        answer(query -> query.equals("lofi hip hop chill beats") ? List.of(g1, g2) : null);
        RecommendationsTab tab = openRecs();
        exec("click 60 35");
        until("the genre", 60, () -> shown(tab).size() == 2);
        assertEquals("Lo-Fi: 2 tracks", field(tab, "statusMessage"));

        exec("click 200 86");
        assertEquals("g1", manager.getDisplayTitle());
        int queued = manager.getQueue().size();
        // On row 0 (y 76..104), x 619 queues g1 and adds it to Now Playing, and x 599 is the
        // heart.
        exec("click 619 90");
        assertEquals(queued + 1, manager.getQueue().size());
        assertTrue(SearchTab.getOrCreateNowPlayingFolder().getChildren().stream().anyMatch(n -> n.getName().equals("g1")));
        exec("click 599 90");
        assertTrue(PlaylistManager.getInstance().getRoot().getChildren().get(0).getChildren().stream()
                .anyMatch(n -> n.getName().equals("g1")), "heart on a queued track adds to the first folder");
        exec("click 200 86 1", "click 210 110");
        assertTrue(SearchTab.getOrCreateNowPlayingFolder().getChildren().stream().anyMatch(n -> n.getName().equals("g1")),
                "add to queue keeps a queued track");
        assertEquals(queued + 1, manager.getQueue().size());
        exec("click 200 114 1", "click 210 156");
        assertEquals(g2.getInfo().uri, client.field_1774.method_1460());
    }
}
