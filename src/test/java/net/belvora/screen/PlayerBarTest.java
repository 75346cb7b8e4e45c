/*
 * Checks the player bar of BelvoRaScreen through clicks and drags: play and pause, skip back and
 * forward, shuffle and repeat, and the queue and heart toggles. It also checks seeking, a volume
 * drag saved to settings.json, and cover art drawn under the spectrum bars. Each test opens a
 * fresh screen first.
 */
package net.belvora.screen;

import java.nio.file.Files;
import java.util.List;

import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The player bar at the foot of the 640×360 screen: buttons at y 324, seek bar x 228..412 at y 340, volume x 540..610. */
class PlayerBarTest {
    private final MusicManager manager = MusicManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @BeforeEach
    void open() throws Exception {
        client.method_1507(new BelvoRaScreen());
        exec("wait 1");
    }

    @Test
    void buttonsPlayPauseSkipShuffleRepeatQueueAndHeart() throws Exception {
        manager.playList(List.of(track("p1", 4000), track("p2", 4000)), 0);
        exec("click 322 324");
        assertTrue(manager.isPaused());
        exec("click 322 324");
        assertFalse(manager.isPaused());
        // x 354 skips forward to p2, and x 290 goes back to p1.
        exec("click 354 324");
        assertEquals("p2", manager.getDisplayTitle());
        exec("click 290 324");
        assertEquals("p1", manager.getDisplayTitle());
        exec("click 260 324", "click 384 324");
        assertTrue(manager.isShuffleEnabled() && manager.isRepeatEnabled());
        exec("click 260 324", "click 384 324");
        assertFalse(manager.isShuffleEnabled() || manager.isRepeatEnabled());

        // x 230 toggles the playing track in the Now Playing folder, which also queues it: 2
        // tracks become 3, and the later click at the same spot takes it out again.
        exec("click 230 324");
        assertTrue(SearchTab.getOrCreateNowPlayingFolder().getChildren().stream().anyMatch(n -> n.getName().equals("p1")));
        assertEquals(3, manager.getQueue().size());
        exec("click 414 324");
        assertTrue(PlaylistManager.getInstance().getRoot().getChildren().get(0).getChildren().stream()
                .anyMatch(n -> n.getName().equals("p1")), "the heart on a queued track adds it to the first folder");
        exec("click 230 324");
        assertEquals(2, manager.getQueue().size(), "taken out of the player's queue too");
    }

    @Test
    void draggingSeeksAndSetsTheSavedVolume() throws Exception {
        manager.playNow(track("seek", 20000));
        until("playing", 40, () -> manager.getPlaybackPosition() > 0);
        // The bar is 412 − 228 = 184 px wide; releasing at 320 is 92 / 184 = 0.5, about 10000 ms
        // of the 20000 ms track, and the range allows for play during the wait.
        exec("press 250 340", "drag 320 340", "release 320 340");
        exec("wait 10");
        long position = manager.getPlaybackPosition();
        assertTrue(position > 9000 && position < 11500, "seeked to the middle: " + position);

        // The slider is 70 px wide; releasing at 596 is 56 / 70 = 0.8, volume 80, which is written
        // straight to the settings file.
        exec("press 560 330", "drag 596 330", "release 596 330");
        assertEquals(80, manager.getVolume());
        assertTrue(Files.readString(GAME_DIR.resolve("config/belvora/settings.json")).contains("\"volume\": 80"));
    }

    @Test
    void coverArtIsDrawnWithSpectrumBars() throws Exception {
        manager.playNow(track("Cover", "Painter", 5000, base + "/cover.png"));
        until("the cover texture", 40, () -> CoverArtCache.getInstance().getArt(manager.getCurrentTrack()) != null);
        int cover = pixel(15, 330);
        assertTrue((cover >> 16) > 0xC0 && (cover & 0xFFFF) < 0x4040, "the red cover shows between the bars");
        until("a green bar drawn over it", 40, () -> pixel(13, 341) != cover);
    }
}
