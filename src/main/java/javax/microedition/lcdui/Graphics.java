/*
 * Translates J2ME drawing calls into Canvas calls and converts J2ME anchors into top-left
 * positions through left() and top(). The render loop rebinds the shared screen instance to each
 * frame's Canvas with setCanvas. Colour, font and clip persist between calls, so setColor and
 * setFont must come before the fill, stroke or text calls that use them.
 */
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The game's bridge from J2ME-style drawing calls onto an Android Canvas. The anchors say where
 * x, y falls on the text or image, as in J2ME; 0 means TOP | LEFT.
 */
public class Graphics {
    public static final int HCENTER = 1;
    public static final int LEFT = 4;
    public static final int RIGHT = 8;
    public static final int TOP = 16;
    public static final int BOTTOM = 32;

    /** The Graphics that the render loop binds to the surface's Canvas. */
    private static final Graphics screen = new Graphics(null);

    private Canvas canvas;
    private final Paint paint = new Paint();
    private Font font;
    private int color;
    /**
     * This tracks whether setClip has a canvas save pending, so the next setClip can restore it
     * first.
     */
    private boolean clipped = false;

    Graphics(Canvas canvas) {
        this.canvas = canvas;
    }

    public static Graphics instance() {
        return screen;
    }

    public void setCanvas(Canvas canvas) {
        this.canvas = canvas;
        // A new Canvas carries no save made by this object, so a later restore must not be
        // attempted on it.
        clipped = false;
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public void setColor(int rgb) {
        // Alpha is masked off, so getColor returns plain RGB while the paint is always opaque. For
        // example, 0x80FF0000 stores 0xFF0000 and paints 0xFFFF0000.
        color = rgb & 0xFFFFFF;
        paint.setColor(0xFF000000 | color);
    }

    public void setColor(int red, int green, int blue) {
        // Components are expected in 0-255, because they are not masked. A larger value carries
        // into the neighbouring channel before setColor(int) masks the result.
        setColor((red << 16) | (green << 8) | blue);
    }

    public int getColor() {
        return color;
    }

    public void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    public void drawString(String text, int x, int y, int anchor) {
        Paint.FontMetricsInt metrics = font.paint.getFontMetricsInt();
        // The Font's paint takes the current colour on every call, because it is shared with every
        // other Graphics that uses this Font.
        font.paint.setColor(paint.getColor());
        // J2ME's y marks the top of the text unless BOTTOM is set. The ascent is negative, so y
        // 100 with ascent -19 puts the baseline at 119.
        int baseline = (anchor & BOTTOM) != 0 ? y - metrics.descent : y - metrics.ascent;
        canvas.drawText(text, left(x, font.stringWidth(text), anchor), baseline, font.paint);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        canvas.drawBitmap(image.getBitmap(), left(x, image.getWidth(), anchor),
                top(y, image.getHeight(), anchor), null);
    }

    /** Draws the region sx, sy, width, height of image; transform is not applied. */
    public void drawRegion(Image image, int sx, int sy, int width, int height, int transform,
            int x, int y, int anchor) {
        x = left(x, width, anchor);
        y = top(y, height, anchor);
        // The destination has the same size as the source, so the region is copied without
        // scaling.
        canvas.drawBitmap(image.getBitmap(), new Rect(sx, sy, sx + width, sy + height),
                new Rect(x, y, x + width, y + height), null);
    }

    /** Replaces the clip, as J2ME does, rather than narrowing it. */
    public void setClip(int x, int y, int width, int height) {
        // Restoring the earlier save first makes the new rectangle replace the clip instead of
        // intersecting with it.
        if (clipped)
            canvas.restore();
        canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        clipped = true;
    }

    private static int left(int x, int width, int anchor) {
        // HCENTER is tested before RIGHT, so it wins when both are set. A width of 100 at x 400
        // starts at 350.
        if ((anchor & HCENTER) != 0)
            return x - width / 2;
        return (anchor & RIGHT) != 0 ? x - width : x;
    }

    private static int top(int y, int height, int anchor) {
        // Any anchor without BOTTOM puts y on the top edge.
        return (anchor & BOTTOM) != 0 ? y - height : y;
    }
}
