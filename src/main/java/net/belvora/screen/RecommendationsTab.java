/*
 * Shows a scrolling list of tracks in a client screen tab. On init it builds "similar" results for
 * the playing track from two chained artist searches, or asks the user to pick a genre when
 * nothing plays; each genre button runs a fixed search query. Results land in the shared tracks
 * list and are cached in SearchCache under "rec_"+uri or "genre_"+name keys. render and
 * mouseClicked each work out the same layout, so hit areas match what is drawn only while both use
 * the same numbers. Async callbacks compare a captured generation with loadGeneration, so only the
 * newest load writes tracks and status. Favorite and queue toggles edit the playlist tree and its
 * "Now Playing" folder.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.belvora.BelvoRa;
import net.belvora.audio.MusicManager;
import net.belvora.audio.SearchCache;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;

/**
 * Вкладка «Рекомендации» с жанровыми кнопками для быстрого поиска.
 * При открытии автоматически находит похожие треки на текущий трек.
 */
@Environment(EnvType.CLIENT)
public class RecommendationsTab {

    private final BelvoRaScreen parent;
    /**
     * Tab bounds in screen pixels; the header, genre row, list rows and the list clip region are
     * all placed relative to them.
     */
    private final int x, y, w, h;
    /**
     * One list is shared by render, click handling and the async search callbacks; the same list
     * object is handed to SearchCache.put and to playList.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Index of the first visible row. A network load and a genre cache hit reset it to 0, and
     * mouseScrolled moves it by one.
     */
    private int scrollOffset = 0;
    /**
     * While true, render draws only the spinner in the content area, and clicks on the list fall
     * through unhandled.
     */
    private boolean loading = false;
    private String statusMessage = "";
    private String currentBasis = ""; // На чём основаны рекомендации
    /**
     * Counts frames rendered while loading; the spinner frame advances once every 3 ticks.
     */
    private int spinnerTick = 0;
    /**
     * Each load bumps this value. A callback that captured an older value returns without touching
     * state, so a slow earlier search cannot overwrite a newer one.
     */
    private int loadGeneration = 0; // версия загрузки — защита от гонок
    /**
     * -1 means similar mode or no genre. Otherwise it is an index into GENRES, which highlights
     * that button and tells refresh which genre cache entry to drop.
     */
    private int activeGenre = -1; // Индекс активного жанра (-1 = similar)

    /**
     * Row pitch of the list; each row background is drawn 2 px shorter, which leaves a gap between
     * rows.
     */
    private static final int ITEM_HEIGHT = 28;
    /**
     * Height reserved for the genre row (the buttons are 18 px tall), so the content starts at y +
     * 20 + 28 + 6 = y + 54.
     */
    private static final int GENRE_BTN_HEIGHT = 28;

    // Жанровые кнопки
    private static final String[][] GENRES = {
            {"Lo-Fi", "scsearch:lofi hip hop chill beats"},
            {"Phonk", "scsearch:phonk music mix"},
            {"Gaming Mix", "scsearch:gaming music mix"},
            {"Synthwave", "scsearch:synthwave retrowave"},
            {"Rap/Hip-Hop", "scsearch:rap hip hop new"},
            {"Pop", "scsearch:pop hits"},
            {"Rock", "scsearch:rock music"},
            {"Electronic", "scsearch:electronic dance music"}
    };

