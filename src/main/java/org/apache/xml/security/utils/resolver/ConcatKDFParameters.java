package org.apache.xml.security.utils.resolver;

/**
 * ConcatKDF specific parameters
 * digestUri - hash method URI for hashing domain-specific parameters
 */
public class ConcatKDFParameters {

  /**
   * EncryptionMethod Algorithm uri. It is used to get the KeyLength for the
   * needed SymmetricKey
   */
  private final String encryptionMethod;

  /**
   * DigestMethod Algorithm to be used for this KDF
   */
  private final String digestMethod;

  /**
   * Default: the value of the Algorithm attribute of the EncryptionMethod element
   * it identifies the algorithm used with the shared secret to produce the
   * symmetric key to be produced by the overall key agreement method
   * e.g. AES128.
   */
  String algorithmId = null;
  /**
   * White space-separated sequence of octets identifying the producer
   * of the key. The default is to base 64 encode the ephemeral public key.
   * The parties must agree on the value of this field out of band.
   */
  String partyUInfo = null;
  /**
   * White space-separated sequence of octets identifying the consumer
   * of the key. The default is to base 64 encode the static public key.
   * As with the PartyUInfo parameter, the parties must agree on the value
   * of this parameter out of band.
   */
  String partyVInfo = null;
  /**
   * String of octets layered on top of the derived common shared secret.
   */
  String suppPubInfo = null;
  /**
   * String of octets layered on top of the derived common shared secret.
   */
  String suppPrivInfo = null;

  /**
   * The encryption and digest methods are fixed here. The remaining inputs stay null until set
   * through the chained setters.
   */
  public ConcatKDFParameters(String encryptionMethod, String digestMethod) {
    this.encryptionMethod = encryptionMethod;
    this.digestMethod = digestMethod;
  }

  /**
   * algorithmId and both party infos are left null here. This constructor is meant to be used when
   * the flag asks for them to be filled automatically.
   */
  public ConcatKDFParameters(String encryptionMethod, String digestMethod, boolean fillPartyAndAlgorithmAutomatically) {
    this.encryptionMethod = encryptionMethod;
    this.digestMethod = digestMethod;
    this.fillPartyAndAlgorithmAutomatically = fillPartyAndAlgorithmAutomatically;
  }

  /**
   * The ECDH resolver uses this constructor with values taken directly from the ConcatKDFParams
   * attributes. The automatic-fill flag stays false.
   */
  public ConcatKDFParameters(String encryptionMethod, String digestMethod, String algorithmId, String partyUInfo, String partyVInfo) {
    this.encryptionMethod = encryptionMethod;
    this.digestMethod = digestMethod;
    this.algorithmId = algorithmId;
    this.partyUInfo = partyUInfo;
    this.partyVInfo = partyVInfo;
  }

  /**
   * Default: false
   * Sets, that the ConcatKDFGenerator fills automatically the algorithmId, partyUInfo and partyVInfo
   * (derived from the public keys in the KeyInfo of the Cipher)
   * see ECDH-ES
   */
  boolean fillPartyAndAlgorithmAutomatically = false;

  public String getEncryptionMethod() {
    return encryptionMethod;
  }

  public String getDigestMethod() {
    return digestMethod;
  }

  public String getAlgorithmId() {
    return algorithmId;
  }

  /**
   * Each setter returns this so calls can be chained. The resolver sets SuppPubInfo and
   * SuppPrivInfo this way after construction.
   */
  public ConcatKDFParameters setAlgorithmId(String algorithmId) {
    this.algorithmId = algorithmId;
    return this;
  }

  public String getPartyUInfo() {
    return partyUInfo;
  }

  public ConcatKDFParameters setPartyUInfo(String partyUInfo) {
    this.partyUInfo = partyUInfo;
    return this;
  }

  public String getPartyVInfo() {
    return partyVInfo;
  }

  public ConcatKDFParameters setPartyVInfo(String partyVInfo) {
    this.partyVInfo = partyVInfo;
    return this;
  }

  public String getSuppPubInfo() {
    return suppPubInfo;
  }

  public ConcatKDFParameters setSuppPubInfo(String suppPubInfo) {
    this.suppPubInfo = suppPubInfo;
    return this;
  }

  public String getSuppPrivInfo() {
    return suppPrivInfo;
  }

  public ConcatKDFParameters setSuppPrivInfo(String suppPrivInfo) {
    this.suppPrivInfo = suppPrivInfo;
    return this;
  }

  /**
   * If this is true, the stored algorithmId and party infos are meant to be replaced by values
   * derived from the public keys.
   */
  public boolean isFillPartyAndAlgorithmAutomatically() {
    return fillPartyAndAlgorithmAutomatically;
  }

  /**
   * Sets fillPartyAndAlgorithmAutomatically
   * @param fillPartyAndAlgorithmAutomatically
   * @return this instance.
   */
  public ConcatKDFParameters setFillPartyAndAlgorithmAutomatically(boolean fillPartyAndAlgorithmAutomatically) {
    this.fillPartyAndAlgorithmAutomatically = fillPartyAndAlgorithmAutomatically;
    return this;
  }
}
