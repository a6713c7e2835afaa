package it.drabevan.itineraria.grlib;

import static it.drabevan.itineraria.grlib.GRInterface.GRResourceType.ACCOMODATION;
import static it.drabevan.itineraria.grlib.GRInterface.GRResourceType.POI;
import static it.drabevan.itineraria.grlib.GRInterface.GRResourceType.STATICTRACK;
import static it.drabevan.itineraria.grlib.GRInterface.GRResourceType.TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.drabevan.itineraria.chskel.AppTestSupport;
import it.drabevan.itineraria.chskel.data.App;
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

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GRInterface, GRCache and GRUser against the stand-in site server.
 */
public class GRInterfaceTest extends AppTestSupport {

    /**
     * The site root, passed where a call takes a site URL or used to build expected URLs.
     */
    private static final String MAIN = "http://localhost/";
    private String lang;

    @Before
    public void italian() {
        // Saves the current language so reset can restore it; the expected names are Italian.
        lang = GRInterface.getLanguage();
        GRInterface.setLanguage("it");
    }

    @After
    public void reset() {
        GRInterface.setLanguage(lang);
        GRUser.logout();
    }

    /**
     * A set, so comparisons ignore order and duplicate names.
     */
    private static Set<String> names(List<? extends MBase> items) {
        return items.stream().map(i -> i.name).collect(Collectors.toSet());
    }

    /**
     * Searches by slug the list fetched with the last argument true. That list has more entries
     * than the default one, e.g. chiese, which the four top slugs lack.
     */
    private static MCategory cat(GRInterface.GRResourceType type, String slug) {
        return GRUtils.findCategory(GRInterface.getCategoryList(app(), type, false, null, true), slug);
    }

    @Test
    public void categoriesAndTheirItems() {
        List<MCategory> top = GRInterface.getCategoryList(app(), POI, false, null);
        assertEquals(List.of("monumenti", "musei", "panorami", "ristoro"), top.stream().map(c -> c.slug).collect(Collectors.toList()));
        // The longer list puts chiese at index 1, ahead of the top-level slugs.
        List<MCategory> all = GRInterface.getCategoryList(app(), POI, false, null, true);
        assertEquals("chiese", all.get(1).slug);
        assertEquals("Chiese", all.get(1).name);
        MCategory views = GRUtils.findCategory(all, "panorami");
        assertEquals(Set.of("Belvedere del Lago", "Punta del Sole", "Croce di Monteverde"),
                names(GRInterface.getBaseResourceList(app(), views, false, null)));
        // A site URL as the last argument keeps only that site's items.
        assertEquals(Set.of("Belvedere del Lago"), names(GRInterface.getBaseResourceList(app(), views, false, MAIN + "valdelago/")));
        GRInterface.setLanguage("en");
        // Switching language changes the names returned for the same category.
        assertEquals("Churches", GRInterface.getCategoryList(app(), POI, false, null, true).get(1).name);
    }

    @Test
    public void tracksOfACategorySkipTourTracksOnRequest() {
        MCategory foot = cat(TRACK, "piedi");
        assertEquals(Set.of("Sentiero del lago", "Salita al castello", "Sentiero delle vigne"),
                names(GRInterface.getTracksResourceList(app(), foot, false, false, null)));
        // The third argument true drops tracks that belong to a tour, leaving one of the three.
        List<MTrack> free = GRInterface.getTracksResourceList(app(), foot, true, false, null);
        assertEquals(Set.of("Sentiero delle vigne"), names(free));
        // length is a numeric string and must be positive.
        assertTrue(Integer.parseInt(free.get(0).length) > 0);
        MCategory walks = cat(STATICTRACK, "piedi");
        assertEquals(Set.of("Passeggiata dei Conti", "Sentiero dei larici"),
                names(GRInterface.getTracksResourceList(app(), walks, false, false, null)));
        // The same flag applies to STATICTRACK categories.
        assertEquals(Set.of("Sentiero dei larici"), names(GRInterface.getTracksResourceList(app(), walks, true, false, null)));
    }

    @Test
    public void searchMatchesNamesIgnoringCase() {
        List<MBase> found = GRInterface.getResourceSearch(app(), "VIGNE", null);
        assertEquals(Set.of("Agritur Le Vigne", "Sentiero delle vigne", "Giro delle vigne in MTB", "Ippovia dei vigneti"), names(found));
        // The search spans types: results come only from accommodations and tracks.
        assertEquals(Set.of(ACCOMODATION, TRACK), found.stream().map(b -> b.category.resourceType).collect(Collectors.toSet()));
        assertNotNull(found.get(0).basepoint);
    }

