/*
 * Stands in for J2ME's Font with one anti-aliased Paint per instance, which Graphics.drawString
 * borrows to draw text. Width and height come from that Paint's measurements, so text layout
 * follows Android's font metrics.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A J2ME-style font over the Paint that draws its text. Style takes J2ME's bits, 1 bold and 2
 * italic, which match Android's Typeface styles; every face and size is one readable sans-serif
 * size, small enough for five menu entries three lines apart on the 480 px screen.
 */
public class Font {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Font(int style) {
        // Masking with BOLD_ITALIC keeps only bits 1 and 2, so J2ME's underline bit (4) is
        // dropped. For example, style 5 gives a bold face.
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style & Typeface.BOLD_ITALIC));
        paint.setTextSize(20);
    }

    public static Font getFont(int face, int style, int size) {
        return new Font(style);
    }

    public int stringWidth(String text) {
        // This rounds up, so a width used for centring or right-aligning text never falls short of
        // the drawn text.
        return (int) Math.ceil(paint.measureText(text));
    }

    public int getHeight() {
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Ascent is negative above the baseline, so the difference is the full line height. For
        // example, ascent -19 and descent 5 give 24.
        return metrics.descent - metrics.ascent;
    }
}
