/*
 * Plays local WAV tracks through the booted client's single MusicManager and checks what reaches
 * OpenAL: source state, pitch and gain, position while paused, the drain into the next track,
 * recovery of a lost track, queue order, repeat, shuffle, seeking and the spectrum bars. Ticks run
 * in real time, so timing-dependent states are awaited with until instead of fixed waits.
 */
package net.belvora.audio;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static net.belvora.TestHost.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.openal.AL10.*;

class PlaybackTest {
    private final MusicManager manager = MusicManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        boot();
    }

    @BeforeEach
    void reset() {
        // The manager is shared by every test in the JVM, so playback, queue, repeat and shuffle
        // are reset before each one; each toggle is flipped only if it is on.
        manager.stop();
        manager.clearQueue();
        if (manager.isRepeatEnabled()) manager.toggleRepeat();
        if (manager.isShuffleEnabled()) manager.toggleShuffle();
    }

    private int source() {
        // The OpenAL source id is a private field of SoundStream, read by reflection for the
        // alGetSource queries.
        return field(manager.getAudioHandler().getSoundStream(), "sourceId");
    }

    private String playing() {
        return manager.getDisplayTitle();
    }

    @Test
    void wavReachesOpenAlAtItsPitchAndDrainStartsTheNextQueuedTrack() throws Exception {
        manager.playList(List.of(track("first", 800), track("second", 800)), 0);
        until("audio queued in OpenAL", 40, () -> manager.getAudioHandler().hasBufferedData());
        // Pitch 1 means the 44.1 kHz WAV plays at its own rate.
        assertEquals(AL_PLAYING, alGetSourcei(source(), AL_SOURCE_STATE));
        assertEquals(1f, alGetSourcef(source(), AL_PITCH));
        long before = manager.getPlaybackPosition();
        ticks(6);
        assertTrue(manager.getPlaybackPosition() > before, "position advances");
        assertEquals("first", playing());
        // An 800 ms track ends well within 60 ticks (3 s), and its buffered audio plays out before
        // "second" starts.
        until("the second track after the drain", 60, () -> "second".equals(playing()));
    }

    @Test
    void aChoiceOrStopDuringTheDrainIsNotFollowedByTheNextTrack() throws Exception {
        manager.playList(List.of(track("ending", 400), track("after", 3000), track("last", 3000)), 0);
        // During the drain, the current track is already null while the display track remains.
        until("the drain", 40, () -> manager.getCurrentTrack() == null && manager.hasDisplayTrack());
        // Previous from index 0 wraps to "last"; the tick after it checks that the end of the
        // drain does not then move on to "after".
        manager.playPrevious();
        client.tick();
        assertEquals("last", playing(), "the chosen track stays");

        manager.playList(List.of(track("ending", 400), track("after", 3000)), 0);
        until("the drain", 40, () -> manager.getCurrentTrack() == null && manager.hasDisplayTrack());
        // Stopping during the drain must cancel the pending start of "after".
        manager.stop();
        ticks(5);
        assertNull(manager.getCurrentTrack(), "nothing starts after stop");
    }

    @Test
    void pauseHoldsTheSourceAndPositionUntilResumed() throws Exception {
        manager.playNow(track("long", 5000));
        until("playing", 40, () -> manager.getPlaybackPosition() > 200);
        manager.togglePause();
        ticks(2);
        long held = manager.getPlaybackPosition();
        // Two ticks after the toggle the source itself is paused, and over eight more ticks the
        // position stays exactly the same.
        assertEquals(AL_PAUSED, alGetSourcei(source(), AL_SOURCE_STATE));
        ticks(8);
        assertEquals(held, manager.getPlaybackPosition());
        manager.togglePause();
        ticks(8);
        assertEquals(AL_PLAYING, alGetSourcei(source(), AL_SOURCE_STATE));
        assertTrue(manager.getPlaybackPosition() > held);

        manager.stop();
        assertNull(manager.getCurrentTrack());
        assertFalse(manager.hasDisplayTrack());
        assertFalse(manager.getAudioHandler().hasBufferedData());
    }

    @Test
    void aLostTrackWaitsPausedAndThePauseKeyReconnectsIt() throws Exception {
        // Built before the path is broken, because building a track already requests its URL to
        // probe it.
        AudioTrack lost = track("lost", 3000);
        BROKEN.add("/lost.wav");
        manager.playNow(lost);
        // The server answers 500, and the manager waits paused with the title still shown instead
        // of moving on.
        until("the loss", 40, manager::isPaused);
        assertEquals("lost", manager.getDisplayTitle());
        BROKEN.clear();
        manager.togglePause();
        until("the reconnect", 40, () -> !manager.isPaused() && manager.getPlaybackPosition() > 0);
        // Compared by URI, since the reconnected track need not be the same object.
        assertEquals(lost.getInfo().uri, manager.getCurrentTrack().getInfo().uri);
    }

    @Test
    void repeatReplaysTheFinishedTrackInsteadOfTheNext() throws Exception {
        manager.toggleRepeat();
        manager.playList(List.of(track("again", 400), track("other", 400)), 0);
        AudioTrack firstRun = manager.getCurrentTrack();
        // A replay is a new AudioTrack object with the same title, so identity tells it apart from
        // the first run.
        until("a replay", 60, () -> manager.getCurrentTrack() != null && manager.getCurrentTrack() != firstRun);
        assertEquals("again", playing());
    }

    @Test
    void queueOrderAddNextPreviousAndWrapping() throws Exception {
        // Start index 1 plays "b"; addNext inserts its track right after the current one, and
        // addToQueue appends at the end.
        manager.playList(List.of(track("a", 3000), track("b", 3000), track("c", 3000)), 1);
        assertEquals("b", playing());
        manager.addNext(track("next", 3000));
        manager.addToQueue(track("last", 3000));
        assertEquals(List.of("a", "b", "next", "c", "last"),
                manager.getQueue().stream().map(t -> t.getInfo().title).toList());
        manager.playNext();
        assertEquals("next", playing());
        // From "next" at index 2, three steps back go to b, then a, then wrap to "last".
        manager.playPrevious();
        manager.playPrevious();
        manager.playPrevious();
        assertEquals("last", playing(), "previous wraps from the first to the last");
        manager.playNext();
        assertEquals("a", playing(), "next wraps from the last to the first");
    }

    @Test
    void shufflePlaysAPermutationFromItsStart() throws Exception {
        manager.toggleShuffle();
        List<AudioTrack> tracks = List.of(track("s1", 3000), track("s2", 3000), track("s3", 3000), track("s4", 3000));
        // Start index 3 is passed, yet playback begins at the head of the shuffled queue; sorting
        // the titles shows the queue holds each track exactly once.
        manager.playList(tracks, 3);
        List<String> queued = manager.getQueue().stream().map(t -> t.getInfo().title).toList();
        assertEquals(List.of("s1", "s2", "s3", "s4"), queued.stream().sorted().toList());
        assertEquals(queued.get(0), playing(), "shuffle starts at the head of the shuffled queue");
    }

    @Test
    void volumeIsClampedAndSetsTheSourceGain() throws Exception {
        manager.playNow(track("loud", 2000));
        ticks(2);
        // Out-of-range values are clamped to 0–100.
        manager.setVolume(150);
        assertEquals(100, manager.getVolume());
        manager.setVolume(40);
        // Gain is volume divided by 100, so 40 gives 0.4.
        assertEquals(0.4f, alGetSourcef(source(), AL_GAIN), 0.001);
        manager.setVolume(-5);
        assertEquals(0, manager.getVolume());
        // Restored so later tests start at full volume.
        manager.setVolume(100);
    }

    @Test
    void aSeekIsHeardFromTheNewPositionAtOnce() throws Exception {
        // 16 s of 343 Hz, then 1386 Hz from 8 s on; seekms=400 delays each ranged answer, so the
        // seek's new download arrives late.
        manager.playNow(manager.search(url("halves", 16000) + "&hz=343&hz2=1386&seekms=400").join().get(0));
        until("playing", 40, () -> manager.getPlaybackPosition() > 200);
        // 12 s lies in the second half. Bars are measured on the frame playing now, so leftover
        // pre-seek audio would still peak near 343 Hz.
        manager.seek(12000);
        until("audio after the seek", 40, () -> manager.getAudioHandler().hasBufferedData());
        float[] bars = manager.getAudioHandler().getSpectrumBars(8);
        // The 8 bands are centred at 60·(16000/60)^((b+0.5)/8), so band 2 is near 344 Hz and band
        // 4 near 1389 Hz, matching the two tones.
        assertTrue(bars[4] > bars[2], "1386 Hz of the second half, not 343 Hz of the first: " + java.util.Arrays.toString(bars));
    }

    @Test
    void spectrumPeaksInTheBandOfTheTonePlaying() throws Exception {
        // 691 Hz is the centre of band 3: 60·(16000/60)^(3.5/8) ≈ 691.
        manager.playNow(manager.search(url("tone", 3000) + "&hz=691").join().get(0));
        until("audio queued", 40, () -> manager.getAudioHandler().hasBufferedData());
        float[] bars = manager.getAudioHandler().getSpectrumBars(8);
        for (int band = 0; band < 8; band++) {
            if (band != 3) assertTrue(bars[3] > bars[band], "band 3 (around 691 Hz) is the highest: " + java.util.Arrays.toString(bars));
        }
        // Besides being the highest, band 3 must be above 0.5, which means louder than −30 dB on
        // the bars' −60 to 0 dB scale.
        assertTrue(bars[3] > 0.5f);
    }
}
