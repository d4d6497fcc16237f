/*
 * Builds ds:X509IssuerSerial from a certificate, with two child elements in the signature
 * namespace. KeyStorePrivateKeyResolver accepts a certificate only when both children are present
 * and match: the issuer as an X500Principal, and the serial as a BigInteger.
 */
package org.apache.xml.security.keys.content.x509;

import java.security.cert.X509Certificate;

import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ds:X509IssuerSerial: the issuer's name (RFC 2253) and the decimal serial number.
 */
public class XMLX509IssuerSerial extends ElementProxy {

  public XMLX509IssuerSerial(Document doc, X509Certificate cert) {
    super(doc);
    Element issuerName = XMLUtils.createElementInSignatureSpace(doc, "X509IssuerName");
    issuerName.setTextContent(cert.getIssuerX500Principal().getName());
    Element serialNumber = XMLUtils.createElementInSignatureSpace(doc, "X509SerialNumber");
    // BigInteger.toString gives plain decimal, so serial 291 is written as "291", not as hex.
    serialNumber.setTextContent(cert.getSerialNumber().toString());
    appendSelf(issuerName);
    appendSelf(serialNumber);
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return Constants._TAG_X509ISSUERSERIAL;
  }
}
