package app.util.common;

/**
 * Phone numbers as the server keys them: digits only, behind the country code ("86-13800000000").
 * A number that already names its country ("+852 ...") keeps that one.
 */
public class PhoneUtils {
    public static String toMobile(String phone, String countryCode) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+") || countryCode == null || countryCode.isEmpty()) {
            return digits;
        }
        return countryCode + "-" + digits;
    }
}
