package jpos.quickreceipts;

import java.text.MessageFormat;
import java.util.List;
import java.util.Vector;

import jpos.PosUtils;
import jpos.SP;

import org.jdom.Element;

/**
 * Class which encapsulates all the information for a single carton.
 *
 */
public class Carton {

    /**
     * Fields start as empty strings, not null, so getters and the equals checks below never see
     * null on a carton built here.
     */
    private String barcode = "";
    private String hiddenBarcode = ""; // this is barcode that is transmitted in UI and not shown
    private String transIdx = "";
    private String transType = "";
    private String transNumber = "";
    private String transDescription = "";
    private String deliveryNumber = "";
    private String supplierIdx = "";
    private String supplierName = "";
    private String fromWarehouseIdx = "";
    private String fromWarehouseName = "";
    private String carrierIdx = "";
    private int cartonNumber = 0;
    private int totalNumberCartons = 0;

    private Vector<CartonContent> contents = new Vector<CartonContent>();

    /**
     * Gets the barcode of the carton.
     *
     * @return The barcode.
     */
    protected String getBarcode() {
        return barcode;
    }

    /**
     * Sets the barcode of the carton.
     *
     * @param barcode The barcode.
     */
    protected void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Gets the transaction idx this carton is involved in.
     *
     * @return The transaction idx.
     */
    protected String getTransIdx() {
        return transIdx;
    }

    /**
     * Gets the hidden barcode of the carton.
     *
     * @return The hidden barcode.
     */
    protected String getHiddenBarcode() {
        return hiddenBarcode;
    }

    /**
     * Sets the hidden barcode of the carton.
     *
     * @param barcode The hidden barcode.
     */
    protected void setHiddenBarcode(String barcode) {
        this.hiddenBarcode = barcode;
    }
    
    /**
     * Gets the transaction type this carton is involved in (PO/WT).
     *
     * @return The transaction type.
     */
    protected String getTransType() {
        return transType;
    }

    /**
     * Gets the transaction number as shown to the user. 
     *
     * @return The transaction number.
     */
    protected String getTransNumber() {
        return transNumber;
    }

    /**
     * Gets the transaction description.
     *
     * @return The transaction description.
     */
    protected String getTransDescription() {
        return transDescription;
    }

    /**
     * Gets the delivery number.
     *
     * @return The delivery number.
     */
    protected String getDeliveryNumber() {
        return deliveryNumber;
    }

    /**
     * Gets the warehouse that sent this carton.
     *
     * @return The warehouse that sent this carton.
     */
    protected String getFromWarehouseIdx() {
        return fromWarehouseIdx;
    }

    /**
     * Gets the supplier idx that sent this carton.
     *
     * @return The supplier idx that sent this carton.
     */
    protected String getSupplierIdx() {
        return supplierIdx;
    }

    /**
     * Gets the name of the supplier or warehouse that sent this carton.
     *
     * @return The name of the supplier or warehouse that sent this carton.
     */
    protected String getFromName() {
        // Any type other than "PO", including an empty one, is treated as a warehouse transfer.
        if(transType.equals("PO")) {
            return supplierName;
        }
        else {
            return fromWarehouseName;
        }
    }

    /**
     * Gets the carrier that transported this carton.
     *
     * @return The carrier that transported this carton.
     */
    protected String getCarrierIdx() {
        return carrierIdx;
    }

    /**
     * Sets the carton number of this carton.
     *
     * @param cartonNumber The carton number.
     */
    protected void setCartonNumber(int cartonNumber) {
        this.cartonNumber = cartonNumber;
    }

    /**
     * Gets the carton number of this carton.
     *
     * @return The carton number.
     */
    protected int getCartonNumber() {
        return cartonNumber;
    }

    /**
     * Gets the total number of cartons in the delivery.
     *
     * @return The total number of cartons in the delivery.
     */
    protected int getTotalNumberCartons() {
        return totalNumberCartons;
    }

    /**
     * Gets the contents of this carton.
     *
     * @return The contents of this carton.
     */
    protected Vector<CartonContent> getContents() {
        return contents;
    }


    /**
     * Gets the total quantity in this carton.
     *
     * @return The total quantity in this carton.
     */
    protected double getTotalQty() {
        double qty = 0.0;

        for (int i = 0; i < contents.size(); i++) {
            qty += contents.elementAt(i).getStyleLine().getReqQty();
        }

        return qty;
    }

    /**
     * Creates a carton from the carton XML.
     *
     * @param carton The XML of the carton.
     *
     * @return A Carton object or null if the XML could not be read.
     */
    protected static Carton createCartonFromXml(Element carton) throws CartonException {
        try {
            if (carton != null && carton.getChild("skus") != null) {
                Carton c = new Carton();
                c.barcode = carton.getAttribute("barcode").getValue();
                // The hidden barcode starts equal to the visible one and can then be changed on
                // its own through its setter.
                c.hiddenBarcode = carton.getAttribute("barcode").getValue();
                c.transIdx = carton.getAttribute("trans_idx").getValue();
                c.transType = carton.getAttribute("trans_type").getValue();
                c.transNumber = carton.getAttribute("trans_number").getValue();
                c.deliveryNumber = carton.getAttribute("delivery").getValue();

                // Only "PO" reads from_idx and from_name as a supplier. Every other type reads
                // them as the sending warehouse. The description then takes the transaction
                // number, e.g. "Purchase_Order_x" formatted with "1234".
                if(c.transType.equals("PO")) {
                    c.supplierIdx = carton.getAttribute("from_idx").getValue();
                    c.supplierName = carton.getAttribute("from_name").getValue();
                    
                    c.transDescription = MessageFormat.format(SP.getRS("Purchase_Order_x"), c.transNumber);
                }
                else {
                    c.fromWarehouseIdx = carton.getAttribute("from_idx").getValue();
                    c.fromWarehouseName = carton.getAttribute("from_name").getValue();
                    
                    c.transDescription = MessageFormat.format(SP.getRS("Warehouse_Transfer_x"), c.transNumber);
                }
                // carrier_idx and cartons are read for both types, so their absence returns null
                // through the catch below.
                c.carrierIdx = carton.getAttribute("carrier_idx").getValue();
                c.totalNumberCartons = PosUtils.intVal(carton.getAttribute("cartons").getValue());

                List skus = carton.getChild("skus").getChildren();

                for (int i = 0; i < skus.size(); i++) {
                    Element sku = (Element) skus.get(i);
                    // One CartonContent per sku. An invalid style throws out of the loop and
                    // rejects the whole carton.
                    c.getContents().add(new CartonContent(sku.getAttribute("skuidx").getValue(), sku.getAttribute("qty").getDoubleValue()));
                }

                return c;
            }
            else {
                throw new CartonException("Error", SP.getRS("barcode_missing"));
            }
        } catch(CartonException e) {
            throw e;
        } catch (Exception e) {
            PosUtils.logError(e);
            return null;
        }
    }
 }
