/*
 * Checks that a launcher intent for the app's package resolves to InterviewActivity through the
 * manifest, and that the activity then starts with that same intent.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheActivityFromTheManifest() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.telnonia.interview");
        // Flags 0 resolve against the manifest. With no match, info is null and the next line
        // fails with a NullPointerException rather than an assertion message.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(InterviewActivity.class.getName(), info.activityInfo.name);
        Robolectric.buildActivity(InterviewActivity.class, launcher).setup();
    }
}
