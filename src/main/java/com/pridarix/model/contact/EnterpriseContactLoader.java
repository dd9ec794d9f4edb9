/*
 * Fetches the enterprise directory from SessionManager for one enterprise id and, on success,
 * replaces the departments both in memory and in the cache. loadAll asks with version -1.
 * loadIncremental sends the cached version, which is also -1 when none is cached, so a first
 * incremental load asks exactly as loadAll does.
 */
package com.pridarix.model.contact;

import app.net.callback.BaseResultCallback;
import app.notify.CrashLogger;

import com.pridarix.task.Task;
import com.obvora.model.conference.SessionManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EnterpriseContactLoader extends EnterpriseContactCache {
    private String enterpriseId;

    public EnterpriseContactLoader(String enterpriseId) {
        this.enterpriseId = enterpriseId;
    }

    private void fetchContacts(int version, final Task callback) {
        BaseResultCallback resultCallback = new BaseResultCallback() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    int act = jsonObject.optInt("code");

                    // A positive code marks a usable reply. Departments are parsed into a separate
                    // list first, so a failure partway through leaves both the in-memory list and
                    // the cache untouched. The version and content are saved before the swap.
                    if (act > 0) {
                        ArrayList<Department> dpts = new ArrayList<>();

                        //获取版本号
                        int newVersion = jsonObject.optInt("version");
                        //获取通讯录信息
                        JSONArray array = jsonObject.optJSONArray("content");
                        for (int i = 0; i < array.length(); i++) {
                            Department department = Department.fromJson(array.getJSONObject(i));
                            dpts.add(department);
                        }

                        saveCachedVersion(newVersion);
                        saveCachedContent(array.toString());

                        departments.clear();

                        departments.addAll(dpts);
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }

                // run is called after any server reply, including one with a non-positive code or
                // one that fails to parse; onCancel is used only when the request itself fails.
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void onFailure(int statusCode, int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        };

        SessionManager.getInstance().getEnterpriseContact(enterpriseId, version, resultCallback);
    }

    @Override
    public void loadAll(Task callback) {
        fetchContacts(-1, callback);
    }

    @Override
    public void loadIncremental(Task callback) {
        int version = readCachedVersion();

        fetchContacts(version, callback);
    }
}
