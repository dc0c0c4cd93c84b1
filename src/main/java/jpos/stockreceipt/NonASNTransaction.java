/*
 * JAXB-mapped stock transaction received without an advance shipping notice, holding shipping
 * details and a list of TransactionItem lines. setReceivedQty records scanned counts per barcode
 * and adds a line for items that were not expected. getOvers and getUnders compare received with
 * expected quantities line by line. createTransactionFromXmlString and serialise convert to and
 * from XML.
 */
package jpos.stockreceipt;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "NonASNTransaction")
@XmlAccessorType(XmlAccessType.FIELD)
public class NonASNTransaction extends StockTransaction {
    @XmlElement (name = "ConNote")
    String conNote;
    @XmlElement(name= "DelIns")
    String delIns;
    @XmlElement (name = "ShipDate")
    @XmlJavaTypeAdapter(DateOnlyXmlAdapter.class)
    Date shipDate;
    /**
     * Unlike ShipDate, this field has no date-only adapter, so its time of day is kept in the XML.
     */
    @XmlElement (name = "LastReceivedTime")
    Date lastReceivedTime;
    @XmlElement (name = "Carrier")
    String carrier;
    @XmlElementWrapper(name = "Items")
    @XmlElement (name = "TransactionItem")
    List<TransactionItem> items;

    public List<TransactionItem> getItems() {
        if(items == null) {
            items = new ArrayList<TransactionItem>();
        }
        return items;
    }

    public void setItems(List<TransactionItem> items) {
        this.items = items;
    }

    public String GetConNote() {
        return conNote;
    }
    public void setConNote(String conNote) {
        this.conNote = conNote;
    }
    public Date GetShipDate() {
        return shipDate;
    }
    public void setShipDate(Date shipDate) {
        this.shipDate = shipDate;
    }
    public Date getLastReceivedTime() {
        return lastReceivedTime;
    }
    public void setLastReceivedTime(Date lastReceivedTime) {
        this.lastReceivedTime = lastReceivedTime;
    }

    public double getTotalQty() {
        double total = 0;
        for(TransactionItem item : items) {
            total += item.qty;
        }
        return total;
    }

    public String getDelIns() {
        return delIns;
    }

    public void setDelIns(String delIns) {
        this.delIns = delIns;
    }

    /**
     * Replaces, rather than adds to, currReceivedQty on the first line with this barcode, then
     * stops, so any later line with the same barcode is left untouched. Unlike
     * Carton.setReceivedQty, nothing is spread across lines.
     */
    public void setReceivedQty(String barcode, long skuIdx, double qty) {
        for(TransactionItem item : getItems()) {
            if(item.barcode.equals(barcode))
            {
                item.currReceivedQty = qty;
                return;
            }
        }
        //If code reaches here, it means the barcode was not in the list previously
        //Add a new item to this list
        TransactionItem item = new TransactionItem();
        item.skuidx = skuIdx;
        item.barcode = barcode;
        item.currReceivedQty = qty;
        item.qty = 0;
        item.prevReceivedQty = 0;
        items.add(item);
    }

    /**
     * Builds a new JAXBContext on each call; the result is cast to NonASNTransaction, so the XML
     * must hold that root element.
     */
    public static NonASNTransaction createTransactionFromXmlString(String tran) throws Exception{
        //load transaction from xml
        JAXBContext context = JAXBContext.newInstance(NonASNTransaction.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        StringReader reader = new StringReader(tran);
        return (NonASNTransaction)unmarshaller.unmarshal(reader);
    }

    public static String serialise(NonASNTransaction tran) throws Exception{
        StringWriter sw = new StringWriter();
        JAXBContext context = JAXBContext.newInstance(NonASNTransaction.class);
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(tran, sw);

        return sw.toString();
    }

    /**
     * Only lines with a positive current count are included, unlike Carton.getOvers. Expected 5,
     * previously 7 and now 0 adds nothing here but would add 2 there. Expected 5, previously 2 and
     * now 6 adds 3.
     */
    public double getOvers() {
        double overs = 0;
        for(TransactionItem ti : items)
        {
            if(ti.getCurrReceivedQty() > 0 && ti.getQty() < ti.getCurrReceivedQty() + ti.getPrevReceivedQty())
            {
                overs += ti.getCurrReceivedQty() + ti.getPrevReceivedQty() - ti.getQty();
            }
        }
        return overs;
    }

    /**
     * Includes every line whatever its current count. Example: expected 8, previously 2 and now 1
     * adds 5.
     */
    public double getUnders() {
        double unders = 0;
        for(TransactionItem ti : items)
        {
            if(ti.getQty() > ti.getCurrReceivedQty() + ti.getPrevReceivedQty())
            {
                unders += ti.getQty() - (ti.getCurrReceivedQty() + ti.getPrevReceivedQty());
            }
        }
        return unders;
    }
}
