/*
 * Supplies HomeFragmentSkel with this site's home layout: an ordered list of buttons, each given a
 * target, a side and a size, plus one extra button identified by a string id instead of a target.
 * drawExtra fills in that button's label and icon, and handleExtra opens its screen. Both act only
 * when given the credits id, so any other extra id is ignored.
 */
package it.drabevan.itineraria.chskel.start;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.drabevan.android.midalib.helpers.FragmentHelpers;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.App;
import it.drabevan.itineraria.chskel.fragments.HomeFragmentSkel;

/**
 * Every section of the app, and the credits page as the one extra button.
 */
public class SiteHomeFragment extends HomeFragmentSkel {

    private static final String EXTRA_CREDITS = "credits";

    @Override
    protected HomeButtonStruct[] homeLayoutConfig() {
        // The list order is the order of the buttons. Sides alternate left and right, and sizes
        // shrink from large to small down the list. The last entry carries EXTRA_CREDITS, the id
        // that drawExtra and handleExtra check for.
        return new HomeButtonStruct[]{
                new HomeButtonStruct(HomeButtonTarget.MAP, HomeButtonSide.LEFT, HomeButtonSize.LARGE),
                new HomeButtonStruct(HomeButtonTarget.ROUTE, HomeButtonSide.RIGHT, HomeButtonSize.LARGE),
                new HomeButtonStruct(HomeButtonTarget.TOUR, HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.LOCALNETS, HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.POI, HomeButtonSide.LEFT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.SA, HomeButtonSide.RIGHT, HomeButtonSize.MED),
                new HomeButtonStruct(HomeButtonTarget.SEARCH, HomeButtonSide.LEFT, HomeButtonSize.SMALL),
                new HomeButtonStruct(HomeButtonTarget.ACCOUNT, HomeButtonSide.RIGHT, HomeButtonSize.SMALL),
                new HomeButtonStruct(HomeButtonTarget.INFO, HomeButtonSide.LEFT, HomeButtonSize.SMALL),
                new HomeButtonStruct(EXTRA_CREDITS, HomeButtonSide.RIGHT, HomeButtonSize.SMALL),
        };
    }

    @Override
    protected void drawExtra(String pExtraId, View pView) {
        if (EXTRA_CREDITS.equals(pExtraId)) {
            ((TextView) pView.findViewById(R.id.txtLabel)).setText(R.string.credits_home_lbl);
            ((ImageView) pView.findViewById(R.id.imgIcon)).setImageResource(R.drawable.ic_credits);
        }
    }

    @Override
    protected void handleExtra(String pExtraId) {
        // The credits fragment comes from App.navigation, so the site's NavigationHelper decides
        // which class is shown.
        if (EXTRA_CREDITS.equals(pExtraId))
            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), App.navigation.forgeCreditsFragment());
    }
}
