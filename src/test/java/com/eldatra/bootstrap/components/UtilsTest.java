/*
 * Checks the file, XML and property helpers of Utils: copying with an overwrite rule and token
 * replacement, ancestor tests on paths, XML parsing with or without whitespace, serializing, xpath
 * queries and element insertion, and resolving ${name} references among properties.
 */
package com.eldatra.bootstrap.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class UtilsTest
{
   /**
    * Every serialized document starts with this declaration, UTF-8 included.
    */
   private static final String DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

   @Test
   void copiesFilesWithTokensAndTheOverwriteRule(@TempDir File folder) throws Exception
   {
      File from = TestWorkspace.write(new File(folder, "from.txt"), "host=@HOST@, again @HOST@");
      File to = new File(folder, "new/sub/to.txt");

      // The copy creates the missing new/sub folders, and with no map the tokens are left alone.
      Utils.copyFile(from, to, false);
      assertEquals("host=@HOST@, again @HOST@", Utils.readFile(to));
      assertEquals("Cannot copy because file already exists: " + to.getAbsolutePath(),
            assertThrows(RuntimeException.class, () -> Utils.copyFile(from, to, false)).getMessage());

      // With overwrite on, the existing file is replaced and both @HOST@ tokens become localhost.
      Utils.copyFile(from, to, true, Collections.singletonMap("@HOST@", "localhost"));
      assertEquals("host=localhost, again localhost", Utils.readFile(to));

      Utils.writeFile(to, "written");
      assertEquals("written", Utils.readFile(to));

      // Paths are normalized before comparing, so sub/../sub still lies under folder.
      assertTrue(Utils.isAncestorOfOrSameAs(folder, new File(folder, "new/sub/../sub/to.txt")));
      assertTrue(Utils.isAncestorOfOrSameAs(folder, folder));
      // Compared by whole path parts: new is not an ancestor of newer/to.txt although one name
      // starts with the other.
      assertFalse(Utils.isAncestorOfOrSameAs(new File(folder, "new"), new File(folder, "newer/to.txt")));
   }

   @Test
   void parsesSerializesAndQueriesXml(@TempDir File folder) throws Exception
   {
      File file = TestWorkspace.write(new File(folder, "in.xml"), "<a>\n  <b>\n    <c>text</c>\n  </b>\n  <d/>\n</a>\n");
      // Parsing a file drops whitespace-only text, so b is the first child and the serialized form
      // has no line breaks.
      Document document = Utils.parseXmlFile(file);
      Element a = document.getDocumentElement();

      assertEquals("b", ((Element) a.getFirstChild()).getTagName());
      assertEquals(DECLARATION + "<a><b><c>text</c></b><d/></a>", Utils.serializeXml(a));
      assertEquals("/a/b/c", Utils.getXpath((Element) Utils.selectNodeList(document, "//c").item(0)));
      // Leaves are elements without child elements, here c and d, in document order.
      NodeList leaves = Utils.getLeafElements(document);
      assertEquals(2, leaves.getLength());
      assertEquals("d", leaves.item(1).getNodeName());
      assertEquals("d", Utils.getChildElement(a, "d").getTagName());
      // Only direct children are searched; c lies under b, so null comes back.
      assertNull(Utils.getChildElement(a, "c"));
      // Without removing whitespace, the first child is the text before <b>.
      assertEquals("\n  ", Utils.parseXmlFile(new InputSource(new StringReader("<a>\n  <b/></a>")), false).getDocumentElement().getFirstChild().getNodeValue());

      File pretty = new File(folder, "pretty.xml");
      // Pretty printing indents by four spaces per level, so b starts its line with four spaces.
      Utils.serializeXmlToFile(document, "UTF-8", true, pretty);
      String prettyText = Utils.readFile(pretty);
      assertTrue(prettyText.startsWith(DECLARATION), prettyText);
      assertTrue(prettyText.contains("\n    <b>"), prettyText);
      // Written and closed: no descriptor of this process still points at the file.
      for (File descriptor : new File("/proc/self/fd").listFiles())
      {
         // Descriptors are listed under /proc/self/fd, which Linux provides, and each one resolves
         // to the file it has open.
         assertNotEquals(pretty.getCanonicalFile(), descriptor.getCanonicalFile());
      }
      File saved = new File(folder, "saved.xml");
      Utils.serializeXmlFile(document, saved);
      // Saved and parsed back, the document serializes to the same text.
      assertEquals(Utils.serializeXml(a), Utils.serializeXml(Utils.parseXmlFile(saved).getDocumentElement()));
   }

   @Test
   void insertsElementsAtXpath()
   {
      Document document = Utils.parseXmlFile(new InputSource(new StringReader("<a><b/></a>")), true);

      // The missing c is created on the way to d, and e is then added under b after c.
      Utils.insertElementAtXpath(document.createElement("d"), "/a/b/c/d");
      Utils.insertElementAtXpath(document.createElement("e"), "/a/b/e");
      assertEquals(DECLARATION + "<a><b><c><d/></c><e/></b></a>", Utils.serializeXml(document.getDocumentElement()));

      // Each failure message names its cause: an existing element, a wrong root, a final name that
      // differs from the element, or no leading slash.
      assertInsertFails(document, "d", "/a/b/c/d", "Cannot insert element at xpath because an element already exists: a/b/c/d");
      assertInsertFails(document, "d", "/x/d", "Cannot insert element at xpath because document root 'a' does not match xpath root 'x'.");
      assertInsertFails(document, "d", "/a/e", "Cannot insert element at xpath because element 'd' does not match final xpath element 'e'.");
      assertInsertFails(document, "d", "a/d", "Cannot insert element at xpath because xpath does not start with forward slash(/): 'a/d'.");
   }

   private static void assertInsertFails(Document document, String tagName, String xpath, String message)
   {
      assertEquals(message, assertThrows(RuntimeException.class, () -> Utils.insertElementAtXpath(document.createElement(tagName), xpath)).getMessage());
   }

   @Test
   void resolvesAntPropertyReferences()
   {
      Properties properties = new Properties();
      // home refers to name, which is set later; the order of setting does not matter.
      properties.setProperty("home", "/opt/${name}");
      properties.setProperty("name", "app");
      properties.setProperty("bin", "${home}/bin:${missing}:${}");
      properties.setProperty("self", "${self}/x");

      Properties resolved = Utils.resolveAntPropertyReferences(properties);

      assertEquals("/opt/app", resolved.getProperty("home"));
      // Unknown and empty references stay as written.
      assertEquals("/opt/app/bin:${missing}:${}", resolved.getProperty("bin"));
      // A reference in a cycle is kept as it is.
      assertEquals("${self}/x", resolved.getProperty("self"));
      // Resolution changes values only; no property is added or removed.
      assertEquals(4, resolved.size());
   }
}
