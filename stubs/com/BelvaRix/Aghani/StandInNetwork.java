package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for an outside ad network, which is an outside service and is not rebuilt: the base of
 * the stand-in networks in stubs/. It is never ready, never shows an ad and takes the lifecycle
 * calls without doing anything.
 */
abstract class StandInNetwork extends FallbackNetwork
{
   @Override
   protected final boolean canShowIn(Activity activity, View view)
   {
      return false;
   }

   @Override
   protected final int getPriority()
   {
      return 0;
   }

   @Override
   protected final boolean isReady()
   {
      return false;
   }

   @Override
   public final boolean showIn(Activity activity, ViewGroup targetView, AdSlot adSlotName)
   {
      return false;
   }
}
