/*
 * Supplies test fixtures: a P-256 EC key pair, an X.509 certificate signed with that pair's own
 * private key, and namespace-aware DOM creation, serialization and parsing. Tests build elements
 * in a new document, serialize them and parse the text back, so their checks see what a receiver
 * would parse rather than the live DOM. A certificate is made by filling a TBSCertificate, signing
 * its DER encoding, wrapping the result in the certificate SEQUENCE and reading it back through
 * the JDK CertificateFactory.
 */
package org.apache.xml.security;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Test keys, self-signed certificates (built with BouncyCastle's ASN.1 classes, no provider) and XML text.
 */
public final class TestSupport {

  /**
   * These are the algorithm URIs the tests share: AES-128 key wrap for the key being derived and
   * SHA-256 as the ConcatKDF digest.
   */
  public static final String KW_AES128 = "http://www.w3.org/2001/04/xmlenc#kw-aes128";
  public static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";

  public static KeyPair keyPair() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    // secp256r1 is supported by the JDK's own providers, so these key pairs work even when
    // BouncyCastle is not registered.
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    return generator.generateKeyPair();
  }

  public static X509Certificate certificate(KeyPair keyPair, String name, boolean withSKI) throws Exception {
    V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
    AlgorithmIdentifier ecdsaWithSha256 = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
    // Every certificate has the same issuer name, so a serial taken from nanoTime keeps
    // certificates made in one run apart for issuer-and-serial lookups.
    tbs.setSerialNumber(new ASN1Integer(BigInteger.valueOf(System.nanoTime())));
    tbs.setSignature(ecdsaWithSha256);
    tbs.setIssuer(new X500Name("CN=Issuer,O=Test"));
    tbs.setSubject(new X500Name("CN=" + name + ",O=Test"));
    // The certificate is valid from 60000 ms (one minute) in the past to 86400000 ms (one day)
    // ahead, so validity checks pass even with a little clock skew.
    tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000)));
    tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000)));
    // The JCA encoding of a public key is a DER SubjectPublicKeyInfo, so it parses directly.
    tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
    if (withSKI) {
      // The key identifier is the SHA-1 digest of the whole encoded public key.
      byte[] ski = MessageDigest.getInstance("SHA-1").digest(keyPair.getPublic().getEncoded());
      // The extension is marked non-critical. The outer OCTET STRING is the extension's extnValue,
      // and the inner OCTET STRING is the key identifier itself.
      tbs.setExtensions(new Extensions(new Extension(Extension.subjectKeyIdentifier, false,
          new DEROctetString(new DEROctetString(ski)))));
    }
    TBSCertificate tbsCertificate = tbs.generateTBSCertificate();
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initSign(keyPair.getPrivate());
    signature.update(tbsCertificate.getEncoded());
    // A certificate is the SEQUENCE of the TBS part, the signature algorithm and the signature as
    // a BIT STRING. The algorithm here is the same identifier that was set inside the TBS part.
    byte[] der = new DERSequence(new ASN1Encodable[] {tbsCertificate, ecdsaWithSha256,
        new DERBitString(signature.sign())}).getEncoded();
    // Parsing the DER back gives a standard X509Certificate that the code under test can read
    // through the JDK API.
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(der));
  }

  public static Document newDocument() throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Namespace awareness makes getNamespaceURI and getLocalName return values, which every
    // namespaced lookup in the tests depends on.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().newDocument();
  }

  public static String serialize(Node node) throws Exception {
    StringWriter writer = new StringWriter();
    // An identity transformer writes the node out as XML text.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
    return writer.toString();
  }

  public static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // This has to match newDocument: a parser that is not namespace aware would give null local
    // names and break the namespaced lookups.
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  private TestSupport() {
  }
}
