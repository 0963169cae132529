/*
 * Base activity that, on every creation, loads three typefaces from the app's assets and stores
 * them in the shared FontCache under their FontName keys, so that screens built after it can look
 * them up.
 */
package com.la.routerautoconnect.ui.activities.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.la.routerautoconnect.ui.cache.FontCache;
import com.la.routerautoconnect.ui.cache.FontCache.FontName;

public class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeFont();
    }

    /**
     * Runs on each onCreate, so each later put replaces the earlier Typeface stored for the same
     * key.
     */
    private void initializeFont() {
        FontCache fontCache = FontCache.getInstance();
        fontCache.cacheFont(FontName.RALEWAY_REGULAR, Typeface.createFromAsset(getAssets(), "fonts/Raleway-v4020-Regular.otf"));
        fontCache.cacheFont(FontName.RALEWAY_BOLD, Typeface.createFromAsset(getAssets(), "fonts/Raleway-v4020-Bold.otf"));
        fontCache.cacheFont(FontName.FONT_AWESOME, Typeface.createFromAsset(getAssets(), "fonts/FontAwesome.otf"));
    }
}
