/*
 * Shows a payment page in a WebView and, once the web view client calls close(), broadcasts a
 * completion intent and closes itself. The extras the activity was started with are kept in params
 * and passed back in that broadcast, minus the payment URL. After the broadcast, a timer waits
 * three seconds, then finishes the activity and shows a toast on the UI thread.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.TrustManagersFactory;

public class OrderPaymentActivity
        extends AppCompatActivity
        implements PaymentWebViewClient.IWebViewClosingHandler {
    public static final String ORDER_PAYMENT_URL = "payment_url";
    public static final String ORDER_PAYMENT_COMPLETE = "ru.jalnezo.order_payment_complete";
    private Bundle params;

    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_webview);

        Intent starterIntent = getIntent();
        // Kept for close(), which forwards these extras in the completion broadcast.
        params = starterIntent.getExtras();

        // Without the URL extra, no client is attached and the WebView loads nothing.
        if (starterIntent.hasExtra(ORDER_PAYMENT_URL)) {
            TrustManagersFactory tmf = new TrustManagersFactory();

            PaymentWebViewClient mWebViewClient = new PaymentWebViewClient(tmf.initTrustStore(getApplicationContext()));
            mWebViewClient.setClosingListener(this);

            String url = starterIntent.getStringExtra(ORDER_PAYMENT_URL);
            WebView mWebView = findViewById(R.id.wv_browser);

            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.setWebViewClient(mWebViewClient);

            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // mTimer is set only after close() has run; cancelling it stops a pending task from
        // calling finish() on a destroyed activity.
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    private void startClosingTimer() {
        mTimer = new Timer();
        ClosingTimerTask mMyTimerTask = new ClosingTimerTask();
        mTimer.schedule(mMyTimerTask, 3000);
    }

    @Override
    public void close() {
        Intent paymentCompleted = new Intent();
        // Only the payment URL is dropped; every other starting extra travels with the broadcast.
        params.remove(ORDER_PAYMENT_URL);
        paymentCompleted.putExtras(params);
        paymentCompleted.setAction(ORDER_PAYMENT_COMPLETE);
        // Restricts delivery to receivers inside this application's package.
        paymentCompleted.setPackage(this.getPackageName());

        getApplicationContext().sendBroadcast(paymentCompleted);

        startClosingTimer();
    }

    class ClosingTimerTask extends TimerTask {
        @Override
        public void run() {
            // Timer tasks run on a background thread, so finish() and the Toast are posted to the
            // UI thread.
            OrderPaymentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                    Toast.makeText(getApplicationContext(), "Оплата завершена", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
