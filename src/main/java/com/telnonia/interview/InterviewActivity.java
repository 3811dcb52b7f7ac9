/*
 * Hosts a web editing page in a WebView and lets that page, through a JavaScript message channel,
 * ask the phone to pick a local video, render an edited MP4 from it, preview the result and queue
 * it for upload. Messages arrive through the web message listener into handle, which dispatches to
 * source selection, export, preview or upload queueing, and replies go back through the proxy
 * taken from the latest accepted message. Source reading and output checks run on one background
 * thread, and their results return to the UI thread, where every mutable field is read and
 * written. A render only starts once a source's fingerprint equals the draft's sourceSha256. An
 * upload is only queued for a finished render whose fingerprint the page sends back.
 */
package com.telnonia.interview;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.media3.transformer.Composition;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class InterviewActivity extends Activity {
    /**
     * ORIGIN plus PAGE is the only URL loaded at startup, and the listener ignores messages while
     * the WebView shows any other path.
     */
    static final String ORIGIN = "https://recordkeeper.example";
    static final String PAGE = "/admin/interview-editing";
    /**
     * Request code that onActivityResult uses to tell the picker's result apart from any other
     * result.
     */
    private static final int PICK_VIDEO = 10;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so source reads and output checks run one at a time, in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private WebView web;
    private Transformer renderer;
    /**
     * Set from the moment the page asks for a render until the export completes or fails, or
     * reading the source fails; together with renderer it blocks a second render.
     */
    private JSONObject requestedRender;
    /**
     * Holds a source description produced before any page message arrived; the next "ready"
     * delivers it.
     */
    private JSONObject pendingDraft;
    /**
     * A content URI received through ACTION_SEND; the next "chooseSource" uses it once and then
     * clears it.
     */
    private Uri sharedSource;
    /**
     * Last accepted source, persisted under "source" so a later render can reuse it without
     * opening the picker.
     */
    private Uri source;
    /**
     * Finished output and, below, its fingerprint; queueUpload only proceeds when the page sends
     * this same fingerprint.
     */
    private File rendered;
    private String renderedFingerprint;
    /**
     * Taken from the most recent accepted message; until one arrives, emit drops every event.
     */
    private JavaScriptReplyProxy reply;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Only content-scheme shares are kept; shares with any other scheme are ignored.
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Uri incoming = getIntent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            if (incoming != null && "content".equals(incoming.getScheme())) sharedSource = incoming;
        }
        // Restoring the saved source lets a render request after a restart skip the picker.
        String savedSource = getPreferences(MODE_PRIVATE).getString("source", null);
        if (savedSource != null) source = Uri.parse(savedSource);
        web = new WebView(this);
        // Without web message listener support there is no channel to the page, so a plain text
        // screen is shown and the WebView never loads.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            TextView text = new TextView(this);
            text.setText("Update Android System WebView to open Recordkeeper Interview.");
            setContentView(text);
            return;
        }
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The page gets no file or content access; local media reaches it only as messages.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation, so any URL that fails trusted never loads
                // in this WebView.
                return !trusted(request.getUrl());
            }
        });
        // Only the editing page in the trusted main frame may drive the phone actions.
        WebViewCompat.addWebMessageListener(web, "MFHInterview", Set.of(ORIGIN),
                (view,message,origin,mainFrame,proxy) -> {
                    // The message origin carries only scheme, host and port, so the path is
                    // checked against the WebView's current URL instead.
                    if (!mainFrame || !trusted(origin) || view.getUrl() == null ||
                            !PAGE.equals(Uri.parse(view.getUrl()).getPath())) return;
                    reply = proxy;
                    // A JSON parse failure, a message without "type", or any exception thrown by a
                    // handler comes back to the page as an "error" event.
                    try { handle(new JSONObject(message.getData())); }
                    catch (Exception failure) { error(failure.getMessage()); }
                });
        setContentView(web);
        web.loadUrl(ORIGIN + PAGE);
    }

    /**
     * Accepts https on the exact host with no port given (-1) or an explicit 443, and no user
     * info. For example, a URL with port 8443 or with "user@" before the host fails.
     */
    private static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "recordkeeper.example".equals(uri.getHost()) &&
                (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    private void handle(JSONObject message) throws Exception {
        switch (message.getString("type")) {
            // Flushes a draft stashed before the channel existed, then reports the current upload
            // state.
            case "ready": if (pendingDraft != null) { emit(pendingDraft); pendingDraft = null; } publishUploadStatus(); break;
            case "chooseSource":
                // The shared URI is used once and passed as not retained, because the sending
                // app's grant is not persisted; useSource copies it into app storage.
                if (sharedSource != null) { Uri incoming = sharedSource; sharedSource = null; useSource(incoming,false); }
                else pick();
                break;
            case "render":
                // renderer covers an export in progress, and requestedRender covers the time spent
                // picking and reading the source.
                if (renderer != null || requestedRender != null) throw new IOException("A video is already being prepared.");
                requestedRender = message;
                // A stored source is passed as retained, so it is read in place rather than copied
                // again.
                if (source == null) pick(); else useSource(source,true);
                break;
            case "findRender": findRender(message); break;
            case "preview": preview(); break;
            case "upload": queueUpload(message); break;
            case "cancelUpload": InterviewUploadJob.cancel(this); publishUploadStatus(); event("status","Upload canceled."); break;
            case "resumeUpload": InterviewUploadJob.schedule(this); event("uploadQueued","Upload queued."); break;
            default: throw new IOException("This action is unavailable in the phone app.");
        }
    }

    private void pick() {
        // ACTION_OPEN_DOCUMENT returns document URIs whose read permission can be made
        // persistable.
        Intent select = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("video/*");
        startActivityForResult(select, PICK_VIDEO);
    }

    @Override protected void onActivityResult(int request,int result,Intent data) {
        super.onActivityResult(request,result,data);
        if (request != PICK_VIDEO) return;
        // A cancelled or empty pick also ends any pending render request, so the page can ask
        // again.
        if (result != RESULT_OK || data == null || data.getData() == null) {
            requestedRender = null;
            error("No video was selected.");
            return;
        }
        Uri selected = data.getData();
        boolean retained = true;
        // If the provider refuses a persistable grant, useSource stages a private copy so the
        // source stays readable later.
        try { getContentResolver().takePersistableUriPermission(selected,Intent.FLAG_GRANT_READ_URI_PERMISSION); }
        catch (SecurityException unavailable) { retained = false; }
        useSource(selected,retained);
    }

    private void useSource(Uri selected,boolean retained) {
        event("status","Reading the original on this phone…");
        // Captured on the UI thread before the background work, so the worker checks against the
        // request as it stood when reading began.
        JSONObject edit = requestedRender;
        io.execute(() -> {
            Uri accessible = null;
            try {
                if (!"content".equals(selected.getScheme()) && !"file".equals(selected.getScheme())) {
                    throw new IOException("Choose a video from this phone.");
                }
                // The title is read from the chosen URI before staging, so it reflects the
                // document rather than the generated copy name.
                String title = sourceName(selected);
                accessible = retained ? selected : stageSharedSource(selected);
                InterviewMedia.Source info = InterviewMedia.source(this,accessible);
                String fingerprint = InterviewMedia.fingerprint(this,accessible);
                // A mismatch means the draft came from another recording. The picker reopens while
                // requestedRender stays set, so the next choice is checked against the same draft;
                // a staged copy of the wrong recording is deleted.
                if (edit != null && !fingerprint.equals(edit.getString("sourceSha256"))) {
                    if (!retained) new File(accessible.getPath()).delete();
                    runOnUiThread(() -> {
                        event("status","Choose the original recording for this draft.");
                        pick();
                    });
                    return;
                }
                Uri target = accessible;
                runOnUiThread(() -> {
                    // The source is committed and persisted only after every check above has
                    // passed. A staged copy that it replaces is deleted, unless an export may still
                    // read it.
                    if (source != null && !source.equals(target) && renderer == null && "file".equals(source.getScheme())
                            && getFilesDir().equals(new File(source.getPath()).getParentFile())) new File(source.getPath()).delete();
                    source = target;
                    getPreferences(MODE_PRIVATE).edit().putString("source",target.toString()).apply();
                    try {
                        if (edit == null) {
                            JSONObject draft = new JSONObject().put("type","source").put("title",title)
                                    .put("durationMs",info.durationMs()).put("sourceSha256",fingerprint);
                            // Before the page has sent any message there is no reply channel, so
                            // the draft waits for "ready".
                            if (reply == null) pendingDraft = draft; else emit(draft);
                        } else startExport(edit,info);
                    } catch (Exception draftFailure) { requestedRender = null; error(draftFailure.getMessage()); }
                });
            } catch (Exception failure) {
                // Clears the request so the page can retry and deletes a staged copy that failed;
                // the exception's own text is replaced by a fixed message.
                if (!retained && accessible != null) new File(accessible.getPath()).delete();
                runOnUiThread(() -> { requestedRender = null;
                    error("Could not open the original. Check that the video is downloaded and try again."); });
            }
        });
    }

    private String sourceName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isBlank()) {
                    // Strips only the last extension, so "family talk.final.mp4" becomes "family
                    // talk.final", and the result is capped at 200 characters. A name like ".mp4"
                    // leaves a blank title and falls through to the default.
                    String title = name.replaceFirst("\\.[^.]+$","");
                    if (!title.isBlank()) return title.substring(0,Math.min(200,title.length()));
                }
            }
        }
        // Used when the provider returns no row, a blank name, or a name that is only an
        // extension.
        return "Family interview";
    }

    // Copies a shared video into app storage when its read permission cannot be kept.
    private Uri stageSharedSource(Uri uri) throws IOException {
        // A random name keeps earlier staged copies from being overwritten.
        File staged = new File(getFilesDir(),"source-"+UUID.randomUUID()+".mp4");
        try (InputStream input = getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(staged)) {
            if (input == null) throw new IOException("The selected video is unavailable.");
            input.transferTo(output);
        } catch (IOException failure) {
            // Removes a partial copy so a failed staging leaves no file behind.
            if (staged.exists()) staged.delete();
            throw failure;
        }
        return Uri.fromFile(staged);
    }

    private void startExport(JSONObject edit,InterviewMedia.Source info) throws Exception {
        // Allows a drift of up to 500 ms: with a draft duration of 60000, a source of 60400 passes
        // and one of 60600 throws.
        if (Math.abs(info.durationMs() - edit.getLong("durationMs")) > 500) {
            throw new IOException("The source duration differs from this draft."); }
        UUID id = UUID.fromString(edit.getString("projectId"));
        int revision = edit.getInt("revision");
        // Reads the source field, which useSource set to the checked target just before calling
        // this method.
        Composition composition = InterviewMedia.composition(source,info,edit.getJSONArray("ranges"));
        // The name encodes project and revision; findRender and queueUpload rebuild the same name
        // to match files.
        File output = new File(getFilesDir(),"render-"+id+"-"+revision+".mp4");
        // Refuses to delete or overwrite a file the upload job currently holds.
        if (output.equals(InterviewUploadJob.queuedFile(this)))
            throw new IOException("This revision is already queued for upload.");
        if (output.exists() && !output.delete()) throw new IOException("Could not replace the temporary export.");
        // Clears the previous result, and the stored one when it names this file, so preview,
        // upload and findRender cannot use an old fingerprint for the new export.
        rendered = null; renderedFingerprint = null;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (output.getName().equals(settings.getString("finishedFile",""))) settings.edit().remove("finishedFile").remove("finishedHash").apply();
        renderer = InterviewMedia.exporter(this).addListener(new Transformer.Listener() {
            @Override public void onCompleted(Composition job,ExportResult result) {
                // Clearing renderer and requestedRender here lets the page request another render
                // and stops the progress polling.
                renderer = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                requestedRender = null;
                io.execute(() -> {
                    try {
                        // The file is published and recorded under finishedFile and finishedHash
                        // only if the check and hashing succeed, which lets findRender recover it
                        // after a restart.
                        InterviewMedia.verifyOutput(output);
                        String fingerprint = InterviewMedia.fingerprint(output);
                        runOnUiThread(() -> {
                            rendered = output; renderedFingerprint = fingerprint;
                            getPreferences(MODE_PRIVATE).edit()
                                    .putString("finishedFile", output.getName())
                                    .putString("finishedHash", fingerprint).apply();
                            try { emit(new JSONObject().put("type","rendered").put("projectId",id.toString())
                                .put("revision",revision).put("fingerprint",fingerprint)); }
                            catch (Exception reportFailure) { error("Could not report the finished file."); }
                        });
                    } catch (Exception failure) {
                        runOnUiThread(() -> error(failure.getMessage()));
                    }
                });
            }
            @Override public void onError(Composition job,ExportResult result,ExportException failure) {
                renderer = null; getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // A partial output is deleted so findRender and preview never see it.
                requestedRender = null; if (output.exists()) output.delete();
                error("The local export stopped. Check available storage and try again.");
            }
        }).build();
        try { renderer.start(composition,output.getAbsolutePath()); }
        catch (RuntimeException failure) { renderer.cancel(); renderer = null; throw failure; }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        event("status","Rendering on this phone. Keep Recordkeeper open until the MP4 is ready.");
        // The first progress poll runs after 750 ms, then renderProgress reschedules itself every
        // second.
        handler.postDelayed(this::renderProgress,750);
    }

    private void renderProgress() {
        // Ends the polling chain once an export callback has cleared renderer.
        if (renderer == null) return;
        ProgressHolder progress = new ProgressHolder();
        if (renderer.getProgress(progress) == Transformer.PROGRESS_STATE_AVAILABLE)
            event("status","Rendering " + progress.progress + "%");
        handler.postDelayed(this::renderProgress,1000);
    }

    private void findRender(JSONObject edit) throws Exception {
        // Skips the lookup while an export is pending or running, since its file would be
        // incomplete.
        if (renderer != null || requestedRender != null) return;
        UUID id = UUID.fromString(edit.getString("projectId"));
        int revision = edit.getInt("revision");
        String name = "render-"+id+"-"+revision+".mp4";
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String fingerprint = settings.getString("finishedHash","");
        // Only the last finished file is remembered, so other revisions are not recovered; the
        // stored hash must be exactly 64 lowercase hex characters.
        if (!name.equals(settings.getString("finishedFile","")) || !fingerprint.matches("[0-9a-f]{64}")) return;
        File file = new File(getFilesDir(),name);
        if (!file.isFile()) return;
        rendered = file; renderedFingerprint = fingerprint;
        emit(new JSONObject().put("type","rendered").put("projectId",id.toString())
                .put("revision",revision).put("fingerprint",fingerprint));
    }

    private void preview() throws IOException {
        // Only a render that finished in this activity or was found by findRender can be
        // previewed.
        if (rendered == null || !rendered.isFile()) throw new IOException("Render the video first.");
        VideoView player = new VideoView(this);
        MediaController controls = new MediaController(this);
        controls.setAnchorView(player); player.setMediaController(controls);
        player.setVideoURI(Uri.fromFile(rendered));
        Dialog dialog = new Dialog(this);
        dialog.setTitle("Finished interview"); dialog.setContentView(player);
        // Stopping playback on dismiss releases the player along with the dialog.
        dialog.setOnDismissListener(closed -> player.stopPlayback()); dialog.show();
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        player.start();
    }

    private void queueUpload(JSONObject message) throws Exception {
        // The page must echo the fingerprint it received with "rendered" for this exact file.
        if (rendered == null || !message.getString("fingerprint").equals(renderedFingerprint)) {
            throw new IOException("Render and preview this revision first."); }
        UUID project = UUID.fromString(message.getString("projectId"));
        UUID destination = UUID.fromString(message.getString("destinationId"));
        int revision = message.getInt("revision");
        // The file name must match the requested project and revision, so one revision's
        // fingerprint cannot deliver another revision's file.
        if (!rendered.getName().equals("render-"+project+"-"+revision+".mp4"))
            throw new IOException("The rendered file belongs to a different revision.");
        // Without notification permission, the upload is refused after the request is shown, and
        // the page must resend it.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},20);
            throw new IOException("Allow upload notifications, then tap Deliver again.");
        }
        InterviewUploadJob.queue(this,rendered,project,destination,renderedFingerprint);
        event("uploadQueued","Upload queued.");
        // Reports the job state shortly after queueing so the page sees its first progress.
        handler.postDelayed(this::publishUploadStatus,1000);
    }

    private void publishUploadStatus() {
        String state = InterviewUploadJob.state(this);
        try { emit(new JSONObject().put("type","hasUpload").put("value",InterviewUploadJob.queuedFile(this) != null)); }
        catch (Exception ignored) {}
        // "delivered" is reported once and then acknowledged. Any other state is shown and polled
        // again every 2 s while the job is scheduled.
        if ("delivered".equals(state)) {
            event("delivered","Interview delivered.");
            InterviewUploadJob.acknowledge(this);
        } else if (state != null) {
            event("status",state);
            if (InterviewUploadJob.isScheduled(this)) handler.postDelayed(this::publishUploadStatus,2000);
        }
    }

    private void error(String message) {
        // Exceptions without a message still produce a readable error.
        event("error",message == null ? "The phone action did not complete." : message);
    }

    private void event(String type,String message) {
        try { emit(new JSONObject().put("type",type).put("message",message)); } catch (Exception ignored) {}
    }

    /**
     * Events sent before any page message has arrived are dropped.
     */
    private void emit(JSONObject event) { if (reply != null) reply.postMessage(event.toString()); }

    @Override protected void onDestroy() {
        // Pending polls are removed first so none runs after teardown; shutdownNow then interrupts
        // background reads and checks.
        handler.removeCallbacksAndMessages(null);
        if (renderer != null) renderer.cancel();
        io.shutdownNow();
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
