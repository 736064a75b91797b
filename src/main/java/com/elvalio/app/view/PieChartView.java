package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;

/**
 * Draws a pie from the wedges in ary, each with its own start angle and sweep. Wedges are not laid
 * end to end, so callers supply every start angle.
 */
@SuppressWarnings("unused")
public class PieChartView extends View {

    /** 
     * the debugging tag for the class
     */

    private static final String TAG = "PieChartView";

    /**
     * The offset from which the slices start drawing.
     */

    public static final float COMMON_START_ANGLE = 270f;

    /**
     * An inner class for holding PieWedges that are drawn
     * on the PieChartView instance.
     */

    public static class PieWedge {
        /**
         * Angles are in degrees as Canvas.drawArc takes them: 0 points right and positive sweeps
         * run clockwise, so 270 is straight up.
         */
        float startAngle;
        float sweep;
        int color;

        /**
         * A convenience that creates a configured PieWedge
         * @param startAngle the start angle of the pie wedge
         * @param sweep the angle amount the pie wedge sweeps
         * @param color the color the pie wedge is drawn
         * @return the configured pie wedge
         */

        public static PieWedge create (float startAngle, float sweep, int color) {
            PieWedge wedge = new PieWedge();
            wedge.startAngle = startAngle;
            wedge.sweep = sweep;
            wedge.color = color;
            return wedge;
        }
    }

    // properties

    ArrayList<PieWedge> ary = new ArrayList<PieWedge>();

    boolean realTimeMode;
    boolean daylightMode;

    /** Used to estimate the enclosing rectangle */
    private int width, height;

    /** Pie grid rendering properties */

    public static final int GRID_MARGIN = 15;

	/** colors */

	int screenBackgroundColor = Color.BLACK;
	boolean showGradientBackground = false;
	int gridBackgroundColor;
	int gridLineColor = Color.GRAY;

	float pieLineWidth;

	boolean showCircularGrid;
	boolean showRadialGrid;
	float gridLineWidth = 1;
	boolean suppressDrawRect;
	boolean showPieBorderLine;
	boolean showPieLabels;

	/** graphical data */

	RectF gridRect;
	PointF gridPointOrigin;

	/**
	 * The paint for drawing pies
	 */

    private Paint    piePaint;

    /**
     * The Pie Chart View
     * @param context the context to draw from
     * @param attrs the view attributes
     */

	public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * initiates a redraw.  Note that this will happen
	 * at the next draw iteration and is delayed.
	 */

	public void redrawChart() {
	    DebugLog.i(TAG, "redrawing chart");
		this.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Kept for initPieChartView on the next draw; nothing is laid out here.
		width = w;
		height = h;
	}

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long start = System.currentTimeMillis();
	    // gridRect must be built before drawPieChart reads it. It is rebuilt on every draw from
	    // the width and height stored in onSizeChanged.
	    initPieChartView(canvas);
	    drawPieChart(canvas);
        long total = System.currentTimeMillis() - start;
        DebugLog.i(TAG, "TOTAL TIME TO DRAW PIE CHART: " + total + " milliseconds");
    }

	/** Maps out the bounds of the pie chart */

    void initPieChartView(Canvas canvas) {

		/* set the bounds of the chart from the view width/height */

    	gridRect = new RectF();

    	gridRect.left = GRID_MARGIN;
		gridRect.top = GRID_MARGIN;
		// Right and bottom keep a 30 px inset against 15 px on left and top. For example, a
		// 300x200 view gives a rect from (15,15) to (270,170).
		gridRect.right = width - (gridRect.left + GRID_MARGIN);
		gridRect.bottom = height - (2 * GRID_MARGIN);
    }

    /**
     * Adds a wedge of pie to the chart that will be drawn
     * @param slice the slice of pie
     */

    public void addDataPoint (PieWedge slice) {
        // Recreates the list if it was nulled, so adding never fails.
        if (ary == null) ary = new ArrayList<>();
        ary.add(slice);
    }

    /**
     * Clears all data points for the pie chart
     */

    public void clearDataPoints () {
        // An empty list still draws, leaving a blank view.
        if (ary != null) ary.clear();
    }

    /**
     * Draws the plots on the screen
     * @param canvas the hardware canvas to which the plots are drawn
     */

    void drawPieChart (Canvas canvas) {

        if (ary != null) {

            // draw solid color
	        piePaint = new Paint();
	        piePaint.setAntiAlias(true);
	        piePaint.setStyle(Paint.Style.FILL);

	        int start = 0;
	        for (int i = start; i < ary.size(); i++) {
		        PieWedge pie = ary.get(i);
		        piePaint.setColor(pie.color);
		        // useCenter true closes each arc to the center, giving a filled wedge instead of a
		        // crescent.
		        canvas.drawArc(gridRect, pie.startAngle, pie.sweep, true, piePaint);
	        }

	        // draw white outline
	        piePaint.setStyle(Paint.Style.STROKE);
	        // The 2 px stroke is centered on the edge, so half of it falls outside the wedge.
	        piePaint.setStrokeWidth(2);

	        // Outlines are drawn in a second pass after every fill, so a later wedge's fill cannot
	        // cover an earlier wedge's border.
	        for (int i = start; i < ary.size(); i++) {
		        PieWedge pie = ary.get(i);
		        piePaint.setColor(Color.WHITE);
		        canvas.drawArc(gridRect, pie.startAngle, pie.sweep, true, piePaint);
	        }
        }
    }
}
