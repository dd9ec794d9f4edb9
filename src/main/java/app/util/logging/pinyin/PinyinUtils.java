package app.util.logging.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Pinyin of names for sorting and searching contacts: Chinese characters become their pinyin
 * (first reading, lower case, no tones); every other character is kept as it is.
 */
public class PinyinUtils {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    private static String pinyinOf(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (Exception e) {
            return null;
        }
    }

    public static String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            String pinyin = pinyinOf(c);
            out.append(pinyin == null ? String.valueOf(c) : pinyin);
        }
        return out.toString();
    }

    /**
     * The first letter of each character's pinyin (or the character itself), e.g. 张三 gives "zs".
     */
    public static String headLetters(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            String pinyin = pinyinOf(c);
            out.append(pinyin == null ? c : pinyin.charAt(0));
        }
        return out.toString();
    }

    /**
     * The upper-case first letter of pinyin when it is A-Z, otherwise fallback.
     */
    public static String firstLetter(String pinyin, String fallback) {
        if (pinyin == null || pinyin.isEmpty()) {
            return fallback;
        }
        String first = pinyin.substring(0, 1).toUpperCase();
        return first.matches("[A-Z]") ? first : fallback;
    }
}
