package com.teltarel.deliveryadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The new-order alarm, the order its notification opens, and receipt printing.
 */
@RunWith(RobolectricTestRunner.class)
public class PedidoAlarmPluginTest {
    private static final String RECEIPT = "<html><head><title>Comanda</title></head><body><div id=\"zm-receipt\">Pedido 42</div></body></html>";

    private static Intent orderIntent(String idExtra) {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("zm_open_orders", true).putExtra(idExtra, "42").putExtra("schoolId", "7");
    }

    @Test
    public void startRingsInTheForegroundAndStopEndsIt() throws Exception {
        Panel panel = new Panel();
        // The host's part: the media info of the alarm sound, which Robolectric can't read.
        Uri sound = Uri.parse("android.resource://com.teltarel.deliveryadmin/" + R.raw.novo_pedido);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(panel.activity, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));

        assertTrue(panel.call("PedidoAlarm", "start", new JSONObject().put("orderId", "42").put("schoolId", "7")).getBoolean("success"));
        Intent start = shadowOf(panel.activity.getApplication()).getNextStartedService();
        ServiceController<PedidoAlarmService> service = Robolectric.buildService(PedidoAlarmService.class, start).create().startCommand(0, 1);

        assertEquals(9001, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("alarme_pedidos", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("zm_open_orders", false));
        assertEquals("42", open.getStringExtra("orderId"));
        assertEquals("7", open.getStringExtra("schoolId"));
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        assertTrue(panel.call("PedidoAlarm", "stop").getBoolean("success"));
        assertEquals(PedidoAlarmService.class.getName(), shadowOf(panel.activity.getApplication()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNull(shadowOf(panel.activity.getSystemService(NotificationManager.class)).getNotification(9001));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aColdStartFromTheNotificationLeavesTheOrderPendingOnce() throws Exception {
        Panel panel = new Panel(orderIntent("orderId"));
        JSONObject order = panel.call("PedidoAlarm", "getPendingOrder").getJSONObject("data");
        assertTrue(order.getBoolean("requested"));
        assertEquals("42", order.getString("orderId"));
        assertEquals("7", order.getString("schoolId"));
        assertFalse(panel.call("PedidoAlarm", "getPendingOrder").getJSONObject("data").getBoolean("requested"));
    }

    @Test
    public void aTapWhileRunningFiresTheEventAndTakesPedidoIdAsTheOrder() throws Exception {
        Panel panel = new Panel();
        String opened = panel.listen("PedidoAlarm", "orderNotificationOpened");
        panel.drain();
        panel.controller.newIntent(orderIntent("pedidoId"));
        assertTrue(panel.await(opened).getBoolean("success"));
        assertEquals("42", panel.call("PedidoAlarm", "getPendingOrder").getJSONObject("data").getString("orderId"));
    }

    private static WebView printView(Panel panel) {
        return ReflectionHelpers.getField(panel.activity.getBridge().getPlugin("PedidoAlarm").getInstance(), "printWebView");
    }

    /**
     * Waits for printHtml to load its off-screen WebView, then does the host's part: the page
     * finishes loading and the measuring script answers.
     */
    private static WebView loadAndMeasure(Panel panel, String measure) throws Exception {
        WebView view = panel.until(() -> printView(panel));
        shadowOf(view).getWebViewClient().onPageFinished(view, "about:blank");
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(measure);
        return view;
    }

    @Test
    public void printHtmlMeasuresTheReceiptAndAsksForTheA8Print() throws Exception {
        Panel panel = new Panel();
        String print = panel.post("PedidoAlarm", "printHtml", new JSONObject().put("html", RECEIPT));
        WebView view = loadAndMeasure(panel, "{\"height\":320.5,\"overflow\":false}");
        String loaded = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(loaded.contains("<title>Comanda</title><style id=\"zm-native-paper\">html,body,#zm-receipt{width:52.07mm;}"));
        assertTrue(loaded.contains("</style></head><body>"));
        assertTrue(panel.await(print).getBoolean("success"));
        assertTrue(ShadowLog.getLogsForTag("ZMReceiptPrint").get(0).msg.startsWith("requested media=ISO_A8 mils=2050x2910 mm=52.07x73.914 margins=Margins{leftMils: 0, topMils: 0, rightMils: 0, bottomMils: 0}"));
        // The host has no print system, and its PrintManager says so when print is asked of it.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);

        assertEquals("Já existe uma impressão aberta. Conclua ou cancele antes de imprimir novamente.",
            panel.call("PedidoAlarm", "printHtml", new JSONObject().put("html", RECEIPT)).getJSONObject("error").getString("message"));
    }

    @Test
    public void printHtmlRejectsABadDocumentOrMeasure() throws Exception {
        Panel panel = new Panel();
        assertEquals("Documento térmico inválido. Atualize o painel do aplicativo.",
            panel.call("PedidoAlarm", "printHtml", new JSONObject().put("html", "<html><body>sem comanda</body></html>")).getJSONObject("error").getString("message"));

        String print = panel.post("PedidoAlarm", "printHtml", new JSONObject().put("html", RECEIPT));
        loadAndMeasure(panel, "{\"height\":320.5,\"overflow\":true}");
        assertEquals("Erro ao abrir impressão: Dimensões inválidas na comanda.", panel.await(print).getJSONObject("error").getString("message"));
        assertNull(printView(panel));
    }
}
