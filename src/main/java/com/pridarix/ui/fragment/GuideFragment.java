package com.pridarix.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.d.a.b.c.d;
import com.d.a.b.c_2;
import com.d.a.b.d_2;
import com.pridarix.BaseFragment;
import com.pridarix.R;

/**
 * One guide page showing a drawable. Only the last page shows the try-now button.
 */
public class GuideFragment extends BaseFragment {
    private int resId = 0;
    private boolean lastPage = false;
    private c_2 imageOptions;

    /**
     * The keys "resId" and "lastKey" must match those read in onCreate.
     */
    public static GuideFragment newInstance(int resId, boolean last) {
        GuideFragment fragment = new GuideFragment();
        Bundle args = new Bundle();
        args.putInt("resId", resId);
        args.putBoolean("lastKey", last);
        fragment.setArguments(args);
        return fragment;
    }

    public GuideFragment() {
        imageOptions = new c_2.a_2()
                .b(true)
                .c(false)
                .a(com.d.a.b.a.d.EXACTLY)
                .a(Bitmap.Config.RGB_565)
                .d(true)
                .a(new d())
                .a();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment is created through newInstance. A bare
        // constructor leaves them null and this line throws.
        Bundle args = getArguments();
        this.resId = args.getInt("resId");
        this.lastPage = args.getBoolean("lastKey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_guide, container, false);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.guide_imageview);
            d_2.a().a("drawable://" + resId, imageView, imageOptions);

            View tryBtn = contentView.findViewById(R.id.try_now_button);
            if (this.lastPage) {
                tryBtn.setVisibility(View.VISIBLE);
                contentView.findViewById(R.id.try_now_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the activity does not implement OnTryNowListener, the click does
                        // nothing.
                        if (getActivity() instanceof OnTryNowListener) {
                            ((OnTryNowListener) getActivity()).onTryNowClick();
                        }
                    }
                });
            } else {
                tryBtn.setVisibility(View.GONE);
            }
        }
        // A reused view is detached from its old parent before being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null)
            parent.removeView(contentView);

        return contentView;
    }

    public interface OnTryNowListener {
        void onTryNowClick();
    }
}
