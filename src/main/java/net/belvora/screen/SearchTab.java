/*
 * Draws and drives a search panel inside BelvoRaScreen: a query field with a button, a status
 * line, a scrollable list of tracks, and a right-click menu that is drawn by a separate call.
 * Queries go through MusicManager.search asynchronously, and each completed search replaces the
 * results and starts a staggered entry animation. While there are no results, no search is running
 * and the field is blank, the list instead shows up to ten suggestion tracks, requested once from
 * init. render, mouseClicked and mouseScrolled each rebuild the same layout numbers and choose the
 * same list, so drawn rows and hit tests line up. Favourites and the queue are nodes in the
 * PlaylistManager tree, and the queue lives in a root folder named Now Playing that the favourite
 * lookups skip.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.belvora.BelvoRa;
import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;
import org.lwjgl.glfw.GLFW;

/**
 * Вкладка поиска треков.
 *
 * Предоставляет текстовое поле для ввода запроса,
 * кнопку поиска, а также список результатов с
 * индикацией играющего трека и возможностью
 * запуска воспроизведения по клику.
 *
 * Правый клик открывает контекстное меню с тремя
 * пунктами: «Воспроизвести следующим», «Добавить в очередь»,
 * «Скопировать ссылку».
 *
 * Использует mouseScrolled для прокрутки результатов.
 */
@Environment(EnvType.CLIENT)
public class SearchTab {

    /**
     * Receives the search field through addField and setFocusedField in init.
     */
    private final BelvoRaScreen parent;
    /**
     * Origin and size of the tab's area; every element position below is computed from these, and
     * h bounds how many rows fit.
     */
    private final int x;
    private final int y;
    private final int w;
    private final int h;

    /**
     * Null until init runs, which is why render and the list-choice checks test it before use.
     */
    private class_342 searchField;
    /**
     * Replaced wholesale by each completed search; as soon as it is non-empty it is shown instead
     * of suggestions.
     */
    private final List<AudioTrack> results = new ArrayList<>();
    /**
     * Filled once by loadSuggestions with at most the first ten tracks of its response.
     */
    private final List<AudioTrack> suggestions = new ArrayList<>();
    /**
     * Index of the first visible row in whichever list is displayed; both lists share it, and only
     * the start of a search resets it to 0.
     */
    private int scrollOffset = 0;
    /**
     * True from the start of a search until its future completes or fails; while set, suggestions
     * stay hidden even though results is empty.
     */
    private boolean searching = false;
    /**
     * An empty message means no status text, which lets the suggestions heading use that row
     * instead.
     */
    private String statusMessage = "";
    /**
     * Set before the request is sent, so a second init call on the same instance does not start
     * another load.
     */
    private boolean suggestionsLoaded = false;

    /**
     * Row pitch in pixels for both drawing and hit testing; row backgrounds are drawn 2 pixels
     * shorter to leave a gap.
     */
    private static final int ITEM_HEIGHT = 28;
    /**
     * The field widget is FIELD_HEIGHT-4 = 18 pixels high and sits inside the 26-pixel rounded box
     * that render draws.
     */
    private static final int FIELD_HEIGHT = 22;

    // Каскадная анимация появления результатов поиска
    private long cascadeStartMs = 0;
    /**
     * Each row waits index × 70 ms after cascadeStartMs, then takes 350 ms to fade and slide in; a
     * cascadeStartMs of 0 turns the animation off, which is the state until the first search
     * completes.
     */
    private static final int CASCADE_STAGGER_MS = 70;
    private static final int CASCADE_DURATION_MS = 350;

