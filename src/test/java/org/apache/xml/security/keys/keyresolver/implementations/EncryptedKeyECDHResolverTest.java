/*
 * Tests the resolver that turns a received ECDH-ES AgreementMethod into the AES key the sender
 * derived. Setup runs once and registers a KeyStore-backed private key resolver holding only the
 * recipient's key in the global KeyResolver registry. Each test builds an AgreementMethod, wraps
 * it in EncryptedKey and KeyInfo, serializes and reparses it, and hands the parsed element to the
 * resolver. Results are checked against the sender's own wrapped-key bytes. A recipient missing
 * from the key store, or another agreement algorithm, must give null.
 */
package org.apache.xml.security.keys.keyresolver.implementations;

import static org.apache.xml.security.TestSupport.KW_AES128;
import static org.apache.xml.security.TestSupport.SHA256;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.SecretKey;

import org.apache.xml.security.TestSupport;
import org.apache.xml.security.keys.content.AgreementMethod_ECDH;
import org.apache.xml.security.keys.keyresolver.KeyResolver;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class EncryptedKeyECDHResolverTest {

  /**
   * The same password protects the key store entry and unlocks it in the registered resolver.
   */
  private static final char[] PASSWORD = "secret".toCharArray();
  private static final EncryptedKeyECDHResolver RESOLVER = new EncryptedKeyECDHResolver();
  /**
   * Set once in setup and used by every test as the recipient that can be resolved.
   */
  private static X509Certificate recipientCert;

  @BeforeAll
  static void registerRecipientKeyStore() throws Exception {
    // A failed resolution switches EllipticCurveSupport to "BC" for the rest of this JVM
    Security.addProvider(new BouncyCastleProvider());
    KeyPair recipient = TestSupport.keyPair();
    recipientCert = TestSupport.certificate(recipient, "Recipient", true);
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    // load(null, null) starts an empty key store, which must happen before setKeyEntry.
    keyStore.load(null, null);
    // The entry holds the recipient's private key with its certificate as a one-element chain.
    keyStore.setKeyEntry("recipient", recipient.getPrivate(), PASSWORD, new Certificate[] {recipientCert});
    // This registration is the only way the tests give the recipient's private key to the
    // resolver, since every other argument to resolveSecretKey is null.
    KeyResolver.register(new KeyStorePrivateKeyResolver(keyStore, PASSWORD));
  }

  @Test
  void resolvesTheSendersKeyFromXmlTextForEveryX509KeyIdentifier() throws Exception {
    // null plus each of the four X509Data forms, so each way of naming the recipient is resolved.
    for (String x509KeyIdentifier : Arrays.asList(null, Constants._TAG_X509ISSUERSERIAL,
        Constants._TAG_X509SUBJECTNAME, Constants._TAG_X509CERTIFICATE, Constants._TAG_X509SKI)) {
      Document doc = TestSupport.newDocument();
      AgreementMethod_ECDH sent = new AgreementMethod_ECDH(doc, recipientCert, x509KeyIdentifier,
          new ConcatKDFParameters(KW_AES128, SHA256, true));
      SecretKey key = RESOLVER.resolveSecretKey(receivedAgreementMethod(doc, sent), null, null, true);
      // The identifier is the failure message, so a failing run names the form that broke.
      assertArrayEquals(sent.getWrappedKeyBytes(), key.getEncoded(), x509KeyIdentifier);
      assertEquals("AES", key.getAlgorithm());
    }
  }

  @Test
  void returnsNullForARecipientWhoseKeyIsNotInTheKeyStore() throws Exception {
    // The stranger's key pair is never put in the key store, so resolution must return null rather
    // than throw.
    X509Certificate stranger = TestSupport.certificate(TestSupport.keyPair(), "Stranger", true);
    Document doc = TestSupport.newDocument();
    AgreementMethod_ECDH sent = new AgreementMethod_ECDH(doc, stranger, null,
        new ConcatKDFParameters(KW_AES128, SHA256, true));
    assertNull(RESOLVER.resolveSecretKey(receivedAgreementMethod(doc, sent), null, null, true));
  }

  @Test
  void claimsOnlyAnEcdhEsAgreementMethod() throws Exception {
    Document doc = TestSupport.newDocument();
    Element agreementMethod = receivedAgreementMethod(doc,
        new AgreementMethod_ECDH(doc, recipientCert, null, new ConcatKDFParameters(KW_AES128, SHA256)));
    // The resolver claims the AgreementMethod itself but not its KeyInfo parent.
    assertTrue(RESOLVER.engineCanResolve(agreementMethod, null, null));
    assertFalse(RESOLVER.engineCanResolve((Element) agreementMethod.getParentNode(), null, null));
    // Once Algorithm names a different agreement, the resolver neither claims nor resolves the
    // element.
    agreementMethod.setAttributeNS(null, "Algorithm", "http://www.w3.org/2009/xmlenc11#dh-es");
    assertFalse(RESOLVER.engineCanResolve(agreementMethod, null, null));
    assertNull(RESOLVER.resolveSecretKey(agreementMethod, null, null, true));
  }

  /** The sender's EncryptedKey as the recipient parses it from text */
  private static Element receivedAgreementMethod(Document doc, AgreementMethod_ECDH sent) throws Exception {
    // The parsed AgreementMethod sits inside KeyInfo inside EncryptedKey, as it would in a
    // received message.
    Element encryptedKey = XMLUtils.createElementInEncryptionSpace(doc, "EncryptedKey");
    Element encryptionMethod = XMLUtils.createElementInEncryptionSpace(doc, "EncryptionMethod");
    // EncryptionMethod names kw-aes128 and comes before KeyInfo, the child order EncryptedKey
    // uses.
    encryptionMethod.setAttributeNS(null, Constants._ATT_ALGORITHM, KW_AES128);
    Element keyInfo = XMLUtils.createElementInSignatureSpace(doc, "KeyInfo");
    keyInfo.appendChild(sent.getElement());
    encryptedKey.appendChild(encryptionMethod);
    encryptedKey.appendChild(keyInfo);
    // The EncryptedKey becomes the document element, so each call needs a new document, because a
    // DOM document holds only one document element.
    doc.appendChild(encryptedKey);
    // Parsing from text gives the resolver a new document with no link to the sender's objects.
    return (Element) TestSupport.parse(TestSupport.serialize(doc))
        .getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, "AgreementMethod").item(0);
  }
}
