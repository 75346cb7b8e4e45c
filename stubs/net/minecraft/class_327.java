// Stand-in for Minecraft's TextRenderer: a 9 px high font, 6 px per character.
package net.minecraft;

import java.awt.Font;
import java.awt.Graphics2D;

public class class_327 {
    private static final Font FONT = new Font(Font.MONOSPACED, Font.PLAIN, 10);
    private static final int CHAR_WIDTH = 6;

    /** getWidth */
    public int method_1727(String text) {
        // § formatting codes count as characters here; Minecraft's TextRenderer skips them and
        // uses each glyph's own width.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    void draw(Graphics2D g, String text, int x, int y) {
        g.setFont(FONT);
        int cx = x;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            g.drawString(new String(Character.toChars(cp)), cx, y + 8);
            cx += CHAR_WIDTH;
            i += Character.charCount(cp);
        }
    }
}
