package org.apache.xml.security.keys.content;

/**
 * Marks the content types that may stand in a KeyInfo.
 */
public interface KeyInfoContent {
}
