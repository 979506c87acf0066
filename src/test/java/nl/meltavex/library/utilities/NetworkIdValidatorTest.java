/*
 * Checks NetworkIdValidator.validate on each kind of network id: ids at the conversion domain,
 * X400 addresses at the epsnet domain, quoted email addresses at an smtp or relay domain, and
 * plain email addresses. x400 wraps a local part in quotes and appends the epsnet domain, so each
 * X400 case only lists the keys. The two-argument validate takes extra relay domains.
 */
package nl.meltavex.library.utilities;

import static nl.meltavex.library.utilities.NetworkIdValidator.validate;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NetworkIdValidatorTest {

  private static boolean x400( final String local ) {
    return validate( "\"" + local + "\"@epsnet.provider.example" );
  }

  @Test
  public void validatesEachKindOfNetworkId() {
    // On the conversion domain the local part's length decides: "abc" passes and "abcdefg" fails.
    assertTrue( validate( "abc@conversion.provider.example" ) );
    assertFalse( validate( "abcdefg@conversion.provider.example" ) );
    assertTrue( x400( "/c=nl/a=400net/p=eps-net/o=org/s=bedrijf.nl/g=edipostbus" ) );
    assertTrue( validate( "\"jdoe@company.example\"@smtp.provider.example" ) );
    assertTrue( validate( "jdoe@company.example" ) );
    assertFalse( validate( "jdoe@@company.example" ) );
  }

  @Test
  public void smtpOfframpNeedsAQuotedAddress() {
    // On the smtp domain the local part must be a quoted, well-formed email address.
    assertFalse( validate( "jdoe@smtp.provider.example" ) );
    assertFalse( validate( "\"jdoe@@company.example\"@smtp.provider.example" ) );
    // A domain listed in the second argument gets the same quoted-address rule; with null, the
    // relay domain is rejected.
    assertTrue( validate( "\"jdoe@company.example\"@relay.example", new String[] { "relay.example" } ) );
    assertFalse( validate( "\"jdoe@company.example\"@relay.example", null ) );
    assertFalse( validate( "a@b.example" + ".example".repeat( 31 ) ) );
  }

  @Test
  public void x400AddressRules() {
    String base = "/c=nl/a=400net";
    // An unquoted address without a leading slash is accepted, but an opening quote with no
    // closing quote is not.
    assertTrue( validate( "c=nl/a=400net@epsnet.provider.example" ) );
    assertFalse( validate( "\"/c=nl/a=400net@epsnet.provider.example" ) );
    // These cases each lack c or a, and all of them fail.
    assertFalse( x400( "/c=nl/p=eps" ) );
    assertFalse( x400( "/a=400net/p=eps" ) );
    assertFalse( x400( "/a=400net/cn=x" ) );
    assertFalse( x400( "/c=nl/dda=id=1" ) );
    // The same key may not appear twice in different case. An unknown key and a ';' in a value
    // each make the address invalid.
    assertFalse( x400( base + "/p=x/P=y" ) );
    assertFalse( x400( base + "/x=1" ) );
    assertFalse( x400( base + "/o=org;" ) );
    // ou may appear four times but not five.
    assertTrue( x400( base + "/ou=1/ou=2/ou=3/ou=4" ) );
    assertFalse( x400( base + "/ou=1/ou=2/ou=3/ou=4/ou=5" ) );
    // A three-letter c and a 17-character a value are both rejected.
    assertFalse( x400( "/c=nld/a=400net" ) );
    assertFalse( x400( "/c=nl/a=12345678901234567" ) );
    // dda values take the form type=value; an rfc-822 value uses "(a)" in place of @. A missing
    // value, or an address without "(a)", fails.
    assertTrue( x400( base + "/dda=id=1/dda=rfc-822=jan(a)shop.example" ) );
    assertFalse( x400( base + "/dda=id" ) );
    assertFalse( x400( base + "/dda=rfc-822=jan.shop.example" ) );
    // g and i alone fail, but are accepted together with s.
    assertFalse( x400( base + "/g=jan" ) );
    assertFalse( x400( base + "/i=j" ) );
    assertTrue( x400( base + "/s=jansen/g=jan/i=j" ) );
  }
}
