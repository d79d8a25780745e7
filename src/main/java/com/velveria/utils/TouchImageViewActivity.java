/*
 * Shows one image full screen with pinch zoom. The caller puts the image path or URI string under
 * IMAGE_PATH_EXTRA, and onCreate parses it into a Uri for a TouchImageView capped at 3x zoom.
 */
package com.velveria.utils;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.velveria.mydespar.R;

public class TouchImageViewActivity extends Activity {
    public final static String IMAGE_PATH_EXTRA = "IMAGE_PATH_EXTRA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String imageFullPath = getIntent().getStringExtra(IMAGE_PATH_EXTRA);
        setContentView(R.layout.activity_full_screen_image);
        TouchImageView img = (TouchImageView) findViewById(R.id.full_screen_image);
        img.setImageURI(Uri.parse(imageFullPath));
        img.setMaxZoom(3f);
    }

}
