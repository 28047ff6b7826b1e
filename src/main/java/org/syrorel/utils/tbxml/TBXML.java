package org.syrorel.utils.tbxml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A parsed XML document as a tree of elements linked by firstChild and nextSibling, read through
 * the platform's DOM parser. Text and comments are not part of the tree.
 */
public class TBXML {
	private TBXMLElement root;

	public TBXML(String xml) throws TBXMLException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setExpandEntityReferences(false);
			root = build(factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
		} catch (Exception e) {
			throw new TBXMLException(e);
		}
	}

	private static TBXMLElement build(Element element) {
		TBXMLElement result = new TBXMLElement(element);
		TBXMLElement last = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				TBXMLElement child = build((Element) n);
				if (last == null)
					result.firstChild = child;
				else
					last.nextSibling = child;
				last = child;
			}
		}
		return result;
	}

	public TBXMLElement rootXMLElement() {
		return root;
	}

	public String elementName(TBXMLElement element) {
		return element.element.getTagName();
	}

	/**
	 * Null when the element has no such attribute.
	 */
	public String attributeValue(TBXMLElement element, String name) {
		return element.element.hasAttribute(name) ? element.element.getAttribute(name) : null;
	}

	public String textForElement(TBXMLElement element) {
		return element.element.getTextContent();
	}

	/**
	 * The first child element with that name, or null.
	 */
	public TBXMLElement childElement(String name, TBXMLElement parent) {
		TBXMLElement child = parent.firstChild;
		while (child != null && !name.equals(child.element.getTagName()))
			child = child.nextSibling;
		return child;
	}

	public static class TBXMLElement {
		final Element element;
		public TBXMLElement firstChild;
		public TBXMLElement nextSibling;

		TBXMLElement(Element vElement) {
			element = vElement;
		}
	}

	public static class TBXMLException extends Exception {
		public TBXMLException(Throwable cause) {
			super(cause);
		}
	}
}
