/*
 * Looks up network addresses and GLNs through an XML web service and reorders X.400 addresses.
 * Each lookup fills a request template with escaped values and posts it to wsUrl. The reply is
 * parsed with external entities turned off, and the result nodes under
 * /gln_webservice/resultset/result are returned. The list lookups then take the text of one
 * property column from those nodes. sortX400Address is static and makes no service call.
 */
package nl.meltavex.library.utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import nl.meltavex.io.HttpUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AddressLookup {


  private static final Logger log = LoggerFactory.getLogger(AddressLookup.class);


  /**
   * getWSRequestXml replaces the {request}, {element} and {condition} placeholders with escaped
   * values; each query names both the go-secure and x.400 sources.
   */
  public static final String WSRequestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gln_webservice><query><request>{request}</request><source>go-secure</source><source>x.400</source><condition case=\"insensitive\" element=\"{element}\">{condition}</condition></query></gln_webservice>";
  /**
   * Same template with wildcard="rl" on the condition; it is used when useWildcards is true, as in
   * getAddresses4Gln.
   */
  public static final String WSLikeRequestXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gln_webservice><query><request>{request}</request><source>go-secure</source><source>x.400</source><condition case=\"insensitive\" element=\"{element}\" wildcard=\"rl\">{condition}</condition></query></gln_webservice>";

  /**
   * Key order for sortX400Address. The ou= and dda= entries place every token of that kind, and
   * each other entry places at most one. The list is public and mutable, so changing it changes
   * sorting for all callers.
   */
  public final static ArrayList<String> X400SortOrder = new ArrayList<String>();
  static {
    X400SortOrder.add("c=");
    X400SortOrder.add("a=");
    X400SortOrder.add("p=");
    X400SortOrder.add("o=");
    X400SortOrder.add("ou=");
    X400SortOrder.add("s=");
    X400SortOrder.add("g=");
    X400SortOrder.add("cn=");
    X400SortOrder.add("i=");
    X400SortOrder.add("q=");
    X400SortOrder.add("dda=");
  }

  public final String wsUrl;
  public final String conversionDomain;

  public AddressLookup() {
    this( "http://cws.provider.example:8080/cws/pages/oldtppxml", 
        "@conversion.provider.example" );
  }

  public AddressLookup( final String wsUrl ) {
    this( wsUrl, "@conversion.provider.example" );
  }

  public AddressLookup( final String wsUrl, final String conversionDomain ) {
    this.wsUrl = wsUrl;
    this.conversionDomain = conversionDomain;
  }

  public static String sortX400Address ( final String address ) {
    return sortX400Address( address, "@epsnet.provider.example" );
  }

  public static String sortX400Address ( final String address, 
      final String X400EmailDomain ) {
    String email = address.toLowerCase();
    if( !email.endsWith( X400EmailDomain ) ) {
      return email;
    }
    // Cuts at the last '@', then removes the first and last characters, which for a quoted address
    // are the quotes.
    String x400Sender = email.substring( 0, email.lastIndexOf( '@' ) );
    x400Sender = x400Sender.substring( 1, x400Sender.length() - 1 );
    // StringTokenizer skips empty tokens, so the leading '/' yields no empty entry.
    final StringTokenizer st = new StringTokenizer( x400Sender, "/" );
    ArrayList<String> x400Tokens = new ArrayList<String>();
    ArrayList<String> x400OuTokens = new ArrayList<String>();
    ArrayList<String> x400DdaTokens = new ArrayList<String>();
    while (st.hasMoreTokens()) {
      String t = st.nextToken();
      if( t.startsWith( "ou=" ) ) {
        x400OuTokens.add( t );
      } else if( t.startsWith( "dda=" ) ) {
        x400DdaTokens.add( t );
      } else {
        x400Tokens.add( t );
      }
    }
    ArrayList<String> x400Sorted = new ArrayList<String>();
    for( String t : X400SortOrder ) {
      if( "ou=".equals( t ) ) {
        for( String ou : x400OuTokens ) {
          x400Sorted.add( ou );
        }
      } else if( "dda=".equals( t ) ) {
        for( String dda : x400DdaTokens ) {
          x400Sorted.add( dda );
        }
      } else {
        // Finds the first token with this prefix; "c=" does not match "cn=" because the '=' is
        // part of the prefix.
        boolean found = false;
        int i = 0;
        while( !found && i < x400Tokens.size() ) {
          if( x400Tokens.get( i ).startsWith( t ) ) {
            found = true;
          } else {
            i += 1;
          }
        }
        if( found ) {
          x400Sorted.add( x400Tokens.get( i ) ); 
        }
      }
    }
    StringBuilder sb = new StringBuilder( "\"");
    for( String t : x400Sorted ) {
      sb.append( "/" ).append( t );
    }
    sb.append( "\"" ).append( X400EmailDomain );
    String sortedSender = sb.toString();
    // The result is compared with the lowercased input, so an address already in order comes back
    // exactly as passed, case included. A reordered one comes back lowercased.
    boolean addressChanged = !sortedSender.equals( email );
    if( addressChanged && log.isTraceEnabled() ) {
      log.trace( "Sorted X400 address from [" + address + "] to [" + sortedSender + "]." );
    }
    return addressChanged ? sortedSender : address;
  }

  /**
   * Asks the service for the field it filters on: networkid, or translationAlias when the address
   * ends with conversionDomain. It is true when any result node returns, and a null
   * conversionDomain always uses networkid.
   */
  public boolean isAddressKnown( final String address )
      throws XPathExpressionException, IOException {
    String request = "networkid";
    if( conversionDomain != null &&
        address.toLowerCase().endsWith( conversionDomain ) ) {
      request = "translationAlias";
    }
    return getWSResult( request, request, address ).getLength() != 0;
  }

  public List<String> getAddress4Gln( final String gln )
      throws XPathExpressionException, IOException {
    return XmlUtils.getTextContent( 
        getWSResult( "primarynetworkid", "gln", gln ), 
        "./property[@column=\"emailaddress\"]" );
  }

  /**
   * Unlike getAddress4Gln, this queries networkid with the wildcard template.
   */
  public List<String> getAddresses4Gln( final String gln )
      throws XPathExpressionException, IOException {
    return XmlUtils.getTextContent( 
        getWSResult( "networkid", "gln", gln, true ), 
        "./property[@column=\"emailaddress\"]" );
  }

  public List<String> getAlias4Address( final String address )
      throws XPathExpressionException, IOException {
    return XmlUtils.getTextContent( 
        getWSResult( "translationAlias", "networkid", address ), 
        "./property[@column=\"translationAlias\"]" );
  }
  
  /**
   * Takes every property child of each result rather than one named column.
   */
  public List<String> getGln4Address( final String address )
      throws XPathExpressionException, IOException {
    return XmlUtils.getTextContent( 
        getWSResult( "gln", "networkid", address ), 
        "./property" );
  }
  
  public String getWSResponse( final String request, final String element, 
      final String condition ) 
          throws IOException {
    return HttpUtil.getStringFromURL( wsUrl, getWSRequestXml( request, element, 
        condition ) );
  }

  public NodeList getWSResult( final String request, final String element, 
      final String condition ) 
          throws XPathExpressionException, IOException {
    return getWSResult( request, element, condition, false );
  }
  
  /**
   * Parser setup errors, SAX errors and read errors during parsing are rethrown as
   * XPathExpressionException. An IOException from HttpUtil.getInputStreamFromURL passes through
   * unchanged. SilentXmlErrorHandler throws on errors, so a malformed reply fails the call instead
   * of giving an empty result.
   */
  public NodeList getWSResult( final String request, final String element, 
      final String condition, final boolean useWildcards ) 
          throws XPathExpressionException, IOException {
    final String postData = getWSRequestXml( request, element, condition, 
        useWildcards );
    InputSource inputSource = new InputSource( HttpUtil.getInputStreamFromURL( 
            wsUrl, postData ) );
    // parse the response without resolving external entities
    final Document document;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware( true );
      // These features and the disabled entity expansion keep the parser from loading DTDs or
      // external entities named in the reply.
      factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
      factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
      factory.setExpandEntityReferences( false );
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler( SilentXmlErrorHandler.getInstance() );
      document = builder.parse( inputSource );
    } catch( ParserConfigurationException | SAXException | IOException e ) {
      throw new XPathExpressionException( e );
    }
    return ( NodeList ) XmlUtils.getNewXpath().evaluate(
        "/gln_webservice/resultset/result", document, XPathConstants.NODESET );
  }

  public String getWSRequestXml( final String request, final String element, 
      final String condition ) {
    return getWSRequestXml( request, element, condition, false );
  }

  /**
   * Each value is escaped before substitution, so a condition a<b is sent as a&lt;b. A null
   * argument throws NullPointerException in escapeXml.
   */
  public String getWSRequestXml( final String request, final String element, 
      final String condition, final boolean useWildcards ) {
    final String xmlRequest = useWildcards ? WSLikeRequestXML : WSRequestXML;
    return xmlRequest.replace( "{request}", escapeXml( request ) )
        .replace( "{element}", escapeXml( element ) )
        .replace( "{condition}", escapeXml( condition ) );
  }

  /**
   * Ampersands go first so the entities added by the later steps are not escaped again;
   * apostrophes are left as they are.
   */
  private static String escapeXml( final String s ) {
    return s.replace( "&", "&amp;" ).replace( "<", "&lt;" )
        .replace( ">", "&gt;" ).replace( "\"", "&quot;" );
  }
  
}
