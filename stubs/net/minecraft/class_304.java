// Stand-in for Minecraft's KeyBinding: a key code bound to a counter of presses.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    static final List<class_304> ALL = new CopyOnWriteArrayList<>();
    private static final Map<Integer, class_304> BY_CODE = new ConcurrentHashMap<>();

    final String translationKey;
    class_3675.class_306 boundKey;
    private int timesPressed;

    /**
     * The category is dropped here; Minecraft's KeyBinding keeps it for the controls screen.
     */
    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.boundKey = class_3675.method_15985(code, 0);
        ALL.add(this);
        BY_CODE.put(code, this);
    }

    /** The host's call for a key pressed with no screen open. */
    public static void onKeyPressed(int code) {
        class_304 binding = BY_CODE.get(code);
        if (binding != null) binding.timesPressed++;
    }

    /** wasPressed */
    public boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    /** isUnbound */
    public boolean method_1415() {
        return boundKey.equals(class_3675.field_16237);
    }

    /** setBoundKey */
    public void method_1422(class_3675.class_306 key) {
        boundKey = key;
    }

    /** updateKeysByCode */
    public static void method_1426() {
        BY_CODE.clear();
        for (class_304 binding : ALL) {
            if (!binding.method_1415()) BY_CODE.put(binding.boundKey.code(), binding);
        }
    }

    /** getBoundKeyLocalizedText */
    public class_2561 method_16007() {
        return class_2561.method_43470(boundKey.localizedName());
    }
}
