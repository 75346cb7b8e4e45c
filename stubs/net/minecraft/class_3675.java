// Stand-in for Minecraft's InputUtil: keys by GLFW key code.
package net.minecraft;

public class class_3675 {
    /** UNKNOWN_KEY */
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);

    /** fromKeyCode */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return new class_306(class_307.field_1668, keyCode);
    }

    /** InputUtil.Key */
    public record class_306(class_307 type, int code) {
        String localizedName() {
            if (code == -1) return "Not bound";
            return code > 32 && code < 97 ? String.valueOf((char) code) : "Key " + code;
        }
    }

    /** InputUtil.Type */
    public enum class_307 {
        /** KEYSYM */
        field_1668
    }
}
