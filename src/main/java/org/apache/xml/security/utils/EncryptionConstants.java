/*
 * Holds the two XML Encryption namespace URIs, which XMLUtils maps to the xenc and xenc11
 * prefixes.
 */
package org.apache.xml.security.utils;

/**
 * XML Encryption namespaces.
 */
public final class EncryptionConstants {

  public static final String EncryptionSpecNS = "http://www.w3.org/2001/04/xmlenc#";
  public static final String EncryptionSpec11NS = "http://www.w3.org/2009/xmlenc11#";

  private EncryptionConstants() {
  }
}
