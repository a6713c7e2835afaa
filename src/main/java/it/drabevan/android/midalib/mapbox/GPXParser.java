/*
 * Reads a GPX document into track segments and waypoints, using an XmlPullParser that descends
 * element by element. parse strips any byte-order mark and creates the parser, then parseGPX walks
 * the children of the root gpx element. Waypoints and track elements are handed to reader methods,
 * and every other element is consumed whole by skip. Each reader starts on its start tag and
 * returns with the parser on the matching end tag. Results accumulate in the two public lists, so
 * each further parse call on the same instance appends to them.
 */
package it.drabevan.android.midalib.mapbox;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GPXParser {

    public static final int INVALID_ELEVATION = -999;
    private static final String ns = null;

    /**
     * One inner list per trkseg; segments from all tracks are appended in document order, so track
     * boundaries are not kept.
     */
    public final List<List<MyLatLng>> trackPoints;
    public final List<Waypoint> wayPoints;

    public GPXParser () {
        trackPoints = new ArrayList<List<MyLatLng>>();
        wayPoints = new ArrayList<Waypoint>();
    }

    public void parse(InputStream file) throws XmlPullParserException, IOException {
        // The BOM wrapper removes a leading byte-order mark that would otherwise come before the
        // XML declaration and make the parser reject the input.
        BOMInputStream p = new BOMInputStream(file);
        parse(new InputStreamReader(p));
    }
    
    private void parse(Reader in) throws XmlPullParserException, IOException {
    	XmlPullParser parser;
    	
        try {
            parser = Xml.newPullParser();
            // With namespace processing off, elements are matched by their literal name, and
            // require can be passed a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in);
            parser.nextTag();
            parseGPX(parser);
        } finally {
            // The reader is closed even when parsing throws.
            in.close();
        }
    }

	private void parseGPX (XmlPullParser parser) throws XmlPullParserException, IOException {
	    // The first tag must be gpx, or require throws an XmlPullParserException.
	    parser.require(XmlPullParser.START_TAG, ns, "gpx");
	    
	    // The loop ends at the gpx end tag, because each nested element is fully consumed by a
	    // reader or by skip before the next iteration.
	    while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("wpt")) {
				this.wayPoints.add(readWaypoint(parser));
			}
			else if (name.equalsIgnoreCase("trk")) {
				this.trackPoints.addAll(readTrack(parser));
			}
			else {
				skip(parser);
			}
	    }
	}

	private static Waypoint readWaypoint (XmlPullParser parser) throws XmlPullParserException, IOException {
	    Waypoint wp = new Waypoint();

	    parser.require(XmlPullParser.START_TAG, ns, "wpt");

	    // lat and lon attributes are mandatory: a missing one passes null to parseDouble, which
	    // throws. Elevation starts as INVALID_ELEVATION until an ele child is read.
	    wp.point = new MyLatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
	    		Double.parseDouble(parser.getAttributeValue(null, "lon")),
	    		INVALID_ELEVATION);
    
	    while (parser.next() != XmlPullParser.END_TAG) {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		    }
		
		    String name = parser.getName();
		    if (name.equalsIgnoreCase("ele")) {
		    	// Elevation is truncated toward zero, so 123.9 becomes 123. Text that does not
		    	// parse as a number throws NumberFormatException.
		    	wp.point = new MyLatLng(wp.point.getLatitude(), wp.point.getLongitude(), 
		    			(int) Double.parseDouble(readText(parser)));
		    }
		    else if (name.equalsIgnoreCase("name")) {
		    	wp.description = readText(parser);
		    }
		    else {
		            skip(parser);
		    }
	    }
	
	    return wp;
	}

	private static List<List<MyLatLng>> readTrack (XmlPullParser parser) throws XmlPullParserException, IOException {
	    List<List<MyLatLng>> track = new ArrayList<List<MyLatLng>>();
	
	    parser.require(XmlPullParser.START_TAG, ns, "trk");
	    while (parser.next() != XmlPullParser.END_TAG) {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		    }
		    String name = parser.getName();
		    if (name.equalsIgnoreCase("trkseg")) {
		    	track.add(readTrackSeg(parser));
		    }
		    else {
		        skip(parser);
		    }
	    }
	
		return track;
	}

	private static List<MyLatLng> readTrackSeg (XmlPullParser parser) throws XmlPullParserException, IOException {
	    List<MyLatLng> points = new ArrayList<MyLatLng>();
	
	    parser.require(XmlPullParser.START_TAG, ns, "trkseg");
	    while (parser.next() != XmlPullParser.END_TAG) {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		    }
		    String name = parser.getName();
		    if (name.equalsIgnoreCase("trkpt")) {
		        points.add(readTrackPoint(parser));
		    }
		    else {
		            skip(parser);
		    }
	    }
	    
		return points;
	}

	private static MyLatLng readTrackPoint (XmlPullParser parser) throws IOException, XmlPullParserException {
	    parser.require(XmlPullParser.START_TAG, ns, "trkpt");
	    
	    MyLatLng pt = new MyLatLng(Double.parseDouble(parser.getAttributeValue(null, "lat")),
	    		Double.parseDouble(parser.getAttributeValue(null, "lon")),
				INVALID_ELEVATION);
    
	    while (parser.next() != XmlPullParser.END_TAG) {
		    if (parser.getEventType() != XmlPullParser.START_TAG) {
		        continue;
		    }

		    String name = parser.getName();
		    if (name.equalsIgnoreCase("ele")) {
		    	// MyLatLng is rebuilt rather than updated, keeping the coordinates and replacing
		    	// only the elevation.
		    	pt = new MyLatLng(pt.getLatitude(), pt.getLongitude(),
					    readTrackPointEle(parser));
		    }
		    else {
		        skip(parser);
		    }
	    }
	    
	    return pt;
	}

	private static int readTrackPointEle (XmlPullParser parser) throws XmlPullParserException, IOException {
	    parser.require(XmlPullParser.START_TAG, ns, "ele");
	    return (int) Double.parseDouble(readText(parser));
	}

	/**
	 * When the element has text, nextTag moves onto its end tag so the caller's loop continues
	 * correctly. An empty element returns "", which makes parseDouble throw.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	            result = parser.getText();
	            parser.nextTag();
	    }
	    return result;
	}

	/**
	 * Counts depth to consume an element with all of its descendants. For <a><b/></a>: the start
	 * gives depth 1, <b> gives 2, </b> gives 1 and </a> gives 0. The parser is left on the
	 * element's own end tag.
	 */
	private static void skip (XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	    	throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
		    switch (parser.next()) {
		    case XmlPullParser.END_TAG:
		            depth--;
		            break;
		    case XmlPullParser.START_TAG:
		            depth++;
		            break;
		    }
	    }
	}

	/**
	 * A null input gives an empty list rather than null.
	 */
	public static List<MyLatLng> mergeTracks(List<List<MyLatLng>> lines) {
		List<MyLatLng> mergedSegments = new ArrayList<>();
		if (lines != null) {
			for (List<MyLatLng> segment:lines) {
				mergedSegments.addAll(segment);
			}
		}
		return mergedSegments;
	}


	public static class Waypoint implements Serializable {
		private static final long serialVersionUID = -7164011927267467795L;
		public String description;
		public MyLatLng point;
	}

}
