/*
 * Drives the Library tab of BelvoRaScreen through scripted clicks, typing and key presses. Before
 * each test the playlists file is deleted, so load gives the two default folders; lib1 and lib2
 * are added to the first, and the tab opens on a fresh screen with the player stopped and its
 * queue empty. Row 0 is not a folder: root folders start at row 1, and an expanded folder's tracks
 * follow it.
 */
package net.belvora.screen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;

/** The Library tab at 640×360: rows of 24 px from y 30, a folder's ▶ at x 594 and 🔀 at x 618. */
class LibraryTabTest {
    private static final Path FILE = GAME_DIR.resolve("config/belvora/playlists.json");
    private final MusicManager manager = MusicManager.getInstance();
    private final PlaylistManager library = PlaylistManager.getInstance();
    private PlaylistNode favorites, mine;

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @BeforeEach
    void open() throws Exception {
        manager.stop();
        manager.clearQueue();
        Files.deleteIfExists(FILE);
        library.load();
        favorites = library.getRoot().getChildren().get(0);
        mine = library.getRoot().getChildren().get(1);
        favorites.addChild(PlaylistNode.createTrack("lib1", "A", url("lib1", 3000), 3000));
        favorites.addChild(PlaylistNode.createTrack("lib2", "B", url("lib2", 3000), 3000));
        client.method_1507(new BelvoRaScreen());
        // y 75 falls in the second sidebar tab, whose top is 64.
        exec("click 21 75", "wait 1", "click 200 40", "wait 1");
    }

    private List<String> names(PlaylistNode folder) {
        return folder.getChildren().stream().map(PlaylistNode::getName).toList();
    }

    @Test
    void foldersAreCreatedRenamedAndDeletedAndBlankNamesIgnored() throws Exception {
        exec("click 597 15", "type Mix", "key 257");
        assertTrue(names(library.getRoot()).contains("Mix"));
        assertTrue(Files.readString(FILE).contains("\"Mix\""));
        int folders = library.getRoot().getChildren().size();
        exec("click 597 15", "key 257");
        assertEquals(folders, library.getRoot().getChildren().size(), "a blank name adds nothing");

        // Row 1 + the index of Mix, 8 px into the row: as the third root child, Mix gives 30 + 24
        // × 3 + 8 = 110.
        int row = 30 + 24 * (1 + names(library.getRoot()).indexOf("Mix")) + 8;
        // Right-click the row (the trailing 1), take the entry 5 px lower and type 2, which is
        // added to the current name to give Mix2.
        exec("wait 1", "click 200 " + row + " 1", "wait 1", "click 205 " + (row + 5), "type 2", "key 257");
        assertTrue(names(library.getRoot()).contains("Mix2"));
        // The entry 25 px below the click deletes the folder.
        exec("wait 1", "click 200 " + row + " 1", "wait 1", "click 205 " + (row + 25));
        assertFalse(names(library.getRoot()).contains("Mix2"));
        assertFalse(Files.readString(FILE).contains("Mix2"));
    }

    @Test
    void tracksPlayTheirFolderAndAreMovedOrDeleted() throws Exception {
        // The first click expands Favorites on row 1, which puts lib1 on row 2 and lib2 on row 3
        // (y 102..126); playing lib2 queues the folder from there, with lib1 after it.
        exec("click 200 60", "wait 1", "click 200 110");
        until("lib2 playing", 60, () -> manager.getCurrentTrack() != null
                && manager.getCurrentTrack().getInfo().uri.equals(url("lib2", 3000)));
        until("lib1 queued", 60, () -> manager.getQueue().size() == 2);

        manager.stop();
        exec("click 594 62");
        until("the folder played from its first track", 60, () -> manager.getQueue().size() == 2
                && manager.getQueue().get(0).getInfo().uri.equals(url("lib1", 3000)));

        // Right-click lib1 on row 2, open the move entry and pick the second root folder from the
        // list at (285, 128).
        exec("click 200 86 1", "wait 1", "click 205 110", "wait 1", "click 285 128");
        assertEquals(List.of("lib2"), names(favorites));
        assertEquals(List.of("lib1"), names(mine));
        assertTrue(Files.readString(FILE).contains("lib1"));

        // lib2 has moved up to row 2; the entry 4 px below the click deletes it.
        exec("wait 1", "click 200 86 1", "wait 1", "click 205 90");
        assertTrue(favorites.getChildren().isEmpty());
    }

    @Test
    void aFolderIsQueuedInItsOrderFromTheClickedTrack() throws Exception {
        for (String name : List.of("one", "two", "three")) mine.addChild(PlaylistNode.createTrack(name, "C", "scsearch:lib " + name, 3000));
        answer(query -> {
            if (!query.startsWith("lib ")) return null;
            // Holding 'three' back for half a second checks that the queue keeps folder order even
            // when a later track resolves last.
            if (query.equals("lib three")) LockSupport.parkNanos(500_000_000L);
            return List.of(track(query.substring(4), 3000));
        });
        // Expand the second root folder on row 2; row 4 is then 'two', and the queue starts there
        // and wraps: two, three, one.
        exec("click 200 86", "wait 1", "click 200 134");
        until("the folder queued", 60, () -> manager.getQueue().size() == 3);
        assertEquals(List.of("two", "three", "one"), manager.getQueue().stream().map(t -> t.getInfo().title).toList());
        manager.playNext();
        assertEquals("three", manager.getDisplayTitle());
    }

    @Test
    void shufflePlaysEveryTrackOfTheFolder() throws Exception {
        exec("click 618 62");
        until("both tracks in the queue", 60, () -> manager.getQueue().size() == 2);
        assertNotEquals(manager.getQueue().get(0).getInfo().uri, manager.getQueue().get(1).getInfo().uri);
    }

    @Test
    void importOfAnUnknownLinkShowsWhy() throws Exception {
        LibraryTab tab = field(client.field_1755, "libraryTab");
        exec("click 528 15", "type https://example.com/list", "click 528 15");
        assertFalse((boolean) field(tab, "importingPlaylist"), "the import button closes the field");
        assertNull(field(tab, "importStatus"), "and starts no import");
        exec("click 528 15", "type https://example.com/list", "key 257");
        until("the import status", 20, () -> "Unknown playlist link".equals(field(tab, "importStatus")));
    }
}
