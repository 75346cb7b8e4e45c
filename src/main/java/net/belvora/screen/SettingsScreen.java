/*
 * Draws a scrollable settings panel with on/off switches, sliders, two action buttons, six
 * key-binding rows and a back button, and handles clicks, drags, scrolling and key presses on it.
 * method_25394 lays rows out top to bottom by passing a running y through the draw helpers, and
 * method_25402 recomputes the same y offsets by hand to find what a click hit, so the two must
 * change together. The active slider, the cache-cleared message and the binding being changed are
 * kept in fields between calls. maxScrollOffset is only known after a render pass. Setting changes
 * go straight into ModSettings and are saved at once.
 */
package net.belvora.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.belvora.BelvoRaClient;
import net.belvora.audio.MusicManager;
import net.belvora.config.ModSettings;
import org.lwjgl.glfw.GLFW;

/**
 * BelvoRa 设置界面
 */
@Environment(EnvType.CLIENT)
public class SettingsScreen extends class_437 {

    /**
     * Screen shown again by method_25419 when this one is left.
     */
    private final class_437 parent;

    // 布局
    private int panelX, panelY, panelW, panelH;

    // 滚动
    private float scrollOffset = 0;
    /**
     * Upper bound for scrollOffset, recomputed at the end of every render from the content height;
     * it stays 0 until the first render, so scrolling before then has no effect.
     */
    private float maxScrollOffset = 0;

    // 状态
    private String draggingSlider = null;
    /**
     * Result text from the last cache clear, shown in place of the button label until 3000 ms
     * after cacheMessageTime, after which the renderer resets it to null.
     */
    private String cacheMessage = null;
    private long cacheMessageTime = 0;
    /**
     * Binding that waits for the next key press; it is set by a click on a key button and cleared
     * by method_25404 once a key is assigned.
     */
    private class_304 rebindingKey = null;

