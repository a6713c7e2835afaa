package it.drabevan.itineraria.grlib.assets;

import android.app.Activity;

import it.drabevan.android.midalib.helpers.InitHelpers;

import org.json.JSONObject;

/**
 * Reads the pages shipped in the assets, under pages/{slug}.json.
 */
public class AInterface {

    public static AStaticPage loadPageFromAssets(Activity act, String slug) throws Exception {
        return new AStaticPage(new JSONObject(InitHelpers.readFilefromAsset(act.getAssets(), "pages/" + slug + ".json")));
    }
}
