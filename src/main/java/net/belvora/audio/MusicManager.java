package net.belvora.audio;

import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioLoadResultHandler;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.DefaultAudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.source.bandcamp.BandcampAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.http.HttpAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.soundcloud.SoundCloudAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioPlaylist;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.YoutubeAudioSourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.belvora.BelvoRa;

/**
 * Центральный менеджер музыки.
 * Управляет воспроизведением аудио, очередью треков и поиском.
 * Использует SoundCloud как основной источник поиска, YouTube, Bandcamp и HTTP как дополнительные.
 */
@Environment(EnvType.CLIENT)
public class MusicManager {

    /**
     * Created on the first getInstance call and never replaced, so getInstance after shutdown
     * returns this same stopped manager.
     */
    private static MusicManager instance;

    // === Движок воспроизведения ===

    private final AudioPlayerManager playerManager;
    private final AudioPlayer player;
    private final AudioHandler audioHandler;
    /**
     * Volatile because it can be set from one thread while play runs on another; play reads it
     * once into a local before calling it.
     */
    private volatile BiConsumer<String, String> onTrackChange;

    // === Управление очередью ===

    private final List<AudioTrack> queue = Collections.synchronizedList(new ArrayList<>());
    /**
     * -1 means no queue position; playNext then moves to 0, and addNext inserts at 0.
     */
    private int currentIndex = -1;
    private boolean paused = false;
    private boolean shuffleEnabled = false;
    private boolean repeatEnabled = false;
    private static final Random RANDOM = new Random();

    // === Управление громкостью ===

    /** Громкость по умолчанию: 100% */
    private int volume = 100;

    // === Управление задержкой буфера ===

    /** Ожидание освобождения буфера после завершения трека. */
    private volatile boolean waitingForDrain = false;

    /** Следующий трек для воспроизведения после освобождения буфера. {@code null} = авто следующий/repeat. */
    private volatile AudioTrack pendingNextTrack = null;

    /** {@code true}, если автовоспроизведение следующего трека отложено до освобождения буфера. */
    private volatile boolean pendingAutoNext = false;

    /** Метаданные для отображения во время слива буфера. */
    private volatile String drainTitle;
    private volatile String drainAuthor;
    private volatile long drainDuration;


    // === Отслеживание позиции воспроизведения ===

    /** URI последнего загруженного трека для переподключения. */
    private volatile String lastTrackUri;

    /** Последняя позиция воспроизведения в мс (обновляется на паузе/перезапуске). */
    private volatile long lastTrackPosition;

    // === Кэширование метаданных трека для отображения ===
    // Сохраняем исходные данные (title, author, duration) при воспроизведении,
    // чтобы показывать их, когда getCurrentTrack() возвращает null
    // (напр. пауза при сбросе движка после потери трека).

    private volatile String rememberedTitle;
    private volatile String rememberedAuthor;
    private volatile long rememberedDuration;

    /** {@code true}, если текущий трек потерян (пауза + возможность переподключения). */
    private volatile boolean trackLost = false;

