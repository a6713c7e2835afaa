/*
 * Holds an accommodation point of interest and builds it from one JSON record. parseJSON reads the
 * WKT geometry for the location and the slug, name and description, the last two with a language
 * suffix. It then fills the accommodation fields and the inherited address and contact fields.
 * optNotNullString serves parseJSON for fields the record may hold as JSON null.
 */
package it.drabevan.itineraria.grlib.model;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import it.drabevan.android.midalib.mapbox.MyLatLng;

import java.io.Serializable;

import org.json.JSONObject;

public class MAccomodation extends MPOI implements Serializable
{
	private static final long serialVersionUID = -2272933430154713972L;

	public String how_to_arrive;
	public String opening;
	public String services_list;
	public String notes;
	public String acc_type;

	public String phone2;
	public String height;
	public String price_category;

	public MAccomodation(String pk, String slug, String name, String description, MCategory category, MyLatLng point)
	{
		super(pk, slug, name, description, category, point);
	}

	/**
	 * Returns fallback when key is missing or holds JSON null, which optString hands back as the
	 * text "null"; for example phone: null yields "" rather than "null".
	 */
	public static String optNotNullString(JSONObject jo, String key, String fallback)
	{
		String x = jo.optString(key, fallback);

		if ("null".equals(x))
		return fallback;
		
		return x;
	}
	
	public static MAccomodation parseJSON(String lang, String pk, MCategory category, JSONObject jo, String[] images) throws Exception
	{
		// A missing or malformed geom throws here, and a missing slug, name or description throws
		// below; for lang "it" the keys read are name_it and description_it.
		Geometry g = new WKTReader().read(jo.getString("geom"));

		// The point comes from the geometry's first coordinate, y passed before x, since
		// geographic WKT stores longitude as x and latitude as y.
		MAccomodation x = new MAccomodation
				(
					pk,
					jo.getString("slug"),
					jo.getString("name_"+lang),
					jo.getString("description_"+lang),
					category,
					new MyLatLng(g.getCoordinate().y, g.getCoordinate().x)
				);

		x.how_to_arrive    = jo.optString("how_to_arrive_"+lang, "");
		x.opening          = jo.optString("opening_"+lang, "");
		x.services_list    = jo.optString("services_"+lang, "");
		x.notes            = jo.optString("notes_"+lang, "");
		x.acc_type         = jo.optString("accomodation_type_"+lang, "");

		x.address_street   = jo.optString("address_street", "");
		x.address_city     = jo.optString("address_city", "");
		x.address_country  = jo.optString("address_country", "");
		x.address_region   = jo.optString("address_region", "");
		x.address_zip      = jo.optString("address_zip", "");

		x.phone    = optNotNullString(jo, "phone", "");
		x.phone2   = optNotNullString(jo, "phone2", "");
		x.email    = optNotNullString(jo, "email", "");
		x.website  = optNotNullString(jo, "website", "");

		x.mediaurl = optNotNullString(jo, "media_url", "");

		x.height   = optNotNullString(jo, "height", "");
		x.price_category  = optNotNullString(jo, "price_category", "");

		x.images   = images;
		
		return x;
	}
}
