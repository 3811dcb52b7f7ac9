/*
 * Stand-in for the installed WebView package under Robolectric: Robolectric's own WebView shadow,
 * plus the WebView class loader through which androidx.webkit finds the provider's message channel
 * glue (org.chromium.support_lib_glue.SupportLibReflectionUtil in stubs/).
 */
package standin;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowMessagingWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
