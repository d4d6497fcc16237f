/*
 * Runs both sides of an ECDH key agreement in one process, taking a PKCS12 key store path, its
 * password and an alias from the arguments. The sender builds an AgreementMethod_ECDH for the
 * alias's certificate. It uses the key bytes that agreement yields to AES-wrap a new 128-bit
 * content key, then prints an EncryptedKey with EncryptionMethod, a KeyInfo holding the agreement,
 * and CipherData. The recipient reparses that text, registers a resolver over the same key store,
 * derives the key-encryption key from the parsed AgreementMethod, unwraps CipherValue and prints
 * whether both content keys have equal encodings.
 */
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.keys.content.AgreementMethod_ECDH;
import org.apache.xml.security.keys.keyresolver.KeyResolver;
import org.apache.xml.security.keys.keyresolver.implementations.EncryptedKeyECDHResolver;
import org.apache.xml.security.keys.keyresolver.implementations.KeyStorePrivateKeyResolver;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Wraps a fresh AES key for a PKCS12 entry's EC certificate with ECDH-ES and ConcatKDF, prints the
 * xenc:EncryptedKey, then resolves and unwraps it again as the recipient.
 * Arguments: keystore file, password, alias.
 */
public class EcdhExample {

  /**
   * One URI feeds three places: the ConcatKDF parameters, the JCE name both ciphers get from
   * JCEMapper ("AESWrap"), and the EncryptionMethod Algorithm attribute, so sharing the constant
   * keeps them identical.
   */
  private static final String KW_AES128 = "http://www.w3.org/2001/04/xmlenc#kw-aes128";

  public static void main(String[] args) throws Exception {
    // The same characters unlock the key store here and every key entry later in
    // KeyStorePrivateKeyResolver.
    char[] password = args[1].toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[0])) {
      keyStore.load(in, password);
    }
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Needed for the recipient's parse: without namespace awareness, getElementsByTagNameNS on the
    // parsed document finds no AgreementMethod or CipherValue.
    factory.setNamespaceAware(true);

    // Sender
    Document doc = factory.newDocumentBuilder().newDocument();
    // The cast throws ClassCastException when the alias holds a certificate that is not X.509.
    AgreementMethod_ECDH agreementMethod = new AgreementMethod_ECDH(doc,
        (X509Certificate) keyStore.getCertificate(args[2]), null,
        new ConcatKDFParameters(KW_AES128, "http://www.w3.org/2001/04/xmlenc#sha256", true));
    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
    keyGenerator.init(128);
    SecretKey contentKey = keyGenerator.generateKey();
    Cipher wrap = Cipher.getInstance(JCEMapper.translateURItoJCEID(KW_AES128));
    wrap.init(Cipher.WRAP_MODE, new SecretKeySpec(agreementMethod.getWrappedKeyBytes(), "AES"));

    Element encryptedKey = XMLUtils.createElementInEncryptionSpace(doc, "EncryptedKey");
    Element encryptionMethod = XMLUtils.createElementInEncryptionSpace(doc, "EncryptionMethod");
    encryptionMethod.setAttributeNS(null, "Algorithm", KW_AES128);
    Element keyInfo = XMLUtils.createElementInSignatureSpace(doc, "KeyInfo");
    keyInfo.appendChild(agreementMethod.getElement());
    Element cipherData = XMLUtils.createElementInEncryptionSpace(doc, "CipherData");
    Element cipherValue = XMLUtils.createElementInEncryptionSpace(doc, "CipherValue");
    // AES key wrap adds 8 bytes, so the 16-byte content key becomes 24 wrapped bytes and 32 Base64
    // characters.
    cipherValue.setTextContent(Base64.getEncoder().encodeToString(wrap.wrap(contentKey)));
    cipherData.appendChild(cipherValue);
    encryptedKey.appendChild(encryptionMethod);
    encryptedKey.appendChild(keyInfo);
    encryptedKey.appendChild(cipherData);
    doc.appendChild(encryptedKey);
    StringWriter xml = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
    System.out.println(xml);

    // Recipient
    Document received = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
    // The registry is static and append-only, so each run of main adds one more resolver for this
    // key store.
    KeyResolver.register(new KeyStorePrivateKeyResolver(keyStore, password));
    Element receivedAgreementMethod = (Element) received.getElementsByTagNameNS(
        EncryptionConstants.EncryptionSpecNS, "AgreementMethod").item(0);
    SecretKey keyEncryptionKey = new EncryptedKeyECDHResolver().resolveSecretKey(receivedAgreementMethod, null, null, true);
    Cipher unwrap = Cipher.getInstance(JCEMapper.translateURItoJCEID(KW_AES128));
    unwrap.init(Cipher.UNWRAP_MODE, keyEncryptionKey);
    String wrapped = received.getElementsByTagNameNS(EncryptionConstants.EncryptionSpecNS, "CipherValue").item(0).getTextContent();
    Key unwrapped = unwrap.unwrap(Base64.getDecoder().decode(wrapped), "AES", Cipher.SECRET_KEY);
    System.out.println("Unwrapped content key matches: " + Arrays.equals(contentKey.getEncoded(), unwrapped.getEncoded()));
  }
}
