/*
 * Stand-ins for the system screens the app opens (Android's parts): the document picker's answer
 * and the notification permission dialog's answer.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;

import org.robolectric.shadows.ShadowActivity;

public final class SystemDialogs {
    private static ShadowActivity.PermissionsRequest answered;

    private SystemDialogs() {}

    /**
     * Answers an open document picker with the video at this path, as a document URI, or cancels
     * it when video is null. False when no picker was open.
     */
    public static boolean pick(Activity activity, File video) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null || !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction())) return false;
        if (video == null) shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        else shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Documents.uriFor(video))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        return true;
    }

    /** Answers a shown permission request; false when none was shown. */
    public static boolean answerPermission(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) return false;
        answered = request;
        if (allow) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        return true;
    }
}
