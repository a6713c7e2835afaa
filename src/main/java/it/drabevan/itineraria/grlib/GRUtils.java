/*
 * Static helpers shared by the screens: image loading, URL building, distance formatting and small
 * lookups. Image loading follows one rule: with cached true, the bitmap is read synchronously from
 * GRCache; otherwise Universal Image Loader fetches it asynchronously with
 * fallbacksImageLoaderListener attached. The URL helpers take their scheme from
 * GRInterface.getMainDomain.
 */
package it.drabevan.itineraria.grlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.itineraria.grlib.model.MCategory;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public class GRUtils {

    /**
     * An "_app" rendition that fails to load is retried once as the "_roadbook" original.
     */
    public static ImageLoadingListener fallbacksImageLoaderListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // The retry is made without a listener, so a failing "_roadbook" address is not
            // retried again. replace swaps every occurrence, e.g. "x_app.jpg" becomes
            // "x_roadbook.jpg".
            if (imageUri != null && imageUri.contains("_app"))
                ImageLoader.getInstance().displayImage(imageUri.replace("_app", "_roadbook"), (ImageView) view);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {
        }
    };

    /**
     * Matches on slug; a null list or no match gives null.
     */
    public static MCategory findCategory(List<MCategory> cats, String slug) {
        if (cats != null)
            for (MCategory c : cats)
                if (c.slug.equals(slug))
                    return c;
        return null;
    }

    public static String blobToString(byte[] blob) {
        return new String(blob, StandardCharsets.UTF_8);
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Blocking: call it off the main thread. Cached images come from GRCache, others from the
     * network; null on failure.
     */
    public static Bitmap rawImageLoad(Context ctx, String url, boolean cached) {
        if (cached)
            return GRCache.getFromCacheBitmap(ctx, url);
        byte[] raw = NetworkHelper.httpsGetRawRequest(url);
        // decodeByteArray returns null for bytes that are not an image, so both a failed request
        // and undecodable data give null.
        return raw == null ? null : BitmapFactory.decodeByteArray(raw, 0, raw.length);
    }

    /**
     * "www.site.it/local" gives "https://www.site.it/local/", with the scheme of the main domain.
     */
    public static String fromBaseURLToFullURL(String domain) {
        return URI.create(GRInterface.getMainDomain()).getScheme() + "://" + domain + "/";
    }

    /**
     * The inverse of fromBaseURLToFullURL: "https://www.site.it/local/" gives "www.site.it/local".
     */
    public static String extractBaseURL(String fullUrl) {
        String base = fullUrl.substring(fullUrl.indexOf("://") + 3);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    public static String getDefaultInfoURL(String lang, String baseUrl, String fullUrl) {
        return fullUrl + lang + "/info/";
    }

    /**
     * Metres below one kilometre, kilometres with one decimal above.
     */
    public static String formatDistance(double metres) {
        // The branch is chosen before rounding, so 999.6 prints "1000 m" and 1000 prints "1.0 km".
        // The default locale sets the decimal separator.
        if (metres < 1000)
            return String.format(Locale.getDefault(), "%d m", Math.round(metres));
        return String.format(Locale.getDefault(), "%.1f km", metres / 1000);
    }

    public static void imageLoad(ImageView iv, String url, boolean cached) {
        // The cached branch sets whatever GRCache returns, with no retry. The network branch uses
        // the loader's configured default display options.
        if (cached)
            iv.setImageBitmap(GRCache.getFromCacheBitmap(iv.getContext(), url));
        else
            ImageLoader.getInstance().displayImage(url, iv, fallbacksImageLoaderListener);
    }

    /**
     * Like imageLoad, without placeholders and fade.
     */
    public static void imageLoadPlain(ImageView iv, String url, boolean cached) {
        // Passes its own display options instead of the loader's defaults, with memory and disk
        // caching turned on.
        if (cached)
            iv.setImageBitmap(GRCache.getFromCacheBitmap(iv.getContext(), url));
        else
            ImageLoader.getInstance().displayImage(url, iv,
                    new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build(),
                    fallbacksImageLoaderListener);
    }
}
