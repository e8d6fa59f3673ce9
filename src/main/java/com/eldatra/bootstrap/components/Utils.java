/*
 * Static helpers for the bootstrap code: copying and rewriting files, parsing, querying, extending
 * and serializing DOM trees, reading prefixed system properties, sleeping, and expanding ${name}
 * references inside a Properties set. Every checked exception is rethrown as an unchecked
 * RuntimeException, so callers never handle IOException or parser exceptions. XML comes in through
 * parseXmlFile as a Document and has its whitespace-only text stripped by
 * removeWhitespaceTextNodes. selectNodeList, getChildElement and insertElementAtXpath then read or
 * extend the tree, and the serialize methods turn a node back into bytes or text in an explicit
 * encoding. File access through readers and writers uses the platform default charset.
 */
package com.eldatra.bootstrap.components;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Utils
{
    /**
     * Prepended to every key passed to getFetchProperty, so key "x" reads the system property
     * "fetch.com.x".
     */
    public static final String FETCH_PROPERTY_PREFIX = "fetch.com.";
    public static final String CHARSET_NAME_UTF_8 = "UTF-8";
    /**
     * Used both to declare the encoding in serialized XML and to decode serialized bytes back into
     * a String.
     */
    public static final String DEFAULT_ENCODING = CHARSET_NAME_UTF_8;

    /**
     * Private so the class only holds static methods and is never instantiated.
     */
    private Utils() { }

    /**
     * Turns each forward slash into a single backslash, so "a/b/c" becomes "a\b\c". The
     * replacement has four backslashes in source because both Java string syntax and regex
     * replacement syntax treat backslash as an escape. Null input returns null.
     */
    public static String forwardToBackwardSlashes(String filePathStr)
    {
        return (filePathStr != null) ? filePathStr.replaceAll("[/]", "\\\\") : null;
    }

    public static void copyFile(File from, File to, boolean force)
    {
        copyFile(from, to, force, null);
    }

    @SuppressWarnings("all")
    public static void copyFile(final File from,
                                final File to,
                                final boolean force,
                                Map<String, String> tokenReplacementMap)
    {
        // Ensure destination directory exists, and overwrite if it already exists 
        if (to.exists())
        {
            if (force)
            {
                // copy will overwrite -- no need to delete ahead of time
            }
            else
            {
                throw new RuntimeException("Cannot copy because file already exists: " + to.getAbsolutePath());
            }
        }
        else // to.exists() == false
        {
            // Only a missing target needs its parent directories created. The mkdirs result is not
            // checked, so a failure shows up when the target is opened.
            to.getParentFile().mkdirs();
        }

        if (tokenReplacementMap == null)
        {
            copyFileOverwriteIfExists(from, to);
        }
        else
        {
            // The text path goes through readFile and writeFile, so it decodes and encodes with
            // the platform default charset.
            String fileContents = readFile(from);
            for (Map.Entry<String, String> entry : tokenReplacementMap.entrySet())
            {
                String token = entry.getKey();
                String value = entry.getValue();
                fileContents = fileContents.replace(token, value);
            }
            writeFile(to, fileContents);
        }
    }

    /**
     * Copies the contents of one file to another byte by byte, overwriting the target if it exists.
     * @param from source file
     * @param to target file
     */
    private static void copyFileOverwriteIfExists(final File from, final File to)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            InputStream inFile = new FileInputStream(from);
            in = new BufferedInputStream(inFile);

            OutputStream outFile = new FileOutputStream(to);
            out = new BufferedOutputStream(outFile);

            int data;
            // Reads one byte at a time; the buffered wrappers keep this from becoming one system
            // call per byte. FileOutputStream truncates an existing target, which is what makes
            // the overwrite work.
            while ((data = in.read()) != -1)
            {
                out.write(data);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                // Either stream may still be null if opening the input or output file threw.
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Reads the whole file into memory one char at a time through a FileReader, so bytes are
     * decoded with the platform default charset. An empty file yields "".
     */
    public static String readFile(final File file)
    {
        Reader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(file));

            StringBuffer sb = new StringBuffer();
            int aChar = reader.read();
            while (aChar != -1)
            {
                sb.append((char) aChar);
                aChar = reader.read();
            }

            return sb.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * FileWriter creates or truncates the file and encodes with the platform default charset.
     * Closing the BufferedWriter in finally flushes the buffered text to disk.
     */
    public static void writeFile(final File file, final String contents)
    {
        Writer writer = null;
        try
        {
            writer = new BufferedWriter(new FileWriter(file));

            writer.write(contents);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * True when file2 is file1 or lies below it. Both paths are canonicalized first, so "." and
     * ".." segments and symbolic links are resolved before the string comparison. A root path such
     * as "/" already ends in the separator and is used as the prefix as it stands.
     */
    public static boolean isAncestorOfOrSameAs(final File file1, final File file2)
    {
        try
        {
            String path1 = file1.getCanonicalPath();
            String path2 = file2.getCanonicalPath();
            // compare whole path components so that "/a/b" is not treated as an ancestor of "/a/bc"
            String ancestorPrefix = path1.endsWith(File.separator) ? path1 : path1 + File.separator;
            return path2.equals(path1) || path2.startsWith(ancestorPrefix);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates an empty Document with the default JAXP factory. A configuration failure becomes a
     * RuntimeException carrying the cause.
     */
    public static Document newXmlDocument()
    {
        Document document = null;
        try
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException pce)
        {
            throw new RuntimeException("Unable to create new document node. " +
                                       "Please check nested exception for details.", pce);
        }

        return document;
    }

    /**
     * Whitespace stripping is on by default.
     */
    public static Document parseXmlFile(File xmlFile)
    {
        return parseXmlFile(xmlFile, true);
    }

    public static Document parseXmlFile(File xmlFile, boolean ignoreWhitespace)
    {
        // The try-with-resources closes the reader whether parsing succeeds or fails. Any
        // Throwable, including the RuntimeException from the nested parse, is rethrown with the
        // file name and the original exception's text placed only in the message.
        try (Reader reader = new BufferedReader(new FileReader(xmlFile)))
        {
            return parseXmlFile(new InputSource(reader), ignoreWhitespace);
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Parse error in " + xmlFile + ": " + e);
        }
    }

    public static Document parseXmlFile(InputSource inputSource, boolean ignoreWhitespace)
    {
        try
        {
            // Create builder factory
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // This flag only drops whitespace that a DTD marks as ignorable, so without a DTD
            // whitespace text nodes survive parsing. The explicit removeWhitespaceTextNodes pass
            // below is what removes them.
            builderFactory.setIgnoringElementContentWhitespace(ignoreWhitespace);
            // Do not resolve external entities or external DTDs
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The last feature belongs to the Xerces parser. setFeature throws
            // ParserConfigurationException for an unsupported feature, and the catch below turns
            // that into a RuntimeException, so parsing needs a parser that accepts all three.
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // Get document builder
            DocumentBuilder builder = builderFactory.newDocumentBuilder();

            // Parse input source to generate DOM document
            Document document = builder.parse(inputSource);

            // Remove whitespace text nodes that appear in places expecting
            // element nodes.
            if (ignoreWhitespace)
            {
                removeWhitespaceTextNodes(document);
            }

            return document;
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Serializes with UTF-8 and no indentation.
     */
    public static String serializeXml(final Node xmlNode)
    {
        return serializeXml(xmlNode, DEFAULT_ENCODING, false);
    }

    public static String serializeXml(final Node xmlNode, final String encoding, boolean prettyPrint)
    {
        // The node is written to an in-memory byte buffer and then decoded with the same encoding.
        // The returned String therefore matches what a file written with that encoding would
        // contain.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        serializeXmlToOutputStream(xmlNode, outputStream, encoding, prettyPrint);

        try
        {
            return outputStream.toString(encoding);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void serializeXmlToFile(final Node xmlNode, final String encoding, final boolean prettyPrint, final File file)
    {
        // Try-with-resources closes the file stream after serialization, even when serialization
        // throws.
        try (OutputStream outputStream = new FileOutputStream(file))
        {
            serializeXmlToOutputStream(xmlNode, outputStream, encoding, prettyPrint);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Dispatches on node type. Documents and elements go through the XMLSerializer. Attributes and
     * text nodes are written straight to the stream as the raw bytes of their name and value in
     * the given encoding. Any other type, such as a comment or CDATA section, raises a
     * RuntimeException. The stream is not closed here; the caller owns it.
     */
    private static void serializeXmlToOutputStream(final Node xmlNode, final OutputStream outputStream, final String encoding, final boolean prettyPrint)
    {
        try
        {
            // Setup serializer
            OutputFormat outputFormat = new OutputFormat("xml", encoding, prettyPrint);
            // The format's third argument turns on indenting, so prettyPrint only affects the
            // document and element cases below.
            XMLSerializer xmlSerializer = new XMLSerializer(outputStream, outputFormat);

            // Serialize node (and its children) to stream
            switch (xmlNode.getNodeType())
            {
                // Example: an attribute id with value 7 is written as id="7", with the value's
                // characters copied as they are.
                case Node.ATTRIBUTE_NODE:
                {
                    // nodeName="nodeValue"
                    outputStream.write(xmlNode.getNodeName().getBytes(encoding));
                    outputStream.write("=\"".getBytes(encoding));
                    outputStream.write(xmlNode.getNodeValue().getBytes(encoding));
                    outputStream.write("\"".getBytes(encoding));
                    break;
                }
                case Node.DOCUMENT_NODE:
                {
                    xmlSerializer.serialize((Document) xmlNode);
                    break;
                }
                case Node.ELEMENT_NODE:
                {
                    xmlSerializer.serialize((Element) xmlNode);
                    break;
                }
                case Node.TEXT_NODE:
                {
                    outputStream.write(xmlNode.getNodeValue().getBytes(encoding));
                    break;
                }
                default:
                {
                    throw new RuntimeException("Can not serialize XML Node. Invalid node type: '"
                            + xmlNode.getNodeType() + "'.");
                }
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the tag name exactly, including case and any namespace prefix. A mismatch throws
     * with both names in the message; a match returns silently.
     */
    public static void validateElementTagName(Element element, String expectedTagName)
    {
        String actualTagName = element.getTagName();
        if (!actualTagName.equals(expectedTagName))
        {
            String msg = "Invalid xml format - unexpected tag name. " +
                         "Expected element tag: '" + expectedTagName + "'. " +
                         "Actual element tag: '" + actualTagName + "'.";
            throw new RuntimeException(msg);
        }
    }

    // Recursively remove whitespace-only text nodes below the given node.
    public static void removeWhitespaceTextNodes(Node parentNode)
    {
        String trimmedText;
        Node nextChildNode;
        Node childNode = parentNode.getFirstChild();

        while (childNode != null)
        {
            // The next sibling must be read before a possible removeChild, because a removed node
            // is detached and its getNextSibling would return null, ending the walk early.
            nextChildNode = childNode.getNextSibling();

            // Only element children are descended into. Text counts as whitespace-only when trim()
            // leaves nothing, meaning every character is at or below U+0020.
            if (childNode.getNodeType() == Node.TEXT_NODE)
            {
                trimmedText = childNode.getNodeValue().trim();
                if (trimmedText.length() == 0)
                {
                    parentNode.removeChild(childNode);
                }
            }
            else if (childNode.getNodeType() == Node.ELEMENT_NODE)
            {
                removeWhitespaceTextNodes(childNode);
            }

            childNode = nextChildNode;
        }

        // normalize merges text nodes left adjacent by the removals and drops empty ones
        // throughout this node's subtree.
        parentNode.normalize();
    }

    /**
     * For c in <a><b><c/></b></a> this returns "/a/b/c". The walk stops at the first ancestor that
     * is not an element, normally the Document, so a detached element yields just "/" plus its own
     * tag name.
     */
    @SuppressWarnings("all")
    public static String getXpath(Element element)
    {
        // Build up XPath for the passed node by walking up towards the root.
        // No attempt is made to add indexes predicates to narrow it down.
        String xpath = "/" + element.getTagName();
        Node parentNode = element.getParentNode();
        while (parentNode != null && parentNode.getNodeType() == Node.ELEMENT_NODE)
        {
            xpath = "/" + ((Element) parentNode).getTagName() + xpath;
            parentNode = parentNode.getParentNode();
        }
        return xpath;
    }

    /**
     * The leading // makes the expression absolute. It therefore selects every element with no
     * element children anywhere in the document that contains rootNode, not only below rootNode.
     * Elements holding only text count as leaves.
     */
    public static NodeList getLeafElements(final Node rootNode)
    {
        // predicate: count number of children of element
        return selectNodeList(rootNode, "//*[count(*)=0]");
    }

    /**
     * Delegates to Xalan's XPathAPI with contextNode as the evaluation context. A malformed
     * expression surfaces as TransformerException and is rethrown unchecked.
     */
    @SuppressWarnings("deprecation")
    public static NodeList selectNodeList(final Node contextNode,
                                          final String xpath)
    {
        NodeList nodeList = null;
        try
        {
            nodeList = XPathAPI.selectNodeList(contextNode, xpath);
        }
        catch (TransformerException e)
        {
            throw new RuntimeException(e);
        }

        return nodeList;
    }

    /**
     * Adds newLeafElement at an absolute path such as "/root/a/b/leaf" and creates any missing
     * intermediate elements. The element must already belong to the target document, because the
     * tree is reached through its owner document. Its tag must equal the last step and the
     * document root must equal the first. Existing steps are followed through the first child with
     * a matching name, and the call fails if the full path already exists.
     */
    public static void insertElementAtXpath(final Element newLeafElement,
                                            final String xpath)
    {
        final String prefix = "/";
        if (xpath.startsWith(prefix))
        {
            String xpathRemaining = xpath.substring(1); // remove prefix
            final String delimiter = "/";
            // Splitting "root/a/b/leaf" gives {root, a, b, leaf}. Index 0 and the last index drive
            // the root and leaf checks; everything between is an intermediate step.
            String[] tagNames = xpathRemaining.split(delimiter);

            // validate beginning and end of xpath
            final String finalXPathTagName = tagNames[tagNames.length - 1];
            if (newLeafElement.getTagName().equals(finalXPathTagName) == false)
            {
                throw new RuntimeException("Cannot insert element at xpath because element '"
                        + newLeafElement.getTagName() + "' does not match final xpath element '"
                        + finalXPathTagName + "'.");
            }

            int currentTagIndex = 0;
            Document xmlDoc = newLeafElement.getOwnerDocument();
            Element element = xmlDoc.getDocumentElement();
            String tagName = tagNames[currentTagIndex];

            if (element.getTagName().equals(tagName) == false)
            {
                throw new RuntimeException("Cannot insert element at xpath because document root '"
                        + element.getTagName() + "' does not match xpath root '" + tagName + "'.");
            }

            Element parentElement = null;
            // Example: with root and a present but no b, the loop ends with element null,
            // parentElement a and currentTagIndex 2. If the loop reaches the last step with
            // element non-null, the leaf already exists. A one-step path such as "/root" never
            // enters the loop and always hits the exists error, because the root is present.
            while (element != null && currentTagIndex < tagNames.length - 1)
            {
                parentElement = element;
                ++currentTagIndex;
                tagName = tagNames[currentTagIndex];

                element = getChildElement(parentElement, tagName);
            }

            if (element != null)
            {
                throw new RuntimeException("Cannot insert element at xpath because an element already exists: " + xpathRemaining);
            }

            // Creates the missing steps, starting with the one that failed to match and stopping
            // before the leaf. In the example above, index 2 creates b under a, the loop stops at
            // 3, and the leaf is appended to the new b. When only the leaf was missing, this loop
            // does nothing and the leaf goes under the deepest existing element.
            while (currentTagIndex < tagNames.length - 1)
            {
                tagName = tagNames[currentTagIndex];
                Element newElement = xmlDoc.createElement(tagName);
                parentElement.appendChild(newElement);
                parentElement = newElement;

                ++currentTagIndex;
            }

            // add newLeafElement as leaf
            parentElement.appendChild(newLeafElement);
        }
        else
        {
            throw new RuntimeException("Cannot insert element at xpath because xpath does not start with "
                                     + "forward slash(" + prefix + "): '" + xpath + "'.");
        }
    }

    /**
     * Looks only at direct children and returns the first element whose tag name matches exactly,
     * or null. Text and other node types are skipped.
     */
    public static Element getChildElement(final Element parentElement, final String childTagName)
    {
        Element matchingChildElement = null;
        Node child = parentElement.getFirstChild();
        while (child != null && matchingChildElement == null)
        {
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && ((Element) child).getTagName().equals(childTagName))
            {
                matchingChildElement = (Element) child;
            }
            child = child.getNextSibling();
        }

        return matchingChildElement;
    }

    /**
     * Writes the whole document to file as indented XML declaring UTF-8. The file stream is closed
     * in finally whether or not serialization succeeds.
     */
    public static void serializeXmlFile(Document xmlDoc, File file)
    {
        FileOutputStream fileOutputStream = null;
        try
        {
            fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream outputStream = new BufferedOutputStream(fileOutputStream);

            String encoding = DEFAULT_ENCODING; // for XML header: <?xml ... encoding="UTF-8" ...?>
            boolean prettyPrint = true;
            OutputFormat outputFormat = new OutputFormat(xmlDoc, encoding, prettyPrint);
            XMLSerializer xmlSerializer = new XMLSerializer(outputStream, outputFormat);
            xmlSerializer.serialize(xmlDoc);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Returns null when the prefixed property is not set.
     */
    public static String getFetchProperty(String key)
    {
        return System.getProperty(FETCH_PROPERTY_PREFIX + key);
    }

    /**
     * The shorter overloads fill in the current thread and false for
     * sleepThroughInterruptedExceptions, so by default an interrupt simply ends the sleep early.
     */
    public static void sleep(long millis)
    {
        sleep(Thread.currentThread(), millis);
    }

    public static void sleep(Thread thread, long millis)
    {
        sleep(thread, millis, false);
    }

    public static void sleep(long millis, boolean sleepThroughInterruptedExceptions)
    {
        sleep(Thread.currentThread(), millis, sleepThroughInterruptedExceptions);
    }

    /**
     * Thread.sleep pauses the calling thread. With the flag false, an interrupt cuts the sleep
     * short and is swallowed; Thread.sleep clears the interrupt status when it throws, so callers
     * cannot see it afterwards. With the flag true, the loop keeps sleeping until the full
     * duration has passed.
     */
    public static void sleep(Thread thread, long millis, boolean sleepThroughInterruptedExceptions)
    {
        if (sleepThroughInterruptedExceptions == true)
        {
            boolean keepSleeping = true;
            long start = 0L;
            while (keepSleeping)
            {
                try
                {
                    // time using the system clock, in case interrupts invalidate
                    // millis to sleep
                    start = System.currentTimeMillis();
                    Thread.sleep(millis);
                    keepSleeping = false;
                }
                catch (InterruptedException e)
                {
                    // Example: asked for 1000 ms and interrupted after 300, millis becomes 700 and
                    // the loop sleeps again with start reset. An interrupt that arrives after the
                    // remaining time has elapsed ends the loop instead.
                    long sleptSoFar = System.currentTimeMillis() - start;
                    if (sleptSoFar >= millis)
                    {
                        // do not sleep for longer than the intended duration
                        keepSleeping = false;
                    }
                    else
                    {
                        millis -= sleptSoFar;
                    }
                }
            }
        }
        else
        {
            try
            {
                Thread.sleep(millis);
            }
            catch (InterruptedException e)
            {
                // do nothing upon interrupt
            }
        }
    }

    /**
     * Returns a new Properties in which every ${name} reference in a value is replaced by that
     * key's resolved value; the original is only read. Resolution is recursive and memoized in the
     * result, so each key is expanded once however many values refer to it. Keys must be Strings,
     * since each is cast. Example: a=x, b=${a}/y, c=${b}-${z} with no z gives b=x/y and
     * c=x/y-${z}.
     */
    public static Properties resolveAntPropertyReferences(Properties propertiesOriginal)
    {
        Properties propertiesResolved = new Properties();

        for (Object key : propertiesOriginal.keySet())
        {
            resolveAntPropertyReference((String) key, propertiesOriginal, propertiesResolved);
        }

        return propertiesResolved;
    }

    /**
     * Returns the cached value if the key is already resolved or currently being resolved. It
     * returns null when the key is absent from the original, so the caller keeps the reference
     * text. Otherwise it returns the expanded value, which is stored before returning.
     */
    private static String resolveAntPropertyReference(String key, Properties propertiesOriginal, Properties propertiesResolved)
    {
        String resolvedValue = propertiesResolved.getProperty(key);
        if (resolvedValue == null)
        {
            String originalValue = propertiesOriginal.getProperty(key);

            if (originalValue == null)
            {
                resolvedValue = null;
            }
            else
            {
                // A reference is "${", one or more characters other than "}", then "}". So "${}"
                // is left as literal text.
                Pattern regexPattern = Pattern.compile("\\$\\{[^}]+}");
                // Until its value is known, the key stands for its own reference, so a cycle such
                // as a=${a}/x keeps the reference that closes it instead of recursing without end.
                propertiesResolved.setProperty(key, "${" + key + "}");
                StringBuffer resolvedValueBuffer = new StringBuffer();

                // previousEnd marks where the last reference ended. Literal text between
                // references and the tail after the last one are copied unchanged, so "p${a}q"
                // becomes "p", the value of a, then "q".
                int previousEnd = 0;
                int startOfMatch = 0;
                Matcher matcher = regexPattern.matcher(originalValue);
                while (matcher.find())
                {
                    startOfMatch = matcher.start();
                    resolvedValueBuffer.append(originalValue.substring(previousEnd, startOfMatch));
                    previousEnd = matcher.end();

                    String propertyReference = matcher.group();
                    // Drops the leading "${" and trailing "}" to get the referenced key.
                    String propertyReferenceWithoutDelimiters = propertyReference.substring(2, propertyReference.length() - 1);
                    String propertyReferenceResolved = resolveAntPropertyReference(propertyReferenceWithoutDelimiters, propertiesOriginal, propertiesResolved);
                    if (propertyReferenceResolved == null)
                    {
                        // When property reference cannot be resolved, merely leave the property reference string
                        // as-is as done by Ant.
                        propertyReferenceResolved = propertyReference;
                    }
                    resolvedValueBuffer.append(propertyReferenceResolved);
                }

                if (previousEnd < originalValue.length())
                {
                    resolvedValueBuffer.append(originalValue.substring(previousEnd, originalValue.length()));
                }

                resolvedValue = resolvedValueBuffer.toString();
                // Replaces the placeholder set before the loop, so later lookups get the finished
                // value.
                propertiesResolved.setProperty(key, resolvedValue);
            }
        }
        return resolvedValue;
    }
}
