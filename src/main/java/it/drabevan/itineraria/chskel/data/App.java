/*
 * Sets up shared services when the process starts, in a fixed order: debug tools, language,
 * database, API endpoint, shared preferences and user profile, theme, fonts, map, analytics, image
 * loader and navigation. Subclasses can customise fonts, navigation and image loading by
 * overriding the protected hooks. Storage paths and the data cache are set up in
 * initWithPermission rather than at creation.
 */
package it.drabevan.itineraria.chskel.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;

import androidx.multidex.MultiDex;

import com.deploygate.sdk.DeployGate;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import it.drabevan.android.midalib.helpers.InitHelpers;
import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.helpers.SQLiteDBHelper;
import it.drabevan.android.midalib.mapbox.MapViewHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.components.ARMixDrawable;
import it.drabevan.itineraria.chskel.components.MyMapViewHelper;
import it.drabevan.itineraria.grlib.GRCache;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUser;

import java.util.Locale;

public class App extends Application {

    /**
     * Set in onCreate and read elsewhere, including the daily track check in AnalyticsHelper.
     */
    public static SharedPreferences shPrefs;
    public static NavigationHelper navigation;

    @Override
    public void onCreate() {
        super.onCreate();

        // Debug builds also get the DeployGate SDK and relaxed SSL handling.
        if (AppConfig.IS_DEBUG) {

            DeployGate.install(this);
            NetworkHelper.acceptFakeSSL();
        }

        initLocale();

        SQLiteDBHelper.init();
        GRInterface.init(AppConfig.API_ENDPOINT);
        // Must be assigned before initAnalytics, because the analytics helper reads it whenever
        // reporting is on.
        shPrefs = getSharedPreferences(AppConfig.SH_PREFS, 0);
        GRUser.initProfile(shPrefs);
        // Configures the shared text paints of every AR marker and the map's user-marker colors.
        initTheme();
        initFont();

        MapViewHelper.initMap(this, AppConfig.MAPBOX_TOKEN);

        AnalyticsHelper.initAnalytics(this);

        ImageLoader.getInstance().init(setupImageLoader());

        navigation = initNavigation();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs MultiDex as soon as the base context is attached.
        MultiDex.install(this);
    }

    public void initTheme() {

        ARMixDrawable.initPaint(this);

        MyMapViewHelper.userColorR = R.color.mapuser_color;
        MyMapViewHelper.userBgColorR = R.color.mapuser_bg_color;
        MyMapViewHelper.userAccColorR = R.color.mapuser_acc_color;
    }

    protected void initFont() {}

    /**
     * Returns null unless a subclass supplies a helper, so readers of navigation must allow null.
     */
    protected NavigationHelper initNavigation(){ return null; } //default impl returns null value.

    public void initWithPermission() {
        InitHelpers.initCACHEDATAPATH(this);
        InitHelpers.initEXTDATAPATH(this);
        GRCache.init(this);
    }

    public void initLocale() {

        // The default language is set first and replaced only by the first supported locale that
        // matches the device language, ignoring case: device "it" with supported "EN" and "IT"
        // gives "it", while device "fr" keeps the default.
        GRInterface.setLanguage(AppConfig.DEFAULT_LOCALE.toLowerCase());

        String lang = Locale.getDefault().getLanguage().toLowerCase();
        for (String sl : AppConfig.SUPPORTED_LOCALES)
            if (sl.toLowerCase().equals(lang)) {

                GRInterface.setLanguage(sl.toLowerCase());
                break;
            }
    }

    protected ImageLoaderConfiguration setupImageLoader() {

        // The accent color is shown while an image loads, when its URI is empty and when loading
        // fails.
        ColorDrawable imgDef = new ColorDrawable(getResources().getColor(AppTheme.COLOR_ACCENT_R));

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(imgDef).showImageOnFail(imgDef).showImageOnLoading(imgDef)
                .displayer(new FadeInBitmapDisplayer(400, true, true, false)).build();

        return new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .diskCache(new UnlimitedDiskCache(StorageUtils.getCacheDirectory(getApplicationContext())))
                .memoryCache(new LruMemoryCache(5 * 1024 * 1024))
                .build();
    }

    /**
     * Banner images skip the memory cache and fade in over 1000 ms instead of 400.
     */
    public static DisplayImageOptions bannerDisplayOptions() {

        return new DisplayImageOptions.Builder()
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(1000, true, true, true)).build();
    }
}
