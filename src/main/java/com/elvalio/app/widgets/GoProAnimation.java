package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.kit.development.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Looping frame animation loaded from assets. Call instantiate() before start(), otherwise start()
 * does nothing.
 */
public class GoProAnimation extends ImageView {
    
	private final static String TAG = "GoProAnimation";
	private final static String DIGIFIT_XML_NAMESPACE = "http://www.elvalio.com";
	
	private int fps = 15;
    
    private AnimationDrawable animation;   
    
    public GoProAnimation(Context context) {
    	super(context);
    }
    
    public GoProAnimation(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	// The frame rate can be set from layout XML through the "fps" attribute in the app's own
    	// namespace. It stays 15 when the attribute is absent.
    	fps = attrs.getAttributeIntValue(DIGIFIT_XML_NAMESPACE, "fps", fps);
    }
    
    public void instantiate() {
		initWithFramesFromAssetDirectory("goproanimation/");
    }

    /**
     * Initialize this component with a list of frames named in a specific way.
     * 
     * The resulting animation is set as the background of this view and owns the frame timing.
     * 
     * @param path						the asset-based path to the directory containing the frames to be used for this animation instance.
     */
    private void initWithFramesFromAssetDirectory(String path) {
        AssetManager mgr = getContext().getAssets();
        
        String filename;
        animation = new AnimationDrawable();        
        Drawable d;
		InputStream is = null;
		BufferedInputStream bis;
		
		BitmapFactory.Options options = null;
		
        // Frames 1 to 28 are added in order, with single digits zero-padded: i = 7 opens
        // "goproanimation/upgrade_gopro_07.png". A frame whose file fails to open is logged and
        // skipped.
        for(int i = 1; i <= 28; i++) {
            filename = String.format("%supgrade_gopro_%s%d.png", path, (i < 10 ? "0" : ""), i);
            try {
				is = mgr.open(filename); 
                
	            bis = new BufferedInputStream(is, 8000);
				
				// decode at reduced size to save memory
				// inSampleSize is the divisor in each dimension; 2 = 1/2
				options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				
	            d =	new BitmapDrawable(getContext().getResources(), BitmapFactory.decodeStream(bis, null, options));
	            
	            // Each frame's duration is fixed when the frame is added, so setFPS() after
	            // instantiate() does not retime existing frames.
	            animation.addFrame(d, millisForFps());

	            if(is != null) is.close();	
	            is = null;
			} catch (IOException e) {
				DebugLog.e(TAG, "IOException: " + e);
			}
        }
        
        // Uses the sampled dimensions of the last decoded frame as the view's minimum size.
        setMinimumWidth(options.outWidth);
    	setMinimumHeight(options.outHeight);
        
        // set this animation as the controlling animation for this image view
        animation.setOneShot(false);
        setBackgroundDrawable(animation);
    }
    
    /**
     * Get the millis between frames based on the stored fps.
     */
    private int millisForFps() {
    	// At the default 15 fps each frame lasts 1000 / 15 = 66 ms, using integer division. Zero
    	// or negative fps falls back to 50 ms.
    	return (fps > 0 ? 1000 / fps : 50);
    }
    
    public int getFPS() {
    	return fps;
    }
    
    public void setFPS(int fps) {
    	this.fps = fps;
    }
    
    public void start() {
    	if(animation != null) {
    		animation.start();
    	}
    }
}
