package it.drabevan.itineraria.grlib.model;

import java.io.Serializable;

/**
 * A resource near another one, with its distance from it and from the related track's line.
 */
public class MNeighboor implements Serializable {

    public final MBase content;
    public final double distanceFromRelated;
    public final double distanceFromTrack;

    public MNeighboor(MBase content, double distanceFromRelated, double distanceFromTrack) {
        this.content = content;
        this.distanceFromRelated = distanceFromRelated;
        this.distanceFromTrack = distanceFromTrack;
    }
}
