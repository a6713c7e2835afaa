/*
 * Extends the tour summary with an A-to-B track, the tour's sub-tracks and image references.
 * parseJSON fills only the summary fields and images, with the description from rb_description_
 * plus lang. abTrack and tracks stay null until setAbTrack and setTracks are called, and toLite
 * drops them again.
 */
package it.drabevan.itineraria.grlib.model;

import it.drabevan.android.midalib.mapbox.MyLatLng;
import it.drabevan.itineraria.grlib.model.lites.MTourLite;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class MTour extends MTourLite implements Serializable
{
	public List<List<MyLatLng>> abTrack;
	public List<MTrack> tracks;
	
	public String[] images = {};

	public MTour(String pk, String slug, String name, String description, String category)
	{
		super(pk, slug, name, description, category);
		
		this.abTrack=null;
		this.tracks=null;
	}

	public MTourLite toLite()
	{
		return new MTourLite(pk, slug, name, description, category);
	}

	public static MTour parseJSON(String lang, String pk, JSONObject jo, String[] images) throws Exception
	{
		MTour x = new MTour(pk, jo.getString("slug"), jo.getString("name_"+lang), jo.getString("rb_description_"+lang), jo.optString("category", ""));

		x.images = images;
		
		return x;
	}

	public void setAbTrack(List<List<MyLatLng>> abTrack)
	{
		this.abTrack = abTrack;
	}

	public boolean hasAbTrack()
	{
		return abTrack!=null;
	}

	public void setTracks(List<MTrack> subTracks)
	{
		this.tracks = subTracks;

		// Sorts the caller's list in place by name, so tracks and the passed list share that
		// order; a null name makes compareTo throw, and the pair then counts as equal.
		Collections.sort(subTracks, new Comparator<MTrack>()
		{
			public int compare(MTrack t1, MTrack t2)
			{
				try
				{
					return t1.name.compareTo(t2.name);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return 0;
				}
			}
		});
	}
}
