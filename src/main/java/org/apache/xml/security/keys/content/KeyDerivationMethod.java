/*
 * Represents an xenc11 KeyDerivationMethod element that names the ConcatKDF algorithm and carries
 * its parameters in a ConcatKDFParams child. One constructor wraps an element already in a
 * document. The other builds a new element from a ConcatKDFParameters object. The getters locate
 * the ConcatKDFParams child starting from this element's first child and read its attributes or
 * its nested DigestMethod.
 */
package org.apache.xml.security.keys.content;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.ElementProxy;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class KeyDerivationMethod extends ElementProxy implements KeyInfoContent {

    public KeyDerivationMethod(Element element, String BaseURI) throws XMLSecurityException {
        super(element, BaseURI);
    }

    /**
     * AlgorithmID, PartyUInfo and PartyVInfo are written unconditionally, so they are expected to
     * be filled beforehand, as AgreementMethod_ECDH does; the two supplementary values are written
     * only when non-null.
     */
    public KeyDerivationMethod(Document doc, ConcatKDFParameters concatKDFParameters) throws XMLSecurityException {
        super(doc);
        this.setLocalAttribute(Constants._ATT_ALGORITHM, "http://www.w3.org/2009/xmlenc11#ConcatKDF");

        Element concatKDFparamsElement = XMLUtils.createElementInEncryption11Space(this.getDocument(), "ConcatKDFParams");
        concatKDFparamsElement.setAttributeNS(null, "AlgorithmID", concatKDFParameters.getAlgorithmId());
        concatKDFparamsElement.setAttributeNS(null, "PartyUInfo", concatKDFParameters.getPartyUInfo());
        concatKDFparamsElement.setAttributeNS(null, "PartyVInfo", concatKDFParameters.getPartyVInfo());
        if(concatKDFParameters.getSuppPrivInfo()!=null)
        	concatKDFparamsElement.setAttributeNS(null, "SuppPrivInfo", concatKDFParameters.getSuppPrivInfo());
        if(concatKDFParameters.getSuppPubInfo()!=null)
        	concatKDFparamsElement.setAttributeNS(null, "SuppPubInfo", concatKDFParameters.getSuppPubInfo());
        appendSelf(concatKDFparamsElement);

        // The DigestMethod element uses the XML Signature namespace and is nested inside
        // ConcatKDFParams, which is where getDigestMethodAlgorithm looks for it.
        if(concatKDFParameters.getDigestMethod()!=null) {
            Element digestMethodElement = 
                    XMLUtils.createElementInSignatureSpace(this.getDocument(), Constants._TAG_DIGESTMETHOD);
            digestMethodElement.setAttributeNS(null, Constants._ATT_ALGORITHM, concatKDFParameters.getDigestMethod());
            concatKDFparamsElement.appendChild(digestMethodElement);

            this.addReturnToSelf();
        }
    }

    public String getAlgorithm() {
        return this.getLocalAttribute(Constants._ATT_ALGORITHM);
    }

    /**
     * Returns null when either the params element or its DigestMethod child is missing; the search
     * starts at the params element's first child and takes the first match.
     */
    public String getDigestMethodAlgorithm() {
        Element concatKDFparamsElement = getConcatKDFParamElement();
        if(concatKDFparamsElement!=null) {
            Element digestMethodElement = XMLUtils.selectDsNode(concatKDFparamsElement.getFirstChild(), Constants._TAG_DIGESTMETHOD, 0);
            if(digestMethodElement!=null)
                return digestMethodElement.getAttributeNS(null, Constants._ATT_ALGORITHM);
        }
        return null;
    }

    /**
     * A missing params element gives null, while a missing attribute on an existing one gives the
     * empty string, as DOM getAttributeNS does; the PartyVInfo getter behaves the same.
     */
    public String getConKDFPartyUInfo() {
        Element concatKDFparamsElement = getConcatKDFParamElement();
        if(concatKDFparamsElement!=null) {
            return concatKDFparamsElement.getAttributeNS(null, "PartyUInfo");
        }
        return null;
    }

    public String getConKDFPartyVInfo() {
        Element concatKDFparamsElement = getConcatKDFParamElement();
        if(concatKDFparamsElement!=null) {
            return concatKDFparamsElement.getAttributeNS(null, "PartyVInfo");
        }
        return null;
    }

    /**
     * Looks from this element's first child for the first ConcatKDFParams element in the xenc11
     * namespace, returning null when none is found.
     */
    private Element getConcatKDFParamElement() {
        return XMLUtils.selectXenc11Node(this.getFirstChild(), "ConcatKDFParams", 0);
    }

    @Override
    public String getBaseLocalName() {
        return "KeyDerivationMethod";
    }

    @Override
    public String getBaseNamespace() {
        return "http://www.w3.org/2009/xmlenc11#";
    }

}
