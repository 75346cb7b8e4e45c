/*
 * Opens BelvoRaScreen while a track with cover art plays. It clicks each sidebar tab and checks
 * that only that tab's green indicator pixel is lit, then opens settings from the gear at y 285
 * and backs out with escape. Finally it leaves the screen and checks that the cover texture was
 * freed.
 */
package net.belvora.screen;

import net.belvora.audio.MusicManager;
import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

class BelvoRaScreenTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @Test
    void sidebarSwitchesTabsGearOpensSettingsAndClosingReleasesCovers() throws Exception {
        MusicManager manager = MusicManager.getInstance();
        manager.playNow(track("Cover", "Painter", 5000, base + "/cover.png"));
        client.method_1507(new BelvoRaScreen());
        until("the cover texture", 40, () -> CoverArtCache.getInstance().getArt(manager.getCurrentTrack()) != null);
        class_2960 cover = CoverArtCache.getInstance().getArt(manager.getCurrentTrack());

        // Tab tops in pixels: each tab is clicked at x 21, 15 px below its top, and its indicator
        // is sampled at x 1, 10 px below.
        int[] tabTops = {30, 64, 98, 132};
        for (int active : tabTops) {
            exec("click 21 " + (active + 15), "wait 1");
            for (int top : tabTops) {
                assertEquals(top == active, pixel(1, top + 10) == 0x1DB954, "indicator of the tab at y " + top);
            }
        }

        exec("click 21 285");
        assertInstanceOf(SettingsScreen.class, client.field_1755);
        exec("esc");
        assertInstanceOf(BelvoRaScreen.class, client.field_1755);
        exec("wait 2", "esc");
        assertNull(client.field_1755);
        assertNull(client.method_1531().get(cover), "the cover texture is released");
    }
}
