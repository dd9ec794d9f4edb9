/*
 * Shows one drawable resource, loaded through Glide, with an optional last button. newInstance
 * stores the resource id and a flag in the arguments, onCreate reads them back into fields, and
 * onCreateView builds the view once and reuses it. Tapping the button calls onLastClick on the
 * host activity if it implements OnLastClickListener.
 */
package com.pridarix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pridarix.BaseFragment;
import com.pridarix.R;

public class ImageFragment extends BaseFragment {

    /**
     * Implemented by the host activity to receive taps on the last button. If the host lacks it,
     * the tap is ignored.
     */
    public interface OnLastClickListener{
        void onLastClick();
    }

    private int imageResId = 0;
    private boolean showLastButton = false;

    public ImageFragment(){}

    /**
     * The keys resId and lastKey must match the ones read in onCreate.
     */
    public static ImageFragment newInstance(int resId, boolean lastKey){
        ImageFragment fragment = new ImageFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("resId", resId);
        bundle.putBoolean("lastKey", lastKey);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Reading the arguments here sets both fields before onCreateView uses them. This assumes
        // the arguments were set, as newInstance does.
        imageResId = bundle.getInt("resId");
        showLastButton = bundle.getBoolean("lastKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_image, container, false);

            ImageView imageView = (ImageView) rootView.findViewById(R.id.image_fragment);
            // Glide loads the resource id into the image view asynchronously.
            Glide.with(imageView).load(imageResId).into(imageView);

            View lastButton = rootView.findViewById(R.id.last_button);
            if(showLastButton){
                lastButton.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.last_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The instanceof test skips the call when the host lacks the interface,
                        // and also when getActivity returns null.
                        if(getActivity() instanceof OnLastClickListener){
                            ((OnLastClickListener)getActivity()).onLastClick();
                        }
                    }
                });
            }
            else {
                lastButton.setVisibility(View.GONE);
            }
        }

        // Detaches the reused view from any earlier parent before returning it again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

}
