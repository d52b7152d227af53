package com.BelvaRix.Aghani;

/**
 * Usage analytics. The app sends none, so the About dialog's analytics notice stays hidden.
 */
final class Analytics {
    static boolean isEnabled() {
        return false;
    }
}
