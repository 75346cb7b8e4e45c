/*
 * Runs the simple MusicScreen through a link search, play on a second click of the result, and its
 * control row, checking the shared MusicManager after each step.
 */
package net.belvora.screen;

import java.util.List;

import net.belvora.audio.MusicManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The simple player screen at 640×360: field at y 30, results of 16 px from y 68, controls at y 315. */
class MusicScreenTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @Test
    void searchSecondClickPlaysAndControlsWork() throws Exception {
        MusicManager manager = MusicManager.getInstance();
        MusicScreen screen = new MusicScreen();
        client.method_1507(screen);
        String link = url("simple", 4000);
        exec("click 250 40", "type " + link, "key 257");
        until("the result", 60, () -> ((List<?>) field(screen, "searchResults")).size() == 1);
        // Row 0 spans y 68..84, so y 75 hits the single result.
        exec("click 300 75");
        assertNull(manager.getCurrentTrack(), "the first click selects");
        exec("click 300 75");
        assertEquals(link, manager.getCurrentTrack().getInfo().uri);

        // At y 325, x 290 toggles pause, x 395 and x 430 lower and raise the volume by 10, and x
        // 325 stops playback.
        exec("click 290 325");
        assertTrue(manager.isPaused());
        exec("click 290 325");
        assertFalse(manager.isPaused());
        int volume = manager.getVolume();
        exec("click 395 325");
        assertEquals(volume - 10, manager.getVolume());
        exec("click 430 325");
        assertEquals(volume, manager.getVolume());
        exec("click 325 325");
        assertNull(manager.getCurrentTrack());
    }
}
