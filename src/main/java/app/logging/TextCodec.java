package app.logging;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Plain reversible text encoding for stored values: Base64 (NO_WRAP) of the UTF-8 bytes, the
 * same form AccountStore uses for its other entries.
 */
public class TextCodec {

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
