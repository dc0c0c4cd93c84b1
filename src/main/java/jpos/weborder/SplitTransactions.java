/*
 * Wraps a list of split transactions as the XML root and turns an XML string into that object. The
 * static factory unmarshals through a StAX reader set up to refuse DTDs and external entities.
 */
package jpos.weborder;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

@XmlRootElement(name="SplitTransactions")
@XmlAccessorType(XmlAccessType.FIELD)
public class SplitTransactions {
	/**
	 * Each repeated Transaction element becomes one list entry, in document order.
	 */
	@XmlElement(name="Transaction")
	List<SplitTransaction> splitTransactions;
	
	public List<SplitTransaction> getSplitTransactions() {
		return splitTransactions;
	}

	public void setSplitTransactions(List<SplitTransaction> transactions) {
		this.splitTransactions = transactions;
	}

	public static SplitTransactions createTransactionsFromXmlString(String trans) throws Exception {
		JAXBContext context = JAXBContext.newInstance(SplitTransactions.class);
		Unmarshaller unmarshaller = context.createUnmarshaller();
		StringReader reader = new StringReader(trans);
		// parse without DTDs or external entities
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// Unmarshalling from this stream reader, rather than from the string directly, makes the
		// factory settings above govern the parse; any failure surfaces as the thrown Exception.
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(reader);
		return (SplitTransactions)unmarshaller.unmarshal(xmlReader);
	}

}