    @Test
    public void oneItemOfEachTypeWithItsGallery() {
        // Fetches by category and pk "1"; each call is cast to the model class of its type.
        MPOI castle = (MPOI) GRInterface.getResource(app(), cat(POI, "monumenti"), "1", false, null);
        assertEquals("Castello di Roccalta", castle.name);
        assertEquals("+39 0461 000101", castle.phone);
        assertEquals(2, castle.images.length); // the gallery's public photos only
        assertTrue(castle.images[0].endsWith("_app.jpg"));
        MAccomodation hotel = (MAccomodation) GRInterface.getResource(app(), cat(ACCOMODATION, "hotel"), "1", false, null);
        assertEquals("Hotel Lago Azzurro", hotel.name);
        assertEquals(2, hotel.images.length);
        MTrack path = (MTrack) GRInterface.getResource(app(), cat(TRACK, "piedi"), "1", false, null);
        assertEquals("Sentiero del lago", path.name);
        assertEquals(2, path.images.length);
        assertFalse(path.lines.isEmpty());
        assertTrue(Integer.parseInt(path.length) > 0);
        MTrack walk = (MTrack) GRInterface.getResource(app(), cat(STATICTRACK, "piedi"), "1", false, null);
        assertEquals("Passeggiata dei Conti", walk.name);
        assertTrue(walk.images[0].endsWith("_app.jpg"));
    }

    @Test
    public void neighboursKeepPublishedItemsOfTheSite() {
        // Neighbours of POI "3" within radius 700; every type is included, not only POI.
        Set<String> near = names(GRInterface.getNeighbours(app(), POI, "3", 700, null, null));
        assertTrue(near.toString(), near.containsAll(Set.of("Torre dei Conti", "Cappella di San Rocco", "Hotel Lago Azzurro", "Salita al castello", "Passeggiata dei Conti")));
        // status 0, publish_on in the future, suspended, other site only, beyond the radius
        for (String out : List.of("Mulino vecchio", "Mostra temporanea", "Chiosco estivo", "Terrazza dei Larici", "Museo delle Palafitte"))
            assertFalse(out, near.contains(out));
        // A site URL limits neighbours to that site, which brings in items excluded above.
        assertEquals(Set.of("Terrazza dei Larici", "Ciclabile della valle"), names(GRInterface.getNeighbours(app(), POI, "3", 700, null, MAIN + "monteverde/")));
        GRInterface.setLanguage("en");
        near = names(GRInterface.getNeighbours(app(), POI, "3", 700, null, null));
        assertTrue(near.contains("Counts' Tower"));
        assertFalse(near.contains("Chapel of San Rocco")); // no English description
        // the filtered slug keeps its own category alone
        List<MBase> filtered = GRInterface.getNeighbours(app(), POI, "1", 700, "monumenti", null);
        assertFalse(filtered.isEmpty());
        for (MBase b : filtered)
            assertTrue(b.name, b.category.resourceType == POI && b.category.slug.equals("monumenti"));
    }

    @Test
    public void routeNeighboursAlongTheLine() {
        // Neighbours within 500 along route "1"; each carries its distance from the track and from
        // the related point.
        List<MNeighboor> along = GRInterface.getRouteNeighbours(app(), "1", 500, null, null);
        Set<String> found = along.stream().map(n -> n.content.name).collect(Collectors.toSet());
        assertTrue(found.toString(), found.containsAll(Set.of("Castello di Roccalta", "Bar al Lago", "Hotel Lago Azzurro")));
        assertFalse(found.contains("Mostra temporanea") || found.contains("Agritur Le Vigne"));
        for (MNeighboor n : along)
            assertTrue(n.distanceFromTrack <= 500 && n.distanceFromRelated >= 0);
        // A category slug keeps only that category's items.
        along = GRInterface.getRouteNeighbours(app(), "1", 500, "musei", null);
        assertEquals(Set.of("Museo della Civiltà Contadina", "Museo delle Palafitte"), along.stream().map(n -> n.content.name).collect(Collectors.toSet()));
    }

    @Test
    public void toursAndOneTourWithItsGpx() {
        List<MTour> tours = GRInterface.getTours(app(), false, null);
        // t.category holds a travel mode label, and every tour has a non-empty abTrack.
        assertEquals(Set.of("By foot", "By bike", "On horseback"), tours.stream().map(t -> t.category).collect(Collectors.toSet()));
        for (MTour t : tours)
            assertTrue(t.name, t.hasAbTrack() && !t.abTrack.isEmpty());
        MTour tour = GRInterface.getTour(app(), "1", "By foot", false, null);
        assertEquals("Giro del lago e del castello", tour.name);
        assertTrue(tour.hasAbTrack() && !tour.abTrack.isEmpty());
        assertEquals(Set.of("Sentiero del lago", "Salita al castello", "Passeggiata dei Conti"), names(tour.tracks));
    }

