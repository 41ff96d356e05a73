package com.dorrivan.aghani7;

/** Watches the audio cache for the screen; the screen only holds and clears a reference to it. */
public interface CacheObserver {
}
