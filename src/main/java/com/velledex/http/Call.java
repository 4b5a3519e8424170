/*
 * Contract for sending one prepared request with a timeout and flags, returning its response.
 */
package com.velledex.http;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

public interface Call {

	HttpResponse execute(long timeout, HttpClient.RequestFlag... flags)
			throws IOException, ParseException, TimeoutException;
}
