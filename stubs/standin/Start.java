/*
 * The start: runs the app under Robolectric as a phone would. It launches InterviewActivity as the
 * launcher does, or with ACTION_SEND of the video at -Dshare=PATH, lets the page stand-in send the
 * messages of the JSON-lines file -Dpage=PATH one by one, answers the document picker with the video
 * at -Dpick=PATH (or cancels it; a picker that reopens during the same line is cancelled, as a user
 * backs out) and the notification permission dialog with "allow", runs the main
 * looper until the app's answers settle and no render keeps the screen on, and prints every answer.
 * "${rendered.fingerprint}" in a line stands for the fingerprint of the app's last "rendered" answer,
 * as the page echoes it.
 * Then an upload job that the app scheduled runs against the upload stand-in (UploadServer, signed
 * in through the page's cookie), and its end state and what the server holds are printed.
 * Run through Maven: see the README.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.view.WindowManager;

import com.telnonia.interview.InterviewActivity;

import java.util.UUID;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Documents.install();
        String session = UUID.randomUUID().toString();
        UploadServer server = new UploadServer(session, 5 * UploadServer.MIB);
        EditingPage.signIn(session);
        String share = System.getProperty("share", "");
        String pick = System.getProperty("pick", "");
        Intent intent = share.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, Documents.uriFor(new File(share)));
        Activity activity = Robolectric.buildActivity(InterviewActivity.class, intent).setup().get();
        EditingPage page = new EditingPage(activity);
        String rendered = "";
        for (String line : Files.readAllLines(Path.of(System.getProperty("page", "stubs/example.jsonl")))) {
            if (line.isBlank()) continue;
            page.send(line.replace("${rendered.fingerprint}", rendered));
            for (boolean picked = false; ; ) {
                page.settle(1500);
                if (SystemDialogs.pick(activity, picked || pick.isEmpty() ? null : new File(pick))) picked = true;
                else if (!SystemDialogs.answerPermission(activity, true)
                        && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0) break;
            }
            for (var answer : page.answers) if ("rendered".equals(answer.optString("type"))) rendered = answer.getString("fingerprint");
        }
        PendingJob job = PendingJob.start(activity, 8021);
        if (job != null) System.out.println("job:  finished, retry asked: " + job.await(600_000));
        System.out.println("job:  state " + activity.getSharedPreferences("interview_upload", 0).getString("state", null));
        server.transfers.forEach((id, transfer) -> System.out.println("server: transfer " + id + ", parts "
                + transfer.parts.keySet() + ", verified " + transfer.verified));
        server.close();
    }
}
