/*
 * Keeps the logged-in user's profile in memory and as JSON in SharedPreferences, along with a
 * random id created once per installation. initProfile must run first with non-null preferences,
 * since it loads the saved profile and sets shPrefs, which persistProfile writes to. login and
 * register check credentials by a blocking GRInterface RPC and save the valid profile;
 * refreshLocalProfile checks the saved credentials again in the background at most once an hour
 * and logs out when the server reports them invalid.
 */
package it.drabevan.itineraria.grlib;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import it.drabevan.itineraria.grlib.model.MyUser;

import java.util.UUID;

public class GRUser {

    private static final String SH_PREFS_KEY = "georouter_user";
    private static final String SH_PREFS_UID = "georouter_user_uid";

    private static SharedPreferences shPrefs;

    /**
     * 3,600,000 ms, one hour between credential checks.
     */
    private static long USER_CACHE_TIMEOUT = 3600000;
    /**
     * Starts at 0, so the first refresh with a saved profile always runs a check.
     */
    private static long userCheckTs = 0;

    private static MyUser CURRENT_PROFILE = null;
    private static String USER_UID = null;

    public static void initProfile(SharedPreferences sh) {
        shPrefs = sh;
        if (shPrefs != null) {
            if (shPrefs.contains(SH_PREFS_KEY)) {
                // A saved profile that does not come back valid is dropped from memory but stays
                // in preferences until the next persistProfile.
                CURRENT_PROFILE = MyUser.forgeFromJSON(shPrefs.getString(SH_PREFS_KEY, null));

                if (!CURRENT_PROFILE.isValid()) CURRENT_PROFILE = null;
            }
            else CURRENT_PROFILE = null;

            // Created only when no id is stored, so it stays the same across launches and logouts.
            if ((USER_UID = shPrefs.getString(SH_PREFS_UID, null)) == null) {
                USER_UID = UUID.randomUUID().toString();
                shPrefs.edit().putString(SH_PREFS_UID, USER_UID).apply();
            }
        }
        else CURRENT_PROFILE = null;

        refreshLocalProfile();
    }


    private static void persistProfile(MyUser userProfile) {
        if ((CURRENT_PROFILE = userProfile) != null) {
            shPrefs.edit().putString(SH_PREFS_KEY, CURRENT_PROFILE.toJsonPref()).apply();
        }
        else shPrefs.edit().remove(SH_PREFS_KEY).apply();
    }

    public static void refreshLocalProfile() {
        // With a check at time T, the next one is due once the clock passes T + 3,600,000.
        if (CURRENT_PROFILE != null && userCheckTs < (System.currentTimeMillis() - USER_CACHE_TIMEOUT)) {
            doRefreshLocalProfile();
        }
    }

    private static void doRefreshLocalProfile() {
        (new AsyncTask<Void, Void, MyUser>() {
            @Override
            protected MyUser doInBackground(Void... params) {
                // Reads CURRENT_PROFILE once on the worker thread: a logout may clear it before
                // this runs, and then nothing is checked.
                MyUser profile = CURRENT_PROFILE;
                return profile == null ? null : GRInterface.rpcCheckUser(profile.getUsername(), profile.getPassword());
            }

            // user null means the RPC gave no answer; a non-null invalid user means the server
            // rejected the saved credentials, which logs out.
            @Override
            protected void onPostExecute(MyUser user) {
                if (shPrefs != null) {
                    if (user != null) {
                        userCheckTs = System.currentTimeMillis();
                        if (user.isValid()) {
                            persistProfile(user);
                        } else {
                            logout();
                        }
                    }
                    else {
                        // After a failed call the check time moves forward only 720,000 ms (12
                        // minutes), so the next check is due 12 minutes after it would otherwise
                        // have been; from the initial 0 it stays due at once.
                        userCheckTs += USER_CACHE_TIMEOUT / 5;
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static boolean isLoggedIn() {
        return (CURRENT_PROFILE != null);
    }

    public static MyUser getUserProfile() {
        return CURRENT_PROFILE;
    }

    /**
     * Returns null on success, the server's error text for rejected credentials and "COMM" when no
     * answer came back.
     */
    public static String login(String username, String password) {
        MyUser user = GRInterface.rpcCheckUser(username, password);
        if (user != null) {
            if (!user.isValid()) return user.getError();
            else persistProfile(user);
        }
        else return "COMM";
        return null;
    }

    /**
     * The RPC takes email before firstname and lastname, an order unlike this method's own
     * parameters; a success also counts as a fresh check.
     */
    public static String register(String username, String password, String firstname, String lastname, String email) {
        MyUser user = GRInterface.rpcRegisterUser(username, password, email, firstname, lastname);
        if (user != null) {
            if (!user.isValid()) return user.getError();
            else {
                userCheckTs = System.currentTimeMillis();
                persistProfile(user);
            }
        }
        else return "COMM";
        return null;
    }

    /**
     * Clears the profile from memory and preferences; the stored id is kept.
     */
    public static void logout() {
        persistProfile(null);
    }

}
