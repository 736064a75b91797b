/*
 * Draws one or more named series of points as a line chart on the view's canvas, with a grid, axis
 * labels, horizontal value zones, rectangular interval zones and an optional title. The user can
 * pan, pinch and double-tap to change the visible x and y ranges. Points arrive through
 * addDataPoint into a map keyed by series id, and per-series settings sit in a second map that
 * getSeriesInfo fills on demand. The series flagged primary drives the y axis, grid, zones and
 * every touch handler, so one must exist before the first draw or touch. Each onDraw first
 * recomputes the layout rectangles and then paints in layers. Gesture code changes xMin/xMax and
 * the primary series' yMin/yMax and then invalidates, so the next onDraw uses the new ranges.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.chart.ChartSeries.ChartDataPoint;
import com.elvalio.kit.chart.ChartSeries.ChartIntervalZone;
import com.elvalio.kit.chart.ChartSeries.ChartSeriesInfo;
import com.elvalio.kit.chart.ChartSeries.ChartZone;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/***
 * 
 * A very simple LineChart
 * 
 *
 */
public class ChartView extends View {
	/**
	 * Log tag, used only by the double-tap handler.
	 */
	private static final String TAG = "ChartView";
	
	//View properties
	private int viewHeight;
	/**
	 * Set only in onSizeChanged, so both stay 0 until the view has been laid out.
	 */
	private int viewWidth;

	//Drawing Boundaries
	private int chartHeight;
	private int chartWidth;

	/**
	 * Grid geometry and the origin are rebuilt from the view size and padding on every draw by
	 * initLineChartView.
	 */
	private int gridHeight;
	private int gridWidth;

	private int chartLeft;
	private int chartTop;
	private int gridLeft;
	private int gridTop;


	//Padding
	private int paddingTop = 20;
	/**
	 * Top and right padding stay at 20 px; left and bottom are overwritten with measured label
	 * sizes unless the primary series suppresses those labels, in which case the last value is
	 * kept.
	 */
	private int paddingLeft = 20;
	private int paddingBottom = 20;
	private int paddingRight = 20;

	/**
	 * These offsets are added to the measured label height and width, and yLabelOffset also shifts
	 * y label baselines and their x position.
	 */
	private int xLabelOffset;
	private int yLabelOffset;

	
	/**
	 * HashMap order decides which series is painted last, and so on top.
	 */
	private Map<String, ArrayList<ChartDataPoint>> dataSets;
    private Map<String, ChartSeriesInfo> seriesInfo;

	private Rect theBigRect;
	private Rect gridRect;
	/**
	 * Bottom-left corner of the grid in pixels; x values grow rightwards from it and y values are
	 * subtracted from it to grow upwards.
	 */
	private PointF gridPointOrigin;

	private Paint backgroundPaint;
	private Paint titlePaint;
	private Paint zoneColorPaint;
	private Paint zoneTitlePaint;
	private Paint labelPaint;
	private Paint linePaint;
	private Paint leadPaint;
	private Paint gridPaint;
	/**
	 * Spacing in x units of vertical grid lines and x labels, recomputed by getLabelIncrement
	 * whenever the x range changes.
	 */
	private float xLabelUnitIncrement;

    /**
     * Starts null; onDraw skips interval zones until clearIntervalZones creates the list, and
     * addIntervalZone needs that list to exist.
     */
    private ArrayList<ChartIntervalZone> intervalZones;
	private String titleLabel;
	private String unitsLabel;
    /**
     * Set by double-tap to 1, 2 or 4 (doubling, and reset to 1 once above 7); read by both adjust
     * methods.
     */
    private float zoomLevel;

	private int titleLabelSize;
    private int unitsLabelSize;

	
	/**
	 * Visible x range, changed by drag, pinch and double-tap.
	 */
	private float xMin;
	private float xMax;
	/**
	 * Range restored when zoom returns to level 1.
	 */
	private float xMinDefault;
	private float xMaxDefault;
	/**
	 * Pan and pinch clamp xMin/xMax to these; the double-tap x zoom does not.
	 */
	private float xMinLimit;
	private float xMaxLimit;
	/**
	 * Smallest x span a pinch may produce.
	 */
	private float xMinSpanLimit;
	
	private int xAxisLabelColor;
	private float gridLineWidth;
	private int screenBackgroundColor;
	private int gridBackgroundColor;
	private int gridColor;
	private boolean showHorGrid;
    private boolean showVerGrid;
	private boolean showGradientBackground;
    private boolean optimizeDataDrawing;
    private boolean tapToZoomAroundLastPoint;
    private boolean showZoneLabels;
    private boolean tapToZoomEnabled;
	private boolean touchEnabled;
    private boolean shouldAllowRollingDisplay;
    private boolean rollingDisplayMode;
    private boolean daylightMode;

    private boolean enablePinching;
	private boolean enableDragging;
    private boolean enableXAxisZoom;
    private boolean enableYAxisZoom;
    private boolean enableXAxisDrag;
    private boolean enableYAxisDrag;
	private boolean drawSmoothed;
	private boolean drawRawData;

	/**
	 * Number of points in the moving average; values below 0 are treated as 0 when drawing.
	 */
	private int smoothingSpan;

	private static final int INVALID_POINTER_ID = -1;
	private static final int PINCH_BEGAN = 0;
	private static final int PINCH_CHANGED = 1;
	private static final int PINCH_ENDED = 2;

	/**
	 * Pointer ids of the first and second finger; the second being valid routes moves to pinch
	 * instead of drag.
	 */
	private int primaryPointerId = INVALID_POINTER_ID;
	private int secondaryPointerId = INVALID_POINTER_ID;

	/**
	 * Snapshot taken at ACTION_DOWN; drag and pinch always compute from it, so each move applies
	 * the total motion since the finger went down rather than a per-event delta.
	 */
	private float startTouchX;
	private float startTouchY;
	private float startTouchXMin;
	private float startTouchXMax;
	private float startTouchYMin;
	private float startTouchYMax;

	/**
	 * Ratio of the current finger spacing to the spacing when the second finger went down.
	 */
	private float scale;

	/**
	 * Moves within 150 ms of ACTION_DOWN are ignored.
	 */
	private long touchStartTime;
	private int touchEventCount;

	/**
	 * X value under the pinch centre or tap, around which x zoom happens.
	 */
	private float xPivot;

	private static final int ZOOM_HORIZONTAL = 0;
	private static final int ZOOM_VERTICAL = 1;
	private static final int ZOOM_BOTH = 2;
	/**
	 * One of the ZOOM_ constants, chosen when a pinch begins.
	 */
	private int zoomDirection;

	private float previousSpan;
	private float currentSpan;

	/**
	 * Midpoint of the two fingers at pinch start, in view pixels.
	 */
	private PointF startPinchCenter;
    private GestureDetector gestureDetectorForDoubleTap;
	/**
	 * ViewPager asked not to intercept touches while this view pans or pinches.
	 */
	private ViewPager parent;


	/**
	 * Only the XML-inflation constructor exists; it sets defaults: touch, drag, pinch, tap-to-zoom
	 * and both axis zooms enabled, rolling display off, and an empty x range.
	 */
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Software rendering is forced for this view; the lead circle uses a shadow layer, which
		// hardware-accelerated canvases on many API levels draw only for text.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		dataSets = new HashMap<String, ArrayList<ChartDataPoint>>();
        seriesInfo = new HashMap<String, ChartSeriesInfo>();
        xLabelOffset = DensityTool.adjustToDensity(context, 10);
		yLabelOffset = DensityTool.adjustToDensity(context, 10);
		
		// Starts with xMin = xMax = 0, so the caller must set a range before drawing; a zero span
		// divides by zero in every x mapping.
		xMin = 0; //for primary data...
		xMax = 0;
		xMinLimit = 0;
		// xMaxLimit is copied from xMax while it is still 0, so unless setXMaxLimit is called,
		// pinch and rightward panning clamp xMax to at most 0.
		xMaxLimit = xMax;
		xMinSpanLimit = 2;
		
		touchEnabled = true;
        optimizeDataDrawing = true;
        tapToZoomAroundLastPoint = true;
        showZoneLabels = true;
        tapToZoomEnabled = true;

        shouldAllowRollingDisplay = false;
        rollingDisplayMode = false;
        daylightMode = false;
		enableDragging = true;
		enablePinching = true;
		
