/*
 * Converts objects to and from XML strings with JAXB, caching one JAXBContext per class. serialise
 * marshals an object as a fragment. deserialise reads a string through a StAX reader and casts the
 * result to the requested class. Both fetch their context from getSerialiser.
 */
package jpos.voucher.vii;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

public class XmlSerialiser
{
    private static Map<Class<?>, JAXBContext> serialiserMap = new HashMap<>();

    public static String serialise(Object object) throws JAXBException
    {
        try (StringWriter writer = new StringWriter())
        {
            Marshaller marshaller = getSerialiser(object.getClass()).createMarshaller();

            // Fragment mode leaves out the XML declaration, so the output starts at the root
            // element.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);

            marshaller.marshal(object, writer);

            return writer.toString();
        } catch (IOException e)
        {
            // Closing a StringWriter does no I/O, so this checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }


    public static <T> T deserialise(Class<T> toClass, String xml) throws JAXBException
    {
        try (StringReader reader = new StringReader(xml))
        {
            // DTDs and external entities are disabled to guard against XXE
            XMLInputFactory factory = XMLInputFactory.newFactory();
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            // The cast throws ClassCastException if the document's root maps to a class other than
            // toClass.
            return toClass.cast(getSerialiser(toClass).createUnmarshaller().unmarshal(factory.createXMLStreamReader(reader)));
        } catch (XMLStreamException e)
        {
            throw new JAXBException(e);
        }
    }

    /**
     * Synchronized on the class, so the plain HashMap is read and written by one thread at a time.
     * Each context is built once per class and then reused.
     */
    private synchronized static JAXBContext getSerialiser(Class<?> forClass) throws JAXBException
    {
        JAXBContext context = serialiserMap.get(forClass);

        if (context == null)
        {
            context = JAXBContext.newInstance(forClass);
            serialiserMap.put(forClass, context);
        }

        return context;
    }
}