    /**
     * Создаёт вкладку поиска.
     */
    public SearchTab(BelvoRaScreen parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Инициализирует UI-компоненты вкладки.
     */
    public void init() {
        class_327 tr = class_310.method_1551().field_1772;
        // The widget sits at (x+12, y+27) and is w-56 wide, inside the box render draws at (x,
        // y+18) with width w-38, which leaves room for the hint icon on its left.
        searchField = new class_342(tr, x + 12, y + 27, w - 56, FIELD_HEIGHT - 4,
                class_2561.method_43470(""));
        searchField.method_1880(200);
        searchField.method_47404(class_2561.method_43470(Lang.get("belvora.search.placeholder")));
        searchField.method_1858(false);
        searchField.method_1868(RenderUtil.TEXT_PRIMARY);
        searchField.method_1860(RenderUtil.TEXT_SECONDARY);
        // Registering through parent lets the screen pass input to the field; giving it focus
        // means keyPressed reacts to Enter straight away.
        parent.addField(searchField);
        parent.setFocusedField(searchField);

        // Список популярных (интересных) треков по умолчанию
        if (!suggestionsLoaded) {
            // Only the first init of this instance requests suggestions.
            loadSuggestions();
        }
    }

    /**
     * Загружает список популярных треков для подсказок.
     */
    private void loadSuggestions() {
        suggestionsLoaded = true;
        // Загружаем "интересные" треков для первоначального отображения
        MusicManager.getInstance().search("scsearch:popular music 2026")
                .thenAccept(tracks -> {
                    // Cleared inside the callback so the list holds only the latest response; for
                    // example, 25 returned tracks give limit 10.
                    suggestions.clear();
                    int limit = Math.min(tracks.size(), 10);
                    for (int i = 0; i < limit; i++) {
                        suggestions.add(tracks.get(i));
                    }
                });
    }

    /**
     * Рендерит вкладку поиска.
     */
    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;

        // ── Заголовок ──
        ctx.method_25303(tr, Lang.get("belvora.search.title"),
                x, y + 4, RenderUtil.TEXT_PRIMARY);

        // ── Поле поиска со скруглением ──
        int fieldX = x;
        // The field box starts at y+18 and is 26 high; the button takes the last 34 pixels of the
        // width, so the box width of w-38 leaves a 4-pixel gap before it.
        int fieldY = y + 18;
        int fieldW = w - 38;
        int fieldH = 26;
        boolean focused = searchField != null && searchField.method_25370();
        RenderUtil.drawRoundedRect(ctx, fieldX, fieldY, fieldW, fieldH, 6, 0xFF16161E);
        RenderUtil.drawRoundedOutline(ctx, fieldX, fieldY, fieldW, fieldH, 6,
                focused ? RenderUtil.ACCENT : 0xFF2A2A3A);

        // Подсказка с иконкой лупы
        if (searchField != null && searchField.method_1882().isEmpty() && !focused) {
            // The icon is drawn only while the field is empty and unfocused, acting as a hint.
            ctx.method_25303(tr, "\uD83D\uDD0D", fieldX + 6, fieldY + 7, RenderUtil.TEXT_SECONDARY);
        }

        if (searchField != null) {
            searchField.method_25394(ctx, mouseX, mouseY, delta);
        }

        // ── Кнопка поиска (скруглённая) ──
        int btnX = x + w - 34;
        int btnY = y + 18;
        // The button's hover box is the same 34×26 box that mouseClicked tests.
        boolean btnHover = RenderUtil.isInside(mouseX, mouseY, btnX, btnY, 34, fieldH);
        RenderUtil.drawRoundedRect(ctx, btnX, btnY, 34, fieldH, 6,
                btnHover ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        ctx.method_25300(tr, "\uD83D\uDD0D", btnX + 17, btnY + 8, 0xFFFFFFFF);

        // ── Статус поиска ──
        int statusY = y + 48;
        if (!statusMessage.isEmpty()) {
            ctx.method_25303(tr, statusMessage, x, statusY, RenderUtil.TEXT_SECONDARY);
        }

        // ── Результаты поиска с каскадной анимацией появления ──
        boolean showSuggestions = results.isEmpty() && !searching
                && (searchField == null || searchField.method_1882().trim().isEmpty());
        // Once any text is typed, the results list is shown even before a search, so it stays
        // empty until Enter or the button. The same rule is repeated in mouseClicked and
        // mouseScrolled.
        List<AudioTrack> displayList = showSuggestions ? suggestions : results;

        // The heading shares the status row, so it is drawn only when no status text occupies it.
        if (showSuggestions && !suggestions.isEmpty() && statusMessage.isEmpty()) {
            ctx.method_25303(tr, Lang.get("belvora.search.suggestions"),
                    x, statusY, RenderUtil.TEXT_SECONDARY);
        }
        int listY = statusY + 14;
        // Rows begin 62 pixels below y; for example, h = 300 gives (300-62)/28 = 8 whole rows.
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;
        long now = System.currentTimeMillis();

        ctx.method_44379(x, listY, x + w, y + h);
        for (int i = 0; i < maxVisible; i++) {
            // Row i shows displayList[scrollOffset + i].
            int index = i + scrollOffset;
            if (index >= displayList.size()) break;

            // Каскадная анимация для результатов поиска
            float animProgress = 1.0f;
            if (!showSuggestions && cascadeStartMs > 0) {
                // Suggestions never animate. Example: index 2, 210 ms after cascadeStartMs, gives
                // elapsed 210-140 = 70 ms and progress 0.2. The delay uses the list index, not the
                // row position, so later entries wait longer even when scrolled to the top.
                long itemElapsed = now - cascadeStartMs - index * (long) CASCADE_STAGGER_MS;
                animProgress = Math.clamp((float) itemElapsed / CASCADE_DURATION_MS, 0.0f, 1.0f);
            }
            // Later rows start even later, so once one row has not begun, none after it has, and
            // the loop can stop.
            if (animProgress <= 0.0f) break;

            // Cubic ease-out: progress 0.2 gives ease 1-0.8³ = 0.488, so the row is drawn
            // (1-0.488)×28 ≈ 14 pixels above its resting place with alpha 124.
            float ease = 1.0f - (1.0f - animProgress) * (1.0f - animProgress) * (1.0f - animProgress);
            int yOffset = (int) ((1.0f - ease) * ITEM_HEIGHT);
            int alphaScale = (int) (ease * 255);

            AudioTrack track = displayList.get(index);
            int itemY = listY + i * ITEM_HEIGHT - yOffset;
            int itemW = w;

            boolean isSelected = false;
            AudioTrack current = MusicManager.getInstance().getCurrentTrack();
            // The playing track is matched by URI, so a different track object for the same link
            // is still marked.
            if (current != null && track.getInfo().uri.equals(current.getInfo().uri)) {
                isSelected = true;
            }

            // Hover is ignored while a row is animating and is tested at the row's resting
            // position, the same box mouseClicked uses.
            boolean isHovered = animProgress >= 1.0f
                    && RenderUtil.isInside(mouseX, mouseY, x, listY + i * ITEM_HEIGHT, itemW, ITEM_HEIGHT);

            // Фон строки (скруглённый) с анимацией прозрачности
            int bg = isSelected ? RenderUtil.BG_CARD_HOVER : isHovered ? RenderUtil.BG_CARD : RenderUtil.TRANSPARENT;
            if (bg != 0) {
                // A colour of 0 is not drawn; otherwise the alpha becomes the lower of the
                // colour's own alpha and the animation alpha, so a half-transparent colour never
                // becomes more opaque than its own value.
                int fadedBg = (Math.min(alphaScale, bg >>> 24) << 24) | (bg & 0x00FFFFFF);
                RenderUtil.drawRoundedRect(ctx, x, itemY, itemW, ITEM_HEIGHT - 2, 5, fadedBg);
            }

            // Индикатор играющего трека
            if (isSelected) {
                // A 3-pixel bar at the row's left edge, faded with the row.
                ctx.method_25294(x, itemY + 4, x + 3, itemY + ITEM_HEIGHT - 6,
                        alphaScale << 24 | 0x1DB954);
            }

            // Название
            int titleColor = isSelected ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY;
            // Keeps the colour's RGB and replaces its alpha with the animation alpha.
            titleColor = (alphaScale << 24) | (titleColor & 0x00FFFFFF);
            // Trimmed to w-80 pixels so the text stops short of the two 18-pixel buttons at the
            // right end of the row.
            String title = RenderUtil.trimText(tr, track.getInfo().title, itemW - 80);
            ctx.method_25303(tr, title, x + 8, itemY + 3, titleColor);

            // Автор / длительность
            String author = track.getInfo().author;
            String dur = MusicManager.formatDuration(track.getDuration());
            String sub = author + " \u2022 " + dur;
            sub = RenderUtil.trimText(tr, sub, itemW - 80);
            int authorColor = (alphaScale << 24) | 0x888888;
            int authorW = tr.method_1727(author);
            // The author hover box covers only the author's own text width at the start of the
            // subtitle and is 10 pixels high; mouseClicked tests the same box.
            boolean authorHover = isHovered && RenderUtil.isInside(mouseX, mouseY, x + 8, itemY + 13, authorW, 10);
            if (authorHover) {
                authorColor = (alphaScale << 24) | 0x1DB954;
            }
            // The subtitle is always drawn in grey; on hover the author text is drawn again at the
            // same spot in the highlight colour, over the grey copy.
            ctx.method_25303(tr, sub, x + 8, itemY + 14, (alphaScale << 24) | 0x888888);
            // Подсвечиваем автора при наведении
            if (authorHover) {
                ctx.method_25303(tr, author, x + 8, itemY + 14, authorColor);
            }

            // ── Кнопка добавления в избранное (сердечко) ──
            if (isHovered || isSelected) {
                // Looked up in the playlist tree every frame for each shown row.
                boolean inLibrary = isTrackInLibrary(track);
                // The heart sits 42 pixels and the queue button 22 pixels from the right edge,
                // both 18 square; mouseClicked repeats these offsets.
                int heartX = x + itemW - 42;
                int heartY = itemY + 5;
                boolean heartHover = RenderUtil.isInside(mouseX, mouseY, heartX, heartY, 18, 18);
                RenderUtil.drawRoundedRect(ctx, heartX, heartY, 18, 18, 4,
                        heartHover
                                ? (inLibrary ? 0xFF2A1A1A : RenderUtil.BG_CARD_HOVER)
                                : RenderUtil.BG_CARD);
                ctx.method_25300(tr, inLibrary ? "\u2665" : "\u2661",
                        heartX + 9, heartY + 5,
                        inLibrary ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);
            }

            // ── Кнопка добавления в очередь Now Playing ──
            if (isHovered || isSelected) {
                int queueX = x + itemW - 22;
                int queueY = itemY + 5;
                boolean queueHover = RenderUtil.isInside(mouseX, mouseY, queueX, queueY, 18, 18);
                // This check can create the Now Playing folder in the root during rendering alone.
                boolean inQueue = isTrackInQueue(track);
                // A queued track shows a remove glyph and an unqueued one shows "+"; clicking the
                // button switches between the two states.
                if (inQueue) {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4,
                            queueHover ? 0xFF3A2020 : 0xFF2A1A1A);
                    ctx.method_25300(tr, "\u2715",
                            queueX + 9, queueY + 5, 0xFFFF5555);
                } else {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4,
                            queueHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                    ctx.method_25300(tr, "+",
                            queueX + 9, queueY + 5, RenderUtil.TEXT_PRIMARY);
                }
            }
        }
        ctx.method_44380();
    }

