/*
 * Connects the web app to the order alarm and to receipt printing. The launching intent, read in
 * load, or a later one from handleOnNewIntent becomes a pending order that the web side takes once
 * with getPendingOrder. A later intent also fires orderNotificationOpened so the page knows to
 * ask. start and stop only start or stop PedidoAlarmService. printHtml renders checked receipt
 * HTML in an off-screen WebView, measureReceipt polls it until it is ready, and then the system
 * print dialog opens with an adapter that destroys the view when the job ends.
 */
package com.teltarel.deliveryadmin;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "PedidoAlarm")
public class PedidoAlarmPlugin extends Plugin {

    /**
     * Written by the intent handlers and read-then-cleared by getPendingOrder; volatile lets the
     * unsynchronized null check in handleOnNewIntent see the latest value.
     */
    private volatile JSObject pendingOrder;
    /**
     * Non-null while a print is being prepared or shown, which allows one print at a time; each
     * callback compares against it so work for a released view stops.
     */
    private WebView printWebView;
    private static final String PRINT_LOG_TAG = "ZMReceiptPrint";
    /**
     * The A8 width in mils (thousandths of an inch) times 25.4/1000 gives about 52 mm of paper,
     * and RECEIPT_CONTENT_MM of that is used for content.
     */
    private static final int RECEIPT_WIDTH_MILS = PrintAttributes.MediaSize.ISO_A8.getWidthMils();
    private static final double RECEIPT_WIDTH_MM = RECEIPT_WIDTH_MILS * 25.4 / 1000.0;
    private static final double RECEIPT_CONTENT_MM = 50.0;

    /**
     * Accepts an intent only when it has zm_open_orders=true or tipo=novo_pedido; otherwise
     * pendingOrder keeps its earlier value. orderId falls back to the pedidoId extra.
     */
    private synchronized void captureOrderIntent(Intent intent) {
        if (intent == null) return;

        final boolean requested =
            intent.getBooleanExtra("zm_open_orders", false) ||
            "novo_pedido".equals(intent.getStringExtra("tipo"));

        if (!requested) return;

        JSObject order = new JSObject();
        order.put("requested", true);

        final String orderId = intent.getStringExtra("orderId");
        order.put("orderId", orderId != null ? orderId : intent.getStringExtra("pedidoId"));
        order.put("schoolId", intent.getStringExtra("schoolId"));

        pendingOrder = order;
    }

