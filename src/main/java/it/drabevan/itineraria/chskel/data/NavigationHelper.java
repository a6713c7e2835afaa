/*
 * Central factory for the app's screens: it names the activity classes to launch and creates each
 * fragment, and the forge methods pair a fresh fragment with a Bundle of arguments so callers get
 * a ready-to-show screen. The getters are the override points. Every forge method fetches its
 * fragment through App.navigation rather than through this, so the subclass instance held there
 * decides which concrete class is built. Keys such as "cached" and "comprensorio" recur across the
 * forges, and "cached" comes from network state, from LocalStorage or from the caller, depending
 * on the screen.
 */
package it.drabevan.itineraria.chskel.data;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.drabevan.android.midalib.helpers.HardwareHelper;
import it.drabevan.itineraria.chskel.ARActivitySkel;
import it.drabevan.itineraria.chskel.LandscapeActivitySkel;
import it.drabevan.itineraria.chskel.MainActivitySkel;
import it.drabevan.itineraria.chskel.NavigatorActivitySkel;
import it.drabevan.itineraria.chskel.PageActivitySkel;
import it.drabevan.itineraria.chskel.fragments.GlobalMapFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.HomeFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.PointDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.PointListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.RouteDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.RouteListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.RouteMapFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.SearchFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.StaticPageFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.TourDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.TourListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.extras.GalleryFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.extras.ImageViewerFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetListFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserLoginFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserProfileFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserRegistrationFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MNeighboor;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;

/**
 * Subclasses must supply getLocalNetDetailFragment, the one abstract member. Every other getter
 * has a default that a subclass may override to swap in its own activity or fragment subclass.
 */
public abstract class NavigationHelper {

    //CORE
    public Class<? extends MainActivitySkel> getMainActivity() {return MainActivitySkel.class;}
    /**
     * The class returned here is also the target of forgePointDetailIntent, so overriding it
     * changes which activity opens a point detail.
     */
    public Class<? extends PageActivitySkel> getPageActivity() {return PageActivitySkel.class;}
    //LOCALS
    public Class<? extends ARActivitySkel> getARActivity() {return ARActivitySkel.class;}
    /**
     * The three local activity getters take no arguments and only name a class; launching and
     * extras are left to the caller.
     */
    public Class<? extends NavigatorActivitySkel> getNavigatorActivity() {return NavigatorActivitySkel.class;}
    public Class<? extends LandscapeActivitySkel> getLandscapeActivity() {return LandscapeActivitySkel.class;}

    //FRAGMENTS
    public HomeFragmentSkel getHomeFragment(){
        // Each fragment getter returns a new instance on every call with no arguments set, so a
        // fragment obtained here directly lacks the Bundle the forge methods add.
        return new HomeFragmentSkel();
    }
    public LocalNetListFragmentSkel getLocalNetListFragment(){
        return new LocalNetListFragmentSkel();
    }
    /**
     * These protected getters can be reached from outside the package or subclasses only through
     * the public forge methods, which always attach arguments.
     */
    protected TourListFragmentSkel getTourListFragment(){
        return new TourListFragmentSkel();
    }
    protected RouteListFragmentSkel getRouteListFragment(){
        return new RouteListFragmentSkel();
    }
    protected PointListFragmentSkel getPointListFragment(){
        return new PointListFragmentSkel();
    }
    protected TourDetailFragmentSkel getTourDetailFragment(){
        return new TourDetailFragmentSkel();
    }
    protected RouteDetailFragmentSkel getRouteDetailFragment(){
        return new RouteDetailFragmentSkel();
    }
    protected PointDetailFragmentSkel getPointDetailFragment(){
        return new PointDetailFragmentSkel();
    }
    protected GlobalMapFragmentSkel getGlobalMapFragment(){
        return new GlobalMapFragmentSkel();
    }
    protected RouteMapFragmentSkel getRouteMapFragment(){
        return new RouteMapFragmentSkel();
    }
    public SearchFragmentSkel getSearchFragment() {return new SearchFragmentSkel();}
    public StaticPageFragmentSkel getPageFragment() {return new StaticPageFragmentSkel();}
    public abstract LocalNetDetailFragmentSkel getLocalNetDetailFragment();
    public GalleryFragmentSkel getGalleryFragment() {return new GalleryFragmentSkel();}
    public ImageViewerFragmentSkel getImageViewerFragment() {return new ImageViewerFragmentSkel();}
    protected UserLoginFragmentSkel getUserLoginFragment() {return new UserLoginFragmentSkel();}
    protected UserRegistrationFragmentSkel getUserRegistrationFragment() {return new UserRegistrationFragmentSkel();}
    public UserProfileFragmentSkel getUserProfileFragment() {return new UserProfileFragmentSkel();}

