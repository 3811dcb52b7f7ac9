/*
 * Stand-in for the WebView provider's side of androidx.webkit's message channel, the part that a
 * phone's WebView package supplies. androidx.webkit looks this class up by name through the WebView
 * class loader (handed over by standin.ShadowMessagingWebView). It reports the web message listener
 * feature, keeps each WebView's listeners with their allowed origin rules, and lets the page
 * stand-in (standin.EditingPage) post into them and receive what the app replies.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    /** What this WebView reports; a test may empty it, before the first use, to model an old WebView. */
    public static String[] features = {"WEB_MESSAGE_LISTENER"};
    private record Listener(List<String> origins, InvocationHandler handler) {}
    private static final Map<WebView, Map<String, Listener>> channels = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> features.clone();
            case "createWebView" -> provider((WebView) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    private static InvocationHandler provider(WebView view) {
        Map<String, Listener> listeners = channels.computeIfAbsent(view, created -> new HashMap<>());
        return (proxy, method, args) -> switch (method.getName()) {
            case "addWebMessageListener" -> listeners.put((String) args[0],
                    new Listener(List.of((String[]) args[1]), (InvocationHandler) args[2]));
            case "removeWebMessageListener" -> listeners.remove((String) args[0]);
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }

    /**
     * Posts data through the page's object named jsObjectName from a frame of the given origin.
     * As in a WebView, the object only exists where one of the listener's origin rules matches;
     * false means the page had no such object. Replies go to page.
     */
    public static boolean post(WebView view, String jsObjectName, String data, Uri origin, boolean mainFrame,
            Consumer<String> page) {
        Listener listener = channels.getOrDefault(view, Map.of()).get(jsObjectName);
        String from = origin.getScheme() + "://" + origin.getAuthority();
        if (listener == null || !(listener.origins.contains("*") || listener.origins.contains(from))) return false;
        InvocationHandler message = (proxy, method, args) -> switch (method.getName()) {
            case "getData" -> data;
            case "getPorts" -> new InvocationHandler[0];
            case "getSupportedFeatures" -> new String[0];
            default -> throw new UnsupportedOperationException(method.getName());
        };
        Object[] peer = {null};
        InvocationHandler reply = (proxy, method, args) -> switch (method.getName()) {
            case "postMessage" -> { page.accept((String) args[0]); yield null; }
            case "getOrCreatePeer" -> peer[0] != null ? peer[0] : (peer[0] = ((Callable<?>) args[0]).call());
            default -> throw new UnsupportedOperationException(method.getName());
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message, origin, mainFrame, reply);
        return true;
    }
}
