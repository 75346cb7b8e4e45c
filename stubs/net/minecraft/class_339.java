// Stand-in for Minecraft's ClickableWidget: a widget's box and focus.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    protected final int x, y, width, height;
    private boolean focused;

    protected class_339(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    protected boolean isMouseOver(double mouseX, double mouseY) {
        // This hit test does not check whether the widget is active or visible, unlike Minecraft's
        // ClickableWidget, which requires both.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public void method_25365(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean method_25370() {
        return focused;
    }
}
