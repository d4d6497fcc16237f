/*
 * Serves as the base class for every XML wrapper here, holding one element together with an
 * optional base URI. A subclass names its element through getBaseNamespace and getBaseLocalName.
 * The Document constructor uses these names to create the element. The Element constructor uses
 * them to check a parsed element. Both constructors call the overridable methods before subclass
 * fields are assigned, so the answers must not depend on those fields.
 */
package org.apache.xml.security.utils;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The base of every XML class here: it holds the element of its namespace and local name.
 */
public abstract class ElementProxy {

  protected static final Logger LOG = LoggerFactory.getLogger(ElementProxy.class);

  private final Element element;
  private final String baseURI;

  /**
   * Creates the element that getBaseNamespace and getBaseLocalName name.
   */
  protected ElementProxy(Document doc) {
    // Newly created elements have no base URI.
    this.element = XMLUtils.createElement(doc, getBaseNamespace(), getBaseLocalName());
    this.baseURI = null;
  }

  /**
   * Wraps an existing element, which must be of this class's namespace and local name.
   */
  protected ElementProxy(Element element, String baseURI) throws XMLSecurityException {
    if (element == null) {
      throw new XMLSecurityException("Element is null");
    }
    // Assigned before the check so that getBaseLocalName may read getElement, as EncryptionKeyInfo
    // does.
    this.element = element;
    this.baseURI = baseURI;
    if (!getBaseNamespace().equals(element.getNamespaceURI())
        || !getBaseLocalName().equals(element.getLocalName())) {
      throw new XMLSecurityException("Expected {" + getBaseNamespace() + "}" + getBaseLocalName()
          + " but found {" + element.getNamespaceURI() + "}" + element.getLocalName());
    }
  }

  public abstract String getBaseNamespace();

  public abstract String getBaseLocalName();

  public final Element getElement() {
    return element;
  }

  public Document getDocument() {
    return element.getOwnerDocument();
  }

  public String getBaseURI() {
    return baseURI;
  }

  public Node getFirstChild() {
    return element.getFirstChild();
  }

  public void setLocalAttribute(String name, String value) {
    element.setAttributeNS(null, name, value);
  }

  /**
   * DOM returns an empty string, not null, for an absent attribute.
   */
  public String getLocalAttribute(String name) {
    return element.getAttributeNS(null, name);
  }

  public void appendSelf(ElementProxy child) {
    // DOM appendChild moves an element already in the tree, and throws WRONG_DOCUMENT_ERR for an
    // element from another document.
    element.appendChild(child.getElement());
  }

  public void appendSelf(Node child) {
    element.appendChild(child);
  }

  public void addReturnToSelf() {
    // Appends a newline text node, which only affects the layout of the serialized output.
    element.appendChild(getDocument().createTextNode("\n"));
  }
}
