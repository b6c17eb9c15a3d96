/*
 * Builds a GET or a form-encoded POST, adds Basic credentials and the caller's headers, runs it on
 * a new DefaultHttpClient and passes the reply to the ResponseHandler given to the constructor.
 * Every path ends in that handler: a transport failure first becomes a 503 response built locally,
 * so a handler from getResponseHandlerInstance posts its one message in every case. The request
 * blocks the calling thread, which is why the activities shown start it on a new Thread and read
 * the text in their Handler.
 */
package com.lormefen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Runs one HTTP request on the caller's thread and hands the reply to a ResponseHandler, which
 * sends exactly one message (what 0, the text under "RESPONSE") to an Android Handler. A failed
 * request gives a text starting with "Error - ".
 */
public class HTTPRequestHelper {
	private static final String TAG = "HTTPRequestHelper";

	private final ResponseHandler<String> responseHandler;

	public HTTPRequestHelper(ResponseHandler<String> responseHandler) {
		this.responseHandler = responseHandler;
	}

	public static ResponseHandler<String> getResponseHandlerInstance(final Handler handler) {
		return new ResponseHandler<String>() {
			public String handleResponse(HttpResponse response) {
				StatusLine status = response.getStatusLine();
				String result;
				// Any status of 300 or more becomes an error text and the body is not read; for
				// example status 404 with reason Not Found gives "Error - 404 Not Found".
				if (status.getStatusCode() >= 300) {
					result = "Error - " + status.getStatusCode() + " " + status.getReasonPhrase();
				} else {
					try {
						// No entity gives an empty string; otherwise the body is read with the
						// charset the response declares, or UTF-8 when it declares none, and a
						// read failure becomes an error text.
						result = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
					} catch (IOException e) {
						result = "Error - " + e.getMessage();
					}
				}
				// sendMessage queues the message for the thread whose Looper the Handler uses, so
				// the text reaches the UI even though this code runs on the request's worker
				// thread.
				Message message = handler.obtainMessage(0);
				Bundle bundle = new Bundle();
				bundle.putString("RESPONSE", result);
				message.setData(bundle);
				handler.sendMessage(message);
				return result;
			}
		};
	}

	public void performGet(String url, String user, String pass, Map<String, String> headers) {
		performRequest(new HttpGet(url), user, pass, headers);
	}

	public void performPost(String url, String user, String pass, Map<String, String> headers, Map<String, String> params) {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		try {
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "can't encode params: " + e.getMessage());
		}
		performRequest(post, user, pass, headers);
	}

	private void performRequest(HttpRequestBase request, String user, String pass, Map<String, String> headers) {
		// A null or empty user adds no Authorization header here; a null password counts as empty,
		// so user "ann" with no password sends "ann:" encoded.
		if (user != null && user.length() > 0) {
			String credentials = user + ":" + (pass == null ? "" : pass);
			// NO_WRAP keeps the Base64 text on one line; a line break would end the header value
			// early.
			request.addHeader("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
		}
		// A new client per call, shut down in the finally below, so no connection outlives the
		// request.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response;
		try {
			response = client.execute(request);
		} catch (Exception e) {
			// no reply at all: the handler still gets its one message, as an error
			Log.e(TAG, request.getURI() + ": " + e);
			// The 503 status sends this through the handler's error branch, giving "Error - 503 "
			// plus the exception's message; String.valueOf turns a null message into "null".
			response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 503, String.valueOf(e.getMessage()));
		}
		try {
			// The interface allows an IOException; a handler that throws one is only logged.
			responseHandler.handleResponse(response);
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
