// Stand-in for Minecraft's TextureManager: registered textures by identifier.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /** registerTexture */
    public void method_4616(class_2960 id, class_1044 texture) {
        textures.put(id, texture);
    }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        textures.remove(id);
    }

    /** getTexture; null when none is registered */
    public class_1044 get(class_2960 id) {
        return textures.get(id);
    }
}
