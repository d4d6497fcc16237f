package org.apache.xml.security.utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

import javax.crypto.KeyAgreement;

import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for creating Elliptic Curve KeyPairs needed for KeyAgreement.
 *
 * Elliptic Curve KeyAgreement Protocols are tried with the default SecurityProvider first.
 * BouncyCastle Extension is only needed if explicit SecurityProvider is needed.
 * To use BouncyCastle you need to add org.bouncycastle:bcprov-jdk15on dependency to your project
 * and initially setup BouncyCastle-Provider.
 *
 * e.g. Security.insertProviderAt(new BouncyCastleProvider(), 1);
 */
public final class EllipticCurveSupport {

  private static final Logger LOG = LoggerFactory.getLogger(EllipticCurveSupport.class);

  /**
   * This single instance is shared by every caller, so providerId below is global state.
   */
  private static EllipticCurveSupport INSTANCE = new EllipticCurveSupport();

  /**
   * null means the default JCE provider lookup. Once a call fails and sets it to "BC", every later
   * call on both methods uses BouncyCastle directly.
   */
  private String providerId = null;

  private String PROVIDER_ID_BOUNCY_CASTLE = "BC";

  private String KEY_AGREEMENT_ALGORITHM_ID = "ECDH";

  private EllipticCurveSupport() {
  }

  /**
   * Calculates the shared secret using the ECDH Diffie Helman protocol
   * y is your private key, Y is the other parties public key
   * SharedSecret = yY
   *
   * @param ephermalPrivateKey
   * @param receiverPublicKey
   * @return the shared secret
   * @throws NoSuchAlgorithmException
   */
  public byte[] getSharedSecret(PrivateKey ephermalPrivateKey, PublicKey receiverPublicKey)
      throws NoSuchAlgorithmException {

    try {
      KeyAgreement keyAgreement = getKeyAgreement();
      keyAgreement.init(ephermalPrivateKey);
      keyAgreement.doPhase(receiverPublicKey, true);
      return keyAgreement.generateSecret();
    } catch (Exception e) {
      // The first failure with the default provider switches to "BC" and retries once. A failure
      // while "BC" is already set is wrapped and thrown, so recursion goes at most one level deep.
      if (providerId == null) {
        LOG.debug("Required KeyAgreement not support by default SecurityProvider ({}). " +
          "Retry with BouncyCastle-Provider...", e.getMessage());
        providerId = PROVIDER_ID_BOUNCY_CASTLE;
        return getSharedSecret(ephermalPrivateKey, receiverPublicKey);
      } else {
        throw new NoSuchAlgorithmException(e);
      }
    }
  }

  /**
   * Generates a mathematical valid elliptic Curve key pair.
   * The ephemeral private key 'y' and a ephemeral public key 'Y' is needed
   * for Diffie Helman Key Agreement Protocols.
   *
   * To obtain the sharedSecret the other party calculates xY.
   * On the other side a party calculate yX. Since 'xY' results to the same
   * point on the elliptic curve as 'yX', both get the same sharedSecret
   * from where later the symmetric WrappedKey is derived.
   *
   * @param receiverPublicKey
   * @return the generated key pair
   * @throws NoSuchAlgorithmException
   * @throws NoSuchProviderException
   */
  public KeyPair generateOneTimeECKeyPair(ECPublicKey receiverPublicKey)
      throws NoSuchAlgorithmException, NoSuchProviderException {

    ECParameterSpec ecSpec = receiverPublicKey.getParams();

    try {
      KeyPairGenerator keyPairGenerator = getKeyPairGenerator();
      // The one-time pair is built on the receiver's own curve parameters. Without that, the two
      // sides could not agree on a shared point.
      keyPairGenerator.initialize(ecSpec, new SecureRandom());
      return keyPairGenerator.generateKeyPair();
    } catch (Exception e) {
      // This is the same one-time fallback to "BC" as in getSharedSecret, and it shares the same
      // providerId.
      if (providerId == null) {
        LOG.debug("Elliptic curve {} not support by default SecurityProvider. " +
            "Retry with BouncyCastle-Provider...", ecSpec.getCurve().toString());
        providerId = PROVIDER_ID_BOUNCY_CASTLE;
        return generateOneTimeECKeyPair(receiverPublicKey);
      } else {
        throw new NoSuchAlgorithmException(e);
      }
    }
  }

  public byte[] getWrappedKeyBytes(
      ConcatKDFParameters concatKDFParameters, byte[] sharedSecret) throws KeyResolverException, NoSuchAlgorithmException {

    // The digest URI is mapped to a JCE name before the MessageDigest lookup, which does not
    // accept URIs.
    String digestAlgorithmUri =
        JCEMapper.translateURItoJCEID(concatKDFParameters.getDigestMethod());

    ConcatKDFGenerator concatKDFGenerator = new ConcatKDFGenerator(MessageDigest.getInstance(digestAlgorithmUri));
    concatKDFGenerator.init(sharedSecret, concatKDFParameters);

    // WrappedKey length = JCE KeyLength / 8
    int secretKeyLength = JCEMapper.getKeyLengthFromURI(concatKDFParameters.getEncryptionMethod()) / 8;
    byte[] wrappedKeyBytes = new byte[secretKeyLength];
    // Generate the wrappedKy
    concatKDFGenerator.generateBytes(wrappedKeyBytes, 0, secretKeyLength);

    return wrappedKeyBytes;
  }


  private KeyAgreement getKeyAgreement() throws NoSuchAlgorithmException, NoSuchProviderException {
    return providerId == null ?
        KeyAgreement.getInstance(KEY_AGREEMENT_ALGORITHM_ID) :
        KeyAgreement.getInstance(KEY_AGREEMENT_ALGORITHM_ID, providerId);
  }

  private KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException, NoSuchProviderException {
    return providerId == null ?
        KeyPairGenerator.getInstance("EC") :
        KeyPairGenerator.getInstance("EC", providerId);
  }


  public static EllipticCurveSupport getInstance() {
    return INSTANCE;
  }
}
