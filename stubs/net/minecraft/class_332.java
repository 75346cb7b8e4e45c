// Stand-in for Minecraft's DrawContext: draws into an image (fills with alpha, text, scissor, matrices, textures).
package net.minecraft;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

public class class_332 {
    private final Graphics2D g;
    private final class_4587 matrices = new class_4587();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public class_332(BufferedImage image) {
        this.g = image.createGraphics();
    }

    /** getMatrices */
    public class_4587 method_51448() {
        return matrices;
    }

    /** fill */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        prepare(color);
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** drawTextWithShadow */
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        if (text == null) return x;
        // As in Minecraft, a colour without alpha bits is drawn opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        prepare((color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
        textRenderer.draw(g, text, x + 1, y + 1);
        prepare(color);
        textRenderer.draw(g, text, x, y);
        return x + textRenderer.method_1727(text) + 1;
    }

    /** drawTextWithShadow (Text) */
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_25303(textRenderer, text.getString(), x, y, color);
    }

    /** drawCenteredTextWithShadow */
    public void method_25300(class_327 textRenderer, String text, int centerX, int y, int color) {
        method_25303(textRenderer, text, centerX - textRenderer.method_1727(text) / 2, y, color);
    }

    /** drawCenteredTextWithShadow (Text) */
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_25300(textRenderer, text.getString(), centerX, y, color);
    }

    /** enableScissor: nested areas intersect */
    public void method_44379(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        scissors.push(scissors.isEmpty() ? area : scissors.peek().intersection(area));
    }

    /** disableScissor */
    public void method_44380() {
        // An unmatched call throws NoSuchElementException here; Minecraft's ScissorStack throws
        // IllegalStateException for the underflow.
        scissors.pop();
    }

    /** drawTexture: the region (u, v, width, height) of a textureWidth × textureHeight texture at (x, y) */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height,
                             int textureWidth, int textureHeight) {
        class_1044 registered = class_310.method_1551().method_1531().get(texture);
        // An unregistered texture draws nothing here; Minecraft draws its missing-texture pattern
        // instead.
        if (!(registered instanceof class_1043 backed)) return;
        BufferedImage image = backed.image.toBufferedImage();
        float sx = (float) image.getWidth() / textureWidth;
        float sy = (float) image.getHeight() / textureHeight;
        prepare(0xFFFFFFFF);
        g.drawImage(image, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + width) * sx), (int) ((v + height) * sy), null);
    }

    private void prepare(int argb) {
        g.setTransform(new AffineTransform());
        g.setClip(scissors.peek());
        g.setTransform(matrices.peek());
        g.setColor(new Color(argb, true));
    }
}
