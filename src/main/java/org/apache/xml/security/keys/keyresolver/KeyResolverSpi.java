package org.apache.xml.security.keys.keyresolver;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.SecretKey;

import org.apache.xml.security.keys.storage.StorageResolver;
import org.w3c.dom.Element;

/**
 * A resolver of keys from an element. Each engine method not overridden resolves nothing.
 */
public abstract class KeyResolverSpi {

  protected abstract boolean engineCanResolve(Element element, String baseURI, StorageResolver storage);

  protected PublicKey engineResolvePublicKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    return null;
  }

  protected X509Certificate engineResolveX509Certificate(Element element, String baseURI,
      StorageResolver storage, boolean secureValidation) throws KeyResolverException {
    return null;
  }

  protected SecretKey engineResolveSecretKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    return null;
  }

  protected PrivateKey engineResolvePrivateKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    return null;
  }

  /**
   * @return the secret key, or null where this resolver does not claim the element
   */
  public SecretKey resolveSecretKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    return engineCanResolve(element, baseURI, storage)
        ? engineResolveSecretKey(element, baseURI, storage, secureValidation) : null;
  }

  /**
   * @return the private key, or null where this resolver does not claim the element
   */
  public PrivateKey resolvePrivateKey(Element element, String baseURI, StorageResolver storage,
      boolean secureValidation) throws KeyResolverException {
    return engineCanResolve(element, baseURI, storage)
        ? engineResolvePrivateKey(element, baseURI, storage, secureValidation) : null;
  }
}
