/*
 * Holds one static slot per ad network type and passes the activity's start, resume and pause to
 * every filled slot, skipping empty ones. As a FallbackCallback it also keeps a shared
 * currentFallbackIndex: showNextFallback advances it and searches upward for a network to show in
 * a view under the given root, and resetFallbackIndex sets it back to 0. All state is static, so
 * every instance and activity share the same networks and index. In this class only
 * showNextFallback assigns a slot, and only leadBoltNetwork, when fallbackDisabled is true.
 */
package com.BelvaRix.Aghani;

import android.app.Activity;
import android.view.View;

/**
 * Instances hold no state of their own; a network that is handed this instance as its
 * fallbackCallback acts on the shared static index.
 */
public final class FallbackManager implements FallbackCallback {
   /**
    * One slot per network type; each stays null until created, and every dispatch method checks
    * for null before calling it.
    */
   private static InterstitialNetwork interstitialNetwork;
   private static BannerNetwork bannerNetwork;
   private static VideoNetwork videoNetwork;
   private static NativeNetwork nativeNetwork;
   private static NoOpNetwork1 noOpNetwork1;
   private static AppNetwork appNetwork;
   private static LeadBoltNetwork leadBoltNetwork;
   private static TapNetwork tapNetwork;
   private static NoOpNetwork4 noOpNetwork4;
   private static SplashNetwork splashNetwork;
   private static NoOpNetwork5 noOpNetwork5;
   private static OfferNetwork offerNetwork;
   private static NoOpNetwork3 noOpNetwork3;
   private static NoOpNetwork2 noOpNetwork2;
   private static RewardNetwork rewardNetwork;
   /**
    * Shared position in the fallback order. It starts at 0, showNextFallback moves it up, and
    * resetFallbackIndex puts it back to 0.
    */
   private static int currentFallbackIndex;
   /**
    * Compile-time constant. When true it raises the minimum for maxFallbackIndex from 0 to 1 and
    * enables the LeadBolt branch of the search in showNextFallback.
    */
   private static final boolean fallbackDisabled = false;
   private static final boolean loggingEnabled = false;
   private static int slotC = -1;
   private static int slotD = -1;
   private static int slotE = -1;
   private static int slotF = -1;
   private static int slotG = -1;
   private static int slotH = -1;
   private static int slotI = 0;
   private static int slotJ = -1;
   private static int slotK = -1;
   private static int slotL = -1;
   private static int slotM = -1;
   private static int slotN = -1;
   private static int slotO = -1;
   private static int slotP = -1;
   private static int slotQ = -1;
   private static int slotR = -1;
   private static int slotS = -1;
   private static int slotT = -1;
   private static int slotU = -1;
   private static int slotV = -1;
   private static int slotW = -1;
   private static int slotX2 = -1;
   private static int slotY = -1;
   private static int slotZ = -1;
   private static int slotAu = -1;
   private static int slotBu = -1;
   private static int slotCu = -1;
   private static int slotDu = -1;
   private static int slotEu = -1;
   private static int slotFu = -1;
   private static boolean fallbackActive;
   /**
    * Highest index the search in showNextFallback tries before giving up; it is fixed when the
    * class loads.
    */
   private static final int maxFallbackIndex;

   static {
	   fallbackActive = false;
      int minimum = 0;
      if (fallbackDisabled) {
         minimum = 1;
      }

      // max(0, 9) and max(1, 9) are both 9, so the search covers indexes up to 9 whichever way
      // fallbackDisabled is set.
      maxFallbackIndex = Math.max(minimum, 9);
   }

   /**
    * Calls onStart on each filled slot in a fixed order, from interstitial to reward;
    * dispatchResume and dispatchPause use the same order.
    */
   static void dispatchStart(Activity activity) {
      // The null checks let lifecycle calls arrive before any network exists; a slot that is never
      // filled is simply skipped.
      if(interstitialNetwork != null) {
         interstitialNetwork.onStart(activity);
      }

      if(bannerNetwork != null) {
         bannerNetwork.onStart(activity);
      }

      if(videoNetwork != null) {
         videoNetwork.onStart(activity);
      }

      if(nativeNetwork != null) {
         nativeNetwork.onStart(activity);
      }

      if(noOpNetwork1 != null) {
         noOpNetwork1.onStart(activity);
      }

      if(appNetwork != null) {
         appNetwork.onStart(activity);
      }

      if(leadBoltNetwork != null) {
         leadBoltNetwork.onStart(activity);
      }

      if(tapNetwork != null) {
         tapNetwork.onStart(activity);
      }

      if(noOpNetwork4 != null) {
         noOpNetwork4.onStart(activity);
      }

      if(splashNetwork != null) {
         splashNetwork.onStart(activity);
      }

      if(noOpNetwork5 != null) {
         noOpNetwork5.onStart(activity);
      }

      if(offerNetwork != null) {
         offerNetwork.onStart(activity);
      }

      if(noOpNetwork3 != null) {
         noOpNetwork3.onStart(activity);
      }

      if(noOpNetwork2 != null) {
         noOpNetwork2.onStart(activity);
      }

      if(rewardNetwork != null) {
         rewardNetwork.onStart(activity);
      }

   }

