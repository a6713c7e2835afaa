package it.drabevan.android.midalib.helpers;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Swaps the fragment shown in the activity's placeholder container.
 */
public class FragmentHelpers {

    public static final int FRAGMENT_PLACEHOLDER = it.drabevan.android.midalib.R.id.fragmentPlaceholder;

    /**
     * Puts the fragment in place of the one shown now. With screens on the back stack, the top
     * entry is popped and the fragment pushed in its place, so going back leaves none behind.
     */
    public static void changeFragment(FragmentManager fm, Fragment fragment) {
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
            changeFragmentWithBack(fm, fragment);
        } else
            fm.beginTransaction()
                    .replace(FRAGMENT_PLACEHOLDER, fragment)
                    .commit();
    }

    /**
     * Like changeFragment, but the transaction goes on the back stack, so back returns to the
     * previous fragment.
     */
    public static void changeFragmentWithBack(FragmentManager fm, Fragment fragment) {
        fm.beginTransaction()
                .replace(FRAGMENT_PLACEHOLDER, fragment)
                .addToBackStack(null)
                .commit();
    }

    public static void popBackStack(FragmentManager fm) {
        fm.popBackStack();
    }
}
