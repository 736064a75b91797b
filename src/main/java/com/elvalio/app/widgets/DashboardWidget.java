/*
 * A RelativeLayout that inflates a dashboard layout (an icon, a large primary value with units,
 * and three secondary value/unit pairs) and sizes its text for tablet or phone and for landscape.
 * The constructor reads the current orientation and passes it to setOrientation, which clears the
 * children, records landscape and re-inflates through setupViews, replacing every child field. The
 * public setters only push text, colors or an image into those children, so any values set before
 * a later setOrientation call are lost and must be set again.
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

public class DashboardWidget extends RelativeLayout {
    
    /**
     * Sizes go to TextView.setTextSize(float), which reads them as scaled pixels (sp); only the
     * phone primary text has a separate landscape size.
     */
    private static final int PHONE_PRIMARY_TEXT_SIZE = 64;
    private static final int PHONE_PRIMARY_TEXT_SIZE_LANDSCAPE = 44;
    private static final int PHONE_SECONDARY_TEXT_SIZE = 32;
    private static final int PHONE_PRIMARY_UNITS_TEXT_SIZE = 24;
    private static final int PHONE_SECONDARY_UNITS_TEXT_SIZE = 16;
    
    private static final int TABLET_PRIMARY_TEXT_SIZE = 104;
    private static final int TABLET_SECONDARY_TEXT_SIZE = 64;
    private static final int TABLET_PRIMARY_UNITS_TEXT_SIZE = 52;
    private static final int TABLET_SECONDARY_UNITS_TEXT_SIZE = 32;
    
    ImageView image;
    TextView primaryText;
    TextView primaryUnits;
    TextView secondaryLeftText;
    TextView secondaryLeftUnits;
    TextView secondaryCenterText;
    TextView secondaryCenterUnits;
    TextView secondaryRightText;
    TextView secondaryRightUnits;
    
    /**
     * Written only by setOrientation and read by setupViews, so it must be set before inflation.
     */
    boolean isLandscape;

    public DashboardWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Builds the views once at construction from the orientation in the current resource
        // configuration.
        setOrientation(getContext().getResources().getConfiguration().orientation);
    }
    
    private void setupViews() {
        // Inflating with this as root attaches the layout's children directly to this widget, so
        // the findViewById lookups below resolve against them.
        View.inflate(getContext(), R.layout.dashboard_widget, this);
        
        image = (ImageView) findViewById(R.id.stats_icon);
        primaryText = (TextView) findViewById(R.id.primary_text);
        primaryUnits = (TextView) findViewById(R.id.primary_units);
        secondaryLeftText = (TextView) findViewById(R.id.secondary_text_left);
        secondaryLeftUnits = (TextView) findViewById(R.id.secondary_units_left);
        secondaryCenterText = (TextView) findViewById(R.id.secondary_text_center);
        secondaryCenterUnits = (TextView) findViewById(R.id.secondary_units_center);
        secondaryRightText = (TextView) findViewById(R.id.secondary_text_right);
        secondaryRightUnits = (TextView) findViewById(R.id.secondary_units_right);
        
        // Read from resources, so the value follows whichever resource qualifiers match the
        // device.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        // Tablet wins over orientation: a tablet gets 104 in either orientation, a landscape phone
        // 44 and a portrait phone 64.
        primaryText.setTextSize(isTablet ? TABLET_PRIMARY_TEXT_SIZE : isLandscape ? PHONE_PRIMARY_TEXT_SIZE_LANDSCAPE : PHONE_PRIMARY_TEXT_SIZE);
        primaryUnits.setTextSize(isTablet ? TABLET_PRIMARY_UNITS_TEXT_SIZE : PHONE_PRIMARY_UNITS_TEXT_SIZE);
        secondaryLeftText.setTextSize(isTablet ? TABLET_SECONDARY_TEXT_SIZE : PHONE_SECONDARY_TEXT_SIZE);
        secondaryLeftUnits.setTextSize(isTablet ? TABLET_SECONDARY_UNITS_TEXT_SIZE : PHONE_SECONDARY_UNITS_TEXT_SIZE);
        secondaryCenterText.setTextSize(isTablet ? TABLET_SECONDARY_TEXT_SIZE : PHONE_SECONDARY_TEXT_SIZE);
        secondaryCenterUnits.setTextSize(isTablet ? TABLET_SECONDARY_UNITS_TEXT_SIZE : PHONE_SECONDARY_UNITS_TEXT_SIZE);
        secondaryRightText.setTextSize(isTablet ? TABLET_SECONDARY_TEXT_SIZE : PHONE_SECONDARY_TEXT_SIZE);
        secondaryRightUnits.setTextSize(isTablet ? TABLET_SECONDARY_UNITS_TEXT_SIZE : PHONE_SECONDARY_UNITS_TEXT_SIZE);
        
        // Both values come from DensityTool; the same shadowRadius is used as the x and y offset,
        // so the black shadow falls diagonally down-right, on the primary text and units only.
        int blurRadius = DensityTool.adjustToDensity(getContext(), 0.5f);
        int shadowRadius = DensityTool.adjustToDensity(getContext(), 1.0f);
        primaryText.setShadowLayer(blurRadius, shadowRadius, shadowRadius, Color.BLACK);
        primaryUnits.setShadowLayer(blurRadius, shadowRadius, shadowRadius, Color.BLACK);
    }
    
    void setOrientation(int orientation) { 
        // Needed because setupViews inflates into this widget again; without clearing, a second
        // copy of the layout would be added alongside the first.
        removeAllViews();
        
        isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        setupViews();
    }
    
    /**
     * resId is passed straight to ImageView.setImageResource.
     */
    public void setImageView(int resId) {
        image.setImageResource(resId);
    }

    public void setPrimaryText(String text) {
        primaryText.setText(text);        
    }
    
    /**
     * color is a packed ARGB int, as Color.BLACK is.
     */
    public void setPrimaryTextColor(int color) {
        primaryText.setTextColor(color);
    }
    
    public void setPrimaryUnits(String units) {
        primaryUnits.setText(units);        
    }
    
    public void setPrimaryUnitsColor(int color) {
        primaryUnits.setTextColor(color);
    }
    
    public void setSecondaryLeftText(String text) {
        secondaryLeftText.setText(text);        
    }
    
    public void setSecondaryLeftUnits(String units) {
        secondaryLeftUnits.setText(units);        
    }
    
    public void setSecondaryCenterText(String text) {
        secondaryCenterText.setText(text);        
    }
    
    public void setSecondaryCenterUnits(String units) {
        secondaryCenterUnits.setText(units);        
    }
    
    public void setSecondaryRightText(String text) {
        secondaryRightText.setText(text);        
    }
    
    public void setSecondaryRightUnits(String units) {
        secondaryRightUnits.setText(units);        
    }
    
}
