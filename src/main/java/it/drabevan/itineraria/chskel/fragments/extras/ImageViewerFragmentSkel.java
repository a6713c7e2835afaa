/*
 * Shows one image full screen. It reads the address and the cache flag from the fragment arguments
 * once the view exists and hands them to GRUtils.imageLoadPlain.
 */
package it.drabevan.itineraria.chskel.fragments.extras;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import it.drabevan.itineraria.chskel.R;
import it.drabevan.itineraria.grlib.GRUtils;

/**
 * One full-screen image (e.g. the altitude profile). Arguments: "url" and "cached".
 */
public class ImageViewerFragmentSkel extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.imageviewer_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When cached is false the image comes from the network with memory and disk caching on.
        // When cached is true the bitmap is read from GRCache on the calling thread.
        GRUtils.imageLoadPlain(view.findViewById(R.id.imgMain),
                getArguments().getString("url"),
                getArguments().getBoolean("cached", false));
    }
}
