/*
 * Checks that ModSettings.load reads back what save wrote under the directory named by
 * fabric.gameDir, with untouched fields keeping their defaults, and that a truncated settings file
 * makes load return the defaults.
 */
package net.belvora.config;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ModSettingsTest {
    @Test
    void aSavedChangeIsReadBackAndABrokenFileGivesTheDefaults() throws Exception {
        Path dir = Files.createTempDirectory("belvora-settings");
        // The property is set before the first load, so the settings file is written inside the
        // temporary directory.
        System.setProperty("fabric.gameDir", dir.toString());
        ModSettings settings = ModSettings.load();
        settings.volume = 30;
        settings.autoPauseInMenu = true;
        settings.save();

        ModSettings again = ModSettings.load();
        assertEquals(30, again.volume);
        assertTrue(again.autoPauseInMenu);
        assertTrue(again.toastEnabled);
        assertEquals(100, again.toastDurationTicks);

        Files.writeString(dir.resolve("config/belvora/settings.json"), "{ \"volume\": ");
        ModSettings defaults = ModSettings.load();
        assertEquals(100, defaults.volume);
        assertFalse(defaults.autoPauseInMenu);
    }
}
