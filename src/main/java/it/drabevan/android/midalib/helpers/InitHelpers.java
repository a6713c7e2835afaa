/*
 * Builds app-specific directory paths under external storage, creates them on demand, and reads
 * text assets into a string. The cache path is built from the data path, and each init method
 * creates its directory together with any missing parents.
 */
package it.drabevan.android.midalib.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class InitHelpers {
    public static void initEXTDATAPATH(Context mC) {
        File logD = new File(getEXTDATAPATH(mC));
        logD.mkdirs();
    }

    public static String getEXTDATAPATH(Context mC){
        // Joins the parts as plain strings, giving "<external root>/Android/data/<package>/". The
        // path always ends in a slash, so callers can append names directly.
        return Environment.getExternalStorageDirectory()+"/Android/data/"+mC.getPackageName()+"/";
    }

    public static void initCACHEDATAPATH(Context mC) {
        File logD = new File(getCACHEDATAPATH(mC));
        // mkdirs returns false both on failure and when the directory already exists. The result
        // is ignored here, so callers get no error signal.
        logD.mkdirs();
    }

    public static String getCACHEDATAPATH(Context mC){
        return getEXTDATAPATH(mC)+"cache/";
    }

    /**
     * Lines are joined without separators because readLine strips line endings, so "a\nb" becomes
     * "ab". A read error yields an empty string, and the reader is closed in finally either way.
     */
    public static String readFilefromAsset(AssetManager mgr, String path) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        try{
            in = new BufferedReader(new InputStreamReader(mgr.open(path)));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
        } catch ( IOException e ) {
            e.printStackTrace();
            // discard partially read content on error
            buf = new StringBuilder();
        } finally {
            try {
                if (in != null){
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buf.toString();
    }
}
