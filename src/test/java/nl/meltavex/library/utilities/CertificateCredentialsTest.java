package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class CertificateCredentialsTest {

  @Test
  public void readsSubjectAndIssuerAttributes() throws Exception {
    X509Certificate cert;
    try( InputStream in = getClass().getResourceAsStream( "certificate.pem" ) ) {
      cert = ( X509Certificate ) CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
    }
    CertificateCredentials cc = CertificateCredentials.getCredentials( cert );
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

  @Test( expected = IOException.class )
  public void aMissingCertificateFails() throws IOException {
    CertificateCredentials.getCredentials( null );
  }
}
