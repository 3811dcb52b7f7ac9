/*
 * Part of the stand-in for the phone's media framework: reads a file's tracks and duration with
 * media3's MP4 extractor, for ShadowReadingMediaMetadataRetriever and ShadowReadingMediaExtractor.
 */
package standin;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DiscardingTrackOutput;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.mp4.Mp4Extractor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Parses an MP4 with media3's Mp4Extractor, acting as its output: each track the extractor creates
 * gets a slot in tracks, filled by its Format, and all sample data is thrown away. The source is
 * reopened and skipped ahead whenever the extractor asks to seek, until both the seek map and
 * endTracks have arrived. durationUs reads that seek map. Any failure surfaces as an IOException.
 */
final class MediaFile implements ExtractorOutput {
    final List<Format> tracks = new ArrayList<>();
    private SeekMap seekMap;
    private boolean ended;

    long durationUs() { return seekMap.getDurationUs(); }

    static MediaFile read(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) return read(uri.getPath());
        return read(() -> context.getContentResolver().openInputStream(uri));
    }

    static MediaFile read(String path) throws IOException { return read(() -> new FileInputStream(path)); }

    private static MediaFile read(Callable<InputStream> open) throws IOException {
        MediaFile file = new MediaFile();
        Extractor extractor = new Mp4Extractor();
        extractor.init(file);
        PositionHolder seek = new PositionHolder();
        long position = 0;
        try {
            for (boolean sniffed = false; file.seekMap == null || !file.ended; ) {
                try (InputStream stream = open.call()) {
                    if (stream == null) throw new IOException("No stream for this source.");
                    stream.skipNBytes(position);
                    ExtractorInput input = new DefaultExtractorInput(stream::read, position, C.LENGTH_UNSET);
                    if (!sniffed && !(sniffed = extractor.sniff(input))) throw new IOException("Not a readable video file.");
                    input.resetPeekPosition();
                    int result;
                    do result = extractor.read(input, seek); while (result == Extractor.RESULT_CONTINUE && (file.seekMap == null || !file.ended));
                    if (result == Extractor.RESULT_END_OF_INPUT) throw new IOException("The file ends before its tracks.");
                    if (result == Extractor.RESULT_SEEK) position = seek.position;
                }
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IOException(failure);
        } finally {
            extractor.release();
        }
        return file;
    }

    @Override public TrackOutput track(int id, int type) {
        int index = tracks.size();
        tracks.add(null);
        DiscardingTrackOutput discard = new DiscardingTrackOutput();
        return new TrackOutput() {
            @Override public void format(Format format) { tracks.set(index, format); }
            @Override public int sampleData(DataReader input, int length, boolean allowEndOfInput, int part) throws IOException {
                return discard.sampleData(input, length, allowEndOfInput, part);
            }
            @Override public void sampleData(ParsableByteArray data, int length, int part) { data.skipBytes(length); }
            @Override public void sampleMetadata(long timeUs, int flags, int size, int offset, CryptoData cryptoData) {}
        };
    }

    @Override public void endTracks() { ended = true; }
    @Override public void seekMap(SeekMap seekMap) { this.seekMap = seekMap; }
}
