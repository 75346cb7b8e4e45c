/*
 * Boots the client with a prewritten settings.json and checks the client entry point end to end:
 * the saved volume and key binding at start, the game keys, the track-change toast and the menu
 * auto-pause. Input goes through TestHost.exec, with keys given as GLFW key codes.
 */
package net.belvora;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;
import net.belvora.screen.BelvoRaScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

class BelvoRaClientTest {
    private static final Path SETTINGS = GAME_DIR.resolve("config/belvora/settings.json");
    private final MusicManager manager = MusicManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(SETTINGS.getParent());
        // Written before boot, so the first ModSettings load sees these values; other fields keep
        // their defaults.
        Files.writeString(SETTINGS, "{\"volume\": 40, \"autoPauseInMenu\": true, \"toastDurationTicks\": 40}");
        boot();
    }

    @BeforeEach
    void reset() {
        // Closes any screen and stops playback, so each test starts with no menu and no track.
        client.method_1507(null);
        manager.stop();
    }

    @Test
    void startAppliesTheSavedVolumeAndTheOpenKeyOpensTheScreen() throws Exception {
        assertEquals(40, manager.getVolume());
        assertEquals("M", BelvoRaClient.getOpenMusicKey().method_16007().getString());
        // 77 is GLFW_KEY_M; one tick lets the binding act.
        exec("key 77", "wait 1");
        assertInstanceOf(BelvoRaScreen.class, client.field_1755);
        exec("esc");
        assertNull(client.field_1755);
    }

    @Test
    void gameKeysPlayPauseSkipAndChangeTheSavedVolume() throws Exception {
        manager.playList(List.of(track("a", 5000), track("b", 5000)), 0);
        exec("key 75", "wait 1");
        assertTrue(manager.isPaused());
        exec("key 75", "wait 1");
        assertFalse(manager.isPaused());
        // 262 and 263 are the right and left arrows, 265 and 264 are up and down.
        exec("key 262", "wait 1");
        assertEquals("b", manager.getDisplayTitle());
        exec("key 263", "wait 1");
        assertEquals("a", manager.getDisplayTitle());
        exec("key 265", "key 265", "key 264", "wait 1");
        // 40 + 10 + 10 − 10 = 50, and each press rewrote the file.
        assertEquals(50, manager.getVolume());
        assertTrue(Files.readString(SETTINGS).contains("\"volume\": 50"));
        // Restores 40 for the other tests; the file still holds 50.
        manager.setVolume(40);
    }

    @Test
    void trackChangeShowsTheToastForItsDurationUnlessTurnedOff() throws Exception {
        int sky = 0x78A7FF;
        manager.playNow(track("toast", 5000));
        ticks(12);
        // After 12 ticks the toast covers this pixel, so its red channel is darker than the sky's
        // 0x78.
        assertTrue((pixel(620, 44) >> 16) < 0x40, "the dark toast is drawn over the sky");
        // 12 + 40 = 52 ticks, past the 40-tick toastDurationTicks from settings.json.
        ticks(40);
        assertEquals(sky, pixel(620, 44), "gone after toastDurationTicks");

        ModSettings.getInstance().toastEnabled = false;
        manager.playNow(track("quiet", 5000));
        ticks(12);
        assertEquals(sky, pixel(620, 44));
        ModSettings.getInstance().toastEnabled = true;
    }

    @Test
    void gameMenuPausesTheMusicAndClosingItResumes() throws Exception {
        manager.playNow(track("menu", 5000));
        // The menu only pauses a current, unpaused track, so playback gets two ticks before the
        // menu opens.
        exec("wait 2", "menu", "wait 1");
        assertTrue(manager.isPaused());
        exec("esc", "wait 1");
        assertFalse(manager.isPaused());

        ModSettings.getInstance().autoPauseInMenu = false;
        exec("menu", "wait 1");
        assertFalse(manager.isPaused());
        exec("esc");
        // Settings are one shared instance, so changed flags are set back.
        ModSettings.getInstance().autoPauseInMenu = true;
    }
}
