/*
 * Copies named attributes of an X.509 certificate's subject and issuer names into immutable string
 * fields. The constructor first rejects a blank subject or issuer principal. It then loads each
 * distinguished name into Properties by putting each comma-separated part on its own line, so
 * CN=Acme becomes key CN with value Acme. Each value passes through unquote before it is stored.
 * getCredentials wraps any failure of this in an IOException.
 */
package nl.meltavex.library.utilities;

import java.io.IOException;
import java.io.StringReader;
import java.security.cert.X509Certificate;
import java.util.Properties;

import nl.meltavex.io.StringUtils;

public class CertificateCredentials {

  private final String dn;
  
  private final String sCountryName;
  private final String sLocalityName;
  private final String sOrganizationalUnitName;
  private final String sOrganizationName;
  private final String sCommonName;
  private final String sEmailAddress;
  
  private final String idn;
  
  private final String iCountryName;
  private final String iStateOrProvince;
  private final String iLocalityName;
  private final String iOrganizationName;
  private final String iCommonName;
  private final String iEmailAddress;

  /**
   * Any Throwable from the constructor, runtime exceptions included, is rethrown as an IOException
   * that keeps it as the cause.
   */
  public static CertificateCredentials getCredentials( final X509Certificate cert )
      throws IOException {
    if( cert == null ) {
      throw new IOException( "Certificate cannot be null." );
    }
    CertificateCredentials cc = null;
    try {
      cc = new CertificateCredentials( cert );
    } catch( Throwable t ) {
      throw new IOException( "Failed to parse certificate credentials", t );
    }
    return cc;
  }

  /**
   * The blank checks use X500Principal.getName(), but the values come from the getSubjectDN() and
   * getIssuerDN() string forms. Properties.load skips leading whitespace, so " O=Org" after a
   * comma still loads as O. A key seen twice, such as two OU parts, keeps the last value, and an
   * absent key yields null from getProperty.
   */
  public CertificateCredentials( final X509Certificate cert )
      throws IOException {
    Properties subjectCredentials = new Properties(),
        issuerCredentials = new Properties();
    
    final String subjectName = cert.getSubjectX500Principal().getName();
    if( isEmpty( subjectName ) ) {
      throw new IOException( "Certificate subject principal is not specified." );
    }
    final String issuerName = cert.getIssuerX500Principal().getName();
    if( isEmpty( issuerName ) ) {
      throw new IOException( "Certificate issuer principal is not specified." );
    }
    subjectCredentials.load( new StringReader( cert.getSubjectDN().
        getName().replace( ",", "\n" ) ) );
    issuerCredentials.load( new StringReader( cert.getIssuerDN().
        getName().replace( ",", "\n" ) ) );
    // dn and idn are always left empty; only the separate attributes are filled.
    dn = "";
    sCountryName = unquote( subjectCredentials.getProperty( "C" ) );
    sLocalityName = unquote( subjectCredentials.getProperty( "L" ) );
    sOrganizationalUnitName = unquote( subjectCredentials
        .getProperty( "OU" ) );
    sOrganizationName = unquote( subjectCredentials
        .getProperty( "O" ) );
    sCommonName = unquote( subjectCredentials
        .getProperty( "CN" ) );
    sEmailAddress = unquote( subjectCredentials
        .getProperty( "EMAILADDRESS" ) );
    idn = "";
    iCountryName = unquote( issuerCredentials
        .getProperty( "C" ) );
    iStateOrProvince = unquote( issuerCredentials
        .getProperty( "ST" ) );
    iLocalityName = unquote( issuerCredentials
        .getProperty( "L" ) );
    iOrganizationName = unquote( issuerCredentials
        .getProperty( "O" ) );
    iCommonName = unquote( issuerCredentials
        .getProperty( "CN" ) );
    iEmailAddress = unquote( issuerCredentials
        .getProperty( "EMAILADDRESS" ) );
  }
  
  /**
   * Passes the value to StringUtils.trim with the double-quote character, for values the DN string
   * wraps in quotes.
   */
  private String unquote( final String s ) {
    return StringUtils.trim( s, '"' );
  }

  /**
   * Always returns the empty string set in the constructor.
   */
  public String getDn() {
    return dn;
  }

  public String getSCountryName() {
    return sCountryName;
  }

  public String getSLocalityName() {
    return sLocalityName;
  }

  public String getSOrganizationalUnitName() {
    return sOrganizationalUnitName;
  }

  public String getSOrganizationName() {
    return sOrganizationName;
  }

  public String getSCommonName() {
    return sCommonName;
  }

  public String getSEmailAddress() {
    return sEmailAddress;
  }

  public String getIdn() {
    return idn;
  }

  public String getICountryName() {
    return iCountryName;
  }

  public String getIStateOrProvince() {
    return iStateOrProvince;
  }

  public String getILocalityName() {
    return iLocalityName;
  }

  public String getIOrganizationName() {
    return iOrganizationName;
  }

  public String getICommonName() {
    return iCommonName;
  }

  public String getIEmailAddress() {
    return iEmailAddress;
  }

  /**
   * Null or whitespace-only names count as empty.
   */
  private boolean isEmpty( final String s ) {
    return s == null || s.trim().isEmpty();
  }

}
