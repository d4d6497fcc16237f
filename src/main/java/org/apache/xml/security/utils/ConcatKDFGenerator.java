package org.apache.xml.security.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;

/**
 * The single-step key derivation function of NIST SP 800-56A (ConcatKDF):
 * K(i) = H(i || Z || OtherInfo) for a 32-bit big-endian counter i from 1, where
 * OtherInfo = AlgorithmID || PartyUInfo || PartyVInfo || SuppPubInfo || SuppPrivInfo.
 */
public class ConcatKDFGenerator {

  private final MessageDigest digest;
  private byte[] sharedSecret;
  private byte[] otherInfo;

  public ConcatKDFGenerator(MessageDigest digest) {
    this.digest = digest;
  }

  public void init(byte[] sharedSecret, ConcatKDFParameters parameters) throws KeyResolverException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.writeBytes(bitString(parameters.getAlgorithmId()));
    out.writeBytes(bitString(parameters.getPartyUInfo()));
    out.writeBytes(bitString(parameters.getPartyVInfo()));
    out.writeBytes(bitString(parameters.getSuppPubInfo()));
    out.writeBytes(bitString(parameters.getSuppPrivInfo()));
    this.sharedSecret = sharedSecret.clone();
    this.otherInfo = out.toByteArray();
  }

  public void generateBytes(byte[] out, int off, int len) {
    for (int counter = 1; len > 0; counter++) {
      digest.update(ByteBuffer.allocate(4).putInt(counter).array());
      digest.update(sharedSecret);
      digest.update(otherInfo);
      byte[] block = digest.digest();
      int n = Math.min(len, block.length);
      System.arraycopy(block, 0, out, off, n);
      off += n;
      len -= n;
    }
  }

  /**
   * Decodes an XML Encryption 1.1 hexBinary bit string: its first octet counts the padding bits,
   * and the octets after it are the bit string. null and "" are the empty bit string.
   */
  private static byte[] bitString(String hexBinary) throws KeyResolverException {
    if (hexBinary == null || hexBinary.isEmpty()) {
      return new byte[0];
    }
    byte[] bytes;
    try {
      bytes = Hex.decodeHex(hexBinary);
    } catch (DecoderException e) {
      throw new KeyResolverException("Not a hexBinary value: " + e.getMessage());
    }
    // Only whole octets can be concatenated with the other values
    if (bytes[0] != 0) {
      throw new KeyResolverException("Padded bit strings are not supported: " + bytes[0] + " padding bits");
    }
    return Arrays.copyOfRange(bytes, 1, bytes.length);
  }
}
