/*
 * Category labels used to filter tours and routes by travel mode; tour filters are single strings,
 * route filters are arrays checked by isInFilter.
 */
package it.drabevan.itineraria.grlib;

public class GRConfig {

    public static String TOUR_BIKE_CAT_FILTER = "By bike";
    public static String TOUR_FOOT_CAT_FILTER = "By foot";
    public static String TOUR_HORSE_CAT_FILTER = "On horseback";

    public static String[] ROUTE_BIKE_CAT_FILTER = { "bici" };
    public static String[] ROUTE_FOOT_CAT_FILTER = { "piedi" };
    public static String[] ROUTE_HORSE_CAT_FILTER = { "cavallo" };

    /**
     * Case-sensitive exact match against each entry; an empty array gives false.
     */
    public static boolean isInFilter(String[] filter, String label) {
        for (String catLabel : filter) {
            if (catLabel.equals(label)) {
                return true;
            }
        }
        return false;
    }

}
