package nl.meltavex.library.utilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler that silently ignores parse warnings and rethrows errors and fatal errors.
 * This class implements singleton design pattern to provide a single error handler instance
 * per JVM. 
 * 
 * For logging the warnings, a singleton of SilentXmlErrorHandler can be obtained with 
 * {@link #getInstanceWarn()}
 */
public class SilentXmlErrorHandler implements ErrorHandler {
  
  /**
   * Each holder class creates its instance on first use. Class initialization makes this
   * thread-safe without locking.
   */
  private static class SingletonHolder {
    public static final SilentXmlErrorHandler INSTANCE = new SilentXmlErrorHandler();
  }
  
  public static SilentXmlErrorHandler getInstance() {
    return SingletonHolder.INSTANCE;
  }
  
  private static class SingletonHolderWarn {
    public static final SilentXmlErrorHandler INSTANCE = new SilentXmlErrorHandler( true );
  }
  
  public static SilentXmlErrorHandler getInstanceWarn() {
    return SingletonHolderWarn.INSTANCE;
  }


  private static final Logger log = 
      LoggerFactory.getLogger(SilentXmlErrorHandler.class);

  private boolean logWarn;
  
  /**
   * Package-private, so code outside the package only gets the two shared instances.
   */
  SilentXmlErrorHandler() {
    this( false );
  }
  
  SilentXmlErrorHandler( final boolean logWarn ) {
    this.logWarn = logWarn;
  }
  
  @Override
  public void warning(SAXParseException e) throws SAXException {
    if( logWarn ) {
      log.warn( e.toString(), e );
    }
  }

  @Override
  public void error(SAXParseException e) throws SAXException {
    // Rethrowing makes the parser stop on recoverable errors too, not only on fatal ones.
    throw e;
  }

  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    throw e;
  }
}
