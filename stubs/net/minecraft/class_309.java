// Stand-in for Minecraft's Keyboard: holds the clipboard.
package net.minecraft;

public class class_309 {
    private volatile String clipboard = "";

    /** setClipboard */
    public void method_1455(String text) {
        clipboard = text;
    }

    /** getClipboard */
    public String method_1460() {
        return clipboard;
    }
}
