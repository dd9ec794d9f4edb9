package com.fenlanix.push_library;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonHolder {

    private static final Gson gson = new Gson();

    static {
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        builder.create();
    }

    /**
     * Returns the one instance made when the class loads.
     */
    public static Gson getGson() {
        return gson;
    }

}
