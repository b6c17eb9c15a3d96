// Replacement for the HttpManager helper (outside code with no served jar): it hands each request
// on to Apache HttpClient.
package org.curiouscreature.android.util;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpManager {

	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return new DefaultHttpClient().execute(request);
	}
}
