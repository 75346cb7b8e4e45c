/*
 * Holds one client-side playlist tree in memory and mirrors it to playlists.json in the loader's
 * config directory. The single instance is built on the first getInstance call, which reads the
 * file. The folder-create, remove and move methods change the tree and then rewrite the whole
 * file. Nodes edited directly reach disk only on the next save.
 */
package net.belvora.playlist;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.belvora.BelvoRa;
import net.belvora.screen.Lang;

/**
 * Менеджер плейлистов.
 * Хранит все плейлисты в JSON-файле в config/belvora/playlists.json.
 */
@Environment(EnvType.CLIENT)
public class PlaylistManager {
    /**
     * Created lazily by getInstance, so the first call does disk I/O through the constructor.
     */
    private static PlaylistManager instance;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Replaced as a whole by load, so nodes held from before a reload no longer belong to the
     * tree.
     */
    private PlaylistNode root;
    private final Path configPath;

    private PlaylistManager() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("belvora");
        configPath = configDir.resolve("playlists.json");
        load();
    }

    public static PlaylistManager getInstance() {
        if (instance == null) instance = new PlaylistManager();
        return instance;
    }

    // -----------------------------------------------------------------------
    // Доступ к дереву
    // -----------------------------------------------------------------------

    public PlaylistNode getRoot() { return root; }

    /**
     * A null parse result becomes the default tree. A read or parse error also falls back to the
     * default, but only in memory, so the file stays as it was until the next save. A missing file
     * gets the default written at once.
     */
    public void load() {
        if (Files.exists(configPath)) {
            try {
                String json = Files.readString(configPath);
                root = GSON.fromJson(json, PlaylistNode.class);
                if (root == null) root = createDefaultRoot();
                BelvoRa.LOGGER.info("Плейлисты загружены из {}", configPath);
            } catch (Exception e) {
                BelvoRa.LOGGER.error("Ошибка загрузки плейлистов", e);
                root = createDefaultRoot();
            }
        } else {
            root = createDefaultRoot();
            save();
        }
    }

    /**
     * The whole tree is written each time. I/O errors are only logged, so callers can't tell
     * whether the file changed.
     */
    public void save() {
        try {
            Files.createDirectories(configPath.getParent());
            String json = GSON.toJson(root);
            Files.writeString(configPath, json);
        } catch (IOException e) {
            BelvoRa.LOGGER.error("Ошибка сохранения плейлистов", e);
        }
    }

    // -----------------------------------------------------------------------
    // Операции над деревом
    // -----------------------------------------------------------------------

    public PlaylistNode createFolder(PlaylistNode parent, String name) {
        PlaylistNode folder = PlaylistNode.createFolder(name);
        parent.addChild(folder);
        save();
        return folder;
    }

    public boolean removeNode(PlaylistNode parent, PlaylistNode node) {
        boolean removed = parent.removeChild(node);
        if (removed) save();
        return removed;
    }

    /**
     * Removal comes before adding, so moving inside one folder sends the node to the end: with
     * children A, B, C, moving A gives B, C, A.
     */
    public void moveNode(PlaylistNode from, PlaylistNode to, PlaylistNode node) {
        from.removeChild(node);
        to.addChild(node);
        save();
    }

    /**
     * The folder names are fixed as text when created and saved that way, so they keep that
     * wording in the file afterwards.
     */
    private PlaylistNode createDefaultRoot() {
        PlaylistNode r = PlaylistNode.createFolder(Lang.get("belvora.library.root"));
        r.addChild(PlaylistNode.createFolder(Lang.get("belvora.library.favorites")));
        r.addChild(PlaylistNode.createFolder(Lang.get("belvora.library.my_playlists")));
        return r;
    }
}
