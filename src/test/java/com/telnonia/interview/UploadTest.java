/*
 * Tests the upload, cancelUpload and resumeUpload messages and InterviewUploadJob against a local
 * UploadServer. Before each test, a random 11 MiB file is written where a finished render of
 * revision 1 would be, with its name and fingerprint in the activity's preferences, and a session
 * cookie the server accepts is set. Tests either send messages through EditingPage or queue the
 * job directly. They then run the pending job through PendingJob and inspect the server's
 * transfers and the job's state text. The server is closed after each test.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EditingPage;
import standin.PendingJob;
import standin.SystemDialogs;
import standin.UploadServer;

/** upload, cancelUpload and resumeUpload through InterviewActivity, then InterviewUploadJob's rules. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * DESTINATION is a fixed destination id, sent in upload messages and passed when queueing.
     */
    static final String PROJECT = RenderTest.PROJECT, DESTINATION = "5c9e1a7b-3f2d-4e8a-b6c4-1d2e3f4a5b6c";
    final Context context = RuntimeEnvironment.getApplication();
    UploadServer server;
    File file;

    @Before public void serve() throws Exception {
        // The server accepts only this session and splits uploads into 5 MiB parts; signIn sets
        // the cookie with the same session.
        server = new UploadServer("s3cret", 5 * UploadServer.MIB);
        EditingPage.signIn("s3cret");
        // What a finished export of revision 1 leaves, larger than a render of the sample: an 11 MiB
        // file (three 5 MiB parts), and its name and fingerprint in the activity's preferences.
        byte[] data = new byte[11 * UploadServer.MIB];
        // A fixed seed gives the same bytes every run. 11 MiB in 5 MiB parts is 5 + 5 + 1, so
        // three parts.
        new Random(7).nextBytes(data);
        file = new File(context.getFilesDir(), "render-" + PROJECT + "-1.mp4");
        Files.write(file.toPath(), data);
        // commit writes synchronously, so the activity finds the file's name and fingerprint when
        // it starts.
        context.getSharedPreferences("InterviewActivity", Context.MODE_PRIVATE).edit()
                .putString("finishedFile", file.getName()).putString("finishedHash", InterviewMedia.fingerprint(file)).commit();
    }

    @After public void stop() { server.close(); }

    String upload(String fingerprint, int revision) {
        return "{\"type\":\"upload\",\"fingerprint\":\"" + fingerprint + "\",\"projectId\":\"" + PROJECT
                + "\",\"destinationId\":\"" + DESTINATION + "\",\"revision\":" + revision + "}";
    }

    void queue() throws Exception {
        // Queues the prepared file directly, without the activity or the notification permission
        // step.
        InterviewUploadJob.queue(context, file, UUID.fromString(PROJECT), UUID.fromString(DESTINATION), InterviewMedia.fingerprint(file));
    }

    /**
     * Runs the job scheduled under id 8021 for at most 30 s. The tests expect true after a busy
     * reply (429 or 503) and false once the job has finished or needs the user.
     */
    boolean runJob() throws Exception { return PendingJob.start(context, 8021).await(30000); }

    /**
     * Fails unless the server holds exactly one transfer, then returns it.
     */
    UploadServer.Transfer onlyTransfer() { assertEquals(1, server.transfers.size()); return server.transfers.values().iterator().next(); }

    @Test public void uploadIsQueuedDeliveredInPartsAndReportedOnReady() throws Exception {
        Activity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        EditingPage page = new EditingPage(activity);
        page.send("{\"type\":\"findRender\",\"projectId\":\"" + PROJECT + "\",\"revision\":1}");
        String fingerprint = page.await("rendered", 5000).getString("fingerprint");
        page.send(upload(fingerprint, 1));
        // The first upload is refused until notifications are allowed; the next line grants the
        // permission.
        assertEquals("Allow upload notifications, then tap Deliver again.", page.await("error", 5000).getString("message"));
        assertTrue(SystemDialogs.answerPermission(activity, true));
        // A fingerprint that is not the rendered file's must answer error.
        page.send(upload("0".repeat(64), 1));
        page.await("error", 5000);
        page.send(upload(fingerprint, 2));
        assertEquals("The rendered file belongs to a different revision.", page.await("error", 5000).getString("message"));
        // With permission granted and a matching fingerprint and revision, the upload is queued.
        page.send(upload(fingerprint, 1));
        page.await("uploadQueued", 5000);
        // The job returns false after delivering: all three parts are sent and the transfer is
        // verified.
        assertFalse(runJob());
        assertTrue(onlyTransfer().verified);
        assertEquals(3, onlyTransfer().parts.size());
        // A ready sent after delivery is answered with delivered.
        page.send("{\"type\":\"ready\"}");
        page.await("delivered", 5000);
    }

    @Test public void cancelClearsTheUploadAndResumeSchedulesItAgain() throws Exception {
        queue();
        Activity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        EditingPage page = new EditingPage(activity);
        // Cancel answers hasUpload false and unschedules the job; resume must schedule it again.
        page.send("{\"type\":\"cancelUpload\"}");
        assertFalse(page.await("hasUpload", 5000).getBoolean("value"));
        assertFalse(InterviewUploadJob.isScheduled(context));
        page.send("{\"type\":\"resumeUpload\"}");
        page.await("uploadQueued", 5000);
        assertTrue(InterviewUploadJob.isScheduled(context));
    }

    @Test public void missingOrRefusedSessionAsksForSignIn() throws Exception {
        queue();
        // The server refuses this session, so the job stops and asks for sign-in.
        EditingPage.signIn("expired");
        assertFalse(runJob());
        assertEquals("Sign in to Storykeep and resume the upload.", InterviewUploadJob.state(context));
        // With no cookie at all, the state is the same sign-in request, and no transfer is ever
        // started.
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
        queue();
        assertFalse(runJob());
        assertEquals("Sign in to Storykeep and resume the upload.", InterviewUploadJob.state(context));
        assertTrue(server.transfers.isEmpty());
    }

    @Test public void busyServerIsRetriedAndOtherRefusalsNeedTheUser() throws Exception {
        queue();
        // refuseNext refuses only the next request to that path, so each run meets one refusal.
        server.refuseNext("/api/upload-video/start", 429);
        assertTrue(runJob());
        server.refuseNext("/api/upload-video/start", 503);
        // 429 and 503 both count as busy: the job asks to run again and reports a pause.
        assertTrue(runJob());
        assertEquals("Upload paused. Storykeep will retry.", InterviewUploadJob.state(context));
        // Any other refusal, 400 here, ends the run with a state that needs the user.
        server.refuseNext("/api/upload-video/start", 400);
        assertFalse(runJob());
        assertTrue(InterviewUploadJob.state(context).startsWith("Delivery needs attention."));
    }

    @Test public void staleTransferStartsAfreshAndRefusedSignedUrlIsAskedAgain() throws Exception {
        queue();
        // A refused part request leaves a transfer started on this server, and the job asks to run
        // again.
        server.refuseNext("/api/upload-video/part", 503);
        assertTrue(runJob());
        server.close();
        // The new server knows nothing of the old transfer, so the next run must start a fresh
        // one.
        server = new UploadServer("s3cret", 5 * UploadServer.MIB);
        // One signed part URL is refused with 403, so the job must ask for that part's URL again
        // and still finish.
        server.refuseNext("/part/", 403);
        assertFalse(runJob());
        assertTrue(onlyTransfer().verified);
        assertEquals("delivered", InterviewUploadJob.state(context));
    }

    @Test public void stoppedJobPausesAndLaterSendsOnlyMissingParts() throws Exception {
        queue();
        CountDownLatch hold = new CountDownLatch(1);
        // The server holds after storing a part until the latch opens, so the job is stopped
        // mid-transfer.
        server.holdAfterPart = hold;
        PendingJob first = PendingJob.start(context, 8021);
        // Waits at most 30 s for the first stored part.
        for (long end = System.currentTimeMillis() + 30000; server.stored.isEmpty(); Thread.sleep(1))
            assertTrue(System.currentTimeMillis() < end);
        first.stop();
        first.destroy();
        server.holdAfterPart = null;
        hold.countDown();
        // The stopped run must not have finished the transfer.
        assertFalse(onlyTransfer().verified);
        assertFalse(runJob());
        assertTrue(onlyTransfer().verified);
        // Part 1 is stored once, so the second run sent only the missing parts; after delivery no
        // file stays queued.
        assertEquals(1, server.stored.stream().filter(part -> part.endsWith("/1")).count());
        assertNull(InterviewUploadJob.queuedFile(context));
    }
}
