/*
 * Holds an image path, and treats two images as equal when their paths match ignoring case.
 */
package com.multi.imageselector.model;

import app.notify.CrashLogger;

public class Image {

    public String path;
    public Image(String path, String name, long time){
        this.path = path;
    }


    @Override
    public boolean equals(Object o) {
        try {
            Image other = (Image) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            CrashLogger.logException(e);
        }
        // A non-Image argument logs the cast failure and falls back to identity.
        return super.equals(o);
    }
}
