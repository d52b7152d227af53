package com.BelvaRix.Aghani;

import android.graphics.Color;

/**
 * Colours written as #RRGGBB, #AARRGGBB or a colour name. A colour that cannot be read throws
 * IllegalArgumentException, which the screens catch to keep the layout's colour.
 */
final class ColorParser {
    static int parse(String color) {
        return Color.parseColor(color);
    }
}
