/*
 * Tests the shared EllipticCurveSupport instance and ConcatKDFGenerator. Both parties must reach
 * the same shared secret through a one-time key pair on the recipient's curve, including
 * brainpoolP256r1, which is served by BouncyCastle. ConcatKDF output must match BouncyCastle's
 * independent generator. Bit-string parameters are hex strings with a leading padding byte. The
 * tests show that null, empty and a bare 00 give the same result, and that malformed strings throw
 * KeyResolverException.
 */
package org.apache.xml.security.utils;

import static org.apache.xml.security.TestSupport.KW_AES128;
import static org.apache.xml.security.TestSupport.SHA256;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.xml.security.TestSupport;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EllipticCurveSupportTest {

  private static final EllipticCurveSupport SUPPORT = EllipticCurveSupport.getInstance();

  @BeforeAll
  static void addBouncyCastleAfterTheJdkProviders() {
    // addProvider appends BouncyCastle after the JDK providers, so the JDK ones are still tried
    // first.
    Security.addProvider(new BouncyCastleProvider());
  }

  @Test
  void bothSidesAgreeOnTheSharedSecret() throws Exception {
    KeyPair recipient = TestSupport.keyPair();
    // The one-time pair must be on the recipient's curve, or the agreement below could not match.
    KeyPair oneTime = SUPPORT.generateOneTimeECKeyPair((ECPublicKey) recipient.getPublic());
    assertEquals(((ECPublicKey) recipient.getPublic()).getParams().getCurve(),
        ((ECPublicKey) oneTime.getPublic()).getParams().getCurve());
    // ECDH is symmetric: one-time private key with recipient public key gives the same secret as
    // recipient private key with one-time public key.
    assertArrayEquals(SUPPORT.getSharedSecret(oneTime.getPrivate(), recipient.getPublic()),
        SUPPORT.getSharedSecret(recipient.getPrivate(), oneTime.getPublic()));
  }

  @Test
  void fallsBackToBouncyCastleForACurveTheJdkLacks() throws Exception {
    // BC is named here to build a brainpoolP256r1 recipient key.
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
    generator.initialize(new ECGenParameterSpec("brainpoolP256r1"));
    KeyPair recipient = generator.generateKeyPair();
    KeyPair oneTime = SUPPORT.generateOneTimeECKeyPair((ECPublicKey) recipient.getPublic());
    // The class name shows the one-time key was made by BouncyCastle rather than a JDK provider.
    assertTrue(oneTime.getPublic().getClass().getName().startsWith("org.bouncycastle."));
    assertArrayEquals(SUPPORT.getSharedSecret(oneTime.getPrivate(), recipient.getPublic()),
        SUPPORT.getSharedSecret(recipient.getPrivate(), oneTime.getPublic()));
  }

  @Test
  void concatKDFMatchesAnIndependentImplementation() throws Exception {
    byte[] sharedSecret = Hex.decodeHex("0123456789abcdeffedcba98765432100123456789abcdeffedcba9876543210");
    // Each value loses its leading 00 byte, and the rest is joined in this order: 414553, aa01,
    // bb02, 00000080 and cc. That joined string is the OtherInfo given directly to BouncyCastle
    // below.
    ConcatKDFParameters parameters = new ConcatKDFParameters(KW_AES128, SHA256, "00414553", "00aa01", "00bb02")
        .setSuppPubInfo("0000000080").setSuppPrivInfo("00cc");
    // 40 bytes is more than one 32-byte SHA-256 output, so a second round of the KDF counter is
    // checked too.
    byte[] expected = new byte[40];
    ConcatenationKDFGenerator bouncyCastle = new ConcatenationKDFGenerator(new SHA256Digest());
    bouncyCastle.init(new KDFParameters(sharedSecret, Hex.decodeHex("410e3d89e59fd86ba3e27a2c")));
    bouncyCastle.generateBytes(expected, 0, expected.length);

    assertArrayEquals(expected, derive(sharedSecret, parameters, expected.length));
    // The wrapped-key bytes equal the first 16 bytes of the same KDF output, the AES-128 key size.
    assertArrayEquals(SUPPORT.getWrappedKeyBytes(parameters, sharedSecret), derive(sharedSecret, parameters, 16));
  }

  @Test
  void concatKDFTakesNullAsEmptyAndRefusesBadBitStrings() throws Exception {
    byte[] sharedSecret = new byte[32];
    // "", "00" and null each add nothing to the KDF input, so both parameter sets derive the same
    // 16 bytes.
    assertArrayEquals(derive(sharedSecret, new ConcatKDFParameters(KW_AES128, SHA256, "", "00", null), 16),
        derive(sharedSecret, new ConcatKDFParameters(KW_AES128, SHA256, null, "", "").setSuppPubInfo(""), 16));
    // "0x41" is not plain hex, and "0441" has a non-zero padding-bit count, so both are refused.
    assertThrows(KeyResolverException.class,
        () -> derive(sharedSecret, new ConcatKDFParameters(KW_AES128, SHA256, "0x41", "", ""), 16));
    assertThrows(KeyResolverException.class,
        () -> derive(sharedSecret, new ConcatKDFParameters(KW_AES128, SHA256, "0441", "", ""), 16));
  }

  /**
   * A new generator is made on each call, so no state carries over between derivations; init must
   * run before generateBytes.
   */
  private static byte[] derive(byte[] sharedSecret, ConcatKDFParameters parameters, int length) throws Exception {
    ConcatKDFGenerator generator = new ConcatKDFGenerator(MessageDigest.getInstance("SHA-256"));
    generator.init(sharedSecret, parameters);
    byte[] out = new byte[length];
    generator.generateBytes(out, 0, length);
    return out;
  }
}
