/*
 * JAXB-mapped model of one shipped carton: header details, the lines it should contain, and SSCC
 * lists for the other cartons in its ASN. Scanning feeds setReceivedQty, which spreads a received
 * quantity over the lines for a barcode. getOvers, getUnders and hasUnexpectedItem then compare
 * received against expected quantities line by line. getTransactions and the getTran methods
 * summarise which stock transactions the lines belong to. createCartonFromXmlString and serialise
 * convert between this object and its XML text.
 */
package jpos.stockreceipt;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "Carton")
@XmlAccessorType(XmlAccessType.FIELD)
public class Carton {
    @XmlElement (name = "SSCC")
    String sscc;
    @XmlElement (name = "From")
    String from;
    @XmlElement (name = "FromIdx")
    long fromIdx;
    @XmlElement (name = "ConNote")
    String conNote;
    @XmlElement(name = "DelIns")
    String delIns;
    @XmlElement (name = "ShipDate")
    @XmlJavaTypeAdapter (DateOnlyXmlAdapter.class)
    Date shipDate;
    @XmlElement(name = "EstimatedArrivalDate")
    @XmlJavaTypeAdapter (DateOnlyXmlAdapter.class)
    Date estimatedArrivalDate;
    @XmlElement (name = "Carrier")
    String carrier;
    /**
     * Serialised as an Items element that wraps one CartonItem element per line; getItems creates
     * the list on first call when it is null.
     */
    @XmlElementWrapper(name = "Items")
    @XmlElement (name = "CartonItem")
    List<CartonItem> items;

    /**
     * Both SSCC lists use the same element name inside different wrappers, so the wrapper decides
     * which list each value lands in.
     */
    @XmlElementWrapper(name="CartonsInASN")
    @XmlElement(name="sscc")
    List<String> cartonsInASN;

    @XmlElementWrapper(name="CartonsReceivedInASN")
    @XmlElement(name="sscc")
    List<String> cartonsReceivedInASN;

    /**
     * Lazily creates an empty list, so callers can add to the returned list directly; the stored
     * list itself is returned.
     */
    public List<String> getCartonsInASN() {
        if(cartonsInASN == null) {
            cartonsInASN = new ArrayList<String>();
        }
        return cartonsInASN;
    }

    public void setCartonsInASN(List<String> cartonsInASN) {
        this.cartonsInASN = cartonsInASN;
    }

    public List<String> getCartonsReceivedInASN() {
        if(cartonsReceivedInASN == null) {
            cartonsReceivedInASN  = new ArrayList<String>();
        }
        return cartonsReceivedInASN;
    }

    public void setCartonsReceivedInASN(List<String> cartonsReceivedInASN) {
        this.cartonsReceivedInASN  = cartonsReceivedInASN;
    }

    public String GetSscc() {
        return sscc;
    }
    public void setSscc(String sscc) {
        this.sscc = sscc;
    }

    public List<CartonItem> getItems() {
        if(items == null) {
            items = new ArrayList<CartonItem>();
        }
        return items;
    }
    public void setItems(List<CartonItem> items) {
        this.items = items;
    }

