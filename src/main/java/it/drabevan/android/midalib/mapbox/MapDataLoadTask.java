/*
 * Runs one map-data load for a MapViewHelper off the main thread. The progress indicator is shown
 * first, the callback's loadMapData runs in the background, and the result is drawn. Afterwards
 * the camera may be moved and progress hidden.
 */
package it.drabevan.android.midalib.mapbox;

import android.os.AsyncTask;

class MapDataLoadTask extends AsyncTask<Void, Void, MapData> {

    final MapViewHelper helper;
    final boolean moveCamera;

    MapDataLoadTask(MapViewHelper helper, boolean moveCamera) {
        this.helper = helper;
        this.moveCamera = moveCamera;
    }

    @Override
    protected void onPreExecute() {
        helper.callback.toggleProgress(true);
    }

    @Override
    protected MapData doInBackground(Void... params) {
        try {
            // Any exception is printed and becomes a null result, which processToMap stores as
            // lastData while leaving the drawn annotations in place.
            return helper.callback.loadMapData(helper);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        helper.callback.toggleProgress(false);
    }


    @Override
    protected void onPostExecute(MapData data) {
        if (helper.mapView == null || helper.realMap == null) {
            return;
        }
        helper.processToMap(data);
        helper.asMap = null;
        // The camera moves only if moveCamera was asked for and postLoad returns false; without a
        // data area it centres on the user.
        if (!helper.callback.postLoad(helper) && moveCamera) {
            if (helper.lastData == null || helper.lastData.area() == null) {
                helper.centerUser();
            } else {
                helper.centerContent();
            }
        }
        helper.callback.toggleProgress(false);
    }

}
