/*
 * Stand-in for the phone's MediaExtractor: the track count and each track's mime type, frame rate
 * and duration come from the real file's contents (see MediaFile); an unreadable file throws an
 * IOException as the framework does.
 */
package standin;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import androidx.media3.common.Format;

import java.io.IOException;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowReadingMediaExtractor {
    private MediaFile file;

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        file = MediaFile.read(context, uri);
    }

    @Implementation
    protected void setDataSource(String path) throws IOException { file = MediaFile.read(path); }

    @Implementation
    protected int getTrackCount() { return file.tracks.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Format track = file.tracks.get(index);
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, track.sampleMimeType);
        if (track.frameRate != Format.NO_VALUE) format.setFloat(MediaFormat.KEY_FRAME_RATE, track.frameRate);
        format.setLong(MediaFormat.KEY_DURATION, file.durationUs());
        return format;
    }

    @Implementation
    protected void release() {}
}
