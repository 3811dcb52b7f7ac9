/*
 * Models a WebView that reports no web message listener feature, and expects InterviewActivity to
 * show an update notice as plain text instead of the editing page.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A WebView without message listener support; its own sandbox, so the feature list is read afresh. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.webkit")
public class OldWebViewTest {
    @Test public void updateTextShowsWithoutListenerSupport() {
        // Must run before the activity is built, because the WebView's supported features are read
        // on first use, and an emptied array reports no features at all.
        SupportLibReflectionUtil.features = new String[0];
        Activity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        // The first child of the content frame is the view the activity set; here the cast
        // requires it to be a TextView rather than a WebView.
        TextView text = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Update Android System WebView to open Recordkeeper Interview.", text.getText().toString());
    }
}
