/*
 * Runs AddressLookup against a stub HTTP service started once for the whole class as a separate
 * java process from source. The stub's first output line ends in the port, which becomes part of
 * the base URL. The tests check lookups from a gln to addresses and back, alias lookups,
 * known-address checks, and the key order sortX400Address puts an X400 address in.
 */
package nl.meltavex.library.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddressLookupTest {

  private static final String X400 = "@epsnet.provider.example";

  private static Process service;
  private static AddressLookup lookup;

  @BeforeClass
  public static void startService() throws Exception {
    // Both stub paths are relative, so the tests must run from the directory that holds stubs.
    // Standard error is merged so a single reader drains both streams.
    service = new ProcessBuilder( Paths.get( System.getProperty( "java.home" ), "bin", "java" ).toString(),
        "stubs/GlnWebService.java", "0", "stubs/gln-data.txt" ).redirectErrorStream( true ).start();
    String line = new BufferedReader( new InputStreamReader( service.getInputStream() ) ).readLine();
    // Everything after the last space of the first line is used as the port.
    lookup = new AddressLookup( "http://localhost:" + line.substring( line.lastIndexOf( ' ' ) + 1 ) + "/" );
  }

  @AfterClass
  public static void stopService() {
    // Stops the stub process so it does not outlive the test run.
    service.destroy();
  }

  @Test
  public void lookupsAnswerFromTheGlnService() throws Exception {
    String x400 = "\"/c=nl/a=400net/p=eps-net/o=shop/s=orders\"" + X400;
    assertEquals( Arrays.asList( "orders@shop.example" ), lookup.getAddress4Gln( "8712345000004" ) );
    // getAddresses4Gln also returns the X400 address after the plain one, while getAddress4Gln
    // returns only the plain address.
    assertEquals( Arrays.asList( "orders@shop.example", x400 ), lookup.getAddresses4Gln( "8712345000004" ) );
    assertEquals( Arrays.asList( "sup01@conversion.provider.example" ),
        lookup.getAlias4Address( "invoices@supplier.example" ) );
    // The upper-cased X400 address is expected to find the same gln, so this lookup must not
    // depend on letter case.
    assertEquals( Arrays.asList( "8712345000004" ), lookup.getGln4Address( x400.toUpperCase() ) );
    assertTrue( lookup.isAddressKnown( "orders@shop.example" ) );
    assertFalse( lookup.isAddressKnown( "nobody@shop.example" ) );
    // An address returned as an alias also counts as known.
    assertTrue( lookup.isAddressKnown( "sup01@conversion.provider.example" ) );
  }

  @Test
  public void sortsAnX400AddressIntoKeyOrder() {
    // Expected order: c, a, p, o, ou, s, g, cn, dda. Keys are lower-cased (DDA becomes dda), the s
    // value "Orders" becomes "orders", and repeated ou keys keep their input order.
    assertEquals( "\"/c=nl/a=400net/p=eps-net/o=shop/ou=a/ou=b/s=orders/g=jan/cn=desk/dda=id=1\"" + X400,
        AddressLookup.sortX400Address(
            "\"/DDA=id=1/cn=desk/s=Orders/ou=a/g=jan/o=shop/ou=b/p=eps-net/c=nl/a=400net\"" + X400 ) );
    String sorted = "\"/c=NL/a=400net/o=Shop\"" + X400;
    // An address already in key order comes back unchanged, capitals included, and a plain address
    // with no X400 part is returned as is.
    assertEquals( sorted, AddressLookup.sortX400Address( sorted ) );
    assertEquals( "jan@shop.example", AddressLookup.sortX400Address( "jan@shop.example" ) );
  }
}
