/*
 * Request options whose chainable methods return this subclass instead of the base type, so a
 * chain such as centerCrop then placeholder still yields GlideRequestOptions. Each override
 * forwards to the superclass and casts its result. That holds because the base methods return this
 * object or a clone, and since the class is final, clone can only produce this type.
 * GlideRequestManager converts other options into this type before storing them.
 */
package com.pridarix.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Drawable resource shown when loading fails.
     */
    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public GlideRequestOptions error(@Nullable Drawable errorDrawable) {
        return (GlideRequestOptions) super.error(errorDrawable);
    }

    /**
     * Decode format requested for bitmaps decoded under these options.
     */
    @CheckResult
    @Override
    public GlideRequestOptions format(@NonNull DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        // Like the other overrides, this casts the superclass result rather than returning this
        // object itself.
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    /**
     * Applied only if the resource type has a matching transformation; otherwise it is skipped
     * rather than failing the load.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    /**
     * Width and height in pixels, for example 100 by 100, used instead of the target's measured
     * size.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions placeholder(@Nullable Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.placeholder(placeholderDrawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    /**
     * Stores one typed option keyed by the Option object; a later set with the same key replaces
     * the value.
     */
    @NonNull
    @CheckResult
    @Override
    public <Y> GlideRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions signature(@NonNull Key signature) {
        return (GlideRequestOptions) super.signature(signature);
    }

    /**
     * Range 0 to 1: a value of 0.25 turns an 800 by 600 target into 200 by 150.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    /**
     * True bypasses only the memory cache; disk caching still follows diskCacheStrategy.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings({"unchecked", "WeakerAccess"})
    @Override
    public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(isTransformationRequired);
    }

    /**
     * Copies the values set in the other options onto these, and the other's values win where both
     * set one.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        return (GlideRequestOptions) super.apply(o);
    }

    /**
     * After this call, further changes produce modified clones and leave this object as it is, so
     * one instance can serve as a shared default.
     */
    @NonNull
    @Override
    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    @CheckResult
    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    /**
     * Required transform that scales the image down to fit within the target without scaling it
     * up.
     */
    @CheckResult
    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    /**
     * Returns a copy that can be changed without affecting this options object.
     */
    @Override
    @CheckResult
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

    /**
     * For example ALL, NONE, DATA or RESOURCE, deciding which form of the image is written to
     * disk.
     */
    @CheckResult
    @Override
    public GlideRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @Override
    public GlideRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    /**
     * Resource shown when the model is null, before any load starts.
     */
    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions fallback(int value) {
        return (GlideRequestOptions) super.fallback(value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions fallback(@Nullable Drawable value) {
        return (GlideRequestOptions) super.fallback(value);
    }
}
