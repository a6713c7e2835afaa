/*
 * Builds the privacy address at construction time from the main domain and the current language. A
 * later language change therefore applies only to fragments created afterwards.
 */
package it.drabevan.itineraria.chskel.start;

import it.drabevan.itineraria.chskel.fragments.user.UserRegistrationFragmentSkel;
import it.drabevan.itineraria.grlib.GRInterface;

/**
 * Registration with the site's privacy page.
 */
public class SiteUserRegistrationFragment extends UserRegistrationFragmentSkel {

    public SiteUserRegistrationFragment() {
        PRIVACY_URL = GRInterface.getMainDomain() + GRInterface.getLanguage() + "/privacy/";
    }
}
