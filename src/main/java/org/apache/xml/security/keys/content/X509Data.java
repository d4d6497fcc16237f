/*
 * Builds an empty ds:X509Data in the given document. add appends a child's element, such as an
 * XMLX509* form, which KeyStorePrivateKeyResolver later matches against key store certificates.
 */
package org.apache.xml.security.keys.content;

import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;

/**
 * ds:X509Data, holding any of the XMLX509* forms that name a certificate.
 */
public class X509Data extends ElementProxy implements KeyInfoContent {

  public X509Data(Document doc) {
    super(doc);
  }

  public void add(ElementProxy x509Content) {
    appendSelf(x509Content);
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return "X509Data";
  }
}
