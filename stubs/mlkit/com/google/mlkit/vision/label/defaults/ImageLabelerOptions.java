// Stand-in for ML Kit's default labeller options; the stand-in labeller finds no labels to filter
// by confidence.
package com.google.mlkit.vision.label.defaults;

public final class ImageLabelerOptions {
    private ImageLabelerOptions() { }

    public static final class Builder {
        public Builder setConfidenceThreshold(float confidenceThreshold) {
            // The threshold is dropped here, whereas ML Kit keeps it in the options.
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions();
        }
    }
}
