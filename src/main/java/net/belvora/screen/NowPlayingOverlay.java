/*
 * Draws a client-side now-playing toast in the top-right corner for a set number of ticks. show
 * stores the title and author and restarts the countdown from the configured duration. tick must
 * run once per game tick to count it down. Each frame, render uses that shared countdown to work
 * out the fade and slide, and draws cover art for the music manager's current track, or a note
 * glyph when there is none.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;
import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;

@Environment(EnvType.CLIENT)
public class NowPlayingOverlay {
    /**
     * A single shared instance, so every caller drives the same countdown.
     */
    private static final NowPlayingOverlay INSTANCE = new NowPlayingOverlay();

    public static NowPlayingOverlay getInstance() {
        return INSTANCE;
    }

    // Layout
    private static final int TOAST_HEIGHT = 40;
    private static final int ART_SIZE = 32;
    private static final int MARGIN = 8;
    private static final int FADE_TICKS = 10;

    private String title;
    private String author;
    private int remainingTicks = 0;
    private int totalTicks = 0;

    public void show(String title, String author) {
        // When toasts are disabled, the earlier title and countdown stay as they were, so a toast
        // already on screen keeps running.
        if (!ModSettings.getInstance().toastEnabled) return;
        this.title = title;
        this.author = author;
        this.totalTicks = ModSettings.getInstance().toastDurationTicks;
        this.remainingTicks = totalTicks;
    }

    public void tick() {
        if (remainingTicks > 0) {
            remainingTicks--;
        }
    }

    public void render(class_332 ctx, class_9779 tickCounter) {
        if (remainingTicks <= 0 || title == null) return;
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.field_1772 == null) return;

        int screenW = mc.method_22683().method_4486();

        // Measure text to auto-size
        int textAreaW = Math.max(
                mc.field_1772.method_1727(title),
                mc.field_1772.method_1727(author != null ? author : "")
        );
        // 46 reserves room for the accent bar and art column. A 100 px text gives 46+100+10=156,
        // which is raised to 160; a 300 px text is capped at 260.
        int toastW = Math.min(260, 46 + textAreaW + 10);
        toastW = Math.max(toastW, 160);

        // Fade in/out
        float alpha;
        // With a duration of 100 and 95 ticks left, elapsed is 5 and alpha is 0.5; with 4 left,
        // alpha is 0.4. For durations under 20 the fade-in branch wins.
        int elapsed = totalTicks - remainingTicks;

        if (elapsed < FADE_TICKS) {
            alpha = (float) elapsed / FADE_TICKS;
        } else if (remainingTicks < FADE_TICKS) {
            alpha = (float) remainingTicks / FADE_TICKS;
        } else {
            alpha = 1.0f;
        }

        // Alpha is scaled to 0..230 and placed in the top byte of each ARGB color. At elapsed 0 it
        // is 0, so nothing is drawn.
        int alphaInt = (int) (alpha * 230);
        if (alphaInt <= 0) return;

        // Slide in from right
        float slideProgress = Math.min(1.0f, (float) elapsed / FADE_TICKS);
        int targetX = screenW - toastW - MARGIN;
        // With progress 0.5 and a width of 160, x sits 84 px right of the target; at full progress
        // it rests on the target.
        int x = targetX + (int) ((1.0f - slideProgress) * (toastW + MARGIN));
        int y = MARGIN;

        // Background
        int bgColor = (alphaInt << 24) | 0x121218;
        RenderUtil.drawRoundedRect(ctx, x, y, toastW, TOAST_HEIGHT, 5, bgColor);

        // Green accent bar on left
        int accentAlpha = (alphaInt << 24) | 0x1db954;
        ctx.method_25294(x, y + 4, x + 3, y + TOAST_HEIGHT - 4, accentAlpha);

        // Cover art
        int artX = x + 6;
        int artY = y + 4;
        AudioTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
        class_2960 coverArt = currentTrack != null ? CoverArtCache.getInstance().getArt(currentTrack) : null;
        if (coverArt != null) {
            ctx.method_25290(coverArt, artX, artY, 0.0f, 0.0f, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
        } else {
            int placeholderBg = (alphaInt << 24) | 0x1a1a24;
            RenderUtil.drawRoundedRect(ctx, artX, artY, ART_SIZE, ART_SIZE, 4, placeholderBg);
            int noteColor = (alphaInt << 24) | 0x1db954;
            ctx.method_25300(mc.field_1772, "\u266b", artX + ART_SIZE / 2, artY + ART_SIZE / 2 - 4, noteColor);
        }

        // Text area
        int textX = artX + ART_SIZE + 6;
        // textX lies 44 px inside the toast, so the text gets toastW minus 50, and both lines are
        // trimmed to that width.
        int textMaxW = toastW - (textX - x) - 6;

        int textAlpha = (alphaInt << 24) | 0xe0e0e0;
        int secAlpha = (alphaInt << 24) | 0x888888;

        String trimmedTitle = RenderUtil.trimText(mc.field_1772, title, textMaxW);
        String trimmedAuthor = RenderUtil.trimText(mc.field_1772, author != null ? author : "", textMaxW);

        ctx.method_25303(mc.field_1772, trimmedTitle, textX, y + 8, textAlpha);
        ctx.method_25303(mc.field_1772, trimmedAuthor, textX, y + 22, secAlpha);
    }
}
