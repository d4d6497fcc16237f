/*
 * Creates a ds:X509Certificate element whose text is the Base64 of the certificate's DER encoding.
 * KeyStorePrivateKeyResolver decodes that text with the MIME decoder and compares it byte for byte
 * with each candidate's encoding. A failure to encode surfaces as XMLSecurityException.
 */
package org.apache.xml.security.keys.content.x509;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;

/**
 * ds:X509Certificate: the Base64 of the certificate's DER encoding.
 */
public class XMLX509Certificate extends ElementProxy {

  public XMLX509Certificate(Document doc, X509Certificate cert) throws XMLSecurityException {
    super(doc);
    try {
      appendSelf(doc.createTextNode(Base64.getEncoder().encodeToString(cert.getEncoded())));
    } catch (CertificateEncodingException e) {
      throw new XMLSecurityException(e);
    }
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return Constants._TAG_X509CERTIFICATE;
  }
}
