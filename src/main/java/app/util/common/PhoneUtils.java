package app.util.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Phone numbers as the server keys them: digits only, behind the country code ("86-13800000000").
 * A number that already names its country ("+852 ...") keeps that one; its digits before the first
 * separator are taken as the code. Without a separator they cannot be told apart, and the number
 * stays digits only.
 */
public class PhoneUtils {
    private static final Pattern OWN_COUNTRY = Pattern.compile("\\s*\\+\\s*(\\d+)\\D+(\\d.*)");

    public static String toMobile(String phone, String countryCode) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        Matcher own = OWN_COUNTRY.matcher(phone);
        if (own.matches()) {
            return own.group(1) + "-" + own.group(2).replaceAll("[^0-9]", "");
        }
        if (phone.trim().startsWith("+") || countryCode == null || countryCode.isEmpty()) {
            return digits;
        }
        return countryCode + "-" + digits;
    }
}
