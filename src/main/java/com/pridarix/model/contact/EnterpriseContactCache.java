/*
 * Base for loading an enterprise directory, holding the department list that subclasses refresh
 * and offering cache helpers around SessionManager's key-value store. The directory content and
 * its version number are stored under two fixed keys, and loadFromCache rebuilds departments from
 * the stored JSON array. Subclasses decide how loadAll and loadIncremental fetch data; getContacts
 * flattens whatever the departments currently hold.
 */
package com.pridarix.model.contact;

import android.text.TextUtils;

import com.pridarix.task.Task;
import com.obvora.model.conference.SessionManager;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 获取企业通讯录
 */
public abstract class EnterpriseContactCache {
    /**
     * Shared with subclasses, which replace its contents after a successful fetch.
     */
    protected final ArrayList<Department> departments = new ArrayList<>();

    public abstract void loadIncremental(Task callback);

    public abstract void loadAll(Task callback);

    public ArrayList<ContactColleague> getContacts() {
        // Returns a new list on each call, in department order, though the colleague objects
        // themselves are shared.
        ArrayList<ContactColleague> contacts = new ArrayList<>();

        for(int i = 0; i < departments.size(); i++) {
            Department department = departments.get(i);

            contacts.addAll(department.getMembers());
        }

        return contacts;
    }

    protected String readCachedContent() {
        return SessionManager.getInstance().readValue("KEY_ENTERPRISE_CONTENT");
    }

    protected void saveCachedContent(String content) {
        SessionManager.getInstance().writeValue("KEY_ENTERPRISE_CONTENT", content);
    }

    protected int readCachedVersion() {
        // -1 means no usable cached version, both when nothing is stored and when the stored text
        // is not an integer; for example "12" gives 12 and "abc" gives -1.
        int version = -1;
        String versionString = SessionManager.getInstance().readValue("KEY_ENTERPRISE_VERSION");

        if(TextUtils.isEmpty(versionString)) {
            return version;
        }

        try {
            version = Integer.valueOf(versionString);
        } catch (NumberFormatException e) {
            CrashLogger.logException(e);

            version = -1;
        }

        return version;
    }

    protected void saveCachedVersion(int version) {
        SessionManager.getInstance().writeValue("KEY_ENTERPRISE_VERSION", String.valueOf(version));
    }

    public void loadFromCache() {
        //从缓存中获取企业通讯录
        String cachedContent = readCachedContent();

        if(!TextUtils.isEmpty(cachedContent)) {

            try {
                // A parse error is logged and stops the loop, keeping any departments already
                // added from earlier entries.
                JSONArray array = new JSONArray(cachedContent);

                for(int i = 0; i < array.length(); i++) {
                    Department department = Department.fromJson(array.getJSONObject(i));

                    departments.add(department);
                }
            } catch (JSONException e) {
                CrashLogger.logException(e);
            }
        }
    }
}
