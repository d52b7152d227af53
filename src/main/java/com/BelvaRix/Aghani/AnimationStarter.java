/*
 * Starts an animation on a view when posted and run, holding the view only weakly so a pending
 * post does not keep a discarded view alive.
 */
package com.BelvaRix.Aghani;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
   private final WeakReference viewRef;
   private final Animation animation;

   public AnimationStarter(View view, Animation animation)
   {
      this.viewRef = new WeakReference(view);
      this.animation = animation;
   }

   @Override
   public final void run()
   {
      View localView = (View)this.viewRef.get();
      Animation localAnimation = this.animation;
      // 8 is View.GONE, so a collected view, a null animation or a gone view makes run do nothing.
      if ((localView != null) && (localAnimation != null) && (localView.getVisibility() != 8))
         localView.startAnimation(localAnimation);
   }
}
