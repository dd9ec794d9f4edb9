package com.fenlanix.push_library;

import com.google.gson.e_2;
import com.google.gson.f_2;

public class JsonHolder {

    private static final e_2 gson = new e_2();

    static {
        f_2 builder = new f_2();
        builder.c();
        builder.b();
    }

    /**
     * Returns the one instance made when the class loads.
     */
    public static e_2 getGson() {
        return gson;
    }

}
