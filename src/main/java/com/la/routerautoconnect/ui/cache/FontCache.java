/*
 * A single process-wide instance maps each FontName to a Typeface. getInstance creates it lazily
 * under a class lock, cacheFont replaces any earlier font for the key, and getFont returns null
 * for a key that was never cached.
 */
package com.la.routerautoconnect.ui.cache;

import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public class FontCache {

    private static FontCache fontCache;

    private Map<FontName, Typeface> fontMap = new HashMap<FontName, Typeface>();

    public enum FontName {
        RALEWAY_REGULAR,
        RALEWAY_BOLD,
        FONT_AWESOME
    };

    private FontCache() {}

    public static FontCache getInstance() {

        synchronized (FontCache.class) {
            if (fontCache == null) {
                fontCache = new FontCache();
            }
        }
        return fontCache;
    }

    public void cacheFont(FontName fontName, Typeface font) {
        fontMap.put(fontName, font);
    }

    public Typeface getFont(FontName fontName) {
        return fontMap.get(fontName);
    }
}
