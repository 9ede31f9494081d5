// Plain stand-in for ML Kit's image labeller: no package on this host can label images, so it
// finds no labels.
package com.google.mlkit.vision.label;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class ImageLabeler {
    public Task<List<ImageLabel>> process(InputImage image) {
        return Tasks.forResult(Collections.<ImageLabel>emptyList());
    }

    /**
     * Frees nothing here, whereas ML Kit's close releases the labeller.
     */
    public void close() { }
}
