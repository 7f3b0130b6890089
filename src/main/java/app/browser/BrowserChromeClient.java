/*
 * Hands WebView new-window requests to a shared host and marks every console message handled.
 */
package app.browser;

import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class BrowserChromeClient extends WebChromeClient {
    public final WindowHost host;

    public BrowserChromeClient(WindowHost host) {
        this.host = host;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        host.pendingMessage = resultMsg;
        // Returning true promises WebView a new window, so the host must later attach one to the
        // stored message and send it.
        return true;
    }

    // Route console noise away from logcat
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return true;
    }
}
