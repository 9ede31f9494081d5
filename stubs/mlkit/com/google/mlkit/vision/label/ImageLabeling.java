// Stand-in for ML Kit's ImageLabeling: hands out the labeller of this folder.
package com.google.mlkit.vision.label;

import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;

public final class ImageLabeling {
    private ImageLabeling() { }

    public static ImageLabeler getClient(ImageLabelerOptions options) {
        // The options are ignored here, whereas ML Kit configures the labeller from them.
        return new ImageLabeler();
    }
}
