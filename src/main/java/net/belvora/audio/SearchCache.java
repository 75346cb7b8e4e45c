package net.belvora.audio;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Кэш результатов поиска для избежания частых перезагрузок одного запроса.
 * Записи устаревают через CACHE_TTL_MS.
 */
@Environment(EnvType.CLIENT)
public class SearchCache {

    /**
     * 30 × 60 × 1000 = 1 800 000 ms.
     */
    private static final long CACHE_TTL_MS = 30 * 60 * 1000; // 30 минут
    private static final SearchCache INSTANCE = new SearchCache();

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    private SearchCache() {}

    public static SearchCache getInstance() {
        return INSTANCE;
    }

    /**
     * Получить закешированные результаты, если они ещё действительны.
     */
    public List<AudioTrack> get(String key) {
        CacheEntry entry = cache.get(key);
        if (entry == null) return null;

        // Expiry is lazy: an entry is removed only when read after its age passes the TTL. At
        // exactly 30 minutes it is still valid.
        if (System.currentTimeMillis() - entry.timestamp > CACHE_TTL_MS) {
            cache.remove(key);
            return null;
        }

        // Возвращаем клоны, чтобы оригиналы в кэше оставались нетронутыми
        return entry.tracks.stream().map(AudioTrack::makeClone).toList();
    }

    /**
     * Сохранить результаты поиска в кэш.
     */
    public void put(String key, List<AudioTrack> tracks) {
        // Each put restarts the TTL for that key. An empty list is a valid hit and is different from null.
        cache.put(key, new CacheEntry(List.copyOf(tracks), System.currentTimeMillis()));
    }

    /**
     * Проверить, есть ли в кэше действительные данные.
     */
    public boolean has(String key) {
        // Goes through get, so it also removes an expired entry and builds clones.
        return get(key) != null;
    }

    /**
     * Удалить конкретную запись.
     */
    public void invalidate(String key) {
        cache.remove(key);
    }

    @Environment(EnvType.CLIENT)
    private record CacheEntry(List<AudioTrack> tracks, long timestamp) {}
}
