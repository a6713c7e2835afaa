package it.drabevan.itineraria.grlib.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import it.drabevan.android.midalib.components.SlideMiniGallery;
import it.drabevan.itineraria.grlib.GRUtils;

/**
 * The mini gallery with the site's images, from the network or, when cached, from GRCache.
 */
public class GRSlideMiniGallery extends SlideMiniGallery {

    protected boolean cached = false;

    public GRSlideMiniGallery(Context context) {
        super(context);
    }

    public GRSlideMiniGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set before initGallery: images already loaded keep their source.
     */
    public void setCached(boolean cached) {
        this.cached = cached;
    }

    @Override
    protected void loadImage(ImageView view, String url) {
        GRUtils.imageLoad(view, url, cached);
    }
}
