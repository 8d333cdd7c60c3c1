/*
 * Wraps the JAXP DOM, XPath and transformer APIs in static helpers that build, parse, query and
 * serialise XML documents. Each call makes its own factory and builder, XPath object or
 * transformer, so calls share no state. The string-based parse wraps checked parser exceptions in
 * RuntimeException, while the file-based parses pass them on. The XPath helpers wrap
 * XPathExpressionException in IllegalStateException, with the failed expression in the message.
 * Output goes either through getTransformer, which indents and omits the declaration, or through
 * getStringFromNode, which keeps the processor's default output settings.
 */
package com.fendenor.t24.commons.xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class is concerned with the markup associated with the generated code i.e Xml.
 * To this end there are a set of utility methods associated with it.
 *
 */
public class XmlUtils
{
    /**
     * The %s slot receives the text of the XPath expression that failed.
     */
    private static final String BAD_EXPRESSION = "Expression %s could not be compiled or evaluated";

    private static final String YES = "yes";

    private static final String INDENT_OUTPUT_AMOUNT = "2";

    /**
     * The key is namespaced, so a processor that does not know it may ignore it rather than reject
     * it.
     */
    private static final String INDENT_OUTPUT_PROPERTY = "{http://xml.apache.org/xslt}indent-amount";

    public static Document createDomDocument() throws ParserConfigurationException
    {
        // The factory keeps its default settings, and the returned document is empty, with no root
        // element.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        return builder.newDocument();
    }

    public static Node evaluateXPath(String expression, Document doc)
    {
        try
        {
            // The NODE result type gives the first match in document order, or null when nothing
            // matches.
            return (Node)newXPath().evaluate(expression, doc, XPathConstants.NODE);
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalStateException(String.format(BAD_EXPRESSION, expression), e);
        }
    }

    public static NodeList evaluateXPathAsNodeList(String expression, Node doc)
    {
        try
        {
            // The context may be any node, so relative expressions start from it; a query with no
            // match gives an empty list, not null.
            return (NodeList)newXPath().evaluate(expression, doc, XPathConstants.NODESET);
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalStateException(String.format(BAD_EXPRESSION, expression), e);
        }
    }

    public static String evaluateXPathAsString(String expression, Document doc)
    {
        try
        {
            // This returns the string-value of the first match, and an empty string rather than
            // null when nothing matches.
            return newXPath().evaluate(expression, doc);
        }
        catch (XPathExpressionException e)
        {
            throw new IllegalStateException(String.format(BAD_EXPRESSION, expression), e);
        }
    }

    public static String getFormattedXml(Document doc) throws TransformerException, IOException
    {
        // The shared transformer omits the XML declaration and indents nested elements by two
        // spaces.
        Transformer transformer = getTransformer();
        Writer writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        // Closing a StringWriter has no effect; the returned text is the transformer output with a
        // newline in front.
        writer.close();

        // TODO rationalise how to get the XML header.
        return "\n" + writer.toString();
    }

    public static String getStringFromDocument(Document doc) throws TransformerException
    {
        // A Document is a Node, so the whole tree, including the root element, is written.
        return getStringFromNode(doc);
    }

