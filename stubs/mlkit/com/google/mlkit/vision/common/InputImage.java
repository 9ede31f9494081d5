// Stand-in for ML Kit's InputImage, which can't run on this host: it holds the bitmap that the
// recognisers in this folder read.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only an upright bitmap (rotation 0) is read as it is; the rotation is not applied.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Any rotation is accepted here, whereas ML Kit throws unless it is 0, 90, 180 or 270.
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
