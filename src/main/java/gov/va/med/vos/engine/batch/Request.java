package gov.va.med.vos.engine.batch;

import gov.va.med.vos.common.Command;
import gov.va.med.vos.common.XMLUtil;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang3.BooleanUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One HTTP command parsed from a batch element, plus its per-request logging and fail-on-error
 * flags.
 */
public class Request {
	static final int DEFAULT_HTTP_PORT = 80;
	
	//XML Attributes
	static final String ATTR_PATH = "path";
	static final String ATTR_FAIL_ON_ERROR = "failOnError";
	static final String ATTR_EMULATE_BROWSER_USER_AGENT = "emulateBrowserUserAgent";	
	static final String ATTR_LOG_HEADERS = "logHeaders";
	static final String ATTR_LOG_BODY = "logBody";
	
	private boolean failOnError;
	private boolean logHeaders;
	private boolean logBody;

	private Command command;
	
	/**
	 * Builds a request from the given command element.
	 * @param context
	 * @param node
	 * @param overrideBodyNode
	 * @return the request
	 * @throws Exception 
	 */
	public static Request buildRequest(RequestContext context, Element node, Element overrideBodyNode) throws Exception {
		// The element's local name is used as the HTTP method, e.g. a PROPFIND element sends
		// PROPFIND.
		String method = node.getLocalName();
		String path = null;
		// Defaults to true, so a failed response stops its group unless failOnError="false" is
		// given.
		boolean failOnError = true;
		// These stay null until set by an attribute; nulls fall back to the context defaults after
		// the loop.
		Boolean emulateBrowserUserAgent = null; //null value of Boolean value will indicate that the default is to be used
		Boolean logHeaders=null; //ditto
		Boolean logBody=null;
		
		NamedNodeMap attributes = node.getAttributes();
		Map<String,String> extraHeaders = new HashMap<String,String>();
		
		for (int i=0; i < attributes.getLength(); i++) {
			Node attributeNode= attributes.item(i);
			String name = attributeNode.getNodeName();
			String value = attributeNode.getNodeValue();
			if (ATTR_FAIL_ON_ERROR.equals(name)) {
				// Any value other than a case-insensitive "true" gives false.
				failOnError = Boolean.valueOf(value);
			}
			else if (ATTR_EMULATE_BROWSER_USER_AGENT.equals(name)) {
				emulateBrowserUserAgent = Boolean.valueOf(value);
			}
			else if (ATTR_LOG_HEADERS.equals(name)) {
				logHeaders = Boolean.valueOf(value);
			}
			else if (ATTR_LOG_BODY.equals(name)) {
				logBody = Boolean.valueOf(value);
			} 
			else if (ATTR_PATH.equals(name)) {
                // A path without a leading slash is prefixed, e.g. "cal/x" becomes "/cal/x".
                if (!value.startsWith("/")) {
                    value = "/" + value; //make the path absolute
                }
				path = value;
			}
			else if (!"bodyTemplateId".equals(name)) {
				//the body template id is not a header, so don't include it
				extraHeaders.put(name, value);
			}
		}
		
		if (emulateBrowserUserAgent == null) emulateBrowserUserAgent = BooleanUtils.toBoolean(context.defaultEmulateBrowserUserAgent);
		if (logHeaders == null) logHeaders = BooleanUtils.toBoolean(context.defaultLogHeaders);
		if (logBody == null) logBody = BooleanUtils.toBoolean(context.defaultLogBody);
		
		//Determine the HTTP Body
		Node firstText=null;
		Node firstElement=null;
		
		//If an override body template was defined, we'll used the children from THAT element.
		NodeList allChildren = overrideBodyNode!=null ?
								overrideBodyNode.getChildNodes() :
								node.getChildNodes();
		
		for (int i=0; i < allChildren.getLength(); i++) {
			Node child = allChildren.item(i);
			
			// Only the first text node is kept; later text nodes are ignored, and text is used
			// only when there is no child element.
			if (child.getNodeType() == Node.TEXT_NODE && firstText == null) {
				firstText = child;
			}
			// More than one child element is rejected, since only one element may represent the
			// body.
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (firstElement != null) {
					//uh oh, the command has too many children. We only allow ONE element (which represents the HTTP XML body)
					throw new Exception("The command has more than one child (but must only contain one, which represents the HTTP body).");
				}
				firstElement = child;
			}
		}
		
		String body = null;
		if (firstElement != null) {
			//The body will be the first child element
			try (InputStream in = Request.class.getClassLoader().getResourceAsStream("stripNamespaces.xsl")) {
				body = XMLUtil.printXML(firstElement, new StreamSource(in));
			}
			// The namespaces stylesheet is applied first, then the literal urn:DAV namespace is
			// rewritten to DAV:.
			body = body.replace("\"urn:DAV\"", "\"DAV:\""); //special code to set the default namespace of calendar data to DAV
		}
		else if (firstText != null) {
			//The HTTP body is just the text
			body = firstText.getTextContent().trim();
		}

		return new Request(method, path, body, extraHeaders, failOnError, emulateBrowserUserAgent, logHeaders, logBody);
	}
	
	private Request(String method, String path, String body, Map<String,String> headers, boolean failOnError, boolean emulateBrowserUserAgent, boolean logHeaders, boolean logBody) throws URISyntaxException {
		this.command = new Command(method, path, body, headers, emulateBrowserUserAgent);
		this.failOnError = failOnError;
		this.logHeaders = logHeaders;
		this.logBody = logBody;
	}
	
	@Override
	public String toString() {
		return command.toString(logBody);
	}

	public boolean isLogHeaders() {
		return logHeaders;
	}
	
	public boolean isLogBody() {
		return logBody;
	}
	
	public boolean isFailOnError() {
		return failOnError;
	}

	public Command getCommand() {
		return command;
	}
	
}
