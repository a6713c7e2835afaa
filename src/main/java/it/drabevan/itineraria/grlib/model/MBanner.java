package it.drabevan.itineraria.grlib.model;

import androidx.core.util.Pair;

/**
 * A home banner: the photo's image, and its title as the link it opens.
 */
public class MBanner {

    public final String image;
    public final String targetUrl;

    public MBanner(Pair<String, String> imageUrlAndTitle) {
        this.image = imageUrlAndTitle.first;
        this.targetUrl = imageUrlAndTitle.second;
    }
}