    @Test
    public void bannersComprensoriAndTheirCounts() {
        List<MBanner> banners = GRInterface.getBanners(app(), null);
        assertEquals(3, banners.size());
        assertTrue(banners.get(0).image.endsWith("_app.jpg"));
        assertTrue(banners.get(0).targetUrl, banners.get(0).targetUrl.startsWith(MAIN + "it/resource/tour/"));
        List<MComprensorio> comps = GRInterface.getComprensori(app(), false);
        assertEquals(List.of("Valdelago", "Altopiano di Monteverde"), comps.stream().map(c -> c.name).collect(Collectors.toList()));
        // A comprensorio's url() may point to a host other than the main site.
        assertEquals("http://127.0.0.2/", comps.get(0).url());
        assertNotNull(comps.get(0).image);
        // getComprensorioResources returns TRUE and fills the has* flags on the object passed in.
        assertEquals(Boolean.TRUE, GRInterface.getComprensorioResources(app(), comps.get(1), false));
        assertTrue(comps.get(1).hasTours && comps.get(1).hasRoutes && comps.get(1).hasPOIs && comps.get(1).hasSAs);
    }

    @Test
    public void checkAndRegisterUser() {
        // A valid login gives a valid MyUser; a wrong password gives the error NOT_FOUND.
        MyUser mario = GRInterface.rpcCheckUser("mario.rossi", "montagna2024");
        assertTrue(mario.isValid());
        assertEquals("mario.rossi@example.org", mario.getEmail());
        assertEquals("NOT_FOUND", GRInterface.rpcCheckUser("mario.rossi", "montagna").getError());
        assertEquals("NOT_FOUND", GRUser.login("mario.rossi", "montagna"));
        // nanoTime makes each run's user name new, since registering an existing name returns
        // NOT_REGISTERED.
        String name = "srvtest" + System.nanoTime();
        // the order the registration screen passes
        assertNull(GRUser.register(name, "pw1", "Anna", "Bianchi", name + "@example.org"));
        // A null result means success, and the new user's profile is then available.
        assertEquals("Anna", GRUser.getUserProfile().getFirstName());
        MyUser stored = GRInterface.rpcCheckUser(name, "pw1");
        assertEquals(List.of("Anna", "Bianchi", name + "@example.org"), List.of(stored.getFirstName(), stored.getLastName(), stored.getEmail()));
        assertEquals("NOT_REGISTERED", GRUser.register(name, "pw2", "Anna", "Bianchi", name + "@example.org"));
    }

    @Test
    public void cachedReadsAfterPush() throws Exception {
        ((App) app()).initWithPermission();
        String categories = GRInterface.getCategoryListRPC(POI);
        // A cache-only read (true) is null before anything is pushed.
        assertNull(GRInterface.getCategoryList(app(), POI, true, null));
        // stored under scheme and host, so a port in the call does not matter
        GRCache.pushInCacheRPC(app(), "srvtest", "http://localhost:80/RPC2", categories);
        MCategory views = GRUtils.findCategory(GRInterface.getCategoryList(app(), POI, true, null), "panorami");
        // The simple list URL of a category is pushed so its cached list read succeeds.
        GRCache.pushInCacheJSON(app(), "srvtest", GRInterface.getBaseSimpleResourceListURL(MAIN, views));
        assertTrue(names(GRInterface.getBaseResourceList(app(), views, true, null)).contains("Belvedere del Lago"));
        MCategory walks = cat(STATICTRACK, "piedi");
        GRCache.pushInCacheRPC(app(), "srvtest", GRInterface.getRPCBase(MAIN), GRInterface.getResourceRPC(STATICTRACK, "1"));
        MTrack walk = (MTrack) GRInterface.getResource(app(), walks, "1", true, null);
        assertTrue(walk.images[0].endsWith("_roadbook.jpg")); // the stored URL, as the downloader saved its image
        JSONObject json = GRCache.pushInCacheJSON(app(), "srvtest", GRInterface.getTourURL(MAIN, "1"));
        // The cached tour JSON alone gives no abTrack; the GPX file must be cached too.
        assertNull(GRInterface.getTour(app(), "1", "By foot", true, null).abTrack);
        // Caches the GPX file at the first feature's gpx_url, after which the cached tour has its
        // track.
        GRCache.pushInCacheRaw(app(), "srvtest", json.getJSONArray("features").getJSONObject(0).getJSONObject("properties").getString("gpx_url"));
        MTour tour = GRInterface.getTour(app(), "1", "By foot", true, null);
        assertTrue(tour.hasAbTrack());
        assertEquals(3, tour.tracks.size());
    }
}
