/*
 * Draws the bottom player bar and handles its input: cover art with a spectrum overlay, a title
 * and author that scroll while hovered, a row of playback buttons, a seek bar and a volume slider.
 * render rebuilds the whole layout from the fixed bounds on every frame, and mouseClicked and
 * mouseDragged repeat the same arithmetic to hit-test, so a layout change must be made in all of
 * them. Drag state, marquee timing, the heart pulse and a short status message are fields shared
 * by the input handlers, render and tick. The heart and queue buttons edit the shared playlist
 * tree and the player's queue directly.
 */
package net.belvora.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;

@Environment(EnvType.CLIENT)
public class BottomPlayerBar {

    private final BelvoRaScreen parent;
    /**
     * Fixed bounds of the bar; every position below is an offset from these, recomputed on each
     * call.
     */
    private final int x, y, w, h;
    /**
     * Status text shown to the right of the heart after a favourite or queue change; tick counts
     * savedMessageTicks down and drops the text at zero, so the value 60 keeps it visible for 60
     * tick calls.
     */
    private String savedMessage = null;
    private int savedMessageTicks = 0;
    /**
     * Time the pointer entered the text area; wasHoveringText lets render detect that entry edge
     * so each new hover restarts the marquee from offset 0 rather than mid-cycle.
     */
    private long marqueeStartMs = 0;
    private boolean wasHoveringText = false;
    /**
     * The marquee pauses 600 ms at each end and moves 0.03 px per ms, which is 30 px per second.
     */
    private static final int MARQUEE_DELAY_MS = 600;
    private static final double MARQUEE_SPEED = 0.03;
    /**
     * While a drag is active the bar shows the dragged fraction instead of the live value; a seek
     * is applied only on release, while volume is applied on every move.
     */
    private boolean seekDragging = false;
    private float seekDragProgress = 0;
    private boolean volDragging = false;
    private float volDragProgress = 0;
    /**
     * Start time of the heart pop after a click; 0 means no pulse is running, and render sets it
     * back to 0 once 300 ms have passed.
     */
    private long heartPulseMs = 0;
    private static final int HEART_PULSE_DURATION = 300;

