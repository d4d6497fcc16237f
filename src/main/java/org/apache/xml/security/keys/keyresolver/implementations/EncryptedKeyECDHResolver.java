/*
 * Derives a key-wrapping secret key from an xenc AgreementMethod element that names ECDH-ES.
 * engineCanResolve screens the element, and engineResolveSecretKey then runs the whole chain. It
 * reads the originator's public key and the recipient's private key from nested KeyInfo elements
 * and computes the ECDH shared secret through EllipticCurveSupport. It then stretches that secret
 * with ConcatKDF, using parameters read from the element, to the length of the EncryptionMethod
 * found near the element. The public key, certificate and private key methods always return null,
 * so this resolver yields nothing but a SecretKey.
 */
package org.apache.xml.security.keys.keyresolver.implementations;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.EncryptionKeyInfo;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.keys.keyresolver.KeyResolverSpi;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.utils.EllipticCurveSupport;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Resolves an EncryptedKey using the ElipticCurve DiffieHelmann KeyAgreement Method (ECDH-ES)
 */
public class EncryptedKeyECDHResolver extends KeyResolverSpi {

  private static final Logger LOG = LoggerFactory.getLogger(EncryptedKeyECDHResolver.class);

  /** {@inheritDoc} */
  @Override
  protected boolean engineCanResolve(Element element, String baseUri,
      StorageResolver storage) {

    // Rejects anything that XMLUtils does not report as an AgreementMethod in the encryption
    // namespace.
    if (!XMLUtils.elementIsInEncryptionSpace(element, "AgreementMethod")) {
      return false;
    }
    Attr algorithm = element.getAttributeNode("Algorithm");
    // A missing Algorithm attribute is a plain rejection, so the value lookup below never
    // dereferences null.
    if (algorithm == null) {
      return false;
    }
    return "http://www.w3.org/2009/xmlenc11#ECDH-ES".equals(algorithm.getValue());
  }

  /**
   * Method engineResolvePublicKey
   * @param element
   * @param baseURI
   * @param storage
   * @param secureValidation
   * @return the resolved PublicKey
   * @throws KeyResolverException
   *
   */
  @Override
  protected PublicKey engineResolvePublicKey(Element element,
      String baseURI, StorageResolver storage, boolean secureValidation) throws KeyResolverException {
    return null;
  }

  /**
   * Method engineResolveCertificate
   * @param element
   * @param baseURI
   * @param storage
   * @param secureValidation
   * @return the resolved X509Certificate.
   * @throws KeyResolverException
   */
  @Override
  protected X509Certificate engineResolveX509Certificate(Element element,
      String baseURI, StorageResolver storage, boolean secureValidation) throws KeyResolverException {
    return null;
  }

  /**
   * Method engineResolveSecretKey
   * @param element
   * @param baseURI
   * @param storage
   * @param secureValidation
   * @return the resolved SecretKey.
   * @throws KeyResolverException
   */
  @Override
  protected SecretKey engineResolveSecretKey(Element element,
      String baseURI, StorageResolver storage, boolean secureValidation) throws KeyResolverException {
    LOG.debug("Can I resolve {}?", element.getTagName());
    try {
      // ECDH needs one key from each side: the public key comes from OriginatorKeyInfo and the
      // private key from RecipientKeyInfo. If either element is absent or duplicated, the
      // resulting KeyResolverException is caught below.
      KeyInfo publicKey = getPublicKey(element, baseURI);
      KeyInfo privateKey = getPrivateKey(element, baseURI);
      byte[] sharedSecret =
          EllipticCurveSupport.getInstance().getSharedSecret(privateKey.getPrivateKey(), publicKey.getPublicKey());
      // The same wrap-algorithm URI sets both the derived key length and the JCE algorithm name of
      // the returned key. For example, a 128-bit wrap algorithm gives 128 / 8 = 16 derived bytes.
      String keyWrapAlgorithm = getKeyWrapAlgorithm(element);
      byte [] wrapKeyBytes =  getWrappedKeyBytes(element, keyWrapAlgorithm, sharedSecret);
      return new SecretKeySpec(wrapKeyBytes, JCEMapper.getJCEKeyAlgorithmFromURI(keyWrapAlgorithm));
    } catch (Exception e) {
      // Every failure, including missing elements, bad casts and provider errors, is logged and
      // turned into a null result instead of being thrown to the caller.
      LOG.warn("", e);
      return null;
    }
  }

  private KeyInfo getPublicKey(Element element, String baseURI) throws XMLSecurityException {

    Element originatorKeyInfoElement = getChildElement(element, "http://www.w3.org/2001/04/xmlenc#", "OriginatorKeyInfo");
    return new EncryptionKeyInfo(originatorKeyInfoElement, baseURI);
  }

