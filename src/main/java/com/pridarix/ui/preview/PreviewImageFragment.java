/*
 * Shows one image of the preview pager. The URL travels in the fragment arguments. The first
 * onCreateView inflates the layout, shows the plain image view over the hidden GIF view, and
 * starts a progress-reporting load. The inflated view is kept and handed back on later calls.
 */
package com.pridarix.ui.preview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.pridarix.BaseFragment;
import com.pridarix.R;
import com.pridarix.glide.ProgressImageLoader;

import pl.droidsonroids.gif.GifImageView;

public class PreviewImageFragment extends BaseFragment {
    /**
     * Glide options that scale the image to fit inside the view, with placeholder and error
     * drawables, at normal request priority.
     */
    private final RequestOptions requestOptions = new RequestOptions().centerInside().placeholder(R.drawable.default_image).error(R.drawable.error_image).priority(Priority.NORMAL);
    private String imageUrl;

    public static PreviewImageFragment newInstance(String imageUrl) {
        PreviewImageFragment fragment = new PreviewImageFragment();
        Bundle args = new Bundle();
        args.putString("com.pridarix.ui.preview.ImageFragment.EXTRA_IMAGE_URL", imageUrl);
        // Keeping the URL in the arguments, not only in a field, lets it be read back when the
        // system recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        this.imageUrl = getArguments().getString("com.pridarix.ui.preview.ImageFragment.EXTRA_IMAGE_URL");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inherited from BaseFragment; once it is set, the view and its load are
        // reused instead of inflated again.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_image_viewpager, container, false);
            ImageView imgView = rootView.findViewById(R.id.imgview);
            imgView.setVisibility(View.VISIBLE);
            GifImageView gifImageView = rootView.findViewById(R.id.preview_image_view);
            // INVISIBLE keeps the GIF view's layout space while it is hidden.
            gifImageView.setVisibility(View.INVISIBLE);
            ProgressBar progressBar = rootView.findViewById(R.id.progress);
            // The loader is given the progress bar along with the image view, so it can report the
            // download on screen.
            ProgressImageLoader loader = new ProgressImageLoader(imgView, progressBar);
            loader.setListener(new ProgressImageLoader.LoadCallback() {
                @Override
                public void onLoaded() {

                }

                @Override
                public void onFailed() {

                }

                @Override
                public void onProgress(long current, long max) {

                }
            });

            loader.load(imageUrl, requestOptions);

        }

        // A reused view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }
}
