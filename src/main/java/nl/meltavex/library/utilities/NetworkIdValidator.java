/*
 * Checks whether a network id is well formed for the kind of address its domain implies. validate
 * rejects ids over 254 characters, then picks a check by suffix. The conversion domain needs a
 * short local part and the epsnet domain a structural X.400 check. Listed SMTP off-ramp domains
 * need a quoted inner address, and any other id must match a plain e-mail pattern. The checks
 * share only compiled patterns and constants.
 */
package nl.meltavex.library.utilities;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class NetworkIdValidator {

  public static boolean validate( final String networkId ) {
    return validate( networkId, new String[] { "smtp.provider.example" } );
  }
  
  /**
   * The suffix tests run in order, so the conversion and epsnet domains win over any off-ramp
   * entry. A null list goes straight to the ordinary check, and a null networkId throws
   * NullPointerException.
   */
  public static boolean validate( final String networkId, 
      final String[] smtpOfframpDomains ) {
    if (networkId.length() > 254) {
      return false;
    } else if (networkId.endsWith("@conversion.provider.example")) {
      return validateConversionAddress(networkId);
    } else if (networkId.endsWith("@epsnet.provider.example")) {
      return validateX400Address(networkId);
    } else {
      if( smtpOfframpDomains != null ) {
        // Validate SMTP Off Ramp...
        for( String smtpOfframpDomain : smtpOfframpDomains ) {
          if( networkId.endsWith( "@" + smtpOfframpDomain ) ) {
            return validateSMTPAddress(networkId);
          }
        }
      }
      return validateOrdinaryAddress(networkId);
    }
  }
  
  /**
   * One to six letters, digits or hyphens before the '@': abc@ passes and abcdefg@ fails.
   */
  private static Pattern conversionAddressPattern = Pattern.compile("^[0-9a-zA-Z-]{1,6}@.*$");
  
  public static boolean validateConversionAddress(final String networkId) {
    return conversionAddressPattern.matcher(networkId).matches();
  }
  
  /**
   * Key names after uppercasing, with OU and DDA numbered by position; the switch below picks a
   * length rule from them.
   */
  private enum X400_KEY {
    A, C, P, G, S, I, Q, O, OU1, OU2, OU3, OU4, CN, DDA1, DDA2, DDA3, DDA4;
  }
  
  private static final int maxOUCount = 3;
  private static final int maxDDACount = 3;
  
  // validation pattern
  private static Pattern validChars = Pattern.compile("[A-Za-z0-9/.\\(\\)'+-:=?\\s]*");
  /**
   * Splitting on these key markers leaves only the values: "/c=nl/a=400net" gives "", "nl",
   * "400net".
   */
  private static Pattern splitKeys = Pattern.compile("/[a-zA-Z]*=");
  private static Pattern validKeys = Pattern.compile("[aAcCpPgGsSiIqQoO]|ou1|ou2|ou3|ou4|OU1|OU2|OU3|OU4|cn|CN|dda1|dda2|dda3|dda4|DDA1|DDA2|DDA3|DDA4");
  private static Pattern DDACheckOne = Pattern.compile("(.{1,}=.{1,})");
  private static Pattern DDACheckRFC822 = Pattern.compile("(rfc-822=.*\\(a\\).*)");

  // Not complete valid!!!!
  public static boolean validateX400Address(final String networkId) {
    
    String partToCheckOn = null;
    Map<String, String> addressProperties = new HashMap<String, String>();
    
    if (networkId.isEmpty()) {
      return false;
    }
    
    // A quoted id must close its quoted part with "@, and an unquoted one may contain neither; a
    // leading quote without a closing "@ is rejected.
    if (networkId.startsWith("\"") & networkId.contains("\"@")) {
      partToCheckOn = networkId.substring(1, networkId.lastIndexOf("\"@"));
    } else if(!networkId.startsWith("\"") & !networkId.contains("\"@")) {
      partToCheckOn = networkId.substring(0, networkId.lastIndexOf("@"));
    } else {
      return false;
    }
    
    // insert first /
    if (!partToCheckOn.startsWith("/")) {
      partToCheckOn = "/" + partToCheckOn;
    }
    
    // Drops the empty string before the leading '/'; split already drops trailing empty values.
    String[] parts = splitKeys.split(partToCheckOn);
    parts = Arrays.copyOfRange(parts, 1, parts.length);

    int ouCount = 0;
    int ddaCount = 0;
    
    for (String part : parts){
      if (part == null || part.length() < 1) {
        // begin of address starts with a '/'
        if (partToCheckOn.startsWith("/")) {
          // For an empty value, as in "/c=/a=x", the leading '/' is removed so the next key search
          // starts at the slash after the empty key.
          partToCheckOn = partToCheckOn.substring(1).substring(partToCheckOn.indexOf("/"));
        }
        continue;
      } else if (!validChars.matcher(part).matches()) {
        return false;
      }

      try {
      // split first key related to right value.
      String partToSearch = "=" + part;
      // For "/c=nl/a=400net", the value "nl" gives key c, the text between the first '/' and
      // "=nl". partToCheckOn then becomes "/a=400net" for the next value.
      String key = partToCheckOn.substring(partToCheckOn.indexOf("/") + 1, partToCheckOn.indexOf(partToSearch));
      
      // cut the processed key and value off partToCheckOn
      partToCheckOn = partToCheckOn.substring(partToCheckOn.indexOf(partToSearch) + partToSearch.length() );
      
      // Repeating any key other than ou or dda rejects the id; the sample with a=400NET twice
      // fails here.
      if( !"ou".equalsIgnoreCase(key)  && !"dda".equalsIgnoreCase(key) && 
        addressProperties.containsKey(key.toUpperCase()) ) {
        return false; // duplicate keys
      }
      
      // check valid count of keys ou and dda
      if( "ou".equalsIgnoreCase(key) ) {
        // The limit is checked before the increment, so counts 0 to 3 pass and store OU1 to OU4,
        // and a fifth ou is rejected. dda counts the same way.
        if(maxOUCount < ouCount++) {
          return false;
        }
      } else if ( "dda".equalsIgnoreCase(key) ) {
        if(maxDDACount < ddaCount++ ) {
          return false;
        }
      }
      // 1 based
      if( "ou".equalsIgnoreCase(key) ) {
        addressProperties.put(key.toUpperCase()+ouCount, part);
      } else if ( "dda".equalsIgnoreCase(key) ) {
        addressProperties.put(key.toUpperCase()+ddaCount, part);
      } else {
        addressProperties.put(key.toUpperCase(), part);
      }
      
      } catch (Exception e) {
        // An exception while pairing a value with its key, such as a -1 index passed to substring,
        // makes the id invalid.
        return false; // probably index out of bounds
      }
    }

    // An address needs both an a and a c key.
    if (!addressProperties.containsKey(X400_KEY.A.name()) || !addressProperties.containsKey(X400_KEY.C.name())) {
      return false;
    }

    for (final String key : addressProperties.keySet()) {      
      // An unknown key such as X fails here, before Enum.valueOf would throw on it.
      if (!validKeys.matcher(key).matches()) {
        return false;
      }       
      
      X400_KEY x400Key = Enum.valueOf( X400_KEY.class, key );
      final boolean validAddress;
      // Limits: a, p and g up to 16 characters, c exactly 2, s up to 40, i up to 5, q up to 3, cn
      // and o up to 64, and each ou up to 32.
      switch( x400Key ) {
      case A:
        validAddress = addressProperties.get(key).length() < 17;
        break;
      case C:
        validAddress = addressProperties.get(key).length() == 2;
        break;
      case P:
        validAddress = addressProperties.get(key).length() < 17;
        break;
      case G:
        validAddress = addressProperties.get(key).length() < 17;
        break;
      case S:
        validAddress = addressProperties.get(key).length() < 41;
        break;
      case I:
        validAddress = addressProperties.get(key).length() < 6;
        break;
      case Q:
        validAddress = addressProperties.get(key).length() < 4;
        break;
      case CN:
        validAddress = addressProperties.get(key).length() < 65;
        break;
      case O:
        validAddress = addressProperties.get(key).length() < 65;
        break;
      case OU1:
      case OU2:
      case OU3:
      case OU4:
        validAddress = addressProperties.get(key).length() < 33;
        break;
      case DDA1:
      case DDA2:
      case DDA3:
      case DDA4:
        // A dda value needs '=' with at least one character on each side. One starting with
        // rfc-822 must match rfc-822= followed by text containing "(a)", e.g.
        // rfc-822=jdoe(a)company.example.
        final String DDAvalue = addressProperties.get(key);
        // DDACheckOne for dda=startswithblabla(don't care)=blabla(at least one character)
        if (DDACheckOne.matcher(DDAvalue).matches()) {
          // if start with rfc-822 do RFC822 specific check
          if (DDAvalue.startsWith("rfc-822") && !DDACheckRFC822.matcher(DDAvalue).matches()) {
            validAddress = false;
          } else {
            validAddress = true;
          }
        } else {
          validAddress = false;
        }
        break;
      default:
        validAddress = false;
        break;        
      }
      
      if( !validAddress ) {
        return false;
      }
    }
    
    // a given name implies a surname
    if (addressProperties.containsKey(X400_KEY.G.name())) {
      if (!addressProperties.containsKey(X400_KEY.S.name())) {
        return false;
      }
    }
    
    // initials imply a surname
    if (addressProperties.containsKey(X400_KEY.I.name())) {
      if (!addressProperties.containsKey(X400_KEY.S.name())) {
        return false;
      }      
    }

    return true;
  }
  
  // networkid must be a quoted address followed by "@
  public static boolean validateSMTPAddress(String networkId) {
    if( networkId.startsWith("\"") & networkId.contains("\"@") ) {
      if( networkId.length() <= networkId.lastIndexOf("\"@")+2 ) {
        return false;
      }
      networkId = networkId.substring(1,networkId.lastIndexOf("\"@"));
      return validateOrdinaryAddress(networkId);
    }
    return false;
  }
  
  private static Pattern ordinaryAddressPattern = Pattern.compile(
      "^([a-zA-Z0-9_.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9])+$");

  // RFC822
  public static boolean validateOrdinaryAddress(final String networkId) {
    return ordinaryAddressPattern.matcher(networkId).matches();
  }

  /**
   * Prints each sample id with its validate result, under the invalid and valid headings.
   */
  public static void main( String[] args ) {
    String[] invalidNetworkIds = { 
        "jdoe@@company.example",
        "\"/c=NL/a=400NET/a=400NET/p=eps-net/o=org/s=provider.example/g=retail\"@epsnet.provider.example",
        "\"/a=400net/p=eps-net/o=org/s=bedrijf.nl/g=edipostbus\"@epsnet.provider.example",
        "ikke@smtp.provider.example"
    };
    System.out.println( "Invalid Network-Ids:" );
    for( String networkId : invalidNetworkIds ) {
      System.out.println(  networkId + " = " + validate( networkId ) );
    }
    String[] validNetworkIds = {
        "jdoe@company.example",
        "abc@conversion.provider.example",
        "\"/c=nl/a=400net/p=eps-net/o=org/s=bedrijf.nl/g=edipostbus\"@epsnet.provider.example",
        "\"/a=nl/c=NL/p=eps-net/o=org/s=bedrijf.nl/g=edipostbus\"@epsnet.provider.example"
    };
    System.out.println( "Valid Network-Ids:" );
    for( String networkId : validNetworkIds ) {
      System.out.println(  networkId + " = " + validate( networkId ) );
    }
  }  
  
}
