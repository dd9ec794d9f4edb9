/*
 * Holds an image folder's name, path, cover and images, and treats two folders as equal when their
 * paths match ignoring case.
 */
package com.multi.imageselector.model;

import app.notify.CrashLogger;

import java.util.List;

public class Folder {

    public String name;
    public String path;
    public Image cover;
    public List<Image> images;

    @Override
    public boolean equals(Object o) {
        try {
            Folder other = (Folder) o;
            return this.path.equalsIgnoreCase(other.path);
        } catch (ClassCastException e) {
            CrashLogger.logException(e);
        }
        // A non-Folder argument logs the cast failure and falls back to identity.
        return super.equals(o);
    }
}
