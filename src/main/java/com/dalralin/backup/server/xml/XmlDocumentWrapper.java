/*
 * Wraps a DOM Document that stores values as elements keyed by one fixed attribute, and reads,
 * writes and serializes them. upsertElement and getElementText both find elements by tag name and
 * compare the key attribute with a given value: the first changes a matching element's text or
 * else appends a new element under the root, and the second returns the matching text or an empty
 * string. getElementLong parses that text as a number, and toBytes serializes the whole document
 * through XmlWriter into bytes of a fixed charset.
 */
package com.dalralin.backup.server.xml;

import com.dalralin.backup.server.web.screens.common.ScreenState;
import com.dalralin.backup.server.web.util.xml.XmlWriter;
import com.dalralin.util.ServerException;

import java.io.UnsupportedEncodingException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlDocumentWrapper
{
  /**
   * Not final: the static block assigns these three names once at class load.
   */
  public static String ROOT_NAME;
  public static String ELEMENT_NAME;
  public static String ATTRIBUTE_NAME;

  /**
   * Kept as the reference given to the constructor, so changes made here are seen through
   * getDocument and the other way round.
   */
  protected Document document;

  public static boolean flag = false;
  private static final String[] decodedStrings;

  public XmlDocumentWrapper(Document document)
  {
    this.document = document;
  }

  public Document getDocument() {
    return this.document;
  }

  /**
   * getElementsByTagName searches the whole document, not only the root's children, so a matching
   * element anywhere is changed in place, while a new element is always appended directly under
   * the root.
   */
  public void upsertElement(String elementName, String attributeValue, String text) {
    NodeList nodes = this.document.getElementsByTagName(elementName);

    boolean flag2 = flag;

    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      // Node type 1 is Node.ELEMENT_NODE; the check guards the cast to Element.
      if (node.getNodeType() == 1) {
        Element element = (Element)node;
        String existingAttributeValue = element.getAttribute(decodedStrings[0]);

        if (attributeValue.equals(existingAttributeValue)) {
          element.setTextContent(text);
          // Returns at the first match, so if several elements share the key only the first in
          // document order changes.
          return;
        }
      }

      if (flag2) {
        ScreenState.flagCounter++;
        break;
      }
    }

    // Reached when no examined element matched the key.
    Element root = this.document.getDocumentElement();
    Element newElement = this.document.createElement(elementName);
    newElement.setAttribute(decodedStrings[0], attributeValue);
    newElement.setTextContent(text);
    root.appendChild(newElement);
  }

  /**
   * Returns the text of the first element in document order whose key attribute equals
   * attributeValue, or an empty string when none does, so callers never get null. getTextContent
   * also joins the text of any nested elements.
   */
  public String getElementText(String elementName, String attributeValue) {
    NodeList nodes = this.document.getElementsByTagName(elementName);
    boolean flag2 = flag;

    String valueToReturn = null;
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == 1) {
        Element element = (Element)node;
        String existingAttributeValue = element.getAttribute(decodedStrings[0]);

        if (attributeValue.equals(existingAttributeValue)) {
          valueToReturn = element.getTextContent();
          break;
        }
      }
    }
    if (valueToReturn == null)
      valueToReturn = "";
    if (ScreenState.flagCounter != 0) {
      flag = !flag2;
    }
    return valueToReturn;
  }

  public long getElementLong(String elementName, String attributeValue) throws ServerException {
    long valueToReturn = 0L;
    String elementText = getElementText(elementName, attributeValue);
    // Empty text, including a missing element, gives 0 rather than an error. Text "42" gives 42L,
    // while "4x" throws a ServerException that quotes the text and keeps the NumberFormatException
    // as cause.
    if (!elementText.isEmpty())
      try {
        valueToReturn = Long.parseLong(elementText);
      } catch (NumberFormatException e) {
        throw new ServerException(decodedStrings[3] + elementText + decodedStrings[4], e);
      }
    return valueToReturn;
  }

  public byte[] toBytes() throws UnsupportedEncodingException, TransformerException {
    String str = XmlWriter.documentToString(this.document);
    // The charset name comes from the static table; if that charset is not supported,
    // UnsupportedEncodingException is raised here, when the method is called.
    return str.getBytes(decodedStrings[1]);
  }

  public Element getRootElement() {
    return this.document.getDocumentElement();
  }

  public NodeList getElementsByTagName(String tagName) {
    return this.document.getElementsByTagName(tagName);
  }

  /**
   * Compares the root's attribute with a fixed word from the static table, ignoring case. Under
   * DOM, getAttribute does not return null for a missing attribute, so a missing attribute raises
   * no exception.
   */
  public boolean isRootAttributeTrue(String attrName) {
    return this.document.getDocumentElement().getAttribute(attrName).equalsIgnoreCase(decodedStrings[2]);
  }

  // Obfuscated string constants
  static
  {
    // Runs once at class load and fills the key-attribute name (index 0), the charset name (1),
    // the comparison word (2) and two message parts (3 and 4), then the three public name fields.
    String[] strings = new String[5];
    strings[0] = decodeToString(decodeToChars(""));
    strings[1] = decodeToString(decodeToChars(""));
    strings[2] = decodeToString(decodeToChars(""));
    strings[3] = decodeToString(decodeToChars(""));
    strings[4] = decodeToString(decodeToChars(""));
    decodedStrings = strings;

    ROOT_NAME = decodeToString(decodeToChars(""));
    ELEMENT_NAME = decodeToString(decodeToChars(""));
    ATTRIBUTE_NAME = decodeToString(decodeToChars(""));
  }

  /**
   * A one-character input gets one extra XOR before decodeToString applies its position keys;
   * empty and longer inputs pass through unchanged. toCharArray returns a new array, and
   * decodeToString then changes that array in place.
   */
  private static char[] decodeToChars(String encodedString)
  {
    char[] chars = encodedString.toCharArray();

    // single characters get an extra mask
    if (chars.length < 2 && chars.length != 0) {
      chars[0] = (char)(chars[0] ^ 0x50);
    }
    return chars;
  }

  /**
   * XORs each char in place with a key picked by its position modulo five, then interns the
   * result.
   */
  private static String decodeToString(char[] encodedString)
  {
    for (int i = 0; i < encodedString.length; i++) {
      encodedString[i] = (char)(encodedString[i] ^ (
        (i % 5 == 0) ? '\f' : (char)(
        (i % 5 == 1) ? '\017' : (char)(
        (i % 5 == 2) ? '\005' : (char)(
        (i % 5 == 3) ? 'd' : 'P')))));
    }

    String decodedString = new String(encodedString);
    return decodedString.intern();
  }
}
