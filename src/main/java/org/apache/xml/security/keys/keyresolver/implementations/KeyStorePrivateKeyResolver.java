/*
 * Finds private keys for the key registry by matching a ds:X509Data against the entries of one key
 * store. engineCanResolve claims only X509Data elements in the signature namespace.
 * engineResolvePrivateKey walks the aliases in the order the store lists them and skips non-key
 * entries and non-X.509 certificates. It returns the key of the first entry that matches. The
 * matches method checks the X509Data's children in document order, and the first child that
 * matches decides. The store and password are fixed at construction and serve every lookup.
 */
package org.apache.xml.security.keys.keyresolver.implementations;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;

import javax.security.auth.x500.X500Principal;

import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves the private key of a ds:X509Data from the caller's KeyStore: the key entry whose
 * certificate matches any of its X509Certificate, X509IssuerSerial, X509SubjectName or X509SKI.
 */
public class KeyStorePrivateKeyResolver extends KeyResolverSpi {

  private final KeyStore keyStore;
  /**
   * Kept as the array the caller passed, not copied, and used for every key entry.
   */
  private final char[] password;

  public KeyStorePrivateKeyResolver(KeyStore keyStore, char[] password) {
    this.keyStore = keyStore;
    this.password = password;
  }

  @Override
  protected boolean engineCanResolve(Element element, String baseURI, StorageResolver storage) {
    return Constants.SignatureSpecNS.equals(element.getNamespaceURI())
        && "X509Data".equals(element.getLocalName());
  }

  @Override
  protected PrivateKey engineResolvePrivateKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    try {
      // Collections.list takes the aliases as a list before any entry is read.
      for (String alias : Collections.list(keyStore.aliases())) {
        Certificate cert = keyStore.getCertificate(alias);
        // Trusted-certificate entries have no private key, so isKeyEntry excludes them.
        if (keyStore.isKeyEntry(alias) && cert instanceof X509Certificate
            && matches(element, (X509Certificate) cert)) {
          // A wrong key password throws an UnrecoverableKeyException, a GeneralSecurityException,
          // and is reported below.
          return (PrivateKey) keyStore.getKey(alias, password);
        }
      }
      // Null lets the registry go on to the next registered resolver.
      return null;
    } catch (GeneralSecurityException e) {
      // Only the exception's text goes into the message; the exception itself is not attached.
      throw new KeyResolverException("Can't read the KeyStore: " + e);
    }
  }

  private static boolean matches(Element x509Data, X509Certificate cert) throws GeneralSecurityException {
    for (Node child = x509Data.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Skips text, comments and elements outside the signature namespace, such as dsig11 content.
      if (child.getNodeType() != Node.ELEMENT_NODE || !Constants.SignatureSpecNS.equals(child.getNamespaceURI())) {
        continue;
      }
      String text = child.getTextContent().trim();
      boolean match = false;
      switch (child.getLocalName()) {
        case Constants._TAG_X509CERTIFICATE:
          // Byte equality of DER, so the same certificate encoded differently would not match.
          match = Arrays.equals(Base64.getMimeDecoder().decode(text), cert.getEncoded());
          break;
        case Constants._TAG_X509SUBJECTNAME:
          // A name the X500Principal constructor can't parse throws IllegalArgumentException,
          // which propagates out of the resolver.
          match = new X500Principal(text).equals(cert.getSubjectX500Principal());
          break;
        case Constants._TAG_X509SKI:
          // A certificate without the extension gives null, and Arrays.equals against null is
          // false.
          match = Arrays.equals(Base64.getMimeDecoder().decode(text), XMLX509SKI.getSKIBytes(cert));
          break;
        case Constants._TAG_X509ISSUERSERIAL:
          Element issuerName = XMLUtils.selectDsNode(child.getFirstChild(), "X509IssuerName", 0);
          Element serialNumber = XMLUtils.selectDsNode(child.getFirstChild(), "X509SerialNumber", 0);
          // Comparing serials as numbers makes "0123" match serial 123.
          match = issuerName != null && serialNumber != null
              && new X500Principal(issuerName.getTextContent().trim()).equals(cert.getIssuerX500Principal())
              && new BigInteger(serialNumber.getTextContent().trim()).equals(cert.getSerialNumber());
          break;
        // Other children, such as X509CRL, never match.
        default:
      }
      if (match) {
        return true;
      }
    }
    return false;
  }
}
