/*
 * Decides once whether home-as-up applies and caches the answer: true when mode is not "none" or
 * the activity has an up button. Later calls return the cached answer and ignore their arguments.
 */
package com.BelvaRix.Aghani;

import android.app.Activity;

/**
 * Helper for home-up support.
 */
public final class HomeUpHelper {
  private boolean homeUpChecked;
  private boolean homeUpEnabled;

  public final boolean shouldUseHomeAsUp(Activity activity, String mode) {
    // Example: a first call with mode "none" and no up button gives false for every later call,
    // whatever mode is passed.
    if (!homeUpChecked) {
      homeUpEnabled = !"none".equals(mode) || ActivityHelper.getUpButton(activity) != null;
      homeUpChecked = true;
    }

    return homeUpEnabled;
  }
}
