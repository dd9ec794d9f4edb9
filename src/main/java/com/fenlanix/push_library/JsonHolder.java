/*
 * Holds one shared Gson built with HTML escaping off, so characters such as < > & are written
 * literally in JSON output.
 */
package com.fenlanix.push_library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonHolder {

    private static final Gson gson;

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        gson = builder.create();
    }

    public static Gson getGson() {
        return gson;
    }

}