    @Override
    public void load() {
        captureOrderIntent(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        captureOrderIntent(intent);
        // Fires when this intent was captured or an earlier order is still unread; the event
        // carries no data, so the page must call getPendingOrder.
        if (pendingOrder != null) {
            notifyListeners("orderNotificationOpened", new JSObject());
        }
    }

    @PluginMethod
    public synchronized void getPendingOrder(PluginCall call) {
        // Hands the order out at most once: the field is cleared in the same synchronized block,
        // so a second call gets requested=false.
        JSObject out = pendingOrder;
        pendingOrder = null;
        if (out == null) {
            out = new JSObject();
            out.put("requested", false);
        }
        call.resolve(out);
    }

    @PluginMethod
    public void start(PluginCall call) {
        Intent intent = new Intent(getContext(), PedidoAlarmService.class);
        intent.putExtra("orderId", call.getString("orderId"));
        intent.putExtra("schoolId", call.getString("schoolId"));

        // From API 26 the service must be started with startForegroundService and must then call
        // startForeground, which PedidoAlarmService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }

        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), PedidoAlarmService.class);
        getContext().stopService(intent);
        call.resolve();
    }

    @PluginMethod
    public void printHtml(final PluginCall call) {
        String html = call.getString("html");
        // Rejects HTML without the zm-receipt element or a closing head tag, because the measuring
        // script looks up that id and the paper CSS is inserted before </head>.
        if (html == null || !html.contains("id=\"zm-receipt\"") || !html.contains("</head>")) {
            call.reject("Documento térmico inválido. Atualize o painel do aplicativo.");
            return;
        }
        if (getActivity() == null) {
            call.reject("Activity Android indisponível.");
            return;
        }

        // The WebView is created and used on the UI thread, where the busy check and the
        // assignment also run, alongside the view's own callbacks.
        getActivity().runOnUiThread(() -> {
            if (printWebView != null) {
                call.reject("Já existe uma impressão aberta. Conclua ou cancele antes de imprimir novamente.");
                return;
            }

            final WebView view = new WebView(getActivity());
            printWebView = view;
            try {
                view.getSettings().setJavaScriptEnabled(true);
                view.getSettings().setAllowFileAccess(false);
                view.getSettings().setAllowContentAccess(false);
                // With network, file and content access off, only what is inside the HTML itself
                // can load.
                view.getSettings().setBlockNetworkLoads(true);
                view.getSettings().setTextZoom(100);
                view.getSettings().setUseWideViewPort(false);
                view.getSettings().setLoadWithOverviewMode(false);

                // Converts the paper width to CSS pixels at 96 per inch and then to device pixels.
                // For example, 52.07 mm gives about 196.8 CSS px, which at density 2.0 is 393.6
                // and rounds up to 394.
                int pageWidth = (int) Math.ceil(RECEIPT_WIDTH_MM * 96.0 / 25.4 * getContext().getResources().getDisplayMetrics().density);
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(pageWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                // A manual layout gives the detached view a width to render at; the height is at
                // least 1 because nothing has loaded yet.
                view.layout(0, 0, pageWidth, Math.max(1, view.getMeasuredHeight()));

                view.setWebViewClient(new WebViewClient() {
                    private boolean prepared;

                    @Override
                    public void onPageFinished(WebView finishedView, String url) {
                        // onPageFinished can fire more than once, so the flag starts measuring
                        // only once, with a 15 second deadline.
                        if (prepared) return;
                        prepared = true;
                        measureReceipt(view, call, SystemClock.uptimeMillis() + 15000);
                    }
                });

                // Centres the 50 mm content: with about 52.07 mm of paper, each side gets about
                // 1.035 mm.
                double horizontalPadding = (RECEIPT_WIDTH_MM - RECEIPT_CONTENT_MM) / 2;
                String nativeCss =
                    "<style id=\"zm-native-paper\">html,body,#zm-receipt{width:" + RECEIPT_WIDTH_MM + "mm;}" +
                    "#zm-receipt{padding-left:" + horizontalPadding + "mm;padding-right:" + horizontalPadding + "mm;}</style>";
                // The paper rules go just before </head>, so they follow any styles earlier in the
                // head.
                view.loadDataWithBaseURL(null, html.replace("</head>", nativeCss + "</head>"), "text/html", "UTF-8", null);
            } catch (Exception error) {
                // Freeing the slot on a setup failure lets a later print run.
                releasePrintView(view);
                call.reject("Erro ao preparar impressão: " + error.getMessage());
            }
        });
    }

    private void measureReceipt(final WebView view, final PluginCall call, final long deadline) {
        // Stops the polling loop once this view has been released or replaced.
        if (printWebView != view) return;
        // The script returns null until the receipt element exists, fonts have loaded and every
        // image is complete. After that it returns the receipt height and whether its content is
        // more than 1 px wider than its box.
        String script = "(() => { const r = document.getElementById('zm-receipt');" +
            "if (!r || document.fonts.status !== 'loaded' || Array.from(document.images).some(i => !i.complete)) return null;" +
            "return {height:r.getBoundingClientRect().height, overflow:r.scrollWidth > r.clientWidth + 1}; })()";
        view.evaluateJavascript(script, result -> {
            if (printWebView != view) return;
            try {
                // evaluateJavascript passes back JSON text, so a null result arrives as the string
                // "null". That case polls again every 50 ms until the deadline and then fails.
                if ("null".equals(result)) {
                    if (SystemClock.uptimeMillis() >= deadline) throw new IllegalStateException("Tempo esgotado ao medir a comanda.");
                    view.postDelayed(() -> measureReceipt(view, call, deadline), 50);
                    return;
                }

                JSONObject metrics = new JSONObject(result);
                double heightPx = metrics.getDouble("height");
                if (!Double.isFinite(heightPx) || heightPx <= 0 || metrics.getBoolean("overflow")) {
                    throw new IllegalStateException("Dimensões inválidas na comanda.");
                }

                // These A8 portrait, no-margin, monochrome attributes are only the starting
                // request; the dialog can change them.
                final PrintAttributes attributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A8.asPortrait())
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                    .build();
                Log.i(PRINT_LOG_TAG, "requested " + describePrintAttributes(attributes));

                PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
                if (manager == null) throw new IllegalStateException("Serviço de impressão não disponível.");

                // The WebView adapter does the real work; the wrapper only logs the effective
                // attributes and releases the view when the job ends.
                final PrintDocumentAdapter delegate = view.createPrintDocumentAdapter("Comanda ZM Delivery");
                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                    @Override
                    public void onStart() { delegate.onStart(); }

                    @Override
                    public void onLayout(
                        PrintAttributes oldAttributes,
                        PrintAttributes newAttributes,
                        CancellationSignal cancellationSignal,
                        LayoutResultCallback callback,
                        Bundle metadata
                    ) {
                        Log.i(PRINT_LOG_TAG, "effective " + describePrintAttributes(newAttributes));
                        // A mismatch with the request is only logged; layout still proceeds with
                        // the new attributes.
                        if (!attributes.getMediaSize().equals(newAttributes.getMediaSize())
                                || !attributes.getMinMargins().equals(newAttributes.getMinMargins())) {
                            Log.w(PRINT_LOG_TAG, "Paper/margins differ from the requested receipt; pagination or scaling may change.");
                        }
                        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
                    }

                    @Override
                    public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback
                    ) {
                        delegate.onWrite(pages, destination, cancellationSignal, callback);
                    }

                    @Override
                    public void onFinish() {
                        try {
                            delegate.onFinish();
                        } finally {
                            // The finally releases the view even if the delegate throws, so
                            // printWebView cannot stay set and block later prints.
                            releasePrintView(view);
                        }
                    }
                };

                manager.print("Comanda ZM Delivery", adapter, attributes);
                // Resolves once the dialog is requested; the result of the print job is not
                // reported.
                call.resolve();
            } catch (Exception error) {
                releasePrintView(view);
                call.reject("Erro ao abrir impressão: " + error.getMessage());
            }
        });
    }

    /**
     * Logs the media id, the size in mils and in mm (mils × 25.4 / 1000), the margins and the
     * resolution; a null media size is logged as media=null.
     */
    private static String describePrintAttributes(PrintAttributes attributes) {
        PrintAttributes.MediaSize size = attributes.getMediaSize();
        String media = size == null
            ? "media=null"
            : "media=" + size.getId() + " mils=" + size.getWidthMils() + "x" + size.getHeightMils() +
                " mm=" + size.getWidthMils() * 25.4 / 1000.0 + "x" + size.getHeightMils() * 25.4 / 1000.0;
        return media + " margins=" + attributes.getMinMargins() + " resolution=" + attributes.getResolution();
    }

    /**
     * Clears the slot only if it still holds this view, so releasing a stale view cannot free a
     * newer print; the view is destroyed either way.
     */
    private void releasePrintView(WebView view) {
        if (printWebView == view) printWebView = null;
        view.destroy();
    }
}
