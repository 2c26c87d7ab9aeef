/*
 * Bridge whose annotated methods a WebView page can call from JavaScript to fetch init parameters
 * and report ready, success or error; getDelegate exposes a Flow.
 */
package app.webview;

import android.webkit.JavascriptInterface;

import kotlinx.coroutines.flow.Flow;

public interface PaymentWebBridge {
    Flow getDelegate();

    @JavascriptInterface
    String getInitParams();

    @JavascriptInterface
    void onError(String error);

    @JavascriptInterface
    void onReady();

    @JavascriptInterface
    void onSuccess(String result);
}
