/*
 * Chooses this site's fragment classes for the home, local network detail and registration
 * screens, and returns a new instance on each call. All other screens stay as NavigationHelper
 * defines them.
 */
package it.drabevan.itineraria.chskel.start;

import it.drabevan.itineraria.chskel.data.NavigationHelper;
import it.drabevan.itineraria.chskel.fragments.HomeFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetDetailFragmentSkel;
import it.drabevan.itineraria.chskel.fragments.user.UserRegistrationFragmentSkel;

public class SiteNavigation extends NavigationHelper {

    @Override
    public HomeFragmentSkel getHomeFragment() {
        return new SiteHomeFragment();
    }

    @Override
    public LocalNetDetailFragmentSkel getLocalNetDetailFragment() {
        return new SiteLocalNetDetailFragment();
    }

    @Override
    protected UserRegistrationFragmentSkel getUserRegistrationFragment() {
        return new SiteUserRegistrationFragment();
    }
}
