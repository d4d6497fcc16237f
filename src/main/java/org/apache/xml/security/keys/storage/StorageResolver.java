package org.apache.xml.security.keys.storage;

/**
 * Handed to the key resolvers as a source of certificates; no resolver here reads it.
 */
public class StorageResolver {
}
