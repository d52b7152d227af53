/*
 * Starts screens for the caller. launchIntent passes a ready intent to LifecycleHelper.
 * launchActivityByName resolves a class name relative to the activity's package: if that class is
 * an Activity it is launched the same way, with FLAG_ACTIVITY_CLEAR_TOP added; otherwise an
 * instance is created and every runIntent method the class declares is invoked with the activity.
 * Both launch paths call LifecycleHelper.prepare before runWhenReady, and a failed class lookup or
 * creation is only logged.
 */
package com.BelvaRix.Aghani;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
   public static void launchIntent(Activity activity, Intent intent) {
      LifecycleHelper.prepare();
      LifecycleHelper.runWhenReady(activity, new IntentLaunchTask(activity, intent));
   }

   /**
    * packageFullName is appended after a dot, so "player.Main" in package com.x becomes
    * com.x.player.Main; a name that already starts with a dot gives two dots and ends in the
    * ClassNotFoundException branch.
    */
   public static void launchActivityByName(Activity activity, String packageFullName, String logString) {
      String runClassName = activity.getPackageName() + "." + packageFullName;

      try {
         Class runClass = Class.forName(runClassName);
         if(Activity.class.isAssignableFrom(runClass)) {
            Intent intent = new Intent(activity, runClass);
            // With CLEAR_TOP, the activities stacked above an existing instance of the target are
            // finished, so the user returns to that instance instead of a second copy being piled
            // on.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            LifecycleHelper.prepare();
            LifecycleHelper.runWhenReady(activity, new IntentLaunchTask(activity, intent));
         } else {
            // Not an activity: create it and call each of its runIntent methods.
            Object obj = runClass.newInstance();

            // Only methods the class declares itself are scanned, not inherited ones; every method
            // named runIntent is invoked with the activity as its single argument.
            Method[] methodList = runClass.getDeclaredMethods();
            int methodListLen = methodList.length;

            for(int i = 0; methodListLen > i; ++i) {
               Method method = methodList[i];
               if(method.getName().equals("runIntent")) {
                  try {
                     // An exception thrown inside runIntent arrives wrapped in
                     // InvocationTargetException and is dropped here, so the loop goes on with the
                     // remaining methods.
                     method.invoke(obj, new Object[]{activity});
                  } catch (InvocationTargetException e) {
                  }
               }
            }
         }
      } catch (ClassNotFoundException e) {
         // The message is written to the log, and nothing is launched.
         String log = "Unknown class '" + runClassName + "' for '" + logString + "' activity.";
         Log.e("ActivityLauncher", log, e);
      } catch (InstantiationException | IllegalAccessException e) {
         Log.e("ActivityLauncher", "Cannot create '" + runClassName + "' for '" + logString + "' activity.", e);
      }

   }
}
