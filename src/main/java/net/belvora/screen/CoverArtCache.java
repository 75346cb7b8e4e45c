/*
 * Turns a track's artwork URL into a registered texture id without blocking the caller. The first
 * getArt for a URL starts a background load: it downloads the file once into covers, decodes it,
 * copies its pixels into a class_1011 and registers that on the client thread. After that, getArt
 * returns the id. textures and requested are concurrent because the worker thread, the client
 * thread and getArt callers all touch them.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.belvora.BelvoRa;

/**
 * Обложки треков: скачиваются один раз в фоне в дисковый кэш config/belvora/covers,
 * становятся текстурами и рисуются по их идентификатору.
 */
@Environment(EnvType.CLIENT)
public class CoverArtCache {
    private static final CoverArtCache INSTANCE = new CoverArtCache();

    public static CoverArtCache getInstance() {
        return INSTANCE;
    }

    private final Path cacheDir = FabricLoader.getInstance().getConfigDir().resolve("belvora").resolve("covers");
    /** Зарегистрированные текстуры по URL обложки. */
    private final Map<String, class_2960> textures = new ConcurrentHashMap<>();
    /** URL, которые загружаются или не загрузились (не повторяются до releaseAllTextures). */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();

    private CoverArtCache() {}

    /** Идентификатор текстуры обложки; null, если обложки нет или она ещё не готова. */
    public class_2960 getArt(AudioTrack track) {
        String url = track.getInfo().artworkUrl;
        if (url == null || url.isEmpty()) return null;
        class_2960 id = textures.get(url);
        // requested.add is true only for the first caller, so a URL has at most one load started
        // even when getArt runs every frame; this returns null until the texture is registered.
        if (id == null && requested.add(url)) {
            CompletableFuture.runAsync(() -> load(url));
        }
        return id;
    }

    private void load(String url) {
        // A name-based UUID of the URL's UTF-8 bytes, so the same URL maps to the same file in
        // every run and a cached file is reused without downloading.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        Path file = cacheDir.resolve(name);
        try {
            if (!Files.exists(file)) {
                try (InputStream in = URI.create(url).toURL().openStream()) {
                    byte[] data = in.readAllBytes();
                    // Nothing is written until the whole body has been read, so a download that
                    // fails on the network leaves no file behind.
                    Files.createDirectories(cacheDir);
                    Files.write(file, data);
                }
            }
            BufferedImage image = ImageIO.read(file.toFile());
            // ImageIO.read returns null for formats it cannot read; throwing here sends the URL to
            // the warning below.
            if (image == null) throw new IOException("неизвестный формат изображения");
            class_1011 nativeImage = new class_1011(image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int argb = image.getRGB(x, y);
                    // Swaps the red and blue bytes while keeping alpha and green, e.g. 0xFF112233
                    // becomes 0xFF332211.
                    nativeImage.method_4305(x, y, (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16));
                }
            }
            class_2960 id = class_2960.method_60655("belvora", "cover/" + name);
            class_310 client = class_310.method_1551();
            // Registration and the map entry happen together on the client thread, with the entry
            // added after registration, so getArt never returns an id that is not registered yet.
            client.execute(() -> {
                client.method_1531().method_4616(id, new class_1043(nativeImage));
                textures.put(url, id);
            });
        } catch (Exception e) {
            // A failure leaves the URL in requested, so getArt returns null for it until
            // releaseAllTextures.
            BelvoRa.LOGGER.warn("Не удалось загрузить обложку {}: {}", url, e.toString());
        }
    }

    /** Освобождает текстуры; следующий getArt загрузит их снова с диска. */
    public void releaseAllTextures() {
        class_1060 textureManager = class_310.method_1551().method_1531();
        // Disk files are kept; clearing requested lets the next getArt start a new load that reads
        // them back.
        textures.values().forEach(textureManager::method_4615);
        textures.clear();
        requested.clear();
    }

    /** Удаляет файлы дискового кэша и возвращает их количество. */
    public int clearDiskCache() {
        int deleted = 0;
        // Returns the number removed before any error, and 0 for a missing folder. Registered
        // textures are left as they are.
        if (!Files.isDirectory(cacheDir)) return 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(cacheDir)) {
            for (Path file : files) {
                Files.delete(file);
                deleted++;
            }
        } catch (IOException e) {
            BelvoRa.LOGGER.error("Ошибка очистки кэша обложек", e);
        }
        return deleted;
    }
}