		xAxisLabelColor = Color.BLACK;
		gridLineWidth = 1;	
		screenBackgroundColor = Color.BLACK;
        gridBackgroundColor = Color.BLACK;
        gridColor = Color.GRAY;
		showHorGrid = true;
		showVerGrid = true;
		showGradientBackground = false;
		titleLabel = null;
		zoomLevel = 1;
        enableXAxisZoom = true;
        enableYAxisZoom = true;
        enableXAxisDrag = true;
        enableYAxisDrag = true;
	
		// Receives every event that onTouchEvent does not return early on, so double-taps are
		// detected alongside drag and pinch.
		gestureDetectorForDoubleTap = new GestureDetector(context,new handleDoubleTapGesture());


		backgroundPaint = new Paint();
		titlePaint = new Paint();
		zoneColorPaint = new Paint();
		zoneTitlePaint = new Paint();
		labelPaint = new Paint();
		gridPaint = new Paint();
		// Grid stroke width is taken from gridLineWidth here only; later setGridLineWidth calls
		// change zone and line widths but not this paint.
		gridPaint.setStrokeWidth(gridLineWidth);
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(Color.LTGRAY);
		linePaint = new Paint();
		leadPaint = new Paint();

	}

    /**
     * Schedules an onDraw; all drawing happens there.
     */
    public void redrawChart()
    {
        invalidate();
    }

	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w,h,oldw,oldh);
		viewWidth = w;
		viewHeight = h;
	}
	/**
	 * Layout must be computed first because every draw step reads gridRect and gridPointOrigin.
	 * drawZones clips the canvas to the grid without restoring it, so the title and data lines
	 * drawn after it are clipped to the grid, while background, grid and axis labels drawn before
	 * it are not.
	 */
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	
		initLineChartView(canvas);
		
		drawChartBackground(canvas);
		drawGridAndLabels(canvas);
        drawZones(canvas);
        if(intervalZones!=null)
            drawIntervalZones(canvas);
		drawTitle(canvas);
		drawChart(canvas);
	}

	/**
	 * labelPaint is configured before the padding is measured because getAxisLabelHeight and
	 * getAxisLabelWidth measure text with it. Example: a 400x300 view with 50 px y labels and 30
	 * px x labels gives a grid 330 wide and 250 high, spanning (50,20) to (380,270), with origin
	 * (50,270).
	 */
	void initLineChartView(Canvas canvas) {
		
		//The area of the view that we'll fill
		theBigRect = new Rect(0, 0, viewWidth, viewHeight);
		
		//Set our chart bounds
		chartLeft = theBigRect.left;
		chartTop = theBigRect.top;
		chartWidth = theBigRect.width();
		chartHeight = theBigRect.height();
		
		//drawing Series ...
        ChartSeriesInfo chartSeries = this.getPrimarySeries();

		//set the paint color for the grid labels 
		int paintColor = Color.WHITE;
  		// In daylight mode labels are black on white, otherwise white on black.
  		if (isDaylightMode()) paintColor = Color.BLACK;
  		
        labelPaint.setColor(paintColor);
		labelPaint.setTextSize(getFontSize());
		labelPaint.setTypeface(getTypeface());
		// Reset to RIGHT each frame for y labels; drawGridAndLabels switches it to CENTER before
		// drawing x labels.
		labelPaint.setTextAlign(Align.RIGHT);	
		labelPaint.setAntiAlias(true);

        if(!chartSeries.suppressXAxisLabels)
            paddingBottom = getAxisLabelHeight();
        if(!chartSeries.suppressYAxisLabels)
            paddingLeft = getAxisLabelWidth(chartSeries);

		gridLeft = chartLeft + paddingLeft; 
		gridTop = chartTop + paddingTop;

		gridWidth = (chartWidth - paddingLeft - paddingRight);
		gridHeight = (chartHeight - paddingTop - paddingBottom);
		
		//the grid boundaries taking into account padding 
		gridRect = new Rect(gridLeft, gridTop, gridLeft + gridWidth, gridTop + gridHeight);

		//The point where we start drawing grid ... 
		gridPointOrigin = new PointF(gridLeft, gridTop + gridHeight); //this is the bottom left of the grid ...
	}

	/**
	 * Fills the whole view with the theme colour, then the grid with gridBackgroundColor, then
	 * optionally overlays a gradient.
	 */
	void drawChartBackground(Canvas canvas) {
		
		int backgroundViewColor = Color.BLACK;

		if (isDaylightMode()) backgroundViewColor = Color.WHITE;
		
		//Fill our whole view background.
		backgroundPaint.setColor(backgroundViewColor);
		canvas.drawRect(theBigRect, backgroundPaint);
		
		//Fill the chart drawing background.
		Rect theGridRect = gridRect;
		
		int backgroundGridColor = gridBackgroundColor;
		backgroundPaint.setColor(backgroundGridColor );
		canvas.drawRect(theGridRect, backgroundPaint);

		if (showGradientBackground) {
			drawGridGradientBackground(canvas, theGridRect);
		}	
	}
	
	/**
	 * The theme picks the gradient drawable; its bounds are set to the grid and it is painted
	 * through a fresh ImageView on each call.
	 */
	void drawGridGradientBackground(Canvas canvas, Rect gridRectangle) {
		Drawable backgroundImage = null;
		
		if (isDaylightMode()==true) { 
			backgroundImage = getResources().getDrawable(R.drawable.chart_gradient_day);
		} else {
			backgroundImage = getResources().getDrawable(R.drawable.chart_gradient);
		}
		
		backgroundImage.setBounds(gridRectangle);

		ImageView bgImageView = new ImageView(this.getContext()); 
		bgImageView.setImageDrawable(backgroundImage);
		bgImageView.draw(canvas);
	}

	void drawTitle(Canvas canvas) {
		// Paint is set up even when there is no title; the text colour follows daylight mode and
		// alpha 100 of 255 makes the title faint.
		int textColor = -1;
		
		if (isDaylightMode()==true) {  
			textColor = ColorUtil.getDigifitDarkGray();
		} else { 
			textColor = ColorUtil.getDigifitLightGray();
		}
		
		titlePaint.setColor(textColor);
		titlePaint.setAlpha(100);
		titlePaint.setTextAlign(Align.CENTER);
		titlePaint.setTypeface(getTypeface());

		if (titleLabel==null) return;

        titlePaint.setTextSize(titleLabelSize);
        // Title baseline sits 80 density-adjusted units below the grid top, and the units label
        // 100 below, both centred horizontally; the units label is drawn only when a title exists.
        canvas.drawText(titleLabel, gridRect.centerX(), gridRect.top + DensityTool.adjustToDensity(getContext(), 80), titlePaint);

        if (unitsLabel==null) return;

        int x = gridRect.centerX();
        int y = gridRect.top + DensityTool.adjustToDensity(getContext(), 100);
        titlePaint.setTextSize(unitsLabelSize);
        canvas.drawText(unitsLabel, x, y, titlePaint);
	}

    /**
     * Also serves as the initialiser for intervalZones, which starts null.
     */
    void clearIntervalZones(){
        intervalZones = new ArrayList<ChartIntervalZone>();
    }
    /**
     * Maps each zone's x and y bounds into pixels with the same linear mapping as the data.
     * Example: xMin 0, xMax 10, grid 300 wide at origin x 50, zone x 2 to 4 gives left 110 and
     * right 170. The top is moved up one pixel.
     */
    void drawIntervalZones(Canvas canvas){
        canvas.clipRect(gridRect);

        // Local paint, separate from the zoneColorPaint field used by drawZones.
        Paint zoneColorPaint = new Paint();

        ChartSeriesInfo chartSeries = this.getPrimarySeries();
        float yRange = chartSeries.getSpan();
        float xRange = xMax-xMin;
        int total = intervalZones.size();

        for (int i = 0; i < total; i++) {
            ChartIntervalZone zone = intervalZones.get(i);
            Rect rect = new Rect();

            //x
            float aXRight = ((zone.xMax-xMin)/(xRange))*gridWidth + gridPointOrigin.x;
            float aXLeft = ((zone.xMin-xMin)/(xRange))*gridWidth + gridPointOrigin.x;
            rect.left = (int)aXLeft;
            rect.right = (int)aXRight;

            //y
            float aYTop = Math.round(gridPointOrigin.y-(zone.yMax-chartSeries.yMin)/yRange*gridHeight);
            float aYBottom = Math.round(gridPointOrigin.y-(zone.yMin-chartSeries.yMin)/yRange*gridHeight);
            rect.top = (int)(aYTop-1);
            rect.bottom = (int)aYBottom;

            zoneColorPaint.setColor(zone.color);
            canvas.drawRect(rect, zoneColorPaint);
        }
    }

    /**
     * Builds a zone in data units; intervalZones must already exist via clearIntervalZones.
     */
    void addIntervalZone(float xMin,float xMax,float yMin,float yMax,int color){
        ChartIntervalZone zone = ChartIntervalZone.create(xMin,xMax,yMin,yMax,color);
        intervalZones.add(zone);
    }

	/**
	 * Draws full-width horizontal bands for the primary series' zones. The clip set here stays in
	 * effect for the rest of onDraw.
	 */
	void drawZones(Canvas canvas) {
		canvas.clipRect(gridRect);

        zoneColorPaint.setAntiAlias(true);
        zoneTitlePaint.setTextSize(getFontSize());
        zoneTitlePaint.setAntiAlias(true);
		zoneTitlePaint.setTypeface(getTypeface());
		zoneTitlePaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.WHITE);

        ChartSeriesInfo chartSeries = this.getPrimarySeries();
        int n = chartSeries.getNumZones();
        float range = chartSeries.getSpan();

		for (int i = 0; i < n; i++) {
			ChartZone zone = chartSeries.getZone(i);

			Rect rect = new Rect();
			// Extends the band by the grid line width so it also covers the right border.
			rect.right = (int)(gridRect.right+gridLineWidth);
			rect.left = gridRect.left;

			// aYRight is the top pixel (from zone.yMax) and aYLeft the bottom pixel (from
			// zone.yMin). Example: yMin 100, span 100, grid height 200, origin y 220, zone 150 to
			// 180 gives top 60 and bottom 120.
			float aYRight = Math.round( gridPointOrigin.y - ( ( zone.yMax - chartSeries.yMin)/range ) * gridHeight);
			float aYLeft = Math.round( gridPointOrigin.y - ( ( zone.yMin - chartSeries.yMin)/range ) * gridHeight);
			
			// Clamps the band to the grid so partly visible zones are cut at the edge.
			rect.top = aYRight < gridRect.top ? gridRect.top : (int)aYRight;
			rect.bottom = aYLeft > gridRect.bottom ? gridRect.bottom : (int)aYLeft;
			
			boolean isValid = true;

			// Zones lying fully above or below the grid are skipped.
			if (aYLeft < gridRect.top) isValid = false;
			if (aYRight > gridRect.bottom) isValid = false;

			if (isValid) { 
				zoneColorPaint.setColor(zone.color);
				
				canvas.drawRect(rect, zoneColorPaint);
				
				if ((showZoneLabels)&&(zone.description!=null)) { 
					zoneTitlePaint.setColor(zone.labelColor);
					// Label starts 15 density-adjusted units in from the left edge with its
					// baseline at the band's vertical centre.
					canvas.drawText(zone.description, rect.left+DensityTool.adjustToDensity(getContext(), 15), (float)rect.exactCenterY(), zoneTitlePaint);
				}
			}
		}
	}

	/**
	 * Strokes the grid border, then horizontal lines, y labels, vertical lines and x labels, all
	 * at multiples of the current label increments.
	 */
	void drawGridAndLabels(Canvas canvas) { 
		canvas.drawRect(gridRect, gridPaint);
        ChartSeriesInfo chartSeries = this.getPrimarySeries();

		//do grid
        if(chartSeries!=null) {
            if (showHorGrid) {
                float range = chartSeries.getSpan();
                // Lines start at the increment multiple at or below yMin (truncated toward zero)
                // and the loop runs two extra steps to cover partial intervals. Example: yMin 103,
                // yMax 157, increment 10 gives values 100 to 160; 100 and 160 fall outside the
                // grid and are skipped by the pixel check.
                int numHorDivisions = Math.round( range / chartSeries.labelUnitIncrement  );
                float horUnitPixels = gridHeight / range;
                int min = (int) (chartSeries.yMin / chartSeries.labelUnitIncrement);
                for (int i = 0; i <= numHorDivisions+1; i++) {
                    float currentValue = (min + i) * chartSeries.labelUnitIncrement;
                    int aPosition = (int) ((currentValue - chartSeries.yMin) * horUnitPixels);
                    float aY = Math.round(gridPointOrigin.y - aPosition);
                    // ***** draw grid lines
                    if (aY >= gridPointOrigin.y - gridHeight && aY <= gridPointOrigin.y)
                        canvas.drawLine(gridPointOrigin.x, aY, gridPointOrigin.x + gridWidth, aY, gridPaint);
                }
            }

            //y-axis labels
            drawYAxisLabels(canvas,chartSeries);
            if (showVerGrid){
                // Same scheme as the horizontal lines, in x units with xLabelUnitIncrement.
                float range = xMax-xMin;
                int numVerDivisions = Math.round( range / xLabelUnitIncrement );
                float verUnitPixels = gridWidth / range;
                int min = (int) (xMin / xLabelUnitIncrement);
                for (int j = 0; j <= numVerDivisions+1; ++j) {
                    float currentValue = (min + j) * xLabelUnitIncrement;
                    int aPosition = (int) ((currentValue - xMin) * verUnitPixels);
                    float aX = Math.round(gridPointOrigin.x + aPosition);
                    // ***** draw grid lines
                    if (aX >= gridPointOrigin.x && aX <= gridPointOrigin.x + gridWidth)
                        canvas.drawLine(aX, gridPointOrigin.y, aX, gridPointOrigin.y - gridHeight, gridPaint);
                }
            }
            //x-axis labels
            labelPaint.setTextAlign(Align.CENTER);
            drawXAxisLabels(canvas,chartSeries);
        }
	}

	/**
	 * Draws centred x labels under the grid, with the baseline one label height minus 5 units
	 * below the origin. Label height is measured before the suppression check.
	 */
	void drawXAxisLabels(Canvas canvas,ChartSeriesInfo chartSeries) {
		float xValue;

		float h = getAxisLabelHeight();

        //don't draw labels
        if(chartSeries.suppressXAxisLabels)
            return;

		float range = xMax-xMin;
		int n = Math.round( (range) / xLabelUnitIncrement  );
		float pixelsPerUnit = gridWidth / (range);
		int minValue = (int)(xMin / xLabelUnitIncrement);	

		for (int i = 0; i <= n + 1; ++i) {
			xValue =  (xLabelUnitIncrement) * (minValue + i);
			int aPosition = (int)((xValue-xMin)*pixelsPerUnit);
			float aX = Math.round(gridPointOrigin.x + aPosition);
			
			boolean isValid = true;

			// Labels must lie inside both the value range and the grid pixels, and labels within
			// 10 px of the left edge are dropped so they do not collide with the y labels.
			if ( xValue < xMin ) isValid = false;
			if ( xValue > xMax ) isValid = false;
			if ( aX > gridPointOrigin.x + gridWidth || aX < gridPointOrigin.x  ) isValid = false;
			if ( aX < gridPointOrigin.x + 10 ) isValid = false;

            if (isValid) {

                float y = gridPointOrigin.y + h - DensityTool.adjustToDensity(getContext(), 5);

                String label  = getXAxisLabel(xValue);

                int color;

                // White means "follow the theme": white or black is chosen by daylight mode and
                // written back to xAxisLabelColor, so once black has been stored it is used on
                // later frames regardless of mode.
                if(xAxisLabelColor!=Color.WHITE)
                {
                    color = xAxisLabelColor;
                    labelPaint.setColor(xAxisLabelColor);
                }
                else{
                    color = Color.WHITE;
                    if (isDaylightMode()) color = Color.BLACK;
                    xAxisLabelColor = color;
                    labelPaint.setColor(xAxisLabelColor);
                }

                if (label!=null) canvas.drawText(label, aX, y, labelPaint);
            }
		}
	}

	/**
	 * Draws right-aligned y labels left of the grid at the same increments as the horizontal
	 * lines. The baseline is pushed down by yLabelOffset so the text sits near its line.
	 */
	void drawYAxisLabels(Canvas canvas,ChartSeriesInfo chartSeries) {
		float yValue;

        //don't draw labels
        if(chartSeries.suppressYAxisLabels)
            return;

		float range = chartSeries.getSpan();
		float increment = chartSeries.labelUnitIncrement;
		int n = Math.round( (range) / increment  );
		float pixelsPerUnit = gridHeight / (range);
		int minValue = (int)(chartSeries.yMin / increment);	

		for (int i = 0; i <= n+1; ++i) {
			
			increment = chartSeries.labelUnitIncrement;
			yValue =  (increment) * (minValue + i);
			int aPosition = (int)((yValue-chartSeries.yMin)*pixelsPerUnit);
			float aY = Math.round(gridPointOrigin.y - aPosition + yLabelOffset);

			int labelWidth = getAxisLabelWidth(chartSeries);
			
			int h = getAxisLabelHeight();
			
			// A label computed to fall more than a grid height below the origin is moved up by
			// half a label height.
			if (aY>gridPointOrigin.y+gridHeight)
				aY -=  (h/2) ;
			
			boolean isValid = true;

			if ( yValue < chartSeries.yMin ) isValid = false;
			if ( yValue > chartSeries.yMax ) isValid = false;
			// Labels within half a label height of the grid top are dropped.
			if ( aPosition > gridHeight-h/2 ) isValid = false;
			
			if (isValid) {

                float x = gridPointOrigin.x - yLabelOffset + DensityTool.adjustToDensity(getContext(), 5);

                String yLabel = getYAxisLabel(yValue,chartSeries);

                int color;

                // Same white-means-theme rule as the x labels, but the choice is not stored back.
                if( chartSeries.labelColor !=Color.WHITE)
                {
                    color = chartSeries.labelColor;
                    labelPaint.setColor(chartSeries.labelColor);
                }
                else{
                    color = Color.WHITE;
                    if (isDaylightMode()) color = Color.BLACK;
                    labelPaint.setColor(color);
                }

                if (yLabel!=null) canvas.drawText(yLabel, x, aY,labelPaint);

			}
		}
	}

	/**
	 * With increments below 1, whole values print as integers and fractions print as seconds after
	 * a colon: 3.0 gives "3", 2.25 gives ":15" (0.25 × 60). With increments of 1 or more the value
	 * is truncated, so 7.9 gives "7".
	 */
	String getXAxisLabel(float aValue) {
		String label = "";
		
		int aValueWholePart = (int) aValue;

		if (xLabelUnitIncrement < 1) {		
			if (aValue == aValueWholePart) {
				label = String.format("%01d", aValueWholePart);
			} else {
				int aValueFractionPart = (int) (60 * (aValue - aValueWholePart) );
				label = String.format(":%02d", aValueFractionPart);
			}
		} else
			label = "" + aValueWholePart;
		return label;
	}

	/**
	 * The series id "paceData" with increments below 1 prints minutes:seconds, so 5.5 gives
	 * "5:30". Other series print one decimal such as "12.3". Increments of 1 or more truncate to
	 * an integer.
	 */
	String getYAxisLabel(float aValue, ChartSeriesInfo seriesInfo) {
		String label = "";

		if (seriesInfo.labelUnitIncrement < 1) {
            if(seriesInfo.setId.equals("paceData"))
            {
                int aValueWholePart = (int) aValue;

                int aValueFractionPart = (int) (60 * (aValue - aValueWholePart));
                label = String.format("%01d:%02d", aValueWholePart,aValueFractionPart);
            }
            else{
                label = String.format("%1.1f", aValue);
            }
		} else
			label = "" + (int) aValue;
		return label;
	}
	
	/**
	 * Measures every y label the grid would draw (same start multiple and count as
	 * drawYAxisLabels) and returns the widest plus yLabelOffset. The local named increment is the
	 * starting multiple, not a step.
	 */
	int getAxisLabelWidth(ChartSeriesInfo seriesInfo) {
		String label = "";
		float value;
		float maxLabelValue = 0;
		
		int increment = (int) (seriesInfo.yMin / seriesInfo.labelUnitIncrement);
		float range = seriesInfo.getSpan();
		int n = Math.round(range / seriesInfo.labelUnitIncrement);

		for (int i = 0; i <= n + 1; i++) {
			value = seriesInfo.labelUnitIncrement * (increment + i);
			label = getYAxisLabel(value, seriesInfo);
			maxLabelValue = Math.max(maxLabelValue, labelPaint.measureText(label));
		}
		return (int) maxLabelValue + yLabelOffset;
	}

	/**
	 * Height of "9999" in the current labelPaint plus xLabelOffset, a fixed measure independent of
	 * the actual x labels.
	 */
	int getAxisLabelHeight() {
		Rect bounds = new Rect();
		String label = "9999";
		labelPaint.getTextBounds(label, 0, label.length(), bounds);
		return bounds.height()+xLabelOffset;
	}
	
	/**
	 * Draws every stored series in map order according to its plottingStyle: 0 is a line, 1 bars,
	 * 2 a fixed band, and any other value draws nothing. getSeriesInfo creates default info for
	 * ids that have data but no settings.
	 */
	void drawChart(Canvas canvas) {
		long clock = System.currentTimeMillis();
		
		for(Map.Entry<String, ArrayList<ChartDataPoint>> entry: dataSets.entrySet()) {
			String setId = entry.getKey();
			
			ChartSeriesInfo aSeriesInfo = this.getSeriesInfo(setId);
			
			ArrayList<ChartDataPoint> aSet = dataSets.get(setId);

			if(aSeriesInfo.plottingStyle ==1)
			{
				drawChartSeriesAsVerticalBars(canvas,aSeriesInfo,aSet);
			}
			else if(aSeriesInfo.plottingStyle==0)
			{
				drawChartSeriesAsLine(canvas,aSeriesInfo,aSet);
			} //  PLOTTING STYLE IS 2 = FIXED BAND
			else if(aSeriesInfo.plottingStyle ==2)
			{
				drawChartSeriesAsFixedBand(canvas,aSeriesInfo,aSet);
			}
		}
	}

	void drawChartSeriesAsVerticalBars(Canvas canvas,ChartSeriesInfo seriesInfo,ArrayList<ChartDataPoint> dataPoints) {

	}

	void drawChartSeriesAsFixedBand(Canvas canvas,ChartSeriesInfo seriesInfo,ArrayList<ChartDataPoint> dataPoints) {

	}

	/**
	 * Converts points to pixels, drops points closer than pixelOffset to the previous kept one,
	 * optionally builds a moving average, then strokes the segments and circles the last kept
	 * point. The smoothing step writes yAxisSmooth into the caller's point objects.
	 */
	void drawChartSeriesAsLine(Canvas canvas,ChartSeriesInfo seriesInfo,ArrayList<ChartDataPoint> dataPoints) {
		canvas.clipRect(gridRect);

		PointF yVals = new PointF();
    	yVals.x = gridPointOrigin.x;
        yVals.y = gridPointOrigin.y;

        int nn = dataPoints.size();

		if (nn<=0) return;

        //point arrays for points on line
        ChartDataPoint linePoints[] = new ChartDataPoint[nn];
		ChartDataPoint smoothLinePoints[] = new ChartDataPoint[nn];

        //chart metrics
        float spanVertical = seriesInfo.getSpan();
        float spanHorizontal = xMax-xMin;

		float x;
        float y;

        // Step between sampled indices. Example: 1000 points on a 330 px grid gives floor(3.03) =
        // 3.
        int num = getLinePlottingIncrement(dataPoints.size());
    	int ix = 0;
        int ls = 0;
	
    	float horizontalRange = getWidthOfPlottableArea() ;
    	float horizontalOrigin = gridPointOrigin.x;
    	float verticalRange = spanVertical;
		float verticalOrigin  = gridPointOrigin.y;

		smoothingSpan = Math.max(smoothingSpan,0);		

    	int redraw = 0;

    	boolean smoothedRender = false;
    	// Smoothing needs at least 3 points and a span of 2 or more.
    	if(drawSmoothed && ( nn > 2) && (smoothingSpan > 1))
		{
			smoothedRender = true;
		}

        // minimum horizontal pixel gap between plotted points
        int pixelOffset=2;

		// Unsmoothed lines use the series' own minimum pixel gap; smoothed lines use 2.
		if(!smoothedRender)
			pixelOffset = seriesInfo.getMinimumPixelsBetweenPoints();

        // A series can occupy only a horizontal band of the grid, between yMinGridPercent and
        // yMaxGridPercent. Example: 0 and 50 on a 200 px grid gives a 100 px range starting at the
        // grid bottom, i.e. the lower half. This replaces the verticalRange set above.
        float verticalGridPercent = (seriesInfo.yMaxGridPercent-seriesInfo.yMinGridPercent);
        verticalGridPercent /= 100;
        verticalRange = gridHeight*verticalGridPercent;

		verticalOrigin = gridPointOrigin.y - gridHeight*(seriesInfo.yMinGridPercent)/100.0f;

		// moving average over smoothingSpan points
		if(smoothedRender)
		{
			// Sliding-window sum: the first span points all get the average of the first window,
			// and each later point gets the average of itself and the span-1 before it. Example:
			// span 3 with values 1,2,3,4 gives 2,2,2 and then (6+4-1)/3 = 3.
			float max = 0;
			for (int ii = 0; ii < Math.min(smoothingSpan,nn); ii++) {
				max += dataPoints.get(ii).yAxis;
			}
			
			for (int ii = 0; ii< Math.min(smoothingSpan,nn); ii++) {
				dataPoints.get(ii).yAxisSmooth =  (1.0f*max/(1.0f*Math.min(smoothingSpan,nn) ) );
			}
			
			for (int ii = Math.min(smoothingSpan,nn); ii < nn; ii++) {
				
				ChartDataPoint a = dataPoints.get(ii);
				ChartDataPoint b = dataPoints.get(ii-smoothingSpan);
				
				max = max + a.yAxis-b.yAxis;
				dataPoints.get(ii).yAxisSmooth  = max/(1.0f*Math.min(smoothingSpan,nn));
			}
		}

		// The first point always anchors; later ones are kept only if at least pixelOffset to the
		// right of the last kept point.
		for (int i = 0; i < nn; i = i + num) {
			ChartDataPoint yPoint = dataPoints.get(i);

			// Example: yMin 100, span 100, value 150, range 200 px, origin 220 gives y = 220 - 0.5
			// × 200 = 120.
			y = verticalOrigin - ((yPoint.yAxis-seriesInfo.yMin)/spanVertical)*verticalRange;

			x = horizontalOrigin + ((yPoint.xAxis-xMin)/spanHorizontal)*horizontalRange;
            
			if (i==0) {
				yVals.x = x;
				yVals.y = y;
			}

            boolean yPaceCheck = true;

			if ( i > 0 ) {
				if ( (x-yVals.x) < pixelOffset ) yPaceCheck = false;
			}
			
			if (yPaceCheck == true) {			
				linePoints[ix] = ChartDataPoint.createWithX(x,y,yPoint.color);
		        ix++;
		        yVals.x = x;
		        yVals.y = y;
		        // When the sampled walk reaches the end it steps back and re-walks the tail one
		        // index at a time. Example: nn 11 and num 3 visits 0, 3, 6, 9; accepting 9 sets i
		        // to 8 and num to 1, so 9 and 10 are checked next. num and redraw are shared with
		        // the smoothed pass, so after this step back that pass walks every index and does
		        // not step back.
		        if ( ( (i+num) >= nn ) && (num>1) && (redraw==0) ) {	// step back so the last point gets plotted
		        	i = nn - num;
		        	num = 1;
		        	redraw = 1;
		        }
			}
		}

        if(smoothedRender)
        {
			// Same mapping using yAxisSmooth. Indices 0 to 2 only move the gap anchor and index 3
			// is neither anchor nor plotted, so the smoothed line starts at index 4 or later.
			for (int i = 0; i < nn; i = i + num) {
				ChartDataPoint yPoint = dataPoints.get(i);

				y = verticalOrigin - ((yPoint.yAxisSmooth-seriesInfo.yMin)/spanVertical)*verticalRange;
				x = (gridPointOrigin.x + ((yPoint.xAxis-xMin)/spanHorizontal)*horizontalRange);
				
				if (i<3) {
					yVals.x = x;
					yVals.y = y;
				}					
				
				boolean yPaceCheck = false;
				
				if ( i > 3 ) {
					yPaceCheck = true;
					if ( (x-yVals.x) < pixelOffset ) yPaceCheck = false;
				}

				if (yPaceCheck == true) {
					smoothLinePoints[ls] = ChartDataPoint.createWithX(x,y,yPoint.color);
			        ls++;
			        yVals.x = x;
			        yVals.y = y;
			        if ( ( (i+num) >= nn ) && (num>1) && (redraw==0) ) {
			        	i = nn - num;
			        	num = 1;
			        	redraw = 1;
			        }
				}
			}
		}

		// Compacts both arrays in order so consecutive entries are connected.
		linePoints = removeNullElements(linePoints);
		smoothLinePoints = removeNullElements(smoothLinePoints);

        ChartDataPoint[] rawPoints = null;
        ChartDataPoint[] smoothPoints = null;

        // Raw points are drawn only under a smoothed line, in light grey at grid-line width;
        // otherwise the unsmoothed points become the main line.
        if(smoothedRender)
            rawPoints = linePoints;
        
        smoothPoints = (!smoothedRender) ?  linePoints : smoothLinePoints;

		linePaint.setAntiAlias(true);
		linePaint.setStrokeWidth(gridLineWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.LTGRAY);
		
		if(drawRawData && rawPoints!=null && rawPoints.length>0) 
		{
			for (int i = 1; i < rawPoints.length; i++) {
				drawLineSegment(canvas,rawPoints[i-1],linePoints[i]);
			}
		}
			
		// The main line uses the series colour and width with round caps.
		linePaint.setStrokeCap(Cap.ROUND);	
		linePaint.setAntiAlias(true);
		linePaint.setColor(seriesInfo.lineColor);
		linePaint.setStrokeWidth(seriesInfo.lineWidth);
		
		leadPaint.setColor(seriesInfo.lineColor);
		leadPaint.setStyle(Paint.Style.STROKE);
		leadPaint.setShadowLayer(1.0f, 0.0f, 1.0f, Color.BLACK);
		leadPaint.setStrokeWidth(DensityTool.adjustToDensity(getContext(), 4));
		leadPaint.setAntiAlias(true);

		// The lead circle is drawn only when at least two points remain, at the last one.
		if (smoothPoints!=null && smoothPoints.length > 0) {
			for (int i = 1; i < smoothPoints.length; i++) {
				drawLineSegment(canvas,smoothPoints[i-1],smoothPoints[i]);
				if (i == (smoothPoints.length-1) ) drawLead(canvas,smoothPoints[i]);
			}
		}
	}
	
	/**
	 * Two passes: count the non-null entries, then copy them in their original order into an array
	 * of exactly that size.
	 */
	public static ChartDataPoint[] removeNullElements(ChartDataPoint[] array)
    {
        int counter = 0;
        for(int i = 0;i<array.length;i++)
        {
            if(array[i]!=null)
                counter++;
        }
        ChartDataPoint[] result = new ChartDataPoint[counter];
        counter = 0;
        for(int i = 0;i<array.length;i++)
        {
            if(array[i]!=null)
                result[counter++] = array[i];
        }
        return result;
    }

	/**
	 * After createWithX the points' xAxis and yAxis hold pixel coordinates, not data values.
	 */
	void drawLineSegment(Canvas canvas,ChartDataPoint pointA,ChartDataPoint pointB) {

    	canvas.drawLine(pointA.xAxis,pointA.yAxis, pointB.xAxis,pointB.yAxis,linePaint);
	}

	void drawLead(Canvas canvas,ChartDataPoint y) {

        canvas.drawCircle(y.xAxis,y.yAxis,DensityTool.adjustToDensity(getContext(), 12),leadPaint);
	}

	/**
	 * Returns the sampling step: 1 unless optimisation is on and there are more points than grid
	 * pixels.
	 */
	int getLinePlottingIncrement(int arraySize) {
        int lineWidth = (int)this.getWidthOfPlottableArea();

		if ((optimizeDataDrawing)&&(arraySize>lineWidth)) { 
			return (int)Math.floor((float)arraySize/lineWidth);
		} else 
			return 1;
    }

	float getWidthOfPlottableArea() {

		float w = (float)gridWidth;

		return w;
	}

	/**
	 * Label text size from a dimension resource, already in pixels.
	 */
	int getFontSize() {
		return getResources().getDimensionPixelSize(R.dimen.chart_label_font_size);
	}
    Typeface getTypeface(){
        return Typeface.create(Typeface.DEFAULT , Typeface.BOLD);
    }

    /////////////////////////////////////////////////////////////
    // DATA MODEL is a set of series.

	public void addDataPoint(ChartDataPoint point, String setId) {
	    ArrayList<ChartDataPoint> aList = dataSets.get(setId);

		if (aList==null) {
			aList = new ArrayList<ChartDataPoint>();
			dataSets.put(setId, aList);
		}
	    	
	    aList.add(point);
	}
	    
	/**
	 * Removes all points; series settings in seriesInfo are kept.
	 */
	public void clearDataPoints() {
		if (!dataSets.isEmpty())
			dataSets.clear();
	}

    //there's one for each chartSeries by ID...

    public ChartSeriesInfo getSeriesInfo(String id) {
        ChartSeriesInfo info = seriesInfo.get(id);

        if(info==null)  //no series entry for this ChartSeries ... create it
        {
            info = new ChartSeriesInfo();
            info.setId = id;

            seriesInfo.put(id, info);
        }

        return info;
    }

    /**
     * Returns the first series marked primary in HashMap order, or null if none is; with several
     * primaries the choice depends on map order.
     */
    public ChartSeriesInfo getPrimarySeries(){

        for(Map.Entry<String,ChartSeriesInfo> entry : seriesInfo.entrySet()){
            ChartSeriesInfo info = entry.getValue();
            if(info.isPrimary == true) return info;
        }

        return null;
    }
    /**
     * First non-primary series in HashMap order, or null.
     */
    public ChartSeriesInfo getSecondSeries(){

        for(Map.Entry<String,ChartSeriesInfo> entry : seriesInfo.entrySet()){
            ChartSeriesInfo info = entry.getValue();
            if(info.isPrimary == false) return info;
        }

        return null;
    }
    public int getSeriesCount(){ return seriesInfo.size(); }
	/////////////////////////////////////////////////////////////

    public void adjustXAxisToZoomAndSpan()
    {
        //we need the newest point
        ChartSeriesInfo seriesInfo = this.getPrimarySeries();

        if(rollingDisplayMode)
        {
            ArrayList<ChartDataPoint> points = dataSets.get(seriesInfo.setId);
			if (points==null) return;
            float lastPointX = points.get(points.size()-1).xAxis;
            float intervalSpanDefault = xMaxDefault-xMinDefault;
            float xInterval = intervalSpanDefault;
            if(zoomLevel >=7)
                xInterval = 2;
            else if(zoomLevel >=3)
                xInterval = 4;
            else if(zoomLevel >= 2)
                xInterval = 10;

            xMin = Math.max(0,lastPointX-xInterval/2);
            xMax = xMin + xInterval;
        }else
        {
            xMin = xMinDefault;
            xMax = xMaxDefault;
        }

        xLabelUnitIncrement = getLabelIncrement(xMax-xMin,true,gridWidth);
    }

    /**
     * At zoom level 1, restores default x and y ranges. Otherwise shrinks the default y span by
     * the zoom factor around a pivot and clamps it to the limits, which can make the span smaller.
     * Example: defaults 0 to 200 at zoom 4 give span 50; a last value of 120 gives 95 to 145.
     */
    public void adjustYAxisToZoomAndSpan()
    {
        float yMinDefault;
        float yMaxDefault;
        //we need the newest point
        ChartSeriesInfo seriesInfo = this.getPrimarySeries();
        yMinDefault = seriesInfo.yMinDefault;
        yMaxDefault = seriesInfo.yMaxDefault;

        float intervalSpan = yMaxDefault-yMinDefault;

        int zoomLevelNorm = (int)zoomLevel;

        if(zoomLevelNorm == 1)
        {
            seriesInfo.yMin = seriesInfo.yMinDefault;
            seriesInfo.yMax = seriesInfo.yMaxDefault;
            xMin = xMinDefault;
            xMax = xMaxDefault;
        }
        else{

            float intervalSpanNew = intervalSpan/zoomLevel;

            ArrayList<ChartDataPoint> dataPoints = dataSets.get(seriesInfo.setId);
			// With no points for the primary series this returns before the label increment is
			// updated.
			if (dataPoints==null) return;

            int nn = dataPoints.size();

            if(tapToZoomAroundLastPoint && nn > 0)
            {
                ChartDataPoint lastPoint = dataPoints.get(dataPoints.size()-1);

				boolean renderSmooth = false;
				if (drawSmoothed && (nn > 2) && (smoothingSpan > 1)) {
					// The smoothed value is used as pivot only when smoothing applies and the
					// value is positive; otherwise the raw last value is used.
					if (lastPoint.yAxisSmooth > 0) renderSmooth=true;
				}
				
				if (renderSmooth)
					seriesInfo.yPivot = lastPoint.yAxisSmooth;
				else
					seriesInfo.yPivot = lastPoint.yAxis;
            }
            else
            {
                seriesInfo.yPivot = (seriesInfo.yMin+seriesInfo.yMax)/2;
            }

            seriesInfo.yMin = Math.max(seriesInfo.yMinLimit,seriesInfo.yPivot-intervalSpanNew/2);    // max(smallestLimit,apivot-desiredspan/2)
            seriesInfo.yMax = Math.min(seriesInfo.yMaxLimit, seriesInfo.yPivot + intervalSpanNew / 2);
        }

        // Y label spacing follows the new span so gridlines and labels stay readable.
        seriesInfo.labelUnitIncrement = getLabelIncrement(seriesInfo.getSpan(),seriesInfo.isLabelUnitTimeBased,gridHeight);
    }

    /**
     * BEGAN chooses the zoom direction and pivots, CHANGED rescales from the ACTION_DOWN snapshot
     * around those pivots, and ENDED does nothing.
     */
    void handlePinchGesture(int action,MotionEvent event,float scale){
        if(!enablePinching) return;
        if(!enableYAxisZoom && !enableXAxisZoom) return;

        if(action == PINCH_BEGAN) //set up for the manipulation
        {
            //First find the area of the view which we scaled
            float x1 = event.getX(0);
            float y1 = event.getY(0);
            float x2 = event.getX(1);
            float y2 = event.getY(1);

            float dx = Math.abs(x2-x1);
            float dy = Math.abs(y2-y1);

            startPinchCenter = new PointF();
            startPinchCenter.x = (x1+x2)/2;
            startPinchCenter.y = (y1+y2)/2;

            if(enableYAxisZoom && enableXAxisZoom)
            {
                // A clearly horizontal or vertical finger spread zooms one axis, anything diagonal
                // zooms both. Example: dx 300, dy 100 gives horizontal; dx 200, dy 150 gives both.
                if(dx>2*dy)
                    zoomDirection = ZOOM_HORIZONTAL;
                else if(dy >2*dx)
                    zoomDirection = ZOOM_VERTICAL;
                else
                    zoomDirection = ZOOM_BOTH;
            }
            else{
                if(enableXAxisZoom)
                    zoomDirection = ZOOM_HORIZONTAL;
                else if(enableYAxisZoom)
                    zoomDirection = ZOOM_VERTICAL;
            }

            //ALSO --- GET THE PIVOT VALUES

            //x
            float xRatio = Math.abs((startPinchCenter.x - gridPointOrigin.x)/gridWidth);

            //xMin is the graphValue associated with the lower bound, gridPointOriginX
            float spanHorizontal = xMax-xMin;
            xPivot = xMin + xRatio*spanHorizontal;

            //y
            ChartSeriesInfo seriesInfo = this.getPrimarySeries();
            // Measured up from the grid bottom because the origin is the bottom-left corner.
            float yRatio = Math.abs((startPinchCenter.y - gridPointOrigin.y)/gridHeight);
            float spanVertical = seriesInfo.getSpan();
            //yPivot is a value in yRange from yMin to yMax where the pictured pivot point represents this y value.
            seriesInfo.yPivot = seriesInfo.yMin + yRatio*spanVertical;
        }
        else if(action == PINCH_CHANGED)
        {
            //do the scaling itself, this is the easy part
            boolean effectX = false;
            boolean effectY = false;
            if(zoomDirection == ZOOM_HORIZONTAL || zoomDirection == ZOOM_BOTH) effectX=true;
            if(zoomDirection == ZOOM_VERTICAL || zoomDirection == ZOOM_BOTH) effectY=true;

            float xspan;
            float yspan;
			
            if(effectX)
            {
                float scaleNew = scale;
                // Scale is floored at 0.1, so a pinch can widen the span to at most ten times the
                // snapshot. Example: snapshot 0 to 60 with scale 2 gives span 30; pivot 20 gives 5
                // to 35.
                if(scale < 0.1f) scaleNew = 0.1f;

                xspan =  (startTouchXMax-startTouchXMin) / scaleNew;

                float min = xspan;

                if(min < xMinSpanLimit) min = xMinSpanLimit;

                xMin = Math.max(xMinLimit, xPivot-min/2);
                xMax = Math.min(xMaxLimit,xPivot+min/2);
                xLabelUnitIncrement = getLabelIncrement(xMax-xMin,true,gridWidth);
            }

            if(effectY)
            {
                ChartSeriesInfo primarySeries = this.getPrimarySeries();
                float scaleNew = scale;
                if(scale < 0.1f) scaleNew = 0.1f;

                yspan =  (startTouchYMax-startTouchYMin) / scaleNew;
                // The y span cannot drop below 5% of the allowed limit range.
                float minYspan = (primarySeries.yMaxLimit-primarySeries.yMinLimit)*0.05f;

                if(yspan < minYspan) yspan = minYspan;

                primarySeries.yMin = Math.max(primarySeries.yMinLimit,primarySeries.yPivot-yspan/2);
                primarySeries.yMax = Math.min(primarySeries.yMaxLimit, primarySeries.yPivot + yspan / 2);
                primarySeries.labelUnitIncrement = getLabelIncrement(primarySeries.yMax-primarySeries.yMin,false,gridHeight);
            }

            //potental update of bounds
            this.redrawChart();
        }
        else if(action == PINCH_ENDED)
        {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(!touchEnabled)
            return false;

		int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;

		switch ( actionMasked ) {

		case MotionEvent.ACTION_DOWN:
		{
			// Records the starting finger, position and ranges that all later drag and pinch maths
			// are relative to; this needs a primary series.
			primaryPointerId = event.getPointerId(event.getActionIndex());

			startTouchX = event.getX();
			startTouchY = event.getY();
			
			startTouchXMin = xMin;
			startTouchXMax = xMax;

            ChartSeriesInfo primarySeries = this.getPrimarySeries();

            startTouchYMin = primarySeries.yMin;
            startTouchYMax = primarySeries.yMax;


			touchStartTime = event.getEventTime();
			touchEventCount = 0;

			break;
		}
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Ends any drag or pinch and lets the pager intercept again.
			primaryPointerId = INVALID_POINTER_ID;
			secondaryPointerId = INVALID_POINTER_ID;
            if(parent != null)
				parent.requestDisallowInterceptTouchEvent(false);
			break;
			
		// secondaryPointerId stays set, so remaining single-finger moves go to the pinch branch,
		// where spacing returns 0 and nothing changes until ACTION_UP.
		case MotionEvent.ACTION_POINTER_UP:
            handlePinchGesture(PINCH_ENDED,event,scale);

			break;
			
		case MotionEvent.ACTION_POINTER_DOWN:
				
			int index = event.getActionIndex();
			int id = event.getPointerId(index);

			// A new finger other than the first starts a pinch if the fingers are more than 10 px
			// apart; the pager is told not to steal the gesture.
			if (id != primaryPointerId) {
                if(parent != null)
							parent.requestDisallowInterceptTouchEvent(true);
				
				secondaryPointerId = id;
				previousSpan = spacing(event);
				if (previousSpan > 10f)
                {
                    handlePinchGesture(PINCH_BEGAN,event,-1.0f);
                }
			}
					
			break;

		case MotionEvent.ACTION_MOVE:
			
			float x = event.getX();
			float y = event.getY();
			
			// Moves are handled only after 150 ms, leaving short touches to the pager and the
			// double-tap detector.
			if (event.getEventTime()-touchStartTime > 150) { // PAN the screen  //

                if(parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);

				touchEventCount++;
				if (secondaryPointerId!=INVALID_POINTER_ID) {
					
					currentSpan = spacing(event);
					
					if (currentSpan > 10)  //"pinch"
					{
						// Example: fingers moving from 200 px apart to 300 px give scale 1.5,
						// narrowing the span to two thirds.
						scale = currentSpan/previousSpan;
                        handlePinchGesture(PINCH_CHANGED,event,scale);
					} 
					
				} else if (enableDragging) {

					if (enableXAxisDrag==true) {

                        float spanHorizontal = xMax-xMin;
                        // Converts the finger's total horizontal pixel move into x units at the
                        // current span. Example: span 60 on 300 px, moving right 50 px gives 10,
                        // so xMin becomes startMin - 10. The moved edge is clamped to its limit
                        // and the other edge keeps the span.
                        float spanHorizontalGridPixels = ((x-startTouchX)*spanHorizontal/gridWidth);

                        if(spanHorizontalGridPixels < 0)
                        {
                            xMax = Math.min(xMaxLimit,(startTouchXMax-spanHorizontalGridPixels));
                            xMin = xMax - spanHorizontal;
                        }
                        else
                        {
                            xMin = Math.max(xMinLimit, startTouchXMin - spanHorizontalGridPixels);
                            xMax = xMin + spanHorizontal;
                        }
					}

					if (enableYAxisDrag==true) {

                        ChartSeriesInfo primarySeries = this.getPrimarySeries();
                        float spanVertical = primarySeries.yMax-primarySeries.yMin;

                        // Dragging down by d units raises both ends of the y range by d, clamped
                        // at yMaxLimit; dragging up lowers them, clamped at yMinLimit, keeping the
                        // span.
                        float yPixeltoValue = ((y-startTouchY)*spanVertical/gridHeight);

                        if(yPixeltoValue > 0)
                        {
                            primarySeries.yMax = Math.min(primarySeries.yMaxLimit,(startTouchYMax+yPixeltoValue));
                            primarySeries.yMin = primarySeries.yMax - spanVertical;
                        }
                        else
                        {
                            primarySeries.yMin = Math.max(primarySeries.yMinLimit, startTouchYMin + yPixeltoValue);
                            primarySeries.yMax = primarySeries.yMin + spanVertical;
                        }
					}
				}
				
				this.redrawChart();

			} else{	return false; }
			
			break;
		}

		gestureDetectorForDoubleTap.onTouchEvent(event);

		return true;
	}

	/**
	 * Distance between the first two pointers, or 0 with fewer than two.
	 */
	private float spacing(MotionEvent event) {
		if (event.getPointerCount() < 2) return 0.0f;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}

    /**
     * Each double-tap doubles the zoom level, cycling 1, 2, 4 and back to 1, then rezooms y around
     * the last point or the tap, and x around the tap or by the rolling window.
     */
    private class handleDoubleTapGesture extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent event) {

            float x = event.getX();
            float y = event.getY();

            DebugLog.i(TAG, "Double Tap: Tapped at: (" + x + "," + y + ")");

            ChartSeriesInfo primarySeries = null;

            PointF pt = new PointF(x,y);

            if (!tapToZoomEnabled) return true;

            // Rolling mode is turned on for every zoom-in when allowed, and off when the cycle
            // wraps back to 1.
            rollingDisplayMode = shouldAllowRollingDisplay;
            zoomLevel = zoomLevel * 2.0f;
            if (zoomLevel>7) {
                zoomLevel = 1;
                rollingDisplayMode = false;
            }

            // Fraction of the grid height at the tap, measured up from the grid bottom.
            float ratioV = Math.abs(( gridPointOrigin.y - pt.y)/gridHeight);

            if (tapToZoomAroundLastPoint) {
                adjustYAxisToZoomAndSpan();
            } else {
                primarySeries = getPrimarySeries();

                float intervalSpanDefault = primarySeries.yMaxDefault - primarySeries.yMinDefault;
                // Floored at 0.1 so a collapsed range still gives a usable pivot.
                float intervalSpan = Math.max(0.1f,primarySeries.yMax-primarySeries.yMin);

                int zoomLevelNorm = (int)zoomLevel;

                if (zoomLevelNorm==1) {
                    primarySeries.yMin = primarySeries.yMinDefault;
                    primarySeries.yMax = primarySeries.yMaxDefault;
                    xMin = xMinDefault;
                    xMax = xMaxDefault;
                } else {
                    float intervalSpanNew = intervalSpanDefault/zoomLevel;

                    // Pivot is the y value under the tap; the new span is the default span divided
                    // by the zoom level, clamped to the limits.
                    primarySeries.yPivot =  primarySeries.yMin + ratioV*intervalSpan;
                    primarySeries.yMin = Math.max(primarySeries.yMinLimit,primarySeries.yPivot-intervalSpanNew/2);
                    primarySeries.yMax = Math.min(primarySeries.yMaxLimit,primarySeries.yPivot+intervalSpanNew/2);
                }

                primarySeries.labelUnitIncrement = getLabelIncrement(primarySeries.yMax-primarySeries.yMin, false, gridHeight);
            }

            if (!shouldAllowRollingDisplay) {

                // Zooms x around the tapped value without clamping to xMinLimit/xMaxLimit.
                // Example: default 0 to 60 at zoom 2, tap at the middle of 0 to 60 gives 15 to 45.
                if (zoomLevel>1&&enableXAxisZoom) {

                    float intervalSpanDefaultX = xMaxDefault - xMinDefault;
                    float ratioX = Math.abs((pt.x - gridPointOrigin.x)/gridWidth);
                    float intervalSpanNewX = intervalSpanDefaultX/zoomLevel;

                    float intervalSpanXCurrent = Math.max(0.1f, xMax-xMin);
                    xPivot =  xMin + ratioX*intervalSpanXCurrent;
                    xMin = xPivot-intervalSpanNewX/2;
                    xMax = xPivot+intervalSpanNewX/2;

                } else {
                    xMax = xMaxDefault;
                    xMin = xMinDefault;
                }

            } else {
                if (rollingDisplayMode) {
                    adjustXAxisToZoomAndSpan();
                } else {
                    xMax = xMaxDefault;
                    xMin = xMinDefault;
                }
            }

            // X label spacing is refreshed for whichever x range was chosen above.
            xLabelUnitIncrement = getLabelIncrement(xMax-xMin,true,gridWidth);

            redrawChart();

            return true;
        }
    }
	
	/**
	 * Picks a label step from the visible span. Time-based steps below 1 are 1/60, 1/12 and 1/6,
	 * which getXAxisLabel prints as :01, :05 and :10. Example: span 50 gives 10 in both modes,
	 * span 2 gives 0.25 time-based and 0.5 otherwise. Above the table the step is the truncated
	 * span divided by 10 in integer arithmetic, e.g. 2500 gives 250.
	 */
	public static float getLabelIncrement(float range,boolean timeBased,int plotLength) {
		
		if (timeBased){

			if (Math.abs(range) < .2)
				return (float)(1.0/60.0);
			
			if (Math.abs(range) < .6)  
				return (1/12.0f);
			
			if (Math.abs(range) < 1)
				return (1/6.0f);
			
			if (Math.abs(range) < 1.2)
				return (1/6.0f);
			
			if (Math.abs(range) < 2.1)
				return (.25f);
			
			if (Math.abs(range) < 3.1)
				return (.50f);

			if (Math.abs(range) < 6.1)
				return (1.0f);
			
			if (Math.abs(range) < 16.1)
				return 2.0f;
					
			if (Math.abs(range) < 45.1)
				return 5.0f;
			
			if (Math.abs(range) < 60.1)
				return 10.0f;
				
			if (Math.abs(range) < 90.1)
				return 15.0f;
				
			if (Math.abs(range) < 120.1)
				return 30.0f;
			
			if (Math.abs(range) < 400.1)
				return 60.0f;
						
			if (Math.abs(range) < 1200)
				return 120.0f;
			
			else
				return ((int)range/10);
		}
		else{

			if (Math.abs(range) < 1)
				return 0.1f;
			
			if (Math.abs(range) < 1.2)
				return 0.2f;
					
			if (Math.abs(range) < 2)
				return 0.5f;
			
			if (Math.abs(range) < 3)
				return .5f;

			if (Math.abs(range) < 6)
				return 1.0f;
			
			if (Math.abs(range) < 12)
				return 2.0f;
					
			if (Math.abs(range) < 30)
				return 5.0f;
			
			if (Math.abs(range) < 60)
				return 10.0f;
			
			if (Math.abs(range) < 160)
				return 20.0f;
			
			if (Math.abs(range) < 300)
				return 50.0f;
			
			if (Math.abs(range) < 600)
				return 100.0f;
				
			if (Math.abs(range) < 1600)
				return 200.0f;

			if (Math.abs(range) < 3000)
				return 500.0f;
			
			if (Math.abs(range) < 6000)
				return 1000.0f;
			
			if (Math.abs(range) < 16000)
				return 2000.0f;

			if (Math.abs(range) < 30000)
				return 5000.0f;
			
			if (Math.abs(range) < 60000)
				return 10000.0f;
			
			else
				return ((int)range/10);
		}
	}

	public void setTouchEnabled(boolean max) { touchEnabled = max; }
	
	public void setEnableXAxisDrag(boolean max) { enableXAxisDrag = max; }
	public boolean isEnableXAxisDrag() { return enableXAxisDrag; }
	
	public void setEnableYAxisDrag(boolean max) { enableYAxisDrag = max; }
	public boolean isEnableYAxisDrag() { return enableYAxisDrag; }
		
	/**
	 * Limits used by pan and pinch clamping.
	 */
	public void setXMinLimit(float max) { xMinLimit = max; }
	public void setXMaxLimit(float max) { xMaxLimit = max; }
	public void setXMinDefault(float max) { xMinDefault = max; }
	public void setXMaxDefault(float max) { xMaxDefault = max; }
	/**
	 * Setting the current minimum or maximum also sets the default, so zoom resets return to it.
	 */
	public void setXAxisMin(float max) { xMin = max;  xMinDefault = xMin; }
	public float getXAxisMin() { return xMin; }
	public void setXAxisMax(float max) { xMax = max;  xMaxDefault = xMax; }
	public float getXAxisMax() { return xMax; }
	
	public boolean isShowZoneLabels() { return showZoneLabels; } 
	
    public void setXAxisLabelColor(int max) { xAxisLabelColor = max; }
    public void setScreenBackgroundColor(int max) { screenBackgroundColor = max; }
    public void setGridBackgroundColor(int max) { gridBackgroundColor = max; }
    public void setGridColor(int max) { gridColor = max; }

    public Rect getGridRect(){ return gridRect;}
    /**
     * Overwritten by any later pan, pinch, zoom or axis adjustment.
     */
    public void setXAxisLabelIncrement(float f) { xLabelUnitIncrement = f;}
    public void setGridLineWidth(float max) { gridLineWidth = max; }	
    public void showGrid(boolean aFlag) {
        showHorGrid = aFlag; showVerGrid = aFlag;
    }
    public void showHorGrid(boolean aFlag) {
        showHorGrid = aFlag;
    }
    public void showVerGrid(boolean aFlag) {
        showVerGrid = aFlag;
    }
    public void setTitleLabel(String s) {
        titleLabel = s;
    }
    public void setTitleLabelSize(int max) { titleLabelSize = max; }
    public void setUnitsLabel(String s) {
        unitsLabel = s;
    }
    public void setUnitsLabelSize(int max) { unitsLabelSize = max; }
    public void showGradientBackground(boolean aFlag) {
        showGradientBackground = aFlag;
    }
    /**
     * Redraws only when the value actually changes.
     */
    public void setDaylightMode(boolean aFlag) {
        if (daylightMode==aFlag) return;
        daylightMode = aFlag;
        redrawChart();
    }
    /**
     * Unless rolling display is allowed, the app theme decides: daylight when FDTheme reports a
     * non-dark theme, ignoring the stored flag.
     */
    public boolean isDaylightMode() { boolean f = daylightMode;
        if (!shouldAllowRollingDisplay) f = !FDTheme.isDarkTheme();
        return f;
    }

    public void showZoneLabels(boolean aFlag) { showZoneLabels = aFlag; }
    public void enableTapToZoom(boolean aFlag) { tapToZoomEnabled = aFlag; }

    public void enablePinching(boolean aFlag) { enablePinching = aFlag; }


    public void enableDragging(boolean aFlag) { enableDragging = aFlag; }
    public void setDrawSmoothed(boolean b){ drawSmoothed = b; }
	public void setSmoothingSpan(int b){ smoothingSpan = b; }
    public void setDrawRawData(boolean b){ drawRawData = b; }
    public void setShouldAllowRollingDisplay(boolean aFlag) { shouldAllowRollingDisplay = aFlag; }
    public void setRollingDisplayMode(boolean aFlag) { rollingDisplayMode = aFlag; }

    public void setTapToZoomAroundLastPoint(boolean b){ tapToZoomAroundLastPoint = b; }
    public void setShowZoneLabels(boolean b){ showZoneLabels = b; }
	
	/**
	 * Without a parent set, touches never block pager interception.
	 */
	public void setViewParent(ViewPager a){ parent = a; }
}
