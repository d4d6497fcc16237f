package org.apache.xml.security.algorithms;

import java.util.Map;

/**
 * Maps the XML Signature and XML Encryption algorithm URIs to JCE names and key lengths.
 */
public final class JCEMapper {

  /** URI to { JCE name, JCE key algorithm, key length in bits } */
  private static final Map<String, String[]> ALGORITHMS = Map.ofEntries(
      Map.entry("http://www.w3.org/2000/09/xmldsig#sha1", new String[] {"SHA-1", null, "0"}),
      Map.entry("http://www.w3.org/2001/04/xmldsig-more#sha224", new String[] {"SHA-224", null, "0"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#sha256", new String[] {"SHA-256", null, "0"}),
      Map.entry("http://www.w3.org/2001/04/xmldsig-more#sha384", new String[] {"SHA-384", null, "0"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#sha512", new String[] {"SHA-512", null, "0"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#kw-aes128", new String[] {"AESWrap", "AES", "128"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#kw-aes192", new String[] {"AESWrap", "AES", "192"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#kw-aes256", new String[] {"AESWrap", "AES", "256"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#kw-tripledes", new String[] {"DESedeWrap", "DESede", "192"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#aes128-cbc", new String[] {"AES/CBC/ISO10126Padding", "AES", "128"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#aes192-cbc", new String[] {"AES/CBC/ISO10126Padding", "AES", "192"}),
      Map.entry("http://www.w3.org/2001/04/xmlenc#aes256-cbc", new String[] {"AES/CBC/ISO10126Padding", "AES", "256"}),
      Map.entry("http://www.w3.org/2009/xmlenc11#aes128-gcm", new String[] {"AES/GCM/NoPadding", "AES", "128"}),
      Map.entry("http://www.w3.org/2009/xmlenc11#aes192-gcm", new String[] {"AES/GCM/NoPadding", "AES", "192"}),
      Map.entry("http://www.w3.org/2009/xmlenc11#aes256-gcm", new String[] {"AES/GCM/NoPadding", "AES", "256"}));

  private JCEMapper() {
  }

  /**
   * @return the JCE name of the algorithm, or null for an unknown URI
   */
  public static String translateURItoJCEID(String algorithmURI) {
    String[] algorithm = ALGORITHMS.get(algorithmURI);
    return algorithm == null ? null : algorithm[0];
  }

  /**
   * @return the JCE algorithm of the key the URI's algorithm takes, or null
   */
  public static String getJCEKeyAlgorithmFromURI(String algorithmURI) {
    String[] algorithm = ALGORITHMS.get(algorithmURI);
    return algorithm == null ? null : algorithm[1];
  }

  /**
   * @return the key length in bits, or 0 for an unknown URI or a digest
   */
  public static int getKeyLengthFromURI(String algorithmURI) {
    String[] algorithm = ALGORITHMS.get(algorithmURI);
    return algorithm == null ? 0 : Integer.parseInt(algorithm[2]);
  }
}