  private KeyInfo getPrivateKey(Element element, String baseURI) throws XMLSecurityException {

    Element recipientKeyInfoElement = getChildElement(element, "http://www.w3.org/2001/04/xmlenc#", "RecipientKeyInfo");
    return new EncryptionKeyInfo(recipientKeyInfoElement, baseURI);
  }

  private String getKeyWrapAlgorithm(Element element) throws KeyResolverException {

    // Searches from the element's grandparent, so the AgreementMethod must sit two levels below an
    // element holding exactly one EncryptionMethod anywhere in its subtree. If the grandparent is
    // not an Element, the cast fails and the failure is caught in engineResolveSecretKey.
    Element encryptionMethodElement = getChildElement(
        (Element) element.getParentNode().getParentNode(), "http://www.w3.org/2001/04/xmlenc#", "EncryptionMethod");
    return encryptionMethodElement.getAttribute("Algorithm");
  }


  private byte[] getSharedSecret(Key privateKey, PublicKey publicKey) throws
      NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {

    try {
      KeyAgreement key_agreement = KeyAgreement.getInstance("ECDH");
      key_agreement.init(privateKey);
      key_agreement.doPhase(publicKey, true);
      return key_agreement.generateSecret();
    } catch (Exception e) {
      LOG.debug("Required KeyAgreement not support by default SecurityProvider ({}). Retry with BouncyCastle-Provider...", e.getMessage());
      KeyAgreement key_agreement = KeyAgreement.getInstance("ECDH", "BC");
      key_agreement.init(privateKey);
      key_agreement.doPhase(publicKey, true);
      return key_agreement.generateSecret();
    }
  }

  private Element getChildElement(Element parentElement, String namespace, String name) throws KeyResolverException {
    // getElementsByTagNameNS matches descendants at any depth, not only direct children, so nested
    // elements with the same name also count.
    NodeList nodeList = parentElement.getElementsByTagNameNS(namespace, name);
    // Exactly one match is required: zero matches and several matches both raise
    // KeyResolverException.
    if (nodeList.getLength() == 0) {
      throw new KeyResolverException("ChildElement " + name + " not found");
    }
    if (nodeList.getLength() > 1) {
      throw new KeyResolverException("Found " + nodeList.getLength() + " ChildElements with name " + name);
    }
    return (Element) nodeList.item(0);
  }

  private byte[] getWrappedKeyBytes(Element parent, String keyWrapAlgorithm, byte [] sharedSecret) throws
      KeyResolverException, NoSuchAlgorithmException {

    // ConcatKDFParams may be nested at any depth under the AgreementMethod, because of the
    // descendant search in getChildElement.
    Element concatKDFelement = getChildElement(parent, "http://www.w3.org/2009/xmlenc11#", "ConcatKDFParams");
    String algorithmID = concatKDFelement.getAttribute("AlgorithmID");
    String partyUInfo = concatKDFelement.getAttribute("PartyUInfo");
    String partyVInfo = concatKDFelement.getAttribute("PartyVInfo");
    String suppPubInfo = concatKDFelement.getAttribute("SuppPubInfo");
    String suppPrivInfo = concatKDFelement.getAttribute("SuppPrivInfo");
    // The DigestMethod URI inside ConcatKDFParams selects the hash that EllipticCurveSupport maps
    // to a MessageDigest for the KDF.
    Element digestAlgorithmElement = getChildElement(concatKDFelement, "http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
    String digestAlgorithmUri = digestAlgorithmElement.getAttribute("Algorithm");

    // keyWrapAlgorithm fills the encryption-method slot, which fixes the output length. The
    // attribute strings are passed on unchanged.
    ConcatKDFParameters concatKDFParameters = new ConcatKDFParameters(keyWrapAlgorithm, digestAlgorithmUri, algorithmID, partyUInfo, partyVInfo);
    concatKDFParameters.setSuppPubInfo(suppPubInfo);
    concatKDFParameters.setSuppPrivInfo(suppPrivInfo);

    // Returns exactly keyLength / 8 bytes derived from the shared secret, where keyLength is the
    // length that JCEMapper gives for the wrap algorithm.
    return EllipticCurveSupport.getInstance().getWrappedKeyBytes(concatKDFParameters, sharedSecret);
  }

  /**
   * Method engineResolvePrivateKey
   * @param element
   * @param baseURI
   * @param storage
   * @param secureValidation
   * @return the resolved PrivateKey.
   */
  @Override
  protected PrivateKey engineResolvePrivateKey(Element element,
      String baseURI, StorageResolver storage, boolean secureValidation) {
    return null;
  }
}