    public String GetFrom() {
        return from;
    }
    public void setFrom(String from) {
        this.from = from;
    }
    public long getFromIdx() {
        return  fromIdx;
    }
    public void setFromIdx(long fromIdx) {
        this.fromIdx = fromIdx;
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
    public Date GetEstimatedArrivalDate() {
        return  estimatedArrivalDate;
    }
    public void setEstimatedArrivalDate(Date estimatedArrivalDate) {
        this.estimatedArrivalDate = estimatedArrivalDate;
    }

    public String getDelIns() {
        return delIns;
    }
    public void setDelIns(String delIns) {
        this.delIns = delIns;
    }

    /**
     * Spreads qty over every line with this barcode, in list order. Each line takes up to its
     * expected qty, and whatever is left goes onto the last matching line. Values are overwritten,
     * not added to. Example: lines expecting 5 and 3 with qty 10 get 5 and 3, with 2 left, so the
     * second line ends at 5. With qty 4 they get 4 and 0. If no line matches, a new line expecting
     * 0 is appended.
     */
    public void setReceivedQty(String barcode, long skuIdx, double qty) throws  IllegalArgumentException {
        if(qty < 0)
            throw new IllegalArgumentException("Received qty cannot be less than 0");

        double left = qty;
        CartonItem lastItem = null;
        for(CartonItem item : items) {
            if(item.barcode.equals(barcode))
            {
                item.currReceivedQty = Math.min(item.qty, left);
                // Keeps left from going below zero; once it reaches zero, later matching lines get
                // 0.
                left = left - item.currReceivedQty < 0 ? 0 : left - item.currReceivedQty;
                lastItem = item;
            }
        }

        if(left > 0) {
            if(lastItem != null) {
                lastItem.currReceivedQty += left;
            }
            else {
                lastItem = new CartonItem();
                lastItem.skuidx = skuIdx;
                lastItem.barcode = barcode;
                lastItem.currReceivedQty = left;
                lastItem.qty = 0;
                // The new line takes its transaction details from the first existing line, so
                // getTransactions groups it with that transaction.
                lastItem.tranIdx = items.get(0).tranIdx;
                lastItem.tranNumber = items.get(0).tranNumber;
                lastItem.tranType = items.get(0).tranType;
                items.add(lastItem);
            }
        }
    }

    /**
     * Sums expected quantities only, not received ones.
     */
    public double getTotalQty() {
        double total = 0;
        for(CartonItem item : items) {
            total += item.qty;
        }
        return total;
    }

    /**
     * Returns the first line's tranType, or an empty string when there are no lines.
     */
    public String getTranType() {
        for(CartonItem item : items) {
            return item.tranType;
        }
        return "";
    }

    /**
     * Distinct transaction numbers joined with commas. HashSet iteration order is unspecified, so
     * the order within the string can vary.
     */
    public String getTranNum() {
        Set<String> tranNums = new HashSet<String>();

        for(CartonItem item : items) {
            tranNums.add(item.tranNumber);
        }

        return String.join(",", tranNums);
    }

    /**
     * Same as getTranNum, but uses tranIdx values rendered as text.
     */
    public String getTranIdx() {
        Set<String> tranIdxs = new HashSet<String>();

        for(CartonItem item : items) {
            tranIdxs.add(String.valueOf(item.tranIdx));
        }

        return String.join(",", tranIdxs);
    }

    /**
     * One StockTransaction per distinct tranIdx, in order of first appearance, each given this
     * carton's from and fromIdx.
     */
    public List<StockTransaction> getTransactions() {
        List<StockTransaction> trans = new ArrayList<StockTransaction>();
        HashSet<Long> tranIdxs = new HashSet<Long>();

        for(CartonItem item : items) {
            if(!tranIdxs.contains(item.tranIdx)) {
                StockTransaction tran = new StockTransaction();
                tran.tranIdx = item.tranIdx;
                tran.tranNum = item.tranNumber;
                tran.tranType = item.tranType;
                tran.from = from;
                tran.fromIdx = fromIdx;
                trans.add(tran);
                tranIdxs.add(item.tranIdx);
            }
        }

        return trans;
    }

    /**
     * True when any line received more than it expected in the current count, such as a line added
     * by setReceivedQty with expected qty 0. prevReceivedQty is not considered here.
     */
    public boolean hasUnexpectedItem() {
        for(CartonItem item : items) {
            if(item.currReceivedQty > item.qty)
                return true;
        }

        return false;
    }


    /**
     * Builds a new JAXBContext on every call and unmarshals the whole string; malformed XML
     * surfaces as a thrown exception.
     */
    public static Carton createCartonFromXmlString(String carton) throws Exception{
        //load carton from xml
        JAXBContext context = JAXBContext.newInstance(Carton.class);
        Unmarshaller unmarshaller = context.createUnmarshaller();
        StringReader reader = new StringReader(carton);
        return (Carton)unmarshaller.unmarshal(reader);
    }

    public static String serialise(Carton carton) throws Exception{
        StringWriter sw = new StringWriter();

        JAXBContext context = JAXBContext.newInstance(Carton.class);
        Marshaller marshaller = context.createMarshaller();
        // Sets the encoding named in the XML declaration; the result is still returned as a Java
        // string.
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.marshal(carton, sw);

        return sw.toString();
    }

    /**
     * Sums, line by line, how far previous plus current received exceeds expected. An under on one
     * line does not offset an over on another. Example: expected 10, previously 4 and now 8 adds
     * 2.
     */
    public double getOvers() {
        double overs = 0;
        for(CartonItem ci : items)
        {
            if(ci.getQty() < ci.getCurrReceivedQty() + ci.getPrevReceivedQty())
            {
                overs += ci.getCurrReceivedQty() + ci.getPrevReceivedQty() - ci.getQty();
            }
        }
        return overs;
    }

    /**
     * Mirrors getOvers for shortfalls. Example: expected 10, previously 3 and now 4 adds 3.
     */
    public double getUnders() {
        double unders = 0;
        for(CartonItem ci : items)
        {
            if(ci.getQty() > ci.getCurrReceivedQty() + ci.getPrevReceivedQty())
            {
                unders += ci.getQty() - (ci.getCurrReceivedQty() + ci.getPrevReceivedQty());
            }
        }
        return unders;
    }
}
