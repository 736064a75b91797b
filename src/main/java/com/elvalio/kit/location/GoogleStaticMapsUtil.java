package com.elvalio.kit.location;

import android.location.Location;

import java.util.ArrayList;

public class GoogleStaticMapsUtil {

    public static final String GOOGLE_STATIC_MAPS_URL = "https://maps.googleapis.com/maps/api/staticmap";

    // A simple start. The built path query is not used yet; a fixed sample map URL is returned.
    public static String getStaticMapWithPath(ArrayList<Location> lineValues) {

        StringBuilder result = new StringBuilder();

        // "%7C" is the URL-encoded "|" that separates path style fields and points.
        String semi2 = "%7C";

        // line format
        String line_color = "color:0xff0000ff";
        String line_weight = "weight:3";

        // the URL
        result.append("?path=");
        result.append(line_color);
        result.append(semi2);
        result.append(line_weight);

        // To start, just loop through all points and append.
        for (Location loc : lineValues) {
            result.append(semi2);
            // Each point is written as "lat,lng" using Java's default double formatting.
            result.append(String.format("%s,%s", loc.getLatitude() + "", loc.getLongitude() + ""));
        }

        result.append("&size=150x150");

        String line = GOOGLE_STATIC_MAPS_URL + "?path=color:0xff0000ff%7Cweight:5%7C40.737102,-73.990318%7C40.749825,-73.987963%7C40.752946,-73.987384%7C40.755823,-73.986397&size=512x512";

        return line;
    }



}
