// Stand-in for Minecraft's MinecraftClient: one instance, tasks for the client thread, the open screen,
// 20 ticks a second and each frame drawn into an image of the GUI size.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

public class class_310 {
    private static class_310 instance;

    /** currentScreen */
    public volatile class_437 field_1755;
    /** textRenderer */
    public final class_327 field_1772 = new class_327();
    /** keyboard */
    public final class_309 field_1774 = new class_309();
    /** options */
    public final class_315 field_1690;
    /** Where the pointer is, in GUI coordinates; the host moves it. */
    public int mouseX, mouseY;

    private final class_1041 window;
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final class_9779 tickCounter = new class_9779() {};
    private volatile boolean running = true;
    private long ticks;

    public class_310(Path gameDir, int scaledWidth, int scaledHeight) {
        this.field_1690 = new class_315(gameDir);
        this.window = new class_1041(scaledWidth, scaledHeight);
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    /** Queues a task for the client thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** setScreen */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** getWindow */
    public class_1041 method_22683() {
        return window;
    }

    /** getTextureManager */
    public class_1060 method_1531() {
        return textureManager;
    }

    /** run: ticks 20 times a second until stop(), then fires CLIENT_STOPPING. */
    public void method_1514() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += 50_000_000L;
            LockSupport.parkNanos(next - System.nanoTime());
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
    }

    public void stop() {
        running = false;
    }

    /** One client tick: queued tasks, the screen's tick, END_CLIENT_TICK, then a frame. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        if (field_1755 != null) field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        render();
        synchronized (this) {
            ticks++;
            notifyAll();
        }
    }

    /** Blocks the calling thread until the client has ticked n more times. */
    public synchronized void awaitTicks(int n) throws InterruptedException {
        long target = ticks + n;
        while (ticks < target && running) wait(100);
    }

    /** Draws the world backdrop, the HUD and the open screen. */
    public BufferedImage render() {
        BufferedImage frame = new BufferedImage(window.method_4486(), window.method_4502(), BufferedImage.TYPE_INT_ARGB);
        class_332 context = new class_332(frame);
        context.method_25294(0, 0, frame.getWidth(), frame.getHeight() / 2, 0xFF78A7FF);
        context.method_25294(0, frame.getHeight() / 2, frame.getWidth(), frame.getHeight(), 0xFF5B8731);
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        if (field_1755 != null) field_1755.method_25394(context, mouseX, mouseY, 0f);
        return frame;
    }
}
