package com.elvalio.kit.chart;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * The data model ChartView draws: a series' settings (ChartSeriesInfo) with its horizontal zone
 * bands (ChartZone), the points of a series (ChartDataPoint), and the rectangles of interval zones
 * (ChartIntervalZone). ChartView keeps the points of each series in its own lists, keyed by setId.
 */
public class ChartSeries {

	/**
	 * Display settings of one series. The y values are in the series' own units (bpm, pace,
	 * speed, altitude). yMin and yMax are the range on screen, the Default values the range a
	 * reset returns to, and the Limit values how far zooming and dragging may go.
	 */
	public static class ChartSeriesInfo {
		public String setId;
		public boolean isPrimary;
		// 0 draws a line, 1 vertical bars, 2 a fixed band
		public int plottingStyle = 0;

		public int lineColor = Color.WHITE;
		public float lineWidth = 1f;
		public int legendColor = Color.WHITE;
		public int labelColor = Color.WHITE;

		public boolean suppressXAxisLabels;
		public boolean suppressYAxisLabels;
		public boolean suppressHighestLabel;

		public float yMin = 0;
		public float yMax = 100;
		public float yMinDefault = 0;
		public float yMaxDefault = 100;
		public float yMinLimit = 0;
		public float yMaxLimit = 100;
		public float yPivot = 50;

		// Share of the grid height the series is drawn in, in percent from the bottom
		public float yMinGridPercent = 0;
		public float yMaxGridPercent = 100;

		public float labelUnitIncrement = 10;
		// Labels read as minutes and seconds, as for pace and time
		public boolean isLabelUnitTimeBased;

		private int minimumPixelsBetweenPoints = 2;
		private ArrayList<ChartZone> zones = new ArrayList<ChartZone>();

		public float getSpan() {
			return yMax - yMin;
		}

		public int getMinimumPixelsBetweenPoints() {
			return minimumPixelsBetweenPoints;
		}

		public void setMinimumPixelsBetweenPoints(int pixels) {
			minimumPixelsBetweenPoints = pixels;
		}

		/**
		 * Adds a band from yMin to yMax. Bands are kept, and drawn, in the order they are added.
		 */
		public void addZone(String description, float yMin, float yMax, int color, int labelColor) {
			ChartZone zone = new ChartZone();
			zone.description = description;
			zone.yMin = yMin;
			zone.yMax = yMax;
			zone.color = color;
			zone.labelColor = labelColor;
			zones.add(zone);
		}

		public void clearZones() {
			zones.clear();
		}

		public int getNumZones() {
			return zones.size();
		}

		public ChartZone getZone(int index) {
			return zones.get(index);
		}
	}

	/**
	 * A horizontal band across the whole chart, such as a heart rate zone, with its label.
	 */
	public static class ChartZone {
		public String description;
		public float yMin;
		public float yMax;
		public int color;
		public int labelColor;
	}

	/**
	 * One point of a series. yAxisSmooth holds the moving average ChartView computes when it draws
	 * smoothed lines. ChartView also uses points for screen positions, in pixels.
	 */
	public static class ChartDataPoint {
		public float xAxis;
		public float yAxis;
		public float yAxisSmooth;
		public int color;

		public static ChartDataPoint createWithX(float x, float y) {
			return createWithX(x, y, 0);
		}

		public static ChartDataPoint createWithX(float x, float y, int color) {
			ChartDataPoint point = new ChartDataPoint();
			point.xAxis = x;
			point.yAxis = y;
			point.yAxisSmooth = y;
			point.color = color;
			return point;
		}
	}

	/**
	 * A rectangle from xMin to xMax and yMin to yMax, in chart values, such as a routine interval.
	 */
	public static class ChartIntervalZone {
		public float xMin;
		public float xMax;
		public float yMin;
		public float yMax;
		public int color;

		public static ChartIntervalZone create(float xMin, float xMax, float yMin, float yMax, int color) {
			ChartIntervalZone zone = new ChartIntervalZone();
			zone.xMin = xMin;
			zone.xMax = xMax;
			zone.yMin = yMin;
			zone.yMax = yMax;
			zone.color = color;
			return zone;
		}
	}
}
