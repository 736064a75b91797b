/*
 * Map view that reports confirmed single taps and double taps, with their view coordinates, to an
 * optional listener. onInterceptTouchEvent hands each event to a GestureDetector only to observe
 * it and returns the MapView's own decision, so the map keeps its normal gesture handling.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.gms.maps.MapView;

public class GestureMapView extends MapView {
	
	private GestureDetector detector;
	
	private OnGestureMapViewListener listener;

	public GestureMapView(Context context) {
		super(context);
		detector = new GestureDetector(getContext(), new GestureListener());
	}
	
	public GestureMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(getContext(), new GestureListener());
	}
	
	public void setListener(OnGestureMapViewListener listener) {
		this.listener = listener;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		detector.onTouchEvent(ev);        
		return super.onInterceptTouchEvent(ev);        
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	if(listener != null) {
        		listener.onDoubleTap(e.getX(), e.getY());
        	}
            return false;
        }

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if(listener != null) {
				listener.onSingleTap(e.getX(), e.getY());
			}
			return false;
		}
        
    }
	
	public interface OnGestureMapViewListener {
		public void onDoubleTap(float x, float y);
		public void onSingleTap(float x, float y);
	}
}
