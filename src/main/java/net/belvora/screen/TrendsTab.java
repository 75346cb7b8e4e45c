/*
 * Shows a ranked, scrollable list of popular tracks. The list comes from several search queries,
 * and each row has favourite and queue toggles plus a right-click menu. Loading runs the queries
 * one at a time through asynchronous callbacks, merges the unique results into one shared list,
 * and caches that list under a fixed key, so reopening the tab reuses it until refresh invalidates
 * the key. A generation counter ties each callback to the load that started it, so a superseded
 * load's results are dropped. render and mouseClicked each work out the same layout geometry, so
 * button and row rectangles must be kept in step between them, while renderContextMenu is drawn
 * separately and an open menu gets first claim on clicks.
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

@Environment(EnvType.CLIENT)
public class TrendsTab {

    private final BelvoRaScreen parent;
    /**
     * Bounds of the tab's area on screen; every row, button and list position in render and
     * mouseClicked is derived from these four values.
     */
    private final int x, y, w, h;

    /**
     * Merged results shared by render, click handling and playList; filled either from the cache
     * or by search callbacks as each query finishes.
     */
    private final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * Index of the first visible row; both render and mouseClicked add it to the on-screen row
     * number to get the track index.
     */
    private int scrollOffset = 0;
    /**
     * While true, render draws only the spinner and mouseClicked ignores row clicks, though the
     * refresh button still responds.
     */
    private boolean loading = false;
    private String statusMessage = "";
    /**
     * Counts frames rendered while loading; the spinner advances every third frame, e.g. tick 7
     * gives 7 / 3 = 2, so frame index 2.
     */
    private int spinnerTick = 0;
    /**
     * Raised at the start of every load; callbacks compare the value they captured and return
     * without touching state once a newer load has begun.
     */
    private int loadGeneration = 0;

    private static final int ITEM_HEIGHT = 28;
    /**
     * One key covers the whole merged list, not the individual queries.
     */
    private static final String CACHE_KEY = "trends_global";
    /**
     * Run in array order; when a later query returns a URI already present, it is skipped, so
     * earlier queries decide which entry is kept.
     */
    private static final String[] TREND_QUERIES = {
            "scsearch:top hits 2026",
            "scsearch:trending music",
            "scsearch:popular songs"
    };
    /**
     * Reset to 0 by every load that misses the cache, and advanced after each query whether it
     * succeeded or failed.
     */
    private int currentQueryIndex = 0;

    /**
     * Only stores the layout; nothing loads until init is called.
     */
    public TrendsTab(BelvoRaScreen parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public void init() {
        // The first load prefers the cache.
        loadTrends(false);
    }

    private void loadTrends(boolean forceRefresh) {
        // The bump happens before the cache check, so even a cache hit makes callbacks from a load
        // still in flight stop.
        loadGeneration++;
        int gen = loadGeneration;

        if (!forceRefresh) {
            SearchCache cache = SearchCache.getInstance();
            List<AudioTrack> cached = cache.get(CACHE_KEY);
            // An empty cached list counts as a miss and triggers a fresh search; on a hit,
            // scrollOffset is left unchanged.
            if (cached != null && !cached.isEmpty()) {
                tracks.clear();
                tracks.addAll(cached);
                statusMessage = Lang.get("belvora.trends.popular", tracks.size());
                loading = false;
                return;
            }
        }

        // The list is cleared before searching, so it fills in as each query's callback merges its
        // results.
        loading = true;
        statusMessage = "";
        tracks.clear();
        scrollOffset = 0;
        currentQueryIndex = 0;

        loadNextQuery(gen);
    }

    // Runs the trend queries one after another, merging results without duplicate URIs
    private void loadNextQuery(int gen) {
        // Stops this chain if a newer load has started since it was scheduled.
        if (gen != loadGeneration) return;

        // After every query has been tried, an empty list means all of them failed or found
        // nothing; otherwise the merged list is stored in the cache.
        if (currentQueryIndex >= TREND_QUERIES.length) {
            loading = false;
            if (tracks.isEmpty()) {
                statusMessage = Lang.get("belvora.trends.load_failed");
            } else {
                statusMessage = Lang.get("belvora.trends.popular", tracks.size());
                SearchCache.getInstance().put(CACHE_KEY, tracks);
            }
            return;
        }

        String query = TREND_QUERIES[currentQueryIndex];
        // The next query is started only from inside the previous one's callback, so queries of
        // one generation never overlap and the chain ends when the index reaches the array length.
        MusicManager.getInstance().search(query).thenAccept(results -> {
            if (gen != loadGeneration) return;
            for (AudioTrack t : results) {
                // Each result is checked against the whole merged list by URI equality, so a track
                // returned by two queries appears once.
                boolean dup = tracks.stream().anyMatch(existing ->
                        existing.getInfo().uri.equals(t.getInfo().uri));
                if (!dup) tracks.add(t);
            }
            currentQueryIndex++;
            loadNextQuery(gen);
        }).exceptionally(ex -> {
            if (gen != loadGeneration) return null;
            BelvoRa.LOGGER.error("Ошибка загрузки трендов: {}", TREND_QUERIES[currentQueryIndex], ex);
            currentQueryIndex++;
            loadNextQuery(gen);
            return null;
        });
    }

    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;

        ctx.method_25303(tr, Lang.get("belvora.trends.title"), x, y + 4, RenderUtil.TEXT_PRIMARY);

        // The refresh button is a 70 by 16 rectangle in the top-right corner; mouseClicked tests
        // the same rectangle.
        int refreshBtnX = x + w - 70;
        int refreshBtnY = y;
        boolean refreshHover = RenderUtil.isInside(mouseX, mouseY, refreshBtnX, refreshBtnY, 70, 16);
        RenderUtil.drawRoundedRect(ctx, refreshBtnX, refreshBtnY, 70, 16, 4,
                refreshHover ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        ctx.method_25300(tr, Lang.get("belvora.trends.refresh"), refreshBtnX + 35, refreshBtnY + 4, 0xFFFFFFFF);

        int statusY = y + 20;

        // Returns before drawing the list, so nothing below the spinner is shown during a load.
        if (loading) {
            spinnerTick++;
            String[] frames = {"⠋", "⠙", "⠹", "⠸", "⠼", "⠴", "⠦", "⠧", "⠇", "⠏"};
            String spinner = frames[(spinnerTick / 3) % frames.length];
            ctx.method_25303(tr, spinner + " " + Lang.get("belvora.trends.loading"), x, statusY, RenderUtil.TEXT_ACCENT);
            return;
        }

        if (!statusMessage.isEmpty()) {
            ctx.method_25303(tr, statusMessage, x, statusY, RenderUtil.TEXT_SECONDARY);
        }

        // Rows start 14 pixels below the status line; e.g. with h = 200, 200 - 34 = 166, and 166 /
        // 28 gives 5 whole rows.
        int listY = statusY + 14;
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;

        // The rectangle runs from the list's top to the tab's bottom edge and is closed by the
        // call after the loop.
        ctx.method_44379(x, listY, x + w, y + h);

        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= tracks.size()) break;

            AudioTrack track = tracks.get(index);
            int itemY = listY + i * ITEM_HEIGHT;
            int itemW = w;

            boolean isSelected = false;
            // A row counts as selected when its URI matches the track currently playing; the
            // current track is fetched again for each row.
            AudioTrack current = MusicManager.getInstance().getCurrentTrack();
            if (current != null && track.getInfo().uri.equals(current.getInfo().uri)) {
                isSelected = true;
            }
            boolean isHovered = RenderUtil.isInside(mouseX, mouseY, x, itemY, itemW, ITEM_HEIGHT);

            // Selection takes priority over hover, and 0 means the row gets no background.
            int bg = isSelected ? RenderUtil.BG_CARD_HOVER : isHovered ? RenderUtil.BG_CARD : 0;
            if (bg != 0) {
                RenderUtil.drawRoundedRect(ctx, x, itemY, itemW, ITEM_HEIGHT - 2, 5, bg);
            }

            if (isSelected) {
                ctx.method_25294(x, itemY + 4, x + 3, itemY + ITEM_HEIGHT - 6, RenderUtil.ACCENT);
            }

            // The rank comes from the absolute index, so numbering continues past the first rows
            // when scrolled.
            String num = String.valueOf(index + 1);
            ctx.method_25303(tr, num, x + 4, itemY + 8, RenderUtil.TEXT_SECONDARY);

            int textOffset = 22;

            // The title and subtitle are trimmed to leave 80 pixels on the right for the two row
            // buttons.
            String title = RenderUtil.trimText(tr, track.getInfo().title, itemW - textOffset - 80);
            ctx.method_25303(tr, title, x + textOffset, itemY + 3, isSelected ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);

            String author = track.getInfo().author;
            String dur = MusicManager.formatDuration(track.getDuration());
            String sub = author + " • " + dur;
            sub = RenderUtil.trimText(tr, sub, itemW - textOffset - 80);
            // The hover area uses the untrimmed author width; on hover the author is drawn again
            // in the accent colour over the subtitle.
            int authorW = tr.method_1727(author);
            boolean authorHover = isHovered && RenderUtil.isInside(mouseX, mouseY, x + textOffset, itemY + 13, authorW, 10);
            ctx.method_25303(tr, sub, x + textOffset, itemY + 14, RenderUtil.TEXT_SECONDARY);
            if (authorHover) {
                ctx.method_25303(tr, author, x + textOffset, itemY + 14, RenderUtil.TEXT_ACCENT);
            }

            // The buttons appear only on the hovered or playing row: the heart at w - 42 and the
            // queue button at w - 22, each 18 pixels square, matching mouseClicked.
            if (isHovered || isSelected) {
                // Walks the whole library tree for each such row on every frame.
                boolean inLibrary = isTrackInLibrary(track);
                int heartX = x + itemW - 42;
                int heartY = itemY + 5;
                boolean heartHover = RenderUtil.isInside(mouseX, mouseY, heartX, heartY, 18, 18);
                RenderUtil.drawRoundedRect(ctx, heartX, heartY, 18, 18, 4,
                        heartHover ? (inLibrary ? 0xFF2A1A1A : RenderUtil.BG_CARD_HOVER) : RenderUtil.BG_CARD);
                ctx.method_25300(tr, inLibrary ? "♥" : "♡", heartX + 9, heartY + 5,
                        inLibrary ? RenderUtil.TEXT_ACCENT : RenderUtil.TEXT_PRIMARY);

                int queueX = x + itemW - 22;
                int queueY = itemY + 5;
                boolean queueHover = RenderUtil.isInside(mouseX, mouseY, queueX, queueY, 18, 18);
                boolean inQueue = isTrackInQueue(track);
                if (inQueue) {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4,
                            queueHover ? 0xFF3A2020 : 0xFF2A1A1A);
                    ctx.method_25300(tr, "✕", queueX + 9, queueY + 5, 0xFFFF5555);
                } else {
                    RenderUtil.drawRoundedRect(ctx, queueX, queueY, 18, 18, 4,
                            queueHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                    ctx.method_25300(tr, "+", queueX + 9, queueY + 5, RenderUtil.TEXT_PRIMARY);
                }
            }
        }

        ctx.method_44380();
    }

    /**
     * Click order: an open context menu first, then refresh, then rows. While the menu is open,
     * every click is consumed, and a click outside it only closes it.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (ctxOpen) {
            if (RenderUtil.isInside(mx, my, ctxX, ctxY, ctxW, ctxH)) {
                handleCtxClick(mx, my);
                return true;
            }
            ctxOpen = false;
            return true;
        }

        int refreshBtnX = x + w - 70;
        int refreshBtnY = y;
        if (RenderUtil.isInside(mx, my, refreshBtnX, refreshBtnY, 70, 16)) {
            SearchCache.getInstance().invalidate(CACHE_KEY);
            loadTrends(true);
            return true;
        }

        // Returns false, so the caller may handle the click elsewhere.
        if (loading) return false;

        int statusY = y + 20;
        int listY = statusY + 14;
        // Same geometry as render, so clicks hit the rows that are drawn.
        int maxVisible = (h - (listY - y)) / ITEM_HEIGHT;

        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= tracks.size()) break;

            int itemY = listY + i * ITEM_HEIGHT;

            if (RenderUtil.isInside(mx, my, x, itemY, w, ITEM_HEIGHT)) {
                AudioTrack track = tracks.get(index);

                // Right-click is checked before the buttons, so right-clicking the heart or queue
                // button still opens the menu.
                if (button == 1) {
                    openContextMenu((int) mx, (int) my, track);
                    return true;
                }

                int heartX = x + w - 42;
                int heartY = itemY + 5;
                if (RenderUtil.isInside(mx, my, heartX, heartY, 18, 18)) {
                    toggleFavorite(track);
                    return true;
                }

                int queueX = x + w - 22;
                int queueY = itemY + 5;
                if (RenderUtil.isInside(mx, my, queueX, queueY, 18, 18)) {
                    toggleQueue(track);
                    return true;
                }

                // Any other button clicked elsewhere on the row plays the whole merged list
                // starting at this track.
                MusicManager.getInstance().playList(tracks, index);
                return true;
            }
        }
        return false;
    }

    /**
     * Context-menu state, set by openContextMenu and cleared after a menu click or an outside
     * click.
     */
    private boolean ctxOpen = false;
    private int ctxX, ctxY, ctxW, ctxH;
    private AudioTrack ctxTrack;

    public boolean isCtxOpen() { return ctxOpen; }

    /**
     * The menu's top-left corner sits at the click point. Its width is the widest label plus 16
     * pixels, and its height is 18 pixels per item.
     */
    private void openContextMenu(int mx, int my, AudioTrack track) {
        ctxOpen = true;
        this.ctxTrack = track;
        class_327 tr = class_310.method_1551().field_1772;

        // The labels and their order must match renderContextMenu and the three cases in
        // handleCtxClick.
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
        // The pose is pushed and shifted by 400 on the depth axis so the menu draws above the
        // list, then popped at the end.
        ctx.method_51448().method_22903();
        ctx.method_51448().method_46416(0, 0, 400);

        RenderUtil.drawRoundedRect(ctx, ctxX, ctxY, ctxW, ctxH, 5, 0xFF0D0D12);
        RenderUtil.drawRoundedOutline(ctx, ctxX, ctxY, ctxW, ctxH, 5, RenderUtil.DIVIDER);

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
        // The count of 3 matches the label count; after any click inside the menu, even one
        // between items, the menu closes.
        for (int i = 0; i < 3; i++) {
            int iy = ctxY + i * 18;
            if (RenderUtil.isInside(mx, my, ctxX, iy, ctxW, 18)) {
                switch (i) {
                    // Play next goes straight to the player and does not add to the Now Playing
                    // folder.
                    case 0 -> { MusicManager.getInstance().addNext(ctxTrack); statusMessage = Lang.get("belvora.ctx.queued", ctxTrack.getInfo().title); }
                    // Adds only when the track is absent, because toggleQueue would otherwise
                    // remove it.
                    case 1 -> { if (!isTrackInQueue(ctxTrack)) toggleQueue(ctxTrack); }
                    // Hands the track's URI to the client clipboard.
                    case 2 -> { class_310.method_1551().field_1774.method_1455(ctxTrack.getInfo().uri); statusMessage = Lang.get("belvora.ctx.link_copied"); }
                }
                break;
            }
        }
        ctxOpen = false;
    }

    private boolean isTrackInLibrary(AudioTrack track) {
        // Starts at the root, and skips the queue folder during the walk.
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        return findTrackInNode(root, track.getInfo().uri);
    }

    // Searches the library tree, skipping the "Now Playing" queue folder
    private boolean findTrackInNode(PlaylistNode node, String uri) {
        // A node with null children is treated as a leaf.
        if (!node.isFolder() && uri.equals(node.getTrackUrl())) return true;
        if (node.getChildren() != null) {
            for (PlaylistNode child : node.getChildren()) {
                // The skip is an exact name match, so a track found only in the queue counts as
                // not in the library.
                if (child.isFolder() && "▶ Now Playing".equals(child.getName())) continue;
                if (findTrackInNode(child, uri)) return true;
            }
        }
        return false;
    }

    private void toggleFavorite(AudioTrack track) {
        // Toggles by URI: if a copy exists anywhere outside the queue folder, it is removed;
        // otherwise a new node is added. Both paths save.
        PlaylistManager pm = PlaylistManager.getInstance();
        PlaylistNode root = pm.getRoot();
        if (removeTrackFromTree(root, track.getInfo().uri)) {
            pm.save();
            statusMessage = Lang.get("belvora.ctx.removed_fav");
            return;
        }
        // New favourites go into the root's first folder other than the queue folder, or into the
        // root itself when it has none.
        PlaylistNode target = SearchTab.firstLibraryFolder(root);
        // The new node is built from the track's title, author, URI and duration.
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author, track.getInfo().uri, track.getDuration());
        target.addChild(node);
        pm.save();
        statusMessage = Lang.get("belvora.common.added_to", target.getName());
    }

    /**
     * Only the first matching track is removed. Like the look-up, this walk skips the Now Playing folder.
     */
    private boolean removeTrackFromTree(PlaylistNode parent, String uri) {
        if (parent.getChildren() == null) return false;
        for (PlaylistNode child : parent.getChildren()) {
            if (!child.isFolder() && uri.equals(child.getTrackUrl())) {
                // Returns right after removal, so the loop never continues over the list it just
                // changed.
                parent.removeChild(child);
                return true;
            }
            if (child.isFolder() && !"▶ Now Playing".equals(child.getName()) && removeTrackFromTree(child, uri)) return true;
        }
        return false;
    }

    private boolean isTrackInQueue(AudioTrack track) {
        // Even a check goes through getOrCreate, so it may create the queue folder.
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() == null) return false;
        return queue.getChildren().stream().anyMatch(c -> track.getInfo().uri.equals(c.getTrackUrl()));
    }

    /**
     * Keeps the Now Playing folder and the player queue in step: removal drops the matching URI
     * from both, and addition adds a node plus a track made by makeClone rather than the listed
     * instance.
     */
    private void toggleQueue(AudioTrack track) {
        PlaylistNode queue = SearchTab.getOrCreateNowPlayingFolder();
        if (queue.getChildren() != null) {
            for (PlaylistNode child : queue.getChildren()) {
                if (track.getInfo().uri.equals(child.getTrackUrl())) {
                    // Returns right after removal, so the loop does not continue over the changed
                    // children.
                    queue.removeChild(child);
                    MusicManager.getInstance().removeFromQueue(track.getInfo().uri);
                    statusMessage = Lang.get("belvora.ctx.removed_queue");
                    return;
                }
            }
        }
        PlaylistNode node = PlaylistNode.createTrack(
                track.getInfo().title, track.getInfo().author, track.getInfo().uri, track.getDuration());
        queue.addChild(node);
        MusicManager.getInstance().addToQueue(track.makeClone());
        statusMessage = Lang.get("belvora.ctx.added_queue");
    }

    /**
     * A positive amount scrolls up one row and a negative one down one row, with a floor of 0 and
     * a ceiling of tracks.size() - 5. For example, 12 tracks allow at most offset 7, and the event
     * is always reported as handled.
     */
    public boolean mouseScrolled(double mx, double my, double amount) {
        if (amount > 0 && scrollOffset > 0) {
            scrollOffset--;
        } else if (amount < 0 && scrollOffset < tracks.size() - 5) {
            scrollOffset++;
        }
        return true;
    }

}
