/*
 * Supplies StAX input, output and event factories, creating a new instance of a fixed
 * implementation class for every request. The static initializer looks the three classes up by
 * name once. If a lookup fails, the failure is logged and kept as an InstantiationException, and
 * getFactoryInstance throws a RuntimeException carrying it for any class that was not found. Input
 * factories have external-entity support switched off before they are returned. getReader and
 * getWriter build their readers and writers from these fresh factories.
 */
package nl.meltavex.library.utilities;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlEventUtil {

	private static final Logger log = LoggerFactory.getLogger(XmlEventUtil.class);

	public static final String JRE_INTERNAL_XML_INPUT_FACTORY_CLASS = "com.sun.xml.internal.stream.XMLInputFactoryImpl";
	public static final String JRE_INTERNAL_XML_OUTPUT_FACTORY_CLASS = "com.sun.xml.internal.stream.XMLOutputFactoryImpl";
	public static final String JRE_INTERNAL_XML_EVENT_FACTORY_CLASS = "com.sun.xml.internal.stream."
			+ "events.XMLEventFactoryImpl";

	/**
	 * Class handles from the static lookup; a failure stops the lookups there, so that class and
	 * those after it stay null.
	 */
	private static Class<XMLInputFactory> xin = null;
	private static Class<XMLOutputFactory> xof = null;
	private static Class<XMLEventFactory> xef = null;
	private static InstantiationException factoryError = null;

	static {
		try {
			xin = (Class<XMLInputFactory>) Class.forName(JRE_INTERNAL_XML_INPUT_FACTORY_CLASS);
			xof = (Class<XMLOutputFactory>) Class.forName(JRE_INTERNAL_XML_OUTPUT_FACTORY_CLASS);
			xef = (Class<XMLEventFactory>) Class.forName(JRE_INTERNAL_XML_EVENT_FACTORY_CLASS);
		} catch (Exception e) {
			setFactoryError(e);
		}
	}

	/**
	 * Only the first failure is kept; any other exception type is replaced by an
	 * InstantiationException holding just its text as the message.
	 */
	private static void setFactoryError(Exception e) {
		if (factoryError != null || e == null) {
			return;
		}
		log.error("Failed to find a JRE internal XML event factory.", e);
		if (e instanceof InstantiationException) {
			factoryError = (InstantiationException) e;
		} else {
			factoryError = new InstantiationException(e.toString());
		}
	}

	public static XMLInputFactory getXmlInputFactory() {
		// A new factory per call means the property set below never reaches factories handed to
		// other callers.
		XMLInputFactory factory = (XMLInputFactory) getFactoryInstance(xin);
		// Readers may not resolve external entities.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	public static XMLEventReader getReader(InputStream in) throws XMLStreamException {
		return getXmlInputFactory().createXMLEventReader(in);
	}

	public static XMLOutputFactory getXmlOutputFactory() {
		return (XMLOutputFactory) getFactoryInstance(xof);
	}

	public static XMLEventWriter getWriter(OutputStream out) throws XMLStreamException {
		return getXmlOutputFactory().createXMLEventWriter(out);
	}

	public static XMLEventWriter getWriter(OutputStream out, String encoding) throws XMLStreamException {
		return getXmlOutputFactory().createXMLEventWriter(out, encoding);
	}

	public static XMLEventFactory getXmlEventFactory() {
		return (XMLEventFactory) getFactoryInstance(xef);
	}

	/**
	 * For a missing class the stored error is thrown and then wrapped as a RuntimeException
	 * without a class name; other instantiation failures name the class in the message.
	 */
	private synchronized static Object getFactoryInstance(Class<?> factory) {
		Object instance = null;
		try {
			if (factory == null) {
				throw factoryError;
			}
			instance = factory.newInstance();
		} catch (Exception e) {
			if (e == factoryError) {
				throw new RuntimeException("Failed to create XML event factory instance.", e);
			}
			throw new RuntimeException("Failed to create XML event factory instance for " + factory.getName(), e);
		}
		return instance;
	}
}
