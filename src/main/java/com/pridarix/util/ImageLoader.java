/*
 * Every public method passes its arguments, in whatever order it takes them, to load(url, view,
 * placeholder), which runs one Glide request; the overloads differ only in name, argument order
 * and whether a placeholder is given.
 */
package com.pridarix.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pridarix.R;

/**
 * Loads images into views through Glide. The placeholder, when given, also shows while loading
 * and when the load fails.
 */
public class ImageLoader {

    public static void load(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    public static void load(String url, ImageView imageView, Drawable placeholder) {
        // Glide.with(imageView) ties the request to the view's lifecycle, and into() replaces any
        // earlier request on the same view.
        Glide.with(imageView)
                .load(url)
                .placeholder(placeholder)
                .error(placeholder)
                .into(imageView);
    }

    public static void loadImage(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    public static void loadImage(String url, ImageView imageView, Drawable placeholder) {
        load(url, imageView, placeholder);
    }

    public static void loadImage(Drawable placeholder, String url, ImageView imageView) {
        load(url, imageView, placeholder);
    }

    public static void loadAvatar(String url, ImageView imageView) {
        // Avatars fall back to the default_avatar drawable while loading and on failure.
        load(url, imageView, imageView.getContext().getResources().getDrawable(R.drawable.default_avatar));
    }

    public static void loadThumbnail(Drawable placeholder, String url, ImageView imageView) {
        load(url, imageView, placeholder);
    }

    public static void display(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    public static void display(String url, ImageView imageView, Drawable placeholder) {
        load(url, imageView, placeholder);
    }

    public static void display(Drawable placeholder, String url, ImageView imageView) {
        load(url, imageView, placeholder);
    }

    public static void displayImage(String url, ImageView imageView) {
        load(url, imageView, null);
    }

    public static void displayImage(String url, ImageView imageView, Drawable placeholder) {
        load(url, imageView, placeholder);
    }
}