    /**
     * Convert an element to a String.
     *
     * @param node
     * @return String representing the dom element
     */
    public static String getStringFromNode(Node node) throws TransformerException
    {
        StringWriter writer = null;
        try
        {
            DOMSource domSource = new DOMSource(node);
            writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            // This identity transformer keeps the processor's default output properties, so unlike
            // getTransformer it sets no indentation and does not change the declaration setting.
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            return writer.toString();
        }
        finally
        {
            // A failure while closing is swallowed, so it can never replace the returned string or
            // a TransformerException thrown by the transform.
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    /**
     * Get a simple transformer for the input.
     *
     * @return Transformer
     * @throws TransformerConfigurationException
     */
    public static Transformer getTransformer() throws TransformerConfigurationException
    {
        return getTransformer(null);
    }

    /**
     * Get a simple transformer for the input.
     *
     * @return Transformer
     * @throws TransformerConfigurationException
     */
    public static Transformer getTransformer(Source xslSource) throws TransformerConfigurationException
    {
        TransformerFactory tfactory = TransformerFactory.newInstance();

        Transformer transformer;
        // With a stylesheet, the transformer applies it; with null, it is an identity transformer
        // that copies the input as it stands.
        if (xslSource != null)
        {
            transformer = tfactory.newTransformer(xslSource);
        }
        else
        {
            transformer = tfactory.newTransformer();
        }
        // Properties set here override any that the stylesheet's xsl:output declares.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, YES);
        transformer.setOutputProperty(OutputKeys.INDENT, YES);
        // for xalan
        transformer.setOutputProperty(INDENT_OUTPUT_PROPERTY, INDENT_OUTPUT_AMOUNT);
        return transformer;
    }

    public static boolean isXmlElementPresent(String xPath, Node doc)
    {
        NodeList nodes = evaluateXPathAsNodeList(xPath, doc);
        // True when at least one node matches; a bad expression surfaces as IllegalStateException.
        return nodes.getLength() > 0;
    }

    public static boolean isXmlElementPresent(String xPath, String xmlString)
    {
        // Parses with the no-op entity resolver, and any parse failure arrives as
        // RuntimeException.
        Document doc = parse(xmlString, false);
        NodeList nodes = evaluateXPathAsNodeList(xPath, doc);
        return nodes.getLength() > 0;
    }

    public static XPath newXPath()
    {
        return XPathFactory.newInstance().newXPath();
    }

    public static Document parse(String xml) throws SAXException, IOException, ParserConfigurationException
    {
        // Passing true leaves the parser's default entity resolution in place; although checked
        // exceptions are declared, the delegate throws them wrapped in RuntimeException.
        return parse(xml, true);
    }

    public static Document parse(String xml, boolean validateAgainstDtd) throws RuntimeException
    {

        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        try
        {
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

            // When the flag is false, the DTD and every external entity resolve to empty input, so
            // nothing outside the string is read.
            if (!validateAgainstDtd)
            {
                // Resolve every external entity to empty content so nothing is fetched
                class NoOpEntityResolver implements EntityResolver
                {
                    public InputSource resolveEntity(String publicId, String systemId)
                    {
                        return new InputSource(new StringReader(""));
                    }
                }

                builder.setEntityResolver(new NoOpEntityResolver());
            }

            // A character stream is given, so the text is parsed as characters and an encoding
            // named in the XML declaration is not used to decode it.
            return builder.parse(new InputSource(new StringReader(xml)));
        }
        catch (ParserConfigurationException e)
        {
            // Each of the three checked exceptions becomes the cause of a plain RuntimeException.
            throw new RuntimeException(e);
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static Document parseFile(File file) throws SAXException, IOException, ParserConfigurationException
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

        // FileReader decodes with the platform default charset, and try-with-resources closes it
        // even when parsing throws.
        try (FileReader reader = new FileReader(file))
        {
            return builder.parse(new InputSource(reader));
        }
    }

    public static Document parseFile(String fileName, Class clazz) throws SAXException, IOException,
            ParserConfigurationException
    {

        // A name without a leading slash is resolved relative to the package of clazz; a name with
        // one is resolved from the classpath root.
        try (InputStream is = clazz.getResourceAsStream(fileName))
        {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();

            return builder.parse(new InputSource(is));
        }
    }

    public static Document transform(Source source, Transformer transformer,
            Map<String, String> properties) throws SAXException, IOException, ParserConfigurationException,
            TransformerException
    {
        // A null map sets no parameters, and entries whose value is null are skipped, leaving any
        // earlier value for that key on the transformer.
        if (properties != null)
        {
            Set<Entry<String, String>> entries = properties.entrySet();
            for (Entry<String, String> entry : entries)
            {
                if (entry.getValue() != null)
                    transformer.setParameter(entry.getKey(), entry.getValue());
            }
        }
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.newDocument();
        // The output is built into the new empty document, which is returned once the transform
        // completes.
        Result result = new DOMResult(doc);
        transformer.transform(source, result);
        return doc;
    }
}
