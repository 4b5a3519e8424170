/*
 * Encodes a map of form fields as multipart/form-data and POSTs it. upload encodes the body once
 * to check it and compute headers, then, when no DeferralPolicy is given, calls submitPost.
 * submitPost opens the connection with 1200000 and the socket callback, and has
 * buildMultipartRequest encode the body again under a fresh boundary. encodeMultipart writes
 * String values as text parts and File values as binary parts, streaming file bytes straight into
 * the same buffer.
 */
package com.velledex.cache4;

import com.velledex.mmcclient.DeferralPolicy;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.io.IOUtils;
import com.velledex.net.HttpHelper;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ProblemReportUploader {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ProblemReportUploader.class.getName());

	private ProblemReportUploader() {}

	/**
	 * Only a 200 status gives SUCCESS. Any exception while connecting, encoding or executing is
	 * logged and gives FAILURE.
	 */
	private static TaskStatuses.Status2 submitPost(URL url, Map<String, Object> postMap, Callback<Socket> socketCallback ) {
		TaskStatuses.Status2 status = TaskStatuses.Status2.FAILURE;

		try {
			final HttpURLConnection connection = HttpHelper.openConnectionWithSocketCallback(url, "POST", 1200000, socketCallback);
			final HttpRequest request = buildMultipartRequest(url, postMap);
			final HttpResponse response = HttpHelper.execute(connection, request);
			final HttpResponse.StatusLine line = response.statusLine;
			status = (line.statusCode == HttpURLConnection.HTTP_OK) ? TaskStatuses.Status2.SUCCESS : TaskStatuses.Status2.FAILURE;
		} catch (IOException e) {
			log.error("PR submit failed", e);
		} catch (Exception e) {
			log.error("PR submit failed", e);
		}
		log.warn("Submit PR: result=" + status);
		return status;
	}

	/**
	 * A bad URL throws MalformedURLException, which is an IOException, so it takes the
	 * "Communication error" branch and returns FAILURE.
	 */
	public static TaskStatuses.Status2 upload(String targetURL, Map<String, Object> postMap, DeferralPolicy dp, Callback<Socket> socketCallback, boolean shouldAppendLog) {
		try {
			final URL url = new URL(targetURL);
			// The boundary suffix is the hash of the current time, so it changes between calls.
			final String boundary = "ExamplesoftFileUploadRandStr" + (new Date()).hashCode();
			// Encodes the whole body up front, reading every File value. A missing file throws
			// FileNotFoundException here, before any network traffic.
			final ByteArrayOutputStream baos = encodeMultipart(postMap, boundary);
			final int contentLength = baos.size();
			final byte[] bytes = baos.toByteArray();
			Map<String, Object> outPairs = new HashMap<>();
			outPairs.put("Content-Type", "multipart/form-data; boundary=\"" + boundary + '\"');
			outPairs.put("Content-Length", String.valueOf(contentLength));

			if (dp == null) {
				// submitPost builds its own request, so the boundary, bytes and header map
				// computed above are not sent.
				return ProblemReportUploader.submitPost(url, postMap, socketCallback);
			} else {
				log.warn( "Background upload of problem report to {}", url );
				String jobName = "PR";
				if (shouldAppendLog) {
					jobName = jobName + "_USER";
				}
				long jobExpire = System.currentTimeMillis();
			}
		} catch (FileNotFoundException e) {
			assert false;
			log.error( "Zip data file was not found, aborting.", e );
			return TaskStatuses.Status2.FAILURE;
		} catch (IOException e) {
			log.warn( "Communication error, retry later.", e );
			return TaskStatuses.Status2.FAILURE;
		}
		return TaskStatuses.Status2.SUCCESS;
	}

	/**
	 * The body and the Content-Type header take their boundary from the same local string, so the
	 * two always agree.
	 */
	private static HttpRequest buildMultipartRequest(URL url, Map<String, Object> postMap) throws IOException {
		log.warn( "Generating problem report to " + url.toString() );
		final HttpRequest request;
		try {
			final String boundary = "ExamplesoftFileUploadRandStr" + (new Date()).hashCode();
			request = new HttpRequest("POST", url.toString());
			final ByteArrayOutputStream baos = encodeMultipart(postMap, boundary);

			final int contentLength = baos.size();
			request.setBody(baos.toByteArray()); //UGH, this double buffers
			// Content-Length is the byte count of the UTF-8 encoded body, including file bytes,
			// not the character count.
			final String headers = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n" +
				"Content-Length: " + contentLength + "\r\n";
			request.parseHeaders(headers);
		} catch (ParseException e) {
			log.error("Bad URL: " + e.getMessage());
			throw new IllegalStateException(e);
		}
		return request;
	}

	@SuppressWarnings("ForLoopReplaceableByForEach")
	private static ByteArrayOutputStream encodeMultipart( Map<String, Object> postMap, String boundary) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final OutputStreamWriter ow = new OutputStreamWriter(baos, "UTF-8" );

		for (Map.Entry<String, Object> entry : postMap.entrySet()) {
			String key = entry.getKey();
			Object payload = entry.getValue();
			if (payload instanceof String) {

				//Text header:
				ow.write("--" + boundary + "\r\n" );
				ow.write("Content-Disposition: form-data; name=\"" + key + "\"\r\n" );
				ow.write("Content-Type: text/plain; charset=utf-8\r\n" );
				ow.write("Content-Transfer-Encoding: 8bit\r\n" );
				ow.write( "\r\n" );

				//Content:
				String value = (String) payload;
				ow.write( value );
				ow.write( "\r\n" );
				ow.flush();
			} else if (payload instanceof File) {
				//Binary content:
				File file = (File) payload;

				//Binary header:
				ow.write("--" + boundary + "\r\n" );
				// The declared filename is always the key plus ".zip", whatever the real file is
				// called.
				ow.write("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".zip\"\r\n" );
				ow.write("Content-Type: application/octet-stream\r\n" );
				ow.write("Content-Transfer-Encoding: 8bit\r\n" );
				ow.write( "\r\n" );

				// The writer buffers text, so it must be flushed before file bytes go straight
				// into baos. Without this, the header would land after the file content.
				ow.flush();

				//Content:
				FileInputStream fis = new FileInputStream( file );
				try{
					// Copies the file into baos directly, bypassing the writer, so binary bytes
					// are not re-encoded as characters.
					IOUtils.copy(fis, baos);
				}finally {
					IOUtils.closeQuietly( (Closeable) fis );
				}

				ow.write( "\r\n" );
				ow.flush();

			} else if (payload == null) {
				// A null value or a value of any other type produces no part and is only logged.
				log.warn("No value for key. key=" + key);
			} else {
				log.warn("Unexpected type. key=" + key + ", type=" + payload.getClass());
			}
		}

		//End marker:
		ow.write("--" + boundary + "--\r\n" );
		ow.flush();
		ow.close();
		return baos;
	}
}
