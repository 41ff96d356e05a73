package com.dorrivan.aghani7;

/** One entry of an AudioCacheMap: the stored file of a url, its status and its saved position. */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    /** True while the downloaded file is held in the cache directory. */
    public boolean kept;
    /** The file's name inside the cache directory, "" before one is set. */
    public String filePath = "";
    public Status status = Status.NONE;
    /** The saved position (percent) set by AudioCacheMap.setProgress. */
    public int progress;

    /** A new entry with no file, not kept and NONE, for urls no map holds. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
