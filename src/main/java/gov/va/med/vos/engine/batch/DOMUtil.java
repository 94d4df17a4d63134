package gov.va.med.vos.engine.batch;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers.
 */
public class DOMUtil {

	/**
	 * @return the nodes of the list, for use in a for-each loop
	 */
	public static Iterable<Node> iterable(NodeList nodes) {
		List<Node> list = new ArrayList<Node>();
		for (int i = 0; i < nodes.getLength(); i++) {
			list.add(nodes.item(i));
		}
		return list;
	}
}
