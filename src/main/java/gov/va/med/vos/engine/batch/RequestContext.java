package gov.va.med.vos.engine.batch;

import gov.va.med.vos.common.CalDAVManager;

import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Element;

/**
 * The settings on the batch root element: the server to talk to and the request defaults.
 */
public class RequestContext {
	String defaultEmulateBrowserUserAgent;
	String defaultLogHeaders;
	String defaultLogBody;
	
	private String host;
	private int port;
	private String username;
	private String password;
	
	public RequestContext(Element root) {
		defaultEmulateBrowserUserAgent = root.getAttribute(Request.ATTR_EMULATE_BROWSER_USER_AGENT);
		defaultLogHeaders = root.getAttribute(Request.ATTR_LOG_HEADERS);
		defaultLogBody = root.getAttribute(Request.ATTR_LOG_BODY);
		host = root.getAttribute("host");
		port = root.hasAttribute("port") ? Integer.parseInt(root.getAttribute("port")) : Request.DEFAULT_HTTP_PORT;
		username = root.getAttribute("username");
		password = root.getAttribute("password");
	}
	
	/**
	 * @return a new manager, with its own connection, for the server named on the root
	 * @throws URISyntaxException
	 */
	public CalDAVManager createManager() throws URISyntaxException {
		return new CalDAVManager(new URI("http", null, host, port, null, null, null), username, password);
	}
}
