package com.dorrivan.aghani7;

/** Implemented by the holder of cache maps; a map tells its Listener of every status it is given. */
public interface MetadataLoader {

    interface Listener {
        void onStatusChanged(String uri, CacheItem.Status status);
    }
}
