package org.apache.xml.security.keys;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.content.KeyValue;
import org.apache.xml.security.keys.keyresolver.KeyResolver;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ds:KeyInfo: the public key comes from its KeyValue, the private key from the registered
 * resolvers.
 */
public class KeyInfo extends ElementProxy {

  public KeyInfo(Element element, String baseURI) throws XMLSecurityException {
    super(element, baseURI);
  }

  /** Appends a KeyValue or an X509Data */
  public void add(ElementProxy content) {
    appendSelf(content);
  }

  /**
   * @return the key of the first KeyValue, or null where there is none
   */
  public PublicKey getPublicKey() throws XMLSecurityException {
    Element keyValue = XMLUtils.selectDsNode(getFirstChild(), "KeyValue", 0);
    return keyValue == null ? null : new KeyValue(keyValue, getBaseURI()).getPublicKey();
  }

  /**
   * @return the first private key a registered resolver finds for a child element, or null
   */
  public PrivateKey getPrivateKey() throws XMLSecurityException {
    for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        PrivateKey privateKey = KeyResolver.resolvePrivateKey((Element) child, getBaseURI(), null);
        if (privateKey != null) {
          return privateKey;
        }
      }
    }
    return null;
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return "KeyInfo";
  }
}
