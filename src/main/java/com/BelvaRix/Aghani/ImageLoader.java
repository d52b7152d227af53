/*
 * Sets an image view's drawable directly from a resource id on the caller's thread.
 */
package com.BelvaRix.Aghani;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Shows a screen's background image.
 */
final class ImageLoader {
    static void loadImage(ImageView imageView, Resources resources, int drawableId) {
        imageView.setImageDrawable(resources.getDrawable(drawableId));
    }
}
