/*
 * Holds one request to send: its method, a path parsed as a URI, an optional body and an ordered
 * copy of the caller's headers, optionally with a fixed browser-style User-Agent.
 */
package gov.va.med.vos.common;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP command: a method, a path on the server, headers and an optional body.
 */
public class Command {
	static final String BROWSER_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
	
	private String method;
	private URI path;
	private String body;
	private Map<String,String> headers;
	
	public Command(String method, String path, String body, Map<String,String> headers, boolean emulateBrowserUserAgent) throws URISyntaxException {
		this.method = method;
		this.path = new URI(path);
		this.body = body;
		// The copy leaves the caller's map unchanged when User-Agent is added, and LinkedHashMap
		// keeps header order. A User-Agent the caller already gave is overwritten.
		this.headers = new LinkedHashMap<String,String>(headers);
		if (emulateBrowserUserAgent) {
			this.headers.put("User-Agent", BROWSER_USER_AGENT);
		}
	}
	
	public String getMethod() {
		return method;
	}
	
	public URI getPath() {
		return path;
	}
	
	public String getBody() {
		return body;
	}
	
	public Map<String,String> getHeaders() {
		return headers;
	}
	
	public String toString(boolean logBody) {
		return method + " " + path + (logBody && body != null ? "\n" + body : "");
	}
}
