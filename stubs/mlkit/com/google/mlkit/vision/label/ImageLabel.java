// Stand-in for ML Kit's ImageLabel: one label, its confidence and its index. The stand-in
// labeller makes none.
package com.google.mlkit.vision.label;

public abstract class ImageLabel {
    public abstract String getText();

    public abstract float getConfidence();

    public abstract int getIndex();
}
