// Stand-in for Minecraft's TextFieldWidget: typing at the end, backspace, max length, placeholder, focus.
package net.minecraft;

public class class_342 extends class_339 {
    private final class_327 textRenderer;
    private String text = "";
    private int maxLength = 32;
    private boolean drawsBackground = true;
    private int editableColor = 0xE0E0E0;
    private class_2561 placeholder;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height);
        this.textRenderer = textRenderer;
    }

    /** setText */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    /** getText */
    public String method_1882() {
        return text;
    }

    /** setMaxLength */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    /** setDrawsBackground */
    public void method_1858(boolean drawsBackground) {
        this.drawsBackground = drawsBackground;
    }

    /** setEditableColor */
    public void method_1868(int color) {
        this.editableColor = color;
    }

    /** setUneditableColor: these fields are always editable */
    public void method_1860(int color) {}

    /** setPlaceholder */
    public void method_47404(class_2561 placeholder) {
        this.placeholder = placeholder;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_25370()) return false;
        // Characters are only appended at the end of the text, whereas Minecraft's TextFieldWidget
        // inserts them at the cursor and replaces any selection.
        if (chr >= ' ' && chr != 127 && chr != '§' && text.length() < maxLength) text += chr;
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_25370() || keyCode != 259) return false;
        // Only one key is handled here, and it removes the last character; Minecraft's also
        // handles delete, the arrows, home, end and the copy-paste shortcuts.
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        return isMouseOver(mouseX, mouseY);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int textX = x, textY = y;
        if (drawsBackground) {
            context.method_25294(x - 1, y - 1, x + width + 1, y + height + 1, method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
            context.method_25294(x, y, x + width, y + height, 0xFF000000);
            textX += 4;
            textY += (height - 8) / 2;
        }
        if (text.isEmpty() && placeholder != null && !method_25370()) {
            context.method_27535(textRenderer, placeholder, textX, textY, 0xFF808080);
        }
        int end = context.method_25303(textRenderer, text, textX, textY, editableColor);
        if (method_25370() && System.currentTimeMillis() / 300 % 2 == 0) {
            context.method_25294(end, textY - 1, end + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
