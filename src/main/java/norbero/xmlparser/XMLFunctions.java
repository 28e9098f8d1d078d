package norbero.xmlparser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * DOM reading and XmlSerializer writing helpers for the database files.
 */
public class XMLFunctions {

	/**
	 * Parses the whole stream. A stream that is not well-formed XML throws IOException, the only
	 * exception the file loaders catch.
	 */
	public static Document XMLFromStream(InputStream is) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (SAXException e) {
			throw new IOException(e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Text of the first descendant element named tag: null when there is none, "" when it is
	 * empty.
	 */
	public static String getValue(Element el, String tag) {
		NodeList nl = el.getElementsByTagName(tag);
		if (0 == nl.getLength())
			return null;
		return nl.item(0).getTextContent();
	}

	public static void writeTagAndValue(XmlSerializer serializer, String tag, int value) throws IOException {
		writeTagAndValue(serializer, tag, Integer.toString(value));
	}

	public static void writeTagAndValue(XmlSerializer serializer, String tag, String value) throws IOException {
		serializer.startTag(null, tag);
		serializer.text(value);
		serializer.endTag(null, tag);
	}
}
