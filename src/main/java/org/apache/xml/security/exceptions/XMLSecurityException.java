package org.apache.xml.security.exceptions;

/**
 * The base of every checked exception of this library.
 */
public class XMLSecurityException extends Exception {

  private static final long serialVersionUID = 1L;

  public XMLSecurityException(String message) {
    super(message);
  }

  public XMLSecurityException(Exception cause) {
    super(cause);
  }
}
