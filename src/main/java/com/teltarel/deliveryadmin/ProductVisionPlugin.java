/*
 * Takes a photo sent as base64 or a data URL and runs ML Kit on-device text recognition and image
 * labeling on it in parallel. It resolves with the recognized text, its non-blank lines and up to
 * eight labels. Both tasks are awaited together and each is checked on its own, so one can fail
 * without losing the other. The call is rejected only when neither yields a finding, and the
 * clients and bitmap are released after the result is settled.
 */
package com.teltarel.deliveryadmin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.List;

@CapacitorPlugin(name = "ProductVision")
public class ProductVisionPlugin extends Plugin {

    @PluginMethod
    public void analyze(PluginCall call) {
        final String dataUrl = call.getString("dataUrl");

        if (dataUrl == null || dataUrl.trim().isEmpty()) {
            call.reject("Nenhuma imagem foi enviada.");
            return;
        }

        try {
            String pureBase64 = dataUrl;
            // Everything after the first comma is the payload, which drops a data: URL header;
            // input with no comma is decoded whole.
            int separatorIndex = dataUrl.indexOf(",");

            if (separatorIndex >= 0) {
                pureBase64 = dataUrl.substring(separatorIndex + 1);
            }

            // Base64.decode throws IllegalArgumentException on malformed input, which the outer
            // catch turns into a rejection.
            byte[] imageBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                imageBytes,
                0,
                imageBytes.length
            );

            // decodeByteArray returns null when the bytes are not an image format it supports.
            if (bitmap == null) {
                call.reject("Não foi possível decodificar a imagem.");
                return;
            }

            // With rotation 0 the bitmap is analysed exactly as stored.
            InputImage image = InputImage.fromBitmap(bitmap, 0);

            TextRecognizer textRecognizer =
                TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);

            // The labeler itself drops labels with confidence under 0.50.
            ImageLabeler imageLabeler = ImageLabeling.getClient(
                new ImageLabelerOptions.Builder()
                    .setConfidenceThreshold(0.50f)
                    .build()
            );

            Task<Text> textTask = textRecognizer.process(image);
            Task<List<ImageLabel>> labelsTask = imageLabeler.process(image);

            // whenAllComplete waits for both tasks whether they succeed or fail.
            Tasks.whenAllComplete(textTask, labelsTask).addOnCompleteListener(task -> {
                try {
                    JSObject result = new JSObject();
                    boolean hasTextOrLabels = false;

                    // A successful recognition counts as a finding even when it found no text.
                    if (textTask.isSuccessful() && textTask.getResult() != null) {
                        Text visionText = textTask.getResult();

                        result.put("text", visionText.getText());

                        JSArray lines = new JSArray();

                        for (Text.TextBlock block : visionText.getTextBlocks()) {
                            for (Text.Line line : block.getLines()) {
                                String lineText = line.getText();

                                // Lines are trimmed and blank ones skipped.
                                if (lineText != null && !lineText.trim().isEmpty()) {
                                    lines.put(lineText.trim());
                                }
                            }
                        }

                        result.put("lines", lines);
                        hasTextOrLabels = true;
                    } else {
                        result.put("text", "");
                        result.put("lines", new JSArray());
                    }

                    JSArray labels = new JSArray();

                    if (labelsTask.isSuccessful() && labelsTask.getResult() != null) {
                        List<ImageLabel> labelList = labelsTask.getResult();
                        int count = 0;

                        for (ImageLabel imageLabel : labelList) {
                            // Keeps at most the first 8 labels, in the order the labeler returned
                            // them.
                            if (count >= 8) break;

                            JSObject labelObject = new JSObject();
                            labelObject.put("text", imageLabel.getText());
                            labelObject.put("confidence", imageLabel.getConfidence());
                            labelObject.put("index", imageLabel.getIndex());

                            labels.put(labelObject);
                            count++;
                        }

                        if (labelList.size() > 0) {
                            hasTextOrLabels = true;
                        }
                    }

                    result.put("labels", labels);

                    // Reached only when text recognition failed and labeling gave no labels.
                    if (!hasTextOrLabels) {
                        call.reject("Não foi possível identificar informações nesta foto.");
                        return;
                    }

                    call.resolve(result);
                } catch (Exception e) {
                    call.reject("Erro ao processar resultado da imagem.", e);
                } finally {
                    // Runs on every path, including the early rejection, closing both per-call
                    // clients and recycling the bitmap once the call is settled.
                    textRecognizer.close();
                    imageLabeler.close();

                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            });

        } catch (Exception error) {
            call.reject("Erro ao analisar a foto do produto.", error);
        }
    }
}
