/*
 * Shows a web page in a WebView that fills the fragment, loading the URL passed under "url" by
 * forgeFragment. Links containing youtube.com and mailto:/tel: links go to external apps instead
 * of the WebView. The host activity calls onBackPressed to move back through page history before
 * leaving the screen.
 */
package it.drabevan.itineraria.chskel.fragments.extras;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import it.drabevan.android.midalib.helpers.IntentHelper;

public class WebBrowserFragmentSkel extends Fragment {

    public static Fragment forgeFragment(String url){
        Fragment f = new WebBrowserFragmentSkel();

        Bundle args = new Bundle();
        args.putString("url", url);
        f.setArguments(args);

        return f;
    }

    // YouTube, mailto: and tel: links are handed to external apps
    private WebViewClient webClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches youtube.com anywhere in the URL, including query strings.
            if(url.contains("youtube.com"))
                IntentHelper.openWeb(getActivity(), url);
            else if(url.startsWith("mailto:"))
                getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            else if(url.startsWith("tel:"))
                getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            else
                return super.shouldOverrideUrlLoading(view, url);

            return true;
        }
    };
    private WebChromeClient chromeClient = new WebChromeClient() {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView wv = new WebView(getContext());
        wv.setWebViewClient(this.webClient);
        wv.setWebChromeClient(this.chromeClient);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        return wv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((WebView)this.getView()).loadUrl(getArguments().getString("url"));
    }

    /**
     * This is not a framework override; it returns false when there is no history left, so the
     * caller can handle back itself.
     */
    public boolean onBackPressed(){
        WebView w = (WebView)this.getView();
        if(w.canGoBack()){
            w.goBack();
            return true;
        }
        else
            return false;
    }
}
