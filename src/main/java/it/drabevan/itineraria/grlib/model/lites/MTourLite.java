/*
 * Immutable summary of a tour in five text fields, all set once by the constructor; being
 * Serializable, it can be written out with standard Java serialization.
 */
package it.drabevan.itineraria.grlib.model.lites;

import java.io.Serializable;

/**
 * The summary fields of a tour, as stored for offline use.
 */
public class MTourLite implements Serializable {

    public final String pk;
    public final String slug;
    public final String name;
    public final String description;
    public final String category;

    public MTourLite(String pk, String slug, String name, String description, String category) {
        this.pk = pk;
        this.slug = slug;
        this.name = name;
        this.description = description;
        this.category = category;
    }
}
