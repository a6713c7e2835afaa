/*
 * Builds JSON-RPC request bodies and JSON/PNG resource URLs for one remote server, sends them
 * through NetworkHelper or reads the matching entry from GRCache, and turns the JSON replies into
 * model objects. All state is static. init sets the base endpoint and setLanguage sets the locale,
 * and every builder reads both at call time. init must run before any call that passes a null
 * domain, and before getComprensori, getComprensorioResources and the two user RPCs, which always
 * use the main domain. RPC bodies are posted to domain + "RPC2", and their cached copies are
 * looked up under a key from fakeXMLRPC_URL; plain GET endpoints are cached under their own URL.
 * The fetch methods catch failures, print the stack trace and return null (getCurrentSite returns
 * 0), while a malformed item inside a list is silently dropped.
 */
package it.drabevan.itineraria.grlib;

import android.content.Context;

import androidx.core.util.Pair;

import it.drabevan.android.midalib.helpers.NetworkHelper;
import it.drabevan.android.midalib.mapbox.GPXParser;
import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.grlib.model.MAccomodation;
import it.drabevan.itineraria.grlib.model.MBanner;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MCategory;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MNeighboor;
import it.drabevan.itineraria.grlib.model.MPOI;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;
import it.drabevan.itineraria.grlib.model.MyUser;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, so endpoint and locale changes affect
 * all callers at once.
 */
public class GRInterface {
    /**
     * Base domain of the main site. Paths such as "RPC2", the locale and "static/" are appended
     * with no separator, so the value is expected to end with "/".
     */
    private static String API_ENDPOINT;
    /**
     * Prefix that getTours puts between the domain and a tour's relative "gpx" path to form the
     * download URL.
     */
    private static String API_STATIC_PATH = "static/";
    /**
     * Appended to a domain by getRPCBase; each JSON-RPC POST in this class targets that address.
     */
    private static String API_RPC_PATH = "RPC2";
    /**
     * Locale code used in three ways: as a path segment in the ".json" URLs, as an RPC parameter,
     * and as the suffix of localized fields such as "name_" + locale. With the default "it", the
     * name field is "name_it".
     */
    private static String CURRENT_LOCALE = "it";


    /**
     * Day-precision format for "publish_on" and "suspend_on". A parsed value falls at midnight, in
     * the default time zone, of that day.
     */
    private static SimpleDateFormat GR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Four resource kinds. resourceToAPIslug maps each one to the slug the server uses in method
     * names, paths and "class"/"model" values.
     */
    public enum GRResourceType {STATICTRACK, TRACK, POI, ACCOMODATION}

    /**
     * Stores the main domain. Each fetcher that receives a null domain falls back to this value
     * through getMainDomain.
     */
    public static void init(String apiEndpoint) {
        API_ENDPOINT = apiEndpoint;
    }

    public static String getMainDomain() {
        return API_ENDPOINT;
    }

    /**
     * Affects only requests built afterwards, because each request string copies CURRENT_LOCALE
     * when it is created.
     */
    public static void setLanguage(String lang) {
        CURRENT_LOCALE = lang;
    }

    public static String getLanguage() {return CURRENT_LOCALE;}

    /**
     * Cache key for an RPC response: the RPC endpoint and the request body joined by ":::". Two
     * calls to the same endpoint with different methods or parameters therefore get different
     * keys. For example, domain "D/" with body B gives "D/RPC2:::B".
     */
    public static String fakeXMLRPC_URL(String domain, String rpc) {return getRPCBase(domain) + ":::" + rpc;}

    public static String getRPCBase(String domain) {
        return domain + API_RPC_PATH;
    }

    /**
     * For POI this builds method "resources.get_poicategory_visible_tree" with the single
     * parameter [locale].
     */
    public static String getCategoryListRPC(GRResourceType type) {
        return forgeXMLRPCRequest(String.format("resources.get_%scategory_visible_tree",
                        resourceToAPIslug(type)),
                new String[]{CURRENT_LOCALE});
    }
    /**
     * Unlike the tree request, this sends only the category identifier and no locale.
     */
    public static String getCategoryRPC(GRResourceType type, String category) {
        return forgeXMLRPCRequest(String.format("resources.get_%scategory",
                        resourceToAPIslug(type)),
                new String[]{category});
    }

    /**
     * Full-text search. Parameters go in the order query, then locale.
     */
    public static String getSearchListRPC(String query) {
        return forgeXMLRPCRequest(String.format("itfts.search"),
                new String[]{query, CURRENT_LOCALE});
    }

    /**
     * With domain "D/", locale "it" and a POI category with slug "x", this gives
     * "D/it/resource/poi/category/x.json".
     */
    public static String getBaseResourceListURL(String domain, MCategory category) {
        return domain + CURRENT_LOCALE + "/resource/" + resourceToAPIslug(category.resourceType) + "/category/" +
                category.slug + ".json";
    }

    /**
     * Same as the URL above with an extra "map/" segment, giving
     * "D/it/resource/map/poi/category/x.json". getBaseResourceList and getTracksResourceList both
     * fetch from this URL.
     */
    public static String getBaseSimpleResourceListURL(String domain, MCategory category) {
        return domain + CURRENT_LOCALE + "/resource/map/" + resourceToAPIslug(category.resourceType) + "/category/" +
                category.slug + ".json";
    }

    /**
     * Method "resources.get_" + slug, for example "resources.get_track", with only the id as its
     * parameter.
     */
    public static String getResourceRPC(GRResourceType type, String id) {
        return forgeXMLRPCRequest(String.format("resources.get_%s",
                        resourceToAPIslug(type)),
                new String[]{id});
    }