    /**
     * Stores geometry only; nothing loads until init is called.
     */
    public RecommendationsTab(BelvoRaScreen parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Calling init again starts a fresh load, and the generation bump inside makes pending
     * callbacks from the earlier load ignore their results.
     */
    public void init() {
        loadRecommendations();
    }

    // ============================================================
    // Загрузка рекомендаций / жанров
    // ============================================================

    private void loadRecommendations() {
        // The bump comes before every branch, so a cache hit or the no-track path also cancels
        // callbacks still pending from an earlier load.
        loadGeneration++;
        int gen = loadGeneration;

        AudioTrack current = MusicManager.getInstance().getCurrentTrack();
        if (current != null) {
            String artist = current.getInfo().author;
            String title = current.getInfo().title;
            // Keyed by track uri, so any track with the same uri reuses the stored results.
            String cacheKey = "rec_" + current.getInfo().uri;

            // Проверяем кеш «Похожие»
            List<AudioTrack> cached = SearchCache.getInstance().get(cacheKey);
            // An empty cached list counts as a miss and triggers a new search.
            if (cached != null && !cached.isEmpty()) {
                tracks.clear();
                tracks.addAll(cached);
                currentBasis = title;
                // The status shows the title cut by trimForStatus plus the result count.
                statusMessage = Lang.get("belvora.recs.similar_to", trimForStatus(title), tracks.size());
                activeGenre = -1;
                loading = false;
                return;
            }

            // State is reset before the searches start, so render shows the spinner over an empty
            // list until the callbacks fill it.
            loading = true;
            currentBasis = title;
            activeGenre = -1;
            statusMessage = "";
            tracks.clear();
            scrollOffset = 0;

            // Example: artist "A" and title "Song (Live) feat. B" give "scsearch:A mix" and
            // "scsearch:A Song".
            String query1 = "scsearch:" + artist + " mix";
            String query2 = "scsearch:" + artist + " " + extractKeywords(title);

            // The second search starts only inside the first one's callback, so query1 results
            // always come first in the list. Both passes skip the playing track's uri and any uri
            // already in the list.
            MusicManager.getInstance().search(query1).thenAccept(results1 -> {
                // Stale check: a newer load has started since this search began.
                if (gen != loadGeneration) return;
                for (AudioTrack t : results1) {
                    if (!t.getInfo().uri.equals(current.getInfo().uri)) {
                        // Linear scan over the collected tracks for a matching uri; duplicates
                        // from either query are dropped.
                        boolean dup = tracks.stream().anyMatch(e -> e.getInfo().uri.equals(t.getInfo().uri));
                        if (!dup) tracks.add(t);
                    }
                }

                MusicManager.getInstance().search(query2).thenAccept(results2 -> {
                    if (gen != loadGeneration) return;
                    for (AudioTrack t2 : results2) {
                        if (!t2.getInfo().uri.equals(current.getInfo().uri)) {
                            boolean dup = tracks.stream().anyMatch(e -> e.getInfo().uri.equals(t2.getInfo().uri));
                            if (!dup) tracks.add(t2);
                        }
                    }
                    // An empty outcome sets the no_similar status and is not cached, so the next
                    // load searches again.
                    loading = false;
                    if (tracks.isEmpty()) {
                        statusMessage = Lang.get("belvora.recs.no_similar");
                    } else {
                        statusMessage = Lang.get("belvora.recs.similar_to", trimForStatus(title), tracks.size());
                        // The cache receives the tracks list itself once both queries are merged.
                        SearchCache.getInstance().put(cacheKey, tracks);
                    }
                }).exceptionally(ex -> {
                    // If the second search fails, the query1 results are kept, the status reports
                    // their count, and they are cached when there are any.
                    if (gen != loadGeneration) return null;
                    loading = false;
                    statusMessage = Lang.get("belvora.recs.found", tracks.size());
                    if (!tracks.isEmpty()) {
                        SearchCache.getInstance().put(cacheKey, tracks);
                    }
                    return null;
                });
            }).exceptionally(ex -> {
                // This branch handles a failed first search, and also an exception thrown inside
                // the first callback. Whatever the list holds stays in place, and the error is
                // logged.
                if (gen != loadGeneration) return null;
                loading = false;
                statusMessage = Lang.get("belvora.recs.load_error");
                BelvoRa.LOGGER.error("Ошибка рекомендаций", ex);
                return null;
            });
        } else {
            // Нет текущего трека - показываем жанры
            loading = false;
            // With no track playing, no search runs; the tracks list is not cleared here, and the
            // status asks the user to choose a genre.
            currentBasis = "";
            activeGenre = -1;
            statusMessage = Lang.get("belvora.recs.choose_genre");
        }
    }

    /**
     * An out-of-range index returns before the generation changes, so any load already in progress
     * is unaffected.
     */
    private void loadGenre(int genreIndex) {
        if (genreIndex < 0 || genreIndex >= GENRES.length) return;

        loadGeneration++;
        int gen = loadGeneration;

        String genreName = GENRES[genreIndex][0];
        String query = GENRES[genreIndex][1];
        // The cache entry is keyed by the genre's display name, not by its query.
        String cacheKey = "genre_" + genreName;

        // Проверяем кеш
        List<AudioTrack> cached = SearchCache.getInstance().get(cacheKey);
        // A cache hit fills the list and moves the view to the top immediately, with no spinner.
        if (cached != null && !cached.isEmpty()) {
            tracks.clear();
            tracks.addAll(cached);
            activeGenre = genreIndex;
            statusMessage = Lang.get("belvora.recs.genre_tracks", genreName, tracks.size());
            scrollOffset = 0;
            loading = false;
            return;
        }

        // A cache miss clears the list and marks the genre active before the search, so its button
        // lights up while loading.
        loading = true;
        activeGenre = genreIndex;
        statusMessage = "";
        tracks.clear();
        scrollOffset = 0;

        // Genre results are added as returned, with no uri filtering or deduplication.
        MusicManager.getInstance().search(query).thenAccept(results -> {
            if (gen != loadGeneration) return;
            tracks.addAll(results);
            loading = false;
            // An empty result is reported by name and is not cached.
            if (tracks.isEmpty()) {
                statusMessage = Lang.get("belvora.recs.genre_empty", genreName);
            } else {
                statusMessage = Lang.get("belvora.recs.genre_tracks", genreName, tracks.size());
                SearchCache.getInstance().put(cacheKey, tracks);
            }
        }).exceptionally(ex -> {
            // On failure the genre stays active with an error status, and the exception is logged
            // with the genre name.
            if (gen != loadGeneration) return null;
            loading = false;
            statusMessage = Lang.get("belvora.recs.genre_error", genreName);
            BelvoRa.LOGGER.error("Ошибка загрузки жанра {}", genreName, ex);
            return null;
        });
    }

    // ============================================================
    // Рендеринг
    // ============================================================

    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        // The font comes from the client instance; its width method sizes the genre buttons, the
        // author hover area and the context menu.
        class_327 tr = class_310.method_1551().field_1772;

        // Заголовок
        ctx.method_25303(tr, Lang.get("belvora.recs.title"), x, y + 4, RenderUtil.TEXT_PRIMARY);

        // Кнопка обновления (refresh)
        int refreshBtnX = x + w - 70;
        // The refresh button is a 70x16 box at the top right; mouseClicked tests the same
        // rectangle.
        int refreshBtnY = y;
        boolean refreshHover = RenderUtil.isInside(mouseX, mouseY, refreshBtnX, refreshBtnY, 70, 16);
        RenderUtil.drawRoundedRect(ctx, refreshBtnX, refreshBtnY, 70, 16, 4, refreshHover ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        ctx.method_25300(tr, Lang.get("belvora.recs.refresh"), refreshBtnX + 35, refreshBtnY + 4, 0xFFFFFFFF);

        // Жанровые кнопки
        int genreY = y + 20;
        // The genre row starts 20 px below the top and is laid out by the same fit rule that
        // mouseClicked uses.
        renderGenreButtons(ctx, tr, mouseX, mouseY, genreY);

        // Example: with y = 10, the status line sits at 64 and the list starts at 78.
        int contentStartY = genreY + GENRE_BTN_HEIGHT + 6;

        // Returning here skips the clipped list entirely, so no clip is enabled that would need
        // disabling.
        if (loading) {
            spinnerTick++;
            String[] frames = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
            // Example: spinnerTick 31 gives 31 / 3 = 10, and 10 % 10 selects frame 0.
            String spinner = frames[(spinnerTick / 3) % frames.length];
            ctx.method_25303(tr, spinner + " " + Lang.get("belvora.recs.loading"), x, contentStartY, RenderUtil.TEXT_ACCENT);
            return;
        }

        // An empty status leaves the line blank, but the list still starts 14 px lower.
        if (!statusMessage.isEmpty()) {
            ctx.method_25303(tr, statusMessage, x, contentStartY, RenderUtil.TEXT_SECONDARY);
        }

        int listY = contentStartY + 14;
        // Example: h = 200 and listY - y = 68 give (200 - 68) / 28 = 4 full rows; a partial row is
        // not drawn.
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;

        // Clips drawing to the list area; the matching disable at the end of render must stay
        // paired with it.
        ctx.method_44379(x, listY, x + w, y + h);

        // The loop ends early once the offset passes the end of the list.
        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= tracks.size()) break;

            AudioTrack track = tracks.get(index);
            int itemY = listY + i * ITEM_HEIGHT;


            boolean isSelected = false;
            // The playing track is read for every row, and the row with the same uri is marked as
            // selected.
            AudioTrack cur = MusicManager.getInstance().getCurrentTrack();
            if (cur != null && track.getInfo().uri.equals(cur.getInfo().uri)) {
                isSelected = true;
            }

            boolean isHovered = RenderUtil.isInside(mouseX, mouseY, x, itemY, w, ITEM_HEIGHT);
            // Selection takes priority over hover for the background color.
            int bg = isSelected ? RenderUtil.BG_CARD_HOVER
                    : (isHovered ? RenderUtil.BG_CARD : RenderUtil.TRANSPARENT);

            // The rounded background is skipped when the chosen color value is 0.
            if (bg != 0) {
                RenderUtil.drawRoundedRect(ctx, x, itemY, w, ITEM_HEIGHT - 2, 5, bg);
            }

            if (isSelected) {
                // A 3 px accent bar on the left edge marks the playing row.
                ctx.method_25294(x, itemY + 4, x + 3, itemY + ITEM_HEIGHT - 6, RenderUtil.ACCENT);
            }

            // The title width is limited to w - 80, keeping it clear of the heart and queue
            // buttons on the right.
            String title = RenderUtil.trimText(tr, track.getInfo().title, w - 80);
            ctx.method_25303(tr, title, x + 8, itemY + 3, isSelected ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);

            String author = track.getInfo().author;
            String dur = MusicManager.formatDuration(track.getDuration());
            String sub = author + " \u2022 " + dur;
            // The author and duration line is trimmed to the same width as the title.
            sub = RenderUtil.trimText(tr, sub, w - 80);

            // Автор как отдельная часть для hover-подсветки
            int authorW = tr.method_1727(author);
            // The hover box uses the untrimmed author width starting at x + 8, and it only counts
            // while the row itself is hovered.
            boolean authorHover = isHovered && RenderUtil.isInside(mouseX, mouseY, x + 8, itemY + 13, authorW, 10);

            ctx.method_25303(tr, sub, x + 8, itemY + 14, RenderUtil.TEXT_SECONDARY);

            // Redraws just the author in accent color on top of the secondary-colored line.
            if (authorHover) {
                ctx.method_25303(tr, author, x + 8, itemY + 14, RenderUtil.TEXT_ACCENT);
            }

            // Кнопка ❤ фаворит
            if (isHovered || isSelected) {
                // Heart and queue buttons appear only on the hovered or playing row; the library
                // check walks the whole playlist tree each frame.
                boolean inLibrary = isTrackInLibrary(track);
                int heartX = x + w - 42;
                int heartY = itemY + 5;
                boolean heartHover = RenderUtil.isInside(mouseX, mouseY, heartX, heartY, 18, 18);
                // Hovering a heart that is already in the library uses a dark red tint; otherwise
                // a lighter card color is used.
                RenderUtil.drawRoundedRect(ctx, heartX, heartY, 18, 18, 4, heartHover ? (inLibrary ? 0xFF2A1A1A : RenderUtil.BG_CARD_HOVER) : RenderUtil.BG_CARD);
                ctx.method_25300(tr, inLibrary ? "\u2665" : "\u2661", heartX + 9, heartY + 5, inLibrary ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);

                // Кнопка + в очередь
                int queueX = x + w - 22;
                int queueY = itemY + 5;
                boolean queueHover = RenderUtil.isInside(mouseX, mouseY, queueX, queueY, 18, 18);
                boolean inQueue = isTrackInQueue(track);
                // A track already queued shows a red cross (remove) instead of "+", and clicking
                // toggles it either way.
                if (inQueue) {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4, queueHover ? 0xFF3A2020 : 0xFF2A1A1A);
                    ctx.method_25300(tr, "\u2715", queueX + 9, queueY + 5, 0xFFFF5555);
                } else {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4, queueHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                    ctx.method_25300(tr, "+", queueX + 9, queueY + 5, RenderUtil.TEXT_PRIMARY);
                }
            }
        }

        // Ends the clip that was enabled before the row loop.
        ctx.method_44380();
    }

    // ============================================================
    // Жанровые кнопки
    // ============================================================

    private void renderGenreButtons(class_332 ctx, class_327 tr, int mouseX, int mouseY, int genreY) {
        // Buttons run left to right with a 4 px gap, each sized to its label width plus 12 px.
        int btnX = x;
        int btnGap = 4;

        for (int i = 0; i < GENRES.length; i++) {
            String label = GENRES[i][0];
            // Ширина по тексту с отступами
            int btnW = tr.method_1727(label) + 12;
            // Once a button would pass the right edge, it and every later genre are left out;
            // mouseClicked stops at the same point, so hidden genres cannot be clicked.
            if (btnX + btnW > x + w) break; // нет места в строке

            // Only the active genre gets the accent background and white text.
            boolean isActive = (activeGenre == i);
            boolean hover = RenderUtil.isInside(mouseX, mouseY, btnX, genreY, btnW, 18);

            int bg = isActive ? RenderUtil.ACCENT : (hover ? RenderUtil.BG_CARD_HOVER : RenderUtil.BG_CARD);
            RenderUtil.drawRoundedRect(ctx, btnX, genreY, btnW, 18, 5, bg);
            ctx.method_25300(tr, label, btnX + btnW / 2, genreY + 5, isActive ? 0xFFFFFFFF : RenderUtil.TEXT_PRIMARY);

            // The next button starts after this one's width plus the gap.
            btnX += btnW + btnGap;
        }
    }

    // ============================================================
    // Ввод
    // ============================================================

    public boolean mouseClicked(double mx, double my, int button) {
        // Контекстное меню (приоритет)
        if (ctxOpen) {
            // An open context menu takes every click. A click inside runs the item under it, a
            // click outside only closes the menu, and both are consumed.
            if (RenderUtil.isInside(mx, my, ctxX, ctxY, ctxW, ctxH)) {
                handleCtxClick(mx, my);
                return true;
            }
            ctxOpen = false;
            return true;
        }

        // Кнопка обновления рекомендаций
        int refreshBtnX = x + w - 70;
        int refreshBtnY = y;
        // Refresh drops the cache entries for the playing track and for the active genre, then
        // always calls loadRecommendations, so the tab returns to similar results or to the genre
        // prompt.
        if (RenderUtil.isInside(mx, my, refreshBtnX, refreshBtnY, 70, 16)) {
            AudioTrack current = MusicManager.getInstance().getCurrentTrack();
            if (current != null) {
                SearchCache.getInstance().invalidate("rec_" + current.getInfo().uri);
            }
            if (activeGenre >= 0 && activeGenre < GENRES.length) {
                SearchCache.getInstance().invalidate("genre_" + GENRES[activeGenre][0]);
            }
            loadRecommendations();
            return true;
        }

        // Жанровые кнопки
        int genreY = y + 20;
        // Only clicks inside the 18 px high genre band are tested against the buttons.
        if (my >= genreY && my < genreY + 18) {
            int btnX = x;
            int btnGap = 4;
            class_327 tr = class_310.method_1551().field_1772;

            for (int i = 0; i < GENRES.length; i++) {
                String label = GENRES[i][0];
                int btnW = tr.method_1727(label) + 12;
                // This repeats the fit rule from renderGenreButtons so click boxes line up with
                // the drawn buttons.
                if (btnX + btnW > x + w) break;

                if (RenderUtil.isInside(mx, my, btnX, genreY, btnW, 18)) {
                    // A genre click always drops its cache entry first, so it runs a fresh search.
                    SearchCache.getInstance().invalidate("genre_" + GENRES[i][0]);
                    loadGenre(i);
                    return true;
                }

                btnX += btnW + btnGap;
            }
        }

        // While a load runs, list clicks are not handled and the event is reported as unconsumed.
        if (loading) return false;

        int contentStartY = genreY + GENRE_BTN_HEIGHT + 6;
        int listY = contentStartY + 14;
        // This recomputes the same list geometry as render, with the same 4-row example.
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;

        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= tracks.size()) break;

            int itemY = listY + i * ITEM_HEIGHT;
            if (RenderUtil.isInside(mx, my, x, itemY, w, ITEM_HEIGHT)) {
                AudioTrack track = tracks.get(index);

                // Button 1 (right click) opens the menu for that row, ahead of the heart and queue
                // hit tests.
                if (button == 1) {
                    openContextMenu((int) mx, (int) my, track);
                    return true;
                }

                // Check heart button (favorites)
                int heartX = x + w - 42;
                int heartY = itemY + 5;
                // A click inside a row means the row is hovered, so these boxes match the buttons
                // render shows.
                if (RenderUtil.isInside(mx, my, heartX, heartY, 18, 18)) {
                    toggleFavorite(track);
                    return true;
                }

                // Check + button (queue)
                int queueX = x + w - 22;
                int queueY = itemY + 5;
                if (RenderUtil.isInside(mx, my, queueX, queueY, 18, 18)) {
                    toggleQueue(track);
                    return true;
                }

                // Any other click in a row plays the whole list starting at that row's index.
                MusicManager.getInstance().playList(tracks, index);
                return true;
            }
        }
        return false;
    }

    // ============================================================
    // Context menu
    // ============================================================

    private boolean ctxOpen = false;
    /**
     * Menu bounds are set in openContextMenu and shared by renderContextMenu and handleCtxClick.
     */
    private int ctxX, ctxY, ctxW, ctxH;
    private AudioTrack ctxTrack;

    public boolean isCtxOpen() { return ctxOpen; }

    /**
     * The menu opens with its top-left corner at the cursor. Its width is the widest label plus
     * 16, and its height is 18 px per item, which is 54 for three items.
     */
    private void openContextMenu(int mx, int my, AudioTrack track) {
        ctxOpen = true;
        ctxTrack = track;
        class_327 tr = class_310.method_1551().field_1772;
        String[] labels = {Lang.get("belvora.ctx.play_next"), Lang.get("belvora.ctx.add_to_queue"), Lang.get("belvora.ctx.copy_link")};
        int maxW = 0;
        for (String s : labels) maxW = Math.max(maxW, tr.method_1727(s));
        ctxW = maxW + 16;
        ctxH = labels.length * 18;
        ctxX = mx;
        ctxY = my;
    }

    public void renderContextMenu(class_332 ctx, int mouseX, int mouseY) {
        if (!ctxOpen) return;
        class_327 tr = class_310.method_1551().field_1772;

        // Pushes the matrix stack and moves forward 400 on z so the menu draws above the tab; the
        // pop at the end restores it.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0.0F, 0.0F, 400.0F);
        RenderUtil.drawRoundedRect(ctx, ctxX, ctxY, ctxW, ctxH, 5, 0xFF0D0D12);
        RenderUtil.drawRoundedOutline(ctx, ctxX, ctxY, ctxW, ctxH, 5, RenderUtil.DIVIDER);

        // The labels are rebuilt every frame in the same order as the switch cases in
        // handleCtxClick.
        String[] labels = {Lang.get("belvora.ctx.play_next"), Lang.get("belvora.ctx.add_to_queue"), Lang.get("belvora.ctx.copy_link")};
        for (int i = 0; i < labels.length; i++) {
            int iy = ctxY + i * 18;
            boolean hover = RenderUtil.isInside(mouseX, mouseY, ctxX, iy, ctxW, 18);
            if (hover) RenderUtil.drawRoundedRect(ctx, ctxX + 2, iy + 1, ctxW - 4, 16, 3, RenderUtil.BG_CARD_HOVER);
            ctx.method_25303(tr, labels[i], ctxX + 8, iy + 5, hover ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);
        }
        ctx.method_51448().method_22909();
    }

    private void handleCtxClick(double mx, double my) {
        // The count of 3 must match the number of labels built in openContextMenu and
        // renderContextMenu.
        for (int i = 0; i < 3; i++) {
            int iy = ctxY + i * 18;
            if (RenderUtil.isInside(mx, my, ctxX, iy, ctxW, 18)) {
                switch (i) {
                    // Case 0 hands the track to addNext and names it in the status.
                    case 0 -> { MusicManager.getInstance().addNext(ctxTrack);
                        this.statusMessage = Lang.get("belvora.ctx.queued", ctxTrack.getInfo().title); }
                    // Case 1 only adds; unlike the "+" button, it never removes an already queued
                    // track.
                    case 1 -> { if (!isTrackInQueue(ctxTrack)) toggleQueue(ctxTrack); }
                    // Case 2 passes the track uri to the client and sets the link-copied status.
                    case 2 -> { class_310.method_1551().field_1774.method_1455(ctxTrack.getInfo().uri);
                        this.statusMessage = Lang.get("belvora.ctx.link_copied"); }
                }
                break;
            }
        }
        // The menu closes after every click handled inside it.
        ctxOpen = false;
    }

    /**
     * Library membership means the uri appears anywhere in the playlist tree outside the Now
     * Playing folder.
     */
    private boolean isTrackInLibrary(AudioTrack track) {
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        return findTrackInNode(root, track.getInfo().uri);
    }

    private boolean findTrackInNode(PlaylistNode node, String uri) {
        // Only leaf nodes are matched, by exact track URL.
        if (!node.isFolder() && uri.equals(node.getTrackUrl())) return true;
        if (node.getChildren() != null) {
            for (PlaylistNode child : node.getChildren()) {
                // Не ищем в "Now Playing"
                if (child.isFolder() && "\u25b6 Now Playing".equals(child.getName())) continue;
                if (findTrackInNode(child, uri)) return true;
            }
        }
        return false;
    }

    private void toggleFavorite(AudioTrack track) {
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        // Removing the first matching leaf outside Now Playing turns the favorite off; a new node
        // is added only if nothing was removed.
        if (removeTrackFromTree(root, track.getInfo().uri)) {
            pm.save();
            this.statusMessage = Lang.get("belvora.ctx.removed_fav");
            return;
        }
        // Добавляем в первую папку корня, кроме очереди (или в сам корень)
        PlaylistNode target = SearchTab.firstLibraryFolder(root);
        // The new node goes into the folder chosen by SearchTab.firstLibraryFolder, and save
        // persists the tree.
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author, track.getInfo().uri, track.getDuration());
        target.addChild(node);
        pm.save();
        this.statusMessage = Lang.get("belvora.common.added_to", target.getName());
    }

    /**
     * Depth-first search that removes only the first matching leaf. It returns right after
     * removeChild, so the loop never continues over a list it has changed.
     */
    private boolean removeTrackFromTree(PlaylistNode parent, String uri) {
        if (parent.getChildren() == null) return false;
        for (PlaylistNode child : parent.getChildren()) {
            if (!child.isFolder() && uri.equals(child.getTrackUrl())) {
                parent.removeChild(child);
                return true;
            }
            // Recursion skips Now Playing folders, mirroring findTrackInNode.
            if (child.isFolder() && !"\u25b6 Now Playing".equals(child.getName())
                    && removeTrackFromTree(child, uri)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTrackInQueue(AudioTrack track) {
        // Looking up the queue goes through getOrCreateNowPlayingFolder, so even this check can
        // create the folder.
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() == null) return false;
        return queue.getChildren().stream().anyMatch(c -> track.getInfo().uri.equals(c.getTrackUrl()));
    }

    /**
     * The queue is kept in two places, the Now Playing folder and the MusicManager queue, and both
     * are updated together by uri.
     */
    private void toggleQueue(AudioTrack track) {
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() != null) {
            for (PlaylistNode child : queue.getChildren()) {
                if (track.getInfo().uri.equals(child.getTrackUrl())) {
                    // Returning right after removal ends the loop over the children list that was
                    // just changed.
                    queue.removeChild(child);
                    MusicManager.getInstance().removeFromQueue(track.getInfo().uri);
                    this.statusMessage = Lang.get("belvora.ctx.removed_queue");
                    return;
                }
            }
        }
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author, track.getInfo().uri, track.getDuration());
        queue.addChild(node);
        // makeClone hands the player its own track instance, leaving the one in the list for
        // display and later playback.
        MusicManager.getInstance().addToQueue(track.makeClone());
        this.statusMessage = Lang.get("belvora.ctx.added_queue");
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        // A positive amount scrolls up. Scrolling down stops when five rows remain below the
        // offset, so 12 tracks allow offsets 0 to 7, and 5 or fewer never scroll. The event is
        // always consumed.
        if (amount > 0 && scrollOffset > 0) {
            scrollOffset--;
        } else if (amount < 0 && scrollOffset < tracks.size() - 5) {
            scrollOffset++;
        }
        return true;
    }

    // ============================================================
    // Вспомогательные методы
    // ============================================================

    /**
     * Извлекает ключевые слова из названия трека (убирает скобки, feat, ft).
     */
    private static String extractKeywords(String title) {
        // Steps run in order: parenthesised parts, then bracketed parts, then everything from
        // the word "feat" or "ft" (any case) to the end. Example: "Song (Official Video) [HD] feat. X"
        // gives "Song".
        return title
                .replaceAll("\\(.*?\\)", "")    // (Official Video), (feat. ...)
                .replaceAll("\\[.*?\\]", "")     // [HD], [Lyrics]
                .replaceAll("(?i)\\bfeat\\b\\.?.*", "") // feat. ...
                .replaceAll("(?i)\\bft\\b\\.?.*", "")
                .trim();
    }

    /**
     * Example: a 40-character title becomes its first 27 characters plus "...", 30 in all; titles
     * of 30 characters or fewer are returned unchanged.
     */
    private static String trimForStatus(String text) {
        return text.length() > 30 ? text.substring(0, 27) + "..." : text;
    }
}
