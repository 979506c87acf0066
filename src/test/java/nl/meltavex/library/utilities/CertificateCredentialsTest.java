/*
 * Parses X.509 certificates from PEM resources and checks the values that
 * CertificateCredentials.getCredentials exposes through its getS and getI getters, including
 * non-ASCII text. Each test goes through read, which parses one resource and hands the certificate
 * to getCredentials. A null certificate must be refused with an IOException.
 */
package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateCredentialsTest {

  private CertificateCredentials read( final String resource ) throws Exception {
    // A relative resource name resolves next to this class's package, and try-with-resources
    // closes the stream once the certificate is parsed.
    try( InputStream in = getClass().getResourceAsStream( resource ) ) {
      return CertificateCredentials.getCredentials(
          ( X509Certificate ) CertificateFactory.getInstance( "X.509" ).generateCertificate( in ) );
    }
  }

  @Test
  public void readsSubjectAndIssuerAttributes() throws Exception {
    // certificate.pem is expected to give these exact values for each getter checked.
    CertificateCredentials cc = read( "certificate.pem" );
    assertEquals( "NL", cc.getSCountryName() );
    assertEquals( "Utrecht", cc.getSLocalityName() );
    assertEquals( "EDI", cc.getSOrganizationalUnitName() );
    assertEquals( "Shop BV", cc.getSOrganizationName() );
    assertEquals( "Shop Gateway", cc.getSCommonName() );
    assertEquals( "edi@shop.example", cc.getSEmailAddress() );
    assertEquals( "Utrecht", cc.getIStateOrProvince() );
    assertEquals( "Shop Gateway", cc.getICommonName() );
    assertEquals( "edi@shop.example", cc.getIEmailAddress() );
  }

  @Test
  public void readsNonAsciiAttributes() throws Exception {
    CertificateCredentials cc = read( "certificate-utf8.pem" );
    // The é in these values must come back as the character itself, so UTF-8 attribute text has to
    // be decoded.
    assertEquals( "Café Gateway", cc.getSCommonName() );
    assertEquals( "Brasserie Café BV", cc.getIOrganizationName() );
  }

  @Test( expected = IOException.class )
  public void aMissingCertificateFails() throws IOException {
    // Passing null must end in an IOException; any other exception, such as a
    // NullPointerException, fails the test.
    CertificateCredentials.getCredentials( null );
  }
}
