/*
 * Checks the ECDH-ES AgreementMethod built for a recipient certificate: its serialized structure,
 * the ConcatKDF parameters it records, and that the recipient can rebuild the same 16 wrapped-key
 * bytes from the originator key written into the XML. It also checks which X509Data children each
 * x509KeyIdentifier value produces. That includes how a certificate without a subject key
 * identifier is handled.
 */
package org.apache.xml.security.keys.content;

import static org.apache.xml.security.TestSupport.KW_AES128;
import static org.apache.xml.security.TestSupport.SHA256;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.xml.security.TestSupport;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.EncryptionKeyInfo;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.EllipticCurveSupport;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs on the JDK's providers alone: BouncyCastle is not registered in this JVM.
 */
class AgreementMethod_ECDHTest {

  /**
   * When no identifier is named, the X509Data children are expected in exactly this order.
   */
  private static final List<String> ALL_FORMS = List.of(Constants._TAG_X509ISSUERSERIAL,
      Constants._TAG_X509SUBJECTNAME, Constants._TAG_X509CERTIFICATE, Constants._TAG_X509SKI);

  @Test
  void buildsAgreementMethodAndDerivesKeyForRecipient() throws Exception {
    KeyPair recipient = TestSupport.keyPair();
    ConcatKDFParameters parameters = new ConcatKDFParameters(KW_AES128, SHA256, true);
    Document doc = TestSupport.newDocument();
    AgreementMethod_ECDH agreementMethod =
        new AgreementMethod_ECDH(doc, TestSupport.certificate(recipient, "Recipient", true), null, parameters);
    doc.appendChild(agreementMethod.getElement());
    // The document is serialized and reparsed, so every assertion below reads what a receiver
    // would parse.
    Element parsed = TestSupport.parse(TestSupport.serialize(doc)).getDocumentElement();

    assertEquals("http://www.w3.org/2009/xmlenc11#ECDH-ES", parsed.getAttributeNS(null, "Algorithm"));
    // Only element children are listed, so this fixes both which children exist and their order.
    assertEquals(List.of("KeyDerivationMethod", "OriginatorKeyInfo", "RecipientKeyInfo"), childNames(parsed));
    Element originatorKeyInfo = (Element) parsed.getElementsByTagNameNS(
        "http://www.w3.org/2001/04/xmlenc#", "OriginatorKeyInfo").item(0);
    // The originator's public key is read back from the parsed OriginatorKeyInfo, so the test uses
    // the same key a receiver would see.
    PublicKey originatorKey = new EncryptionKeyInfo(originatorKeyInfo, null).getPublicKey();
    Element params = (Element) parsed.getElementsByTagNameNS("http://www.w3.org/2009/xmlenc11#", "ConcatKDFParams").item(0);
    // Each hex bit-string value starts with a 00 byte for zero padding bits. It is followed by the
    // ASCII bytes of the wrap URI or the encoded originator or recipient public key, as XML
    // Encryption 1.1 writes them.
    assertEquals("00" + Hex.encodeHexString(KW_AES128.getBytes(StandardCharsets.US_ASCII)), params.getAttribute("AlgorithmID"));
    assertEquals("00" + Hex.encodeHexString(originatorKey.getEncoded()), params.getAttribute("PartyUInfo"));
    assertEquals("00" + Hex.encodeHexString(recipient.getPublic().getEncoded()), params.getAttribute("PartyVInfo"));

    // The recipient side computes the shared secret from its own private key and the originator
    // key. Deriving from that secret with the same parameters must reproduce the sender's bytes.
    byte[] sharedSecret = EllipticCurveSupport.getInstance().getSharedSecret(recipient.getPrivate(), originatorKey);
    // 16 bytes is the AES-128 key size that the kw-aes128 algorithm calls for.
    assertEquals(16, agreementMethod.getWrappedKeyBytes().length);
    assertArrayEquals(EllipticCurveSupport.getInstance().getWrappedKeyBytes(parameters, sharedSecret),
        agreementMethod.getWrappedKeyBytes());
  }

  @Test
  void x509KeyIdentifierChoosesTheX509DataForms() throws Exception {
    X509Certificate cert = TestSupport.certificate(TestSupport.keyPair(), "Recipient", true);
    // null gives all four forms and naming one form gives only that form. An unknown name gives an
    // empty X509Data rather than an error.
    assertEquals(ALL_FORMS, x509DataForms(cert, null));
    for (String form : ALL_FORMS) {
      assertEquals(List.of(form), x509DataForms(cert, form));
    }
    assertEquals(List.of(), x509DataForms(cert, "X509Unknown"));
  }

  @Test
  void certificateWithoutSubjectKeyIdentifierSkipsX509SKIOnlyWhenNotNamed() throws Exception {
    X509Certificate cert = TestSupport.certificate(TestSupport.keyPair(), "Recipient", false);
    // Without the extension, the default list simply drops X509SKI, but asking for X509SKI by name
    // throws.
    assertEquals(ALL_FORMS.subList(0, 3), x509DataForms(cert, null));
    assertThrows(XMLEncryptionException.class, () -> x509DataForms(cert, Constants._TAG_X509SKI));
  }

  /**
   * Builds with the two-argument ConcatKDFParameters and reads the live DOM without serializing
   * it. It returns the local names of the first X509Data element's children.
   */
  private static List<String> x509DataForms(X509Certificate cert, String x509KeyIdentifier) throws Exception {
    Document doc = TestSupport.newDocument();
    Element agreementMethod = new AgreementMethod_ECDH(doc, cert, x509KeyIdentifier,
        new ConcatKDFParameters(KW_AES128, SHA256)).getElement();
    return childNames((Element) agreementMethod.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Data").item(0));
  }

  private static List<String> childNames(Element element) {
    List<String> names = new ArrayList<>();
    // Only element children are counted, so any text between elements is ignored.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        names.add(child.getLocalName());
      }
    }
    return names;
  }
}
