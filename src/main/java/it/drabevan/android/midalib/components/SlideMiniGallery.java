/*
 * Builds a frame holding a ViewPager of image pages, with a row of dot views laid over its bottom
 * centre. initGallery stores the URLs and dot drawables, rebuilds the dots and installs a fresh
 * adapter. The adapter creates one ImageView per page and hands it to the subclass's loadImage.
 * Page changes flow from the pager's listener to updateIndicators and then to the GalleryListener,
 * while taps on a page go straight to the listener. The images array is read by both the adapter
 * and the page listener, and only initGallery replaces it.
 */
package it.drabevan.android.midalib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.drabevan.android.midalib.R;

/**
 * A swipeable strip of images with indicator dots below them. Subclasses load each image into its
 * view.
 */
public abstract class SlideMiniGallery extends FrameLayout {

    /**
     * Both callbacks get the image's URL.
     */
    public interface GalleryListener {
        void onImageClick(Object image);

        void onImageChanged(Object image);
    }

    protected ViewPager pager;
    protected LinearLayout indicators;
    /**
     * Starts empty so the adapter reports zero pages before initGallery runs.
     */
    protected String[] images = new String[0];
    protected GalleryListener listener;
    private int indOnRes;
    /**
     * Drawable resources for the current and the other dots; zero until initGallery sets them.
     */
    private int indOffRes;

    public SlideMiniGallery(Context context) {
        this(context, null);
    }

    public SlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        // A generated id lets the pager's state be saved and restored with the view hierarchy.
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        indicators = new LinearLayout(context);
        indicators.setOrientation(LinearLayout.HORIZONTAL);
        int margin = getResources().getDimensionPixelSize(R.dimen.gallery_indicator_margin);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = margin;
        // Added after the pager so the dots are drawn over it.
        addView(indicators, lp);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Dots are updated before the listener hears of the change.
                updateIndicators(position);
                if (listener != null)
                    listener.onImageChanged(images[position]);
            }
        });
    }

    protected abstract void loadImage(ImageView view, String url);

    public void setGalleryListener(GalleryListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the images from the first one. The indicator drawables mark the current image and the
     * others; with a single image no indicator is shown.
     */
    public void initGallery(String[] urls, int indOnRes, int indOffRes) {
        this.images = urls;
        this.indOnRes = indOnRes;
        this.indOffRes = indOffRes;

        int margin = getResources().getDimensionPixelSize(R.dimen.gallery_indicator_margin);
        indicators.removeAllViews();
        // For one image, or none, the row stays empty and updateIndicators has nothing to mark.
        if (urls.length > 1) {
            for (int i = 0; i < urls.length; i++) {
                ImageView dot = new ImageView(getContext());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(margin, 0, margin, 0);
                indicators.addView(dot, lp);
            }
        }

        pager.setAdapter(new ImagesAdapter());
        // The first dot is marked here directly rather than through a page-change callback.
        updateIndicators(0);
    }

    protected void updateIndicators(int current) {
        // Relies on the dots being ImageViews in URL order, so index i matches page i: for current
        // 2 of 4, dot 2 gets indOnRes and dots 0, 1 and 3 get indOffRes.
        for (int i = 0; i < indicators.getChildCount(); i++)
            ((ImageView) indicators.getChildAt(i)).setImageResource(i == current ? indOnRes : indOffRes);
    }

    private class ImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Captured per page so a tap reports that page's URL, not whichever page is current
            // later.
            final String url = images[position];
            view.setOnClickListener(v -> {
                if (listener != null)
                    listener.onImageClick(url);
            });
            loadImage(view, url);
            container.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }
    }
}