    private MusicManager() {
        playerManager = new DefaultAudioPlayerManager();
        // Decoded frames come out as 16-bit little-endian PCM, the form AudioHandler is given to
        // buffer.
        playerManager.getConfiguration().setOutputFormat(StandardAudioDataFormats.COMMON_PCM_S16_LE);
        // Without seek ghosting no frames from the old position follow the flush in seek.
        playerManager.setUseSeekGhosting(false);

        // Регистрация источников (SoundCloud, YouTube, Bandcamp, HTTP)
        try {
            // Each source has its own try, so one that fails to register does not keep the others
            // from loading.
            playerManager.registerSourceManager(SoundCloudAudioSourceManager.createDefault());
            BelvoRa.LOGGER.info("Источник SoundCloud зарегистрирован");
        } catch (Exception e) {
            BelvoRa.LOGGER.error("Не удалось зарегистрировать SoundCloud источник", e);
        }

        try {
            playerManager.registerSourceManager(new YoutubeAudioSourceManager());
            BelvoRa.LOGGER.info("Источник YouTube (youtube-source) зарегистрирован");
        } catch (Exception e) {
            BelvoRa.LOGGER.error("Не удалось зарегистрировать YouTube источник", e);
        }

        try {
            playerManager.registerSourceManager(new BandcampAudioSourceManager());
            BelvoRa.LOGGER.info("Источник Bandcamp зарегистрирован");
        } catch (Exception e) {
            BelvoRa.LOGGER.error("Не удалось зарегистрировать Bandcamp источник", e);
        }

        try {
            playerManager.registerSourceManager(new HttpAudioSourceManager());
            BelvoRa.LOGGER.info("Источник HTTP зарегистрирован");
        } catch (Exception e) {
            BelvoRa.LOGGER.error("Не удалось зарегистрировать HTTP источник", e);
        }

        player = playerManager.createPlayer();
        audioHandler = new AudioHandler(player);

        // Слушатель событий
        player.addListener(new AudioEventAdapter() {
            @Override
            public void onTrackEnd(AudioPlayer p, AudioTrack track, AudioTrackEndReason endReason) {
                // A finished track is not followed at once, because its PCM is still in the
                // buffer; tickDrain starts the next one once the buffer is empty. Other end
                // reasons, such as REPLACED from play, change nothing here.
                if (endReason == AudioTrackEndReason.FINISHED) {
                    // Дренаж буфера, если данные ещё ожидаются
                    drainTitle = track.getInfo().title;
                    drainAuthor = track.getInfo().author;
                    drainDuration = track.getDuration();
                    // A played track cannot be started again, so repeat keeps a clone. Exactly one
                    // of pendingNextTrack and pendingAutoNext is set.
                    pendingNextTrack = repeatEnabled ? track.makeClone() : null;
                    pendingAutoNext = !repeatEnabled;
                    // Set last, after the other volatile writes, so tickDrain, which checks this
                    // flag first, sees the title, duration and pending track already stored.
                    waitingForDrain = true;
                } else if (endReason == AudioTrackEndReason.LOAD_FAILED) {
                    // Трек стал недоступен — сохраняем для реконнекта,
                    // НЕ переходим к следующему треку
                    markTrackLost(track);
                }
            }

            @Override
            public void onTrackException(AudioPlayer p, AudioTrack track, FriendlyException exception) {
                BelvoRa.LOGGER.error("Ошибка воспроизведения трека: {}",
                        track.getInfo().title, exception);
                // The track is not skipped; it is kept for a later reconnect from togglePause.
                markTrackLost(track);
            }

            @Override
            public void onTrackStuck(AudioPlayer p, AudioTrack track, long thresholdMs) {
                BelvoRa.LOGGER.warn("Трек завис: {} (порог: {}ms)",
                        track.getInfo().title, thresholdMs);
                markTrackLost(track);
            }
        });

        BelvoRa.LOGGER.info("MusicManager инициализирован");
    }

    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * Получить handler аудиоданных.
     */
    public AudioHandler getAudioHandler() {
        return audioHandler;
    }

    /**
     * Ожидание освобождения буфера после завершения трека.
     * Вызывать каждый клиентский тик.
     */
    public void tickDrain() {
        // Runs on every client tick; it does nothing unless a finished track is waiting for its
        // buffered audio to play out.
        if (!waitingForDrain) {
            return;
        }

        // Ожидание освобождения буфера
        if (audioHandler.hasBufferedData()) {
            return;
        }

        // Буфер освобождён — воспроизведение следующего pending трека или авто следующего/repeat
        waitingForDrain = false;
        // The drain metadata is cleared before the next track starts, so the display falls back to
        // the playing or remembered track.
        drainTitle = null;
        drainAuthor = null;
        drainDuration = 0;

        // With repeat on, the clone is played directly and currentIndex stays the same.
        if (pendingNextTrack != null) {
            play(pendingNextTrack);
            pendingNextTrack = null;
        } else if (pendingAutoNext) {
            pendingAutoNext = false;
            // With an empty queue this does nothing, and the display keeps showing the remembered
            // track.
            playNext();
        }
        // При repeatEnabled: pendingAutoNext=false, pendingNextTrack содержит клон — уже обработан
    }