    //MISC
    public GlobalMapFragmentSkel forgeGlobalMapFragment(Context ctx, MComprensorio target){
        // With no connection, isDeviceOnline returns false, so "cached" is stored as true. With a
        // connection it is stored as false. The comprensorio is stored as-is.
        GlobalMapFragmentSkel frag = App.navigation.getGlobalMapFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(ctx));
        args.putSerializable("comprensorio", target);
        frag.setArguments(args);
        return frag;
    }
    public TourListFragmentSkel forgeTourListFragment(Context ctx, MComprensorio comprensorio){
        TourListFragmentSkel frag = App.navigation.getTourListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(ctx));
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Builds the same Bundle shape as the tour list forge, with "cached" again derived from the
     * current network state of ctx.
     */
    public RouteListFragmentSkel forgeRouteListListFragment(Context ctx, MComprensorio comprensorio){
        RouteListFragmentSkel frag = App.navigation.getRouteListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(ctx));
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    /**
     * Needs no Context because "cached" comes from whether LocalStorage holds this comprensorio's
     * POIs offline, not from network state. "macrotype" is what separates this list from the
     * accommodation list, which uses the same fragment class.
     */
    public PointListFragmentSkel forgePOIListFragment(MComprensorio comprensorio){
        PointListFragmentSkel frag = App.navigation.getPointListFragment();
        Bundle args = new Bundle();
        args.putSerializable("macrotype", GRInterface.GRResourceType.POI);
        args.putBoolean("cached", LocalStorage.arePOIsOffline(comprensorio));
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    public PointListFragmentSkel forgeAccomodationListFragment(MComprensorio comprensorio){
        PointListFragmentSkel frag = App.navigation.getPointListFragment();
        Bundle args = new Bundle();
        args.putSerializable("macrotype", GRInterface.GRResourceType.ACCOMODATION);
        // Same layout as the POI forge, but the offline check and the macrotype are those for
        // accommodations.
        args.putBoolean("cached", LocalStorage.areAccomodationsOffline(comprensorio));
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    public LocalNetListFragmentSkel forgeLocalNetListFragment(Context ctx){
        // Carries only "cached" and no comprensorio, unlike the other list forges.
        LocalNetListFragmentSkel frag = App.navigation.getLocalNetListFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", !HardwareHelper.isDeviceOnline(ctx));
        frag.setArguments(args);
        return frag;
    }
    public LocalNetDetailFragmentSkel forgeLocalNetDetailFragment(MComprensorio comprensorio, boolean useLocal){
        // The caller decides "cached" through useLocal instead of the network check used by the
        // list forges.
        LocalNetDetailFragmentSkel frag = App.navigation.getLocalNetDetailFragment();
        Bundle args = new Bundle();
        args.putBoolean("cached", useLocal);
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    public TourDetailFragmentSkel forgeTourDetailFragment(MTour item, boolean useLocal, MComprensorio comprensorio){
        TourDetailFragmentSkel frag = App.navigation.getTourDetailFragment();
        Bundle args = new Bundle();
        // The tour is stored under "base", the same key that route and point details use for their
        // item.
        args.putSerializable("base", item);
        args.putBoolean("cached", useLocal);
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    /**
     * item is typed MBase rather than a track type. relatedTour goes under "tour" and may be null,
     * since Bundle accepts null serializable values.
     */
    public RouteDetailFragmentSkel forgeRouteDetailFragment(MBase item, boolean useLocal, MTour relatedTour, MComprensorio comprensorio){
        RouteDetailFragmentSkel frag = App.navigation.getRouteDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("base", item);
        args.putBoolean("cached", useLocal);
        args.putSerializable("tour", relatedTour);
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    public RouteMapFragmentSkel forgeRouteMapFragment(MTrack routeTrack, boolean useLocal, MComprensorio comprensorio){
        RouteMapFragmentSkel frag = App.navigation.getRouteMapFragment();
        Bundle args = new Bundle();
        // The track itself is passed in, not the route item, under its own "track" key.
        args.putSerializable("track", routeTrack);
        args.putBoolean("cached", useLocal);
        args.putSerializable("comprensorio", comprensorio);
        frag.setArguments(args);
        return frag;
    }
    public Intent forgePointDetailIntent(Context ctx, MBase item, boolean useLocal, MComprensorio comprensorio, MNeighboor relatedTrack){
        // Returns an Intent rather than a fragment, and the caller must start it. The extras use
        // the same keys as the point detail fragment's Bundle, so both paths carry the same
        // values.
        Intent intent = new Intent(ctx, App.navigation.getPageActivity());
        intent.putExtra("base", item);
        intent.putExtra("cached", useLocal);
        intent.putExtra("comprensorio", comprensorio);
        intent.putExtra("relatedTrack", relatedTrack);
        return intent;
    }
    public PointDetailFragmentSkel forgePointDetailFragment(MBase item, boolean useLocal, MComprensorio comprensorio){
        // Delegates with a null relatedTrack, so the Bundle still holds the "relatedTrack" key,
        // mapped to null.
        return forgePointDetailFragment(item, useLocal, comprensorio, null);
    }
    public PointDetailFragmentSkel forgePointDetailFragment(MBase item, boolean useLocal, MComprensorio comprensorio, MNeighboor relatedTrack){
        PointDetailFragmentSkel frag = App.navigation.getPointDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("base", item);
        args.putBoolean("cached", useLocal);
        args.putSerializable("comprensorio", comprensorio);
        args.putSerializable("relatedTrack", relatedTrack);
        frag.setArguments(args);
        return frag;
    }
    public StaticPageFragmentSkel forgeCreditsFragment(){
        StaticPageFragmentSkel page = App.navigation.getPageFragment();
        Bundle args = new Bundle();
        // The fixed slug "credits" is the only argument. No cached flag or comprensorio is set for
        // this page.
        args.putString("page_slug", "credits");
        page.setArguments(args);
        return page;
    }

    public UserLoginFragmentSkel forgeUserLoginFragment(boolean inlineExit) {
        UserLoginFragmentSkel page = App.navigation.getUserLoginFragment();
        Bundle args = new Bundle();
        // inlineExit is passed through unchanged. The registration forge below builds an identical
        // Bundle and differs only in the fragment class.
        args.putBoolean("inline_exit", inlineExit);
        page.setArguments(args);
        return page;
    }

    public UserRegistrationFragmentSkel forgeUserRegistrationFragment(boolean inlineExit) {
        UserRegistrationFragmentSkel page = App.navigation.getUserRegistrationFragment();
        Bundle args = new Bundle();
        args.putBoolean("inline_exit", inlineExit);
        page.setArguments(args);
        return page;
    }

}
