/*
 * Static helpers that turn a workout type, a chart zone or a fixed UI role into a packed ARGB int
 * from android.graphics.Color. Lookups use switch tables with a fallback color. The fixed getters
 * return constant opaque colors built with Color.rgb. No state is shared between calls.
 */
package com.elvalio.kit.util;

import android.graphics.Color;

public class ColorUtil {

	/**
	 * Only the alpha channel is scaled and rounded; red, green and blue are copied. An opaque
	 * color (255) with factor 0.5 gives 127.5, which rounds to 128. A factor from 0 to 1 keeps
	 * alpha within 0..255.
	 */
	public static int adjustAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}


	/**
	 * Each listed type has a pale variant and a saturated variant, chosen by light. Any other
	 * value falls to a neutral gray that ignores light, and that includes a sum of two listed
	 * types such as 3.
	 */
	public static int getColorForWorkoutType(int workoutType, boolean light) {
		int color;

		switch (workoutType) {

		case 2:
			color = (light) ? Color.rgb(161, 229, 197) : Color.rgb(0, 184, 98);
			break;

		case 256:
			color = (light) ? Color.rgb(161, 229, 225) : Color.rgb(0, 168, 157);
			break;

		case 512:
			color = (light) ? Color.rgb(229, 207, 161) : Color.rgb(252, 181, 38);
			break;

		case 128:
			color = (light) ? Color.rgb(161, 179, 229) : Color.rgb(32, 78, 203);
			break;

		case 1024:
			color = (light) ? Color.rgb(229, 187, 161) : Color.rgb(255, 110, 20);
			break;

		case 1:
			color = (light) ? Color.rgb(229, 161, 164) : Color.rgb(168, 29, 36);
			break;

		default:
			color = Color.rgb(150, 150, 150);
			break;
		}

		return color;
	}

	/**
	 * Zones -1 through 5 each get a distinct fill; any other zone value returns white.
	 */
	public static int getChartZoneFillColor(int zone) {

		int color;

		switch (zone) {
			case -1:
				color = Color.rgb(84, 119, 206);
				break;
			case 0:
				color = Color.rgb(76, 152, 200);
				break;
			case 1:
				color = Color.rgb(0, 169, 157);
				break;
			case 2:
				color = Color.rgb(0, 176, 95);
				break;
			case 3:
				color = Color.rgb(254, 181, 25);
				break;
			case 4:
				color = Color.rgb(255, 95, 25);
				break;
			case 5:
				color = Color.rgb(200, 45, 51);
				break;
			default:
				color = Color.WHITE;
				break;
		}

		return color;
	}

	/**
	 * Each label color is a darker shade near the hue of the matching fill. Zones -1 and 0 share
	 * one label color, and unknown zones get white.
	 */
	public static int getChartZoneLabelColor(int zone) {

		int color;

		switch (zone) {
			case -1:
				color = Color.rgb(32, 69, 91);
				break;
			case 0:
				color = Color.rgb(32, 69, 91);
				break;
			case 1:
				color = Color.rgb(1, 88, 82);
				break;
			case 2:
				color = Color.rgb(0, 96, 52);
				break;
			case 3:
				color = Color.rgb(106, 72, 3);
				break;
			case 4:
				color = Color.rgb(124, 38, 3);
				break;
			case 5:
				color = Color.rgb(109, 0, 4);
				break;
			default:
				color = Color.WHITE;
				break;
		}

		return color;
	}

	public static int getDigifitOrange() {
		return Color.rgb(204, 153, 51);
	}

	public static int getDigifitBlue() {
		return Color.rgb(51, 102, 153);
	}

	public static int getDigifitDarkBlue() {
		return Color.rgb(51, 102, 204);
	}

	public static int getDigifitDarkGray() {
		return Color.rgb(25, 25, 25);
	}

	public static int getDigifitLightGray() {
		return Color.rgb(204, 204, 204);
	}

	public static int getWidgetColorRed() { return Color.rgb(200, 45, 51);	}

	public static int getWidgetColorBlue() {
		return Color.rgb(5, 83, 204);
	}

	public static int getWidgetColorOrange() {
		return Color.rgb(255, 145, 12);
	}

	public static int getWidgetColorGreen() {
		return Color.rgb(47, 177, 48);
	}


	public static int getMapStartLapMarkerColor() {
		return Color.rgb(51, 102, 65);
	}

	public static int getMapMileMarkerColor() {
		return Color.rgb(51, 102, 153);
	}

	public static int getMapRouteColor() {
		return Color.rgb(200, 145, 12);
	}
}
