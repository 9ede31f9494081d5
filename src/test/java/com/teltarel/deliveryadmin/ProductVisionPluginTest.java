/*
 * Drives the ProductVision plugin's analyze action through Panel.call under Robolectric, which
 * lets Android's Bitmap, Canvas and Base64 run on the JVM. One test sends a painted PNG with two
 * lines of text and expects them back both joined and split, with no labels. The other expects the
 * error messages for blank input and for input that is not an image.
 */
package com.teltarel.deliveryadmin;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reading a product photo, with text recognition handed on to tesseract.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductVisionPluginTest {
    /**
     * Wraps the data URL as {"dataUrl": ...} and returns the whole reply, which the tests read
     * under "data" on success and "error" on failure.
     */
    private static JSONObject analyze(Panel panel, String dataUrl) throws Exception {
        return panel.call("ProductVision", "analyze", new JSONObject().put("dataUrl", dataUrl));
    }

    @Test
    public void analyzeReadsThePrintedLines() throws Exception {
        Bitmap photo = Bitmap.createBitmap(640, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(48);
        canvas.drawText("LEITE INTEGRAL", 30, 80, paint);
        canvas.drawText("CAIXA 1 LITRO", 30, 160, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);

        // NO_WRAP keeps the base64 on one line, because the default flags would insert line breaks
        // into the data URL.
        JSONObject data = analyze(new Panel(), "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)).getJSONObject("data");
        assertEquals("LEITE INTEGRAL\nCAIXA 1 LITRO", data.getString("text"));
        assertEquals("[\"LEITE INTEGRAL\",\"CAIXA 1 LITRO\"]", data.getJSONArray("lines").toString());
        assertEquals(0, data.getJSONArray("labels").length());
    }

    @Test
    public void analyzeRejectsAnEmptyOrUndecodableImage() throws Exception {
        Panel panel = new Panel();
        // Whitespace alone must count as no image at all, not as an image that fails to decode.
        assertEquals("Nenhuma imagem foi enviada.", analyze(panel, " ").getJSONObject("error").getString("message"));
        assertEquals("Não foi possível decodificar a imagem.",
            analyze(panel, "data:image/png;base64," + Base64.encodeToString("no image".getBytes(), Base64.NO_WRAP)).getJSONObject("error").getString("message"));
    }
}
