/*
 * Runs the order alarm as a foreground service: a persistent high-priority notification on its own
 * channel plus a looping sound played with alarm audio usage. onCreate creates the channel, posts
 * the notification and starts the sound. Each onStartCommand refreshes the notification with the
 * order ids from its intent and restarts the sound if it stopped or failed. Tapping the
 * notification reopens MainActivity with zm_open_orders set, which PedidoAlarmPlugin reads as a
 * pending order. onDestroy frees the player and removes the notification.
 */
package com.teltarel.deliveryadmin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PedidoAlarmService extends Service {

    private static final String CHANNEL_ID = "alarme_pedidos";
    private static final int NOTIFICATION_ID = 9001;

    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        criarCanalAlarme();
        // The service enters the foreground here, before any ids are known; onStartCommand then
        // replaces this notification under the same id.
        iniciarForeground(null);
        iniciarSom();
    }

    private void criarCanalAlarme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Alarme de Novos Pedidos",
                NotificationManager.IMPORTANCE_HIGH
            );

            channel.setDescription("Alarme persistente para novos pedidos do ZM Delivery");
            channel.enableVibration(true);

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void iniciarForeground(Intent source) {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.putExtra("zm_open_orders", true);

        if (source != null) {
            // Only these three extras are copied, and only when present, so the notification
            // carries the ids the plugin reads.
            for (String key : new String[]{"orderId", "pedidoId", "schoolId"}) {
                String value = source.getStringExtra(key);
                if (value != null) openIntent.putExtra(key, value);
            }
        }

        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front and delivers the
        // intent through onNewIntent instead of creating a new activity.
        openIntent.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent whose extras each
        // start overwrites, so a tap opens the latest order.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT |
            PendingIntent.FLAG_IMMUTABLE
        );

        // setOnlyAlertOnce keeps each refresh from alerting again; the continuous sound comes from
        // the MediaPlayer.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("🔔 NOVO PEDIDO")
            .setContentText("Novo pedido recebido. Toque para atender.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .build();

        startForeground(NOTIFICATION_ID, notification);
    }

    private void iniciarSom() {
        // Keeps a second call from starting an overlapping player.
        if (mediaPlayer != null) return;

        Uri soundUri = Uri.parse(
            "android.resource://" + getPackageName() + "/" + R.raw.novo_pedido
        );

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            );
            mediaPlayer.setDataSource(this, soundUri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // After a failure the field is null, so the next onStartCommand tries again; meanwhile
            // the service stays in the foreground with no sound.
            liberarSom();
            Log.e("PedidoAlarm", "Não foi possível iniciar o alarme", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        iniciarForeground(intent);

        try {
            if (mediaPlayer == null) {
                iniciarSom();
            } else if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        } catch (IllegalStateException e) {
            liberarSom();
            iniciarSom();
        }

        // If the system kills the service, it is not recreated until it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        liberarSom();
        stopForeground(STOP_FOREGROUND_REMOVE);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }

        super.onDestroy();
    }

    private void liberarSom() {
        // The field is cleared first so a released player is never left referenced. An exception
        // from stop is ignored, and release still runs.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;

        if (player == null) return;

        try {
            player.stop();
        } catch (IllegalStateException ignored) {
        } finally {
            player.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
