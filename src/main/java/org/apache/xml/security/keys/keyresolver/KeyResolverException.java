/*
 * A checked exception holding only a message, thrown by the key resolvers and by
 * ConcatKDFGenerator.
 */
package org.apache.xml.security.keys.keyresolver;

import org.apache.xml.security.exceptions.XMLSecurityException;

public class KeyResolverException extends XMLSecurityException {

  private static final long serialVersionUID = 1L;

  public KeyResolverException(String message) {
    super(message);
  }
}
