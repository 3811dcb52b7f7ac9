/*
 * Keeps at most one pending interview upload as a JSON record in private preferences, beside a
 * status text the interface reads. queue() saves the record and schedules a user-initiated job
 * that needs an unmetered network. onStartJob posts the required notification and hands the work
 * to one worker thread. That thread opens or resumes a server transfer, saves its id, PUTs each
 * missing part to a signed storage URL, then asks the server to verify. A shared Run lets
 * onStopJob and onDestroy cut in-flight I/O.
 */
package com.telnonia.interview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the queued interview upload as a user-initiated job. */
public final class InterviewUploadJob extends JobService {
    /**
     * Also the progress notification id and pending intent request code; JOB + 1 is the separate
     * delivery notice.
     */
    private static final int JOB = 8021;
    /**
     * Names both the preferences file and the notification channel.
     */
    private static final String CHANNEL = "interview_upload";
    /**
     * Key of the JSON record: file, size, project, destination, fingerprint and, once started, the
     * transfer id.
     */
    private static final String QUEUE = "queued";
    private static final String STATE = "state";

    /**
     * A single thread, so runs started by this service never overlap.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private Run active;

    /**
     * Carries the HTTP status of a non-2xx reply; run() also raises 401 itself when no cookie
     * exists.
     */
    private static final class UploadFailure extends IOException {
        final int status;
        UploadFailure(int status) { this.status = status; }
    }

    private static final class Run {
        final AtomicBoolean stopped = new AtomicBoolean(false);
        /**
         * Volatile so stop() on the main thread sees the worker's connection and can disconnect
         * it, breaking a blocked read or write.
         */
        volatile HttpURLConnection connection;

        /**
         * The thrown IOException ends the worker; because the flag is set, run() then writes no
         * state.
         */
        void check() throws IOException { if (stopped.get()) throw new IOException("Upload paused."); }
        void stop() {
            stopped.set(true);
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(CHANNEL, MODE_PRIVATE);
    }

    /**
     * A record for another file, destination or fingerprint blocks queuing. A matching one is kept
     * as is, so its saved transfer id survives and the upload resumes. The project id is not
     * compared.
     */
    static void queue(Context context, File file, UUID project, UUID destination, String fingerprint)
            throws Exception {
        JSONObject queued = readJob(context);
        if (queued != null && (!queued.getString("file").equals(file.getName()) ||
                !queued.getString("destination").equals(destination.toString()) ||
                !queued.getString("fingerprint").equals(fingerprint))) {
            throw new IOException("An earlier upload is still queued. Resume or cancel it first.");
        }
        if (queued == null) {
            JSONObject record = new JSONObject()
                    .put("file", file.getName()).put("size", file.length())
                    .put("project", project.toString()).put("destination", destination.toString())
                    .put("fingerprint", fingerprint);
            // commit() writes synchronously, so the record exists before the job can read it.
            if (!prefs(context).edit().putString(QUEUE, record.toString())
                    .putString(STATE, "Waiting for Wi-Fi…").commit()) {
                throw new IOException("The phone could not save the upload queue.");
            }
        }
        schedule(context);
    }

    static void schedule(Context context) throws IOException {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(JOB) != null) return;
        // No download is declared; upload is estimated at up to the export cap.
        JobInfo job = new JobInfo.Builder(JOB, new ComponentName(context, InterviewUploadJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setEstimatedNetworkBytes(0, InterviewMedia.MAX_OUTPUT_BYTES).setUserInitiated(true)
                .build();
        if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS)
            throw new IOException("The phone could not schedule the upload.");
    }

    static boolean isScheduled(Context context) {
        return context.getSystemService(JobScheduler.class).getPendingJob(JOB) != null;
    }