    /**
     * The type is passed as a raw slug string, and the distance travels as its decimal text.
     * Callers cast their double radius to int first, so 1500.9 is sent as "1500".
     */
    public static String getNeighboursRPC(String type, String id, int distance) {
        return forgeXMLRPCRequest(String.format("resources.find_neighbours"),
                new String[]{type, id, String.valueOf(distance)});
    }
    /**
     * Variant for static tracks: it has no type parameter, and the server method name carries the
     * type.
     */
    public static String getStatictrackNeighboursRPC(String id, int distance) {
        return forgeXMLRPCRequest(String.format("resources.statictrack_find_neighbours"),
                new String[]{id, String.valueOf(distance)});
    }


    /**
     * Asks for a photo gallery. getGallery reads the ids of its public photos from the reply.
     */
    public static String getGalleryRPC(String id) {
        return forgeXMLRPCRequest(String.format("photologue.get_gallery"),
                new String[]{id});
    }
    /**
     * Asks for a single photo record. getImage and getImageWithTitle read "image_url" and the
     * title from it.
     */
    public static String getImageRPC(String id) {
        return forgeXMLRPCRequest(String.format("photologue.get_photo"),
                new String[]{id});
    }

    /**
     * Lists the visible tours for the current locale; getTours parses the reply.
     */
    public static String getTourListRPC() {
        return forgeXMLRPCRequest(String.format("resources.get_visible_tours"),
                new String[]{CURRENT_LOCALE});
    }

    /**
     * The tour slug goes into the path, giving "D/it/resource/tour/s.json" for slug "s".
     */
    public static String getTourURL(String domain, String tourSlug) {
        return domain + CURRENT_LOCALE + "/resource/tour/" + tourSlug + ".json";
    }

    /**
     * Asks for the metadata of the site that serves the request. getBanners, getComprensori and
     * getCurrentSite each read different fields from the same reply.
     */
    public static String getCanaleMetaRPC() {
        return forgeXMLRPCRequest("itsites.get_current",
                new String[]{});
    }
    /**
     * Sends its argument as the only parameter of "itsites.get_itsite". getComprensorioResources
     * passes a comprensorio pk here.
     */
    public static String getCanaleMetaRPC(String lang) {
        return forgeXMLRPCRequest("itsites.get_itsite",
                new String[]{lang});
    }

    /**
     * Parameters go in the order email, password.
     */
    public static String getCheckUserRPC(String email, String password) {
        return forgeXMLRPCRequest("itprofile.check_user",
                new String[]{email, password});
    }

    /**
     * The parameter order sent is username, password, email, firstName, lastName, which differs
     * from this method's signature. rpcRegisterUser passes its arguments to match.
     */
    public static String getRegisterUserRPC(String username, String password, String firstName, String lastName, String email) {
        return forgeXMLRPCRequest("itprofile.register_user",
                new String[]{username, password, email, firstName, lastName});
    }

    /**
     * A null domain falls back to the main domain. Only STATICTRACK inserts "statictrack_" before
     * "elevation". For pk "7" and ext "e", a TRACK gives "D/it/resource/elevation/7/e.png" and a
     * STATICTRACK gives "D/it/resource/statictrack_elevation/7/e.png".
     */
    public static String getAltProfileURL(GRResourceType type, String pk, String ext, String domain) {
        return String.format(
                "%s%s/resource/%selevation/%s/%s.png",
                domain == null ? getMainDomain() : domain,
                CURRENT_LOCALE,
                type == GRResourceType.STATICTRACK ? "statictrack_" : "",
                pk,
                ext);
    }

    /**
     * The "" fallback is reached only for a value outside the four cases. A null type throws
     * NullPointerException at the switch. The search and neighbour parsers compare these slugs
     * with equals against server values.
     */
    private static String resourceToAPIslug(GRResourceType type) {
        switch(type) {
            case POI:
                return "poi";
            case TRACK:
                return "track";
            case STATICTRACK:
                return "statictrack";
            case ACCOMODATION:
                return "accomodation";
        }
        return "";
    }

    /**
     * TRACK and STATICTRACK share one label, and 0 is returned only for a value outside the four
     * cases.
     */
    public static int resourceToLabelR(GRResourceType type) {
        switch(type) {
            case POI:
                return R.string.pois_lbl;
            case TRACK:
                return R.string.tracks_lbl;
            case STATICTRACK:
                return R.string.tracks_lbl;
            case ACCOMODATION:
                return R.string.accomodations_lbl;
        }
        return 0;
    }

    /**
     * Flat variant: it returns only the top level of the category tree.
     */
    public static List<MCategory> getCategoryList(
                Context ctx, GRResourceType type, boolean cached, String domain
            ) {
        return getCategoryList(ctx, type, cached, domain, false);
    }

