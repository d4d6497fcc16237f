/*
 * Writes a ConcatKDF KeyDerivationMethod, serializes and reparses it, and checks the algorithm,
 * digest and party values read back through the reading constructor. That constructor must also
 * reject a null element, and an element with the same local name in the 2001/04 xenc namespace.
 */
package org.apache.xml.security.keys.content;

import static org.apache.xml.security.TestSupport.KW_AES128;
import static org.apache.xml.security.TestSupport.SHA256;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.xml.security.TestSupport;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.utils.resolver.ConcatKDFParameters;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class KeyDerivationMethodTest {

  @Test
  void readsConcatKDFParametersBackFromXmlText() throws Exception {
    Document doc = TestSupport.newDocument();
    // The party strings come back unchanged from the getters, leading 00 byte included.
    ConcatKDFParameters parameters = new ConcatKDFParameters(KW_AES128, SHA256, "00", "00aa01", "00bb02");
    doc.appendChild(new KeyDerivationMethod(doc, parameters).getElement());

    // Reading from reparsed text checks what a receiver gets, not the builder's own DOM.
    Element parsed = TestSupport.parse(TestSupport.serialize(doc)).getDocumentElement();
    KeyDerivationMethod keyDerivationMethod = new KeyDerivationMethod(parsed, null);
    assertEquals("http://www.w3.org/2009/xmlenc11#ConcatKDF", keyDerivationMethod.getAlgorithm());
    assertEquals(SHA256, keyDerivationMethod.getDigestMethodAlgorithm());
    assertEquals("00aa01", keyDerivationMethod.getConKDFPartyUInfo());
    assertEquals("00bb02", keyDerivationMethod.getConKDFPartyVInfo());
  }

  @Test
  void refusesAnotherElement() throws Exception {
    // The local name is right but the namespace is the 2001/04 xenc one, and that alone is enough
    // for the constructor to refuse it.
    Element other = TestSupport.parse("<KeyDerivationMethod xmlns='http://www.w3.org/2001/04/xmlenc#'/>")
        .getDocumentElement();
    assertThrows(XMLSecurityException.class, () -> new KeyDerivationMethod(other, null));
    assertThrows(XMLSecurityException.class, () -> new KeyDerivationMethod((Element) null, null));
  }
}
