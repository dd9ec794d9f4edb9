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

    @Override
    public GlideRequestOptions k(int resourceId) {
        return (GlideRequestOptions) super.k(resourceId);
    }

    @Override
    public GlideRequestOptions l(@Nullable Drawable errorDrawable) {
        return (GlideRequestOptions) super.l(errorDrawable);
    }

    @CheckResult
    @Override
    public GlideRequestOptions format(@NonNull DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions P() {
        // Unlike the other overrides, this returns this object itself rather than casting the
        // superclass result.
        super.P();
        return this;
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions R() {
        return (GlideRequestOptions) super.R();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions S() {
        return (GlideRequestOptions) super.S();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions W(int resourceId) {
        return (GlideRequestOptions) super.W(resourceId);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions X(@Nullable Drawable placeholderDrawable) {
        return (GlideRequestOptions) super.X(placeholderDrawable);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions priority(@NonNull Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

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

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions sizeMultiplier(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // Must be in 0.0 to 1.0, as annotated.
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions g0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.g0(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions h0(@NonNull Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.h0(transformation);
    }

    @NonNull
    @CheckResult
    @SuppressWarnings({"unchecked", "WeakerAccess"})
    @Override
    public GlideRequestOptions l0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.l0(isTransformationRequired);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        return (GlideRequestOptions) super.apply(o);
    }

    @NonNull
    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @CheckResult
    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @CheckResult
    @Override
    public GlideRequestOptions d() {
        return (GlideRequestOptions) super.d();
    }

    @Override
    @CheckResult
    public GlideRequestOptions clone() {
        // The cast holds as long as the superclass clone keeps the runtime class.
        return (GlideRequestOptions) super.clone();
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.decode(resourceClass);
    }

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

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions i(int value) {
        return (GlideRequestOptions) super.i(value);
    }

    @NonNull
    @CheckResult
    @Override
    public GlideRequestOptions j(@Nullable Drawable value) {
        return (GlideRequestOptions) super.j(value);
    }
}
