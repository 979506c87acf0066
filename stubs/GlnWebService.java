/*
 * Stand-in for the GLN web service that AddressLookup queries; the real service is an outside
 * server that can't be had here. Written from AddressLookup's calls alone, plain JDK.
 *
 * Start: java stubs/GlnWebService.java PORT DATAFILE   (port 0 takes a free port)
 * It listens on the loopback address and prints the port. DATAFILE holds one record a line:
 * gln;networkid;primary;translationAlias
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GlnWebService {

  private static final List<String> COLUMNS = Arrays.asList( "gln", "networkid", "primary", "translationAlias" );

  private final List<String[]> records = new ArrayList<String[]>();

  public static void main( String[] args ) throws Exception {
    GlnWebService service = new GlnWebService();
    for( String line : Files.readAllLines( Paths.get( args[1] ), StandardCharsets.UTF_8 ) ) {
      if( !line.trim().isEmpty() && !line.startsWith( "#" ) ) {
        service.records.add( Arrays.copyOf( line.split( ";", -1 ), COLUMNS.size() ) );
      }
    }
    HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(),
        Integer.parseInt( args[0] ) ), 0 );
    server.createContext( "/", service::handle );
    server.start();
    System.out.println( "GlnWebService listening on port " + server.getAddress().getPort() );
  }

  private void handle( HttpExchange exchange ) throws IOException {
    int status = 200;
    String body;
    try {
      body = answer( exchange.getRequestBody().readAllBytes() );
    } catch( Exception e ) {
      status = 400;
      body = "Bad query: " + e;
    }
    byte[] bytes = body.getBytes( StandardCharsets.UTF_8 );
    exchange.getResponseHeaders().set( "Content-Type", "text/xml; charset=UTF-8" );
    exchange.sendResponseHeaders( status, bytes.length );
    try( OutputStream out = exchange.getResponseBody() ) {
      out.write( bytes );
    }
  }

  private String answer( byte[] query ) throws Exception {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse( new ByteArrayInputStream( query ) );
    String request = doc.getElementsByTagName( "request" ).item( 0 ).getTextContent().trim();
    Element condition = ( Element ) doc.getElementsByTagName( "condition" ).item( 0 );
    int element = COLUMNS.indexOf( condition.getAttribute( "element" ) );
    boolean like = "rl".equals( condition.getAttribute( "wildcard" ) );
    String value = condition.getTextContent().trim().toLowerCase();
    String column;
    int index;
    if( "networkid".equals( request ) || "primarynetworkid".equals( request ) ) {
      column = "emailaddress";
      index = 1;
    } else if( "translationAlias".equals( request ) || "gln".equals( request ) ) {
      column = request;
      index = COLUMNS.indexOf( request );
    } else {
      throw new IllegalArgumentException( "unknown request " + request );
    }
    if( element < 0 ) {
      throw new IllegalArgumentException( "unknown element " + condition.getAttribute( "element" ) );
    }
    StringBuilder sb = new StringBuilder( "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gln_webservice><resultset>" );
    for( String[] r : records ) {
      String v = r[element] == null ? "" : r[element].trim().toLowerCase();
      boolean match = like ? v.contains( value ) : v.equals( value );
      if( match && ( !"primarynetworkid".equals( request ) || "true".equalsIgnoreCase( r[2] ) ) ) {
        sb.append( "<result><property column=\"" ).append( column ).append( "\">" )
            .append( escape( r[index] ) ).append( "</property></result>" );
      }
    }
    return sb.append( "</resultset></gln_webservice>" ).toString();
  }

  private static String escape( String s ) {
    return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
  }
}
