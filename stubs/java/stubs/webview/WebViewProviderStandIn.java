/*
 * Stand-in for the device's WebView provider, which is not rebuilt here: Robolectric, the Android host
 * of this build, has none. These shadows do the provider's part only, switched on for every
 * Robolectric run in src/test/resources/robolectric.properties: a file chooser's result is parsed as
 * a WebView parses it, and the message-listener feature is present, with each page's message handed
 * to the listener kept under its object name.
 */
package stubs.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class WebViewProviderStandIn {
    private static final Map<WebView, Map<String, Listener>> listeners = new WeakHashMap<>();

    private WebViewProviderStandIn() {
    }

    /** A page of the given origin posts text to the object that a listener injected under that name. */
    public static void postMessage(WebView webView, String jsObjectName, String text, String sourceOrigin,
                                   boolean isMainFrame) {
        Listener listener = listeners.getOrDefault(webView, new HashMap<>()).get(jsObjectName);
        // The object is injected only into frames whose origin the listener's rules allow.
        if (listener == null || !listener.allowedOriginRules.contains(sourceOrigin)) return;
        listener.listener.onPostMessage(webView, new WebMessageCompat(text), Uri.parse(sourceOrigin),
                isMainFrame, null);
    }

    private static final class Listener {
        final Set<String> allowedOriginRules;
        final WebViewCompat.WebMessageListener listener;

        Listener(Set<String> allowedOriginRules, WebViewCompat.WebMessageListener listener) {
            this.allowedOriginRules = allowedOriginRules;
            this.listener = listener;
        }
    }

    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserParamsShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            if (data.getData() != null) return new Uri[] {data.getData()};
            ClipData clip = data.getClipData();
            if (clip == null) return null;
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = clip.getItemAt(i).getUri();
            return uris;
        }
    }

    @Implements(WebViewFeature.class)
    public static class WebViewFeatureShadow {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class WebViewCompatShadow {
        @Implementation
        protected static void addWebMessageListener(WebView webView, String jsObjectName,
                                                    Set<String> allowedOriginRules,
                                                    WebViewCompat.WebMessageListener listener) {
            listeners.computeIfAbsent(webView, view -> new HashMap<>())
                    .put(jsObjectName, new Listener(allowedOriginRules, listener));
        }

        @Implementation
        protected static void removeWebMessageListener(WebView webView, String jsObjectName) {
            Map<String, Listener> named = listeners.get(webView);
            if (named != null) named.remove(jsObjectName);
        }
    }
}
