package com.dorrivan.aghani7;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by url. Entry files live in one directory and are
 * stored by name. Written and read as text, one entry a line: url, file name, status, kept and
 * progress, separated by tabs (a url holds no raw tab or line break).
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** The cache file the screen opens and shares; its map tells which tracks are kept. */
    static final String SHARED_FILE = "audio_cache.dat";

    Listener listener;
    MetadataLoader.Listener metadataListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(Listener listener) {
        this.listener = listener;
    }

    /** True when the url has an entry that is kept or has a status; a NONE entry only holds a position. */
    public synchronized boolean isTracked(String uri) {
        CacheItem item = items.get(uri);
        return item != null && (item.kept || item.status != CacheItem.Status.NONE);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            entry(uri).status = status;
        }
        MetadataLoader.Listener l = metadataListener;
        if (l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    public synchronized void setKept(String uri, boolean kept) {
        entry(uri).kept = kept;
    }

    public synchronized void setProgress(String uri, int percent) {
        entry(uri).progress = percent;
    }

    /** The cache directory: the app's external files when there are some, else its private files. */
    public String getDirectory() {
        Context context = NetworkUtils.context;
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir("audio_cache");
        return (dir != null ? dir : new File(context.getFilesDir(), "audio_cache")).getAbsolutePath();
    }

    /**
     * A tracked url gives its stored file in the cache directory ("" while it has none); any other
     * name without a path separator is taken as a stored file name.
     */
    public synchronized String getFilePath(String uriOrName) {
        CacheItem item = uriOrName == null ? null : items.get(uriOrName);
        String name = item != null ? item.filePath : uriOrName;
        if (name == null || name.isEmpty() || (item == null && name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The same name for the same url: the MD5 of the url, with the extension of its last path segment. */
    public String generateFileName(String url) {
        String name = Playlist.md5(url);
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            name += segment.substring(dot);
        }
        return name;
    }

    /** Names the url's file; a kept file stored under another name is deleted, and the listener told. */
    public void setFileName(String uri, String fileName) {
        String oldPath;
        synchronized (this) {
            CacheItem item = entry(uri);
            oldPath = item.kept && !item.filePath.isEmpty() && !item.filePath.equals(fileName) ? getFilePath(uri) : null;
            item.filePath = fileName;
            if (oldPath != null) {
                item.kept = false;
            }
        }
        if (oldPath != null && new File(oldPath).exists()) {
            boolean deleted = new File(oldPath).delete();
            Listener l = listener;
            if (l != null) {
                l.onFileDeleted(uri, oldPath, deleted);
            }
        }
    }

    /** Takes the entries of other; an entry of this map that is kept stays when other's is not kept. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !mine.kept || e.getValue().kept) {
                    items.put(e.getKey(), copy(e.getValue()));
                }
            }
        }
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem item = new CacheItem();
        item.kept = from.kept;
        item.filePath = from.filePath;
        item.status = from.status;
        item.progress = from.progress;
        return item;
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, "UTF-8");
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            w.write(e.getKey() + '\t' + item.filePath + '\t' + item.status.name() + '\t' + item.kept + '\t' + item.progress + '\n');
        }
        w.flush();
    }

    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            String[] f = line.split("\t", -1);
            try {
                CacheItem item = new CacheItem();
                item.filePath = f[1];
                item.status = CacheItem.Status.valueOf(f[2]);
                item.kept = Boolean.parseBoolean(f[3]);
                item.progress = Integer.parseInt(f[4]);
                map.items.put(f[0], item);
            } catch (RuntimeException e) {
                throw new IOException("bad cache entry: " + line, e);
            }
        }
        return map;
    }
}