    /**
     * Reads the category tree of one resource type, either from the cache under the fakeXMLRPC_URL
     * key or by posting the RPC. Each category is parsed with its "icon" string. With nested set,
     * each category is followed by all of its descendants. An entry without "icon", or one that
     * fails to parse, is dropped together with its subtree, because the exception skips the addAll
     * as well.
     */
    public static List<MCategory> getCategoryList(
                Context ctx, GRResourceType type, boolean cached, String domain, boolean nested //forse si può mergiare tutto in uno singolo
            ) {
        // Null domain means the main site. The resolved value builds both the network address and
        // the cache key.
        if (domain == null)
            domain = getMainDomain();
        String p = getCategoryListRPC(type);
        JSONObject category_jn;
        try {
            if (cached) {
                category_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(domain, p));
            } else {
                category_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            }
            // A reply without a "result" array throws here and ends in the outer catch, so the
            // method returns null rather than an empty list.
            JSONArray category_j = category_jn.getJSONArray("result");
            List<MCategory> cats = new ArrayList<>();
            for (int i = 0; i < category_j.length(); i++) {
                try {
                    MCategory cat = MCategory.parseJSON(
                            type,
                            category_j.getJSONObject(i),
                            category_j.getJSONObject(i).getString("icon"));
                    cats.add(cat);
                    // Depth-first pre-order. A parent A with child B, where B has child C, yields
                    // [A, B, C].
                    if (nested) {
                        cats.addAll(getCategoryListNested(
                                type,
                                category_j.getJSONObject(i).optJSONArray("children")
                        ));
                    }
                } catch (Exception ee) {
                }
            }
            return cats;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recursive flattening of a "children" array. A null or empty array yields an empty list, and
     * a child that fails to parse is dropped together with its descendants.
     */
    private static List<MCategory> getCategoryListNested(GRResourceType type, JSONArray cat_j) {
        List<MCategory> cats = new ArrayList<>();
        if (cat_j != null && cat_j.length() > 0) {
            for (int i = 0; i < cat_j.length(); i++) {
                try {
                    MCategory cat = MCategory.parseJSON(
                            type,
                            cat_j.getJSONObject(i),
                            cat_j.getJSONObject(i).getString("icon"));
                    cats.add(cat);
                    cats.addAll(getCategoryListNested(
                            type,
                            cat_j.getJSONObject(i).optJSONArray("children")
                    ));
                } catch (Exception ee) {
                }
            }
        }
        return cats;
    }

    /**
     * Fetches the map GeoJSON for a category and turns each feature into an MBase with its id,
     * slug, name, the given category and a point taken from "geometry". A missing "slug" becomes
     * "" through optString. A feature that lacks id, name, geometry or properties is skipped.
     */
    public static List<MBase> getBaseResourceList(
                Context ctx, MCategory cat,
                boolean cached, String domain
            ) {
        if (domain == null)
            domain = getMainDomain();
        String p = getBaseSimpleResourceListURL(domain, cat);
        JSONObject objects_jn;
        try {
            if (cached) {
                // The cache key here is the plain URL, not a fakeXMLRPC_URL key, because this
                // endpoint is a GET.
                objects_jn = GRCache.getFromCacheJSON(ctx, p);
            } else {
                objects_jn = new JSONObject(NetworkHelper.httpsGetRequest(p));
            }
            List<MBase> objs = new ArrayList<>();
            JSONArray objs_j = objects_jn.getJSONArray("features");
            for (int i = 0; i < objs_j.length(); i++) {
                try {
                    JSONObject primitive= objs_j.getJSONObject(i);
                    MyLatLng geo = MBase.extractBasePoint(primitive.getJSONObject("geometry"));
                    JSONObject fields = primitive.getJSONObject("properties");
                    objs.add(new MBase(
                            fields.getString("id"),
                            fields.optString("slug"),
                            fields.getString("name"),
                            cat,
                            geo
                    ));
                } catch (Exception ee) {
                }
            }
            return objs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same source as getBaseResourceList, but it builds MTrack objects with difficulty, length and
     * image, and it can filter out tracks that belong to a tour.
     */
    public static List<MTrack> getTracksResourceList(
            Context ctx, MCategory cat,
            boolean skipTourTracks, boolean cached, String domain
    ) {
        if (domain == null)
            domain = getMainDomain();
        String p = getBaseSimpleResourceListURL(domain, cat);
        JSONObject objects_jn;
        try {
            if (cached) {
                objects_jn = GRCache.getFromCacheJSON(ctx, p);
            } else {
                objects_jn = new JSONObject(NetworkHelper.httpsGetRequest(p));
            }
            List<MTrack> objs = new ArrayList<>();
            JSONArray objs_j = objects_jn.getJSONArray("features");
            for (int i = 0; i < objs_j.length(); i++) {
                try {
                    JSONObject fields = objs_j.getJSONObject(i).getJSONObject("properties");
                    // With skipTourTracks false every feature is kept. Otherwise a STATICTRACK
                    // category keeps a feature only when "tour_id" is missing or JSON null, and a
                    // TRACK category keeps it only when "tour_id" is not a non-empty array. Other
                    // category types are always kept. For example, a TRACK with tour_id [3] is
                    // dropped and one with [] is kept.
                    if ((!skipTourTracks)
                            || (
                            cat.resourceType == GRResourceType.STATICTRACK
                                    ? fields.isNull("tour_id")
                                    : (cat.resourceType != GRResourceType.TRACK
                                    || fields.optJSONArray("tour_id") == null
                                    || fields.optJSONArray("tour_id").length() <= 0
                            ))
                    ) {
                        MyLatLng geo = MBase.extractBasePoint(objs_j.getJSONObject(i).getJSONObject("geometry"));
                        // "slug" is read with getString here, so a feature without a slug is
                        // skipped, unlike in getBaseResourceList. The description is left empty.
                        MTrack res = new MTrack(
                                fields.getString("id"),
                                fields.getString("slug"),
                                fields.getString("name"),
                                "",
                                cat,
                                null,
                                geo
                        );
                        // The track is added before its extra fields are set. The list holds the
                        // same reference, so those later assignments still show in the result.
                        objs.add(res);
                        res.diff_cycle = fields.optString("difficulty_cycle");
                        res.diff_walk = fields.optString("difficulty_foot");
                        res.length = fields.optString("length");
                        // The image is set only when the key is present and not JSON null.
                        // Otherwise images keeps whatever the constructor gave it.
                        if (fields.isNull("main_image_url") == false) {
                            res.images = new String[]{fields.optString("main_image_url")};
                        }
                    }
                } catch (Exception ee) {
                }
            }
            return objs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always queries the network, with no cache branch. Each hit becomes an MBase with an empty
     * slug, a category built only from its "icon", and a point parsed from its "geom" string by
     * type. A hit whose "class" matches none of the four slugs is ignored.
     */
    public static List<MBase> getResourceSearch(
                Context ctx, String query, String domain
            ) {
        if (domain == null)
            domain = getMainDomain();
        String p = getSearchListRPC(query);
        JSONObject objects_jn;
        try {
            objects_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            JSONArray objs_j = objects_jn.getJSONArray("result");
            List<MBase> objs = new ArrayList<>();
            for (int i = 0; i < objs_j.length(); i++) {
                try {
                    JSONObject searchResult = objs_j.getJSONObject(i);
                    String type = searchResult.getString("class");
                    // The four branches differ only in the GRResourceType passed to the category
                    // and to the point parser.
                    if (resourceToAPIslug(GRResourceType.ACCOMODATION).equals(type)) {
                        objs.add(new MBase(
                                searchResult.getString("id"),
                                "", //slug
                                searchResult.getString("name"),
                                new MCategory(GRResourceType.ACCOMODATION, searchResult.getString("icon")),
                                MBase.extractBasePoint(GRResourceType.ACCOMODATION, searchResult.getString("geom"))
                        ));
                    } else if (resourceToAPIslug(GRResourceType.POI).equals(type)) {
                        objs.add(new MBase(
                                searchResult.getString("id"),
                                "", //slug
                                searchResult.getString("name"),
                                new MCategory(GRResourceType.POI, searchResult.getString("icon")),
                                MBase.extractBasePoint(GRResourceType.POI, searchResult.getString("geom"))
                        ));
                    } else if (resourceToAPIslug(GRResourceType.STATICTRACK).equals(type)) {
                        objs.add(new MBase(
                                searchResult.getString("id"),
                                "", //slug
                                searchResult.getString("name"),
                                new MCategory(GRResourceType.STATICTRACK, searchResult.getString("icon")),
                                MBase.extractBasePoint(GRResourceType.STATICTRACK, searchResult.getString("geom"))
                        ));
                    } else if (resourceToAPIslug(GRResourceType.TRACK).equals(type)) {
                        objs.add(new MBase(
                                searchResult.getString("id"),
                                "", //slug
                                searchResult.getString("name"),
                                new MCategory(GRResourceType.TRACK, searchResult.getString("icon")),
                                MBase.extractBasePoint(GRResourceType.TRACK, searchResult.getString("geom"))
                        ));
                    }
                } catch (Exception ee) {

                }
            }
            return objs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates with the category and pk of an already known resource.
     */
    public static MBase getResource(
                Context ctx, MBase res,
                boolean cached, String domain
            ) {
        return getResource(ctx, res.category, res.pk, cached, domain);
    }

    /**
     * Loads one resource in full. It resolves its images first, then hands the "fields" object to
     * the parser for the category's type. The image list comes either from a gallery, which costs
     * one extra RPC plus one per photo, or from a single "image_url". On the network path,
     * "_roadbook" in image URLs is replaced by "_app"; cached URLs are kept as stored.
     */
    public static MBase getResource(
                Context ctx, MCategory cat, String pk,
                boolean cached, String domain
            ) {
        if (domain == null)
            domain = getMainDomain();
        String p = getResourceRPC(cat.resourceType, pk);
        JSONObject resource_json;
        try {
            MBase out = null;
            if (cached) {
                // Both branches unwrap "result" right away, so a reply without it ends in the
                // outer catch and returns null.
                resource_json = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(domain, p)).getJSONObject("result");
            } else {
                resource_json = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p)).getJSONObject("result");
            }

            JSONObject fields = resource_json.getJSONObject("fields");
            List<String> gall_temp = new ArrayList<String>();
            //gallery
            if (fields.optString("gallery", "null").equals("null") == false) {
                // If the gallery fetch fails, getGallery returns null, the loop below throws, and
                // the whole call returns null.
                String[] gall = getGallery(ctx, fields.getString("gallery"), cached, domain);
                for (String g: gall)
                    gall_temp.add(getImage(ctx, g, cached, domain));

            } else if (fields.optString("image_url", "null").equals("null")==false) {
                String img = fields.getString("image_url");
                if (!cached)
                    img = img.replace("_roadbook", "_app");
                gall_temp.add(img);
            }

            // Each parser receives the same locale, pk, category, fields and image array; only the
            // model class differs.
            switch (cat.resourceType) {
                case POI:
                    out = MPOI.parseJSON(
                            CURRENT_LOCALE,
                            resource_json.getString("pk"),
                            cat,
                            fields,
                            gall_temp.toArray(new String[0])
                    );
                    break;
                case ACCOMODATION:
                    out = MAccomodation.parseJSON(
                            CURRENT_LOCALE,
                            resource_json.getString("pk"),
                            cat,
                            fields,
                            gall_temp.toArray(new String[0])
                    );
                    break;
                case TRACK:
                case STATICTRACK:
                    out = MTrack.parseJSON(
                            CURRENT_LOCALE,
                            resource_json.getString("pk"),
                            cat,
                            fields,
                            gall_temp.toArray(new String[0])
                    );
                    break;
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds POIs and accommodations near a static track. It first loads the full nested POI and
     * accommodation category lists from the network, so that each neighbour's category slug can be
     * resolved, and then posts the statictrack neighbour RPC. Neighbours with other models, or
     * whose category cannot be resolved, are dropped. A "distance" or "distance_to_line" value
     * that is missing becomes NaN through optDouble.
     */
    public static List<MNeighboor> getRouteNeighbours(Context ctx, String pk, double radius, String categorySlug, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getStatictrackNeighboursRPC(pk, (int)radius);
        try {
            //get pois
            List<MCategory> poiCats = getCategoryList(
                    ctx,
                    GRResourceType.POI,
                    false,
                    domain,
                    true
            );
            //and accomodations
            List<MCategory> accomodationCats = getCategoryList(
                    ctx,
                    GRResourceType.ACCOMODATION,
                    false,
                    domain,
                    true
            );
            JSONObject object_j = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            JSONArray result = object_j.getJSONArray("result");
            List<MNeighboor> neis = new ArrayList<>();
            for (int i = 0; i < result.length(); i++) {
                try {
                    JSONObject neigh_j = result.getJSONObject(i);
                    JSONObject fields = neigh_j.optJSONObject("fields");
                    String model = neigh_j.getString("model");
                    GRResourceType resT;
                    List<MCategory> cats;

                    if (resourceToAPIslug(GRResourceType.ACCOMODATION).equals(model)) {
                        resT = GRResourceType.ACCOMODATION;
                        cats = accomodationCats;
                    } else if (resourceToAPIslug(GRResourceType.POI).equals(model)) {
                        resT = GRResourceType.POI;
                        cats = poiCats;
                    } else {
                        continue;
                    }

                    // A null category, meaning a slug that is not in the loaded list, drops the
                    // neighbour below.
                    MCategory cat = GRUtils.findCategory(cats, fields.getString("category"));

                    // A null categorySlug disables filtering. Otherwise only an exact slug match
                    // is kept.
                    if (cat == null || (categorySlug != null && !categorySlug.equals(cat.slug))) {
                        continue;
                    }

                    // The name comes from the localized field, such as "name_it". A neighbour
                    // without that field throws and is skipped by the inner catch.
                    MBase res = new MBase(
                            neigh_j.getString("pk"),
                            "",
                            fields.getString("name_" + CURRENT_LOCALE),
                            cat,
                            MBase.extractBasePoint(resT, fields.getString("geom"))
                    );
                    neis.add(new MNeighboor(res, neigh_j.optDouble("distance"), neigh_j.optDouble("distance_to_line")));
                } catch (Exception ee) {
                }
            }
            return neis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Finds resources near a resource of any type. It loads the nested category lists of all four
     * types, which costs four RPCs before the neighbour RPC. The reply's "result" is an object
     * keyed by model slug, with one array per model. Each entry must pass isValidNeighbour,
     * resolve to a known category, pass the optional slug filter and list the current site among
     * its "sites". Results carry no coordinates.
     */
    public static List<MBase> getNeighbours(Context ctx, GRResourceType sourceModel, String pk, double radius, String categorySlug, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getNeighboursRPC(resourceToAPIslug(sourceModel), pk, (int)radius);
        JSONObject r_all;
        try {
            //get pois
            List<MCategory> poiCats = getCategoryList(
                    ctx,
                    GRResourceType.POI,
                    false,
                    domain,
                    true
            );
            //and accomodations
            List<MCategory> accomodationCats = getCategoryList(
                    ctx,
                    GRResourceType.ACCOMODATION,
                    false,
                    domain,
                    true
            );
            //and routes
            List<MCategory> trackCats = getCategoryList(
                    ctx,
                    GRResourceType.TRACK,
                    false,
                    domain,
                    true
            );
            List<MCategory> statictrackCats = getCategoryList(
                    ctx,
                    GRResourceType.STATICTRACK,
                    false,
                    domain,
                    true
            );
            JSONObject object_j = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            r_all = object_j.getJSONObject("result");
            Iterator<String> r_all_keys = r_all.keys();
            List<MBase> neis = new ArrayList<>();
            // -1 marks "not fetched yet". The current site id is requested once, for the first
            // entry that passes the category filter, and then reused. A failed lookup yields 0,
            // which is then kept for the remaining entries.
            int siteId = -1;
            while (r_all_keys.hasNext()) {
                String model = r_all_keys.next();
                JSONArray r = r_all.getJSONArray(model);
                for (int j = 0; j < r.length(); j++) {
                    try {
                        JSONObject neigh_j = r.getJSONObject(j);
                        JSONObject fields = neigh_j.optJSONObject("fields");
                        if (!isValidNeighbour(fields))
                            continue;
                        GRResourceType resT;
                        List<MCategory> cats;
                        String selector;
                        JSONArray categorySlugs_j;
                        // A POI or accommodation has one "category" string, which is wrapped in a
                        // one-element array so that the same lookup loop also handles the category
                        // arrays that tracks carry.
                        if (resourceToAPIslug(GRResourceType.ACCOMODATION).equals(model)) {
                            resT = GRResourceType.ACCOMODATION;
                            cats = accomodationCats;
                            selector = fields.getString("category");
                            categorySlugs_j = new JSONArray();
                            categorySlugs_j.put(selector);
                        } else if (resourceToAPIslug(GRResourceType.POI).equals(model)) {
                            resT = GRResourceType.POI;
                            cats = poiCats;
                            selector = fields.getString("category");
                            categorySlugs_j = new JSONArray();
                            categorySlugs_j.put(selector);
                        } else if (resourceToAPIslug(GRResourceType.TRACK).equals(model)) {
                            resT = GRResourceType.TRACK;
                            cats = trackCats;
                            categorySlugs_j = fields.getJSONArray("category");
                        } else if (resourceToAPIslug(GRResourceType.STATICTRACK).equals(model)) {
                            resT = GRResourceType.STATICTRACK;
                            cats = statictrackCats;
                            categorySlugs_j = fields.getJSONArray("category");
                        } else {
                            continue;
                        }
                        MCategory cat = null;
                        // Tries the slugs in order and stops at the first one that resolves. For
                        // ["a", "b"] where only "b" is known, the result is category "b".
                        for (int i = 0; i < categorySlugs_j.length() && cat == null; i++) {
                            String s = categorySlugs_j.getString(i);
                            cat = GRUtils.findCategory(cats, s);
                        }

                        // When categorySlug is given, tracks and static tracks are always dropped,
                        // and a POI or accommodation must match that slug exactly. Without it,
                        // every entry with a resolved category passes.
                        if (cat == null || (categorySlug != null && (!categorySlug.equals(cat.slug) || resT == GRResourceType.STATICTRACK || resT == GRResourceType.TRACK))) {
                            continue;
                        }

                        if (siteId==-1) {
                            siteId = getCurrentSite(ctx, domain);
                        }

                        // only resources published on the current site are kept
                        Boolean onCurrentSite = false;
                        // An entry without a "sites" array throws here and is skipped by the inner
                        // catch.
                        JSONArray siteIds = fields.getJSONArray("sites");
                        for (int x=0; x<siteIds.length(); x++) {
                            if (siteId==siteIds.getInt(x)) {
                                onCurrentSite = true;
                                break;
                            }
                        }
                        if (!onCurrentSite) {
                            continue;
                        }

                        // The slug is left empty and the location is null, unlike in
                        // getRouteNeighbours, which parses "geom".
                        MBase res = new MBase(
                                neigh_j.getString("pk"),
                                "",
                                fields.getString("name_" + CURRENT_LOCALE),
                                cat,
                                null
                        );
                        neis.add(res);
                    } catch (Exception ee) {
                    }
                }
            }

            return neis;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An entry is accepted only when status is 1, the localized name and description are
     * non-empty, publish_on is not after now and suspend_on is not before now. A missing status
     * throws, so the caller skips the entry. Since dates parse to midnight, a publish_on of today
     * is accepted, while a suspend_on of today already counts as past for the whole day.
     */
    private static Boolean isValidNeighbour(JSONObject fields) throws JSONException, ParseException {
        if (fields.getInt("status")!=1)
            return false;
        if (fields.optString("name_"+CURRENT_LOCALE).isEmpty())
            return false;
        if (fields.optString("description_"+CURRENT_LOCALE).isEmpty())
            return false;
        Date pd = getDate(fields, "publish_on");
        if (pd!=null && pd.after(new Date()))
            return false;
        Date sd = getDate(fields, "suspend_on");
        if (sd!=null && sd.before(new Date()))
            return false;
        return true;
    }

    /**
     * A missing key, JSON null or empty string gives null, which the caller treats as "no limit".
     * A value that does not start with a date in the expected format throws ParseException, and
     * the caller's catch skips the entry. Text after a valid leading date is ignored by
     * parse(String).
     */
    private static Date getDate(JSONObject fields, String key) throws ParseException {
        String s = fields.optString(key, "null");
        if (!s.isEmpty() && s.equals("null")==false)
            return GR_DATE_FORMAT.parse(s);
        return null;
    }

    /**
     * Reads the tour list from the cache, where the key is the request body itself, or posts the
     * RPC. Each tour is parsed from its "fields", given its main image and, when "gpx" is
     * non-blank, a track downloaded from domain + "static/" + gpx. Because of that download, one
     * call can trigger one extra request per tour.
     */
    public static List<MTour> getTours(Context ctx, boolean cached, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getTourListRPC();
        JSONObject objects_jn;
        try {
            if (cached) {
                objects_jn = GRCache.getFromCacheJSON(ctx, p);
            } else {
                objects_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            }
            List<MTour> objs = new ArrayList<>();
            // A reply without a "result" array makes length() below throw, and the method returns
            // null.
            JSONArray objs_j = objects_jn.optJSONArray("result");
            for (int i = 0; i < objs_j.length(); i++) {
                try {
                    JSONObject obj = objs_j.getJSONObject(i);
                    JSONObject fields = obj.optJSONObject("fields");
                    MTour t = MTour.parseJSON(CURRENT_LOCALE, obj.optString("pk"), fields, null);
                    objs.add(t);
                    // optString yields "" when "main_image_url" is missing, so every parsed tour
                    // gets a one-element images array, even if that element is empty.
                    t.images = new String[]{fields.optString("main_image_url")};
                    if (StringUtils.isNotEmpty(fields.optString("gpx", "").trim())) {
                        // retrieveTrack returns null on failure, so such a tour simply has no
                        // track.
                        t.setAbTrack(retrieveTrack(ctx, domain + API_STATIC_PATH + fields.optString("gpx"), cached));
                    }
                } catch (Exception ee) {
                }
            }
            return objs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the first feature's properties. Both "exported_statictracks" and "exported_tracks"
     * must be present as objects; otherwise the call throws and returns null. category comes from
     * the caller, not from the response. Here "gpx_url" is used as a full URL, unlike in getTours.
     */
    public static MTour getTour(Context ctx, String pk, String category, boolean cached, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getTourURL(domain, pk);
        JSONObject obj_j;
        try {
            if (cached) {
                obj_j = GRCache.getFromCacheJSON(ctx, p);
            } else {
                obj_j = new JSONObject(NetworkHelper.httpsGetRequest(p));
            }
            // Only the first feature is read. An empty "features" array makes optJSONObject(0)
            // null, which throws and returns null.
            JSONObject fields = obj_j.getJSONArray("features").optJSONObject(0).getJSONObject("properties");
            MTour out = new MTour(
                    fields.optString("id"),
                    fields.optString("slug"),
                    fields.optString("name"),
                    fields.optString("roadbook_description"),
                    category
            );
            // An empty "gpx_url" gives a null track without any network request.
            out.setAbTrack(retrieveTrack(ctx, fields.optString("gpx_url"), cached));

            List<MTrack> tracks = new ArrayList<MTrack>();
            // "exported_statictracks" maps track ids to summary objects. Each entry becomes an
            // MTrack whose category is built only from its "icon_url", with no location.
            if (fields.optJSONObject("exported_statictracks").length() > 0) {
                JSONObject tracks_j = fields.optJSONObject("exported_statictracks");
                Iterator<String> tracks_keys = tracks_j.keys();
                while(tracks_keys.hasNext()) {
                    String tId = tracks_keys.next();
                    JSONObject tj = tracks_j.optJSONObject(tId);
                    MTrack t = new MTrack(
                            tId,
                            tj.optString("slug"),
                            tj.optString("name"),
                            "",
                            new MCategory(GRResourceType.STATICTRACK, tj.optString("icon_url")),
                            null,
                            null
                    );
                    t.diff_cycle = tj.optString("difficulty_cycle");
                    t.diff_walk = tj.optString("difficulty_foot");
                    t.length = tj.optString("length");
                    if (tj.isNull("main_image_url") == false) {
                        t.images = new String[]{
                                tj.optString("main_image_url")
                        };
                    }
                    tracks.add(t);
                }
            }
            // Tracks from "exported_tracks" are appended after all static tracks, so the list
            // order is static tracks first.
            if (fields.optJSONObject("exported_tracks").length() > 0) {
                JSONObject tracks_j = fields.optJSONObject("exported_tracks");
                Iterator<String> tracks_keys = tracks_j.keys();
                while(tracks_keys.hasNext()) {
                    String tId = tracks_keys.next();
                    JSONObject tj = tracks_j.optJSONObject(tId);
                    MTrack t = new MTrack(
                            tId,
                            tj.optString("slug"),
                            tj.optString("name"),
                            "",
                            new MCategory(GRResourceType.TRACK, tj.optString("icon_url")),
                            null,
                            null
                    );
                    t.diff_cycle = tj.optString("difficulty_cycle");
                    t.diff_walk = tj.optString("difficulty_foot");
                    t.length = tj.optString("length");
                    if (tj.isNull("main_image_url") == false) {
                        t.images = new String[]{
                                tj.optString("main_image_url")
                        };
                    }
                    tracks.add(t);
                }
            }

            out.setTracks(tracks);
            if (fields.isNull("main_image_url") == false) {
                out.images = new String[]{
                        fields.optString("main_image_url")
                };
            }
            return out;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null without any I/O for a null or empty URL. Otherwise it takes the raw GPX bytes
     * from the cache or the network and returns the trackPoints list that GPXParser filled while
     * parsing. A read or parse failure returns null.
     */
    public static List<List<MyLatLng>> retrieveTrack(Context ctx, String gpxURL, boolean cached) {
        if (gpxURL == null || StringUtils.isEmpty(gpxURL))
            return null;
        try {
            byte[] raw;
            if (cached) {
                raw = GRCache.getFromCacheRaw(ctx, gpxURL);
            } else {
                raw = NetworkHelper.httpsGetRawRequest(gpxURL);
            }
            GPXParser p = new GPXParser();
            p.parse(new ByteArrayInputStream(raw));
            return p.trackPoints;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the "public_photos" entries of a gallery as strings; these are photo ids, which
     * getImage and getImageWithTitle resolve. An empty gallery gives an empty array, and a failure
     * gives null, which callers such as getBanners check for.
     */
    public static String[] getGallery(Context ctx, String pk,boolean cached, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getGalleryRPC(pk);
        JSONObject gall_jn;
        JSONArray r;
        try {
            if (cached) {
                gall_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(domain, p));
            } else {
                gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            }
            r = gall_jn.getJSONObject("result").getJSONArray("public_photos");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < r.length(); i++)
                out.add(r.getString(i));
            return out.toArray(new String[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves a photo id to its "image_url". On the network path, each "_roadbook" in the URL
     * becomes "_app", so "a_roadbook.jpg" becomes "a_app.jpg". Cached URLs are returned unchanged.
     */
    public static String getImage(Context ctx, String pk, boolean cached, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getImageRPC(pk);
        JSONObject gall_jn;
        try {
            if (cached) {
                gall_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(domain, p));
            } else {
                gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            }
            String img = gall_jn.getJSONObject("result").getJSONObject("fields").getString("image_url");
            if (!cached)
                img = img.replace("_roadbook", "_app");
            return img;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The title comes from "title_" + CURRENT_LOCALE. Only the network path
     * applies the "_roadbook" to "_app" rename.
     */
    public static Pair<String, String> getImageWithTitle(Context ctx, String pk, boolean cached, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getImageRPC(pk);
        JSONObject gall_jn;
        try {
            if (cached) {
                gall_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(domain, p));
            } else {
                gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            }
            JSONObject fields = gall_jn.getJSONObject("result").getJSONObject("fields");
            String imgTxt = fields.getString("image_url");
            if (!cached)
                imgTxt = imgTxt.replace("_roadbook", "_app");
            // A photo without a title in the current locale throws here, so the whole pair becomes
            // null.
            return new Pair<String, String>(imgTxt, fields.getString("title_" + CURRENT_LOCALE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always uses the network. It reads the site's "app_gallery" id, loads that gallery, and
     * builds one banner per photo from its image URL and title. A site without "app_gallery" gives
     * an empty list; a failed gallery fetch also gives an empty list, and any other failure gives
     * null.
     */
    public static List<MBanner> getBanners(Context ctx, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getCanaleMetaRPC();
        JSONObject gall_jn;
        try {
            gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            // If "result" or "fields" is missing, optJSONObject returns null and the chained call
            // throws, ending in the outer catch.
            if (gall_jn.optJSONObject("result").optJSONObject("fields").isNull("app_gallery") == false) {
                String[] bs = getGallery(ctx,
                        gall_jn.optJSONObject("result").optJSONObject("fields").optString("app_gallery"),
                        false,
                        domain);
                List<MBanner> out = new ArrayList<>();
                if (bs != null)
                    for (String b : bs)
                        out.add(new MBanner(getImageWithTitle(ctx, b, false, domain)));
                return out;
            }
            return new ArrayList<MBanner>();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Lists the comprensori of the main site. The site metadata comes from the cache or the
     * network, but each entry's gallery is always fetched from the network, and only its first
     * photo is resolved, using the cached flag. The result is null, not an empty list, when
     * "comprensori" is missing or JSON null.
     */
    public static List<MComprensorio> getComprensori(Context ctx, boolean cached) {
        String p = getCanaleMetaRPC();
        JSONObject gall_jn;
        try {
            if (cached) {
                gall_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(getMainDomain(), p));
            } else {
                gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(getMainDomain()), p));
            }
            if (gall_jn.optJSONObject("result").optJSONObject("fields").isNull("comprensori") == false) {
                JSONArray cs = gall_jn.optJSONObject("result").optJSONObject("fields").optJSONArray("comprensori");
                List<MComprensorio> out = new ArrayList<>();
                for (int i = 0; i < cs.length(); i++) {
                    JSONObject c = cs.getJSONObject(i);
                    // This loop has no inner catch, so a single malformed entry, for example one
                    // without "fields", makes the whole call return null. Each entry costs up to
                    // two extra RPCs.
                    String[] gallery = getGallery(ctx,  c.optJSONObject("fields").optString("app_gallery"), false, getMainDomain());
                    String image = null;
                    if (gallery != null && gallery.length > 0) {
                        image = getImage(ctx, gallery[0], cached, getMainDomain());
                    }
                    out.add(new MComprensorio(
                            c.optString("pk"),
                            c.optJSONObject("fields").optString("name_" + CURRENT_LOCALE),
                            image,
                            c.optJSONObject("fields").optString("description_" + CURRENT_LOCALE),
                            c.optJSONObject("fields").optString("domain")
                    ));
                }
                return out;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills loadTarget with resource counts and returns a three-way answer. True means the counts
     * were stored, false means the reply had no "resource_count", and null means the request or
     * parsing failed. Each count missing from "resource_count" becomes 0 through optInt.
     */
    public static Boolean getComprensorioResources( Context ctx, MComprensorio loadTarget, boolean cached) {
        String p = getCanaleMetaRPC(loadTarget.pk);
        JSONObject gall_jn;
        try {
            if (cached) {
                gall_jn = GRCache.getFromCacheJSON(ctx, fakeXMLRPC_URL(getMainDomain(), p));
            } else {
                gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(getMainDomain()), p));
            }
            if (gall_jn.optJSONObject("result").optJSONObject("fields").isNull("resource_count") == false) {
                JSONObject rc = gall_jn.optJSONObject("result").optJSONObject("fields").optJSONObject("resource_count");
                // Positional arguments: the seven counts must stay in the order that setFeatures
                // expects.
                loadTarget.setFeatures(
                        rc.optInt("tour"),
                        rc.optInt("track"),
                        rc.optInt("statictrack"),
                        rc.optInt("unbound_track"),
                        rc.optInt("unbound_statictrack"),
                        rc.optInt("accomodation"),
                        rc.optInt("poi")
                );
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always uses the network to read the numeric "site" id of the serving site, and returns 0 on
     * any failure. getNeighbours compares this id with each resource's "sites".
     */
    public static int getCurrentSite(Context ctx, String domain) {
        if (domain == null)
            domain = getMainDomain();
        String p = getCanaleMetaRPC();
        JSONObject gall_jn;
        try {
            gall_jn = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(domain), p));
            return gall_jn.optJSONObject("result").optJSONObject("fields").getInt("site");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a JSON-RPC style body such as {"id":"djangorpc","method":m,"params":[...]}. Each
     * argument is added as a string, so numeric values have to be converted by the caller. It
     * returns null only if building the object fails.
     */
    private static String forgeXMLRPCRequest(String method, String[] argsList) {
        try {
            JSONObject p = new JSONObject();
            p.put("id", "djangorpc");
            p.put("method", method);
            JSONArray al = new JSONArray();
            for (String a: argsList)
                al.put(a);
            p.put("params", al);
            return p.toString();
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }

    /**
     * There are three outcomes. When "result" is an object, the user is built from its "user",
     * names and "email", plus the email and password the caller supplied. A missing or non-object
     * result gives MyUser("NOT_FOUND"). A network or parse failure gives null.
     */
    public static MyUser rpcCheckUser(String email, String password) {
        String request = getCheckUserRPC(email, password);

        try {
            JSONObject response = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(getMainDomain()), request));
            if (response.optJSONObject("result") != null) {
                response = response.optJSONObject("result");
                return new MyUser(
                        response.optString("user"),
                        email,
                        password,
                        response.optString("first_name"),
                        response.optString("last_name"),
                        response.optString("email")
                );
            }
            return new MyUser("NOT_FOUND");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When "result" is present and not JSON null, its string form becomes the user value, and the
     * other fields are the caller's own inputs. Otherwise the result is MyUser("NOT_REGISTERED"),
     * and a failure gives null. The arguments are reordered for getRegisterUserRPC, whose
     * signature order is different.
     */
    public static MyUser rpcRegisterUser(String username, String password, String email, String firstName, String lastName) {
        String request = getRegisterUserRPC(username, password, firstName, lastName, email);

        try {
            JSONObject response = new JSONObject(NetworkHelper.httpsPostJSONRequest(getRPCBase(getMainDomain()), request));
            if (response.isNull("result") == false) {
                return new MyUser(
                        response.optString("result"),
                        username,
                        password,
                        firstName,
                        lastName,
                        email
                );
            }
            return new MyUser("NOT_REGISTERED");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
