/*
 * Reads the title of the first url in the background and hands it to TrackInfoTask's listener. A
 * source that fails to open or read gives empty metadata.
 */
package com.dorrivan.aghani7;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the song title from the metadata of a remote file, given by its url. */
public class UrlTrackInfoTask extends TrackInfoTask<String> {

    public UrlTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is sent with the request.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return StreamMetadata.ofSongTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            // Unreadable sources surface as runtime exceptions, such as IllegalArgumentException,
            // and become empty metadata.
            return StreamMetadata.empty();
        } finally {
            try {
                // The retriever is released on every path, including after a failure.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
