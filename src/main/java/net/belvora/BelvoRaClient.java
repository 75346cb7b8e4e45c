/*
 * Registers six key bindings, pushes the saved volume into the shared MusicManager and routes its
 * track changes to the now-playing overlay, then drives everything from the end of each client
 * tick. Each tick first advances audio output, the drain and the overlay, then handles pending key
 * presses, then applies the menu auto-pause. The bindings live in static fields, so other classes
 * can read them through the getters once onInitializeClient has run.
 */
package net.belvora;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;
import net.belvora.screen.BelvoRaScreen;
import net.belvora.screen.NowPlayingOverlay;
import org.lwjgl.glfw.GLFW;

/**
 * Клиентская точка входа: клавиши, тик клиента, HUD-тост, автопауза в меню игры.
 */
@Environment(EnvType.CLIENT)
public class BelvoRaClient implements ClientModInitializer {
    private static final String KEY_CATEGORY = "key.categories.belvora";

    /**
     * Static, and set only in onInitializeClient; the getters below return null before that.
     */
    private static class_304 openMusicKey;
    private static class_304 playPauseKey;
    private static class_304 nextTrackKey;
    private static class_304 prevTrackKey;
    private static class_304 volumeUpKey;
    private static class_304 volumeDownKey;

    /** true, если музыку поставила на паузу автопауза меню игры. */
    private boolean pausedByMenu = false;

    @Override
    public void onInitializeClient() {
        openMusicKey = registerKey("open", GLFW.GLFW_KEY_M);
        playPauseKey = registerKey("play_pause", GLFW.GLFW_KEY_K);
        nextTrackKey = registerKey("next", GLFW.GLFW_KEY_RIGHT);
        prevTrackKey = registerKey("prev", GLFW.GLFW_KEY_LEFT);
        volumeUpKey = registerKey("volume_up", GLFW.GLFW_KEY_UP);
        volumeDownKey = registerKey("volume_down", GLFW.GLFW_KEY_DOWN);

        MusicManager manager = MusicManager.getInstance();
        // The saved volume (0–100) is applied before any track plays; BelvoRaClientTest expects a
        // saved 40 to show up here.
        manager.setVolume(ModSettings.getInstance().volume);
        // Every track change MusicManager reports goes to the overlay as title and author; whether
        // a toast is then drawn depends on the overlay and the toast settings.
        manager.setOnTrackChange((title, author) -> NowPlayingOverlay.getInstance().show(title, author));

        HudRenderCallback.EVENT.register(NowPlayingOverlay.getInstance()::render);
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndTick);
        // Lets MusicManager shut down from the CLIENT_STOPPING event.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> MusicManager.getInstance().shutdown());
        BelvoRa.LOGGER.info("BelvoRa: клиент инициализирован");
    }

    private static class_304 registerKey(String name, int defaultKey) {
        // The short name is appended to "key.belvora.", e.g. "volume_up" gives
        // "key.belvora.volume_up", and all bindings share KEY_CATEGORY; the helper's returned
        // binding is what the static fields keep.
        return KeyBindingHelper.registerKeyBinding(new class_304("key.belvora." + name, defaultKey, KEY_CATEGORY));
    }

    /**
     * Each while loop repeats its action for as long as method_1436 keeps returning true, so
     * presses that pile up within one tick are all acted on.
     */
    private void onEndTick(class_310 client) {
        MusicManager manager = MusicManager.getInstance();
        // AudioHandler only writes new PCM to OpenAL in its tick, so skipping this call would stop
        // fresh audio from reaching the source.
        manager.getAudioHandler().tick();
        manager.tickDrain();
        NowPlayingOverlay.getInstance().tick();

        while (openMusicKey.method_1436()) client.method_1507(new BelvoRaScreen());
        while (playPauseKey.method_1436()) manager.togglePause();
        while (nextTrackKey.method_1436()) manager.playNext();
        while (prevTrackKey.method_1436()) manager.playPrevious();
        while (volumeUpKey.method_1436()) changeVolume(manager, 10);
        while (volumeDownKey.method_1436()) changeVolume(manager, -10);

        // Автопауза: ставим музыку на паузу, пока открыто меню игры, и продолжаем, когда оно закрыто
        boolean inGameMenu = client.field_1755 instanceof class_433;
        // Pauses only when the setting is on, a track is current and it is not already paused. A
        // track paused by hand is therefore never marked pausedByMenu, and closing the menu will
        // not resume it.
        if (inGameMenu && ModSettings.getInstance().autoPauseInMenu && !pausedByMenu
                && manager.getCurrentTrack() != null && !manager.isPaused()) {
            manager.togglePause();
            pausedByMenu = true;
        } else if (!inGameMenu && pausedByMenu) {
            // Runs on the first tick after the menu closes, even if autoPauseInMenu was switched
            // off in the meantime. It resumes only if the track is still paused, so a resume
            // pressed while the menu was open is not undone by a second toggle.
            pausedByMenu = false;
            if (manager.isPaused()) manager.togglePause();
        }
    }

    /**
     * Steps the volume by delta, then reads it back, so the stored value is whatever MusicManager
     * kept after clamping (PlaybackTest shows 150 becoming 100); at 100, another +10 just saves
     * 100 again. Every press rewrites settings.json.
     */
    private static void changeVolume(MusicManager manager, int delta) {
        manager.setVolume(manager.getVolume() + delta);
        ModSettings settings = ModSettings.getInstance();
        settings.volume = manager.getVolume();
        settings.save();
    }

    /**
     * The startup test reads the open key's bound name through this getter; each getter returns
     * null before onInitializeClient.
     */
    public static class_304 getOpenMusicKey() { return openMusicKey; }
    public static class_304 getPlayPauseKey() { return playPauseKey; }
    public static class_304 getNextTrackKey() { return nextTrackKey; }
    public static class_304 getPrevTrackKey() { return prevTrackKey; }
    public static class_304 getVolumeUpKey() { return volumeUpKey; }
    public static class_304 getVolumeDownKey() { return volumeDownKey; }
}
