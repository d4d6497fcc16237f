/*
 * Converts between an EC public key and its ECKeyValue form, in both directions. The Document
 * constructor encodes the key's curve and point. getPublicKey reads the first NamedCurve and
 * PublicKey below the element and rebuilds the key through the EC KeyFactory. Only curves the
 * provider can name are handled, since both directions go through ECGenParameterSpec.
 */
package org.apache.xml.security.keys.content;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * ds:KeyValue holding an EC public key as dsig11:ECKeyValue: the NamedCurve URI "urn:oid:" plus
 * the curve's OID, and the PublicKey as the Base64 of the uncompressed point 04 || X || Y.
 */
public class KeyValue extends ElementProxy implements KeyInfoContent {

  private static final String OID_URI_PREFIX = "urn:oid:";

  public KeyValue(Element element, String baseURI) throws XMLSecurityException {
    super(element, baseURI);
  }

  /**
   * A non-EC key fails this cast with ClassCastException.
   */
  public KeyValue(Document doc, PublicKey publicKey) throws XMLSecurityException {
    super(doc);
    ECPublicKey ecPublicKey = (ECPublicKey) publicKey;
    ECParameterSpec params = ecPublicKey.getParams();
    // Bytes per coordinate, rounded up: P-256 gives (256+7)/8 = 32, so the point is 65 bytes;
    // P-521 gives 528/8 = 66 and a 133-byte point.
    int size = (params.getCurve().getField().getFieldSize() + 7) / 8;
    byte[] point = new byte[1 + 2 * size];
    point[0] = 4;
    copyUnsigned(ecPublicKey.getW().getAffineX(), point, 1, size);
    copyUnsigned(ecPublicKey.getW().getAffineY(), point, 1 + size, size);

    Element ecKeyValue = XMLUtils.createElement(doc, Constants.SignatureSpec11NS, "ECKeyValue");
    Element namedCurve = XMLUtils.createElement(doc, Constants.SignatureSpec11NS, "NamedCurve");
    try {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(params);
      // The name the provider reports for the curve follows the prefix; a curve it can't name
      // throws, and that arrives wrapped in XMLSecurityException.
      namedCurve.setAttributeNS(null, "URI",
          OID_URI_PREFIX + parameters.getParameterSpec(ECGenParameterSpec.class).getName());
    } catch (GeneralSecurityException e) {
      throw new XMLSecurityException(e);
    }
    Element publicKeyElement = XMLUtils.createElement(doc, Constants.SignatureSpec11NS, "PublicKey");
    publicKeyElement.setTextContent(Base64.getEncoder().encodeToString(point));
    ecKeyValue.appendChild(namedCurve);
    ecKeyValue.appendChild(publicKeyElement);
    appendSelf(ecKeyValue);
  }

  public PublicKey getPublicKey() throws XMLSecurityException {
    Node namedCurve = getElement().getElementsByTagNameNS(Constants.SignatureSpec11NS, "NamedCurve").item(0);
    Node publicKey = getElement().getElementsByTagNameNS(Constants.SignatureSpec11NS, "PublicKey").item(0);
    if (namedCurve == null || publicKey == null) {
      throw new XMLSecurityException("KeyValue holds no ECKeyValue with NamedCurve and PublicKey");
    }
    String uri = ((Element) namedCurve).getAttributeNS(null, "URI");
    // The MIME decoder tolerates the line breaks that pretty-printed Base64 carries.
    byte[] point = Base64.getMimeDecoder().decode(publicKey.getTextContent().trim());
    // The length must be odd, as in 1 + 2 * size; an empty array is rejected by the length test
    // before point[0] is read.
    if (!uri.startsWith(OID_URI_PREFIX) || point.length % 2 == 0 || point[0] != 4) {
      throw new XMLSecurityException("Unsupported ECKeyValue: " + uri);
    }
    // For a 65-byte point, size = 64 / 2 = 32 bytes per coordinate.
    int size = (point.length - 1) / 2;
    // Signum 1 keeps coordinates whose top bit is set positive.
    ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 1 + size)),
        new BigInteger(1, Arrays.copyOfRange(point, 1 + size, point.length)));
    try {
      AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
      parameters.init(new ECGenParameterSpec(uri.substring(OID_URI_PREFIX.length())));
      ECParameterSpec params = parameters.getParameterSpec(ECParameterSpec.class);
      return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, params));
    } catch (GeneralSecurityException e) {
      throw new XMLSecurityException(e);
    }
  }

  /** Writes value as size unsigned big-endian bytes */
  private static void copyUnsigned(BigInteger value, byte[] out, int off, int size) {
    // toByteArray may add a leading sign byte: an X with its top bit set gives 33 bytes for size
    // 32, and only the last 32 are copied. A 31-byte value lands one byte in, leaving a leading
    // zero.
    byte[] bytes = value.toByteArray();
    int n = Math.min(bytes.length, size);
    System.arraycopy(bytes, bytes.length - n, out, off + size - n, n);
  }

  @Override
  public String getBaseNamespace() {
    return Constants.SignatureSpecNS;
  }

  @Override
  public String getBaseLocalName() {
    return "KeyValue";
  }
}