    public BottomPlayerBar(BelvoRaScreen parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Reads live state from MusicManager on each call and draws the bar; it also updates the
     * marquee hover state and may end the heart pulse, so it changes fields as well as drawing.
     */
    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        var mgr = MusicManager.getInstance();

        ctx.method_25294(x, y, x + w, y + h, RenderUtil.BG_SIDEBAR);
        RenderUtil.drawDivider(ctx, x, y, w);

        var current = mgr.getCurrentTrack();
        boolean hasTrack = mgr.hasDisplayTrack();

        int infoX = x + 10;
        int infoY = y + 8;

        int artSize = 36;
        if (hasTrack) {
            // Art is looked up only when a track object exists; if hasDisplayTrack is true but
            // there is no current track, coverArt stays null and the placeholder note is drawn
            // instead.
            class_2960 coverArt = current != null ? CoverArtCache.getInstance().getArt(current) : null;
            if (coverArt != null) {
                RenderUtil.drawRoundedRect(ctx, infoX, infoY, artSize, artSize, 5, RenderUtil.BG_CARD);
                // The image is clipped to the 36 px square, and the clip is closed before the
                // corner mask, gloss and shadow are drawn.
                ctx.method_44379(infoX, infoY, infoX + artSize, infoY + artSize);
                ctx.method_25290(coverArt, infoX, infoY, 0, 0, artSize, artSize, artSize, artSize);
                ctx.method_44380();
                // Paint background over the pixels outside the rounded corners
                int cr = 5;
                int bgMask = RenderUtil.BG_SIDEBAR;
                // Each pixel in a 5×5 corner block is tested from its centre against the corner
                // radius: at cx=0, cy=0 the test is 4.5²+4.5²=40.5>25, so it is masked, while at
                // cx=0, cy=3 it is 20.25+2.25=22.5, so it stays; the four calls mirror one test to
                // all four corners.
                for (int cy = 0; cy < cr; cy++) {
                    for (int cx = 0; cx < cr; cx++) {
                        float dx = cr - cx - 0.5f;
                        float dy = cr - cy - 0.5f;
                        if (dx * dx + dy * dy > cr * cr) {
                            ctx.method_25294(infoX + cx, infoY + cy, infoX + cx + 1, infoY + cy + 1, bgMask);
                            ctx.method_25294(infoX + artSize - 1 - cx, infoY + cy, infoX + artSize - cx, infoY + cy + 1, bgMask);
                            ctx.method_25294(infoX + cx, infoY + artSize - 1 - cy, infoX + cx + 1, infoY + artSize - cy, bgMask);
                            ctx.method_25294(infoX + artSize - 1 - cx, infoY + artSize - 1 - cy, infoX + artSize - cx, infoY + artSize - cy, bgMask);
                        }
                    }
                }
                for (int gy = 0; gy < 5; gy++) {
                    // The gloss fades down the top five rows, with alpha 35 at gy=0 and
                    // 35·(1−4/5)=7 at gy=4, over white.
                    int glossAlpha = (int)(35.0 * (1.0 - gy / 5.0));
                    ctx.method_25294(infoX + 2, infoY + gy, infoX + artSize - 2, infoY + gy + 1, (glossAlpha << 24) | 0xFFFFFF);
                }
                for (int s = 0; s < 4; s++) {
                    // Black shadow lines along the bottom and right edges, from alpha 40 at the
                    // outer edge (s=0) down to 10 at s=3.
                    int shadowAlpha = (int)(40.0 * (1.0 - s / 4.0));
                    ctx.method_25294(infoX, infoY + artSize - 1 - s, infoX + artSize, infoY + artSize - s, shadowAlpha << 24);
                    ctx.method_25294(infoX + artSize - 1 - s, infoY, infoX + artSize - s, infoY + artSize, shadowAlpha << 24);
                }
                RenderUtil.drawRoundedOutline(ctx, infoX, infoY, artSize, artSize, 5, 0x30FFFFFF);
                // The spectrum is drawn only while playback is not paused.
                if (!mgr.isPaused()) {
                    float[] bars = mgr.getAudioHandler().getSpectrumBars(8);
                    int barW = 3, barGap = 1;
                    // Eight bars of 3 px with 1 px gaps span 8·4−1=31 px, so they start
                    // (36−31)/2=2 px in from the art's left edge.
                    int totalBarsW = bars.length * (barW + barGap) - barGap;
                    int barsStartX = infoX + (artSize - totalBarsW) / 2;
                    for (int b = 0; b < bars.length; b++) {
                        // The height grows from a 2 px floor, so a bar value of 0.5 gives 14 px;
                        // each bar's bottom sits 4 px above the art's bottom edge.
                        int barH = (int)(bars[b] * 24) + 2;
                        int bx = barsStartX + b * (barW + barGap);
                        int by = infoY + artSize - 4 - barH;
                        ctx.method_25294(bx, by, bx + barW, by + barH, 0x991DB954);
                    }
                }
            } else {
                RenderUtil.drawRoundedRect(ctx, infoX, infoY, artSize, artSize, 5, RenderUtil.BG_CARD);
                ctx.method_25300(tr, "♫", infoX + artSize / 2, infoY + artSize / 2 - 4, RenderUtil.TEXT_ACCENT);
            }

            int textAreaX = infoX + artSize + 6;
            // The text width scales with the bar: w=600 gives 600/3−60=140 px.
            int textMaxW = (w / 3) - 60;
            boolean hoveringText = RenderUtil.isInside(mouseX, mouseY, textAreaX, infoY, textMaxW, artSize);
            // Only the frame on which hovering starts resets the clock, so the marquee timing runs
            // continuously while the pointer stays inside.
            if (hoveringText && !wasHoveringText) {
                marqueeStartMs = System.currentTimeMillis();
            }
            wasHoveringText = hoveringText;

            String fullTitle = mgr.getDisplayTitle();
            String fullAuthor = mgr.getDisplayAuthor();
            int titleW = tr.method_1727(fullTitle);
            int authorW = tr.method_1727(fullAuthor);
            // Scrolled text is drawn at a negative offset from textAreaX, so this clip is what
            // hides the part that has moved outside the area.
            ctx.method_44379(textAreaX, infoY, textAreaX + textMaxW, infoY + artSize);
            // Text scrolls only while hovered and wider than the area; otherwise it is shortened
            // by trimText, so text that already fits is never moved.
            if (hoveringText && titleW > textMaxW) {
                // Title and author share marqueeStartMs but pass their own widths, so each line
                // runs its own cycle length and they drift apart.
                int scrollOffset = computeMarqueeOffset(titleW, textMaxW);
                ctx.method_25303(tr, fullTitle, textAreaX - scrollOffset, infoY + 4, RenderUtil.TEXT_PRIMARY);
            } else {
                String title = RenderUtil.trimText(tr, fullTitle, textMaxW);
                ctx.method_25303(tr, title, textAreaX, infoY + 4, RenderUtil.TEXT_PRIMARY);
            }
            if (hoveringText && authorW > textMaxW) {
                int scrollOffset = computeMarqueeOffset(authorW, textMaxW);
                ctx.method_25303(tr, fullAuthor, textAreaX - scrollOffset, infoY + 16, RenderUtil.TEXT_SECONDARY);
            } else {
                String author = RenderUtil.trimText(tr, fullAuthor, textMaxW);
                ctx.method_25303(tr, author, textAreaX, infoY + 16, RenderUtil.TEXT_SECONDARY);
            }
            ctx.method_44380();
            boolean marqueeActive = hoveringText && (titleW > textMaxW || authorW > textMaxW);
            if (marqueeActive) {
                // Fade the scrolling text out at both edges
                int fadeW = 12;
                int fadeRGB = 0x0D0D12;
                int fadeAlphaMax = 230;
                for (int i = 0; i < fadeW; i++) {
                    // Alpha falls linearly inward from each edge: i=0 gives 230, i=6 gives 115 and
                    // i=11 gives 230/12, cast to 19.
                    int alpha = (int)(fadeAlphaMax * (1.0 - (float)i / fadeW));
                    int color = (alpha << 24) | fadeRGB;
                    ctx.method_25294(textAreaX + i, infoY, textAreaX + i + 1, infoY + artSize, color);
                    ctx.method_25294(textAreaX + textMaxW - 1 - i, infoY, textAreaX + textMaxW - i, infoY + artSize, color);
                }
            }
        } else {
            ctx.method_25303(tr, Lang.get("belvora.player.nothing_playing"), infoX, infoY + 10, RenderUtil.TEXT_SECONDARY);
        }

        int centerX = x + w / 2;
        int ctrlY = y + 6;

        int btnW = 24, btnH = 20, gap = 6;
        // Five 24 px slots with four 6 px gaps make 144 px centred on the bar; shuffle sits at
        // startX, previous at +30, play (28 px wide) at +60, next at +94, repeat at +124 and the
        // heart at +154, with the queue button 30 px left of startX.
        int totalW = btnW * 5 + gap * 4;
        int startX = centerX - totalW / 2;

        int queueBtnX = startX - btnW - gap;
        if (hasTrack) {
            boolean queueHover = RenderUtil.isInside(mouseX, mouseY, queueBtnX, ctrlY, btnW, btnH);
            // An ✕ is shown when the current track's URI is already in the queue folder, a +
            // otherwise; clicking toggles between the two.
            boolean inQueue = isCurrentInQueue();
            if (inQueue) {
                RenderUtil.drawRoundedRect(ctx, queueBtnX, ctrlY, btnW, btnH, 4, queueHover ? 0xFF3A2020 : 0xFF2A1A1A);
                ctx.method_25300(tr, "✕", queueBtnX + btnW / 2, ctrlY + 6, 0xFFFF5555);
            } else {
                RenderUtil.drawRoundedRect(ctx, queueBtnX, ctrlY, btnW, btnH, 4, queueHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                ctx.method_25300(tr, "+", queueBtnX + btnW / 2, ctrlY + 6, RenderUtil.TEXT_PRIMARY);
            }
        }

        boolean shuffleHover = RenderUtil.isInside(mouseX, mouseY, startX, ctrlY, btnW, btnH);
        RenderUtil.drawRoundedRect(ctx, startX, ctrlY, btnW, btnH, 4, shuffleHover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
        ctx.method_25300(tr, "🔀", startX + btnW / 2, ctrlY + 6,
                mgr.isShuffleEnabled() ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_SECONDARY);

        int prevX = startX + btnW + gap;
        boolean prevHover = RenderUtil.isInside(mouseX, mouseY, prevX, ctrlY, btnW, btnH);
        RenderUtil.drawRoundedRect(ctx, prevX, ctrlY, btnW, btnH, 4, prevHover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
        ctx.method_25300(tr, "⏮", prevX + btnW / 2, ctrlY + 6, RenderUtil.TEXT_PRIMARY);

        int playX = prevX + btnW + gap;
        boolean playHover = RenderUtil.isInside(mouseX, mouseY, playX, ctrlY, btnW + 4, btnH);
        RenderUtil.drawRoundedRect(ctx, playX, ctrlY, btnW + 4, btnH, 6, playHover ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        // The play icon is shown whenever playback is paused or there is no track object, even if
        // a display track exists.
        String playIcon = (mgr.isPaused() || current == null) ? "▶" : "⏸";
        ctx.method_25300(tr, playIcon, playX + (btnW + 4) / 2, ctrlY + 6, 0xFFFFFFFF);

        int nextX = playX + btnW + 4 + gap;
        boolean nextHover = RenderUtil.isInside(mouseX, mouseY, nextX, ctrlY, btnW, btnH);
        RenderUtil.drawRoundedRect(ctx, nextX, ctrlY, btnW, btnH, 4, nextHover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
        ctx.method_25300(tr, "⏭", nextX + btnW / 2, ctrlY + 6, RenderUtil.TEXT_PRIMARY);

        int repX = nextX + btnW + gap;
        boolean repHover = RenderUtil.isInside(mouseX, mouseY, repX, ctrlY, btnW, btnH);
        RenderUtil.drawRoundedRect(ctx, repX, ctrlY, btnW, btnH, 4, repHover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
        ctx.method_25300(tr, "🔁", repX + btnW / 2, ctrlY + 6,
                mgr.isRepeatEnabled() ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_SECONDARY);

        int heartBtnX = repX + btnW + gap;
        if (hasTrack) {
            boolean inLibrary = isCurrentInLibrary();
            boolean heartHover = RenderUtil.isInside(mouseX, mouseY, heartBtnX, ctrlY, btnW, btnH);
            float heartScale = 1.0f;
            if (heartPulseMs > 0) {
                long elapsed = System.currentTimeMillis() - heartPulseMs;
                if (elapsed < HEART_PULSE_DURATION) {
                    float t = (float) elapsed / HEART_PULSE_DURATION;
                    // The scale follows one half sine wave over 300 ms: 1.0 at the start, a peak
                    // of 1.3 at 150 ms, and back towards 1.0 at the end.
                    heartScale = 1.0f + 0.3f * (float) Math.sin(t * Math.PI);
                } else {
                    heartPulseMs = 0;
                }
            }
            RenderUtil.drawRoundedRect(ctx, heartBtnX, ctrlY, btnW, btnH, 4,
                    heartHover ? (inLibrary ? 0xFF2A1A1A : RenderUtil.BG_CARD_HOVER) : RenderUtil.BG_CARD);
            // Scales within 1% of 1.0 skip the matrix push entirely; the later pop uses the same
            // test so pushes and pops stay paired.
            if (heartScale > 1.01f) {
                // Scale the heart around the button center
                ctx.method_51448().method_22903();
                // The translate, scale, translate sequence moves the button centre to the origin,
                // scales there and moves it back, so the glyph grows in place instead of drifting
                // towards the corner.
                ctx.method_51448().method_46416(heartBtnX + btnW / 2f, ctrlY + btnH / 2f, 0.0f);
                ctx.method_51448().method_22905(heartScale, heartScale, 1.0f);
                ctx.method_51448().method_46416(-(heartBtnX + btnW / 2f), -(ctrlY + btnH / 2f), 0.0f);
            }
            ctx.method_25300(tr, inLibrary ? "♥" : "♡", heartBtnX + btnW / 2, ctrlY + 6,
                    inLibrary ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);
            if (heartScale > 1.01f) {
                ctx.method_51448().method_22909();
            }
        }

        // The status message is drawn even when the heart is hidden, at the position the heart
        // would take.
        if (savedMessage != null && savedMessageTicks > 0) {
            ctx.method_25303(tr, savedMessage, heartBtnX + btnW + 4, ctrlY + 6, RenderUtil.TEXT_ACCENT);
        }

        // The seek bar is 40 px wider than the button row (184 px) and starts 4 px below the
        // buttons.
        int barW = totalW + 40;
        int barX = centerX - barW / 2;
        int barY = ctrlY + btnH + 4;

        if (hasTrack) {
            long pos = mgr.getPlaybackPosition();
            long dur = mgr.getDisplayDuration();
            // A zero or unknown duration gives progress 0 rather than a division by zero.
            float progress = dur > 0 ? (float) pos / dur : 0;
            float displayProgress = seekDragging ? seekDragProgress : progress;
            // During a seek drag the elapsed time label shows where the release would land, e.g.
            // 0.25 of a 200000 duration shows 50000.
            long displayPos = seekDragging ? (long)(dur * seekDragProgress) : pos;

            ctx.method_25303(tr, MusicManager.formatDuration(displayPos), barX - 30, barY, RenderUtil.TEXT_SECONDARY);
            RenderUtil.drawProgressBar(ctx, barX, barY + 2, barW, 4, displayProgress, RenderUtil.BG_INPUT, RenderUtil.ACCENT);
            ctx.method_25303(tr, MusicManager.formatDuration(dur), barX + barW + 4, barY, RenderUtil.TEXT_SECONDARY);
        } else {
            RenderUtil.drawProgressBar(ctx, barX, barY + 2, barW, 4, 0, RenderUtil.BG_INPUT, RenderUtil.BG_INPUT);
        }

        int volX = x + w - 100, volY = y + 18;
        int volBarW = 70;
        int vol = mgr.getVolume();

        // Volume 0 shows the muted icon, 1–49 the low icon and 50 or more the loud icon.
        String volIcon = vol == 0 ? "🔇" : vol < 50 ? "🔉" : "🔊";
        ctx.method_25303(tr, volIcon, volX - 14, volY + 2, RenderUtil.TEXT_SECONDARY);
        float volProgress = volDragging ? volDragProgress : vol / 100f;
        RenderUtil.drawProgressBar(ctx, volX, volY + 5, volBarW, 4, volProgress, RenderUtil.BG_INPUT, RenderUtil.ACCENT);
        // The knob sits at the current fraction of the 70 px bar and appears only on hover or
        // while dragging.
        int knobX = volX + (int)(volBarW * volProgress);
        boolean volHover = RenderUtil.isInside(mouseX, mouseY, volX - 4, volY, volBarW + 8, 16) || volDragging;
        if (volHover) {
            ctx.method_25294(knobX - 3, volY + 3, knobX + 3, volY + 9, 0xFFFFFFFF);
        }

        // While dragging, the percentage is truncated from the drag fraction, so 0.567 shows 56%.
        int displayVol = volDragging ? (int)(volDragProgress * 100) : vol;
        ctx.method_25300(tr, displayVol + "%", volX + volBarW / 2, volY - 8, RenderUtil.TEXT_SECONDARY);
    }

    /** Ping-pong scroll offset: wait, scroll to the end, wait, scroll back, wait. */
    private int computeMarqueeOffset(int textWidth, int maxWidth) {
        // Example: a 200 px title in a 140 px area has an overflow of 60 px, taking 60/0.03=2000
        // ms to scroll; cycleDuration is 2600 and the full cycle is 2·2600+1200=6400 ms.
        int overflow = textWidth - maxWidth;
        if (overflow <= 0) return 0;
        long elapsed = System.currentTimeMillis() - marqueeStartMs;
        // scrollTime starts only after the first 600 ms, so every hover begins with a pause at
        // offset 0.
        if (elapsed < MARQUEE_DELAY_MS) return 0;
        long scrollTime = elapsed - MARQUEE_DELAY_MS;
        int cycleDuration = (int)(overflow / MARQUEE_SPEED) + MARQUEE_DELAY_MS;
        int totalCycle = cycleDuration * 2 + MARQUEE_DELAY_MS * 2;
        int phase = (int)(scrollTime % totalCycle);
        // Phases of the 6400 ms example: 0–2600 scrolling forward, reaching 60 at 2000 and
        // holding; 2600–3200 holding at the end; 3200–5800 scrolling back; 5800–6400 resting at 0.
        if (phase < cycleDuration) {
            return (int)Math.min(phase * MARQUEE_SPEED, overflow);
        } else if (phase < cycleDuration + MARQUEE_DELAY_MS) {
            return overflow;
        } else if (phase < cycleDuration * 2 + MARQUEE_DELAY_MS) {
            int backPhase = phase - cycleDuration - MARQUEE_DELAY_MS;
            return overflow - (int)Math.min(backPhase * MARQUEE_SPEED, overflow);
        } else {
            return 0;
        }
    }

    /**
     * Called once per tick; it counts down the status message and clears it when the count reaches
     * zero.
     */
    public void tick() {
        if (savedMessageTicks > 0) {
            savedMessageTicks--;
            if (savedMessageTicks <= 0) savedMessage = null;
        }
    }

    /**
     * No popup is opened by this bar, so the answer is always false.
     */
    public boolean isFolderPopupOpen() {
        return false;
    }

    /**
     * Hit-tests against the same layout as render and returns true when a control consumed the
     * press. The queue and heart buttons are tested only when a display track exists, which
     * matches when render draws them.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        var mgr = MusicManager.getInstance();
        var current = mgr.getCurrentTrack();
        boolean hasTrack = mgr.hasDisplayTrack();

        int centerX = x + w / 2, ctrlY = y + 6;
        int btnW = 24, btnH = 20, gap = 6;
        int totalW = btnW * 5 + gap * 4;
        int startX = centerX - totalW / 2;
        int queueBtnX = startX - btnW - gap;
        int prevX = startX + btnW + gap;
        int playX = prevX + btnW + gap;
        int nextX = playX + btnW + 4 + gap;
        int repX = nextX + btnW + gap;
        int heartBtnX = repX + btnW + gap;

        if (hasTrack && RenderUtil.isInside(mx, my, queueBtnX, ctrlY, btnW, btnH)) {
            toggleCurrentQueue();
            return true;
        }
        if (hasTrack && RenderUtil.isInside(mx, my, heartBtnX, ctrlY, btnW, btnH)) {
            toggleCurrentFavorite();
            // Starts the heart pulse that render animates over the next 300 ms.
            heartPulseMs = System.currentTimeMillis();
            return true;
        }
        if (RenderUtil.isInside(mx, my, startX, ctrlY, btnW, btnH)) {
            mgr.toggleShuffle();
            return true;
        }
        if (RenderUtil.isInside(mx, my, prevX, ctrlY, btnW, btnH)) {
            mgr.playPrevious();
            return true;
        }
        // A click on play with no track object does nothing but is still consumed.
        if (RenderUtil.isInside(mx, my, playX, ctrlY, btnW + 4, btnH)) {
            if (mgr.getCurrentTrack() != null) {
                mgr.togglePause();
                if (mgr.isPaused()) {
                    // After toggling, the overlay text is chosen by the new paused state.
                    NowPlayingOverlay.getInstance().show(
                            "Музыка на паузе", "");
                } else {
                    NowPlayingOverlay.getInstance().show(
                            "Музыка играет", "");
                }
            }
            return true;
        }
        if (RenderUtil.isInside(mx, my, nextX, ctrlY, btnW, btnH)) {
            mgr.playNext();
            return true;
        }
        if (RenderUtil.isInside(mx, my, repX, ctrlY, btnW, btnH)) {
            mgr.toggleRepeat();
            return true;
        }

        int volX = x + w - 100, volY = y + 18;
        int volBarW = 70;
        // Pressing the volume bar only starts a preview; the new value reaches MusicManager on
        // drag and is applied and saved on release.
        if (RenderUtil.isInside(mx, my, volX - 4, volY, volBarW + 8, 16)) {
            volDragging = true;
            // The hit area extends 4 px past each end, so the fraction is clamped; pressing 4 px
            // left of volX gives −4/70, clamped to 0.
            volDragProgress = (float) Math.clamp((mx - volX) / volBarW, 0.0, 1.0);
            return true;
        }

        int barW = totalW + 40;
        int barX = centerX - barW / 2;
        int barY = ctrlY + btnH + 4;
        // A seek drag starts only when a track object exists, and the hit zone is 8 px tall,
        // reaching 2 px above the drawn bar.
        if (current != null && RenderUtil.isInside(mx, my, barX, barY - 2, barW, 8)) {
            seekDragging = true;
            seekDragProgress = (float) Math.clamp((mx - barX) / barW, 0.0, 1.0);
            return true;
        }

        return false;
    }

    /**
     * Only one drag can be active, since each press starts at most one; seek is tested first and
     * only updates the preview fraction.
     */
    public boolean mouseDragged(double mx, double my, int button, double deltaX, double deltaY) {
        if (seekDragging) {
            int centerX = x + w / 2;
            int btnW = 24, gap = 6;
            int totalW = btnW * 5 + gap * 4;
            int barW = totalW + 40;
            int barX = centerX - barW / 2;
            seekDragProgress = (float) Math.clamp((mx - barX) / barW, 0.0, 1.0);
            return true;
        }
        if (volDragging) {
            int volX = x + w - 100;
            int volBarW = 70;
            volDragProgress = (float) Math.clamp((mx - volX) / volBarW, 0.0, 1.0);
            var mgr = MusicManager.getInstance();
            // Volume follows the pointer live, truncated to an int, so a fraction of 0.999 sets
            // 99.
            int newVol = (int)(volDragProgress * 100);
            mgr.setVolume(newVol);
            return true;
        }
        return false;
    }

    public boolean mouseReleased(double mx, double my, int button) {
        // Releasing a seek drag seeks once to the dragged fraction of the track's own getDuration;
        // if the track has gone, the drag still ends and the event is consumed.
        if (seekDragging) {
            seekDragging = false;
            var mgr = MusicManager.getInstance();
            var current = mgr.getCurrentTrack();
            if (current != null) {
                long seekTo = (long)(current.getDuration() * seekDragProgress);
                mgr.seek(seekTo);
            }
            return true;
        }
        if (volDragging) {
            volDragging = false;
            var mgr = MusicManager.getInstance();
            int finalVol = (int)(volDragProgress * 100);
            mgr.setVolume(finalVol);
            // Settings are written once per volume drag, on release, rather than on every move.
            ModSettings.getInstance().volume = finalVol;
            ModSettings.getInstance().save();
            return true;
        }
        return false;
    }

    /**
     * The heart is drawn filled when the current URI appears anywhere in the playlist tree outside
     * the queue folder.
     */
    private boolean isCurrentInLibrary() {
        var mgr = MusicManager.getInstance();
        var current = mgr.getCurrentTrack();
        if (current == null) return false;
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        return findTrackInNode(root, current.getInfo().uri);
    }

    private boolean findTrackInNode(PlaylistNode node, String uri) {
        // Folders never match; the root itself is tested, and uri.equals handles a track node with
        // a null URL by returning false.
        if (!node.isFolder() && uri.equals(node.getTrackUrl())) return true;
        if (node.getChildren() != null) {
            for (var child : node.getChildren()) {
                // The queue folder doesn't count as library
                if (child.isFolder() && "▶ Now Playing".equals(child.getName())) continue;
                if (findTrackInNode(child, uri)) return true;
            }
        }
        return false;
    }

    /**
     * Toggles the current track in the library. If any copy exists outside the queue, one copy is
     * removed; otherwise a new track node is added. The playlist tree is saved either way, and a
     * 60-tick status message is set.
     */
    private void toggleCurrentFavorite() {
        var mgr = MusicManager.getInstance();
        var current = mgr.getCurrentTrack();
        if (current == null) return;
        var pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        // Only the first match is removed, so if the library holds duplicates the heart stays
        // filled after the click.
        if (removeTrackFromTree(root, current.getInfo().uri)) {
            pm.save();
            savedMessage = Lang.get("belvora.ctx.removed_fav");
            savedMessageTicks = 60;
            return;
        }
        // A new favourite goes into the root's first folder other than the queue folder, or into
        // the root when it has none.
        PlaylistNode target = SearchTab.firstLibraryFolder(root);
        PlaylistNode node = PlaylistNode.createTrack(
                current.getInfo().title,
                current.getInfo().author,
                current.getInfo().uri,
                current.getDuration()
        );
        // The node is created from the current track's title, author, URI and duration.
        target.addChild(node);
        pm.save();
        savedMessage = Lang.get("belvora.common.added_to", target.getName());
        savedMessageTicks = 60;
    }

    /**
     * Depth-first search that removes the first non-folder child whose URL matches, skipping the
     * queue folder so that queue entries are kept.
     */
    private boolean removeTrackFromTree(PlaylistNode parent, String uri) {
        if (parent.getChildren() == null) return false;
        for (var child : parent.getChildren()) {
            if (!child.isFolder() && uri.equals(child.getTrackUrl())) {
                // Returns as soon as the child is removed, so the loop never continues over the
                // list it has just modified.
                parent.removeChild(child);
                return true;
            }
            if (child.isFolder() && !"▶ Now Playing".equals(child.getName()) && removeTrackFromTree(child, uri)) return true;
        }
        return false;
    }

    /**
     * Matches only direct children of the queue folder by URI; nested folders are not searched.
     */
    private boolean isCurrentInQueue() {
        var mgr = MusicManager.getInstance();
        var current = mgr.getCurrentTrack();
        if (current == null) return false;
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() == null) return false;
        // A child with a null track URL simply fails to match.
        return queue.getChildren().stream()
                .anyMatch(c -> current.getInfo().uri.equals(c.getTrackUrl()));
    }

    /**
     * Toggles the current track in the queue. An existing entry is removed from the folder and
     * from MusicManager by URI; otherwise one of each is added. A 60-tick status message is set in
     * both cases.
     */
    private void toggleCurrentQueue() {
        var mgr = MusicManager.getInstance();
        var current = mgr.getCurrentTrack();
        if (current == null) return;
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() != null) {
            for (var child : queue.getChildren()) {
                if (current.getInfo().uri.equals(child.getTrackUrl())) {
                    // Only the first matching child is removed before returning, so the loop does
                    // not continue after the list changes.
                    queue.removeChild(child);
                    mgr.removeFromQueue(current.getInfo().uri);
                    savedMessage = Lang.get("belvora.ctx.removed_queue");
                    savedMessageTicks = 60;
                    return;
                }
            }
        }
        PlaylistNode node = PlaylistNode.createTrack(
                current.getInfo().title,
                current.getInfo().author,
                current.getInfo().uri,
                current.getDuration()
        );
        // Adding writes both a folder entry and a clone into the player's queue; removal above
        // takes both out.
        queue.addChild(node);
        mgr.addToQueue(current.makeClone());
        savedMessage = Lang.get("belvora.ctx.added_queue");
        savedMessageTicks = 60;
    }
}
