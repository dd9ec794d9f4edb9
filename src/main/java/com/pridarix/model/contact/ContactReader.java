/*
 * Reads the device's phone-number rows through the Contacts provider and turns them into Contact
 * objects. Each number has its spaces removed and goes through normalizePhone, which drops service
 * and short numbers and trims long numbers to an 11-digit mobile where possible. Rows whose name
 * contains any excluded keyword are skipped.
 */
package com.pridarix.model.contact;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.logging.Validator;
import app.notify.CrashLogger;

import java.util.ArrayList;

public class ContactReader {
    private static final String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER};

    // 不需要的联系人列表
    private static final String[] excludedKeywords = {
            "工作宝电话会议",
            "第一企信",
            "会议宝",
            "来电专线",
            "微会电话",
            "微会专线",
            "有信专线",
            "一刻会议",
            "易信专线",
            "钉钉免费电话",
            "触宝",
            "口袋助理",
            "会享专线",
            "微话免费电话",
            "蜂加专线",
            "钉钉DING消息"
    };

    public static ArrayList<Contact> readContacts(Context context) {
        ArrayList<Contact> list = new ArrayList<>();

        // Only rows with a number are returned, ordered by display name ascending, which is the
        // order callers get back.
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " NOT NULL", null, projection[0] + " ASC");

        if(cursor != null) {
            try {
                while(cursor.moveToNext()) {
                    String phone = "";

                    String str = cursor.getString(cursor.getColumnIndex(projection[1]));

                    if(str != null) {
                        phone = str.replace(" ", "");
                    }

                    phone = normalizePhone(phone);

                    if(TextUtils.isEmpty(phone)) {
                        continue;
                    }

                    String name = cursor.getString(cursor.getColumnIndex(projection[0]));

                    if(isExcludedName(name)) {
                        continue;
                    }

                    list.add(new Contact(name, phone));
                }
            } catch (Exception e) {
                // Any exception ends the scan but keeps the contacts already added; the finally
                // block closes the cursor either way.
                CrashLogger.logException(e);
            } finally {
                cursor.close();
            }
        }

        return list;
    }

    private static boolean isExcludedName(String nameStr) {
        // A contact without a name is never excluded.
        if(TextUtils.isEmpty(nameStr)) {
            return false;
        }

        for(String keyword : excludedKeywords) {
            if(nameStr.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    public static String normalizePhone(String phone) {
        if(TextUtils.isEmpty(phone)) {
            return null;
        }

        // Numbers starting with these prefixes are dropped outright, before any length check.
        if(phone.startsWith("400") || phone.startsWith("800") || phone.startsWith("100") || phone.startsWith("95")) {
            return null;
        }

        // Anything shorter than 7 characters is rejected; 7 to 11 characters pass through
        // unchanged.
        if(phone.length() < 7) {
            return null;
        } else if(phone.length() > 11) {
            // Keeps the last 11 characters only if they pass the mobile check. For example, a
            // 14-character number with a 3-character country prefix becomes its final 11 digits,
            // while a long number that fails the check is returned whole.
            String shorten = phone.substring(phone.length() - 11);

            if(Validator.isMobileNumber(shorten)) {
                phone = shorten;
            }
        }

        return phone;
    }
}
