/*
 * Exercises the JSON messages exchanged between the editing page and InterviewActivity. Each test
 * launches the activity through Robolectric with a main or share intent, wraps it in EditingPage,
 * posts messages into its channel and waits for typed answers. EditingPage.await moves past each
 * answer it returns, so two awaits of the same type need two answers. Documents is registered
 * before each test so that shared or picked files open as content URIs.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Documents;
import standin.EditingPage;
import standin.SystemDialogs;

/** The page's messages through InterviewActivity as the launcher and a share start it. */
@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {
    /**
     * A relative path, so tests must run from the project folder. The assertions below treat it as
     * a video of about 3000 ms.
     */
    static final File SAMPLE = new File("stubs/sample.mp4");

    /**
     * Runs before every test because each Robolectric test gets a fresh application, without the
     * provider registered in the previous one.
     */
    @Before public void documents() { Documents.install(); }

    /**
     * setup drives the activity through create, start and resume, so its view exists before
     * EditingPage looks up the WebView.
     */
    static ActivityController<InterviewActivity> launch(Intent intent) {
        return Robolectric.buildActivity(InterviewActivity.class, intent).setup();
    }

    @Test public void pageLoadsWithTheChannelAndAnswersReady() throws Exception {
        EditingPage page = new EditingPage(launch(new Intent(Intent.ACTION_MAIN)).get());
        assertEquals("https://recordkeeper.example/admin/interview-editing", page.view().getUrl());
        // send returns true only when the channel object exists for the page's origin; in a fresh
        // app no upload is queued, so hasUpload answers false.
        assertTrue(page.send("{\"type\":\"ready\"}"));
        JSONObject answer = page.await("hasUpload", 5000);
        assertFalse(answer.getBoolean("value"));
    }

    @Test public void otherOriginsFramesAndPagesAreIgnored() throws Exception {
        EditingPage page = new EditingPage(launch(new Intent(Intent.ACTION_MAIN)).get());
        // A frame from another origin gets no channel object, so send returns false and nothing
        // reaches the activity.
        assertFalse(page.send("{\"type\":\"ready\"}", Uri.parse("https://elsewhere.example"), true));
        // A subframe of the right origin does reach the activity. Its return value goes unchecked,
        // but any answer it caused would fail the empty-answers check at the end.
        page.send("{\"type\":\"ready\"}", EditingPage.ORIGIN, false);
        // Each link differs from the page in only one part: the scheme, the port, the user info or
        // the host. The activity's WebViewClient must refuse all of them, so the URL stays on the
        // editing page.
        for (String untrusted : new String[] {"http://recordkeeper.example/", "https://recordkeeper.example:8443/",
                "https://user@recordkeeper.example/", "https://elsewhere.example/admin/interview-editing"}) {
            page.navigate(untrusted);
            assertEquals("https://recordkeeper.example/admin/interview-editing", page.view().getUrl());
        }
        // Same origin, different path: this link loads, and a ready sent from that page must go
        // unanswered.
        page.navigate("https://recordkeeper.example/admin/other");
        page.send("{\"type\":\"ready\"}");
        // Waits until 300 ms pass with no new answer, so a late reply to either earlier post would
        // still be caught.
        page.settle(300);
        assertEquals(0, page.answers.size());
    }

    /**
     * Shares the file as video/mp4 even when it is not a video, then sends chooseSource. Nothing
     * is awaited here, so the caller awaits source or error.
     */
    static EditingPage share(File video) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Documents.uriFor(video));
        EditingPage page = new EditingPage(launch(share).get());
        page.send("{\"type\":\"chooseSource\"}");
        return page;
    }

    /**
     * Staged copies are the files named with a "source-" prefix in the app's files folder.
     */
    static int staged() {
        return RuntimeEnvironment.getApplication().getFilesDir().listFiles((folder, name) -> name.startsWith("source-")).length;
    }

    @Test public void sharedVideoIsStagedAndAnsweredAsSource() throws Exception {
        JSONObject source = share(SAMPLE).await("source", 20000);
        assertEquals("sample", source.getString("title"));
        // A tolerance of 50 ms allows for how the duration is measured from the container.
        assertEquals(3000, source.getLong("durationMs"), 50);
        // The fingerprint must equal InterviewMedia.fingerprint of the same file, whatever form
        // that function gives.
        assertEquals(InterviewMedia.fingerprint(SAMPLE), source.getString("sourceSha256"));
        assertEquals(1, staged());
        // Another share replaces the staged copy; a share that is no video leaves none.
        share(SAMPLE).await("source", 20000);
        assertEquals(1, staged());
        // README.md is shared with a video type but cannot be read as one, so the expected answer
        // is error and the staged count stays at 1.
        share(new File("README.md")).await("error", 20000);
        assertEquals(1, staged());
    }

    @Test public void draftMadeBeforeThePageSpokeIsHandedOverOnReady() throws Exception {
        // chooseSource goes to the first activity, but recreate destroys it, so the picker's
        // result arrives at the new instance.
        ActivityController<InterviewActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        new EditingPage(controller.get()).send("{\"type\":\"chooseSource\"}");
        Activity recreated = controller.recreate().get();
        assertTrue(SystemDialogs.pick(recreated, SAMPLE));
        // The new EditingPage has an empty answers list, so the check below sees only what the
        // recreated activity sent.
        EditingPage page = new EditingPage(recreated);
        // For 1500 ms the picked draft must not be reported, because the new page has not yet said
        // ready.
        page.settle(1500);
        assertEquals(0, page.answers.size());
        page.send("{\"type\":\"ready\"}");
        // On ready, the waiting source comes first, and the hasUpload answer follows it.
        assertEquals("sample", page.await("source", 5000).getString("title"));
        page.await("hasUpload", 5000);
    }

    @Test public void pickerAnswersSourceOrErrorWhenUnreadableOrCancelled() throws Exception {
        Activity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        EditingPage page = new EditingPage(activity);
        // The three picks run on one activity: a readable video answers source, an unreadable file
        // answers error, and null models a cancelled picker.
        page.send("{\"type\":\"chooseSource\"}");
        assertTrue(SystemDialogs.pick(activity, SAMPLE));
        assertEquals(InterviewMedia.fingerprint(SAMPLE), page.await("source", 20000).getString("sourceSha256"));
        page.send("{\"type\":\"chooseSource\"}");
        assertTrue(SystemDialogs.pick(activity, new File("README.md")));
        assertEquals("Could not open the original. Check that the video is downloaded and try again.",
                page.await("error", 20000).getString("message"));
        page.send("{\"type\":\"chooseSource\"}");
        assertTrue(SystemDialogs.pick(activity, null));
        assertEquals("No video was selected.", page.await("error", 5000).getString("message"));
    }

    @Test public void unknownMalformedAndEarlyPreviewAnswerError() throws Exception {
        EditingPage page = new EditingPage(launch(new Intent(Intent.ACTION_MAIN)).get());
        // "format" stands for a message type the activity does not handle.
        page.send("{\"type\":\"format\"}");
        assertEquals("This action is unavailable in the phone app.", page.await("error", 5000).getString("message"));
        // Malformed JSON must still give an error answer; its message text is not checked.
        page.send("{type");
        page.await("error", 5000);
        // Preview before any render in this run must answer error.
        page.send("{\"type\":\"preview\"}");
        assertEquals("Render the video first.", page.await("error", 5000).getString("message"));
    }
}
