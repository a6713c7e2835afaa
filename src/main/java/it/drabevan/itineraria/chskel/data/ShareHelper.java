/*
 * Builds public web links to resources and opens the platform share flow with them. Each
 * getShareURL starts from the comprensorio's url, or the main domain when none is given, then adds
 * the current language and a resource path chosen by the item's type. launchShare hands a subject
 * and text to IntentHelper and starts the resulting intent.
 */
package it.drabevan.itineraria.chskel.data;

import android.app.Activity;
import android.content.Intent;

import it.drabevan.android.midalib.helpers.IntentHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.model.MAccomodation;
import it.drabevan.itineraria.grlib.model.MBase;
import it.drabevan.itineraria.grlib.model.MComprensorio;
import it.drabevan.itineraria.grlib.model.MPOI;
import it.drabevan.itineraria.grlib.model.MTour;
import it.drabevan.itineraria.grlib.model.MTrack;

public class ShareHelper {

    public static void launchShare(Activity act, String subject, String target){
        // A null target, such as a null result from getShareURL, makes the call do nothing. A null
        // intent is also skipped, so startActivity is never given null.
        if(target != null) {
            Intent intent = IntentHelper.launchShare(act, subject, target, null);
            if (intent != null)
                act.startActivity(intent);
        }
    }

    public static String getShareURL(MBase item, MComprensorio comprensorio){
        //http://<host>/<lang>/resource/<type>/<slug or pk>
        String shareURL = ((comprensorio==null)?GRInterface.getMainDomain():comprensorio.url()) //http://host/
                + GRInterface.getLanguage() + "/";
        // The checks run in order and the first match wins. Accommodations use pk while the other
        // types use slug, so an accommodation with pk 42 ends in "resource/accomodation/42".
        if(item instanceof MAccomodation){
            return shareURL + "resource/accomodation/" + item.pk;
        }
        if(item instanceof MPOI){
            return shareURL + "resource/poi/" + item.slug;
        }
        // A track with a null category, or with a resource type other than STATICTRACK or TRACK,
        // falls through to null, as does any other MBase subtype.
        if(item instanceof MTrack)
            if(item.category != null){
                if(item.category.resourceType == GRInterface.GRResourceType.STATICTRACK ){
                    return shareURL + "resource/statictrack/" + item.slug;
                }
                if(item.category.resourceType == GRInterface.GRResourceType.TRACK){
                    return shareURL + "resource/track/" + item.slug;
                }
            }
        return null;
    }
    /**
     * Overloads are picked by static type, so a tour held in an MBase variable reaches the
     * overload above instead of this one. item must be non-null here because its slug is read
     * without a check.
     */
    public static String getShareURL(MTour item, MComprensorio comprensorio){
		/*
		 * Url format:
		 * 	 http://<host>/<lang>/resource/tour/<slug>
		 */
        String shareURL = ((comprensorio==null)?GRInterface.getMainDomain():comprensorio.url()) //http://host/
                + GRInterface.getLanguage() + "/"
                + "resource/tour/" + item.slug;
        return shareURL;
    }
}
