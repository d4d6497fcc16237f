package org.apache.xml.security.keys.content.x509;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;

/**
 * ds:X509SKI: the Base64 of the certificate's subject key identifier.
 */
public class XMLX509SKI extends ElementProxy {

  private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";

  public XMLX509SKI(Document doc, X509Certificate cert) throws XMLSecurityException {
    super(doc);
    byte[] ski = getSKIBytes(cert);
    if (ski == null) {
      throw new XMLSecurityException("Certificate has no SubjectKeyIdentifier: " + cert.getSubjectX500Principal());
    }
    appendSelf(doc.createTextNode(Base64.getEncoder().encodeToString(ski)));
  }

  /**
   * @return the key identifier, or null where the certificate has none
   */
  public static byte[] getSKIBytes(X509Certificate cert) {
    byte[] extension = cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_OID);
    // An OCTET STRING holding the extension's OCTET STRING: two short-form DER headers
    return extension == null ? null : Arrays.copyOfRange(extension, 4, extension.length);
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return Constants._TAG_X509SKI;
  }
}
