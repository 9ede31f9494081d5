package com.teltarel.deliveryadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * ESC/POS receipts sent over Bluetooth Classic/SPP to a paired printer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterPluginTest {
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    private Panel panel;
    private BluetoothDevice printer;

    /**
     * The host's part: Bluetooth on, the permission granted and one paired printer.
     */
    @Before
    public void setUp() {
        panel = new Panel();
        shadowOf(panel.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        printer = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(printer).setName("MPT-II");
        ShadowBluetoothAdapter adapter = shadowOf(panel.activity.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setEnabled(true);
        adapter.setBondedDevices(Collections.singleton(printer));
    }

    private JSONObject print(String method, int widthMm, boolean ascii, JSONObject extra) throws Exception {
        return panel.call("BluetoothPrinter", method, extra.put("address", ADDRESS).put("profile", "escpos_generic").put("widthMm", widthMm).put("ascii", ascii));
    }

    /**
     * The bytes the printer's socket received, read in the code page the receipt selects.
     */
    private String received(String charset) throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, Charset.forName(charset));
    }

    @Test
    public void listsThePrinterAndPrintsTheTestPage() throws Exception {
        JSONArray devices = panel.call("BluetoothPrinter", "listPairedDevices").getJSONObject("data").getJSONArray("devices");
        assertEquals("[{\"name\":\"MPT-II\",\"address\":\"" + ADDRESS + "\"}]", devices.toString());

        assertTrue(print("printTest", 58, true, new JSONObject()).getBoolean("success"));
        String page = received("US-ASCII");
        assertTrue(page.startsWith("\u001b@ZM DELIVERY\nESC/POS Generico - 58 mm\n"));
        assertTrue(page.contains("\n12345678901234567890123456789012\nJoao, pao, acucar, cafe\n"));
        assertTrue(page.endsWith("\u001bd\u0004\u001dV\u0001"));
    }

    @Test
    public void printsAnOrderWithItsItemsAndTotalInCodePage850() throws Exception {
        JSONObject order = new JSONObject().put("number", "42").put("customer", "Ana").put("total", 9).put("notes", "Sem cebola")
            .put("items", new JSONArray().put(new JSONObject().put("quantity", 2).put("name", "Pão de queijo").put("price", 4.5)));
        assertTrue(print("printOrder", 58, false, new JSONObject().put("order", order).put("school", new JSONObject().put("name", "Escola Central"))).getBoolean("success"));
        assertEquals("\u001b@\u001bt\u0002Escola Central\nPedido #42\nCliente: Ana\n" + "-".repeat(32) + "\n"
            + "2x Pão de queijo         R$ 4,50\n" + "-".repeat(32) + "\nTOTAL                    R$ 9,00\nObs: Sem cebola\n"
            + "\u001bd\u0004\u001dV\u0001", received("IBM850"));
    }

    @Test
    public void wrapsPlainTextToTheColumns() throws Exception {
        assertTrue(print("printText", 58, true, new JSONObject().put("text", "Entregar na portaria do bloco B ate as 11h30, ligar antes")).getBoolean("success"));
        assertTrue(received("US-ASCII").startsWith("\u001b@Entregar na portaria do bloco B\nate as 11h30, ligar antes\n"));
    }

    @Test
    public void rejectsAnUnknownProfileOrWidthAnUnpairedPrinterAndBluetoothOff() throws Exception {
        assertEquals("Selecione largura de 58 mm ou 80 mm.", print("printTest", 70, true, new JSONObject()).getJSONObject("error").getString("message"));
        assertEquals("Perfil de impressão não suportado: star", panel.call("BluetoothPrinter", "printTest",
            new JSONObject().put("address", ADDRESS).put("profile", "star").put("widthMm", 58)).getJSONObject("error").getString("message"));
        assertEquals("Impressora não pareada. Pareie a impressora nas configurações do Android.", panel.call("BluetoothPrinter", "printTest",
            new JSONObject().put("address", "00:00:00:00:00:01").put("profile", "escpos_generic").put("widthMm", 80)).getJSONObject("error").getString("message"));
        shadowOf(panel.activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals("Ative o Bluetooth para usar a impressora.", print("printTest", 58, true, new JSONObject()).getJSONObject("error").getString("message"));
    }

    @Test
    public void asksForBluetoothConnectAndRejectsWhenItIsRefused() throws Exception {
        shadowOf(panel.activity.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        String list = panel.post("BluetoothPrinter", "listPairedDevices", new JSONObject());
        ShadowActivity.IntentForResult request = panel.until(() -> shadowOf(panel.activity).getNextStartedActivityForResult());
        // The host's part: the user refuses in the system dialog.
        shadowOf(panel.activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.BLUETOOTH_CONNECT})
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED}));
        assertEquals("Permita o acesso ao Bluetooth para usar a impressora.", panel.await(list).getJSONObject("error").getString("message"));
    }
}
