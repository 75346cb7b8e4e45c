package net.belvora.audio;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Queue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.belvora.BelvoRa;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

/**
 * Управляет OpenAL Streaming Source для потоковой подачи PCM.
 *
 * Принцип: один Source + пул предсозданных Buffer.
 * Мы "вливаем" байты через alBufferData, ставим их в очередь через
 * alSourceQueueBuffers и ждём alSourceUnqueueBuffers после проигрывания.
 */
@Environment(EnvType.CLIENT)
public class SoundStream {

    private final int sampleRate;
    private final int channels;
    private final int alFormat;

    // OpenAL идентификаторы
    private int sourceId = -1;

    // Пул из BUFFER_COUNT буферов
    private static final int BUFFER_COUNT = 32;
    private final Queue<Integer> freeBuffers = new LinkedList<>();

    // Буфер для заливки данных
    private ByteBuffer transferBuffer;

    private boolean initialized = false;

    // Громкость, установленная до инициализации source.
    // setGain() сохраняет её и применяет при initialize().
    private float pendingGain = 1.0f;

    public SoundStream(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Any channel count other than 2 is treated as mono. Samples are always 16-bit, so one
        // frame is 2 bytes per channel.
        this.alFormat = (channels == 2) ? AL10.AL_FORMAT_STEREO16 : AL10.AL_FORMAT_MONO16;
    }

    // ─────────────────────────────────────────────────────────────
    //  ИНИЦИАЛИЗАЦИЯ
    // ─────────────────────────────────────────────────────────────