   // Only reads each configured network; nothing is called on them.
   static void findActiveNetwork() {
      if(interstitialNetwork != null) {
         InterstitialNetwork network = interstitialNetwork;
      }

      if(bannerNetwork != null) {
         BannerNetwork network = bannerNetwork;
      }

      if(videoNetwork != null) {
         VideoNetwork network = videoNetwork;
      }

      if(nativeNetwork != null) {
         NativeNetwork network = nativeNetwork;
      }

      if(noOpNetwork1 != null) {
         NoOpNetwork1 network = noOpNetwork1;
      }

      if(appNetwork != null) {
         AppNetwork network = appNetwork;
      }

      if(leadBoltNetwork != null) {
         LeadBoltNetwork network = leadBoltNetwork;
      }

      if(tapNetwork != null) {
         TapNetwork network = tapNetwork;
      }

      if(noOpNetwork4 != null) {
         NoOpNetwork4 network = noOpNetwork4;
      }

      if(splashNetwork != null) {
         SplashNetwork network = splashNetwork;
      }

      if(noOpNetwork5 != null) {
         NoOpNetwork5 network = noOpNetwork5;
      }

      if(offerNetwork != null) {
         OfferNetwork network = offerNetwork;
      }

      if(noOpNetwork3 != null) {
         NoOpNetwork3 network = noOpNetwork3;
      }

      if(noOpNetwork2 != null) {
         NoOpNetwork2 network = noOpNetwork2;
      }

      if(rewardNetwork != null) {
         RewardNetwork network = rewardNetwork;
      }

   }

   /**
    * Same order as dispatchStart, calling onResume; the activity is passed unchanged to each
    * network.
    */
   static void dispatchResume(Activity activity) {
      if(interstitialNetwork != null) {
         interstitialNetwork.onResume(activity);
      }

      if(bannerNetwork != null) {
         bannerNetwork.onResume(activity);
      }

      if(videoNetwork != null) {
         videoNetwork.onResume(activity);
      }

      if(nativeNetwork != null) {
         nativeNetwork.onResume(activity);
      }

      if(noOpNetwork1 != null) {
         noOpNetwork1.onResume(activity);
      }

      if(appNetwork != null) {
         appNetwork.onResume(activity);
      }

      if(leadBoltNetwork != null) {
         leadBoltNetwork.onResume(activity);
      }

      if(tapNetwork != null) {
         tapNetwork.onResume(activity);
      }

      if(noOpNetwork4 != null) {
         noOpNetwork4.onResume(activity);
      }

      if(splashNetwork != null) {
         splashNetwork.onResume(activity);
      }

      if(noOpNetwork5 != null) {
         noOpNetwork5.onResume(activity);
      }

      if(offerNetwork != null) {
         offerNetwork.onResume(activity);
      }

      if(noOpNetwork3 != null) {
         noOpNetwork3.onResume(activity);
      }

      if(noOpNetwork2 != null) {
         noOpNetwork2.onResume(activity);
      }

      if(rewardNetwork != null) {
         rewardNetwork.onResume(activity);
      }

   }

   // Only reads each configured network; nothing is called on them.
   static void findReadyNetwork() {
      if(interstitialNetwork != null) {
         InterstitialNetwork network = interstitialNetwork;
      }

      if(bannerNetwork != null) {
         BannerNetwork network = bannerNetwork;
      }

      if(videoNetwork != null) {
         VideoNetwork network = videoNetwork;
      }

      if(nativeNetwork != null) {
         NativeNetwork network = nativeNetwork;
      }

      if(noOpNetwork1 != null) {
         NoOpNetwork1 network = noOpNetwork1;
      }

      if(appNetwork != null) {
         AppNetwork network = appNetwork;
      }

      if(leadBoltNetwork != null) {
         LeadBoltNetwork network = leadBoltNetwork;
      }

      if(tapNetwork != null) {
         TapNetwork network = tapNetwork;
      }

      if(noOpNetwork4 != null) {
         NoOpNetwork4 network = noOpNetwork4;
      }

      if(splashNetwork != null) {
         SplashNetwork network = splashNetwork;
      }

      if(noOpNetwork5 != null) {
         NoOpNetwork5 network = noOpNetwork5;
      }

      if(offerNetwork != null) {
         OfferNetwork network = offerNetwork;
      }

      if(noOpNetwork3 != null) {
         NoOpNetwork3 network = noOpNetwork3;
      }

      if(noOpNetwork2 != null) {
         NoOpNetwork2 network = noOpNetwork2;
      }

      if(rewardNetwork != null) {
         RewardNetwork network = rewardNetwork;
      }

   }

