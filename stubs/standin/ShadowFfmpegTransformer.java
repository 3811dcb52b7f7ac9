/*
 * Stand-in for the phone's video codecs and GPU behind media3's Transformer (devices, not rebuilt):
 * start hands the composition to Debian's ffmpeg. Each item is read from its URI (a content URI
 * through the app's ContentResolver), cut to its clipping, given its video effects (a Presentation's
 * configured size, a FrameDropEffect's frame rate), joined in order and encoded as H.264 and AAC with
 * the bitrates, profile and level that the app's encoder factory requested. The app's listeners then
 * hear onCompleted, or onError when ffmpeg fails, on the Transformer's looper; getProgress reports
 * the share of the output that ffmpeg has written, and cancel ends ffmpeg.
 */
package standin;

import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.Effect;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Size;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * start runs the export on a daemon thread and posts the outcome to the Transformer's looper,
 * where a cancel that came before the post skips both callbacks. encode copies each content URI to
 * a cache file, which export deletes afterwards. It reads each input once through MediaFile for
 * its duration and upright video size, then builds one ffmpeg command whose filter graph scales or
 * resamples each item's video and joins the items with their audio. totalUs is set before ffmpeg
 * starts and writtenUs follows ffmpeg's out_time_us lines, so getProgress reports waiting until
 * the total is known. cancel and the process launch share this object's lock, so a cancel before
 * launch keeps ffmpeg from starting. Unlike media3's Transformer, only the composition's first
 * sequence is read, audio effects are ignored, each item needs both a video and an audio track,
 * and any video effect other than Presentation or FrameDropEffect fails the export.
 */
@Implements(Transformer.class)
public class ShadowFfmpegTransformer {
    /** The encoding program; a test may name one that fails, as a phone's encoder can. */
    public static volatile String ffmpeg = "ffmpeg";
    @RealObject private Transformer transformer;
    private volatile Process process;
    private volatile boolean running, cancelled;
    private volatile long totalUs, writtenUs;

    @Implementation
    protected void start(Composition composition, String path) {
        running = true;
        Thread encoding = new Thread(() -> {
            ExportException error = export(composition, path);
            ExportResult.Builder result = new ExportResult.Builder().setFileSizeBytes(new File(path).length());
            if (error != null) result.setExportException(error);
            ListenerSet<Transformer.Listener> listeners = getField(transformer, "listeners");
            new Handler((Looper) getField(transformer, "looper")).post(() -> {
                running = false;
                if (cancelled) return;
                listeners.sendEvent(C.INDEX_UNSET, listener -> {
                    if (error == null) listener.onCompleted(composition, result.build());
                    else listener.onError(composition, result.build(), error);
                });
            });
        }, "ffmpeg export");
        encoding.setDaemon(true);
        encoding.start();
    }

    /** Runs ffmpeg on the composition; null when it made the file, else how it failed. */
    private ExportException export(Composition composition, String path) {
        Map<Uri, File> inputs = new HashMap<>();
        try {
            int exit = encode(composition, path, inputs);
            if (exit != 0) throw new IOException("ffmpeg exited with " + exit);
            return null;
        } catch (Exception error) {
            return ExportException.createForCodec(error, ExportException.ERROR_CODE_ENCODING_FAILED,
                    new ExportException.CodecInfo(MimeTypes.VIDEO_H264, true, false, ffmpeg));
        } finally {
            inputs.values().forEach(File::delete);
        }
    }

