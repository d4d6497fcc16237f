package org.apache.xml.security.keys.keyresolver;

import java.security.PrivateKey;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.xml.security.keys.storage.StorageResolver;
import org.w3c.dom.Element;

/**
 * The registry of key resolvers that KeyInfo asks, in the order they were registered.
 */
public final class KeyResolver {

  private static final List<KeyResolverSpi> RESOLVERS = new CopyOnWriteArrayList<>();

  private KeyResolver() {
  }

  public static void register(KeyResolverSpi resolver) {
    RESOLVERS.add(resolver);
  }

  /**
   * @return the first private key a registered resolver finds for the element, or null
   */
  public static PrivateKey resolvePrivateKey(Element element, String baseURI, StorageResolver storage)
      throws KeyResolverException {
    for (KeyResolverSpi resolver : RESOLVERS) {
      PrivateKey privateKey = resolver.resolvePrivateKey(element, baseURI, storage, true);
      if (privateKey != null) {
        return privateKey;
      }
    }
    return null;
  }
}
