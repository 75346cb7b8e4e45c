/*
 * Builds and runs the main BelvoRa screen: a 42-pixel sidebar with tab buttons and a settings
 * button, a content area, and a full-width player bar along the bottom. method_25426 computes the
 * layout and creates all four tab objects and the player bar, but it initializes only the active
 * tab. switchTab later clears widgets and initializes the newly chosen tab. activeTab decides
 * which tab object receives drawing, mouse, scroll, key and character events. An open context menu
 * or the player bar's folder popup takes clicks first, and cover-art textures are released when
 * the screen closes.
 */
package net.belvora.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Главный экран BelvoRa. Управляет вкладками и нижней панелью плеера.
 * Макет:
 *   ┌──────────────────────────────────┐
 *   │ [Sidebar 42px] │  Content Area   │
 *   │ 🔍 ♫ 🔥 ✦     │                 │
 *   │                │                 │
 *   ├────────────────┴─────────────────┤
 *   │ Bottom Player Bar (52px)          │
 *   └──────────────────────────────────┘
 */
@Environment(EnvType.CLIENT)
public class BelvoRaScreen extends class_437 {

    /**
     * Declaration order matters: method_25402 walks Tab.values() to hit-test the sidebar, so the
     * order must match the order of the buttons drawn in drawSidebar.
     */
    @Environment(EnvType.CLIENT)
    public enum Tab { SEARCH, LIBRARY, TRENDS, RECOMMENDATIONS }

    /** Ширина боковой панели */
    private static final int SIDEBAR_WIDTH = 42;
    /** Высота нижней панели плеера */
    private static final int PLAYER_BAR_HEIGHT = 52;
    /** Отступ контента вдоль краёв */
    private static final int MARGIN = 8;

    /**
     * This field keeps its value across repeated method_25426 calls on the same instance, so
     * rebuilding the layout reopens the tab that was last chosen instead of going back to SEARCH.
     */
    private Tab activeTab = Tab.SEARCH;

    // Вкладки
    private SearchTab searchTab;
    private LibraryTab libraryTab;
    private TrendsTab trendsTab;
    private RecommendationsTab recsTab;

    // Нижняя панель
    private BottomPlayerBar playerBar;

    // Content area bounds
    private int contentX, contentY, contentW, contentH;

    // Анимация появления контента
    private long openTime;
    private static final long FADE_DURATION_MS = 300;

    public BelvoRaScreen() {
        super(class_2561.method_43470("BelvoRa"));
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        // This is reset on every layout pass, so the timer read by getFadeAlpha restarts whenever
        // method_25426 runs.
        openTime = System.currentTimeMillis();

        // Content starts one pixel past the sidebar to leave room for the divider drawn at x =
        // SIDEBAR_WIDTH. With field_22789 = 427 and field_22790 = 240, the content area is at x 43
        // with width 384 and height 188. After the 8-pixel margin on every side, each tab gets an
        // inner box at (51, 8) measuring 368 by 172.
        contentX = SIDEBAR_WIDTH + 1;
        contentY = 0;
        contentW = this.field_22789 - SIDEBAR_WIDTH - 1;
        contentH = this.field_22790 - PLAYER_BAR_HEIGHT;

        // Создаём все вкладки
        searchTab = new SearchTab(this, contentX + MARGIN, contentY + MARGIN,
                contentW - MARGIN * 2, contentH - MARGIN * 2);
        libraryTab = new LibraryTab(this, contentX + MARGIN, contentY + MARGIN,
                contentW - MARGIN * 2, contentH - MARGIN * 2);
        trendsTab = new TrendsTab(this, contentX + MARGIN, contentY + MARGIN,
                contentW - MARGIN * 2, contentH - MARGIN * 2);
        recsTab = new RecommendationsTab(this, contentX + MARGIN, contentY + MARGIN,
                contentW - MARGIN * 2, contentH - MARGIN * 2);

        // The bar spans the full width and starts where contentH ends, so the click and scroll
        // tests below use the same field_22790 - PLAYER_BAR_HEIGHT boundary.
        playerBar = new BottomPlayerBar(this, 0, this.field_22790 - PLAYER_BAR_HEIGHT,
                this.field_22789, PLAYER_BAR_HEIGHT);

        // Инициализируем активную вкладку
        switch (activeTab) {
            // Only the active tab is initialized here; the other three stay constructed but
            // uninitialized until switchTab selects them.
            case SEARCH -> searchTab.init();
            case LIBRARY -> libraryTab.init();
            case TRENDS -> trendsTab.init();
            case RECOMMENDATIONS -> recsTab.init();
        }
    }

