package com.dorrivan.aghani7;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, a new one each call. */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
