/*
 * Shows either a looping frame animation or a single still image as the view's background, loaded
 * from app assets. The choice comes from a type string given to the constructor or read from XML
 * attributes, along with the frame rate. Nothing is loaded until instantiate() is called, and
 * start() has an effect only after a frame animation has been built.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.elvalio.kit.development.DebugLog;

import java.io.BufferedInputStream;
import java.io.IOException;

public class AndyAnimation extends ImageView {

    public static final String ANDY_HANDS_AT_SIDE     = "hands_at_side";
    public static final String ANDY_ANIMATION_BLACK_BACKGROUND = "black_bg";
    public static final String ANDY_ANIMATION_WHITE_BACKGROUND = "white_bg";
    private static final String TAG = "AndiAnimation";
    
    /**
     * Namespace for the custom type and fps XML attributes read by the attribute constructor.
     */
    private static final String DIGIFIT_XML_NAMESPACE = "http://blog.elvalio.com";
    
    private AnimationDrawable animation;
    /**
     * The default of 20 frames per second gives each frame 50 ms.
     */
    private int fps = 20;
    
    //black_bg or white_bg == play animation pics
    //hands_at_side == play static image
    private String type;
    
    public AndyAnimation(Context context, String type){
        super(context);
        this.type = type;
    }
    
    public AndyAnimation(Context context, AttributeSet set){
        super(context, set);
        // A missing attribute leaves type null, and instantiate then loads nothing.
        type = set.getAttributeValue(DIGIFIT_XML_NAMESPACE, "type");
        fps  = set.getAttributeIntValue(DIGIFIT_XML_NAMESPACE, "fps", 20);
    }
    
    public void instantiate(){
        DebugLog.i(TAG,"instantiate()");
        // Calling equals on the constants keeps a null type from throwing.
        if(ANDY_ANIMATION_BLACK_BACKGROUND.equals(type))
        {
            initWithFramesFromAssetDirectory("andyanimation/blackbg/");
        }else if(ANDY_ANIMATION_WHITE_BACKGROUND.equals(type)){
            initWithFramesFromAssetDirectory("andyanimation/whitebg/");
        }else if(ANDY_HANDS_AT_SIDE.equals(type)){
            initAndyHandsAtSide();
        }
    }
    
    private void initAndyHandsAtSide(){
        AssetManager am = getContext().getAssets();
        BufferedInputStream bis = null;
        BitmapDrawable drawable = null;
        try{
            bis = new BufferedInputStream(am.open("andyanimation/andy-hands-at-side.png"),8000);
            
            BitmapFactory.Options options=new BitmapFactory.Options();
            // The still image is decoded at full size.
            options.inSampleSize = 1;
            Bitmap bm = BitmapFactory.decodeStream(bis, null, options);

            drawable = new BitmapDrawable(getContext().getResources(),bm);
            
            bis.close();
            
        }catch(IOException e){
            DebugLog.e(TAG,"IOException: " + e);
        }
        
        // If the asset fails to open, drawable is still null here and is set as the background as
        // it is.
        setBackgroundDrawable(drawable);
        
    }
    
    private void initWithFramesFromAssetDirectory(String dirname){
        AssetManager am = getContext().getAssets();
        BufferedInputStream bis = null;
        animation = new AnimationDrawable();
        BitmapFactory.Options options = null;
        
        for(int i=1;i<=50;i++){
            // Frames 1 to 50 are zero-padded to four digits, e.g. frame 7 opens
            // andisaltando0007.jpg and frame 23 opens andisaltando0023.jpg inside dirname.
            String frame_name = String.format("%sandisaltando00%s%d.jpg",dirname,(i<10?"0":""),i);

            try{
                bis = new BufferedInputStream(am.open(frame_name),8000);
                
                options=new BitmapFactory.Options();
                // Frames are decoded at half width and half height, so each uses a quarter of the
                // pixels.
                options.inSampleSize = 2;
                Bitmap bm = BitmapFactory.decodeStream(bis, null, options);

                BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(),bm);
                
                animation.addFrame(drawable, millisForFps());
                bis.close();
            }catch(IOException e){
                DebugLog.e(TAG,"IOException: " + e);
            }catch(java.lang.OutOfMemoryError e){
                DebugLog.e(TAG,"OUTOFMEMORYERROR: " + e);
                if(bis != null) try{ bis.close(); }catch(IOException ce){ DebugLog.e(TAG,"IOException: " + ce); }
                break;
            }
        }
        
        // The minimum size is taken from the last decoded frame, which is already scaled by the
        // sample size.
        setMinimumWidth(options.outWidth);
        setMinimumHeight(options.outHeight);
        
        // Not one-shot, so the animation loops until stopped.
        animation.setOneShot(false);
        setBackgroundDrawable(animation);
    }
    
    /**
     * Integer division, so 30 fps gives 33 ms. Zero or negative fps falls back to 50 ms.
     */
    private int millisForFps(){
        if(fps > 0)
            return 1000/fps;
        else
            return 50;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the fps
     */
    public int getFPS() {
        return fps;
    }

    /**
     * @param fps the fps to set
     */
    public void setFPS(int fps) {
        this.fps = fps;
    }
    
    /**
     * Start animating
     */
    public void start(){
        // animation exists only after a frame directory was loaded; the still image and an
        // unmatched type leave it null.
        if(animation != null) {
            DebugLog.i(TAG,"starting animation");
            animation.start();
        }
    }
    
}