    static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB);
        // With the record gone, onStopJob writes no paused message, and upload() checks for a stop
        // before saving, so the worker does not restore it.
        prefs(context).edit().remove(QUEUE).remove(STATE).commit();
    }

    /** Returns the queued export file, or null when nothing valid is queued. */
    static File queuedFile(Context context) {
        try {
            JSONObject queued = readJob(context);
            // A read or parse error, or a name failing the pattern, yields null; the file itself
            // may still be missing.
            return queued == null ? null : checkedFile(context, queued.getString("file"));
        } catch (Exception ignored) {
            return null;
        }
    }

    static String state(Context context) { return prefs(context).getString(STATE, null); }
    static void acknowledge(Context context) { prefs(context).edit().remove(STATE).apply(); }
    private static JSONObject readJob(Context context) throws Exception {
        String raw = prefs(context).getString(QUEUE, null);
        return raw == null ? null : new JSONObject(raw);
    }

    private static File checkedFile(Context context, String name) throws IOException {
        // Accepts only "render-", 36 lowercase hex digits or dashes, a dash, a positive number
        // without leading zero and ".mp4", so no stored name with a path separator reaches past
        // the files directory.
        if (!name.matches("render-[0-9a-f-]{36}-[1-9][0-9]*\\.mp4")) throw new IOException("The export file is invalid.");
        return new File(context.getFilesDir(), name);
    }

    /**
     * Returning true keeps the job alive until jobFinished; a fresh Run per start keeps an earlier
     * stopped flag from ending this attempt.
     */
    @Override public boolean onStartJob(JobParameters parameters) {
        Run run = new Run();
        active = run;
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                "Interview uploads", NotificationManager.IMPORTANCE_LOW));
        // User-initiated jobs must show a notification; it is removed when the job ends, which is
        // why delivery posts under another id.
        setNotification(parameters, JOB, notification("Preparing upload…", 0),
                JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
        io.execute(() -> run(parameters, run));
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (active != null) active.stop();
        // Returning true asks the system to reschedule the job.
        if (queuedFile(this) != null) {
            prefs(this).edit().putString(STATE, "Upload paused. Waiting to retry on Wi-Fi…").apply();
        }
        return true;
    }

    @Override public void onDestroy() {
        if (active != null) active.stop();
        // Interrupts the worker after its connection has been cut.
        io.shutdownNow();
        super.onDestroy();
    }

    private void run(JobParameters parameters, Run run) {
        // Stays false for a missing record, success, and client errors other than 429, so those
        // end without a retry.
        boolean retry = false;
        String message = "Upload paused. Storykeep will retry.";
        try {
            JSONObject job = readJob(this);
            if (job == null) return;
            String cookie = CookieManager.getInstance()
                    .getCookie("https://app.example");
            if (cookie == null || cookie.isBlank()) throw new UploadFailure(401);
            File file = checkedFile(this, job.getString("file"));
            if (!file.isFile() || file.length() != job.getLong("size"))
                throw new IOException("The original export no longer exists.");
            upload(job, file, cookie, run);
            // A stop during the final request leaves the record in place, so a later run resumes.
            if (!run.stopped.get()) {
                prefs(this).edit().remove(QUEUE).putString(STATE, "delivered").commit();
                getSystemService(NotificationManager.class).notify(JOB + 1,
                        new Notification.Builder(this, CHANNEL)
                                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                                .setContentTitle("Interview delivered")
                                .setContentText("Storykeep verified and saved your finished video.")
                                .setAutoCancel(true).build());
            }
        } catch (UploadFailure failure) {
            // 5xx and 429 are treated as temporary; 401 asks for sign-in; other statuses, such as
            // 400 or 409, need the user.
            retry = failure.status >= 500 || failure.status == 429;
            if (!run.stopped.get()) {
                message = failure.status == 401 ? "Sign in to Storykeep and resume the upload."
                        : (retry ? "Upload paused. Storykeep will retry." :
                                "Delivery needs attention. Open the draft to confirm the destination and try again.");
                prefs(this).edit().putString(STATE, message).apply();
            }
        } catch (Exception ignored) {
            // Any other failure, including network errors and a vanished or resized export, is
            // retried.
            retry = true;
            if (!run.stopped.get())
                prefs(this).edit().putString(STATE, "Upload paused. Storykeep will retry.").apply();
        } finally {
            // After a stop, onStopJob has already asked for rescheduling, so jobFinished and state
            // writes are skipped.
            if (!run.stopped.get()) jobFinished(parameters, retry);
        }
    }

    private void upload(JSONObject job, File file, String cookie, Run run) throws Exception {
        JSONObject start = new JSONObject()
                .put("filename", file.getName()).put("mimeType", "video/mp4")
                .put("sizeBytes", file.length()).put("fingerprint", job.getString("fingerprint"))
                .put("intent", "public");
        String savedTransfer = job.optString("transfer", "");
        if (!savedTransfer.isEmpty()) start.put("resumeId", savedTransfer);
        JSONObject transfer;
        try {
            transfer = request("upload-video/start", start, job, cookie, run);
        } catch (UploadFailure stale) {
            // A 404 for a saved resume id means the server lost that transfer, so one fresh start
            // follows; other failures, or a 404 without a saved id, propagate.
            if (stale.status != 404 || savedTransfer.isEmpty()) throw stale;
            start.remove("resumeId");
            transfer = request("upload-video/start", start, job, cookie, run);
        }
        String transferId = transfer.getString("id");
        job.put("transfer", transferId);
        // A run stopped by cancel() must not write back the record cancel() removed.
        run.check();
        // Saving the id before any data lets the next run resume the same transfer.
        if (!prefs(this).edit().putString(QUEUE, job.toString()).commit()) throw new IOException("Could not save upload progress.");

        // A transfer the server reports complete skips straight to verification.
        if (!transfer.getBoolean("uploaded")) {
            int partBytes = transfer.getInt("partBytes");
            if (partBytes < 5L * 1024 * 1024 || partBytes > 64L * 1024 * 1024)
                throw new IOException("The server returned an invalid upload format.");
            JSONArray partsArray = transfer.getJSONArray("parts");
            // Maps part number to the byte size the server already holds.
            Map<Integer, Integer> sent = new HashMap<>();
            for (int index = 0; index < partsArray.length(); index++) {
                JSONObject part = partsArray.getJSONObject(index);
                sent.put(part.getInt("PartNumber"), part.getInt("Size"));
            }
            try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                // Parts are numbered from 1: a 12 MiB file with 5 MiB parts has offsets 0, 5 and
                // 10 MiB, part numbers 1, 2 and 3, sizes 5, 5 and 2 MiB.
                for (long offset = 0; offset < file.length(); offset += partBytes) {
                    run.check();
                    int partNumber = Math.toIntExact(offset / partBytes + 1);
                    int expected = (int) Math.min(partBytes, file.length() - offset);
                    // A part is skipped only when held with exactly the expected size; missing or
                    // differently sized parts are sent again.
                    if (!Integer.valueOf(expected).equals(sent.get(partNumber))) {
                        JSONObject partRequest = new JSONObject().put("id", transferId).put("part", partNumber);
                        String signedUrl = request("upload-video/part", partRequest, job, cookie, run).getString("url");
                        try {
                            sendPart(signedUrl, source, offset, expected, run);
                        } catch (UploadFailure urlFailure) {
                            // An expired or rejected signed URL is requested once more.
                            if (urlFailure.status != 401 && urlFailure.status != 403) throw urlFailure;
                            JSONObject url = request("upload-video/part", partRequest, job, cookie, run);
                            sendPart(url.getString("url"), source, offset, expected, run);
                        }
                    }
                    // Skipped parts count too: after part 2 of that file, 10 × 100 / 12 = 83
                    // percent.
                    int percent = (int) ((offset + expected) * 100 / file.length());
                    update("Uploading " + percent + "%", percent);
                }
            }
        }
        update("Verifying the finished video…", 100);
        // The reply body is unused, but a non-2xx status still throws.
        request("upload", new JSONObject().put("videoTransferId", transferId), job, cookie, run);
    }

    /**
     * Posts JSON with the cookie and the destination and project ids as headers, and parses at
     * most 256 KiB of the reply.
     */
    private static JSONObject request(String path, JSONObject body, JSONObject job, String cookie,
            Run run) throws Exception {
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = open("https://app.example/api/" + path, "POST", run);
        try {
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-instance-id", job.getString("destination"));
            connection.setRequestProperty("x-interview-edit-id", job.getString("project"));
            connection.setRequestProperty("x-review-transcript", "true");
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            // Any status outside 200–299 throws before the body is read.
            checkedStatus(connection);
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(input.readNBytes(256 * 1024),
                        StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
            // Clearing it means stop() only targets a connection still in use.
            run.connection = null;
        }
    }

    private static void sendPart(String url, RandomAccessFile source, long offset, int bytes, Run run)
            throws Exception {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Accepts only HTTPS on the default or 443 port, a host under the expected storage domain,
        // and no user info.
        if (!"https".equals(uri.getScheme()) || host == null || !host.endsWith(".backblazeb2.com") ||
                uri.getUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443))
            throw new IOException("Invalid private storage endpoint.");
        HttpURLConnection connection = open(url, "PUT", run);
        try {
            connection.setFixedLengthStreamingMode(bytes);
            // Seeking places each part at its own offset whatever the previous part left behind.
            source.seek(offset);
            byte[] buffer = new byte[256 * 1024];
            try (OutputStream output = connection.getOutputStream()) {
                // Checks for a stop before each 256 KiB chunk, so a pause takes effect mid-part;
                // readFully throws if the file ends early.
                for (int remaining = bytes; remaining > 0; ) {
                    run.check();
                    int chunk = Math.min(remaining, buffer.length);
                    source.readFully(buffer, 0, chunk);
                    output.write(buffer, 0, chunk);
                    remaining -= chunk;
                }
            }
            checkedStatus(connection);
        } finally {
            connection.disconnect();
            run.connection = null;
        }
    }

    private static HttpURLConnection open(String value, String method, Run run) throws IOException {
        run.check();
        HttpURLConnection connection =
                (HttpURLConnection) new URL(value).openConnection();
        // A redirect reply surfaces as a 3xx UploadFailure instead of being followed.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setConnectTimeout(25_000);
        // Ten minutes allows a slow reply after a large part.
        connection.setReadTimeout(600_000);
        connection.setDoOutput(true);
        run.connection = connection;
        // stop() may run between the first check and the assignment and find nothing to cut; this
        // re-check closes the connection instead.
        if (run.stopped.get()) connection.disconnect();
        run.check();
        return connection;
    }

    private static void checkedStatus(HttpURLConnection connection) throws IOException {
        // Blocks until the response headers arrive.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) throw new UploadFailure(status);
    }

    /**
     * Replaces the job's progress notification under the same id.
     */
    private void update(String message, int percent) {
        prefs(this).edit().putString(STATE, message).apply();
        getSystemService(NotificationManager.class).notify(JOB, notification(message, percent));
    }

    private Notification notification(String message, int percent) {
        // Tapping opens the interview activity through an immutable pending intent.
        Intent open = new Intent(this, InterviewActivity.class);
        // The bar is indeterminate at 0 and 100, the preparing and verifying stages;
        // setOnlyAlertOnce keeps repeated updates quiet.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Storykeep interview")
                .setContentText(message)
                .setContentIntent(PendingIntent.getActivity(this, JOB, open,
                        PendingIntent.FLAG_IMMUTABLE))
                .setProgress(100, percent, percent == 0 || percent == 100).setOnlyAlertOnce(true).build();
    }
}
