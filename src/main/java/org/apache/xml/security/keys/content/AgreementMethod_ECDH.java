/*
 * Builds an XML Encryption AgreementMethod element for ECDH-ES key agreement. While building it,
 * the constructor computes the key-wrapping bytes for one recipient certificate. It generates a
 * one-time EC key pair against the recipient's public key and fills any missing ConcatKDF party
 * and algorithm values. It then appends a KeyDerivationMethod child and derives the wrapped-key
 * bytes from the shared secret. Finally it appends OriginatorKeyInfo with the generated public key
 * and RecipientKeyInfo with X509 identifiers of the recipient. The ConcatKDFParameters object
 * passed in is changed in place and shared by the derivation and the XML output, so both see the
 * same values.
 */
package org.apache.xml.security.keys.content;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;

import org.apache.commons.codec.binary.Hex;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.EncryptionKeyInfo;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.apache.xml.security.keys.content.x509.XMLX509IssuerSerial;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.content.x509.XMLX509SubjectName;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.EllipticCurveSupport;
import org.apache.xml.security.utils.EncryptionConstants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AgreementMethod_ECDH extends ElementProxy implements KeyInfoContent  {
	
	/**
	 * Result of the ConcatKDF derivation computed in the constructor; the getter hands out this
	 * same array.
	 */
	private byte[] wrappedKeyBytes;
	private KeyDerivationMethod keyDerivationMethod;
	/**
	 * Selects which X509Data children identify the recipient: null means all four kinds are
	 * attempted, while a tag name such as the issuer-serial tag limits the output to that one
	 * kind.
	 */
	private final String x509KeyIdentifier;
	// Hex-encoded leading byte of a ConcatKDF bit string: zero padding bits
	private static final String BIT_PADDING_PREFIX = "00";
	
	/**
	 * The receiver certificate must carry an EC public key, or the cast throws ClassCastException,
	 * which is not wrapped; checked failures from key generation, derivation and element building
	 * are rethrown as XMLEncryptionException.
	 */
	public AgreementMethod_ECDH(Document doc, X509Certificate receiverCert, String x509KeyIdentifier, ConcatKDFParameters concatKDFParameters) throws XMLEncryptionException {
		super(doc);
		this.x509KeyIdentifier = x509KeyIdentifier;
        addReturnToSelf();
		this.setLocalAttribute("Algorithm", "http://www.w3.org/2009/xmlenc11#ECDH-ES");
        try {
        	ECPublicKey receiverPublicKey = (ECPublicKey)receiverCert.getPublicKey();
			KeyPair ephermalKeyPair = EllipticCurveSupport.getInstance().generateOneTimeECKeyPair(receiverPublicKey);
			// Must run before addKeyDerivationMethod and getWrappedKeyBytes, because both read
			// AlgorithmID, PartyUInfo and PartyVInfo from the same parameters object, which this
			// call fills where they are null.
			prepareConcatKDFParameters(concatKDFParameters, ephermalKeyPair.getPublic(), receiverPublicKey);
			
	        addKeyDerivationMethod(doc, concatKDFParameters);
			
			byte[] sharedSecret = EllipticCurveSupport.getInstance().getSharedSecret(ephermalKeyPair.getPrivate(), receiverPublicKey);
			wrappedKeyBytes = EllipticCurveSupport.getInstance().getWrappedKeyBytes(concatKDFParameters, sharedSecret);
			
			// Appending in this order gives the children KeyDerivationMethod, OriginatorKeyInfo,
			// RecipientKeyInfo.
			addOriginatorKeyInfo(doc, ephermalKeyPair.getPublic());
			
			addRecipientKeyInfo(doc, receiverCert);
			
        }catch(NoSuchAlgorithmException | NoSuchProviderException | XMLSecurityException e) {
        	throw new XMLEncryptionException(e);
        }
		
	}
	
    /**
     * Keeps the created element in the field so the digest method URI can later be read back from
     * it.
     */
    private void addKeyDerivationMethod(Document doc, ConcatKDFParameters concatKDFParameters) throws XMLSecurityException {
    	keyDerivationMethod = new KeyDerivationMethod(doc, concatKDFParameters);
        appendSelf(keyDerivationMethod);
        addReturnToSelf();
    }
    
    /**
     * Wraps the generated public key as a KeyValue inside an OriginatorKeyInfo element in the
     * encryption namespace, so the other party receives the public half of the key pair.
     */
    private void addOriginatorKeyInfo(Document doc, PublicKey ephermalPublicKey) throws XMLSecurityException {
        Element originatorKeyInfoElement = 
            XMLUtils.createElementInEncryptionSpace(doc, "OriginatorKeyInfo");
        EncryptionKeyInfo originatorKeyInfo = new EncryptionKeyInfo(originatorKeyInfoElement, this.getBaseURI());
        originatorKeyInfo.add(new KeyValue(doc,ephermalPublicKey));
        appendSelf(originatorKeyInfo);
        addReturnToSelf();
    }
    
    /**
     * With a null identifier every kind is attempted, and a failure to build the certificate or
     * SKI entry is only logged at debug level. With a specific identifier only that kind is built
     * and its failure propagates. An identifier matching none of the four tags leaves X509Data
     * empty.
     */
    private void addRecipientKeyInfo(Document doc, X509Certificate receiverCert) throws XMLSecurityException {
    	X509Data x509Data = new X509Data(doc);

        if (this.x509KeyIdentifier == null 
        	|| Constants._TAG_X509ISSUERSERIAL.equals(this.x509KeyIdentifier)) {
        	x509Data.add(new XMLX509IssuerSerial(doc, receiverCert));
        }
        
        if (this.x509KeyIdentifier == null
            	|| Constants._TAG_X509SUBJECTNAME.equals(this.x509KeyIdentifier)) {
        	x509Data.add(new XMLX509SubjectName(doc, receiverCert));
        }

        if (this.x509KeyIdentifier == null
            	|| Constants._TAG_X509CERTIFICATE.equals(this.x509KeyIdentifier)) {
        	
        	try {
                x509Data.add(new XMLX509Certificate(doc, receiverCert));
        	} catch(XMLSecurityException e) {
        		if(this.x509KeyIdentifier != null)
        			throw e;
        		else
        			LOG.debug("Can't add XMLX509Certificate: {}", e.getMessage());
        	}
        }

        if (this.x509KeyIdentifier == null
            	|| Constants._TAG_X509SKI.equals(this.x509KeyIdentifier)) {
        	try {
                x509Data.add(new XMLX509SKI(doc, receiverCert));
        	} catch(XMLSecurityException e) {
        		if(this.x509KeyIdentifier != null)
        			throw e;
        		else
        			LOG.debug("Can't add XMLX509SKI: {}", e.getMessage());
        	}

        }
        

        Element recipientKeyInfoElement = 
                XMLUtils.createElementInEncryptionSpace(doc, "RecipientKeyInfo");
        EncryptionKeyInfo recipientKeyInfo = new EncryptionKeyInfo(recipientKeyInfoElement, this.getBaseURI());
        recipientKeyInfo.add(x509Data);
        appendSelf(recipientKeyInfo);
        addReturnToSelf();
    }
	
	private String getDigestMethodAlgorithmID() {
		String digestAlgorithmUri = keyDerivationMethod.getDigestMethodAlgorithm();
		return JCEMapper.translateURItoJCEID(digestAlgorithmUri);
	}
	
	public byte[] getWrappedKeyBytes() {
		return wrappedKeyBytes;
	}
	
	/**
	 * Fills only fields that are still null, so values the caller supplied are kept. In automatic
	 * mode each value is the hex of its raw bytes behind a 00 padding byte; for an encryption
	 * method string "ab" the ASCII bytes 0x61 0x62 give AlgorithmID "006162". Otherwise each
	 * missing value becomes the empty string. Each else binds to the inner if, so a non-null field
	 * is never touched.
	 */
	private void prepareConcatKDFParameters(ConcatKDFParameters concatKDFParameters, PublicKey ephermalPublicKey, 
			ECPublicKey receiverPublicKey) {
		if(concatKDFParameters.getAlgorithmId() == null)
			if(concatKDFParameters.isFillPartyAndAlgorithmAutomatically()) {
				concatKDFParameters.setAlgorithmId(BIT_PADDING_PREFIX + 
						Hex.encodeHexString(concatKDFParameters.getEncryptionMethod().getBytes(StandardCharsets.US_ASCII)));
			} else {
				concatKDFParameters.setAlgorithmId("");
			}

		if(concatKDFParameters.getPartyUInfo() == null)
			if(concatKDFParameters.isFillPartyAndAlgorithmAutomatically()) {
				// PartyUInfo takes the generated public key's encoded form, and PartyVInfo below
				// takes the receiver's.
				concatKDFParameters.setPartyUInfo(BIT_PADDING_PREFIX + 
						Hex.encodeHexString(ephermalPublicKey.getEncoded()));
				
			} else {
				concatKDFParameters.setPartyUInfo("");
			}

		if(concatKDFParameters.getPartyVInfo() == null)
			if(concatKDFParameters.isFillPartyAndAlgorithmAutomatically()) {
				concatKDFParameters.setPartyVInfo(BIT_PADDING_PREFIX + 
						Hex.encodeHexString(receiverPublicKey.getEncoded()));
				
			} else {
				concatKDFParameters.setPartyVInfo("");
			}
	}

	@Override
	public String getBaseNamespace() {
		return EncryptionConstants.EncryptionSpecNS;
	}

	@Override
	public String getBaseLocalName() {
		return "AgreementMethod";
	}

}
