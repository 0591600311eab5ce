/*
 * ServerRequest returns it only with a non-null status. The response can be null, for example on
 * an OK answer with no payload.
 */
package com.norratia.android.server.model.sdk;

/**
 * The envelope of every API server answer: the outcome in status and, on success, the payload.
 */
public class GenericResponseModel<T> {
    public StatusModel status;
    public T response;
}
