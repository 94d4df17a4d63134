/*
 * Builds a DOM document from SAX events so that each element can carry the line the parser
 * reported for it. A stack of open nodes gives each new element or text its parent: startElement
 * appends and pushes, and endElement pops. The stack starts with the document itself, so the root
 * element attaches to it. Parsing errors from the SAX parser propagate out of readXML.
 */
package gov.va.med.vos.engine.batch;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses XML into a namespace-aware DOM, keeping text nodes and storing each element's line
 * number as the user data "lineNumber".
 */
public class PositionalXMLReader {

	public static Document readXML(InputStream is) throws Exception {
		final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		final Deque<Node> parents = new ArrayDeque<Node>();
		parents.push(document);
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(is, new DefaultHandler() {
			private Locator locator;
			
			@Override
			public void setDocumentLocator(Locator locator) {
				this.locator = locator;
			}
			
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// An empty namespace URI from SAX means no namespace, so it becomes null for
				// createElementNS. The qualified name keeps any prefix.
				Element element = document.createElementNS(uri.isEmpty() ? null : uri, qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					String attributeUri = attributes.getURI(i);
					element.setAttributeNS(attributeUri.isEmpty() ? null : attributeUri, attributes.getQName(i), attributes.getValue(i));
				}
				element.setUserData("lineNumber", locator.getLineNumber(), null);
				parents.peek().appendChild(element);
				parents.push(element);
			}
			
			@Override
			public void endElement(String uri, String localName, String qName) {
				parents.pop();
			}
			
			@Override
			public void characters(char[] ch, int start, int length) {
				//the parser may split one text node into several calls, so join them
				Node last = parents.peek().getLastChild();
				// Text that follows a child element starts a new node, since the last child is
				// then that element.
				if (last instanceof Text) {
					((Text)last).appendData(new String(ch, start, length));
				}
				else {
					parents.peek().appendChild(document.createTextNode(new String(ch, start, length)));
				}
			}
		});
		return document;
	}
}
