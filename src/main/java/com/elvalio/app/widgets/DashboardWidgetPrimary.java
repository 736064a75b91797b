/*
 * Composite view showing an icon with a large primary value and its units, whose layout is
 * inflated by setOrientation, called from the constructor. Each orientation change removes all
 * children and inflates fresh views sized for tablet or phone and orientation. The fresh views
 * replace the fields, so any icon, text or colour set earlier is lost until the setters run again.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.kit.util.DensityTool;

/**
 * widget inside widget used to show an icon, units text and a bigger text field for the primary stat.
 *
 */
public class DashboardWidgetPrimary extends RelativeLayout {
	ImageView image;
	TextView primaryText;
	TextView primaryUnits;
	
    /**
     * Read by setupViews to size the primary text, so it must be set before inflation.
     */
    boolean isLandscape;
    private static final int PHONE_PRIMARY_TEXT_SIZE = 64;
    private static final int PHONE_PRIMARY_TEXT_SIZE_LANDSCAPE = 40;
    private static final int PHONE_PRIMARY_UNITS_TEXT_SIZE = 24;
    /**
     * Tablet sizes ignore orientation; only phones shrink the primary text in landscape.
     */
    private static final int TABLET_PRIMARY_TEXT_SIZE = 104;
    private static final int TABLET_PRIMARY_UNITS_TEXT_SIZE = 52;
    
	public DashboardWidgetPrimary(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(getContext().getResources().getConfiguration().orientation);
    }
	
	private void setupViews() {
        // Inflating with this view as root attaches the layout's children directly to this
        // RelativeLayout.
        View.inflate(getContext(), R.layout.dashboard_widget_primary, this);
        image = (ImageView) findViewById(R.id.stats_icon);
        primaryText = (TextView) findViewById(R.id.primary_text);
        primaryUnits = (TextView) findViewById(R.id.primary_units);
        
        // text sizes depend on tablet and orientation
        final boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Sizes are in sp (the setTextSize default): a tablet gets 104, a landscape phone 40 and a
        // portrait phone 64, while units stay 52 or 24.
        primaryText.setTextSize(isTablet ? TABLET_PRIMARY_TEXT_SIZE : isLandscape ? PHONE_PRIMARY_TEXT_SIZE_LANDSCAPE : PHONE_PRIMARY_TEXT_SIZE);
        primaryUnits.setTextSize(isTablet ? TABLET_PRIMARY_UNITS_TEXT_SIZE : PHONE_PRIMARY_UNITS_TEXT_SIZE);
        
        // drop shadow on the text views
        final int radius = DensityTool.adjustToDensity(getContext(), 0.5f);
        final int dx = DensityTool.adjustToDensity(getContext(), 1.0f);
        // dy equals dx, so the shadow sits diagonally down and to the right of the text.
        final int dy = dx;
        final int color = Color.BLACK;
        primaryText.setShadowLayer(radius, dx, dy, color);
        primaryUnits.setShadowLayer(radius, dx, dy, color);
	}

	void setOrientation(int orientation) {
		// Clearing first keeps the next inflation from stacking a second copy of the layout beside
		// the old one.
		removeAllViews();
		isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
		setupViews();
	}
	
	public void setImageView(int resId) {
		image.setImageResource(resId);
	}
	public void setPrimaryText(String newText){
		primaryText.setText(newText);
	}
	public void setPrimaryTextColor(int color) {
		primaryText.setTextColor(color);
	}
	public void setPrimaryUnits(String text) {
		primaryUnits.setText(text);
	}
	public void setPrimaryUnitsColor(int color) {
		primaryUnits.setTextColor(color);
	}
	
}
