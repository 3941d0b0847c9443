/*
 * Decodes the resource with BitmapFactory's default options, on the calling thread and with no
 * caching, and sets the bitmap on the view; a null decode clears the image.
 */
package com.selvavel.roqia_almass;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an ImageView as a bitmap.
 */
public final class ImageLoader
{
    private ImageLoader()
    {
    }

    public static void loadImage(ImageView view, Resources resources, int resId)
    {
        view.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
    }
}
