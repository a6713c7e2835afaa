package it.drabevan.itineraria.chskel.data;

/**
 * The app's settings. The non-final ones can be changed before use (e.g. by tests).
 */
public class AppConfig {

    public static final boolean IS_DEBUG = false;
    public static final String APP_NAME = "Itineraria";
    public static final String SH_PREFS = "itineraria_prefs";

    /**
     * The site's backend (GRInterface.init). GRCache keys drop the port, so the server listens on
     * the scheme's default port.
     */
    public static String API_ENDPOINT = "http://localhost/";

    public static final String MAPBOX_TOKEN = "";
    public static final String MAPBOX_STYLE = "mapbox://styles/mapbox/outdoors-v11";
    public static final double MAP_OFFLINE_MIN_ZOOM = 10;
    public static final double MAP_OFFLINE_MAX_ZOOM = 15;

    public static final String DEFAULT_LOCALE = "it";
    public static final String[] SUPPORTED_LOCALES = {"it", "en"};

    /**
     * Milliseconds.
     */
    public static final long SPLASH_DELAY = 1000;
    public static final long BANNER_DELAY = 5000;
    /**
     * Banner width / height.
     */
    public static final double BANNER_RATIO = 2.0;

    public static boolean ANALYTICS_REPORT = true;
    public static boolean SHARE_FUNCTIONS = true;
    public static boolean AR_FUNCTIONS = true;
    public static boolean OFFLINE_LOCAL_NETS = true;
    public static boolean CONTENT_RESTRICTED_BY_LOGIN = false;
    public static boolean GLOBAL_MAP_SHOW_DISCLAIMER = true;
    public static boolean ACCOMODATION_ADDITIONAL_INFOS = true;

    public static boolean ROUTE_NEIGHBOORS = true;
    /**
     * Seek bar progress, see CHSkelHelper.getNeighboorRadius.
     */
    public static final int ROUTE_NEIGHBOORS_INITIAL_RADIUS = 3;
    public static String ROUTE_NEIGHBOUR_FILTER_SLUG = null;
    public static String POI_NEIGHBOUR_FILTERED_SLUG = "monumenti";

    public static boolean MULTIMEDIA_ON_POINTS = true;
    public static String MULTIMEDIA_CAT_SLUG = "musei";

    public static String AR_SLUG = "panorami";

    public static String ISSUE_REPORT_EMAIL = "segnalazioni@localhost";
}
