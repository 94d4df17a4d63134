/*
 * Serializes a DOM node to a string by running it through a transformer built from the given
 * stylesheet. A new factory and transformer are made on each call.
 */
package gov.va.med.vos.common;

import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * XML helpers.
 */
public class XMLUtil {

	/**
	 * @return the node transformed by the stylesheet, as text
	 */
	public static String printXML(Node node, Source stylesheet) throws TransformerException {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer(stylesheet).transform(new DOMSource(node), new StreamResult(writer));
		return writer.toString();
	}
}
