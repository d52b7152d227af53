package com.BelvaRix.Aghani;

import android.app.Activity;

/**
 * Called by every screen at the end of onCreate. The screens keep their window as the theme makes
 * it: no window feature or flag is set here.
 */
final class WindowHelper {
    static void apply(Activity activity) {
    }
}
