/*
 * Shows a static content page that is read from the app's assets by the "page_slug" argument and
 * built from a JSON array of typed items. The first time, the page is loaded on a background task
 * while a progress bar covers the list, and setupView then inflates one view per recognised item
 * into a LinearLayout. The loaded page stays in a field, so a recreated view is rebuilt at once
 * without reading the assets again. Pausing cancels a running load, and onResume starts it again
 * when the progress bar shows the load did not finish.
 */
package it.drabevan.itineraria.chskel.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.android.midalib.graphics.ViewHelper;
import it.drabevan.android.midalib.helpers.HTMLTextViewHelpers;
import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.chskel.data.AppTheme;
import it.drabevan.itineraria.grlib.assets.AInterface;
import it.drabevan.itineraria.grlib.assets.AStaticPage;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticPageFragmentSkel extends Fragment {

    /**
     * Null until the asset load succeeds, and kept across view recreation so onActivityCreated can
     * skip loading.
     */
    protected AStaticPage page;
    /**
     * Non-null only while a load is running; onPostExecute and onPause both clear it, and onResume
     * uses that to decide whether to restart.
     */
    private AsyncTask<Void, Void, Boolean> asLd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rt = inflater.inflate(R.layout.page_fragment, container, false);

        ViewHelper.setProgressIndeterminateColor(rt.findViewById(R.id.prgBar), AppTheme.COLOR_ACCENT_R);

        return rt;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //display loading & start loader request
        if (page == null) {
            asLd = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    getView().findViewById(R.id.lvList).setVisibility(View.INVISIBLE);
                    getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // Any exception while reading or parsing the asset is logged and reported
                        // as a failed load instead of crashing the background thread.
                        page = AInterface.loadPageFromAssets(getActivity(), getArguments().getString("page_slug"));
                        return page != null;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    // Cleared before the view check, so onResume never sees a finished task as
                    // still running.
                    asLd = null;
                    // The view may already be gone if the fragment left the screen during the
                    // load, and then there is nothing to update.
                    if (getView() == null)
                        return;

                    if (aBoolean) {
                        setupView();
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
                    }
                    else {
                        // On failure the list stays hidden and only the toast is shown.
                        getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                        Toast.makeText(getActivity(), R.string.generic_load_error, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The executor runs the load in parallel with other AsyncTasks instead of waiting in
            // the serial default queue.
            asLd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
        else {
            setupView();
            getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
            getView().findViewById(R.id.lvList).setVisibility(View.VISIBLE);
        }
    }

    protected void setupView() {
        // Item views are appended to the existing children of lvList, in the same order as the
        // page's JSON items.
        LinearLayout v = (LinearLayout) getView().findViewById(R.id.lvList);
        LayoutInflater inflater =  LayoutInflater.from(getActivity());
        final JSONArray arr = page.getItems();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o;
            View itemView = null;
            // Entries that are not JSON objects, or whose "type" is missing or not one of the four
            // cases, give no view and are skipped. For example, a title object, a bare number and
            // a "video" object add only the title.
            if ((o = arr.optJSONObject(i)) != null) {
                switch (o.optString("type")) {
                    case "textmd":
                        itemView = setTextMDItemView(o, v, inflater);
                        break;
                    case "title":
                        itemView = setTitleItemView(o, v, inflater);
                        break;
                    case "image":
                        itemView = setImageItemView(o, v, inflater);
                        break;
                    case "button":
                        itemView = setButtonItemView(o, v, inflater);
                        break;
                }
            }
            if (itemView != null)
                v.addView(itemView);
        }
    }

    protected View setTitleItemView(JSONObject o, ViewGroup parent, LayoutInflater inf) {
        View v = inf.inflate(R.layout.page_item_title, parent, false);
        ((TextView) v.findViewById(R.id.txtTitle)).setText(o.optString("text"));
        ViewHelper.setTextFont(v.findViewById(R.id.txtTitle), AppTheme.fontBold);
        return v;
    }

    protected View setTextMDItemView(JSONObject o, ViewGroup parent, LayoutInflater inf) {
        View v = inf.inflate(R.layout.page_item_textmd, parent, false);
        ViewHelper.setTextColor(v.findViewById(R.id.txtText), R.color.quasinero);
        HTMLTextViewHelpers.initMarkdownTextView((TextView) v.findViewById(R.id.txtText), o.optString("textMD"), HTMLTextViewHelpers.defaultListener(getActivity(), null));
        ViewHelper.setTextFont(v.findViewById(R.id.txtText), AppTheme.fontStd);
        return v;
    }

    protected View setImageItemView(JSONObject o, ViewGroup parent, LayoutInflater inf) {
        View v = inf.inflate(R.layout.page_item_image, parent, false);
        ImageLoader.getInstance().displayImage("assets://pages/images/" + o.optString("image"), (ImageView) v.findViewById(R.id.imgMain));
        final String urlToCall = o.optString("url");
        // optString gives an empty string for a missing "url", so the image becomes tappable only
        // when the item names a link.
        if (urlToCall != null && !urlToCall.equals("")) {
            v.findViewById(R.id.imgMain).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IntentHelper.openWeb(getActivity(), urlToCall);
                }
            });
        }
        return v;
    }

    /**
     * The button's background is the theme accent, and its label and link come from the item's
     * "text" and "url" fields.
     */
    protected View setButtonItemView(JSONObject o, ViewGroup parent, LayoutInflater inf) {
        View v = inf.inflate(R.layout.page_item_button, parent, false);
        v.findViewById(R.id.btButton).setBackgroundResource(AppTheme.COLOR_ACCENT_R);
        ((Button) v.findViewById(R.id.btButton)).setText(o.optString("text"));
        ViewHelper.setTextFont(v.findViewById(R.id.btButton), AppTheme.fontBold);
        final String urlToCall = o.optString("url");
        // Unlike image items, the click listener is attached whatever the value of "url".
        v.findViewById(R.id.btButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentHelper.openWeb(getActivity(), urlToCall);
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onPause left the progress bar on: onActivityCreated loads the page
        // again, or shows it if the cancelled load had read it.
        if (asLd == null && getView().findViewById(R.id.prgBar).getVisibility() == View.VISIBLE)
            onActivityCreated(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // If cancelled, onPostExecute never runs and the progress bar stays visible, until
        // onResume.
        if (asLd != null) {
            asLd.cancel(true);
            // Clearing the field marks the load as not running, which is the condition onResume
            // checks before restarting it.
            asLd = null;
        }
    }
}
