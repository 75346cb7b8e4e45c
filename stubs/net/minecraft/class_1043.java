// Stand-in for Minecraft's NativeImageBackedTexture.
package net.minecraft;

public class class_1043 extends class_1044 {
    final class_1011 image;

    public class_1043(class_1011 image) {
        // Only keeps the image; Minecraft's version also uploads it to the GPU.
        this.image = image;
    }
}
