/*
 * Maps a printer profile and paper width to a Driver that turns plain text, an order or a test
 * page into bytes. Only the escpos_generic profile at 58 or 80 mm is accepted; any other input
 * throws IllegalArgumentException.
 */
package com.teltarel.deliveryadmin;

import org.json.JSONObject;

public final class PrinterDrivers {
    private PrinterDrivers() { }

    public static Driver resolve(String profile, int widthMm) {
        if (!"escpos_generic".equals(profile)) throw new IllegalArgumentException("Perfil de impressão não suportado: " + profile);
        if (widthMm != 58 && widthMm != 80) throw new IllegalArgumentException("Selecione largura de 58 mm ou 80 mm.");
        // 80 mm paper gets 48 columns and 58 mm gets 32, and every method of the returned driver
        // uses that count.
        final int columns = widthMm == 80 ? 48 : 32;
        return new Driver() {
            public byte[] text(String body, boolean ascii) { return EscPosReceipt.plain(body, ascii, columns); }
            public byte[] order(JSONObject order, JSONObject school, boolean ascii) { return EscPosReceipt.order(order, school, ascii, columns); }
            public byte[] test(boolean ascii) {
                StringBuilder ruler = new StringBuilder();
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < columns; i++) {
                    // The ruler repeats the digits 1 to 9 and then 0, so it ends in 2 on 32
                    // columns and in 8 on 48, which shows whether a full line fits; the accented
                    // words check character output.
                    ruler.append((i + 1) % 10);
                    line.append('-');
                }
                return text("ZM DELIVERY\nESC/POS Genérico - " + widthMm + " mm\n" + line + "\n" + ruler + "\nJoão, pão, açúcar, café\nConexão Bluetooth Classic/SPP", ascii);
            }
        };
    }

    public interface Driver {
        byte[] text(String body, boolean ascii);
        byte[] order(JSONObject order, JSONObject school, boolean ascii);
        byte[] test(boolean ascii);
    }
}
