package com.dorrivan.aghani7;

/**
 * What is known of a track or stream: the song title and, for a SHOUTCAST stream, its status
 * line. empty() is one shared instance that stands for "nothing known".
 */
public class StreamMetadata {

    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamMetadata(String songTitle, int currentListeners, int streamStatus, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate) {
        this.songTitle = songTitle;
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** A file's metadata: its song title alone; no title gives empty(). */
    static StreamMetadata ofSongTitle(String songTitle) {
        return songTitle == null || songTitle.length() == 0 ? EMPTY
                : new StreamMetadata(songTitle, 0, 0, 0, 0, 0, 0);
    }

    public String getSongTitle() {
        return songTitle;
    }
}
