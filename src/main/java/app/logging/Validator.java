package app.logging;

import java.util.regex.Pattern;

/**
 * Input checks. A null text fails every check.
 */
public class Validator {

    /** A mainland mobile number: 11 digits starting with 1 and a second digit from 3 to 9. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    /** A phone number as typed: optional +, then digits, spaces or dashes, 7 to 19 characters. */
    private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 \\-]{5,17}[0-9]$");
    private static final Pattern NUMERIC = Pattern.compile("^[0-9]+$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    /** An id: letters, digits, '-' and '_'. */
    private static final Pattern ID = Pattern.compile("^[A-Za-z0-9_\\-]+$");
    /** A name: Chinese characters, letters, digits and '_', at most 20; no spaces. */
    private static final Pattern NAME = Pattern.compile("^[\\u4e00-\\u9fa5A-Za-z0-9_]{0,20}$");

    private static boolean matches(Pattern pattern, String text) {
        return text != null && pattern.matcher(text).matches();
    }

    public static boolean isMobileNumber(String text) {
        return matches(MOBILE, text);
    }

    public static boolean isPhoneNumber(String text) {
        return matches(PHONE, text);
    }

    public static boolean isNumeric(String text) {
        return matches(NUMERIC, text);
    }

    public static boolean isEmail(String text) {
        return matches(EMAIL, text);
    }

    public static boolean isValid(String id) {
        return matches(ID, id);
    }

    /**
     * The empty text passes, so callers can tell an empty name from a wrong one.
     */
    public static boolean isValidName(String name) {
        return matches(NAME, name);
    }
}
