package it.drabevan.itineraria.grlib.assets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page shipped in the assets: {"items": [{"type": "title" | "textmd" | "image" | "button", ...}]}.
 */
public class AStaticPage {

    private final JSONArray items;

    public AStaticPage(JSONObject page) {
        this.items = page.optJSONArray("items");
    }

    public JSONArray getItems() {
        return items;
    }
}