    /**
     * Перейти к позиции (мс).
     * Очищает буфер и переставляет позицию трека в lavaplayer.
     */
    public void seek(long positionMs) {
        AudioTrack current = player.getPlayingTrack();
        if (current == null) {
            return;
        }

        // Очистить буфер, чтобы старые данные не воспроизводились
        audioHandler.flush();
        // Does nothing when no track is playing. The flush comes first so audio decoded at the old
        // position is not heard after the jump.
        current.setPosition(positionMs);
    }

    /**
     * Получить текущую позицию воспроизведения (мс).
     * Вычитает из позиции декодирования объём ещё не проигранных данных в буфере.
     */
    public long getPlaybackPosition() {
        AudioTrack current = player.getPlayingTrack();
        if (current != null) {
            long decodePos = current.getPosition();
            long bufferedMs = audioHandler.getBufferedTimeMs();
            // Example: decoded to 65 000 ms with 1 500 ms still buffered gives 63 500 ms. Clamped
            // at 0 so that early in a track a full buffer cannot make the position negative.
            return Math.max(0, decodePos - bufferedMs);
        }

        // При дренаже после конца трека
        if (waitingForDrain && drainDuration > 0) {
            long bufferedMs = audioHandler.getBufferedTimeMs();
            // Example: a 180 000 ms track with 2 000 ms left in the buffer shows 178 000 ms.
            return Math.max(0, drainDuration - bufferedMs);
        }

        // Трек потерян — возвращаем последнюю сохранённую позицию
        if (trackLost) {
            return lastTrackPosition;
        }

        return 0;
    }

