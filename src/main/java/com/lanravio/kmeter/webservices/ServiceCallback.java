/*
 * Declares one handler per failure kind of a Retrofit call: I/O failure, error responses by
 * category, and any other throwable.
 */
package com.lanravio.kmeter.webservices;

import java.io.IOException;

import retrofit2.Response;

/**
 * Handler the return result message
 * 
 */
public interface ServiceCallback<T> {

	void networkError(IOException e);

	void clientError(Response<?> response);

	void serverError(Response<?> response);

	void unauthenticated(Response<?> response);

	void unexpectedError(Throwable t);

}
