/*
 * A checked XMLSecurityException whose only constructor takes an exception and keeps it as the
 * cause.
 */
package org.apache.xml.security.encryption;

import org.apache.xml.security.exceptions.XMLSecurityException;

public class XMLEncryptionException extends XMLSecurityException {

  private static final long serialVersionUID = 1L;

  public XMLEncryptionException(Exception cause) {
    super(cause);
  }
}
