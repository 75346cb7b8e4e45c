/*
 * Client-side drawing helpers for screens: a shared colour palette, rounded rectangles and
 * outlines, a divider, a progress bar, gear and user icons, text trimming and hit testing. Every
 * shape is built from method_25294 calls on the passed class_332, each given two corner points;
 * curved parts are made from many one-pixel or one-row fills. No state is kept between calls.
 */
package net.belvora.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class RenderUtil {

  /**
   * Colours are packed with alpha in the top byte, so the background entries are partly
   * see-through and TRANSPARENT draws nothing.
   */
  public static final int BG_DARK         = 0xE6121218;
  public static final int BG_SIDEBAR      = 0xE60D0D12;
  public static final int BG_CARD         = 0xCC1A1A24;
  public static final int BG_CARD_HOVER   = 0xCC24243A;
  public static final int BG_INPUT        = 0xCC0F0F18;
  public static final int ACCENT          = 0xFF1DB954;
  public static final int ACCENT_DIM      = 0xFF168D40;
  public static final int TEXT_PRIMARY    = 0xFFE0E0E0;
  public static final int TEXT_SECONDARY  = 0xFF888888;
  public static final int TEXT_ACCENT     = 0xFF1DB954;
  public static final int DIVIDER         = 0x33FFFFFF;
  public static final int TRANSPARENT     = 0x00000000;

  private RenderUtil() {}

  /**
   * Draws a cross of three rectangles, then fills each corner row by row. With r=3, row i=0 spans
   * x+3..x+3 (empty), i=1 one pixel and i=2 two pixels, so corners come out as diagonal steps.
   */
  public static void drawRoundedRect(class_332 ctx, int x, int y, int w, int h, int radius, int color) {
    if (radius <= 0) { ctx.method_25294(x, y, x + w, y + h, color); return; }
    // The radius is capped at half the smaller side so opposite corners never overlap: w=10, h=4,
    // radius=5 gives r=2.
    int r = Math.min(radius, Math.min(w / 2, h / 2));
    ctx.method_25294(x, y + r, x + w, y + h - r, color);
    ctx.method_25294(x + r, y, x + w - r, y + r, color);
    ctx.method_25294(x + r, y + h - r, x + w - r, y + h, color);
    for (int i = 0; i < r; i++) {
      int offset = r - i;
      ctx.method_25294(x + offset, y + i, x + r, y + i + 1, color);
      ctx.method_25294(x + w - r, y + i, x + w - offset, y + i + 1, color);
      ctx.method_25294(x + offset, y + h - 1 - i, x + r, y + h - i, color);
      ctx.method_25294(x + w - r, y + h - 1 - i, x + w - offset, y + h - i, color);
    }
  }

  /**
   * Four one-pixel edges leave r pixels free at each end, and the loop places one pixel per row on
   * each diagonal. There is no zero-radius shortcut: with r=0 the loop is skipped and the edges
   * run the full sides.
   */
  public static void drawRoundedOutline(class_332 ctx, int x, int y, int w, int h, int radius, int color) {
    int r = Math.min(radius, Math.min(w / 2, h / 2));
    ctx.method_25294(x + r, y, x + w - r, y + 1, color);
    ctx.method_25294(x + r, y + h - 1, x + w - r, y + h, color);
    ctx.method_25294(x, y + r, x + 1, y + h - r, color);
    ctx.method_25294(x + w - 1, y + r, x + w, y + h - r, color);
    for (int i = 0; i < r; i++) {
      int offset = r - i;
      ctx.method_25294(x + offset, y + i, x + offset + 1, y + i + 1, color);
      ctx.method_25294(x + w - offset - 1, y + i, x + w - offset, y + i + 1, color);
      ctx.method_25294(x + offset, y + h - 1 - i, x + offset + 1, y + h - i, color);
      ctx.method_25294(x + w - offset - 1, y + h - 1 - i, x + w - offset, y + h - i, color);
    }
  }

  public static void drawDivider(class_332 ctx, int x, int y, int width) {
    ctx.method_25294(x, y, x + width, y + 1, DIVIDER);
  }

  public static void drawProgressBar(class_332 ctx, int x, int y, int width, int height, float progress, int bgColor, int fgColor) {
    drawRoundedRect(ctx, x, y, width, height, height / 2, bgColor);
    // The fill is at least height wide so even zero progress shows a full rounded cap. Progress
    // outside 0..1 is clamped, so width 100 and progress 0.25 gives 25, while -1 gives height.
    int fillWidth = Math.max(height, (int)(width * Math.clamp(progress, 0f, 1f)));
    drawRoundedRect(ctx, x, y, fillWidth, height, height / 2, fgColor);
  }

  /**
   * Drops one trailing character at a time until text plus "..." fits. It stops at one character,
   * so the result can still be wider than maxWidth.
   */
  public static String trimText(class_327 textRenderer, String text, int maxWidth) {
    if (textRenderer.method_1727(text) <= maxWidth) return text;
    while (text.length() > 1 && textRenderer.method_1727(text + "...") > maxWidth) {
      text = text.substring(0, text.length() - 1);
    }
    return text + "...";
  }

  /**
   * The ranges are half-open, so x=10, w=5 accepts mx from 10 up to but not including 15.
   */
  public static boolean isInside(double mx, double my, int x, int y, int w, int h) {
    return mx >= x && mx < x + w && my >= y && my < y + h;
  }

  /**
   * Each pixel in the bounding square is classed by its distance from the centre. For size 16,
   * r=8, bodyR=5 and holeR=2: pixels nearer than 1.7 are skipped, and pixels out to 5.5 are
   * filled. Pixels out to 8.5 are filled only when they lie on a tooth.
   */
  public static void drawGearIcon(class_332 ctx, int cx, int cy, int size, int color) {
    int r = size / 2;
    int bodyR = r - 3;
    int holeR = Math.max(2, r / 3);
    double toothHalfW = 1.5;
    for (int dy = -r; dy <= r; dy++) {
      for (int dx = -r; dx <= r; dx++) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist < holeR - 0.3) continue;
        if (dist <= bodyR + 0.5) {
          ctx.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        } else if (dist <= r + 0.5) {
          // Eight teeth spaced 45 degrees apart
          boolean inTooth = false;
          for (int t = 0; t < 8; t++) {
            double angle = t * Math.PI / 4.0;
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // perp is the pixel's distance from the tooth's ray and along is its position along
            // that ray. along>0 keeps only the outward half, so each tooth covers a single
            // direction.
            double perp = Math.abs(-dx * sin + dy * cos);
            double along = dx * cos + dy * sin;
            if (along > 0 && perp <= toothHalfW) { inTooth = true; break; }
          }
          if (inTooth) {
            ctx.method_25294(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
          }
        }
      }
    }
  }

  /**
   * For size 16, the head is a disc of radius 3 centred two rows above cy.
   */
  public static void drawUserIcon(class_332 ctx, int cx, int cy, int size, int color) {
    int r = size / 2;
    int headR = r / 3 + 1;
    int headCy = cy - r / 4;
    for (int dy = -headR; dy <= headR; dy++)
      for (int dx = -headR; dx <= headR; dx++)
        if (dx * dx + dy * dy <= headR * headR)
          ctx.method_25294(cx + dx, headCy + dy, cx + dx + 1, headCy + dy + 1, color);
    // The shoulders are the upper half of a circle of radius r-1, centred r+1 rows below cy. Only
    // rows below cy+r/4+headR and no lower than cy+r are drawn, which leaves a gap under the head.
    int bodyR = r - 1;
    int bodyCy = cy + r + 1;
    // The first pass draws a ring three pixels thick at the edge of that half circle.
    for (int dy = -bodyR; dy <= 0; dy++)
      for (int dx = -bodyR; dx <= bodyR; dx++) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist <= bodyR && dist > bodyR - 3 && cy + r/3 + dy + (bodyCy - cy) > cy + r/4 + headR) {
          int py = bodyCy + dy;
          if (py > cy + r/4 + headR && py <= cy + r)
            ctx.method_25294(cx + dx, py, cx + dx + 1, py + 1, color);
        }
      }
    // The second pass fills the inside out to bodyR-2. This overlaps the ring's inner edge, so the
    // two passes together form a solid shape.
    for (int dy = -bodyR; dy <= 0; dy++)
      for (int dx = -bodyR; dx <= bodyR; dx++) {
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist <= bodyR - 2) {
          int py = bodyCy + dy;
          if (py > cy + r/4 + headR && py <= cy + r)
            ctx.method_25294(cx + dx, py, cx + dx + 1, py + 1, color);
        }
      }
  }
}
