package it.drabevan.itineraria.chskel.start;

import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.data.NavigationHelper;

/**
 * The app the manifest starts: App with this site's screens.
 */
public class SiteApp extends App {

    @Override
    protected NavigationHelper initNavigation() {
        return new SiteNavigation();
    }
}
