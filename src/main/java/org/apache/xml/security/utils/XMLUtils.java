/*
 * Creates and finds DOM elements in the XML Signature and XML Encryption namespaces. Each create
 * method hands a namespace to createElement, which looks up its prefix in a fixed table and builds
 * the qualified name "prefix:localName". Each select method hands a namespace to selectNode, which
 * walks forward through siblings and counts the elements that match. The prefix table is built
 * once when the class loads and is never changed.
 */
package org.apache.xml.security.utils;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for the ds, dsig11, xenc and xenc11 namespaces.
 */
public final class XMLUtils {

  /**
   * Map.of makes an immutable table holding only these four namespaces, so createElement gives a
   * proper prefix only when the caller passes one of them.
   */
  private static final Map<String, String> PREFIXES = Map.of(
      Constants.SignatureSpecNS, "ds",
      Constants.SignatureSpec11NS, "dsig11",
      EncryptionConstants.EncryptionSpecNS, "xenc",
      EncryptionConstants.EncryptionSpec11NS, "xenc11");

  private XMLUtils() {
  }

  /**
   * Creates an element in one of the namespaces above, under its usual prefix.
   */
  public static Element createElement(Document doc, String namespace, String localName) {
    return doc.createElementNS(namespace, PREFIXES.get(namespace) + ":" + localName);
  }

  public static Element createElementInSignatureSpace(Document doc, String localName) {
    return createElement(doc, Constants.SignatureSpecNS, localName);
  }

  public static Element createElementInEncryptionSpace(Document doc, String localName) {
    return createElement(doc, EncryptionConstants.EncryptionSpecNS, localName);
  }

  public static Element createElementInEncryption11Space(Document doc, String localName) {
    return createElement(doc, EncryptionConstants.EncryptionSpec11NS, localName);
  }

  public static Element selectDsNode(Node sibling, String localName, int index) {
    return selectNode(sibling, Constants.SignatureSpecNS, localName, index);
  }

  public static Element selectXenc11Node(Node sibling, String localName, int index) {
    return selectNode(sibling, EncryptionConstants.EncryptionSpec11NS, localName, index);
  }

  /**
   * Returns the index-th element of that name among sibling and the siblings after it, or null.
   */
  private static Element selectNode(Node sibling, String namespace, String localName, int index) {
    // The walk starts at the given node itself, not at its first child, and moves only forward
    // through later siblings.
    for (Node node = sibling; node != null; node = node.getNextSibling()) {
      // index-- runs only after the type, namespace and local-name checks pass, so only matching
      // elements are counted. For example, with siblings X509Data, a text node and X509Data, index
      // 1 skips the first match and returns the second. A negative index never reaches zero, so it
      // yields null.
      if (node.getNodeType() == Node.ELEMENT_NODE && namespace.equals(node.getNamespaceURI())
          && localName.equals(node.getLocalName()) && index-- == 0) {
        return (Element) node;
      }
    }
    return null;
  }

  public static boolean elementIsInEncryptionSpace(Element element, String localName) {
    // The null check comes first, so a missing element gives false instead of a
    // NullPointerException.
    return element != null && EncryptionConstants.EncryptionSpecNS.equals(element.getNamespaceURI())
        && localName.equals(element.getLocalName());
  }
}
