package com.dorrivan.aghani7;

/** The binder of a service that clients reach through LocalBinder. */
public class ServiceBinder<S> extends LocalBinder<S> {
    public ServiceBinder(S service) {
        super(service);
    }
}