   /**
    * Calls onPause on each filled slot, in the same order as start and resume.
    */
   static void dispatchPause(Activity activity) {
      if(interstitialNetwork != null) {
         interstitialNetwork.onPause(activity);
      }

      if(bannerNetwork != null) {
         bannerNetwork.onPause(activity);
      }

      if(videoNetwork != null) {
         videoNetwork.onPause(activity);
      }

      if(nativeNetwork != null) {
         nativeNetwork.onPause(activity);
      }

      if(noOpNetwork1 != null) {
         noOpNetwork1.onPause(activity);
      }

      if(appNetwork != null) {
         appNetwork.onPause(activity);
      }

      if(leadBoltNetwork != null) {
         leadBoltNetwork.onPause(activity);
      }

      if(tapNetwork != null) {
         tapNetwork.onPause(activity);
      }

      if(noOpNetwork4 != null) {
         noOpNetwork4.onPause(activity);
      }

      if(splashNetwork != null) {
         splashNetwork.onPause(activity);
      }

      if(noOpNetwork5 != null) {
         noOpNetwork5.onPause(activity);
      }

      if(offerNetwork != null) {
         offerNetwork.onPause(activity);
      }

      if(noOpNetwork3 != null) {
         noOpNetwork3.onPause(activity);
      }

      if(noOpNetwork2 != null) {
         noOpNetwork2.onPause(activity);
      }

      if(rewardNetwork != null) {
         rewardNetwork.onPause(activity);
      }

   }

   /**
    * The body is empty, so calling this leaves every slot as it was.
    */
   static void initNetworks() {
   }

   @Override
   public final void resetFallbackIndex() {
      // The message is built and then discarded. Only the assignment has an effect, so the next
      // showNextFallback starts its search at index 1.
      StringBuilder builder = new StringBuilder();
      String message = builder.append("resetting mCurrentFallbackIndex from ").append(currentFallbackIndex).append(" to 0").toString();
      currentFallbackIndex = 0;
   }

   @Override
   public final void showNextFallback(Activity activity, View rootView) {
      // A null root skips everything, including the index advance.
      if (rootView != null) {
         // The messages are built but never written out.
         StringBuilder builder = new StringBuilder();
         String message = builder.append("getNextFallbackNetwork - mCurrentFallbackIndex is: ").append(currentFallbackIndex).toString();
         builder = new StringBuilder();
         // index and the stored currentFallbackIndex both become one past the old value, so a
         // start from 0 searches from 1 and stores 1 even if nothing is found.
         int index = currentFallbackIndex + 1;
         message = builder.append("getNextFallbackNetwork starting from: ").append(index).toString();
         index = currentFallbackIndex + 1;
         currentFallbackIndex = index;

         // Ends up either null or the LeadBolt slot; no other network is chosen here.
         FallbackNetwork network;
            while(true) {
               // Past maxFallbackIndex the search stops with no network. With fallbackDisabled
               // false, index simply climbs: starting at 1 it takes nine increments to reach 10,
               // where the loop breaks; a start above 9 breaks at once.
               if(index > maxFallbackIndex) {
                  network = null;
                  break;
               }

               // The LeadBolt network is created on its first selection and reused after that;
               // currentFallbackIndex records the index where it was picked.
               if(fallbackDisabled && index == -1) {
                  currentFallbackIndex = index;
                  if(leadBoltNetwork == null) {
                     leadBoltNetwork = new LeadBoltNetwork();
                  }

                  network = leadBoltNetwork;
                  builder = new StringBuilder();
                  message = builder.append("chose LeadBolt, index: ").append(index).toString();
                  break;
               }

               ++index;
            }

            if(network != null) {
               // The chosen network is linked back to this manager and flagged as coming from the
               // fallback path before it is offered a view.
               network.fallbackCallback = this;
               network.fromFallback = true;
            }

            if(network != null) {
               // The network's priority selects the view under rootView. If no view matches,
               // canShowIn is never called and nothing is shown; when it is called, its boolean
               // result is not used.
               View targetView = ViewFinder.findView(rootView, network.getPriority());
               if(targetView != null) {
                  network.canShowIn(activity, targetView);
                  return;
               }
            }
         }

   }
}
