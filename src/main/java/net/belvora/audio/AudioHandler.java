package net.belvora.audio;

import com.sedmelluq.discord.lavaplayer.format.AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.format.StandardAudioDataFormats;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.track.playback.AudioFrame;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Переносит PCM-кадры lavaplayer в OpenAL-поток {@link SoundStream}, в формате, который задаёт
 * MusicManager (COMMON_PCM_S16_LE: 44,1 кГц, стерео, 16 бит, 960 сэмплов на кадр).
 *
 * Вызывается из клиентского потока и из потоков lavaplayer, поэтому все методы синхронизированы.
 */
@Environment(EnvType.CLIENT)
public class AudioHandler {

    private static final AudioDataFormat FORMAT = StandardAudioDataFormats.COMMON_PCM_S16_LE;
    /** Сколько последних кадров хранить для спектра — не меньше, чем буферов в очереди SoundStream. */
    private static final int RECENT_FRAMES = 64;

    private final AudioPlayer player;
    private final SoundStream soundStream = new SoundStream(FORMAT.sampleRate, FORMAT.channelCount);
    /** Последние записанные кадры, от старых к новым. */
    private final List<byte[]> recentFrames = new ArrayList<>();
    private boolean paused = false;

    public AudioHandler(AudioPlayer player) {
        this.player = player;
    }

    /** Готовит поток; повторные вызовы ничего не делают. */
    public synchronized void start() {
        soundStream.initialize();
    }

    /**
     * Каждый тик клиента: вернуть проигранные буферы, записать кадры, пока есть свободные буферы,
     * и запустить источник. На паузе ничего не забирается.
     */
    public synchronized void tick() {
        if (paused || !soundStream.isInitialized()) return;
        for (int free = soundStream.recycleAndGetFreeCount(); free > 0; free--) {
            AudioFrame frame = player.provide();
            if (frame == null) break;
            byte[] pcm = frame.getData();
            soundStream.write(pcm);
            recentFrames.add(pcm);
            if (recentFrames.size() > RECENT_FRAMES) recentFrames.remove(0);
        }
        soundStream.ensurePlaying();
    }

    public synchronized void pause() {
        paused = true;
        soundStream.pause();
    }

    public synchronized void resume() {
        paused = false;
        soundStream.resume();
    }

    /** Сбрасывает записанное, но ещё не проигранное аудио. */
    public synchronized void flush() {
        soundStream.flush();
        recentFrames.clear();
    }

    public synchronized void close() {
        soundStream.cleanup();
        recentFrames.clear();
    }

    public synchronized void setGain(float gain) {
        soundStream.setGain(gain);
    }

    public synchronized boolean hasBufferedData() {
        return soundStream.hasBufferedData();
    }

    /** Записанное, но ещё не услышанное аудио, в мс. */
    public synchronized long getBufferedTimeMs() {
        return soundStream.getQueuedBufferCount() * FORMAT.chunkSampleCount * 1000L / FORMAT.sampleRate;
    }

    public SoundStream getSoundStream() {
        return soundStream;
    }

    /**
     * Уровни 0..1 для n полос (логарифмически от 60 Гц до 16 кГц), измеренные по кадру,
     * который звучит сейчас: он стоит в очереди первым из ещё не проигранных.
     */
    public synchronized float[] getSpectrumBars(int n) {
        float[] bars = new float[n];
        int queued = soundStream.getQueuedBufferCount();
        if (queued == 0 || queued > recentFrames.size()) return bars;
        byte[] pcm = recentFrames.get(recentFrames.size() - queued);
        int samples = pcm.length / 4; // стерео, 16 бит: 4 байта на сэмпл
        for (int b = 0; b < n; b++) {
            // Алгоритм Гёрцеля: амплитуда одной частоты без полного БПФ
            double freq = 60 * Math.pow(16000 / 60.0, (b + 0.5) / n);
            double coeff = 2 * Math.cos(2 * Math.PI * freq / FORMAT.sampleRate);
            double s1 = 0, s2 = 0;
            for (int i = 0; i < samples; i++) {
                int left = (short) ((pcm[4 * i] & 0xFF) | (pcm[4 * i + 1] << 8));
                int right = (short) ((pcm[4 * i + 2] & 0xFF) | (pcm[4 * i + 3] << 8));
                double s0 = (left + right) / 65536.0 + coeff * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            double amplitude = 2 * Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - coeff * s1 * s2)) / samples;
            // -60 дБ → 0, 0 дБ (полная шкала) → 1
            bars[b] = (float) Math.clamp((20 * Math.log10(amplitude + 1e-9) + 60) / 60, 0, 1);
        }
        return bars;
    }
}
