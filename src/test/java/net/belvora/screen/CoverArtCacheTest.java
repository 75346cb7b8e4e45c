/*
 * Follows CoverArtCache through the life of one track's artwork. A track without an artwork URL
 * gets no texture, and the first getArt returns null while the image loads. Later calls return a
 * registered texture id, and after releaseAllTextures the texture is rebuilt from the disk copy
 * without a second download.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import net.minecraft.class_1043;
import net.minecraft.class_2960;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

class CoverArtCacheTest {
    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @Test
    void artworkIsDownloadedOnceKeptOnDiskAndCleared() throws Exception {
        CoverArtCache cache = CoverArtCache.getInstance();
        assertNull(cache.getArt(track("bare", 1000)), "no artwork, no texture");
        AudioTrack track = track("art", "Painter", 1000, base + "/cover.png");
        assertNull(cache.getArt(track), "not ready at once");
        until("the texture", 40, () -> cache.getArt(track) != null);
        class_2960 id = cache.getArt(track);
        assertInstanceOf(class_1043.class, client.method_1531().get(id));

        cache.releaseAllTextures();
        assertNull(client.method_1531().get(id));
        until("the texture again", 40, () -> cache.getArt(track) != null);
        assertEquals(1, REQUESTS.get("/cover.png").get(), "loaded again from disk, not downloaded");

        // The first clear deletes the one file cached for the cover, and the second finds none.
        assertEquals(1, cache.clearDiskCache());
        assertEquals(0, cache.clearDiskCache());
    }
}
