package com.dorrivan.aghani7;

import android.os.AsyncTask;

/**
 * Reads a track's metadata in the background and hands it to the listener on the main thread.
 * A cancelled task never calls the listener (AsyncTask runs onCancelled instead of onPostExecute).
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface TrackInfoListener {
        void onTrackInfoReady(StreamMetadata metadata);
    }

    private final TrackInfoListener listener;

    protected TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        listener.onTrackInfoReady(metadata);
    }
}
