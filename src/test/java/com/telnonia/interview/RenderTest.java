/*
 * Drives the render, findRender and preview messages through a fresh InterviewActivity per test.
 * Each test sends a render built from the sample's fingerprint, answers the file picker, and
 * awaits status, rendered or error answers. Encoding goes through ShadowFfmpegTransformer, whose
 * static ffmpeg command a test may replace with a shell script to model a stalled or failing
 * encoder. Output is expected as render-<project>-<revision>.mp4 in the app's files folder.
 */
package com.telnonia.interview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.Documents;
import standin.EditingPage;
import standin.ShadowFfmpegTransformer;
import standin.SystemDialogs;

/** render, findRender and preview through InterviewActivity, with ffmpeg for the phone's codecs (see README). */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {
    /**
     * A fixed project id used both in the messages and in the output file name. UploadTest reuses
     * it so that its prepared file sits where a render would.
     */
    static final String PROJECT = "0b7f3c2e-8d1a-4c55-9e6f-2a4b6c8d0e1f";
    static final String FIND_RENDER = "{\"type\":\"findRender\",\"projectId\":\"" + PROJECT + "\",\"revision\":1}";
    /**
     * Keeps 0–1000 and 1500–3000, that is 1000 + 1500 = 2500 ms of the 3000 ms sample, which is
     * the length checked after rendering.
     */
    static final String TWO_RANGES = "[{\"startMs\":0,\"endMs\":1000},{\"startMs\":1500,\"endMs\":3000}]";
    ActivityController<InterviewActivity> controller;
    Activity activity;
    EditingPage page;

    @Before public void start() {
        Documents.install();
        controller = Robolectric.buildActivity(InterviewActivity.class).setup();
        activity = controller.get();
        page = new EditingPage(activity);
    }

    /**
     * ffmpeg is static, so a script set by one test would otherwise be used by every later test.
     */
    @After public void restoreEncoder() { ShadowFfmpegTransformer.ffmpeg = "ffmpeg"; }

    /**
     * Every render message here uses revision 1, so the name always ends in "-1.mp4".
     */
    File output() { return new File(activity.getFilesDir(), "render-" + PROJECT + "-1.mp4"); }

    /**
     * Builds the JSON by concatenation: sha and ranges are inserted raw, so ranges must already be
     * JSON array text.
     */
    static String render(String sha, long durationMs, String ranges) {
        return "{\"type\":\"render\",\"sourceSha256\":\"" + sha + "\",\"durationMs\":" + durationMs
                + ",\"projectId\":\"" + PROJECT + "\",\"revision\":1,\"ranges\":" + ranges + "}";
    }

    /** An encoder that writes part of the file, then runs the given shell line. */
    static String encoder(String then) throws Exception {
        File encoder = File.createTempFile("encoder", ".sh");
        // The loop leaves $last set to the final argument, taken as the output path. The script
        // writes "partial" there first, so a file with some bytes exists before the given line
        // stalls or fails. It needs /bin/sh.
        Files.writeString(encoder.toPath(), "#!/bin/sh\nfor last; do :; done\necho partial > \"$last\"\n" + then + "\n");
        // If the script cannot be made executable, the test fails here rather than at the first
        // render.
        assertTrue(encoder.setExecutable(true));
        return encoder.getPath();
    }

    /**
     * Uses the app's own fingerprint function, so comparisons hold whatever form it answers in.
     */
    static String sample() throws Exception { return InterviewMedia.fingerprint(PageMessagesTest.SAMPLE); }

    @Test public void renderAnswersRenderedAndIsFoundAndPreviewedAfterARestart() throws Exception {
        // The render arrives with no source chosen, so the activity opens the picker that the next
        // line answers.
        page.send(render(sample(), 3000, TWO_RANGES));
        assertTrue(SystemDialogs.pick(activity, PageMessagesTest.SAMPLE));
        // Two status answers are awaited before a second render is tried while the first one runs.
        page.await("status", 5000);
        page.await("status", 20000);
        page.send(render(sample(), 3000, "[{\"startMs\":0,\"endMs\":1000}]"));
        // A second render during the first must be refused with this error rather than queued.
        assertEquals("A video is already being prepared.", page.await("error", 5000).getString("message"));
        String fingerprint = page.await("rendered", 60000).getString("fingerprint");
        // The rendered fingerprint must be the lowercase hex SHA-256 of the output file's bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(output().toPath()))), fingerprint);
        InterviewMedia.verifyOutput(output());
        // Expects about 2500 ms, from the two kept ranges, within 100 ms.
        assertEquals(2500, InterviewMedia.source(activity, Uri.fromFile(output())).durationMs(), 100);
        // After recreate, findRender must find the finished file from what was stored, not from
        // the destroyed activity's memory.
        activity = controller.recreate().get();
        page = new EditingPage(activity);
        page.send(FIND_RENDER);
        assertEquals(fingerprint, page.await("rendered", 5000).getString("fingerprint"));
        page.send("{\"type\":\"preview\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A render of the same revision cut short by a restart is not found under the old fingerprint.
        ShadowFfmpegTransformer.ffmpeg = encoder("exec sleep 60");
        page.send(render(sample(), 3000, TWO_RANGES));
        page.await("status", 5000);
        page.await("status", 20000);
        // Waits at most 400 × 50 ms = 20 s for the script's partial bytes, so the restart happens
        // while an incomplete file holds the output name.
        for (int wait = 0; wait < 400 && output().length() == 0; wait++) Thread.sleep(50);
        activity = controller.recreate().get();
        page = new EditingPage(activity);
        page.send(FIND_RENDER);
        page.settle(500);
        // The incomplete file must not be reported as the earlier finished render.
        assertFalse(page.answers.stream().anyMatch(answer -> "rendered".equals(answer.optString("type"))));
    }

    @Test public void failedExportAnswersErrorAndLeavesNoFile() throws Exception {
        // The script writes partial output and then exits with status 1.
        ShadowFfmpegTransformer.ffmpeg = encoder("exit 1");
        page.send(render(sample(), 3000, TWO_RANGES));
        assertTrue(SystemDialogs.pick(activity, PageMessagesTest.SAMPLE));
        assertEquals("The local export stopped. Check available storage and try again.", page.await("error", 60000).getString("message"));
        // The partial file the script wrote must be gone after the error.
        assertFalse(output().exists());
    }

    @Test public void anotherRecordingReopensThePicker() throws Exception {
        // The draft names a fingerprint other than the sample's, so after the pick the activity
        // asks for the original again.
        page.send(render("0".repeat(64), 3000, "[{\"startMs\":0,\"endMs\":1000}]"));
        assertTrue(SystemDialogs.pick(activity, PageMessagesTest.SAMPLE));
        page.await("status", 5000);
        assertEquals("Choose the original recording for this draft.", page.await("status", 20000).getString("message"));
        // Cancels the reopened picker so no dialog is left waiting.
        assertTrue(SystemDialogs.pick(activity, null));
    }

    @Test public void driftAndBadRangesAnswerError() throws Exception {
        page.send("{\"type\":\"chooseSource\"}");
        assertTrue(SystemDialogs.pick(activity, PageMessagesTest.SAMPLE));
        page.await("source", 20000);
        StringBuilder many = new StringBuilder("[");
        // Builds 252 one-millisecond ranges that touch but do not overlap: 0–1, 1–2, up to
        // 251–252.
        for (int index = 0; index < 252; index++) many.append(index == 0 ? "" : ",").append("{\"startMs\":" + index + ",\"endMs\":" + (index + 1) + "}");
        // The five cases expect error for: a stated duration of 3600 against the sample's 3000, no
        // ranges, 252 ranges, an overlap (999 is before 1000), and an end of 3100, past 3000.
        String[][] cases = {{"3600", "[{\"startMs\":0,\"endMs\":1000}]"}, {"3000", "[]"}, {"3000", many + "]"},
                {"3000", "[{\"startMs\":0,\"endMs\":1000},{\"startMs\":999,\"endMs\":2000}]"}, {"3000", "[{\"startMs\":2000,\"endMs\":3100}]"}};
        for (String[] edit : cases) {
            page.send(render(sample(), Long.parseLong(edit[0]), edit[1]));
            // await moves past each error it returns, so every case needs an error answer of its
            // own.
            page.await("error", 20000);
        }
    }

    @Test public void verifyOutputNeedsAVideoAndAnAudioTrack() throws Exception {
        InterviewMedia.verifyOutput(PageMessagesTest.SAMPLE);
        try {
            InterviewMedia.verifyOutput(new File("README.md"));
            // Stays outside the catch, which takes only IOException, so a file that passes fails
            // the test.
            throw new AssertionError("A file without tracks passed.");
        } catch (java.io.IOException expected) {}
    }
}
