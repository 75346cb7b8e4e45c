/*
 * Drives the settings screen with scripted clicks, scrolls and key presses on the test host, and
 * checks that each control changes the live values and the saved settings.json or options.txt.
 * Each test opens a new BelvoRaScreen and clicks (21, 285) to reach SettingsScreen.
 */
package net.belvora.screen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.belvora.BelvoRaClient;
import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The settings panel at 640×360: rows from x 176 to 464, switches at x 452, key buttons at x 434. */
class SettingsScreenTest {
    private static final Path COVERS = GAME_DIR.resolve("config/belvora/covers");
    private final ModSettings settings = ModSettings.getInstance();

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(COVERS);
        // The two files, a and b, are what make the expected message read Deleted 2 covers.
        Files.writeString(COVERS.resolve("a"), "x");
        Files.writeString(COVERS.resolve("b"), "x");
        boot();
    }

    @BeforeEach
    void open() throws Exception {
        client.method_1507(new BelvoRaScreen());
        exec("wait 1", "click 21 285", "wait 1");
        assertInstanceOf(SettingsScreen.class, client.field_1755);
    }

    @Test
    void switchesSlidersAndButtonsChangeAndSaveTheSettings() throws Exception {
        Path file = GAME_DIR.resolve("config/belvora/settings.json");
        // The toast switch starts on, and settings.json already holds the new value right after
        // the click.
        exec("click 452 73");
        assertFalse(settings.toastEnabled);
        assertTrue(Files.readString(file).contains("\"toastEnabled\": false"));
        // The second click turns the switch back on, and the middle of the duration slider gives
        // 110 ticks.
        exec("click 452 73", "click 320 105");
        assertTrue(settings.toastEnabled);
        assertEquals(110, settings.toastDurationTicks);
        // x 248 on the volume slider gives 25, and the same value reaches the music manager.
        exec("click 248 155");
        assertEquals(25, settings.volume);
        assertEquals(25, MusicManager.getInstance().getVolume());
        exec("click 452 173");
        assertTrue(settings.autoPauseInMenu);
        assertTrue(Files.readString(file).contains("\"autoPauseInMenu\": true"));

        exec("click 320 199");
        assertTrue(MusicManager.getInstance().getAudioHandler().getSoundStream().isInitialized(), "audio reconnected");
        // The count of deleted covers is read from the screen's private cacheMessage field, and
        // the covers folder must end up empty.
        exec("click 320 223");
        assertEquals("Deleted 2 covers", field(client.field_1755, "cacheMessage"));
        try (var left = Files.list(COVERS)) {
            assertEquals(0, left.count());
        }
    }

    @Test
    void keysAreReboundEscUnbindsAndBackReturns() throws Exception {
        // GLFW code 74 is J, and options.txt stores the code rather than the name.
        exec("click 434 258", "key 74");
        assertEquals("J", BelvoRaClient.getOpenMusicKey().method_16007().getString());
        assertTrue(Files.readString(GAME_DIR.resolve("options.txt")).contains("key_key.belvora.open:74"));
        // 256 is GLFW Escape; on a key button it unbinds the key rather than closing the screen.
        exec("click 434 280", "key 256");
        assertTrue(BelvoRaClient.getPlayPauseKey().method_1415());
        assertInstanceOf(SettingsScreen.class, client.field_1755, "Esc only unbound the key");

        exec("scroll 320 200 -10", "click 320 320");
        assertInstanceOf(BelvoRaScreen.class, client.field_1755);
        // With no screen open, pressing J must open BelvoRaScreen, so the rebind also reached the
        // game's key lookup.
        exec("esc", "key 74", "wait 1");
        assertInstanceOf(BelvoRaScreen.class, client.field_1755, "the new key opens the screen in game");
    }
}
