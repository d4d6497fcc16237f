/*
 * Holds the namespace URIs of XML Signature and its 1.1 additions, plus element and attribute
 * names. The _TAG_X509* values are written by the XMLX509* classes and used as switch labels in
 * KeyStorePrivateKeyResolver, so they must stay compile-time constants.
 */
package org.apache.xml.security.utils;

/**
 * XML Signature namespaces and names.
 */
public final class Constants {

  public static final String SignatureSpecNS = "http://www.w3.org/2000/09/xmldsig#";
  public static final String SignatureSpec11NS = "http://www.w3.org/2009/xmldsig11#";

  public static final String _ATT_ALGORITHM = "Algorithm";
  public static final String _TAG_DIGESTMETHOD = "DigestMethod";
  public static final String _TAG_X509ISSUERSERIAL = "X509IssuerSerial";
  public static final String _TAG_X509SUBJECTNAME = "X509SubjectName";
  public static final String _TAG_X509CERTIFICATE = "X509Certificate";
  public static final String _TAG_X509SKI = "X509SKI";

  private Constants() {
  }
}
