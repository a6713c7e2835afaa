/*
 * Describes a category of a resource type, identified by pk, name and slug, and carries the icon
 * reference that getIcon turns into a square bitmap. parseJSON builds one from a JSON record,
 * taking pk from id_real, while the second constructor makes a placeholder with empty texts.
 */
package it.drabevan.itineraria.grlib.model;

import android.content.Context;
import android.graphics.Bitmap;

import it.drabevan.android.midalib.graphics.ImageHelper;
import it.drabevan.itineraria.grlib.GRInterface;
import it.drabevan.itineraria.grlib.GRUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class MCategory implements Serializable
{
	private static final long serialVersionUID = 1338573440500499700L;

	public final GRInterface.GRResourceType resourceType;

	public final String pk;
	public final String name;
	public final String slug;
	public final String icon;

	/**
	 * Not serialized, so a deserialized category loads its icon again on the next getIcon call.
	 */
	private transient Bitmap bIcon = null;	
	
	/**
	 * The first successful load fixes the cached bitmap, so later calls return it whatever size or
	 * beenThere they pass; a failed load leaves the cache null and is retried on the next call.
	 */
	public Bitmap getIcon(int size, boolean beenThere, Context c)
	{
		if (bIcon == null)
		{
			Bitmap b = GRUtils.rawImageLoad(c, icon, beenThere);

			bIcon = b != null ? ImageHelper.getResizedBitmap(b, size, size) : null;
		}

		return bIcon;
	}
	
	public MCategory(GRInterface.GRResourceType resourceType, String pk, String name, String slug, String icon)
	{
		this.resourceType = resourceType;

		this.pk    = pk;
		this.name  = name;
		this.slug  = slug;
		this.icon  = icon;
	}

	public MCategory(GRInterface.GRResourceType resourceType, String icon) // placeholder
	{
		this.resourceType = resourceType;

		this.pk    = "";
		this.name  = "";
		this.slug  = "";
		this.icon  = icon;
	}
	
	public static MCategory parseJSON(GRInterface.GRResourceType resType, JSONObject jo, String icon) throws Exception
	{
		return new MCategory(resType, jo.getString("id_real"), jo.getString("name"), jo.getString("slug"), icon);
	}
}
