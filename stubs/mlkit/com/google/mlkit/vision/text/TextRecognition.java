// Stand-in for ML Kit's TextRecognition: hands out the tesseract-backed recogniser of this folder.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() { }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // The options are ignored here, unlike ML Kit.
        return new TextRecognizer();
    }
}