    /**
     * Добавляет текстовое поле как дочерний элемент экрана.
     */
    public void addField(class_342 field) {
        // This is public so the tabs and player bar, which receive this screen in their
        // constructors, can register fields with it.
        this.method_25429(field);
    }

    /**
     * Устанавливает фокус на указанное текстовое поле.
     */
    public void setFocusedField(class_342 field) {
        this.method_48265(field);
    }

    @Override
    public void method_25420(class_332 ctx, int mouseX, int mouseY, float delta) {
        // Основной фон — полупрозрачный тёмный
        ctx.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0080810);
    }

    @Override
    public void method_25394(class_332 ctx, int mouseX, int mouseY, float delta) {
        // super draws first, so anything it draws sits underneath the sidebar, content panel and
        // tab output drawn afterwards.
        super.method_25394(ctx, mouseX, mouseY, delta);

        float alpha = getFadeAlpha();
        // getFadeAlpha is below 0.01 only for the first 3 ms after openTime (0.01 × 300). During
        // that window only super's drawing appears; after it, each frame draws the full layout.
        if (alpha < 0.01f) return;

        // === SIDEBAR ===
        drawSidebar(ctx, mouseX, mouseY);

        // === CONTENT AREA ===
        RenderUtil.drawRoundedRect(ctx, contentX, contentY, contentW, contentH, 0, RenderUtil.BG_DARK);

        // === РЕНДЕРИМ АКТИВНУЮ ВКЛАДКУ ===
        switch (activeTab) {
            case SEARCH -> searchTab.render(ctx, mouseX, mouseY, delta);
            case LIBRARY -> libraryTab.render(ctx, mouseX, mouseY, delta);
            case TRENDS -> trendsTab.render(ctx, mouseX, mouseY, delta);
            case RECOMMENDATIONS -> recsTab.render(ctx, mouseX, mouseY, delta);
        }

        // === BOTTOM PLAYER BAR ===
        playerBar.render(ctx, mouseX, mouseY, delta);

        // === Контекстное меню (рендерим поверх всего, включая sidebar и player bar) ===
        if (activeTab == Tab.SEARCH) searchTab.renderContextMenu(ctx, mouseX, mouseY);
        // LIBRARY gets no context-menu pass here, which matches method_25402, where isCtxOpen is
        // checked only for the other three tabs.
        if (activeTab == Tab.TRENDS) trendsTab.renderContextMenu(ctx, mouseX, mouseY);
        if (activeTab == Tab.RECOMMENDATIONS) recsTab.renderContextMenu(ctx, mouseX, mouseY);
    }

    // ================================================================
    // SIDEBAR
    // ================================================================

    private void drawSidebar(class_332 ctx, int mouseX, int mouseY) {
        // Фон сайдбара
        ctx.method_25294(0, 0, SIDEBAR_WIDTH, this.field_22790 - PLAYER_BAR_HEIGHT, RenderUtil.BG_SIDEBAR);

        // Логотип сверху
        ctx.method_25300(this.field_22793, "N", SIDEBAR_WIDTH / 2, 8, RenderUtil.TEXT_ACCENT);

        // Разделитель
        RenderUtil.drawDivider(ctx, 6, 22, SIDEBAR_WIDTH - 12);

        // Кнопки вкладок
        int btnY = 30;
        // Each button is 30 px tall with a 4 px gap, giving tops at 30, 64, 98 and 132.
        // method_25402 repeats these numbers, so both places must change together.
        int btnSize = 30;
        drawSidebarButton(ctx, mouseX, mouseY, btnY, btnSize, Tab.SEARCH, "🔍");
        btnY += btnSize + 4;
        drawSidebarButton(ctx, mouseX, mouseY, btnY, btnSize, Tab.LIBRARY, "♫");
        btnY += btnSize + 4;
        drawSidebarButton(ctx, mouseX, mouseY, btnY, btnSize, Tab.TRENDS, "🔥");
        btnY += btnSize + 4;
        drawSidebarButton(ctx, mouseX, mouseY, btnY, btnSize, Tab.RECOMMENDATIONS, "✦");

        // Кнопка настроек в самом низу sidebar
        int gearY = this.field_22790 - PLAYER_BAR_HEIGHT - btnSize - 6;
        // The settings button sits 6 px above the player bar. With field_22790 = 240, gearY = 240
        // - 52 - 30 - 6 = 152, which overlaps the last tab button (132 to 162) on short windows.
        boolean gearHover = RenderUtil.isInside(mouseX, mouseY, 4, gearY, SIDEBAR_WIDTH - 8, btnSize);
        if (gearHover) {
            RenderUtil.drawRoundedRect(ctx, 4, gearY, SIDEBAR_WIDTH - 8, btnSize, 5, RenderUtil.BG_CARD);
        }
        int gearColor = gearHover ? RenderUtil.TEXT_PRIMARY : RenderUtil.TEXT_SECONDARY;
        // Иконка шестерёнки
        int gearCx = SIDEBAR_WIDTH / 2;
        int gearCy = gearY + btnSize / 2;
        RenderUtil.drawGearIcon(ctx, gearCx, gearCy, 15, gearColor);

        // Правый край sidebar
        ctx.method_25294(SIDEBAR_WIDTH, 0, SIDEBAR_WIDTH + 1, this.field_22790 - PLAYER_BAR_HEIGHT, RenderUtil.DIVIDER);
    }

    private void drawSidebarButton(class_332 ctx, int mouseX, int mouseY, int btnY, int btnSize, Tab tab, String icon) {
        // Drawing and hover use a box inset 4 px on each side, while method_25402 hit-tests the
        // full sidebar width, so clicks in those 4 px margins still switch tabs.
        boolean hover = RenderUtil.isInside(mouseX, mouseY, 4, btnY, SIDEBAR_WIDTH - 8, btnSize);

        // Active beats hover: the active button uses BG_CARD_HOVER and a hovered inactive one uses
        // BG_CARD. Otherwise nothing is drawn, because the TRANSPARENT check skips the rect call.
        int bg = activeTab == tab ? RenderUtil.BG_CARD_HOVER : hover ? RenderUtil.BG_CARD : RenderUtil.TRANSPARENT;
        if (bg != RenderUtil.TRANSPARENT) {
            RenderUtil.drawRoundedRect(ctx, 4, btnY, SIDEBAR_WIDTH - 8, btnSize, 5, bg);
        }

        // Индикатор активности
        if (activeTab == tab) {
            // This is a 3 px strip at the sidebar's left edge, inset 4 px at top and bottom; for
            // btnY = 30 it covers y 34 to 56.
            ctx.method_25294(0, btnY + 4, 3, btnY + btnSize - 4, RenderUtil.ACCENT);
        }

        // The icon is centered horizontally, and (30 - 8) / 2 = 11 puts its top 11 px below btnY.
        ctx.method_25300(this.field_22793, icon,
                SIDEBAR_WIDTH / 2, btnY + (btnSize - 8) / 2,
                activeTab == tab ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_SECONDARY);
    }

    // ================================================================
    // INPUT HANDLING
    // ================================================================

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // 1. Контекстное меню — имеет абсолютный приоритет
        if (activeTab == Tab.SEARCH && searchTab.isCtxOpen()) {
            // An open context menu receives the click even when it lands outside the menu. Its
            // result is returned without trying the sidebar, the player bar or super.
            return searchTab.mouseClicked(mouseX, mouseY, button);
        }
        if (activeTab == Tab.TRENDS && trendsTab.isCtxOpen()) {
            return trendsTab.mouseClicked(mouseX, mouseY, button);
        }
        if (activeTab == Tab.RECOMMENDATIONS && recsTab.isCtxOpen()) {
            return recsTab.mouseClicked(mouseX, mouseY, button);
        }

        // 2. Popup выбора папки в BottomPlayerBar
        if (playerBar.isFolderPopupOpen()) {
            // While the folder popup is open, every click goes to the bar, even one over the
            // sidebar.
            return playerBar.mouseClicked(mouseX, mouseY, button);
        }

        // 3. Клик по кнопкам вкладок на sidebar
        int btnY = 30;
        int btnSize = 30;
        // Walking Tab.values() ties each 34 px step to the enum order. For example, a click at y =
        // 70 falls in the second slot (64 to 94) and selects LIBRARY.
        for (Tab tab : Tab.values()) {
            if (RenderUtil.isInside(mouseX, mouseY, 0, btnY, SIDEBAR_WIDTH, btnSize)) {
                switchTab(tab);
                return true;
            }
            btnY += btnSize + 4;
        }

        // Клик по кнопке настроек
        int gearY = this.field_22790 - PLAYER_BAR_HEIGHT - btnSize - 6;
        // Tabs are tested before this, so where the settings button overlaps a tab, the tab wins.
        // The settings screen receives this screen as its argument.
        if (RenderUtil.isInside(mouseX, mouseY, 0, gearY, SIDEBAR_WIDTH, btnSize)) {
            class_310.method_1551().method_1507(new SettingsScreen(this));
            return true;
        }

        // Клик по Bottom Player Bar
        if (mouseY >= this.field_22790 - PLAYER_BAR_HEIGHT) {
            // Any click at or below the bar's top edge goes to the bar, and its result is returned
            // without falling through to the tab.
            return playerBar.mouseClicked(mouseX, mouseY, button);
        }

        // Делегируем активной вкладке
        switch (activeTab) {
            case SEARCH -> { if (searchTab.mouseClicked(mouseX, mouseY, button)) return true; }
            case LIBRARY -> { if (libraryTab.mouseClicked(mouseX, mouseY, button)) return true; }
            case TRENDS -> { if (trendsTab.mouseClicked(mouseX, mouseY, button)) return true; }
            case RECOMMENDATIONS -> { if (recsTab.mouseClicked(mouseX, mouseY, button)) return true; }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double hAmount, double vAmount) {
        // Scroll по контенту если курсор в content area
        if (mouseY < this.field_22790 - PLAYER_BAR_HEIGHT && mouseX > SIDEBAR_WIDTH) {
            // The test excludes x = SIDEBAR_WIDTH itself and everything from the bar's top edge
            // down. Only the vertical amount is forwarded, and the tab's result is returned
            // without falling back to super.
            return switch (activeTab) {
                case SEARCH -> searchTab.mouseScrolled(mouseX, mouseY, vAmount);
                case LIBRARY -> libraryTab.mouseScrolled(mouseX, mouseY, vAmount);
                case TRENDS -> trendsTab.mouseScrolled(mouseX, mouseY, vAmount);
                case RECOMMENDATIONS -> recsTab.mouseScrolled(mouseX, mouseY, vAmount);
            };
        }
        return super.method_25401(mouseX, mouseY, hAmount, vAmount);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Drags and releases go to the player bar whatever the active tab or cursor position; tabs
        // are not given these events here.
        if (playerBar.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (playerBar.mouseReleased(mouseX, mouseY, button)) return true;
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Only SEARCH and LIBRARY receive key presses, and only LIBRARY receives typed characters;
        // on other tabs these events go straight to super.
        if (activeTab == Tab.SEARCH && searchTab.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (activeTab == Tab.LIBRARY && libraryTab.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (activeTab == Tab.LIBRARY && libraryTab.charTyped(chr, modifiers)) return true;
        return super.method_25400(chr, modifiers);
    }

    // ================================================================
    // TAB SWITCHING
    // ================================================================

    private void switchTab(Tab tab) {
        // Clicking the current tab returns here, so its widgets are not cleared and rebuilt.
        if (activeTab == tab) return;
        activeTab = tab;
        // Убираем все старые виджеты; новая вкладка создаёт свои
        this.method_37067();
        // init runs after the clear, so the widgets the new tab adds survive it.
        switch (tab) {
            case SEARCH -> searchTab.init();
            case LIBRARY -> libraryTab.init();
            case TRENDS -> trendsTab.init();
            case RECOMMENDATIONS -> recsTab.init();
        }
    }

    @Override
    public void method_25393() {
        super.method_25393();
        // The player bar is the only component ticked; the tabs get no per-tick call.
        playerBar.tick();
    }

    private float getFadeAlpha() {
        long elapsed = System.currentTimeMillis() - openTime;
        // The ramp is linear: 150 ms after openTime gives 0.5, and anything from 300 ms on is held
        // at 1.
        return Math.clamp((float) elapsed / FADE_DURATION_MS, 0f, 1f);
    }

    @Override
    public boolean method_25421() { return false; }

    // Освобождаем все GPU-текстуры обложек при закрытии экрана
    @Override
    public void method_25432() {
        super.method_25432();
        CoverArtCache.getInstance().releaseAllTextures();
    }
}
