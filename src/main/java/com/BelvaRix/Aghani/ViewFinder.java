package com.BelvaRix.Aghani;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view a network shows in: the first view under rootView, itself included, whose tag is
 * the network's priority.
 */
final class ViewFinder
{
   private ViewFinder()
   {
   }

   static View findView(View rootView, int priority)
   {
      if(Integer.valueOf(priority).equals(rootView.getTag()))
      {
         return rootView;
      }

      if(rootView instanceof ViewGroup)
      {
         ViewGroup group = (ViewGroup)rootView;
         for(int i = 0; i < group.getChildCount(); ++i)
         {
            View found = findView(group.getChildAt(i), priority);
            if(found != null)
            {
               return found;
            }
         }
      }

      return null;
   }
}