    public SettingsScreen(class_437 parent) {
        super(class_2561.method_43470("BelvoRa Settings"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // The panel is at most 320 wide, with a 20 px margin on each side in narrow windows. A
        // width of 854 gives 320 wide at x 267, and a width of 300 gives 260 at x 20. The height
        // always fills the window minus 20 at the top and bottom.
        this.panelW = Math.min(320, field_22789 - 40);
        this.panelH = field_22790 - 40;
        this.panelX = (field_22789 - panelW) / 2;
        this.panelY = 20;
    }

    /**
     * Covers the whole window with a translucent dark fill.
     */
    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // 半透明背景
        ctx.method_25294(0, 0, field_22789, field_22790, 0xC0080810);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The superclass draws first, so the panel and every row below paint over it.
        super.method_25394(ctx, mouseX, mouseY, delta);

        ModSettings settings = ModSettings.getInstance();

        // 面板
        RenderUtil.drawRoundedRect(ctx, panelX, panelY, panelW, panelH, 6, RenderUtil.BG_DARK);
        RenderUtil.drawRoundedOutline(ctx, panelX, panelY, panelW, panelH, 6, RenderUtil.DIVIDER);

        // 标题
        ctx.method_25300(field_22793, "⚙ " + Lang.get("belvora.settings.title"), panelX + panelW / 2, panelY + 10, RenderUtil.TEXT_ACCENT);

        // 分隔线
        RenderUtil.drawDivider(ctx, panelX + 12, panelY + 24, panelW - 24);

        // 内容区
        int contentTop = panelY + 28;
        // Rows start 4 px below contentTop and are clipped to this band. method_25402 rejects
        // clicks outside the same band, so the offsets 28 and 4 must match there.
        int contentBottom = panelY + panelH - 4;

        ctx.method_44379(panelX, contentTop, panelX + panelW, contentBottom);

        // Each helper returns the y for the next row, so the order of calls is the layout, and
        // scrollOffset shifts every row up by the same amount.
        int y = panelY + 32 - (int) scrollOffset;
        int left = panelX + 16;
        int rowW = panelW - 32;

        // === 界面设置组 ===
        y = drawSectionHeader(ctx, y, left, Lang.get("belvora.settings.section.interface"));

        // Toast 开关
        y = drawToggle(ctx, mouseX, mouseY, y, left, rowW,
                Lang.get("belvora.settings.toast_enabled"), settings.toastEnabled);

        // Toast 持续时间
        if (settings.toastEnabled) {
            // The duration slider only exists while toasts are on, so everything below moves up 30
            // px when they are off, and the click handler mirrors this. Example: 100 ticks shows
            // as 5.0s, with the knob at (100-20)/180 ≈ 0.44 of the bar.
            y = drawSlider(ctx, mouseX, mouseY, y, left, rowW,
                    Lang.get("belvora.settings.toast_duration"),
                    settings.toastDurationTicks, 20, 200,
                    "toast_duration", (settings.toastDurationTicks / 20f) + "s");
        }
        y += 6;

        // === 音频设置组 ===
        y = drawSectionHeader(ctx, y, left, Lang.get("belvora.settings.section.audio"));

        // 音量
        y = drawSlider(ctx, mouseX, mouseY, y, left, rowW,
                Lang.get("belvora.settings.volume"),
                MusicManager.getInstance().getVolume(), 0, 100,
                "volume", MusicManager.getInstance().getVolume() + "%");

        // 自动暂停
        y = drawToggle(ctx, mouseX, mouseY, y, left, rowW,
                Lang.get("belvora.settings.auto_pause"), settings.autoPauseInMenu);

        y += 4;

        // 音频重连按钮
        int reconnBtnW = rowW;
        int reconnBtnH = 18;
        // The hover state only changes the fill colour; the click itself is handled in
        // method_25402.
        boolean reconnHover = RenderUtil.isInside(mouseX, mouseY, left, y, reconnBtnW, reconnBtnH);
        RenderUtil.drawRoundedRect(ctx, left, y, reconnBtnW, reconnBtnH, 4, reconnHover ? 0xFF993333 : 0xFF662222);
        ctx.method_25300(field_22793, Lang.get("belvora.settings.reconnect_audio"), left + reconnBtnW / 2, y + 5, 0xFFFFFFFF);
        y += reconnBtnH + 6;

        // 清除缓存按钮
        int cacheBtnH = 18;
        boolean cacheHover = RenderUtil.isInside(mouseX, mouseY, left, y, rowW, cacheBtnH);
        RenderUtil.drawRoundedRect(ctx, left, y, rowW, cacheBtnH, 4, cacheHover ? 0xFF666644 : 0xFF444433);

        String cacheBtnText;
        // The message replaces the label only within 3000 ms of the click. Once it expires it is
        // nulled here, which also turns the label colour back to white.
        if (cacheMessage != null && System.currentTimeMillis() - cacheMessageTime < 3000) {
            cacheBtnText = cacheMessage;
        } else {
            cacheMessage = null;
            cacheBtnText = Lang.get("belvora.settings.clear_cache");
        }
        ctx.method_25300(field_22793, cacheBtnText, left + rowW / 2, y + 5, cacheMessage != null ? RenderUtil.TEXT_ACCENT : 0xFFFFFFFF);
        y += cacheBtnH + 8;

        // === 快捷键设置组 ===
        y = drawSectionHeader(ctx, y, left, Lang.get("belvora.settings.section.controls"));

        // 快捷键绑定
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.open"), BelvoRaClient.getOpenMusicKey());
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.play_pause"), BelvoRaClient.getPlayPauseKey());
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.next"), BelvoRaClient.getNextTrackKey());
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.prev"), BelvoRaClient.getPrevTrackKey());
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.volume_up"), BelvoRaClient.getVolumeUpKey());
        y = drawKeybindRow(ctx, mouseX, mouseY, y, left, rowW, Lang.get("key.belvora.volume_down"), BelvoRaClient.getVolumeDownKey());

        y += 12;

        // 返回按钮
        int btnW = 80;
        int btnH = 20;
        int btnX = panelX + (panelW - btnW) / 2;
        boolean hoverBack = RenderUtil.isInside(mouseX, mouseY, btnX, y, btnW, btnH);
        RenderUtil.drawRoundedRect(ctx, btnX, y, btnW, btnH, 4, hoverBack ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        ctx.method_25300(field_22793, Lang.get("belvora.settings.back"), btnX + btnW / 2, y + 6, 0xFFFFFFFF);

        ctx.method_44380();

        // 更新最大滚动
        int totalContentHeight = (y + btnH + 8) - (panelY + 32) + (int) scrollOffset;
        int visibleHeight = contentBottom - contentTop;
        maxScrollOffset = Math.max(0, totalContentHeight - visibleHeight);
    }

    private int drawSectionHeader(class_332 ctx, int y, int left, String label) {
        ctx.method_25303(field_22793, label, left, y, RenderUtil.TEXT_ACCENT);
        // Each section header takes 14 px, which the click handler adds as a fixed step.
        return y + 14;
    }

    /**
     * Draws the label and a 24x12 switch at the right edge of the row. When the value is true the
     * knob sits at the right end (sx + 12), otherwise at sx. The row takes 20 px.
     */
    private int drawToggle(class_332 ctx, int mouseX, int mouseY, int y, int left, int rowW, String label, boolean value) {
        ctx.method_25303(field_22793, label, left, y + 2, RenderUtil.TEXT_PRIMARY);

        // 开关按钮
        int sw = 24;
        int sh = 12;
        int sx = left + rowW - sw;
        int sy = y + 1;

        RenderUtil.drawRoundedRect(ctx, sx, sy, sw, sh, 6, value ? RenderUtil.ACCENT : 0xFF444455);
        int knobX = value ? sx + sw - sh : sx;
        RenderUtil.drawRoundedRect(ctx, knobX + 1, sy + 1, sh - 2, sh - 2, 5, 0xFFFFFFFF);

        return y + 20;
    }

    /**
     * progress is the value's fraction of min..max, and the knob travels over barW - 6 so its 6 px
     * width stays inside the bar. The label line takes 14 px and the bar 16, 30 px in all. min and
     * max must differ, or progress is not a finite number.
     */
    private int drawSlider(class_332 ctx, int mouseX, int mouseY, int y, int left, int rowW,
                           String label, int value, int min, int max, String sliderId, String valueText) {
        ctx.method_25303(field_22793, label, left, y + 2, RenderUtil.TEXT_PRIMARY);
        int textW = field_22793.method_1727(valueText);
        ctx.method_25303(field_22793, valueText, left + rowW - textW, y + 2, RenderUtil.TEXT_SECONDARY);

        y += 14;

        // 滑块
        int barW = rowW;
        int barH = 6;
        float progress = (float) (value - min) / (max - min);
        RenderUtil.drawProgressBar(ctx, left, y, barW, barH, progress, 0xFF333344, RenderUtil.ACCENT);

        // 旋钮
        int knobX = left + (int) (progress * (barW - 6));
        RenderUtil.drawRoundedRect(ctx, knobX, y - 2, 6, 10, 3, 0xFFFFFFFF);

        return y + 16;
    }

    /**
     * Shows "..." while this binding is the one being changed, a dash when method_1415 returns
     * true, and otherwise the name from method_16007. The row is chosen by reference comparison
     * with rebindingKey. Each row takes 22 px, which the click loop assumes.
     */
    private int drawKeybindRow(class_332 ctx, int mouseX, int mouseY, int y, int left, int rowW, String label, class_304 key) {
        ctx.method_25303(field_22793, label, left, y + 3, RenderUtil.TEXT_PRIMARY);

        // key 按钮
        int btnW = 60;
        int btnH = 16;
        int btnX = left + rowW - btnW;
        boolean hover = RenderUtil.isInside(mouseX, mouseY, btnX, y, btnW, btnH);
        boolean isRebinding = rebindingKey == key;

        String keyName;
        if (isRebinding) {
            keyName = "...";
        } else {
            if (key.method_1415()) {
                keyName = "—";
            } else {
                keyName = key.method_16007().getString();
            }
        }

        int bg = isRebinding ? 0xFF444488 : (hover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
        RenderUtil.drawRoundedRect(ctx, btnX, y, btnW, btnH, 4, bg);
        ctx.method_25300(field_22793, keyName, btnX + btnW / 2, y + 4, isRebinding ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);

        return y + 22;
    }

    /**
     * 绘制文本输入框
     */
    private int drawTextField(class_332 ctx, int mouseX, int mouseY, int y, int left, int rowW,
                              String label, String value, boolean editing, String placeholder) {
        // 标签
        ctx.method_25303(field_22793, label, left, y + 2, RenderUtil.TEXT_PRIMARY);
        y += 14;

        // 输入框背景
        int fieldH = 14;
        int border = editing ? RenderUtil.ACCENT : RenderUtil.DIVIDER;
        RenderUtil.drawRoundedRect(ctx, left, y, rowW, fieldH, 3, RenderUtil.BG_CARD);
        RenderUtil.drawRoundedOutline(ctx, left, y, rowW, fieldH, 3, border);

        // 内容或占位符
        if (value != null && !value.isEmpty()) {
            // 如果文本太长，截断显示
            String displayText = value;
            // Leading characters are dropped one at a time until the text fits within rowW - 8, so
            // the end of the value stays visible, and an ellipsis is prefixed if any were dropped.
            // The last character is never dropped, so the loop always ends.
            int maxTextW = rowW - 8;
            while (field_22793.method_1727(displayText) > maxTextW && displayText.length() > 1) {
                displayText = displayText.substring(1);
            }
            if (displayText.length() < value.length()) {
                displayText = "…" + displayText;
            }
            ctx.method_25303(field_22793, displayText, left + 4, y + 3, RenderUtil.TEXT_PRIMARY);
        } else if (placeholder != null) {
            ctx.method_25303(field_22793, placeholder, left + 4, y + 3, RenderUtil.TEXT_SECONDARY);
        }

        // 光标（编辑状态下闪烁）
        if (editing) {
            // The cursor sits after the width of the full, untrimmed value, held 4 px inside the
            // right edge, and is drawn only in the first 500 ms of each second so it blinks.
            int cursorX = left + 4 + (value != null ? field_22793.method_1727(value) : 0);
            cursorX = Math.min(cursorX, left + rowW - 4);
            if (System.currentTimeMillis() % 1000 < 500) {
                ctx.method_25294(cursorX, y + 2, cursorX + 1, y + fieldH - 2, RenderUtil.TEXT_PRIMARY);
            }
        }

        // The row is the 14 px label, the 14 px field and a 4 px gap.
        return y + fieldH + 4;
    }

    /**
     * 处理字符输入
     */
    @Override
    public boolean method_25400(char chr, int modifiers) {
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here; other buttons and clicks outside the clipped band go to
        // the superclass.
        if (button != 0) return super.method_25402(mouseX, mouseY, button);
        // Controls scrolled out of the clipped content area can't be clicked.
        if (mouseY < panelY + 28 || mouseY >= panelY + panelH - 4) return super.method_25402(mouseX, mouseY, button);

        ModSettings settings = ModSettings.getInstance();

        int left = panelX + 16;
        int rowW = panelW - 32;
        // Row positions are not stored, so these hit tests repeat the offsets of method_25394 step
        // by step. Any change to row heights or order there must be mirrored here.
        int y = panelY + 32 - (int) scrollOffset;

        // Toast 开关
        y += 14; // section header
        int sw = 24, sx = left + rowW - sw;
        // Same 24x12 rectangle that drawToggle draws at y + 1.
        if (RenderUtil.isInside(mouseX, mouseY, sx, y + 1, sw, 12)) {
            settings.toastEnabled = !settings.toastEnabled;
            settings.save();
            return true;
        }
        y += 20;

        // Toast 持续
        if (settings.toastEnabled) {
            y += 14;
            // The hit box starts 2 px above the bar and is 14 px tall, which covers the knob that
            // reaches 2 px above the bar.
            if (RenderUtil.isInside(mouseX, mouseY, left, y - 2, rowW, 14)) {
                draggingSlider = "toast_duration";
                // Starting a drag also applies the value at the click point at once.
                updateSliderDrag(mouseX);
                return true;
            }
            y += 16;
        }
        y += 6;

        // === 音频设置组 ===
        y += 14;
        // 音量滑块
        y += 14;
        if (RenderUtil.isInside(mouseX, mouseY, left, y - 2, rowW, 14)) {
            draggingSlider = "volume";
            updateSliderDrag(mouseX);
            return true;
        }
        y += 16;

        // 自动暂停
        sx = left + rowW - sw;
        if (RenderUtil.isInside(mouseX, mouseY, sx, y + 1, sw, 12)) {
            settings.autoPauseInMenu = !settings.autoPauseInMenu;
            settings.save();
            return true;
        }
        y += 20;

        // 音频重连按钮
        y += 4;
        int reconnBtnW = rowW;
        int reconnBtnH = 18;
        if (RenderUtil.isInside(mouseX, mouseY, left, y, reconnBtnW, reconnBtnH)) {
            MusicManager mgr = MusicManager.getInstance();
            mgr.restartAudioEngine();
            return true;
        }
        y += reconnBtnH + 6;

        // 清除缓存按钮
        int cacheBtnH = 18;
        if (RenderUtil.isInside(mouseX, mouseY, left, y, rowW, cacheBtnH)) {
            // clearDiskCache returns a count, which goes into the localized message that
            // method_25394 shows for the next 3 seconds.
            int deleted = CoverArtCache.getInstance().clearDiskCache();
            cacheMessage = Lang.get("belvora.settings.cache_cleared", String.valueOf(deleted));
            cacheMessageTime = System.currentTimeMillis();
            return true;
        }
        y += cacheBtnH + 8;

        // === 快捷键设置组 ===
        y += 14; // section header
        // 快捷键绑定 (6个绑定，每个22px高)
        class_304[] keys = {
                BelvoRaClient.getOpenMusicKey(),
                BelvoRaClient.getPlayPauseKey(),
                BelvoRaClient.getNextTrackKey(),
                BelvoRaClient.getPrevTrackKey(),
                BelvoRaClient.getVolumeUpKey(),
                BelvoRaClient.getVolumeDownKey()
        };
        int keyBtnW = 60;
        // The order of the keys must match the six drawKeybindRow calls. Each button is 60x16 at
        // the right edge of its row, and rows step by 22 px.
        for (class_304 key : keys) {
            int keyBtnX = left + rowW - keyBtnW;
            if (RenderUtil.isInside(mouseX, mouseY, keyBtnX, y, keyBtnW, 16)) {
                // This only marks the binding; the new key is assigned on the next key press in
                // method_25404.
                rebindingKey = key;
                return true;
            }
            y += 22;
        }
        y += 12;

        // 返回按钮
        int btnW = 80, btnH = 20;
        int btnX = panelX + (panelW - btnW) / 2;
        if (RenderUtil.isInside(mouseX, mouseY, btnX, y, btnW, btnH)) {
            method_25419();
            return true;
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    /**
     * While a slider is active, every drag updates it from the pointer's x position alone,
     * wherever the pointer moves.
     */
    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingSlider != null) {
            updateSliderDrag(mouseX);
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing the button ends the drag; the values were already saved on each
        // updateSliderDrag step.
        if (draggingSlider != null) {
            draggingSlider = null;
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    private void updateSliderDrag(double mouseX) {
        ModSettings settings = ModSettings.getInstance();
        int left = panelX + 16;
        int rowW = panelW - 32;
        // pct is the pointer's fraction across the row, clamped to 0..1, so dragging past either
        // end pins the value. Example: the pointer at the middle of the row gives pct 0.5, which
        // sets volume 50, or 20 + 90 = 110 ticks (5.5s).
        float pct = (float) Math.clamp((mouseX - left) / rowW, 0, 1);

        switch (draggingSlider) {
            case "volume":
                // Because of truncation, 100 is reached only at pct 1.0. The value is pushed to
                // MusicManager, whose getVolume feeds the slider drawn in the next frame, and it
                // is saved on every drag step.
                settings.volume = (int) (pct * 100);
                MusicManager.getInstance().setVolume(settings.volume);
                settings.save();
                break;
            case "toast_duration":
                // Gives a range of 20 to 200 ticks, the same bounds the slider is drawn with.
                settings.toastDurationTicks = 20 + (int) (pct * 180); // 1s - 10s
                settings.save();
                break;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        // Each unit of vAmount moves 10 px, and a positive vAmount scrolls toward the top. The
        // clamp uses the maxScrollOffset from the last render.
        scrollOffset = (float) Math.clamp(scrollOffset - vAmount * 10, 0, maxScrollOffset);
        return true;
    }

    /**
     * 处理按键输入（用于快捷键绑定）
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While a binding waits, this branch takes every key press, Escape included. Escape
        // assigns class_3675.field_16237 instead of its own key code.
        if (rebindingKey != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // ESC 取消绑定
                rebindingKey.method_1422(class_3675.field_16237);
            } else {
                // 设置新的按键绑定
                rebindingKey.method_1422(class_3675.method_15985(keyCode, scanCode));
            }
            // 保存并更新
            class_304.method_1426();
            // After the assignment, class_304.method_1426 runs and method_1640 is called on
            // field_1690. The pending binding is then cleared, so later presses go to the
            // superclass again.
            class_310.method_1551().field_1690.method_1640();
            rebindingKey = null;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public void method_25419() {
        // Shows parent through method_1507 instead of calling the superclass.
        class_310.method_1551().method_1507(parent);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
