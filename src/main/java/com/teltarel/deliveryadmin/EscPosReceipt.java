package com.teltarel.deliveryadmin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ESC/POS bytes for a thermal printer: initialise, the text wrapped to the column count, then feed
 * and cut.
 */
final class EscPosReceipt {
    private static final byte[] INIT = {0x1B, 0x40};
    /**
     * ESC t 2 selects code page 850 (Latin-1 multilingual), which holds the Portuguese accents.
     */
    private static final byte[] CODE_PAGE_850 = {0x1B, 0x74, 2};
    /**
     * ESC d 4 feeds four lines so the last one clears the cutter, then GS V 1 cuts.
     */
    private static final byte[] FEED_AND_CUT = {0x1B, 0x64, 4, 0x1D, 0x56, 1};
    private static final Locale BRAZIL = new Locale("pt", "BR");

    private EscPosReceipt() { }

    static byte[] plain(String body, boolean ascii, int columns) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(INIT, 0, INIT.length);
        String text = wrap(body, columns);
        byte[] encoded;
        if (ascii) {
            // João becomes Joao: the accents are split off and dropped.
            encoded = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").getBytes(StandardCharsets.US_ASCII);
        } else {
            out.write(CODE_PAGE_850, 0, CODE_PAGE_850.length);
            encoded = text.getBytes(Charset.forName("IBM850"));
        }
        out.write(encoded, 0, encoded.length);
        out.write(FEED_AND_CUT, 0, FEED_AND_CUT.length);
        return out.toByteArray();
    }

    /**
     * Reads school.name and order.number, customer, items (quantity, name, price), total and notes.
     */
    static byte[] order(JSONObject order, JSONObject school, boolean ascii, int columns) {
        String rule = repeat('-', columns);
        StringBuilder text = new StringBuilder();
        text.append(school.optString("name")).append('\n');
        text.append("Pedido #").append(order.optString("number")).append('\n');
        text.append("Cliente: ").append(order.optString("customer")).append('\n').append(rule).append('\n');
        JSONArray items = order.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            text.append(twoColumns(item.optInt("quantity", 1) + "x " + item.optString("name"), money(item.optDouble("price", 0)), columns));
        }
        text.append(rule).append('\n').append(twoColumns("TOTAL", money(order.optDouble("total", 0)), columns));
        String notes = order.optString("notes");
        if (!notes.isEmpty()) text.append("Obs: ").append(notes).append('\n');
        return plain(text.toString(), ascii, columns);
    }

    private static String money(double value) {
        return String.format(BRAZIL, "R$ %.2f", value);
    }

    /**
     * The right text is aligned to the last column, or goes to a line of its own when both do not
     * fit.
     */
    private static String twoColumns(String left, String right, int columns) {
        int gap = columns - left.length() - right.length();
        if (gap < 1) return left + "\n" + repeat(' ', columns - right.length()) + right + "\n";
        return left + repeat(' ', gap) + right + "\n";
    }

    /**
     * String.repeat needs Android 13; this runs from the minimum SDK.
     */
    private static String repeat(char character, int count) {
        char[] characters = new char[Math.max(0, count)];
        Arrays.fill(characters, character);
        return new String(characters);
    }

    /**
     * Breaks each line longer than the column count at its last space that fits, or inside a word
     * longer than a line.
     */
    private static String wrap(String body, int columns) {
        StringBuilder out = new StringBuilder();
        for (String line : body.replace("\r", "").split("\n")) {
            while (line.length() > columns) {
                int cut = line.lastIndexOf(' ', columns);
                if (cut <= 0) cut = columns;
                out.append(line, 0, cut).append('\n');
                line = line.substring(cut).trim();
            }
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