    /**
     * Поиск треков асинхронно.
     * Источник поиска выбирается автоматически:
     * - Если запрос начинается с "http" или содержит "search:" — используется как есть
     * - Иначе используется поиск SoundCloud.
     */
    public CompletableFuture<List<AudioTrack>> search(String query) {
        CompletableFuture<List<AudioTrack>> future = new CompletableFuture<>();

        String searchQuery = query;
        // "http" only counts as a prefix, but "search:" can appear anywhere, so prefixed searches
        // such as "scsearch:" or "ytsearch:" pass unchanged. An empty query becomes just
        // "scsearch:".
        if (!query.startsWith("http") && !query.contains("search:")) {
            // По умолчанию используем SoundCloud
            searchQuery = "scsearch:" + query;
        }

        // The handler runs on lavaplayer's loader threads, so the future completes there and not
        // on the calling thread.
        playerManager.loadItem(searchQuery, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                future.complete(List.of(track));
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                future.complete(playlist.getTracks());
            }

            @Override
            public void noMatches() {
                BelvoRa.LOGGER.warn("По запросу '{}' ничего не найдено", query);
                // No match completes normally with an empty list; only loadFailed completes the
                // future exceptionally.
                future.complete(List.of());
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                BelvoRa.LOGGER.error("Ошибка загрузки '{}': {}",
                        query, exception.getMessage(), exception);
                future.completeExceptionally(exception);
            }
        });

        return future;
    }

    /**
     * Воспроизвести трек немедленно, заменив текущий.
     */
    public void play(AudioTrack track) {
        // Очистить буфер, чтобы старые данные не воспроизводились; дренаж прежнего трека отменяется
        waitingForDrain = false;
        drainTitle = null;
        drainAuthor = null;
        audioHandler.flush();
        player.setPaused(false);
        audioHandler.resume();
        // Gain is set before startTrack, so the first frames of the new track already play at the
        // stored volume.
        audioHandler.setGain(volume / 100.0f);
        // Replacing a track ends the old one with REPLACED, which the listener ignores, so no
        // drain or auto-next is started.
        player.startTrack(track, false); // noInterrupt=false — мгновенная смена
        paused = false;
        lastTrackUri = track.getInfo().uri;
        // Resets the saved position; doReconnect therefore copies it before calling play.
        lastTrackPosition = 0;
        // Закешировать метаданные для отображения при возвращении после паузы
        rememberedTitle = track.getInfo().title;
        rememberedAuthor = track.getInfo().author;
        rememberedDuration = track.getDuration();
        trackLost = false;
        BelvoRa.LOGGER.info("Воспроизведение: {} — {}",
                track.getInfo().author, track.getInfo().title);
        // Уведомить слушателя об изменении трека
        BiConsumer<String, String> listener = onTrackChange;
        if (listener != null) {
            listener.accept(track.getInfo().title, track.getInfo().author);
        }
    }

    /**
     * Зарегистрировать слушатель смены трека.
     * Вызывается с (title, author) при каждом запуске трека.
     */
    public void setOnTrackChange(BiConsumer<String, String> listener) {
        this.onTrackChange = listener;
    }

    /**
     * Воспроизвести список треков, начиная с указанного индекса.
     */
    public void playList(List<AudioTrack> tracks, int startIndex) {
        queue.clear();
        for (AudioTrack t : tracks) {
            // The queue holds clones, so the caller's tracks, such as cached search results, are
            // never started themselves.
            queue.add(t.makeClone());
        }
        if (shuffleEnabled) {
            shuffleQueue();
            // Set here because shuffleQueue leaves currentIndex unchanged for one track. With
            // shuffle on, startIndex is ignored.
            currentIndex = 0;
        } else {
            // tracks must not be empty: for size 0 the bounds become (0, -1), and Math.clamp
            // throws IllegalArgumentException.
            currentIndex = Math.clamp(startIndex, 0, queue.size() - 1);
        }
        audioHandler.start();
        play(queue.get(currentIndex));
    }

    /**
     * Воспроизвести один трек немедленно.
     */
    public void playNow(AudioTrack track) {
        queue.clear();
        queue.add(track.makeClone());
        currentIndex = 0;
        audioHandler.start();
        play(queue.get(0));
    }

    /**
     * Следующий трек в очереди.
     */
    public void playNext() {
        if (queue.isEmpty()) return;
        if (shuffleEnabled) {
            // May choose the same index again, so a track can repeat back to back.
            currentIndex = RANDOM.nextInt(queue.size());
        } else {
            // Wraps around: from the last index it goes to 0.
            currentIndex = (currentIndex + 1) % queue.size();
        }
        // A clone is played so the queue entry stays fit to be played again.
        play(queue.get(currentIndex).makeClone());
    }

    /**
     * Предыдущий трек в очереди.
     */
    public void playPrevious() {
        if (queue.isEmpty()) return;
        // Adding size keeps the value non-negative: with 5 tracks, index 0 goes to 4.
        currentIndex = (currentIndex - 1 + queue.size()) % queue.size();
        play(queue.get(currentIndex).makeClone());
    }

    /**
     * Пауза / возобновление воспроизведения.
     * При потере трека — Smart Reconnect (повторная загрузка по URI).
     */
    public void togglePause() {
        // Smart Reconnect: трек потерян, нажата кнопка паузы
        if (trackLost && lastTrackUri != null) {
            // While the track is lost, the pause button resumes by reloading it from its URI.
            paused = false;
            trackLost = false;
            doReconnect();
            return;
        }

        paused = !paused;
        if (paused) {
            // Сохраняем позицию перед инвалидацией трека
            AudioTrack current = player.getPlayingTrack();
            if (current != null) {
                // The position is saved here because the track may be gone by the time playback
                // resumes.
                lastTrackPosition = current.getPosition();
            }
            player.setPaused(true);
            audioHandler.pause();
        } else {
            // Проверяем, существует ли всё ещё трек в плеере
            AudioTrack current = player.getPlayingTrack();
            // The player no longer holds a track, so it is reloaded from its URI instead of just
            // unpaused.
            if (current == null && lastTrackUri != null) {
                // Трек был инвалидирован — переподключение
                doReconnect();
                return;
            }
            player.setPaused(false);
            audioHandler.resume();
        }
    }

    /**
     * Пометить трек как потерянный (ошибка загрузки, исключение, зависание).
     * Ставит на паузу и устанавливает флаг trackLost.
     */
    private void markTrackLost(AudioTrack track) {
        // Сохраняем метаданные для отображения
        rememberedTitle = track.getInfo().title;
        rememberedAuthor = track.getInfo().author;
        rememberedDuration = track.getDuration();
        // A URI already set by play is kept; the track's own URI is used only when none was
        // recorded.
        if (lastTrackUri == null) {
            lastTrackUri = track.getInfo().uri;
        }
        // Сохраняем позицию, только если не на ручной паузе
        if (!paused) {
            // On a manual pause, the position saved by togglePause is kept. A second call for the
            // same track also keeps the first position, since paused is already true.
            lastTrackPosition = track.getPosition();
        }
        trackLost = true;
        // Only the flag is set; the player itself is not paused here.
        paused = true;
    }

    /**
     * Переподключение к треку по URI и восстановление последней позиции.
     */
    private void doReconnect() {
        if (lastTrackUri == null) return;

        BelvoRa.LOGGER.info("Smart Reconnect: {}", lastTrackUri);
        // Copied before loading because play resets lastTrackPosition to 0.
        final long savedPos = lastTrackPosition;

        playerManager.loadItem(lastTrackUri, new AudioLoadResultHandler() {
            @Override
            public void trackLoaded(AudioTrack track) {
                // Playing and seeking are passed to execute on class_310.method_1551() instead of
                // running on the loader callback thread. Seek comes after play because it needs a
                // playing track.
                class_310.method_1551().execute(() -> {
                    audioHandler.start();
                    play(track);
                    if (savedPos > 0) {
                        seek(savedPos);
                    }
                });
            }

            @Override
            public void playlistLoaded(AudioPlaylist playlist) {
                if (!playlist.getTracks().isEmpty()) {
                    // Only the first track of a playlist is used; an empty playlist does nothing.
                    trackLoaded(playlist.getTracks().get(0));
                }
            }

            @Override
            public void noMatches() {
                // Failures are only logged; no state is changed here.
                BelvoRa.LOGGER.warn("Smart Reconnect: не удалось переподключить трек");
            }

            @Override
            public void loadFailed(FriendlyException exception) {
                BelvoRa.LOGGER.error("Smart Reconnect: ошибка загрузки", exception);
            }
        });
    }

    /**
     * Остановить воспроизведение (мгновенно, без дренажа).
     */
    public void stop() {
        // Unlike a finished track, there is no drain: buffered audio is dropped at once, and a
        // drain already under way is cancelled. The queue and currentIndex are kept.
        waitingForDrain = false;
        drainTitle = null;
        drainAuthor = null;
        audioHandler.flush();
        player.stopTrack();
        paused = false;
        rememberedTitle = null;
        rememberedAuthor = null;
        rememberedDuration = 0;
        trackLost = false;
        lastTrackUri = null;
        lastTrackPosition = 0;
    }

    /**
     * Установить громкость воспроизведения (0-100%).
     */
    public void setVolume(int vol) {
        // Example: 75 becomes a gain of 0.75; values outside 0–100 are clamped first.
        volume = Math.clamp(vol, 0, 100);
        audioHandler.setGain(volume / 100.0f);
    }

    /**
     * Получить текущую громкость (0-100%).
     */
    public int getVolume() {
        return volume;
    }

    /**
     * Получить текущий воспроизводимый трек.
     */
    public AudioTrack getCurrentTrack() {
        return player.getPlayingTrack();
    }

    /**
     * Проверить, есть ли трек для отображения (воспроизводится, дренируется после конца или сохранены его метаданные).
     */
    public boolean hasDisplayTrack() {
        // True while a track plays, while its buffer drains, or after a loss or pause, until stop
        // clears the remembered title.
        return player.getPlayingTrack() != null || waitingForDrain || rememberedTitle != null;
    }

    /**
     * Получить отображаемое название трека (работает во время паузы и ожидания буфера).
     */
    public String getDisplayTitle() {
        AudioTrack current = player.getPlayingTrack();
        if (current != null) return current.getInfo().title;
        if (drainTitle != null) return drainTitle;
        return rememberedTitle;
    }

    /**
     * Получить отображаемого автора трека (работает во время паузы и ожидания буфера).
     */
    public String getDisplayAuthor() {
        AudioTrack current = player.getPlayingTrack();
        if (current != null) return current.getInfo().author;
        if (drainAuthor != null) return drainAuthor;
        return rememberedAuthor;
    }

    /**
     * Получить отображаемую длительность трека (работает во время паузы и ожидания буфера).
     */
    public long getDisplayDuration() {
        AudioTrack current = player.getPlayingTrack();
        if (current != null) return current.getDuration();
        // Checked by value rather than null, since a duration of 0 means no drain is in progress.
        if (drainDuration > 0) return drainDuration;
        return rememberedDuration;
    }

    /**
     * Проверить состояние паузы.
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * Получить текущую очередь воспроизведения.
     */
    public List<AudioTrack> getQueue() {
        return Collections.unmodifiableList(queue);
    }

    /**
     * Добавить трек в очередь.
     */
    public void addToQueue(AudioTrack track) {
        queue.add(track.makeClone());
    }

    /**
     * Вставить трек в очередь сразу после текущего трека.
     */
    public void addNext(AudioTrack track) {
        // Example: with currentIndex 2, the track goes in at 3. An index of -1, or one past the
        // end, inserts at 0. currentIndex does not change.
        int insertPos = (currentIndex >= 0 && currentIndex < queue.size()) ? currentIndex + 1 : 0;
        queue.add(insertPos, track.makeClone());
    }

    /**
     * Убрать из очереди последний добавленный трек с этим URI, кроме играющего.
     */
    public void removeFromQueue(String uri) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            if (i != currentIndex && uri.equals(queue.get(i).getInfo().uri)) {
                queue.remove(i);
                if (i < currentIndex) currentIndex--;
                return;
            }
        }
    }

    /**
     * Очистить очередь воспроизведения.
     */
    public void clearQueue() {
        queue.clear();
        // Reset to -1 so the next playNext starts at index 0.
        currentIndex = -1;
    }

    /**
     * Перемешать любой список (Фишер — Йетс).
     */
    public <T> void shuffleList(List<T> list) {
        for (int i = list.size() - 1; i > 0; i--) {
            // j is in 0..i, so every order is equally likely.
            int j = RANDOM.nextInt(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }

    /**
     * Перемешать очередь.
     */
    public void shuffleQueue() {
        // With 0 or 1 tracks, both order and currentIndex stay as they are.
        if (queue.size() <= 1) return;
        shuffleList(queue);
        currentIndex = 0;
    }

    /**
     * Включён ли шафл.
     */
    public boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * Переключить шафл.
     */
    public void toggleShuffle() {
        shuffleEnabled = !shuffleEnabled;
        if (shuffleEnabled) {
            // Turning shuffle off does not bring back the earlier order.
            shuffleQueue();
        }
    }

    /**
     * Включён ли повтор.
     */
    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    /**
     * Переключить повтор.
     */
    public void toggleRepeat() {
        // Read only when a track finishes, so the change applies from the next natural track end.
        repeatEnabled = !repeatEnabled;
    }

    /**
     * Форматирование длительности в мм:сс.
     */
    public static String formatDuration(long durationMs) {
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        // Example: 125 000 ms gives "2:05". Minutes are not split into hours: 3 723 000 ms gives
        // "62:03".
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * Получить красивую строку трека.
     */
    public static String getTrackDescription(AudioTrack track) {
        AudioTrackInfo info = track.getInfo();
        // Uses info.length from the track info, not getDuration.
        return String.format("%s — %s (%s)",
                info.author, info.title, formatDuration(info.length));
    }

    /**
     * Перезапустить аудио-движок — переподключить аудиопоток.
     * Освобождает старый поток и открывает новый.
     */
    public void restartAudioEngine() {
        // The steps run in this order: flush, clean up the stream, reinitialize it, then reapply
        // the stored volume to the new stream. The player and its track are left untouched.
        BelvoRa.LOGGER.info("Переподключение аудио-движка...");

        // 1. Очистить буфер
        audioHandler.flush();

        // 2. Освободить текущий аудиопоток
        audioHandler.getSoundStream().cleanup();

        // 3. Инициализировать поток заново
        audioHandler.getSoundStream().reinitialize();

        // 4. Применить громкость
        audioHandler.setGain(volume / 100.0f);

        BelvoRa.LOGGER.info("Аудио-движок переподключен");
    }

    /**
     * Полная остановка всего аудио-движка.
     */
    public void shutdown() {
        // stop comes first, so the player no longer feeds the handler when it is closed; the
        // player manager is shut down last.
        stop();
        audioHandler.close();
        playerManager.shutdown();
        BelvoRa.LOGGER.info("MusicManager остановлен");
    }
}
