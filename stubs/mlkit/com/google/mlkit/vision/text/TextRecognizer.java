// Stand-in for ML Kit's TextRecognizer, which can't run on this host: it hands the bitmap to
// Debian's tesseract-ocr (the `tesseract` command) and builds Text from what it prints, a block for
// each paragraph and a line for each line.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public Task<Text> process(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        return Tasks.call(worker, () -> read(bitmap));
    }

    public void close() {
        worker.shutdown();
    }

    private static Text read(Bitmap bitmap) throws Exception {
        // Unlike ML Kit, which reads the image in memory, this writes a temporary PNG for the
        // tesseract command to read.
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String output = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) throw new IOException("tesseract failed");

            String text = output.replace("\f", "").trim();
            List<Text.TextBlock> blocks = new ArrayList<>();
            // Blocks follow tesseract's paragraphs, which are separated by blank lines, rather
            // than ML Kit's layout analysis, and blank lines make no line.
            for (String paragraph : text.split("\n\\s*\n")) {
                List<Text.Line> lines = new ArrayList<>();
                for (String line : paragraph.split("\n")) {
                    if (!line.trim().isEmpty()) lines.add(new Text.Line(line.trim()));
                }
                if (!lines.isEmpty()) blocks.add(new Text.TextBlock(lines));
            }
            return new Text(text, blocks);
        } finally {
            png.delete();
        }
    }
}
