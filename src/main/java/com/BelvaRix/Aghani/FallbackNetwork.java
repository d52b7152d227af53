package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network that FallbackManager can try. showNextFallback sets fallbackCallback and
 * fromFallback before it asks the network to show in the view found for its priority. The
 * lifecycle calls that FallbackManager forwards do nothing unless a network needs them.
 */
public abstract class FallbackNetwork
{
   FallbackCallback fallbackCallback;
   boolean fromFallback;

   protected abstract boolean canShowIn(Activity activity, View view);

   protected abstract int getPriority();

   protected abstract boolean isReady();

   public abstract boolean showIn(Activity activity, ViewGroup targetView, AdSlot adSlotName);

   public void onStart(Activity activity)
   {
   }

   public void onResume(Activity activity)
   {
   }

   public void onPause(Activity activity)
   {
   }
}
