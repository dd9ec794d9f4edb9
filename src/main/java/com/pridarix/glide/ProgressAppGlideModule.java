/*
 * Configures Glide to fetch URLs through an OkHttp client whose network interceptor reports
 * download progress. Callers register a ProgressListener under a URL string. Each response body is
 * wrapped so that every read reports the bytes received so far against the content length. A
 * ProgressDispatcher then looks up the listener, throttles by percent and posts the call to the
 * main thread. It also sets the disk cache size and default decode format, and it offers a helper
 * that loads a bitmap off the main thread.
 */
package com.pridarix.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

@GlideModule
public class ProgressAppGlideModule extends AppGlideModule {

    private interface NetworkProgressCallback {

        void onProgress(HttpUrl url, long bytesRead, long totalBytes);
    }

    public interface ProgressListener {

        void onProgress(long bytesRead, long totalBytes);

        float getScale();
    }

    public interface BitmapCallback {

        void onBitmap(Bitmap bitmap);
    }

    /**
     * The URL must equal the request's HttpUrl string exactly, since that string is the lookup
     * key; a second listener for the same URL replaces the first.
     */
    public static void addListener(final String url, final ProgressListener listener) {
        ProgressDispatcher.register(url, listener);
    }

    public static void removeListener(String url) {
        ProgressDispatcher.unregister(url);
    }

    /**
     * Blocks on a Glide future inside a background task and hands the result to callback on the
     * main thread; on any failure the exception is printed and callback receives null.
     */
    public static void loadBitmap(final Context context,
                                  final String url, final int width, final int height,
                                  final ProgressAppGlideModule.BitmapCallback callback) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = null;

                try {
                    bitmap = Glide.with(context)
                            .asBitmap()
                            .load(url)
                            .submit(width, height)
                            .get();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (callback != null) {
                    callback.onBitmap(bitmap);
                }
            }
        }.execute();
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // Returning false stops Glide from also looking for modules declared in the manifest,
        // leaving this annotated module as the configuration.
        return false;
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();

                        Response response = chain.proceed(request);

                        // A new dispatcher per response gives each response its own main-thread
                        // handler, while the listener maps it reads are static and shared by all.
                        ProgressDispatcher dispatcher = new ProgressDispatcher();

                        return response.newBuilder()
                                .body(new ProgressResponseBody(request.url(), response.body(), dispatcher))
                                .build();
                    }
                })
                .build();

        // Replacing the GlideUrl to InputStream loader routes Glide's network loads through this
        // client, which is how progress reporting reaches Glide requests.
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The disk cache sits in the app's internal cache directory under GlideImgCache and is
        // capped at 150 * 1024 * 1024 = 157,286,400 bytes.
        builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, "GlideImgCache", 150 * 1024 * 1024));
        // ARGB_8888 becomes the default decode format for requests that do not set their own.
        builder.setDefaultRequestOptions(RequestOptions.formatOf(DecodeFormat.PREFER_ARGB_8888));
   }

    private static class ProgressDispatcher implements NetworkProgressCallback {
        private static final Map<String, ProgressListener> listeners =
                Collections.synchronizedMap(new HashMap<String, ProgressListener>());

        /**
         * Holds the last reported percent step per URL, so shouldNotify can drop calls that would
         * repeat the same value.
         */
        private static final Map<String, Long> lastPercent =
                Collections.synchronizedMap(new HashMap<String, Long>());

        private final Handler handler;

        ProgressDispatcher() {
            handler = new Handler(Looper.getMainLooper());
        }

        static void register(String url, ProgressListener listener) {
            listeners.put(url, listener);
        }

        static void unregister(String url) {
            listeners.remove(url);
            lastPercent.remove(url);
        }

        private boolean shouldNotify(String url, long bytesRead, long totalBytes, float scale) {
            // 比例为 0、起始或已完成时，立即回调
            if (scale == 0 || bytesRead == 0 || totalBytes == bytesRead) {
                return true;
            }

            // The scale turns percent into coarser steps. For example, 512 of 2048 bytes is 25
            // percent, which gives 25 with scale 1 and 5 with scale 5, so a scale of 5 notifies
            // about once per 5 percent.
            long currentPercent = (long) ((bytesRead * 100.0f) / totalBytes / scale);

            Long lastPercentValue = lastPercent.get(url);
            if ((lastPercentValue == null) || (currentPercent != lastPercentValue)) {
                lastPercent.put(url, currentPercent);
                return true;
            }

            return false;
        }

        @Override
        public void onProgress(HttpUrl url, final long bytesRead, final long totalBytes) {
            final String urlString = url.toString();

            final ProgressListener listener = listeners.get(urlString);
            if (listener == null) {
                return;
            }

            // Removal comes before notifying, yet the final call still arrives. With equal counts,
            // shouldNotify returns true at once; otherwise the removed percent entry reads as
            // null. An unknown length of -1 meets this test on the first read.
            if (totalBytes <= bytesRead) {
                unregister(urlString);
            }

            if (shouldNotify(urlString, bytesRead, totalBytes, listener.getScale())) {
                // OkHttp reads on a worker thread, so the call is posted to the main looper, where
                // listeners can touch views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(bytesRead, totalBytes);
                    }
                });
            }
        }
    }

    private static class ProgressResponseBody extends ResponseBody {

        private final HttpUrl url;
        private final ResponseBody body;
        private final NetworkProgressCallback listener;
        private BufferedSource cachedSource;

        ProgressResponseBody(HttpUrl url, ResponseBody body,
          NetworkProgressCallback progressListener) {
            this.url = url;
            this.body = body;
            this.listener = progressListener;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public long contentLength() {
            return body.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The source is built once and cached, so repeated source() calls share one wrapped
            // stream and one running byte count.
            if (cachedSource == null) {
                cachedSource = Okio.buffer(wrapSource(body.source()));
            }
            return cachedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);

                    long totalBytes = body.contentLength();

                    // At end of stream, read returns -1 and the count is set to the content
                    // length, so the last report has read equal to total and triggers the
                    // completion handling.
                    if (bytesRead == -1) {
                        totalRead = totalBytes;
                    } else {
                        totalRead += bytesRead;
                    }

                    listener.onProgress(url, totalRead, totalBytes);

                    return bytesRead;
                }
            };
        }
    }
}