    /** Runs ffmpeg on the composition's items, copying content URIs into inputs, and returns its exit code. */
    private int encode(Composition composition, String path, Map<Uri, File> inputs) throws Exception {
        Context context = getField(transformer, "context");
        List<String> command = new ArrayList<>(List.of(ffmpeg, "-nostdin", "-y", "-loglevel", "error", "-nostats", "-progress", "pipe:1"));
        StringBuilder filters = new StringBuilder(), joined = new StringBuilder();
        List<EditedMediaItem> items = composition.sequences.get(0).editedMediaItems;
        // Each input's tracks are read once, however many ranges cut it.
        Map<File, MediaFile> read = new HashMap<>();
        long total = 0;
        for (int index = 0; index < items.size(); index++) {
            EditedMediaItem item = items.get(index);
            Uri uri = item.mediaItem.localConfiguration.uri;
            File input = "file".equals(uri.getScheme()) ? new File(uri.getPath()) : inputs.get(uri);
            if (input == null) {
                input = File.createTempFile("ffmpeg-input", ".mp4", context.getCacheDir());
                inputs.put(uri, input);
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    Files.copy(stream, input.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            MediaFile media = read.get(input);
            if (media == null) read.put(input, media = MediaFile.read(input.getPath()));
            MediaItem.ClippingConfiguration clip = item.mediaItem.clippingConfiguration;
            long endUs = clip.endPositionUs == C.TIME_END_OF_SOURCE ? media.durationUs() : clip.endPositionUs;
            total += endUs - clip.startPositionUs;
            command.addAll(List.of("-ss", seconds(clip.startPositionUs), "-t", seconds(endUs - clip.startPositionUs), "-i", input.getPath()));
            // ffmpeg turns rotated pictures upright, so effects see the size as shown.
            Format video = media.tracks.stream().filter(track -> MimeTypes.isVideo(track.sampleMimeType)).findFirst().orElseThrow();
            boolean turned = video.rotationDegrees % 180 != 0;
            Size size = new Size(turned ? video.height : video.width, turned ? video.width : video.height);
            filters.append('[').append(index).append(":v]null");
            for (Effect effect : item.effects.videoEffects) {
                if (effect instanceof Presentation presentation) {
                    size = presentation.configure(size.getWidth(), size.getHeight());
                    filters.append(",scale=").append(size.getWidth()).append(':').append(size.getHeight());
                } else if (effect instanceof FrameDropEffect) {
                    filters.append(",fps=").append((float) getField(effect, "targetFrameRate"));
                } else throw new IOException("No stand-in for the effect " + effect);
            }
            filters.append("[v").append(index).append("];");
            joined.append("[v").append(index).append("][").append(index).append(":a]");
        }
        totalUs = total;
        Object encoders = getField(transformer, "encoderFactory");
        VideoEncoderSettings video = getField(encoders, "requestedVideoEncoderSettings");
        AudioEncoderSettings audio = getField(encoders, "requestedAudioEncoderSettings");
        command.addAll(List.of("-filter_complex", filters + joined.toString() + "concat=n=" + items.size() + ":v=1:a=1[v][a]",
                "-map", "[v]", "-map", "[a]", "-c:v", "libx264", "-pix_fmt", "yuv420p"));
        if (video.bitrate != VideoEncoderSettings.NO_VALUE) command.addAll(List.of("-b:v", String.valueOf(video.bitrate)));
        if (video.profile != VideoEncoderSettings.NO_VALUE) command.addAll(List.of("-profile:v", avc("AVCProfile", video.profile).toLowerCase()));
        if (video.level != VideoEncoderSettings.NO_VALUE) command.addAll(List.of("-level:v", avc("AVCLevel", video.level).replaceFirst("^(\\d)(\\d)$", "$1.$2")));
        command.addAll(List.of("-c:a", "aac"));
        if (audio.bitrate != AudioEncoderSettings.NO_VALUE) command.addAll(List.of("-b:a", String.valueOf(audio.bitrate)));
        command.addAll(List.of("-f", "mp4", path));
        synchronized (this) {
            if (cancelled) return -1;
            process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        }
        try (BufferedReader progress = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = progress.readLine()) != null; )
                if (line.startsWith("out_time_us=") && !line.endsWith("N/A")) writtenUs = Long.parseLong(line.substring(12));
        }
        return process.waitFor();
    }

    private static String seconds(long us) { return String.format("%d.%06d", us / 1_000_000, us % 1_000_000); }

    /** The suffix of the CodecProfileLevel constant named prefix... whose value this is: "High", "41". */
    private static String avc(String prefix, int value) throws IllegalAccessException {
        for (Field field : CodecProfileLevel.class.getFields())
            if (field.getName().startsWith(prefix) && field.getInt(null) == value) return field.getName().substring(prefix.length());
        throw new IllegalArgumentException("No H.264 setting " + prefix + " " + value);
    }

    @Implementation
    protected int getProgress(ProgressHolder holder) {
        if (!running) return Transformer.PROGRESS_STATE_NOT_STARTED;
        if (totalUs <= 0) return Transformer.PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        holder.progress = (int) Math.min(100, Math.max(0, writtenUs * 100 / totalUs));
        return Transformer.PROGRESS_STATE_AVAILABLE;
    }

    @Implementation
    protected synchronized void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }
}
