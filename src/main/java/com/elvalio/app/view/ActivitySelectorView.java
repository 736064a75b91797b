/*
 * Single carousel page that inflates a layout holding one image and fills it with the activity's
 * carousel photo from the app's assets. The photo is decoded once, at construction. In the dark
 * theme the image starts at a reduced alpha. ActivitySelector reads the image through getImageView
 * to fade pages while scrolling.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;

import java.io.InputStream;

public class ActivitySelectorView extends RelativeLayout {
    private static final String TAG = "ActivitySelectorView";
    public static final float ACTIVITY_SELECTOR_DARK_THEME_ALPHA_SETTING = 0.60f;

    private ActivitySelector.ActivitySelectorItem activitySelectorItem;
    private ImageView imageView;

    public ActivitySelectorView(Context context, ActivitySelector.ActivitySelectorItem activitySelectorItem) {
        super(context);
        inflate(context, R.layout.activity_selector_view, this);
        imageView = (ImageView) findViewById(R.id.activity_selector_view_image);
        this.activitySelectorItem = activitySelectorItem;
        setup();
    }

    private void setup() {
        if (activitySelectorItem != null && activitySelectorItem.getWorkoutTypeDef() != null) {
            // Looks the photo up under the Carousel folder of the packaged assets, using the
            // config's photo name.
            String uriPath = String.format("Carousel/%s", activitySelectorItem.getWorkoutTypeDef().getCarouselPhotoName());
            Bitmap bitmap = null;
            // Any failure to open or decode the asset is only logged; the image then keeps
            // whatever the layout gave it.
            try {
                InputStream ims = getContext().getAssets().open(uriPath);
                bitmap = BitmapFactory.decodeStream(ims);
                ims.close();
                imageView.setImageBitmap(bitmap);
            }
            catch(Exception e)
            {
                DebugLog.e(TAG, "Exception: " + e);
            }


            // This starting alpha of 0.60 is overwritten once ActivitySelector's scroll handler
            // sets fade values on the image.
            if (FDTheme.isDarkTheme()) {
                imageView.setAlpha(ACTIVITY_SELECTOR_DARK_THEME_ALPHA_SETTING);
            }
        }
    }

    /**
     * Exposed so the carousel can set a per-page alpha.
     */
    public ImageView getImageView() {
        return imageView;
    }

}
