/*
 * A FallbackNetwork that never shows anything: canShowIn, isReady and showIn all return false and
 * its priority is 0. The class is not final, but each override is, so a subclass cannot change
 * these answers.
 */
package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NoOpNetwork1 extends FallbackNetwork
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
