package stream.evening.app.host;

import android.net.Network;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

/**
 * HOST PARTS, not app code: what a device gives the app and Robolectric lacks. Robolectric is this
 * app's Android here; these fill its gaps for the start and the tests (robolectric.properties
 * names them).
 */
public final class HostShadows {
    private HostShadows() { }

    /** No WebView provider here: a service worker controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** The device's network stack: a bound network opens its URLs plainly. */
    @Implements(Network.class)
    public static class LanNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    /** The web page's side of the bridge: every script the bridge runs in the WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            SCRIPTS.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
