/*
 * Watches each layout pass and, while c() on the chooser view returns true, calls dismiss() on the
 * object from f() when the view is hidden, or show() otherwise.
 */
package com.BelvaRix.Aghani;

import android.view.ViewTreeObserver;

// Keeps the chooser popup in step with the visibility of the chooser view.
final class ChooserLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final ActivityChooserView chooserView;
    ChooserLayoutListener(ActivityChooserView chooserView){
        this.chooserView = chooserView;
    }
    
    public void onGlobalLayout() {
        if(this.chooserView.c()) {
        // When shown, a is told of the change only if it is set, so a null a is tolerated.
        if(!this.chooserView.isShown()) {
           this.chooserView.f().dismiss();
        } else {
           this.chooserView.f().show();
           if(this.chooserView.a != null) {
              this.chooserView.a.subUiVisibilityChanged(true);
           }
         }
        }
    }
    
}
