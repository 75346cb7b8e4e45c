/*
 * Shows a music player screen with a search field and button, a scrolling list of AudioTrack
 * results, playback and volume buttons, and the current track with a progress bar. performSearch
 * starts an asynchronous search through the MusicManager singleton. Its callbacks refill
 * searchResults and statusMessage, which method_25394 reads every frame. A click selects a result
 * the first time and plays a clone of it the second time, using the same list geometry as drawing.
 * Scrolling moves scrollOffset one row at a time over the eight visible rows.
 */
package net.belvora.screen;

import com.sedmelluq.discord.lavaplayer.track.AudioTrack;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.belvora.BelvoRa;
import net.belvora.audio.MusicManager;
import org.lwjgl.glfw.GLFW;

/**
 * GUI экран музыкального плеера.
 * Содержит поисковую строку и список результатов.
 * При повторном клике по треку — воспроизводит его.
 */
@Environment(EnvType.CLIENT)
public class MusicScreen extends class_437 {

    private class_342 searchField;
    /**
     * Each search callback replaces this list as a whole; rows read from it at scrollOffset + row.
     */
    private final List<AudioTrack> searchResults = new ArrayList<>();
    /**
     * This is the index of the first visible result. method_25401 keeps it at or below
     * searchResults.size() - MAX_VISIBLE_RESULTS, and each search resets it to 0.
     */
    private int scrollOffset = 0;
    private static final int MAX_VISIBLE_RESULTS = 8;
    private static final int RESULT_HEIGHT = 16;
    /**
     * -1 means nothing is selected; a click on the row at this index plays that track instead of
     * selecting it.
     */
    private int selectedIndex = -1;
    private boolean searching = false;
    private String statusMessage = "";

    public MusicScreen() {
        super(class_2561.method_43470(Lang.get("belvora.screen.title")));
    }

