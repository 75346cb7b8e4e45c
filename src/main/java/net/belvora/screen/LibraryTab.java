/*
 * Shows the playlist library as an indented, scrollable list of folders and tracks, and turns
 * clicks, scrolling and key input into playback, tree edits and playlist imports. The folder tree
 * from PlaylistManager is flattened into flatList only when needsRebuild is set, at the next
 * render. Both render and mouseClicked walk that list with the same header height and row maths,
 * so they must change together. A right-click context menu and three inline text fields (rename,
 * new folder, import URL) are states kept in fields, and key and character input go to whichever
 * field is open, checked in the order import, rename, new folder. Tracks are looked up through
 * MusicManager asynchronously, and import or sync results come back through PlaylistImporter
 * callbacks that update the header's status line.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.belvora.BelvoRa;
import net.belvora.audio.MusicManager;
import net.belvora.playlist.PlaylistImporter;
import net.belvora.playlist.PlaylistManager;
import net.belvora.playlist.PlaylistNode;
import org.lwjgl.glfw.GLFW;

/**
 * Holds the UI state for one library panel at a fixed rectangle. ctxMainMenuW and ctxSubMenuW are
 * measured while drawing and then reused for click hit tests, so a menu click assumes the menu was
 * rendered at least once since it opened.
 */
@Environment(EnvType.CLIENT)
public class LibraryTab {

    /**
     * The owning screen, used to register each new text field and give it focus.
     */
    private final BelvoRaScreen parent;
    private final int x, y, w, h;

    /**
     * Index in flatList of the first visible row; mouseScrolled only increments it while it is
     * below flatList.size() - 5.
     */
    private int scrollOffset = 0;
    private static final int ITEM_HEIGHT = 24;
    private static final int INDENT = 16;

    // ── Контекстное меню ──
    @Environment(EnvType.CLIENT)
    private enum CtxState { NONE, MAIN_MENU, MOVE_SUBMENU }
    /**
     * NONE hides the menu, MAIN_MENU shows the folder or track menu at ctxMenuX and ctxMenuY, and
     * MOVE_SUBMENU also shows the destination folders beside the track menu's Move row.
     */
    private CtxState ctxState = CtxState.NONE;
    private int ctxMenuX, ctxMenuY;
    /**
     * ctxMenuTarget is the right-clicked node and ctxMenuParent is the folder that holds it, both
     * taken from its FlatEntry; delete and move act on that pair.
     */
    private PlaylistNode ctxMenuTarget;
    private PlaylistNode ctxMenuParent;
    /**
     * Destination folders for the Move submenu, filled by openMoveSubmenu and cleared when the
     * submenu times out.
     */
    private List<PlaylistNode> moveTargetFolders;

    private int ctxMainMenuW;
    private int ctxSubMenuW;
    private static final int CTX_ITEM_H = 18;
    private static final int CTX_PAD = 8;
    private static final int CTX_ARROW_PAD = 14;

    private static final int BG_CTX_MENU = 0xFF0D0D12;
    /**
     * Time the pointer was first seen outside both the Move row and the submenu, with 0 meaning it
     * is not outside; the submenu closes once more than SUBMENU_CLOSE_DELAY_MS has passed since
     * this time.
     */
    private long submenuLeaveTime = 0;
    private static final long SUBMENU_CLOSE_DELAY_MS = 250;

    // ── Inline rename ──
    private boolean renaming = false;
    private class_342 renameField;
    /**
     * Folder whose row is replaced by renameField; render matches it by reference.
     */
    private PlaylistNode renameTarget;

    // ── Create folder ──
    private boolean creatingFolder = false;
    private class_342 folderNameField;
    /**
     * Folder under which confirmFolderCreation adds the new folder; the header button always sets
     * the root.
     */
    private PlaylistNode folderCreateParent;

    // ── Import playlist ──
    private boolean importingPlaylist = false;
    private class_342 importUrlField;
    private String importStatus = null;
    /**
     * Start of the window in which importStatus is shown. The status line stays while now minus
     * this value is below 4000 ms, so setting it to a future time keeps a message up until the
     * value is reset.
     */
    private long importStatusTime = 0;
    /**
     * Set from confirmImport until the importer's callback runs, so a second Enter or an outside
     * click does not start another import.
     */
    private boolean importInProgress = false;

    // ── Flat list cache ──
    private final List<FlatEntry> flatList = new ArrayList<>();
    /**
     * Set by any change to the tree or to a folder's expanded flag; the flat list is rebuilt at
     * the start of the next render, not right away.
     */
    private boolean needsRebuild = true;

    /**
     * One visible row: the node, the folder that holds it (null only for the root entry, which
     * therefore never gets a context menu), and its nesting depth, which sets the indent at INDENT
     * pixels per level.
     */
    @Environment(EnvType.CLIENT)
    private record FlatEntry(PlaylistNode node, PlaylistNode parentNode, int depth) {}

