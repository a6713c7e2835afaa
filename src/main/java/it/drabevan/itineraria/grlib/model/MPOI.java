/*
 * Holds a point of interest with a description, a fixed location, an address, contact details, a
 * media URL and image references. parseJSON builds one from a JSON record carrying a WKT geom, a
 * slug and a language-suffixed name and description, then fills the optional fields with "" where
 * absent.
 */
package it.drabevan.itineraria.grlib.model;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;

import org.json.JSONObject;

public class MPOI extends MBase implements Serializable
{
	private static final long serialVersionUID = 8391430934524568301L;
	
	public final String description;
	public final MyLatLng point;

	public String address_city;
	public String address_street;
	public String address_zip;
	public String address_country;
	public String address_region;

	public String phone;
	public String email;
	public String website;

	public String mediaurl;
	
	public String[] images;

	public MPOI(String pk, String slug, String name, String description, MCategory category, MyLatLng point )
	{
		super(pk, slug, name, category, point);

		this.description=description;
		
		this.point=point;
	}

	public static MPOI parseJSON(String lang, String pk, MCategory category, JSONObject jo, String[] images) throws Exception
	{
		// The location is the geometry's first coordinate, y passed before x; a missing or
		// malformed geom, or a missing slug, name or description, throws out of parseJSON.
		Geometry g = new WKTReader().read(jo.getString("geom"));

		MPOI x = new MPOI
		(
				pk,
				jo.getString("slug"),
				jo.getString("name_"+lang),
				jo.getString("description_"+lang),
				category,
				new MyLatLng(g.getCoordinate().y, g.getCoordinate().x)
		);

		x.address_street   = jo.optString("address_street", "");
		x.address_city     = jo.optString("address_city", "");
		x.address_country  = jo.optString("address_country", "");
		x.address_region   = jo.optString("address_region", "");
		x.address_zip      = jo.optString("address_zip", "");

		x.phone    = jo.optString("phone", "");
		x.email    = jo.optString("email", "");
		x.website  = jo.optString("website", "");

		// optString returns a JSON null as the text "null", so phone, email, website and media_url
		// are reset to "" when they hold it.
		if ("null".equals(x.phone))
			x.phone = "";

		if ("null".equals(x.email))
			x.email = "";

		if ("null".equals(x.website))
			x.website = "";

		x.mediaurl = jo.optString("media_url", "");

		if ("null".equals(x.mediaurl))
			x.mediaurl = "";

		x.images = images;
		
		return x;
	}
}
