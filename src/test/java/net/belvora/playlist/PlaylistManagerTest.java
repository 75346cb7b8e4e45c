/*
 * Exercises PlaylistManager in a temporary game directory. The first getInstance writes a default
 * tree to playlists.json, and folder creation and a move are saved. Load builds a new tree from
 * the file, and a malformed file gives the default tree in memory while the file is left as it
 * was.
 */
package net.belvora.playlist;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PlaylistManagerTest {
    @Test
    void theTreeSurvivesTheFileAndABrokenFileIsLeftAlone() throws Exception {
        Path dir = Files.createTempDirectory("belvora-playlists");
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config/belvora/playlists.json");
        PlaylistManager library = PlaylistManager.getInstance();
        assertTrue(Files.exists(file), "the first run writes the default tree");
        PlaylistNode root = library.getRoot();
        PlaylistNode favorites = root.getChildren().get(0);
        PlaylistNode mix = library.createFolder(root, "Mix");
        PlaylistNode inner = library.createFolder(mix, "Inner");
        PlaylistNode track = PlaylistNode.createTrack("t1", "A", "http://x/1", 1000);
        favorites.addChild(track);
        inner.addChild(PlaylistNode.createTrack("t2", "B", "http://x/2", 2000));
        library.moveNode(favorites, mix, track);

        library.load();
        PlaylistNode loaded = library.getRoot();
        assertNotSame(root, loaded);
        // Depth-first over the loaded tree: Mix holds Inner, with t2, before the moved t1, and
        // Favorites is now empty, so t2 comes first.
        assertEquals(List.of("t2", "t1"), loaded.collectTracks().stream().map(PlaylistNode::getName).toList(),
                "tracks in depth-first order");
        assertEquals(5, loaded.collectFolders().size());
        PlaylistNode loadedMix = loaded.findById(mix.getId());
        // Index 1 of Mix is the loaded copy of t1, after Inner; the old track object belongs to
        // the previous tree, so it is not a child of loadedMix.
        assertTrue(library.removeNode(loadedMix, loadedMix.getChildren().get(1)));
        assertFalse(library.removeNode(loadedMix, track), "only nodes of that folder are removed");

        Files.writeString(file, "[broken");
        library.load();
        assertEquals(2, library.getRoot().getChildren().size(), "defaults in memory");
        assertEquals("[broken", Files.readString(file), "the broken file stays as it was");
    }
}
