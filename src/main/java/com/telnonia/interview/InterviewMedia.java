/*
 * Reads a chosen recording's duration, displayed size and frame rate, hashes recordings and
 * finished files with SHA-256, and turns a list of kept time ranges into a Media3 composition.
 * That composition is downscaled, capped at 30 frames per second and tone-mapped to SDR. A caller
 * builds a Source with source(), passes it with the ranges to composition(), and runs the result
 * through a transformer from exporter(). It then checks the produced file with verifyOutput(). The
 * upload job reuses the output size cap as its network estimate.
 */
package com.telnonia.interview;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.FrameDropEffect;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.AudioEncoderSettings;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.InAppMp4Muxer;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InterviewMedia {
    /**
     * 8 GiB, that is 8 × 1024³ = 8,589,934,592 bytes; verifyOutput rejects larger files.
     */
    static final long MAX_OUTPUT_BYTES = 8L * 1024 * 1024 * 1024;

    /**
     * Width and height are already swapped for rotated recordings so they describe the picture as
     * shown; frameRate is 0 when no video track declares one.
     */
    record Source(long durationMs, int width, int height, float frameRate) {
        @Override public String toString() { return text(
                new Object[] {durationMs, width, height, frameRate}, Source.class, "durationMs;width;height;frameRate"); }
        @Override public int hashCode() { return hash(width, height, durationMs, frameRate); }

        /**
         * Builds text such as "Type[a=1, b=2]" from parallel values and semicolon-separated names; empty
         * names give "Type[]".
         */
        private static String text(Object[] values, Class<?> type, String names) {
            int i = 0;
            String[] fields = (names.length() == 0) ? new String[0] : names.split(";");
            StringBuilder builder = new StringBuilder().append(type.getSimpleName()).append("[");
            while (i < fields.length) {
                builder.append(fields[i]).append("=").append(values[i]);
                if (i != fields.length - 1) {
                    builder.append(", ");
                }
                i++;
            }
            return builder.append("]").toString();
        }

        /**
         * Combines four field hashes by repeated multiply-by-31-and-add, letting int overflow wrap.
         */
        private static int hash(int width, int height, long durationMs, float frameRate) {
            return (((width * 31) + height) * 31 + Long.hashCode(durationMs)) * 31 + Float.hashCode(frameRate);
        }
    }

    private InterviewMedia() {}

    /**
     * Any missing or non-positive duration or size, and any runtime error from the retriever
     * (including a non-numeric value), ends as an IOException.
     */
    static Source source(Context context, Uri uri) throws IOException {
        try (MediaMetadataRetriever metadata = new MediaMetadataRetriever()) {
            metadata.setDataSource(context, uri);
            long duration = number(metadata, MediaMetadataRetriever.METADATA_KEY_DURATION);
            int width = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            int height = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            int rotation = number(metadata, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (duration <= 0 || width <= 0 || height <= 0) {
                throw new IOException("Choose a playable video.");
            }
            float sourceFrameRate = sourceFrameRate(context, uri);
            // A 90 or 270 degree rotation swaps the axes: a 1920×1080 stream rotated 90 becomes a
            // 1080×1920 Source, which composition() then treats as portrait.
            return rotation == 90 || rotation == 270
                    ? new Source(duration, height, width, sourceFrameRate)
                    : new Source(duration, width, height, sourceFrameRate);
        } catch (RuntimeException error) {
            throw new IOException("The phone could not read this recording.", error);
        }
    }

    /**
     * Takes the first video track that declares a frame rate; the extractor is released on every
     * path.
     */
    private static float sourceFrameRate(Context context, Uri uri) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/") && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    return format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue();
                }
            }
            return 0F;
        } finally {
            extractor.release();
        }
    }

    /**
     * An absent key reads as 0, which source() treats as unplayable for duration and size and as
     * no rotation.
     */
    private static int number(MediaMetadataRetriever metadata, int key) {
        String value = metadata.extractMetadata(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    /**
     * A null stream means the document can no longer be opened, so the user is asked to pick it
     * again.
     */
    static String fingerprint(Context context, Uri uri) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Choose the original recording again.");
            return hash(input);
        }
    }

    static String fingerprint(File file) throws Exception {
        try (InputStream input = new FileInputStream(file)) { return hash(input); }
    }

    /**
     * Streams in 1 MiB blocks so large videos never sit in memory, and returns the 32-byte digest
     * as 64 lowercase hex characters.
     */
    private static String hash(InputStream input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[1024 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Accepts 1 to 251 ranges; each becomes one clipped item of the same source, played in order
     * as one sequence.
     */
    static Composition composition(Uri uri, Source source, JSONArray ranges) throws Exception {
        if (ranges.length() == 0 || ranges.length() > 251) throw new IOException("This draft has invalid edit ranges.");
        // A square source counts as landscape. The scale fits the picture inside 1080×1920 or
        // 1920×1080 and never enlarges: 3840×2160 gives min(1920/3840, 1080/2160) = 0.5.
        boolean portrait = source.height() > source.width();
        float scale = Math.min(1f, Math.min((portrait ? 1080f : 1920f) / source.width(),
                (portrait ? 1920f : 1080f) / source.height()));
        // Rounds to the nearest pixel, then down to an even number: 1001 becomes 1000.
        int width = Math.round(source.width() * scale) / 2 * 2;
        int height = Math.round(source.height() * scale) / 2 * 2;
        ArrayList<EditedMediaItem> items = new ArrayList<>();
        long previousEnd = 0;
        for (int index = 0; index < ranges.length(); index++) {
            JSONObject range = ranges.getJSONObject(index);
            long start = range.getLong("startMs");
            long end = range.getLong("endMs");
            // Ranges may touch but not overlap: after an end of 5000, a start of 4999 fails and
            // 5000 passes. Each must be non-empty and end within the source.
            if (start < previousEnd || end <= start || end > source.durationMs())
                throw new IOException("The edit ranges do not match the source recording.");
            previousEnd = end;
            MediaItem item = new MediaItem.Builder().setUri(uri).setClippingConfiguration(
                    new MediaItem.ClippingConfiguration.Builder().setStartPositionMs(start)
                            .setEndPositionMs(end).build()).build();
            ArrayList<Effect> video = new ArrayList<>();
            // Resizing is only added when scaling changed the size, so sources already within
            // bounds are not resampled.
            if (width != source.width() || height != source.height())
                video.add(Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT));
            // An unknown rate of 0 skips frame dropping.
            if (source.frameRate() > 30f)
                video.add(FrameDropEffect.createDefaultFrameDropEffect(30f));
            items.add(new EditedMediaItem.Builder(item)
                    .setEffects(new Effects(List.of(), video)).build());
        }
        // Tone-maps HDR input to SDR with OpenGL.
        return new Composition.Builder(new EditedMediaItemSequence.Builder(items).build())
                .setHdrMode(Composition.HDR_MODE_TONE_MAP_HDR_TO_SDR_USING_OPEN_GL)
                .build();
    }

    /**
     * Returns an unbuilt builder. It requests H.264 High profile level 4.1 at 4 Mbit/s and AAC at
     * 128 kbit/s, muxed to MP4 in-app.
     */
    static Transformer.Builder exporter(Context context) {
        DefaultEncoderFactory encoders = new DefaultEncoderFactory.Builder(context)
                .setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder()
                        .setBitrate(4_000_000)
                        .setEncodingProfileLevel(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
                                MediaCodecInfo.CodecProfileLevel.AVCLevel41)
                        .build())
                .setRequestedAudioEncoderSettings(new AudioEncoderSettings.Builder().setBitrate(128_000).build())
                .build();
        return new Transformer.Builder(context)
                .setEncoderFactory(encoders)
                .setMuxerFactory(new InAppMp4Muxer.Factory())
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .setAudioMimeType(MimeTypes.AUDIO_AAC);
    }

    static void verifyOutput(File file) throws IOException {
        if (file.length() == 0 || file.length() > MAX_OUTPUT_BYTES)
            throw new IOException("The finished video does not fit the upload limit.");
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            // Other track types are ignored, but exactly one H.264 track with positive duration
            // and one AAC track must exist, so a second audio track fails like a missing one.
            int video = 0, audio = 0;
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (MimeTypes.VIDEO_H264.equals(mime)
                        && format.getLong(MediaFormat.KEY_DURATION) > 0) video += 1;
                if (MimeTypes.AUDIO_AAC.equals(mime)) audio += 1;
            }
            if (video != 1 || audio != 1)
                throw new IOException("The finished interview requires playable video and an audio track.");
        } finally {
            extractor.release();
        }
    }
}
