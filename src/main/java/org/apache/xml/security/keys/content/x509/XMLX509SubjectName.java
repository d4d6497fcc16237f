/*
 * Creates ds:X509SubjectName with the subject in X500Principal.getName() form.
 * KeyStorePrivateKeyResolver parses the text back into an X500Principal and compares principals
 * rather than strings.
 */
package org.apache.xml.security.keys.content.x509;

import java.security.cert.X509Certificate;

import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.w3c.dom.Document;

/**
 * ds:X509SubjectName: the subject's name (RFC 2253).
 */
public class XMLX509SubjectName extends ElementProxy {

  public XMLX509SubjectName(Document doc, X509Certificate cert) {
    super(doc);
    appendSelf(doc.createTextNode(cert.getSubjectX500Principal().getName()));
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return Constants._TAG_X509SUBJECTNAME;
  }
}
