// Stand-in for Minecraft's Screen: children, focus, input handed to the focused child and to buttons, Esc closes.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolling is not overridden, so it always answers false here, while Minecraft's Screen passes it
 * to the child under the mouse.
 */
public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 title;
    /** width, height */
    public int field_22789;
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;
    protected class_310 client;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** init(client, width, height): the first call builds the screen, later ones keep it. */
    public final void method_25423(class_310 client, int width, int height) {
        this.client = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) method_25426();
        initialized = true;
    }

    /** init */
    protected void method_25426() {}

    /** tick */
    public void method_25393() {}

    /** removed */
    public void method_25432() {}

    /** close */
    public void method_25419() {
        client.method_1507(null);
    }

    /** shouldPause */
    public boolean method_25421() {
        return true;
    }

    /** addSelectableChild */
    protected <T extends class_364> T method_25429(T child) {
        children.add(child);
        return child;
    }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        return method_25429(child);
    }

    /** clearChildren */
    protected void method_37067() {
        children.clear();
        drawables.clear();
    }

    /** setInitialFocus */
    protected void method_48265(class_364 element) {
        setFocused(element);
    }

    private void setFocused(class_364 element) {
        if (focused != null) focused.method_25365(false);
        if (element != null) element.method_25365(true);
        focused = element;
    }

    /** renderBackground */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 drawable : drawables) drawable.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_364 child : List.copyOf(children)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0
                && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc always closes here, whereas Minecraft's Screen first asks shouldCloseOnEsc and also
        // moves focus with Tab and the arrow keys.
        if (keyCode == 256) {
            method_25419();
            return true;
        }
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    @Override
    public void method_25365(boolean focused) {}

    @Override
    public boolean method_25370() {
        return false;
    }
}
