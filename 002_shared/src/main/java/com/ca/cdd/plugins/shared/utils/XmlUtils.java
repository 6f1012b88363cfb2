/*
 * Reads text out of an XML string by XPath, parsing the string into a fresh DOM on each call.
 */
package com.ca.cdd.plugins.shared.utils;

import com.ca.cdd.plugins.shared.exceptions.XmlEntityNotFoundException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XmlUtils {

    private XmlUtils() {
    }

    /**
     * The text of every node the xpath selects, in document order; none selected gives an empty
     * list.
     */
    public static List<String> getEntitiesNamesByXpath(String xml, String xpath) throws XmlEntityNotFoundException {
        try {
            // The default factory builds a DOM that is not namespace aware.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
            NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath()
                    .evaluate(xpath, document, XPathConstants.NODESET);
            List<String> names = new ArrayList<>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // getTextContent joins the text of every descendant, so selecting an element
                // rather than its text node gives all its nested text, whitespace included.
                names.add(nodes.item(i).getTextContent());
            }
            return names;
        } catch (Exception e) {
            throw new XmlEntityNotFoundException(String.format("Failed to read '%s' from the xml: %s", xpath, e.getMessage()), e);
        }
    }
}