    @Override
    protected void method_25426() {
        super.method_25426();

        int centerX = this.field_22789 / 2;
        int topY = 30;

        // === Поисковая строка ===
        this.searchField = new class_342(
                this.field_22793,
                centerX - 120, topY,
                200, 20,
                class_2561.method_43470(Lang.get("belvora.screen.search_label")));
        this.searchField.method_1880(200);
        this.searchField.method_47404(class_2561.method_43470(Lang.get("belvora.screen.search_placeholder")));
        // Unlike the buttons registered with method_37063, this field is drawn explicitly in
        // method_25394.
        this.method_25429(searchField);

        // Кнопка поиска
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("🔍"),
                button -> performSearch())
                .method_46434(centerX + 85, topY, 35, 20)
                .method_46431());

        // === Кнопки управления ===
        int controlsY = this.field_22790 - 45;

        // Пред
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⏮"),
                button -> MusicManager.getInstance().playPrevious())
                .method_46434(centerX - 80, controlsY, 30, 20)
                .method_46431());

        // Пауза
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⏯"),
                button -> MusicManager.getInstance().togglePause())
                .method_46434(centerX - 45, controlsY, 30, 20)
                .method_46431());

        // Стоп
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⏹"),
                button -> MusicManager.getInstance().stop())
                .method_46434(centerX - 10, controlsY, 30, 20)
                .method_46431());

        // След
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("⏭"),
                button -> MusicManager.getInstance().playNext())
                .method_46434(centerX + 25, controlsY, 30, 20)
                .method_46431());

        // Громкость -
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("🔉"),
                button -> {
                    // Each press moves the volume by 10 from the value the manager reports; any
                    // limit on the range is left to setVolume.
                    MusicManager m = MusicManager.getInstance();
                    m.setVolume(m.getVolume() - 10);
                })
                .method_46434(centerX + 60, controlsY, 30, 20)
                .method_46431());

        // Громкость +
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("🔊"),
                button -> {
                    MusicManager m = MusicManager.getInstance();
                    m.setVolume(m.getVolume() + 10);
                })
                .method_46434(centerX + 95, controlsY, 30, 20)
                .method_46431());

        // Фокус на поле поиска
        this.method_48265(searchField);
    }

    private void performSearch() {
        // Only non-blank input starts a search; a blank query leaves the previous results,
        // selection and status as they were.
        String query = searchField.method_1882().trim();
        if (query.isEmpty()) return;

        // State is reset before the request so the old list disappears, and the searching message
        // shows until a callback replaces it.
        searching = true;
        statusMessage = Lang.get("belvora.screen.searching");
        searchResults.clear();
        selectedIndex = -1;
        scrollOffset = 0;

        MusicManager.getInstance().search(query).thenAccept(tracks -> {
            // The list is cleared again here so results are replaced rather than appended.
            searchResults.clear();
            searchResults.addAll(tracks);
            searching = false;
            // The found message gets the result count as its format argument.
            statusMessage = tracks.isEmpty()
                    ? Lang.get("belvora.screen.not_found")
                    : Lang.get("belvora.screen.found", tracks.size());
        }).exceptionally(ex -> {
            searching = false;
            // The message shown is taken from the exception's cause, not from ex itself.
            statusMessage = Lang.get("belvora.screen.error") + ": " + ex.getCause().getMessage();
            BelvoRa.LOGGER.error("Ошибка поиска: ", ex);
            // exceptionally needs a value for the Void result of thenAccept, so null is returned.
            return null;
        });
    }

    @Override
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        // Полупрозрачный фон
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xC0101010);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;

        // === Заголовок ===
        context.method_27534(this.field_22793, class_2561.method_43470(Lang.get("belvora.screen.header")), centerX, 10, 0x55FF55);

        // Поле поиска
        this.searchField.method_25394(context, mouseX, mouseY, delta);

        // === Статус ===
        if (!statusMessage.isEmpty()) {
            context.method_25300(this.field_22793, statusMessage, centerX, 55, 0xAAAAAA);
        }

        // === Результаты поиска ===
        int listY = 68;
        int listX = centerX - 130;
        int listWidth = 260;

        for (int i = 0; i < MAX_VISIBLE_RESULTS; i++) {
            int index = i + scrollOffset;
            // The loop stops early when fewer results remain than rows; for example, 3 results
            // fill rows 0 to 2.
            if (index >= searchResults.size()) break;

            AudioTrack track = searchResults.get(index);
            int itemY = listY + i * RESULT_HEIGHT;

            // Фон элемента
            boolean isSelected = index == selectedIndex;
            // Edges are inclusive, so at y = itemY + 16 both this row and the next one count as
            // hovered.
            boolean isHovered = mouseX >= listX && mouseX <= listX + listWidth
                    && mouseY >= itemY && mouseY <= itemY + RESULT_HEIGHT;

            if (isSelected) {
                context.method_25294(listX, itemY, listX + listWidth, itemY + RESULT_HEIGHT, 0x44FFFFFF);
            } else if (isHovered) {
                context.method_25294(listX, itemY, listX + listWidth, itemY + RESULT_HEIGHT, 0x22FFFFFF);
            }

            // Текст трека
            String text = MusicManager.getTrackDescription(track);
            // Обрезка если слишком длинный
            if (this.field_22793.method_1727(text) > listWidth - 10) {
                // This drops one character at a time until the text plus the ellipsis fits in
                // listWidth - 10 = 250 px. It stops at one character, so the loop ends even if
                // nothing fits.
                while (this.field_22793.method_1727(text + "...") > listWidth - 10 && text.length() > 1) {
                    text = text.substring(0, text.length() - 1);
                }
                text += "...";
            }

            int color = isSelected ? 0xFFFF55 : 0xFFFFFF;
            context.method_25303(this.field_22793, text, listX + 4, itemY + 4, color);
        }

        // === Информация о текущем треке ===
        int nowPlayingY = this.field_22790 - 65;
        AudioTrack currentTrack = MusicManager.getInstance().getCurrentTrack();
        if (currentTrack != null) {
            String nowPlaying = "▶ " + MusicManager.getTrackDescription(currentTrack);
            context.method_25300(this.field_22793, nowPlaying, centerX, nowPlayingY, 0x55FFFF);

            // Прогресс-бар
            long position = currentTrack.getPosition();
            long duration = currentTrack.getDuration();
            // This guards the division below. With position 90000 and duration 180000, progress is
            // 0.5, so 100 of the 200 px are filled.
            if (duration > 0) {
                int barWidth = 200;
                int barX = centerX - barWidth / 2;
                int barY = nowPlayingY + 12;
                float progress = (float) position / duration;

                context.method_25294(barX, barY, barX + barWidth, barY + 3, 0x44FFFFFF);
                context.method_25294(barX, barY, barX + (int) (barWidth * progress), barY + 3, 0xFF55FF55);

                // Время
                String timeStr = MusicManager.formatDuration(position) + " / " + MusicManager.formatDuration(duration);
                context.method_25300(this.field_22793, timeStr, centerX, barY + 5, 0x888888);
            }
        }

        // Громкость
        int vol = MusicManager.getInstance().getVolume();
        context.method_27535(this.field_22793, class_2561.method_43470(Lang.get("belvora.screen.volume", vol)), centerX + 60, this.field_22790 - 55, 0xAAAAAA);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Клик по результату поиска
        int centerX = this.field_22789 / 2;
        int listY = 68;
        int listX = centerX - 130;
        int listWidth = 260;

        // Clicks use the drawing geometry, so any point in a visible row's 260 by 16 box counts.
        // On a shared edge the upper row wins, because the loop returns at its first match.
        if (mouseX >= listX && mouseX <= listX + listWidth) {
            for (int i = 0; i < MAX_VISIBLE_RESULTS; i++) {
                int index = i + scrollOffset;
                if (index >= searchResults.size()) break;

                int itemY = listY + i * RESULT_HEIGHT;
                if (mouseY >= itemY && mouseY <= itemY + RESULT_HEIGHT) {
                    if (index == selectedIndex) {
                        // Повторный клик по выбранному — воспроизведение
                        AudioTrack track = searchResults.get(index);
                        MusicManager manager = MusicManager.getInstance();
                        // Запустить аудио-обработчик
                        manager.getAudioHandler().start();
                        manager.playNow(track.makeClone());
                        // This status stays until the next search overwrites it.
                        statusMessage = "Воспроизведение: " + track.getInfo().title;
                    } else {
                        selectedIndex = index;
                    }
                    // A hit on a row is consumed and never reaches super.
                    return true;
                }
            }
        }

        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Скроллинг списка результатов
        if (verticalAmount > 0 && scrollOffset > 0) {
            // Scrolling moves one row per event whatever the amount. With 5 results the bound is 5
            // - 8 = -3, so scrolling down never moves the list.
            scrollOffset--;
        } else if (verticalAmount < 0 && scrollOffset < searchResults.size() - MAX_VISIBLE_RESULTS) {
            scrollOffset++;
        }
        // Scroll events are always consumed, so super never sees them.
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Enter — поиск
        if (this.searchField.method_25370() && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            performSearch();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
