/*
 * Stand-in for an export that finished on a phone (none finishes here, see the README): leaves what
 * the app's finished render leaves, the file render-PROJECT-REVISION.mp4 in its files and, in the
 * activity's preferences, that file's name and SHA-256.
 */
package standin;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class FinishedExport {
    private FinishedExport() {}

    /** Leaves video as the finished render of this project and revision; returns its file. */
    public static File leave(Context context, byte[] video, String project, int revision) throws Exception {
        File file = new File(context.getFilesDir(), "render-" + project + "-" + revision + ".mp4");
        Files.write(file.toPath(), video);
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(video));
        context.getSharedPreferences("InterviewActivity", Context.MODE_PRIVATE).edit()
                .putString("finishedFile", file.getName()).putString("finishedHash", hash).commit();
        return file;
    }
}
