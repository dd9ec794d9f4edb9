/*
 * Turns a view or a bitmap into JPEG bytes. viewToJpeg draws the view into a new ARGB bitmap.
 * compressBitmap then copies the top-left square of a bitmap into an RGB_565 bitmap, encodes it as
 * JPEG at quality 100 and recycles the intermediate bitmaps.
 */
package f.g.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {

    private static Bitmap captureView(final View view) {
        if (view == null) {
            return null;
        }
        // The bitmap takes the view's current size. A view that has not been laid out has a width
        // or height of 0, which makes createBitmap throw; viewToJpeg catches that.
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static byte[] compressBitmap(Bitmap bitmap, boolean autoRecycle) {
        // The square's side is the shorter edge: a 1080x1920 bitmap gives 1080, and the top-left
        // 1080x1080 region is copied without scaling.
        int length = bitmap.getHeight() > bitmap.getWidth() ? bitmap.getWidth() : bitmap.getHeight();
        Bitmap target = Bitmap.createBitmap(length, length, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(target);

        Rect src = new Rect(0, 0, length, length);
        Rect dest = new Rect(0, 0, length, length);
        canvas.drawBitmap(bitmap, src, dest, null);
        // The source can be recycled only here, after drawBitmap has copied its pixels into
        // target.
        if (autoRecycle) {
            bitmap.recycle();
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        target.compress(Bitmap.CompressFormat.JPEG, 100, output);
        target.recycle();
        byte[] bytes = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            // ignored
        }
        return bytes;
    }

    public static byte[] viewToJpeg(View view) {
        try {
            return compressBitmap(captureView(view), true);
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
