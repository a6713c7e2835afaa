/*
 * The site's local network detail screen. customizeView is empty, so this class makes no change to
 * the base layout.
 */
package it.drabevan.itineraria.chskel.start;

import android.view.View;

import it.drabevan.itineraria.chskel.fragments.localnet.LocalNetDetailFragmentSkel;

public class SiteLocalNetDetailFragment extends LocalNetDetailFragmentSkel {

    @Override
    protected void customizeView(View lay) {
    }
}
