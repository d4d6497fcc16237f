/*
 * Reuses KeyInfo's key lookup for elements in the encryption namespace, accepting either of two
 * local names.
 */
package org.apache.xml.security.keys;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.EncryptionConstants;
import org.w3c.dom.Element;

/**
 * xenc:OriginatorKeyInfo or xenc:RecipientKeyInfo: the content of a KeyInfo under another name.
 */
public class EncryptionKeyInfo extends KeyInfo {

  public EncryptionKeyInfo(Element element, String baseURI) throws XMLSecurityException {
    super(element, baseURI);
  }

  @Override
  public String getBaseNamespace() {
    return EncryptionConstants.EncryptionSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    // Any name other than RecipientKeyInfo yields OriginatorKeyInfo, so a wrongly named element
    // still fails the ElementProxy constructor's check, which runs after the element is set.
    return "RecipientKeyInfo".equals(getElement().getLocalName()) ? "RecipientKeyInfo" : "OriginatorKeyInfo";
  }
}