    /**
     * Обрабатывает клики мыши (в том числе правый для контекстного меню).
     */
    public boolean mouseClicked(double mx, double my, int button) {
        // Если открыто контекстное меню
        if (ctxOpen) {
            // While the menu is open, every click is consumed: inside the menu it picks an item,
            // elsewhere it only closes the menu, so the click never reaches the list.
            if (RenderUtil.isInside(mx, my, ctxX, ctxY, ctxW, ctxH)) {
                handleCtxClick(mx, my);
                return true;
            }
            // Клик мимо — закрываем меню
            ctxOpen = false;
            return true;
        }

        // Кнопка поиска
        int btnX = x + w - 34;
        int btnY = y + 18;
        int fieldH = 26;
        // Same 34×26 box as the button drawn in render.
        if (RenderUtil.isInside(mx, my, btnX, btnY, 34, fieldH)) {
            performSearch();
            return true;
        }

        // Результаты / Suggestions
        boolean showSuggestions = results.isEmpty() && !searching
                && (searchField == null || searchField.method_1882().trim().isEmpty());
        // Same list choice as render, so a click hits the entry it landed on.
        List<AudioTrack> displayList = showSuggestions ? suggestions : results;
        int statusY = y + 48;

        int listY = statusY + 14;
        // Same layout as render, but with no animation offset, matching the hover box.
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;
        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= displayList.size()) break;
            int itemY = listY + i * ITEM_HEIGHT;
            if (RenderUtil.isInside(mx, my, x, itemY, w, ITEM_HEIGHT)) {
                AudioTrack track = displayList.get(index);
                // The right button (1) opens the menu before any other hit test, so right-clicking
                // over the heart or queue button also opens the menu.
                if (button == 1) {
                    openContextMenu((int) mx, (int) my, track, displayList);
                    return true;
                }

                // Кнопка избранного (сердечко)
                int heartX = x + w - 42;
                int heartY = itemY + 5;
                if (RenderUtil.isInside(mx, my, heartX, heartY, 18, 18)) {
                    toggleFavorite(track);
                    return true;
                }

                // Кнопка добавления в очередь Now Playing
                int queueX = x + w - 22;
                int queueY = itemY + 5;
                if (RenderUtil.isInside(mx, my, queueX, queueY, 18, 18)) {
                    toggleQueue(track);
                    return true;
                }

                // Клик по имени автора — фильтр поиска по автору
                class_327 tr = class_310.method_1551().field_1772;
                String author = track.getInfo().author;
                int authorW = tr.method_1727(author);
                // Clicking the author text puts the author name into the field and runs a new
                // search with it.
                if (RenderUtil.isInside(mx, my, x + 8, itemY + 13, authorW, 10)) {
                    if (searchField != null) {
                        searchField.method_1852(author);
                        performSearch();
                    }
                    return true;
                }
                // Запускаем воспроизведение из списка результатов
                MusicManager mgr = MusicManager.getInstance();
                // Plays from the displayed list starting at the clicked index, so suggestions play
                // the same way as results.
                mgr.playList(displayList, index);
                statusMessage = "\u25B6 " + track.getInfo().title;
                return true;
            }
        }
        return false;
    }

    /**
     * Обрабатывает прокрутку колёсиком для списка результатов.
     */
    public boolean mouseScrolled(double mx, double my, double amount) {
        boolean showSuggestions = results.isEmpty() && !searching
                && (searchField == null || searchField.method_1882().trim().isEmpty());
        List<AudioTrack> displayList = showSuggestions ? suggestions : results;

        // A positive amount moves up one row. A negative amount moves down only while the offset
        // is below size-5; for example, 12 entries allow offsets 0 to 7, and lists with fewer than
        // six entries never scroll down.
        if (amount > 0 && scrollOffset > 0) {
            scrollOffset--;
        } else if (amount < 0 && scrollOffset < displayList.size() - 5) {
            scrollOffset++;
        }
        // Always reports the scroll as handled, whatever the cursor position.
        return true;
    }

    /**
     * Обрабатывает Enter в поле поиска.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter only triggers a search while the field has focus; any other key is left to the
        // caller.
        if (searchField != null && searchField.method_25370()) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                performSearch();
                return true;
            }
        }
        return false;
    }

    /**
     * Выполняет поиск треков.
     */
    private void performSearch() {
        String query = searchField.method_1882().trim();
        // A blank trimmed query returns before any state changes, so the current list and status
        // stay.
        if (query.isEmpty()) return;

        searching = true;
        statusMessage = Lang.get("belvora.search.searching");
        // Clearing results and the offset before the request leaves the list empty, and searching
        // keeps suggestions hidden until the future finishes.
        results.clear();
        scrollOffset = 0;

        MusicManager.getInstance().search(query)
                .thenAccept(tracks -> {
                    // Cleared again here so only this response remains; the cascade timer starts
                    // when the results arrive, not when the search was started.
                    results.clear();
                    results.addAll(tracks);
                    cascadeStartMs = System.currentTimeMillis();
                    searching = false;
                    statusMessage = tracks.isEmpty()
                            ? Lang.get("belvora.search.nothing_found")
                            : Lang.get("belvora.search.found", tracks.size());
                })
                .exceptionally(ex -> {
                    searching = false;
                    // The status shows the message of the exception's cause, and the full
                    // exception goes to the log.
                    statusMessage = Lang.get("belvora.search.error", ex.getCause().getMessage());
                    BelvoRa.LOGGER.error("Ошибка поиска", ex);
                    // Returning null completes the chained future normally.
                    return null;
                });
    }

    // ── Контекстное меню (правый клик) ──

    private boolean ctxOpen = false;
    /**
     * Menu rectangle in screen pixels, placed at the cursor when opened: three rows of 18 pixels
     * each.
     */
    private int ctxX, ctxY, ctxW, ctxH;
    /**
     * The track that the menu actions apply to.
     */
    private AudioTrack ctxTrack;
    private List<AudioTrack> ctxList;
    private int ctxTrackIndex;

    private void openContextMenu(int mx, int my, AudioTrack track, List<AudioTrack> list) {
        ctxOpen = true;
        ctxTrack = track;
        ctxList = list;
        ctxTrackIndex = list.indexOf(track);
        class_327 tr = class_310.method_1551().field_1772;
        String[] labels = {
                Lang.get("belvora.ctx.play_next"),
                Lang.get("belvora.ctx.add_to_queue"),
                Lang.get("belvora.ctx.copy_link")
        };
        int maxW = 0;
        for (String s : labels) maxW = Math.max(maxW, tr.method_1727(s));
        // Width is the widest label plus 16; for example, labels 60, 84 and 72 wide give 100, and
        // the height is 3×18 = 54.
        ctxW = maxW + 16;
        ctxH = labels.length * 18;
        ctxX = mx;
        ctxY = my;
    }

    /**
     * Drawn by its own call, apart from render. The labels are rebuilt here in the same order, and
     * that order must match the switch in handleCtxClick.
     */
    public void renderContextMenu(class_332 ctx, int mouseX, int mouseY) {
        if (!ctxOpen) return;
        class_327 tr = class_310.method_1551().field_1772;
        // The offset of 400 is applied between the two calls on method_51448(), so it affects the
        // menu drawing only.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);
        RenderUtil.drawRoundedRect(ctx, ctxX, ctxY, ctxW, ctxH, 5, 0xFF0D0D12);
        RenderUtil.drawRoundedOutline(ctx, ctxX, ctxY, ctxW, ctxH, 5, RenderUtil.DIVIDER);
        String[] labels = {
                Lang.get("belvora.ctx.play_next"),
                Lang.get("belvora.ctx.add_to_queue"),
                Lang.get("belvora.ctx.copy_link")
        };
        for (int i = 0; i < labels.length; i++) {
            int iy = ctxY + i * 18;
            // Each 18-pixel row is highlighted when the cursor is over it, using the same row
            // boxes that handleCtxClick tests.
            boolean hover = RenderUtil.isInside(mouseX, mouseY, ctxX, iy, ctxW, 18);
            if (hover) RenderUtil.drawRoundedRect(ctx, ctxX + 2, iy + 1, ctxW - 4, 16, 3, RenderUtil.BG_CARD_HOVER);
            ctx.method_25303(tr, labels[i], ctxX + 8, iy + 5, hover ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);
        }
        ctx.method_51448().method_22909();
    }

    private void handleCtxClick(double mx, double my) {
        // Walks the three rows with the same 18-pixel pitch that renderContextMenu uses, and the
        // row index selects the action.
        for (int i = 0; i < 3; i++) {
            int iy = ctxY + i * 18;
            if (RenderUtil.isInside(mx, my, ctxX, iy, ctxW, 18)) {
                MusicManager mgr = MusicManager.getInstance();
                switch (i) {
                    case 0 -> {
                        mgr.addNext(ctxTrack);
                        statusMessage = Lang.get("belvora.ctx.queued", ctxTrack.getInfo().title);
                    }
                    // Only adds: a track that is already queued stays queued, unlike the row's
                    // queue button, which toggles.
                    case 1 -> { if (!isTrackInQueue(ctxTrack)) toggleQueue(ctxTrack); }
                    case 2 -> {
                        // Copies the track URI through field_1774 of the client instance, then
                        // reports it in the status line.
                        class_310.method_1551().field_1774.method_1455(ctxTrack.getInfo().uri);
                        statusMessage = Lang.get("belvora.ctx.link_copied");
                    }
                }
                break;
            }
        }
        // Closes the menu after any click inside it, whether or not a row was hit.
        ctxOpen = false;
    }

    public boolean isCtxOpen() {
        return ctxOpen;
    }

    // ── Проверка, есть ли трек в Library ──

    /**
     * Проверяет, есть ли трек в библиотеке (избранном), не считая папки «▶ Now Playing».
     */
    private boolean isTrackInLibrary(AudioTrack track) {
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        // Tracks are compared by URI, not by object.
        return findTrackInNode(root, track.getInfo().uri);
    }

    /**
     * Depth-first search by track URL. Non-folder nodes match on getTrackUrl, and folders named
     * Now Playing are skipped at every depth, so queued tracks never count as favourites.
     */
    private boolean findTrackInNode(PlaylistNode node, String uri) {
        if (!node.isFolder() && uri.equals(node.getTrackUrl())) {
            return true;
        }
        // A node with null children is treated as a leaf.
        if (node.getChildren() != null) {
            for (PlaylistNode child : node.getChildren()) {
                // Пропускаем папку "▶ Now Playing" — её треки не являются избранным
                if (child.isFolder() && "\u25B6 Now Playing".equals(child.getName())) {
                    continue;
                }
                if (findTrackInNode(child, uri)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Переключает состояние «в избранном»:
     * - Если трек уже в комнате — удаляет
     * - Если нет — добавляет в первую комнату (или в корень)
     */
    private void toggleFavorite(AudioTrack track) {
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();

        // Ищем трек во всех папках
        if (removeTrackFromTree(root, track.getInfo().uri)) {
            pm.save();
            statusMessage = Lang.get("belvora.ctx.removed_fav");
            return;
        }

        // Добавляем в первую комнату или в корень
        PlaylistNode target = firstLibraryFolder(root);

        // The new node copies title, author, URI and duration from the track and is saved
        // immediately.
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author,
                track.getInfo().uri, track.getDuration());
        target.addChild(node);
        pm.save();
        statusMessage = Lang.get("belvora.common.added_to", target.getName());
    }

    private boolean removeTrackFromTree(PlaylistNode parent, String uri) {
        if (parent.getChildren() == null) return false;

        for (PlaylistNode child : parent.getChildren()) {
            // Returning right after removeChild ends the loop over the list that was just changed.
            if (!child.isFolder() && uri.equals(child.getTrackUrl())) {
                parent.removeChild(child);
                return true;
            }
            if (child.isFolder() && !"\u25B6 Now Playing".equals(child.getName())
                    && removeTrackFromTree(child, uri)) {
                return true;
            }
        }
        return false;
    }

    // ── Очередь (Now Playing) ──

    /** Проверяет, добавлен ли трек в папку «▶ Now Playing». */
    private boolean isTrackInQueue(AudioTrack track) {
        // Getting the folder creates it when it is missing.
        PlaylistNode queue = getOrCreateNowPlayingFolder();
        if (queue.getChildren() == null) return false;
        return queue.getChildren().stream()
                .anyMatch(c -> track.getInfo().uri.equals(c.getTrackUrl()));
    }

    /** Переключает нахождение трека в очереди: добавляет или удаляет. */
    private void toggleQueue(AudioTrack track) {
        PlaylistNode queue = getOrCreateNowPlayingFolder();
        if (queue.getChildren() != null) {
            for (PlaylistNode child : queue.getChildren()) {
                // Removes by URI from both the folder and the player's queue; returning right
                // after removeChild stops iterating the changed list.
                if (track.getInfo().uri.equals(child.getTrackUrl())) {
                    queue.removeChild(child);
                    MusicManager.getInstance().removeFromQueue(track.getInfo().uri);
                    statusMessage = Lang.get("belvora.ctx.removed_queue");
                    return;
                }
            }
        }
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author,
                track.getInfo().uri, track.getDuration());
        queue.addChild(node);
        // The player receives a clone of the track, while the folder gets a new node built from
        // its fields.
        MusicManager.getInstance().addToQueue(track.makeClone());
        statusMessage = Lang.get("belvora.ctx.added_queue");
    }

    /**
     * Returns the first direct child of the root that is a folder named exactly Now Playing;
     * otherwise it creates one and attaches it to the root, without saving.
     */
    static PlaylistNode getOrCreateNowPlayingFolder() {
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        if (root.getChildren() != null) {
            for (PlaylistNode child : root.getChildren()) {
                if (child.isFolder() && "\u25B6 Now Playing".equals(child.getName())) return child;
            }
        }
        PlaylistNode np = PlaylistNode.createFolder("\u25B6 Now Playing");
        root.addChild(np);
        return np;
    }

    /** Первая папка корня, кроме «▶ Now Playing», или сам корень, если такой нет. */
    static PlaylistNode firstLibraryFolder(PlaylistNode root) {
        if (root.getChildren() == null) return root;
        // Returns root when the root has no children or no folder other than Now Playing.
        return root.getChildren().stream().filter(c -> c.isFolder() && !"\u25B6 Now Playing".equals(c.getName()))
                .findFirst().orElse(root);
    }

    /** Удаляет папку «▶ Now Playing» из корня. */
    public static void clearNowPlayingFolder() {
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        if (root.getChildren() != null) {
            // Removes every root-level folder with that name in one pass; nested folders with the
            // same name are left alone.
            root.getChildren().removeIf(c -> c.isFolder() && "\u25B6 Now Playing".equals(c.getName()));
        }
    }

    /** Переключает наличие трека в библиотеке. */
    private void addToLibrary(AudioTrack track) {
        // Same toggle as the heart button, so calling it on a favourite removes it.
        toggleFavorite(track);
    }
}
