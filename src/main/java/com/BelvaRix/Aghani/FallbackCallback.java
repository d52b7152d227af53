package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;

/**
 * Handed to a network by FallbackManager, so that a network that cannot show can ask for the
 * next one, and a network that showed can start the walk over.
 */
public interface FallbackCallback
{
   void resetFallbackIndex();

   void showNextFallback(Activity activity, View rootView);
}
