/*
 * Holds the client's toast, volume and auto-pause options as one lazily loaded instance, which
 * Gson reads from and writes back to settings.json in the Fabric config directory as
 * pretty-printed JSON. Callers change the public fields directly, and nothing reaches disk until
 * save is called.
 */
package net.belvora.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.belvora.BelvoRa;

/**
 * Настройки мода в config/belvora/settings.json.
 */
@Environment(EnvType.CLIENT)
public class ModSettings {
    /**
     * Pretty printing puts a space after each colon, the form BelvoRaClientTest searches for
     * ("volume": 50).
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ModSettings instance;

    public boolean toastEnabled = true;
    /** Длительность тоста в тиках (слайдер 20–200). */
    public int toastDurationTicks = 100;
    /** Громкость 0–100, как в MusicManager. */
    public int volume = 100;
    public boolean autoPauseInMenu = false;

    public static ModSettings getInstance() {
        // Not synchronized; the first call loads from disk, and later calls return that same
        // object.
        if (instance == null) instance = load();
        return instance;
    }

    private static Path configPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("belvora").resolve("settings.json");
    }

    /** Читает файл; при его отсутствии или ошибке — настройки по умолчанию. */
    static ModSettings load() {
        Path path = configPath();
        if (Files.exists(path)) {
            try {
                // Fields missing from the JSON keep their initial values, because Gson uses the
                // no-argument constructor. An empty file makes fromJson return null, which falls
                // through to the defaults.
                ModSettings settings = GSON.fromJson(Files.readString(path), ModSettings.class);
                if (settings != null) return settings;
            } catch (Exception e) {
                BelvoRa.LOGGER.error("Ошибка загрузки настроек", e);
            }
        }
        return new ModSettings();
    }

    public void save() {
        Path path = configPath();
        try {
            // The belvora folder may not exist on the first save. A failed write is only logged,
            // so the in-memory values can be newer than the file.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(this));
        } catch (IOException e) {
            BelvoRa.LOGGER.error("Ошибка сохранения настроек", e);
        }
    }
}
