// Stand-in for Minecraft's NativeImage: pixels kept as ABGR ints.
package net.minecraft;

import java.awt.image.BufferedImage;

public class class_1011 {
    private final int width;
    private final int height;
    private final int[] pixels;

    public class_1011(int width, int height, boolean useStb) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** setColor */
    public void method_4305(int x, int y, int abgr) {
        // An x past the width lands in the next row; Minecraft's NativeImage throws for pixels
        // outside the image.
        pixels[y * width + x] = abgr;
    }

    BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            image.setRGB(i % width, i / width, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
        }
        return image;
    }
}
