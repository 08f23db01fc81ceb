package elmetia.utils;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Wraps DocumentBuilder parsing of XML held in a String; each call builds a fresh factory with
 * external entities and external DTD loading switched off.
 */
public class XMLParser {

	// Parses the given XML string into a DOM document.
	public Document getDocument(String xmlStream)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder parser = null;
		Document doc = null;

		// create a parser
		parser = newFactory().newDocumentBuilder();
		InputSource inSrc = new InputSource(new StringReader(xmlStream));

		// parse and build the DOM walker
		doc = parser.parse(inSrc);
		return doc;
	}

	/**
	 * Returns null if the parser can't be built or reading fails; malformed XML still throws
	 * SAXException.
	 */
	public static Document getXMLDocument(String xmlStream) throws SAXException {
		DocumentBuilder parser = null;
		Document doc = null;
		// Checked only when assertions are enabled.
		assert xmlStream != null;
		// create a parser
		try {
			parser = newFactory().newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		}
		if (parser != null) {
			InputSource inSrc = new InputSource(new StringReader(xmlStream));

			// parse and build the DOM walker
			try {
				doc = parser.parse(inSrc);
			} catch (IOException localIOException) {
				localIOException.printStackTrace();
			}
		}
		return doc;
	}

	// Returns the value of the node's only child if that child is a text node,
	// otherwise null.
	public static String getTextContent(Node node) {
		NodeList children = node.getChildNodes();
		// An empty element, or text mixed with comments or child elements, yields null.
		if (children.getLength() == 1) {
			Node fc = children.item(0);
			// 3 is Node.TEXT_NODE.
			if (fc.getNodeType() == 3) {
				return fc.getNodeValue();
			}
		}
		return null;
	}

	// Factory that does not resolve external entities or load external DTDs.
	private static DocumentBuilderFactory newFactory() {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
		disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
		return factory;
	}

	private static void disableFeature(DocumentBuilderFactory factory, String feature) {
		// A parser that doesn't know the feature throws; it is ignored so the factory stays usable
		// with that feature at its default.
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException ignore) {
		}
	}
}
