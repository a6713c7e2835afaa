package it.drabevan.itineraria.grlib.model;

import it.drabevan.itineraria.grlib.GRUtils;

import java.io.Serializable;

public class MComprensorio implements Serializable
{
	public final String pk;
	public final String name;
	public final String image;
	public final String description;
	public final String baseUrl;

	public boolean hasMap;
	public boolean hasRoutes;
	public boolean hasTours;
	public boolean hasSAs;
	public boolean hasPOIs;

	public MComprensorio(String pk, String name, String image, String description, String baseUrl)
	{
		this.pk=pk;
		this.name=name;
		this.image=image;
		this.description=description;
		this.baseUrl=baseUrl;

		// Every feature counts as present until setFeatures reports real counts.
		hasMap = hasRoutes = hasTours = hasSAs = hasPOIs = true;
	}
	
	/**
	 * A feature is on when any of its counts is above zero; zero or negative counts turn it off.
	 * Maps use trackCount or staticTrackCount, and routes use routeCount or staticRouteCount.
	 */
	public void setFeatures(int tourCount, int trackCount, int staticTrackCount, int routeCount, int staticRouteCount, int saCount, int poiCount)
	{
		hasMap  = trackCount > 0 || staticTrackCount > 0;
		hasSAs  = saCount > 0;
		hasPOIs = poiCount > 0;

		hasTours  = tourCount > 0;
		hasRoutes = routeCount > 0 || staticRouteCount > 0;
	}

	public String url()
	{
		return GRUtils.fromBaseURLToFullURL(baseUrl);
	}

	public String getInfoUrl(String lang)
	{
		return GRUtils.getDefaultInfoURL(lang, baseUrl, url());
	}
}
