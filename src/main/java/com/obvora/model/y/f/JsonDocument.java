/*
 * Holds a JSON document as a Jackson tree along with a version number. replace sets the whole
 * document, and applyPatch moves it forward exactly one version with a JSON Patch. After each
 * change, the subclass's parse turns the tree into its own model. A failed parse or any exception
 * sets the version to -1.
 */
package com.obvora.model.y.f;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;

import app.notify.CrashLogger;

public abstract class JsonDocument {

    protected JsonNode document;
    protected int version = -1;

    protected final ObjectMapper mapper = new ObjectMapper();

    public int getVersion() {
        return version;
    }

    /**
     * Returns 1 when the patch is applied, 2 when newVersion equals the current version, 3 when it
     * is older, 4 when it skips ahead, and 5 on any failure. For example, at version 7, a
     * newVersion of 7 gives 2, 6 gives 3, 9 gives 4, and only 8 is applied.
     */
    public int applyPatch(int newVersion, String patchJson) {
        try {
            synchronized (this) {
                if (document == null) {
                    throw new NullPointerException("err: documentObject is null");
                }
                // 文档版本校验
                if (newVersion == version) {
                    return 2;
                }
                else if (newVersion < version) {
                    return 3;
                }
                else if ((newVersion - version) > 1) {
                    return 4;
                }

                JsonPatch patch = mapper.readValue(patchJson, JsonPatch.class);
                // If apply throws, the old tree stays in place but the catch block still sets the
                // version to -1.
                document = patch.apply(document);
                if (document == null) {
                    throw new NullPointerException("err: documentObject is null");
                }
                version = newVersion;
                if (!parse()) {
                    version = -1;
                    return 5;
                }
                return 1;
            }
        } catch (Exception e) {
            version = -1;
            CrashLogger.logException(e);
            return 5;
        }
    }

    public void reset() {
        version = -1;
        document = null;
    }

    public boolean replace(int newVersion, String documentJson) {
        try {
            synchronized (this) {
                document = mapper.readTree(documentJson);
                if (document != null) {
                    version = newVersion;
                    if (!parse()) {
                        version = -1;
                        return false;
                    }
                } else {
                    version = -1;
                    return false;
                }
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
            version = -1;
            return false;
        }
        return true;
    }

    protected abstract boolean parse();

}