    /**
     * Создаёт OpenAL Source и буферы.
     */
    public void initialize() {
        // Repeated calls are ignored. reinitialize() clears this flag first so that a fresh source
        // and pool get created.
        if (initialized) return;

        sourceId = AL10.alGenSources();
        checkAlError("alGenSources");

        // AL_SOURCE_RELATIVE=1 → позиция в локальных координатах listener'а,
        // источник в точке (0,0,0) звучит всегда «у слушателя».
        AL10.alSourcei(sourceId, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        AL10.alSource3f(sourceId, AL10.AL_POSITION, 0f, 0f, 0f);
        // Applies a gain that setGain() stored before the source existed.
        AL10.alSourcef(sourceId, AL10.AL_GAIN, pendingGain);

        // All 32 buffers start free. write() takes one per call, and recycleAndGetFreeCount()
        // returns it once it has played.
        for (int i = 0; i < BUFFER_COUNT; i++) {
            int bufId = AL10.alGenBuffers();
            checkAlError("alGenBuffers");
            freeBuffers.add(bufId);
        }

        // This is a direct buffer because LWJGL hands its native memory to OpenAL. write()
        // replaces it with a larger one when a chunk exceeds 8192 bytes, and it never shrinks.
        transferBuffer = BufferUtils.createByteBuffer(8192);
        initialized = true;
        BelvoRa.LOGGER.info("SoundStream: инициализирован ({}Hz, {} каналов, {} буферов)", sampleRate, channels, BUFFER_COUNT);
    }

    /**
     * Проверяет что OpenAL source всё ещё жив.
     */
    public boolean isSourceValid() {
        if (!initialized || sourceId == -1) return false;
        return AL10.alIsSource(sourceId);
    }

    /**
     * Сбрасывает состояние и заново создаёт source и буферы.
     * Старые идентификаторы не удаляются — они считаются уже недействительными.
     */
    public void reinitialize() {
        // initialize() returns early while this flag is set, so it must be cleared first. Clearing
        // freeBuffers keeps the old ids out of the new pool.
        initialized = false;
        sourceId = -1;
        freeBuffers.clear();
        initialize();
    }

    // ─────────────────────────────────────────────────────────────
    //  УПРАВЛЕНИЕ БУФЕРАМИ
    // ─────────────────────────────────────────────────────────────

    /**
     * Возвращает обработанные буферы обратно в пул.
     * Вызывать каждый тик перед записью новых данных.
     */
    public int recycleAndGetFreeCount() {
        if (!initialized || sourceId == -1) return 0;

        // Проверяем что OpenAL источник жив; если нет — пересоздаём всё.
        if (!AL10.alIsSource(sourceId)) {
            BelvoRa.LOGGER.warn("SoundStream: OpenAL источник инвалидирован, переинициализация...");
            reinitialize();
            // After a rebuild the whole pool is free, so this returns 32.
            return freeBuffers.size();
        }

        // Processed buffers have finished playing. Each unqueue call removes the oldest of them.
        int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
        for (int i = 0; i < processed; i++) {
            int bufId = AL10.alSourceUnqueueBuffers(sourceId);
            checkAlError("alSourceUnqueueBuffers");
            freeBuffers.add(bufId);
        }
        return freeBuffers.size();
    }

    /**
     * Загружает PCM-данные в свободный буфер и ставит в очередь.
     * @param pcmData байты в формате PCM s16le
     */
    public void write(byte[] pcmData) {
        if (!initialized || sourceId == -1) return;

        // One buffer is used per call, whatever the chunk size. With none free the chunk is
        // dropped, so callers check the free count first.
        Integer bufId = freeBuffers.poll();
        if (bufId == null) {
            // Нет свободных буферов — данные теряются
            return;
        }

        // Копируем данные в transferBuffer
        if (transferBuffer.capacity() < pcmData.length) {
            transferBuffer = BufferUtils.createByteBuffer(pcmData.length);
        }
        // clear/put/flip leaves position 0 and the limit at the chunk length, which is exactly
        // what alBufferData uploads. For example, 4096 stereo bytes are 1024 frames, about 21 ms
        // at 48000 Hz.
        transferBuffer.clear();
        transferBuffer.put(pcmData);
        transferBuffer.flip();

        // The chunk length should be a whole number of frames (a multiple of 4 for stereo, 2 for
        // mono) for OpenAL to accept it.
        AL10.alBufferData(bufId, alFormat, transferBuffer, sampleRate);
        checkAlError("alBufferData");

        // Buffers play in queue order, so chunks must be written in playback order.
        AL10.alSourceQueueBuffers(sourceId, bufId);
        checkAlError("alSourceQueueBuffers");
    }

    /**
     * Запускает воспроизведение, если ещё не играет И в очереди есть буферы.
     * Не вызываем alSourcePlay если AL_BUFFERS_QUEUED == 0 — иначе source
     * сразу завершится с AL_STOPPED.
     */
    public void ensurePlaying() {
        if (!initialized || sourceId == -1) return;
        // Нет буферов в очереди — запускать нельзя (сразу получим AL_STOPPED)
        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        if (queued == 0) return;
        // This also starts a paused or stopped source. After an underrun the source stops on its
        // own and this call restarts it. Calling it while paused resumes playback.
        int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
        if (state != AL10.AL_PLAYING) {
            AL10.alSourcePlay(sourceId);
            checkAlError("alSourcePlay (restart)");
        }
    }

    public void pause() {
        if (!initialized || sourceId == -1) return;
        AL10.alSourcePause(sourceId);
        checkAlError("alSourcePause");
    }

    public void resume() {
        if (!initialized || sourceId == -1) return;
        int state = AL10.alGetSourcei(sourceId, AL10.AL_SOURCE_STATE);
        // Only a paused source is resumed. A stopped or never-started source stays silent until
        // ensurePlaying().
        if (state == AL10.AL_PAUSED) {
            AL10.alSourcePlay(sourceId);
            checkAlError("alSourcePlay (resume)");
        }
    }

    public void stop() {
        if (!initialized || sourceId == -1) return;
        AL10.alSourceStop(sourceId);
        // После остановки все буферы в очереди считаются обработанными — возвращаем их в пул
        recycleAndGetFreeCount();
    }

    /**
     * Останавливает источник и возвращает все буферы из очереди в пул.
     */
    public void flush() {
        if (!initialized || sourceId == -1) return;
        AL10.alSourceStop(sourceId);
        // После остановки все буферы в очереди считаются обработанными — возвращаем их в пул
        recycleAndGetFreeCount();
    }

    /**
     * Устанавливает громкость источника [0.0..1.0]
     */
    public void setGain(float gain) {
        // The value is clamped before it is stored, so both the pending and the applied gain stay
        // within 0..1. For example, 1.5 becomes 1.0.
        pendingGain = Math.clamp(gain, 0f, 1f);
        if (!initialized || sourceId == -1) return;
        AL10.alSourcef(sourceId, AL10.AL_GAIN, pendingGain);
    }

    // ─────────────────────────────────────────────────────────────
    //  ОЧИСТКА
    // ─────────────────────────────────────────────────────────────

    public void cleanup() {
        if (!initialized) return;
        // stop() first returns every queued buffer to freeBuffers, so the loop below reaches the
        // whole pool. OpenAL refuses to delete a buffer that is still queued on a source.
        stop();

        for (int bufId : freeBuffers) {
            AL10.alDeleteBuffers(bufId);
        }
        freeBuffers.clear();

        if (sourceId != -1) {
            AL10.alDeleteSources(sourceId);
            sourceId = -1;
        }
        initialized = false;
        BelvoRa.LOGGER.info("SoundStream: ресурсы освобождены");
    }

    /**
     * true если в очереди остались ещё не проигранные буферы.
     */
    public boolean hasBufferedData() {
        if (!initialized || sourceId == -1) return false;
        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
        // AL_BUFFERS_QUEUED still counts played buffers that have not been unqueued, so those are
        // subtracted.
        return (queued - processed) > 0;
    }

    /**
     * Количество буферов, ожидающих воспроизведения (queued - processed), не меньше 0.
     */
    public int getQueuedBufferCount() {
        if (!initialized || sourceId == -1) return 0;
        int queued = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_QUEUED);
        int processed = AL10.alGetSourcei(sourceId, AL10.AL_BUFFERS_PROCESSED);
        return Math.max(0, queued - processed);
    }

    public boolean isInitialized() { return initialized; }

    private void checkAlError(String operation) {
        // alGetError also resets the error state, so an error from an earlier unchecked call is
        // reported under this operation's name. Errors are only logged, never thrown.
        int error = AL10.alGetError();
        if (error != AL10.AL_NO_ERROR) {
            BelvoRa.LOGGER.error("OpenAL ошибка в {}: 0x{}", operation, Integer.toHexString(error));
        }
    }
}
