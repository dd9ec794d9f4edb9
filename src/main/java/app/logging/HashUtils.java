package app.logging;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Salted SHA-256, used to compare phone numbers with the server's excluded keys without sending
 * the numbers. The password hash is CryptoUtils.hash.
 */
public class HashUtils {

    /**
     * Lowercase hex SHA-256 of salt + text (UTF-8). A null salt counts as empty.
     */
    public static String sha256(String text, String salt) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            String input = (salt == null ? "" : salt) + text;
            return CryptoUtils.toHex(sha.digest(input.getBytes(Charset.forName("UTF-8"))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
