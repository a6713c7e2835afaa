/*
 * Shows a swipeable full-screen pager of images taken from the fragment arguments, one ImageView
 * per page, with a caption label that follows the selected page. onViewCreated copies the
 * arguments into fields before the adapter is attached, and the inner adapter reads those same
 * fields. Each page loads through GRUtils.imageLoad: from GRCache when cached is true, otherwise
 * from the network.
 */
package it.drabevan.itineraria.chskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.grlib.GRUtils;

/**
 * Swipeable full-screen images with the caption of the one shown. Arguments: "images" and
 * "captions" (same length) and "cached".
 */
public class GalleryFragmentSkel extends Fragment {

    protected String[] images;
    protected String[] captions;
    protected boolean cached;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must not be null here; LandscapeActivitySkel fills it from its intent
        // extras. Captions are indexed by page position, so the captions array needs at least one
        // entry per image.
        images = getArguments().getStringArray("images");
        captions = getArguments().getStringArray("captions");
        cached = getArguments().getBoolean("cached", false);

        final TextView caption = view.findViewById(R.id.txtCaption);
        ViewPager pager = view.findViewById(R.id.vpGallery);
        // The adapter is attached only after images is set, because getCount and instantiateItem
        // both read it.
        pager.setAdapter(new ImagesAdapter());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                caption.setText(captions[position]);
            }
        });
        // The listener reacts only to later page changes, so the first caption is set by hand.
        // This is skipped for an empty gallery, where captions might have no entry 0.
        if (images.length > 0)
            caption.setText(captions[pager.getCurrentItem()]);
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Each page gets a fresh ImageView, which is also returned as the page key.
            // destroyItem removes that same view, and isViewFromObject matches pages by identity.
            ImageView view = new ImageView(container.getContext());
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            GRUtils.imageLoad(view, images[position], cached);
            container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
