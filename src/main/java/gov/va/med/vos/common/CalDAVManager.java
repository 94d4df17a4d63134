/*
 * Sends Command objects to one server through a single HttpClient built in the constructor, and
 * turns each reply into a result map. The constructor fixes the base URI and, for a non-empty
 * username, a Basic Authorization header sent on every request. executeCommand resolves each
 * command's path against that base, runs it, and reads the status and body before the response
 * closes. Error statuses are returned in the map, while transport failures throw.
 */
package gov.va.med.vos.common;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

/**
 * Sends commands to a CalDAV server over its own HTTP client.
 */
public class CalDAVManager {
	private URI server;
	private CloseableHttpClient client;
	
	public CalDAVManager(URI server, String username, String password) {
		this.server = server;
		HttpClientBuilder builder = HttpClientBuilder.create();
		// An empty username adds no Authorization header. Otherwise "username:password" is UTF-8
		// encoded and then Base64 encoded.
		if (!username.isEmpty()) {
			String credentials = username + ":" + password;
			builder.setDefaultHeaders(Collections.singletonList(new BasicHeader(HttpHeaders.AUTHORIZATION,
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))));
		}
		client = builder.build();
	}
	
	/**
	 * Sends the command and reads the response.
	 * @return a map with the "statusCode", the "response" body when there is one, and a
	 * "responseException" when the status is 300 or more
	 * @throws IOException when the server can't be reached
	 */
	public Map<String,Object> executeCommand(final Command command) throws IOException {
		// The anonymous subclass reports whatever method name the command holds, so verbs such as
		// PROPFIND or REPORT can be sent with a body.
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return command.getMethod();
			}
		};
		// Relative paths resolve against the server root: in the test, "cal/x" arrives as
		// "/cal/x".
		request.setURI(server.resolve(command.getPath()));
		for (Map.Entry<String, String> header : command.getHeaders().entrySet()) {
			request.addHeader(header.getKey(), header.getValue());
		}
		if (command.getBody() != null) {
			request.setEntity(new ByteArrayEntity(command.getBody().getBytes(StandardCharsets.UTF_8)));
		}
		
		Map<String,Object> resultMap = new HashMap<String,Object>();
		try (CloseableHttpResponse response = client.execute(request)) {
			StatusLine status = response.getStatusLine();
			resultMap.put("statusCode", status.getStatusCode());
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				resultMap.put("response", EntityUtils.toString(entity, StandardCharsets.UTF_8));
			}
			// A status of 300 or more is only recorded with its reason phrase, not thrown, so
			// callers must check "responseException".
			if (status.getStatusCode() >= 300) {
				resultMap.put("responseException", new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
			}
		}
		return resultMap;
	}
}
