/*
 * Stand-in for the phone's MediaMetadataRetriever: the duration, video size and rotation keys come
 * from the real file's contents (see MediaFile); an unreadable file is refused as the framework
 * refuses it, with an IllegalArgumentException.
 */
package standin;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class ShadowReadingMediaMetadataRetriever {
    private MediaFile file;

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        try { file = MediaFile.read(context, uri); }
        catch (IOException failure) { throw new IllegalArgumentException(failure); }
    }

    @Implementation
    protected String extractMetadata(int key) {
        Format video = file.tracks.stream().filter(track -> MimeTypes.isVideo(track.sampleMimeType)).findFirst().orElse(null);
        return switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION -> String.valueOf(file.durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> video == null ? null : String.valueOf(video.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> video == null ? null : String.valueOf(video.height);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> video == null ? null : String.valueOf(video.rotationDegrees);
            default -> null;
        };
    }

    @Implementation
    protected void release() {}
}
