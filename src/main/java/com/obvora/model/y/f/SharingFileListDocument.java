/*
 * Keeps the shared files from a JSON array document as a list and as a map keyed by document id.
 * Both are cleared and rebuilt on every parse under a private lock. Files marked deleted are left
 * out, so a patch that flags a file as deleted removes it from both.
 */
package com.obvora.model.y.f;

import com.obvora.model.sharing.SharingFile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

import app.notify.CrashLogger;

public class SharingFileListDocument extends JsonDocument {

    private final ArrayList<SharingFile> files = new ArrayList<>();
    /**
     * A later file with the same doc id replaces an earlier one here, while both stay in the list.
     */
    private final HashMap<String, SharingFile> filesByKey = new HashMap<>();
    private final Object lock = new Object();

    @Override
    public void reset() {
        super.reset();
        synchronized (lock) {
            files.clear();
            filesByKey.clear();
        }
    }

    @Override
    protected boolean parse() {
        synchronized (lock) {
            try {
                files.clear();
                filesByKey.clear();
                JSONArray rootArray = new JSONArray(document.toString());
                int count = rootArray.length();
                for (int i = 0; i < count; i++) {
                    // i is the file's position in the whole array, counting entries that are
                    // skipped as deleted.
                    SharingFile file = SharingFile.fromJson(i, rootArray.optJSONObject(i));
                    if (!file.isDeleted()) {
                        files.add(file);
                        filesByKey.put(file.getDocId(), file);
                    }
                }
            } catch (Exception e) {
                CrashLogger.logException(e);
                return false;
            }
            return true;
        }
    }

    public SharingFile getFile(String key) {
        synchronized (lock) {
            return filesByKey.get(key);
        }
    }

    public ArrayList<SharingFile> getFiles() {
        synchronized (lock) {
            return files;
        }
    }
}
