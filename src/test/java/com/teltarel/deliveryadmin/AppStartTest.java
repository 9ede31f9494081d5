package com.teltarel.deliveryadmin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric launches MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchBuildsTheBridgeWithThePluginsAndTheOrderChannel() {
        MainActivity activity = new Panel().activity;
        for (String plugin : new String[]{"BluetoothPrinter", "AppUpdate", "PedidoAlarm", "ProductVision"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("novos_pedidos");
        assertEquals(Uri.parse("android.resource://com.teltarel.deliveryadmin/" + R.raw.novo_pedido), channel.getSound());
        assertArrayEquals(new long[]{0, 500, 200, 500, 200, 800, 300, 1000}, channel.getVibrationPattern());
        System.out.println("MainActivity started with " + activity.getBridge().getWebView().getClass().getSimpleName());
    }
}
