package app.util.key;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Asset keys: the same seed always gives the same UUID-formed key.
 */
public class KeyUtils {
    public static String createKey(String seed) {
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
