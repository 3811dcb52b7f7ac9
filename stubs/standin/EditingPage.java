/*
 * Stand-in for the editing page that the app's WebView shows (the real page and its sign-in service
 * are not rebuilt). It posts messages into the app's "MFHInterview" channel from the page's origin,
 * by default from the main frame, follows links through the app's WebViewClient, leaves the session
 * cookie a signed-in page leaves, and prints and keeps every message that the app answers.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;

public final class EditingPage {
    public static final Uri ORIGIN = Uri.parse("https://recordkeeper.example");
    public final List<JSONObject> answers = new ArrayList<>();
    private final WebView view;
    private int awaited;
    private long ran = System.currentTimeMillis();

    /** The page in the WebView that the activity shows. */
    public EditingPage(Activity activity) {
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public WebView view() { return view; }

    /** The session cookie for the API, as the sign-in pages leave it. */
    public static void signIn(String session) {
        CookieManager.getInstance().setCookie("https://app.example", "session=" + session + "; Secure; HttpOnly");
    }

    public boolean send(String message) { return send(message, ORIGIN, true); }

    /** Posts from a frame of origin; false when the page there has no channel object. */
    public boolean send(String message, Uri origin, boolean mainFrame) {
        System.out.println("page> " + message);
        return SupportLibReflectionUtil.post(view, "MFHInterview", message, origin, mainFrame, answer -> {
            System.out.println("app>  " + answer);
            try { answers.add(new JSONObject(answer)); } catch (Exception notJson) { throw new IllegalStateException(answer); }
        });
    }

    /** Follows a link in the main frame; the app's WebViewClient may refuse it. */
    public void navigate(String url) {
        Uri target = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return target; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        if (!shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request)) view.loadUrl(url);
    }

    /**
     * Runs the main looper until an answer of this type arrives after the last one awaited, at most
     * timeoutMs of real time.
     */
    public JSONObject await(String type, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int seen = awaited; System.currentTimeMillis() < end; Thread.sleep(10)) {
            runMainLooper();
            for (; seen < answers.size(); seen++)
                if (type.equals(answers.get(seen).optString("type"))) { awaited = seen + 1; return answers.get(seen); }
        }
        throw new AssertionError("No " + type + " answer; got " + answers);
    }

    /** Runs the main looper's due tasks, its clock following real time as on a phone, so the app's polls run. */
    private void runMainLooper() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - ran));
        ran = now;
    }

    /** Runs the main looper until no new answer has come for quietMs of real time. */
    public void settle(long quietMs) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        for (int seen = answers.size(); System.currentTimeMillis() - quietSince < quietMs; Thread.sleep(10)) {
            runMainLooper();
            if (answers.size() != seen) { seen = answers.size(); quietSince = System.currentTimeMillis(); }
        }
    }
}
