/*
 * Wraps an Android Bitmap so the J2ME drawing code can create, load and draw images. Graphics
 * reads the Bitmap through getBitmap, and getGraphics gives a Graphics that draws into it.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;
import java.io.InputStream;

/** An image over an Android Bitmap: mutable when created by size, decoded from a stream. */
public class Image {
    private final Bitmap bitmap;

    private Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Image createImage(int width, int height) {
        return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static Image createImage(InputStream stream) throws IOException {
        // Try-with-resources closes the caller's stream even when decoding fails.
        try (InputStream in = stream) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // BitmapFactory returns null for data it cannot decode; this turns that into the
            // IOException that callers already handle.
            if (bitmap == null)
                throw new IOException("Image cannot be decoded");
            return new Image(bitmap);
        }
    }

    /** A new Graphics that draws into this image. */
    public Graphics getGraphics() {
        // Every call wraps a new Canvas, so a clip set through one Graphics does not carry over to
        // the next one.
        return new Graphics(new Canvas(bitmap));
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }
}
