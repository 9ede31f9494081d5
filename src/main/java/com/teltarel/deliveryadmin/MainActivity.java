/*
 * Starts the Capacitor bridge activity with four native plugins registered and, on Android 8.0 and
 * later, creates a high-importance notification channel that plays a bundled sound and vibrates in
 * a custom pattern.
 */
package com.teltarel.deliveryadmin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private static final String CHANNEL_ID = "novos_pedidos";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Plugins are registered before super.onCreate, where the bridge is created, so they exist
        // when it starts.
        registerPlugin(BluetoothPrinterPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(PedidoAlarmPlugin.class);
        registerPlugin(ProductVisionPlugin.class);
        super.onCreate(savedInstanceState);
        criarCanalNovosPedidos();
    }

    private void criarCanalNovosPedidos() {
        // Notification channels exist only from API 26, so older versions return without creating
        // one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        Uri soundUri = Uri.parse(
            "android.resource://" + getPackageName() + "/" + R.raw.novo_pedido
        );

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Novos Pedidos",
            NotificationManager.IMPORTANCE_HIGH
        );

        channel.setDescription("Alertas sonoros de novos pedidos recebidos no ZM Delivery");
        channel.setSound(soundUri, audioAttributes);
        channel.enableVibration(true);
        // Values are milliseconds that alternate between off and on, starting with a 0 ms delay.
        channel.setVibrationPattern(
            new long[]{0, 500, 200, 500, 200, 800, 300, 1000}
        );

        NotificationManager notificationManager =
            getSystemService(NotificationManager.class);

        // Creating a channel whose id already exists does not change its sound or vibration, so
        // those changes only take effect under a new id.
        notificationManager.createNotificationChannel(channel);
    }
}