    public LibraryTab(BelvoRaScreen parent, int x, int y, int w, int h) {
        this.parent = parent;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Only marks the list for rebuild; the tree is read on the next render.
     */
    public void init() {
        needsRebuild = true;
    }

    private void rebuildFlatList() {
        flatList.clear();
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        buildRecursive(root, null, 0);
        needsRebuild = false;
    }

    /**
     * Adds each node before its children and descends only into expanded folders, so collapsed
     * subtrees take no rows. If the expanded root holds folder A (expanded, two tracks) and folder
     * B (collapsed), the rows are root at depth 0, A at 1, its two tracks at 2, then B at 1.
     */
    private void buildRecursive(PlaylistNode node, PlaylistNode parentNode, int depth) {
        flatList.add(new FlatEntry(node, parentNode, depth));
        if (node.isFolder() && node.isExpanded() && node.getChildren() != null) {
            for (PlaylistNode child : node.getChildren()) {
                buildRecursive(child, node, depth + 1);
            }
        }
    }

    /**
     * Draws the header buttons, any open input field and the status line, then the visible rows,
     * and finally the context menu on top.
     */
    public void render(class_332 ctx, int mouseX, int mouseY, float delta) {
        if (needsRebuild) rebuildFlatList();

        class_327 tr = class_310.method_1551().field_1772;

        // Заголовок + кнопка «Импорт» + кнопка «+ Папка»
        ctx.method_25303(tr, Lang.get("belvora.library.title"), x, y + 4, RenderUtil.TEXT_PRIMARY);

        // Кнопка импорта плейлиста
        int importBtnW = 60;
        // The import button sits left of the 70-pixel + Folder button with a 4-pixel gap;
        // mouseClicked repeats this formula for its hit test.
        int importBtnX = x + w - 70 - importBtnW - 4;
        int importBtnY = y;
        boolean importHover = RenderUtil.isInside(mouseX, mouseY, importBtnX, importBtnY, importBtnW, 16);
        RenderUtil.drawRoundedRect(ctx, importBtnX, importBtnY, importBtnW, 16, 4,
                importHover ? 0xFF2288CC : 0xFF1A6699);
        ctx.method_25300(tr, Lang.get("belvora.library.import"), importBtnX + importBtnW / 2, importBtnY + 4, RenderUtil.TEXT_PRIMARY);

        // Кнопка + Папка
        int addBtnX = x + w - 70;
        int addBtnY = y;
        boolean addHover = RenderUtil.isInside(mouseX, mouseY, addBtnX, addBtnY, 70, 16);
        RenderUtil.drawRoundedRect(ctx, addBtnX, addBtnY, 70, 16, 4,
                addHover ? RenderUtil.ACCENT : RenderUtil.ACCENT_DIM);
        ctx.method_25300(tr, Lang.get("belvora.library.add_folder"), addBtnX + 35, addBtnY + 4, RenderUtil.TEXT_PRIMARY);

        // ── Поле импорта (если активно) ──
        if (importingPlaylist && importUrlField != null) {
            int fieldY = y + 20;
            RenderUtil.drawRoundedRect(ctx, x, fieldY, w, 22, 5, RenderUtil.BG_INPUT);
            RenderUtil.drawRoundedOutline(ctx, x, fieldY, w, 22, 5, 0xFF2288CC);
            importUrlField.method_25394(ctx, mouseX, mouseY, delta);
        }

        // ── Статус импорта ──
        if (importStatus != null && System.currentTimeMillis() - importStatusTime < 4000) {
            // The status line moves down one field height when the import field is open.
            int statusY = importingPlaylist ? y + 20 + 24 : y + 20;
            ctx.method_25303(tr, importStatus, x, statusY, RenderUtil.TEXT_ACCENT);
        } else {
            // Clears an expired status so the header height stops reserving its line.
            importStatus = null;
        }

        // ── Поле создания папки (если активно) ──
        if (creatingFolder && folderNameField != null) {
            int fieldY = importingPlaylist ? y + 20 + 26 : y + 20;
            RenderUtil.drawRoundedRect(ctx, x, fieldY, w, 22, 5, RenderUtil.BG_INPUT);
            RenderUtil.drawRoundedOutline(ctx, x, fieldY, w, 22, 5, RenderUtil.ACCENT);
            folderNameField.method_25394(ctx, mouseX, mouseY, delta);
        }

        // Высота заголовка
        int headerH = 22;
        // The header grows by 26 for each open field and by 12 for a visible status line, and
        // mouseClicked computes the same sum before hit-testing rows. For h = 200 with only the
        // import field open, headerH is 48 and (200 - 48) / 24 = 6 full rows fit.
        if (importingPlaylist) headerH += 26;
        if (importStatus != null && System.currentTimeMillis() - importStatusTime < 4000) headerH += 12;
        if (creatingFolder) headerH += 26;

        int listY = y + headerH;
        int maxVisible = (h - headerH) / ITEM_HEIGHT;

        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            // Stops early when the list is shorter than the visible space.
            if (index >= flatList.size()) break;

            FlatEntry entry = flatList.get(index);
            PlaylistNode node = entry.node;
            int itemY = listY + i * ITEM_HEIGHT;
            // Each depth level shifts the row right and narrows it by INDENT, so a depth-2 row
            // starts 32 pixels in.
            int indent = entry.depth * INDENT;
            int itemX = x + indent;
            int itemW = w - indent;

            boolean isHovered = RenderUtil.isInside(mouseX, mouseY, itemX, itemY, itemW, ITEM_HEIGHT);

            if (isHovered) {
                RenderUtil.drawRoundedRect(ctx, itemX, itemY, itemW, ITEM_HEIGHT - 2,
                        5, RenderUtil.BG_CARD_HOVER);
            }

            // A folder that is the rename target shows the inline field instead of its arrow,
            // icon, name, track count and hover buttons.
            if (node.isFolder()) {
                // Inline rename для папки
                if (renaming && renameTarget == node && renameField != null) {
                    RenderUtil.drawRoundedRect(ctx, itemX, itemY, itemW, ITEM_HEIGHT - 2,
                            5, RenderUtil.BG_INPUT);
                    RenderUtil.drawRoundedOutline(ctx, itemX, itemY, itemW, ITEM_HEIGHT - 2,
                            5, RenderUtil.ACCENT);
                    renameField.method_25394(ctx, mouseX, mouseY, delta);
                } else {
                    // Стрелка раскрытия
                    String arrow = node.isExpanded() ? "▾" : "▸";
                    ctx.method_25303(tr, arrow, itemX + 4, itemY + 4, RenderUtil.TEXT_SECONDARY);

                    // Иконка папки
                    String folderIcon;
                    int iconColor;
                    // Imported folders get an icon and colour chosen by their source value; any
                    // other source, or none, gets the plain folder icon.
                    if ("youtube".equals(node.getSource())) {
                        folderIcon = "▶";
                        iconColor = 0xFFFF0000;
                    } else if ("soundcloud".equals(node.getSource())) {
                        folderIcon = "☁";
                        iconColor = 0xFFFF5500;
                    } else {
                        folderIcon = "\uD83D\uDCC1";
                        iconColor = 0xFFFFCC55;
                    }
                    ctx.method_25303(tr, folderIcon, itemX + 14, itemY + 4, iconColor);

                    // The name is trimmed to the row width minus 100 pixels, leaving room for the
                    // arrow, icon and hover buttons.
                    String name = RenderUtil.trimText(tr, node.getName(), itemW - 100);
                    ctx.method_25303(tr, name, itemX + 28, itemY + 4, RenderUtil.TEXT_PRIMARY);

                    // collectTracks runs for every visible folder on every frame. The count sets
                    // the subtitle and decides whether the buttons are drawn, and mouseClicked
                    // applies the same count > 0 test.
                    int trackCount = node.collectTracks().size();
                    ctx.method_25303(tr, Lang.get("belvora.library.tracks_count", trackCount),
                            itemX + 28, itemY + 14, RenderUtil.TEXT_SECONDARY);

                    // Кнопки ▶ и 🔀 при наведении
                    if (isHovered && trackCount > 0) {
                        // Кнопка ▶
                        int btnX = itemX + itemW - 48;
                        // The play button takes the 20 pixels starting 48 from the row's right
                        // edge, and shuffle takes the 20 starting 24 further right, leaving 4
                        // pixels at the edge; mouseClicked uses the same positions.
                        boolean playHover = RenderUtil.isInside(mouseX, mouseY, btnX, itemY + 2, 20, 18);
                        RenderUtil.drawRoundedRect(ctx, btnX, itemY + 2, 20, 18, 4,
                                playHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                        ctx.method_25300(tr, "▶", btnX + 10, itemY + 7, RenderUtil.TEXT_PRIMARY);

                        // Кнопка 🔀
                        int shufX = btnX + 24;
                        boolean shufHover = RenderUtil.isInside(mouseX, mouseY, shufX, itemY + 2, 20, 18);
                        RenderUtil.drawRoundedRect(ctx, shufX, itemY + 2, 20, 18, 4,
                                shufHover ? RenderUtil.ACCENT : RenderUtil.BG_CARD);
                        ctx.method_25300(tr, "\uD83D\uDD00", shufX + 10, itemY + 7, RenderUtil.TEXT_PRIMARY);
                    }
                }
            } else {
                String title = RenderUtil.trimText(tr, node.getName(), itemW - 50);
                ctx.method_25303(tr, title, itemX + 8, itemY + 3, RenderUtil.TEXT_PRIMARY);

                // A missing author leaves the subtitle as just the bullet and the duration.
                String sub = (node.getTrackAuthor() != null ? node.getTrackAuthor() : "")
                        + " • " + MusicManager.formatDuration(node.getTrackDurationMs());
                sub = RenderUtil.trimText(tr, sub, itemW - 50);
                ctx.method_25303(tr, sub, itemX + 8, itemY + 13, RenderUtil.TEXT_SECONDARY);
            }
        }

        // ── Контекстное меню (поверх всего, z=400) ──
        if (ctxState != CtxState.NONE) {
            // The menu is drawn after the rows and moved 400 forward in depth between a push and a
            // pop, so it covers the list without shifting anything drawn later.
            ctx.method_51448().method_22903();
            ctx.method_51448().method_46416(0, 0, 400);
            renderContextMenu(ctx, mouseX, mouseY);
            ctx.method_51448().method_22909();
        }
    }

    // ── Контекстное меню ──

    private int calcMenuWidth(class_327 tr, String... items) {
        // Widest label plus CTX_PAD on each side; for labels 40 and 55 pixels wide the menu is 55
        // + 16 = 71 wide.
        int maxW = 0;
        for (String s : items) maxW = Math.max(maxW, tr.method_1727(s));
        return maxW + CTX_PAD * 2;
    }

    private void renderContextMenu(class_332 ctx, int mouseX, int mouseY) {
        class_327 tr = class_310.method_1551().field_1772;

        // Folder and track targets get different menus, and mouseClicked uses the same isFolder
        // test to choose which rows to hit-test.
        if (ctxMenuTarget.isFolder()) {
            renderFolderMenu(ctx, tr, mouseX, mouseY);
        } else {
            renderTrackMenu(ctx, tr, mouseX, mouseY);
        }
    }

    /** Контекстное меню для папки: Переименовать + Удалить (+ Синхронизировать для импортированных) */
    private void renderFolderMenu(class_332 ctx, class_327 tr, int mouseX, int mouseY) {
        String renameLabel = Lang.get("belvora.library.ctx.rename");
        String deleteLabel = Lang.get("belvora.library.ctx.delete");
        boolean hasSource = ctxMenuTarget.getSource() != null;
        String syncLabel = hasSource ? Lang.get("belvora.library.ctx.sync") : null;
        // A folder with a source gets an extra Sync row between Rename and Delete. mouseClicked
        // walks the rows in this same order, so the two must stay aligned.
        int items = hasSource ? 3 : 2;

        if (hasSource) {
            ctxMainMenuW = calcMenuWidth(tr, renameLabel, deleteLabel, syncLabel);
        } else {
            ctxMainMenuW = calcMenuWidth(tr, renameLabel, deleteLabel);
        }
        int menuH = CTX_ITEM_H * items;

        RenderUtil.drawRoundedRect(ctx, ctxMenuX, ctxMenuY, ctxMainMenuW, menuH, 5, BG_CTX_MENU);
        RenderUtil.drawRoundedOutline(ctx, ctxMenuX, ctxMenuY, ctxMainMenuW, menuH, 5, RenderUtil.DIVIDER);

        // row counts menu rows from the top; each row is CTX_ITEM_H tall and its label sits 5
        // pixels down.
        int row = 0;
        boolean renHover = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H);
        if (renHover) {
            RenderUtil.drawRoundedRect(ctx, ctxMenuX + 2, ctxMenuY + row * CTX_ITEM_H + 1, ctxMainMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
        }
        ctx.method_25303(tr, renameLabel, ctxMenuX + CTX_PAD, ctxMenuY + row * CTX_ITEM_H + 5, RenderUtil.TEXT_PRIMARY);
        row++;

        if (hasSource) {
            boolean syncHover = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H);
            if (syncHover) {
                RenderUtil.drawRoundedRect(ctx, ctxMenuX + 2, ctxMenuY + row * CTX_ITEM_H + 1, ctxMainMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
            }
            // Цвет зависит от источника
            int syncColor = "spotify".equals(ctxMenuTarget.getSource()) ? RenderUtil.TEXT_ACCENT : 0xFFFF5500;
            ctx.method_25303(tr, syncLabel, ctxMenuX + CTX_PAD, ctxMenuY + row * CTX_ITEM_H + 5, syncColor);
            row++;
        }

        boolean delHover = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H);
        if (delHover) {
            RenderUtil.drawRoundedRect(ctx, ctxMenuX + 2, ctxMenuY + row * CTX_ITEM_H + 1, ctxMainMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
        }
        ctx.method_25303(tr, deleteLabel, ctxMenuX + CTX_PAD, ctxMenuY + row * CTX_ITEM_H + 5, 0xFFFF5555);
    }

    /** Контекстное меню для трека: Удалить + Переместить (submenu) */
    private void renderTrackMenu(class_332 ctx, class_327 tr, int mouseX, int mouseY) {
        String deleteLabel = Lang.get("belvora.library.ctx.delete");
        String moveLabel = Lang.get("belvora.library.ctx.move");
        // The arrow is part of the measured label, so the menu width includes it.
        String moveLabelFull = moveLabel + "  ▶"; // marker for submenu
        ctxMainMenuW = calcMenuWidth(tr, deleteLabel, moveLabelFull);

        int menuH = CTX_ITEM_H * 2;

        RenderUtil.drawRoundedRect(ctx, ctxMenuX, ctxMenuY, ctxMainMenuW, menuH, 5, BG_CTX_MENU);
        RenderUtil.drawRoundedOutline(ctx, ctxMenuX, ctxMenuY, ctxMainMenuW, menuH, 5, RenderUtil.DIVIDER);

        boolean delHover = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY, ctxMainMenuW, CTX_ITEM_H);
        if (delHover) {
            RenderUtil.drawRoundedRect(ctx, ctxMenuX + 2, ctxMenuY + 1, ctxMainMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
        }
        ctx.method_25303(tr, deleteLabel, ctxMenuX + CTX_PAD, ctxMenuY + 5, 0xFFFF5555);

        boolean moveHover = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY + CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H);
        if (moveHover) {
            RenderUtil.drawRoundedRect(ctx, ctxMenuX + 2, ctxMenuY + CTX_ITEM_H + 1, ctxMainMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
        }
        ctx.method_25303(tr, moveLabelFull, ctxMenuX + CTX_PAD, ctxMenuY + CTX_ITEM_H + 5, RenderUtil.TEXT_PRIMARY);

        // Hovering over Move is enough to open the submenu while drawing; the click handler also
        // opens it when the row is clicked.
        if (moveHover && ctxState == CtxState.MAIN_MENU) {
            openMoveSubmenu();
        }

        // If no folder remains once the parent is removed, nothing is drawn, even though the state
        // stays MOVE_SUBMENU.
        if (ctxState == CtxState.MOVE_SUBMENU && moveTargetFolders != null && !moveTargetFolders.isEmpty()) {
            int subMaxW = 0;
            for (PlaylistNode f : moveTargetFolders) {
                subMaxW = Math.max(subMaxW, tr.method_1727("\uD83D\uDCC1 " + f.getName()));
            }
            ctxSubMenuW = subMaxW + CTX_PAD * 2;

            // The submenu starts 2 pixels right of the main menu, and its top lines up with the
            // Move row, one CTX_ITEM_H below the menu top.
            int subX = ctxMenuX + ctxMainMenuW + 2;
            int subMenuH = CTX_ITEM_H * moveTargetFolders.size();

            RenderUtil.drawRoundedRect(ctx, subX, ctxMenuY + CTX_ITEM_H, ctxSubMenuW, subMenuH, 5, BG_CTX_MENU);
            RenderUtil.drawRoundedOutline(ctx, subX, ctxMenuY + CTX_ITEM_H, ctxSubMenuW, subMenuH, 5, RenderUtil.DIVIDER);

            for (int i = 0; i < moveTargetFolders.size(); i++) {
                PlaylistNode folder = moveTargetFolders.get(i);
                // Row i of the submenu sits at the Move row's top plus i rows; mouseClicked uses
                // the same formula with ctxSubMenuW from the last frame.
                int fy = ctxMenuY + CTX_ITEM_H + i * CTX_ITEM_H;
                boolean fHover = RenderUtil.isInside(mouseX, mouseY, subX, fy, ctxSubMenuW, CTX_ITEM_H);
                if (fHover) {
                    RenderUtil.drawRoundedRect(ctx, subX + 2, fy + 1, ctxSubMenuW - 4, CTX_ITEM_H - 2, 3, RenderUtil.BG_CARD_HOVER);
                }
                String fname = "\uD83D\uDCC1 " + folder.getName();
                ctx.method_25303(tr, fname, subX + CTX_PAD, fy + 5, RenderUtil.TEXT_PRIMARY);
            }

            // Timeout: закрыть подменю если мышь далеко
            boolean onMove = RenderUtil.isInside(mouseX, mouseY, ctxMenuX, ctxMenuY + CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H);
            boolean onSub = RenderUtil.isInside(mouseX, mouseY, subX, ctxMenuY + CTX_ITEM_H, ctxSubMenuW, subMenuH);
            // The submenu closes only after the pointer has stayed off both areas for more than
            // 250 ms. Leaving at t = 1000 stores 1000, a frame at 1200 keeps the submenu, and a
            // frame at 1251 returns to MAIN_MENU; coming back before then resets the timer to 0.
            if (!onMove && !onSub) {
                if (submenuLeaveTime == 0) {
                    submenuLeaveTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - submenuLeaveTime > SUBMENU_CLOSE_DELAY_MS) {
                    ctxState = CtxState.MAIN_MENU;
                    moveTargetFolders = null;
                    submenuLeaveTime = 0;
                }
            } else {
                submenuLeaveTime = 0;
            }
        }
    }

    // ── Ввод мыши ──

    public boolean mouseClicked(double mx, double my, int button) {
        // Submenu move
        if (ctxState == CtxState.MOVE_SUBMENU && moveTargetFolders != null) {
            // Every click is consumed while the submenu is open. A destination row moves the
            // track, Delete removes it, the Move row keeps the submenu open, and any other click
            // closes the menu.
            int subX = ctxMenuX + ctxMainMenuW + 2;
            for (int i = 0; i < moveTargetFolders.size(); i++) {
                int fy = ctxMenuY + CTX_ITEM_H + i * CTX_ITEM_H;
                if (RenderUtil.isInside(mx, my, subX, fy, ctxSubMenuW, CTX_ITEM_H)) {
                    PlaylistNode targetFolder = moveTargetFolders.get(i);
                    // The track is moved from ctxMenuParent into the chosen folder, and the list
                    // is rebuilt on the next frame.
                    PlaylistManager.getInstance().moveNode(ctxMenuParent, targetFolder, ctxMenuTarget);
                    needsRebuild = true;
                    ctxState = CtxState.NONE;
                    return true;
                }
            }
            // Клик на "Удалить"
            if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY, ctxMainMenuW, CTX_ITEM_H)) {
                // With a null parent there is no folder to remove the target from, so only the
                // menu is closed.
                if (ctxMenuParent != null) {
                    PlaylistManager.getInstance().removeNode(ctxMenuParent, ctxMenuTarget);
                    needsRebuild = true;
                }
                ctxState = CtxState.NONE;
                return true;
            }
            if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY + CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H)) {
                return true;
            }
            ctxState = CtxState.NONE;
            return true;
        }

        // Main context menu click
        if (ctxState == CtxState.MAIN_MENU) {
            // Rows are hit-tested in the order renderFolderMenu draws them. Any click in
            // MAIN_MENU, on a row or not, is consumed and closes the menu, unless it opens the
            // submenu.
            if (ctxMenuTarget.isFolder()) {
                boolean hasSource = ctxMenuTarget.getSource() != null;
                int row = 0;

                // Переименовать (строка 0)
                if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H)) {
                    startRename(ctxMenuTarget);
                    ctxState = CtxState.NONE;
                    return true;
                }
                row++;

                // Синхронизировать (строка 1, только импортированные)
                if (hasSource) {
                    if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H)) {
                        // Starts a sync whose result comes back through a callback into the status
                        // line.
                        syncImportedFolder(ctxMenuTarget);
                        ctxState = CtxState.NONE;
                        return true;
                    }
                    row++;
                }

                // Удалить (следующая строка)
                if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY + row * CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H)) {
                    if (ctxMenuParent != null) {
                        PlaylistManager.getInstance().removeNode(ctxMenuParent, ctxMenuTarget);
                        needsRebuild = true;
                    }
                    ctxState = CtxState.NONE;
                    return true;
                }
            } else {
                if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY, ctxMainMenuW, CTX_ITEM_H)) {
                    if (ctxMenuParent != null) {
                        PlaylistManager.getInstance().removeNode(ctxMenuParent, ctxMenuTarget);
                        needsRebuild = true;
                    }
                    ctxState = CtxState.NONE;
                    return true;
                }
                // Clicking Move switches to MOVE_SUBMENU and keeps the menu open.
                if (RenderUtil.isInside(mx, my, ctxMenuX, ctxMenuY + CTX_ITEM_H, ctxMainMenuW, CTX_ITEM_H)) {
                    openMoveSubmenu();
                    return true;
                }
            }
            ctxState = CtxState.NONE;
            return true;
        }

        // Завершить переименование при клике мимо
        if (renaming && renameField != null) {
            // Any click while renaming, wherever it lands, commits the current text and is
            // consumed, so it does not also trigger a button or row.
            confirmRename();
            return true;
        }

        // Кнопка импорта плейлиста
        int importBtnW = 60;
        int importBtnX = x + w - 70 - importBtnW - 4;

        // Завершить импорт при клике мимо (клик по кнопке импорта закрывает поле ниже)
        if (importingPlaylist && importUrlField != null && !RenderUtil.isInside(mx, my, importBtnX, y, importBtnW, 16)) {
            // A click inside the import field returns false so the screen can pass it to the
            // field. A click on the import button skips this branch and reaches the toggle below,
            // which closes the field without importing.
            if (RenderUtil.isInside(mx, my, x, y + 20, w, 22)) return false;
            confirmImport();
            return true;
        }

        // Завершить создание папки при клике мимо
        if (creatingFolder && folderNameField != null) {
            // The same rule applies to the new-folder field, whose box sits lower when the import
            // field is also open.
            int fieldY = importingPlaylist ? y + 20 + 26 : y + 20;
            if (RenderUtil.isInside(mx, my, x, fieldY, w, 22)) return false;
            confirmFolderCreation();
            return true;
        }

        // The import button toggles: an open field closes without importing, and a closed field
        // opens a fresh one.
        if (RenderUtil.isInside(mx, my, importBtnX, y, importBtnW, 16)) {
            if (importingPlaylist) {
                importingPlaylist = false;
                importUrlField = null;
            } else {
                startImport();
            }
            return true;
        }

        // Кнопка + Папка
        int addBtnX = x + w - 70;
        // Folders created from the header always go under the root.
        if (RenderUtil.isInside(mx, my, addBtnX, y, 70, 16)) {
            startFolderCreation(PlaylistManager.getInstance().getRoot());
            return true;
        }

        // Списки
        int headerH = 22;
        // This must match the header sum in render, or a click is mapped to a different row than
        // the one drawn there.
        if (importingPlaylist) headerH += 26;
        if (importStatus != null && System.currentTimeMillis() - importStatusTime < 4000) headerH += 12;
        if (creatingFolder) headerH += 26;

        int listY = y + headerH;
        int maxVisible = (h - headerH) / ITEM_HEIGHT;

        for (int i = 0; i < maxVisible; i++) {
            int index = i + scrollOffset;
            if (index >= flatList.size()) break;

            FlatEntry entry = flatList.get(index);
            PlaylistNode node = entry.node;
            int itemY = listY + i * ITEM_HEIGHT;
            int indent = entry.depth * INDENT;
            int itemX = x + indent;
            int itemW = w - indent;

            if (!RenderUtil.isInside(mx, my, itemX, itemY, itemW, ITEM_HEIGHT)) continue;

            // ПКМ — контекстное меню
            if (button == 1 && entry.parentNode != null) {
                // A right-click opens the menu at the pointer for any row except the root, whose
                // parentNode is null. A right-click on the root falls through to the left-click
                // handling below and toggles it.
                ctxState = CtxState.MAIN_MENU;
                ctxMenuX = (int) mx;
                ctxMenuY = (int) my;
                ctxMenuTarget = node;
                ctxMenuParent = entry.parentNode;
                return true;
            }

            if (node.isFolder()) {
                // Кнопки ▶ и 🔀
                int trackCount = node.collectTracks().size();
                // The buttons are tested only when the folder has tracks, the same condition under
                // which render draws them; a click elsewhere on the row toggles expansion.
                if (trackCount > 0) {
                    int playBtnX = itemX + itemW - 48;
                    if (RenderUtil.isInside(mx, my, playBtnX, itemY + 2, 20, 18)) {
                        playAllFromFolder(node, false);
                        return true;
                    }
                    int shufX = playBtnX + 24;
                    if (RenderUtil.isInside(mx, my, shufX, itemY + 2, 20, 18)) {
                        playAllFromFolder(node, true);
                        return true;
                    }
                }
                node.setExpanded(!node.isExpanded());
                needsRebuild = true;
            } else {
                // A track plays from within its containing folder's track list.
                playLibraryTrack(node, entry.parentNode);
            }
            return true;
        }

        return false;
    }

    public boolean mouseScrolled(double mx, double my, double amount) {
        // A positive amount scrolls up one row and a negative amount scrolls down one row.
        // Scrolling down stops once scrollOffset reaches flatList.size() - 5, so with 12 rows the
        // furthest offset is 7. The event is always reported as handled.
        if (amount > 0 && scrollOffset > 0) scrollOffset--;
        else if (amount < 0 && scrollOffset < flatList.size() - 5) scrollOffset++;
        return true;
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Only one field gets the key, checked as import, then rename, then new folder. Enter or
        // keypad Enter commits, Escape closes without committing, and any other key goes to the
        // field.
        if (importingPlaylist && importUrlField != null) {
            // Escape drops the field without committing.
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirmImport(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { importingPlaylist = false; importUrlField = null; return true; }
            return importUrlField.method_25404(keyCode, scanCode, modifiers);
        }
        if (renaming && renameField != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirmRename(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { renaming = false; renameField = null; return true; }
            return renameField.method_25404(keyCode, scanCode, modifiers);
        }
        if (creatingFolder && folderNameField != null) {
            if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) { confirmFolderCreation(); return true; }
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) { creatingFolder = false; folderNameField = null; return true; }
            return folderNameField.method_25404(keyCode, scanCode, modifiers);
        }
        return false;
    }

    /**
     * Typed characters follow the same priority as keyPressed; the result is false when no field
     * is open.
     */
    public boolean charTyped(char chr, int modifiers) {
        if (importingPlaylist && importUrlField != null) {
            return importUrlField.method_25400(chr, modifiers);
        }
        if (renaming && renameField != null) {
            return renameField.method_25400(chr, modifiers);
        }
        if (creatingFolder && folderNameField != null) {
            return folderNameField.method_25400(chr, modifiers);
        }
        return false;
    }

    // ── Inline rename ──

    private void startRename(PlaylistNode folder) {
        // The field is laid over the folder's row, placed from the folder's index in flatList
        // minus scrollOffset and from its depth.
        renaming = true;
        renameTarget = folder;
        class_327 tr = class_310.method_1551().field_1772;

        // Найти Y папки в flatList
        int listY = y + (creatingFolder ? 20 + 26 : 20) + 2
                + (importStatus != null && System.currentTimeMillis() - importStatusTime < 4000 ? 12 : 0);
        // The search compares nodes by reference. If the folder is not in the list, renaming is
        // set but no field is made, and render, mouseClicked and keyPressed then skip rename
        // because renameField is null.
        for (int i = 0; i < flatList.size(); i++) {
            if (flatList.get(i).node == folder) {
                int visIndex = i - scrollOffset;
                int itemY = listY + visIndex * ITEM_HEIGHT;
                int indent = flatList.get(i).depth * INDENT;
                int itemX = x + indent;
                int itemW = w - indent;

                renameField = new class_342(tr, itemX + 4, itemY + 3, itemW - 8, 16,
                        class_2561.method_43470(""));
                renameField.method_1880(64);
                renameField.method_1852(folder.getName());
                parent.addField(renameField);
                parent.setFocusedField(renameField);
                break;
            }
        }
    }

    private void confirmRename() {
        if (renameField != null && renameTarget != null) {
            // A name that is blank after trimming keeps the old one; otherwise the new name is
            // saved through PlaylistManager. Rename mode ends either way.
            String newName = renameField.method_1882().trim();
            if (!newName.isEmpty()) {
                renameTarget.setName(newName);
                PlaylistManager.getInstance().save();
                needsRebuild = true;
            }
        }
        renaming = false;
        renameField = null;
        renameTarget = null;
    }

    // ── Move submenu ──

    private void openMoveSubmenu() {
        // The destinations are the folders that collectFolders returns from the root, minus the
        // track's current parent, so the list never offers the folder it is already in.
        ctxState = CtxState.MOVE_SUBMENU;
        PlaylistNode root = PlaylistManager.getInstance().getRoot();
        moveTargetFolders = root.collectFolders();
        moveTargetFolders.remove(ctxMenuParent);
    }

    // ── Create folder ──

    private void startFolderCreation(PlaylistNode parentFolder) {
        creatingFolder = true;
        folderCreateParent = parentFolder;
        class_327 tr = class_310.method_1551().field_1772;
        folderNameField = new class_342(tr, x + 8, y + 28, w - 16, 14,
                class_2561.method_43470(""));
        folderNameField.method_1880(64);
        folderNameField.method_47404(class_2561.method_43470(Lang.get("belvora.library.folder_placeholder")));
        folderNameField.method_1858(false);
        folderNameField.method_1868(RenderUtil.TEXT_PRIMARY);
        folderNameField.method_1860(RenderUtil.TEXT_SECONDARY);
        parent.addField(folderNameField);
        parent.setFocusedField(folderNameField);
    }

    private void confirmFolderCreation() {
        if (folderNameField == null) return;
        String name = folderNameField.method_1882().trim();
        // A blank name closes the field without creating anything.
        if (!name.isEmpty()) {
            PlaylistManager.getInstance().createFolder(folderCreateParent, name);
            needsRebuild = true;
        }
        creatingFolder = false;
        folderNameField = null;
    }

    // ── Play track ──

    private void playLibraryTrack(PlaylistNode trackNode, PlaylistNode parentFolder) {
        // A track without a URL cannot be searched, so clicking it does nothing.
        if (trackNode.getTrackUrl() == null) return;

        // The queue is built from the containing folder's tracks so that next and previous follow
        // that folder; an index of -1 falls back to the first track.
        List<PlaylistNode> siblings = parentFolder.collectTracks();
        int clickedIndex = siblings.indexOf(trackNode);
        if (clickedIndex < 0) clickedIndex = 0;

        loadAndPlayLibraryTracks(siblings, clickedIndex);
    }

    private void loadAndPlayLibraryTracks(List<PlaylistNode> trackNodes, int startIndex) {
        // An empty list plays nothing; startIndex must be a valid index into trackNodes.
        if (trackNodes.isEmpty()) return;
        MusicManager mgr = MusicManager.getInstance();

        PlaylistNode first = trackNodes.get(startIndex);
        // Only the start track is looked up first. The others are searched after it plays, all at
        // once, but queued in list order, wrapping after the start track, so next and previous
        // follow the folder.
        mgr.search(first.getTrackUrl()).thenAccept(tracks -> {
            // If the start track returns no result, nothing is played or queued.
            if (tracks.isEmpty()) {
                BelvoRa.LOGGER.warn("YouTube: нет результатов для {}", first.getTrackUrl());
                return;
            }
            mgr.playNow(tracks.get(0));

            // Each completion is chained onto the one before it, so tracks enter the queue in list
            // order even when their lookups finish out of order.
            CompletableFuture<Void> inOrder = CompletableFuture.completedFuture(null);
            for (int k = 1; k < trackNodes.size(); k++) {
                // The index wraps past the end: with 5 tracks and startIndex 3, k = 1 to 4 picks
                // indexes 4, 0, 1, 2.
                PlaylistNode tn = trackNodes.get((startIndex + k) % trackNodes.size());
                if (tn.getTrackUrl() == null) continue;
                // The lookup starts here, before the chaining, so all searches run at once and
                // only the adding to the queue waits its turn.
                CompletableFuture<List<AudioTrack>> lookup = mgr.search(tn.getTrackUrl());
                // handle turns a failed or empty lookup into a log line and a normal completion,
                // so one bad track does not stop the tracks after it from being queued.
                inOrder = inOrder.thenCompose(v -> lookup.handle((found, ex) -> {
                    if (ex != null) {
                        BelvoRa.LOGGER.error("Ошибка загрузки трека {}: {}", tn.getTrackUrl(), ex.getMessage());
                    } else if (!found.isEmpty()) {
                        mgr.addToQueue(found.get(0));
                    } else {
                        BelvoRa.LOGGER.warn("Не удалось загрузить трек: {}", tn.getTrackUrl());
                    }
                    return null;
                }));
            }
        }).exceptionally(ex -> {
            // Covers a failed first search or an exception thrown inside the callback above.
            BelvoRa.LOGGER.error("Ошибка загрузки трека {}: {}", first.getTrackUrl(), ex.getMessage());
            return null;
        });
    }

    private void playAllFromFolder(PlaylistNode folder, boolean shuffle) {
        List<PlaylistNode> tracks = folder.collectTracks();
        if (tracks.isEmpty()) return;

        // The return value of shuffleList is unused, so the playback order is whatever the tracks
        // list holds after the call.
        if (shuffle) {
            MusicManager.getInstance().shuffleList(tracks);
        }
        // Playback starts at index 0 of the list, shuffled or not.
        loadAndPlayLibraryTracks(tracks, 0);
    }

    // ── Импорт плейлиста ──

    private void startImport() {
        importingPlaylist = true;
        class_327 tr = class_310.method_1551().field_1772;
        importUrlField = new class_342(tr, x + 8, y + 28, w - 16, 14,
                class_2561.method_43470(""));
        importUrlField.method_1880(512);
        importUrlField.method_47404(class_2561.method_43470(Lang.get("belvora.library.import_placeholder")));
        importUrlField.method_1858(false);
        importUrlField.method_1868(RenderUtil.TEXT_PRIMARY);
        importUrlField.method_1860(RenderUtil.TEXT_SECONDARY);
        parent.addField(importUrlField);
        parent.setFocusedField(importUrlField);
    }

    private void confirmImport() {
        // The call is ignored while an import is pending, so a repeated Enter starts only one
        // import.
        if (importUrlField == null || importInProgress) return;
        String url = importUrlField.method_1882().trim();
        // An empty URL just closes the field.
        if (url.isEmpty()) {
            importingPlaylist = false;
            importUrlField = null;
            return;
        }

        importInProgress = true;
        importStatus = Lang.get("belvora.import.loading");
        // Setting the time 60 s ahead keeps the loading message up: now minus a future time is
        // negative, which stays below the 4000 ms limit until the callback resets it.
        importStatusTime = System.currentTimeMillis() + 60000;

        PlaylistImporter.importPlaylist(url, (folder, messageKey, error) -> {
            // The result is applied through the client's execute, so the UI fields are updated
            // there rather than directly on whatever thread the importer calls back on.
            class_310.method_1551().execute(() -> {
                importInProgress = false;
                importingPlaylist = false;
                importUrlField = null;

                // A successful import appends the new folder's track count to the message; either
                // way, the message then shows for 4 s from the moment it is set.
                if (folder != null) {
                    importStatus = Lang.get(messageKey) + " (" + folder.collectTracks().size() + " " + Lang.get("belvora.import.tracks") + ")";
                } else {
                    importStatus = Lang.get(messageKey);
                }
                importStatusTime = System.currentTimeMillis();
                needsRebuild = true;
            });
        });
    }

    /**
     * Works like confirmImport but without a field or an in-progress flag; the message key from
     * the sync callback replaces the status line.
     */
    private void syncImportedFolder(PlaylistNode folder) {
        importStatus = Lang.get("belvora.import.syncing");
        importStatusTime = System.currentTimeMillis() + 60000;

        PlaylistImporter.syncFolder(folder, (result, messageKey, error) -> {
            class_310.method_1551().execute(() -> {
                importStatus = Lang.get(messageKey);
                importStatusTime = System.currentTimeMillis();
                needsRebuild = true;
            });
        });
    }
}
