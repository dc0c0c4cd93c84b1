/*
 * Connects the POS line table to one shared JRetailPromotions discount engine, which is created
 * lazily. processTransaction first clears the current discounts from the table. It then writes the
 * new StyleLine and DiscLine rows to an XML dataset, tagging each with its 1-based table position,
 * and gives that dataset to the engine. It reads the DEFAULT elements of the reply back as
 * DetailRecords and merges them into the table in order: SKU records update or split lines, and
 * the other record types put discounts on the most recent SKU line. The engine lives in a static
 * field, so every caller in the process shares it.
 */
package jpos.Promotions;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Vector;

import jpos.DiscLine;
import jpos.DlgMessage;
import jpos.MultiLineDisc;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StyleLine;
import jpos.StyleTable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PromotionUtils {

    /**
     * Row type codes 0 to 4, compared with the row type parsed from each engine record in
     * mergeStyleTableWithDetailRecords and getMessageCode.
     */
    public static final int SKU_ROW = 0;
    public static final int DISCOUNT_ROW = SKU_ROW + 1;
    public static final int PROMO_ROW = SKU_ROW + 2;
    public static final int LOYALTY_ROW = SKU_ROW + 3;
    public static final int COUPON_ROW = SKU_ROW + 4;

    /**
     * The shared engine. getEngine creates it on first use, and checkPromotionVersion replaces it
     * when the versions differ.
     */
    private static JRetailPromotions retailPromotions = null;

    /**
     * Makes sure the engine exists, then sends it an empty dataset so it is initialised before the
     * first real transaction.
     */
    public static void preInitialiseDiscountEngine() {

        //create and get the instance
        getEngine();

        //we have to decide how we handle this second call as we may already have sent an empty dataset
        resetDiscountEngine();

    }

    // gets the discount engine instance
    private static JRetailPromotions getEngine() {
        // Only the first call builds the engine; later calls return the same instance.
        if (retailPromotions == null) {
            retailPromotions = new JRetailPromotions();
        }

        return retailPromotions;
    }

    /**
     * Reads the field directly, so getEngine or preInitialiseDiscountEngine must have run first;
     * when promotionsVersionsMatch reports false, a new engine replaces the old one.
     */
    public static void checkPromotionVersion() {
        if (!retailPromotions.promotionsVersionsMatch()) {
            retailPromotions = null;
            retailPromotions = new JRetailPromotions();
        }
    }

    /**
     * Runs one discount pass on the table in place. The order matters: discounts are cleared
     * before the XML is built, so the table positions given to the engine are the same ones the
     * merge snapshots afterwards. perIdx, enablePromotions and extraProperties go to the engine
     * unchanged. Any exception is logged and shown in a dialog, and the table is left as far as
     * the steps got.
     */
    public static void processTransaction(StyleTable tblStyles, String perIdx, boolean enablePromotions, HashMap<String, String> extraProperties) {

        try {

            //remove current discounts from table (sku and non discount lines)
            tblStyles.cleanTableForDiscountEngine();

            //get dataset string to send
            String dataset = styleTableToXML(tblStyles.model.getData());

            //send dataset off to discount engine and get back the results
            dataset = getEngine().ProcessTransactionsFromXmlDataSet(dataset, perIdx, enablePromotions, extraProperties);

            //read the dataset into useable data elements
            Vector<DetailRecord> detailRecords = datasetToDetailRecords(dataset);

            //re-merge the detail records with the Swing tblStyle table
            mergeStyleTableWithDetailRecords(tblStyles, detailRecords);

        } catch (Exception ex) {
            PosUtils.logError(ex);
            DlgMessage.showMessage(null, ex.getMessage());
        }

    }

    /**
     * Sends a freshly made empty dataset with an empty perIdx, promotions disabled and no extra
     * properties, and ignores the dataset the engine returns; any failure is logged and shown in a
     * dialog.
     */
    public static void resetDiscountEngine(){
        try {

            //create a default empty dataset
            Document doc = DataSetHelper.createNewDataset();

            String dataset = DataSetHelper.getXmlStringFromXmlDocument(doc);

            //send the empty dataset off to engine to initialise itself
            getEngine().ProcessTransactionsFromXmlDataSet(dataset, "", false, null);

        } catch (Exception ex) {
            PosUtils.logError(ex);
            DlgMessage.showMessage(null, ex.getMessage());
        }
    }

    /**
     * Serialises only those StyleLine or DiscLine rows whose isNew is true, each tagged with its
     * 1-based table position, and skips any record DetailRecord reports as invalid. Rows that are
     * not new keep their place in the numbering, so a new line at index 4 still gets item ID 5.
     * Any exception is logged, and the empty initial value is returned.
     */
    public static String styleTableToXML(Vector<Object> data) {
        String xmlResult = "";
        try {
            Document doc = DataSetHelper.createNewDataset();

            Node parent = doc.getDocumentElement();

            DetailRecord detailRecord;

            //get data from table
            for (int i = 0; i < data.size(); i++) {

                // Because && binds tighter than ||, this reads as (new StyleLine) or (new
                // DiscLine).
                if ((data.elementAt(i) instanceof StyleLine && ((StyleLine) data.elementAt(i)).isNew())
                        || data.elementAt(i) instanceof DiscLine
                                && ((DiscLine) data.elementAt(i)).isNew()) {

                    // The merge later subtracts one from this i + 1 item ID to find the same row
                    // object in its snapshot.
                    detailRecord = new DetailRecord(data.elementAt(i), i + 1);

                    if (detailRecord.isValid()) {
                        detailRecord.addRecordToNode(parent);
                    }
                }
            }

            xmlResult = DataSetHelper.getXmlStringFromXmlDocument(doc);

        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        return xmlResult;

    }

    /**
     * Turns every DEFAULT element into a DetailRecord in document order, which the merge depends
     * on. A parse failure is logged and returns the records built so far, which is none if the
     * document itself cannot be read.
     */
    public static Vector<DetailRecord> datasetToDetailRecords(String xml) {
        Vector<DetailRecord> vRecords = new Vector<>();
        try {
            Document doc = DataSetHelper.getDatasetFromXml(xml);

            NodeList defaultNodes = doc.getElementsByTagName("DEFAULT");

            for (int i = 0; i < defaultNodes.getLength(); i++) {
                vRecords.add(new DetailRecord(defaultNodes.item(i)));
            }

        } catch (Exception ex) {
            PosUtils.logError(ex);
        }
        return vRecords;
    }

    /**
     * Applies the engine records in order and keeps lastSkuID as the 1-based position, in
     * originalIndexes, of the SKU line that later discount-type records attach to. Each
     * discount-type record looks up that line's current table row with indexOf, because split
     * lines inserted earlier may have shifted it.
     */
    private static void mergeStyleTableWithDetailRecords(StyleTable tblStyles, Vector<DetailRecord> detailRecords) {

        int lastSkuID;

        //create a copy of the pos data used when creating the xml passed onto discount engine
        Vector<Object> originalIndexes = new Vector<>();

        //add each row
        for (int i = 0; i < tblStyles.model.getData().size(); i++) {
            // The row objects are snapshotted before any insertion, so item IDs from
            // styleTableToXML keep pointing at the right objects while split lines are added to
            // the live table.
            originalIndexes.add(tblStyles.model.getData().elementAt(i));
        }

        int row = 0;
        // 0 means no SKU record has been seen yet.
        lastSkuID = 0;

        for (int i = 0; i < detailRecords.size(); i++) {

            // A missing attached promotion index counts as 0.
            long attachedPromoidx = detailRecords.elementAt(i).getAttachedProidx() != null ? PosUtils.longVal(detailRecords.elementAt(i).getAttachedProidx()) : 0;

            // Records with no row type are skipped, and row types outside 0 to 4 match no case and
            // change nothing.
            if (detailRecords.elementAt(i).getRowType() != null) {

                int rowType = PosUtils.intVal(detailRecords.elementAt(i).getRowType());

                switch (rowType) {
                    case PromotionUtils.SKU_ROW:

                        // A positive item ID points back to the snapshot; for example, ID 3 sets
                        // the quantity and attached promotion of originalIndexes element 2 and
                        // makes it the current SKU line.
                        if (PosUtils.intVal(detailRecords.elementAt(i).getItemID()) > 0) {

                            lastSkuID = PosUtils.intVal(detailRecords.elementAt(i).getItemID());

                            ((StyleLine) originalIndexes.elementAt(lastSkuID - 1)).setQty(PosUtils.doubleValInternal(detailRecords.elementAt(i).getQuantity()));
                            ((StyleLine) originalIndexes.elementAt(lastSkuID - 1)).setAttachedPromoIdx(attachedPromoidx);

                        } else if (PosUtils.intVal(detailRecords.elementAt(i).getItemID()) == 0) {

                            // Item ID 0 on a SKU record asks for a split. A new line with the
                            // current SKU line's SKU and price gets the record's quantity, and its
                            // original quantity is 0. The current line may itself be an earlier
                            // split.
                            StyleLine originalStyleLine = ((StyleLine) originalIndexes.elementAt(lastSkuID - 1));

                            long skuidx = originalStyleLine.getSkuidx();

                            double quantity = PosUtils.doubleValInternal(detailRecords.elementAt(i).getQuantity());

                            StyleLine newLine = new StyleLine(skuidx, quantity, SP.sParams);

                            // quantity has been passed by discount engine, set original quantity on split
                            // line to zero
                            newLine.setOrigQty(0);
                            // set same price as original line
                            newLine.setPrice(originalStyleLine.getPrice());
                            newLine.setSplitFromStyleLine(originalStyleLine);
                            newLine.setAttachedPromoIdx(attachedPromoidx);

                            // reduce quantities of original line

                            // keep no more packed than on original line
                            double origQty = originalStyleLine.getQty();
                            double origPacked = originalStyleLine.getPackedQty();
                            double origPickup = originalStyleLine.getPickUpQty();

                            // Packed quantity above the source line's quantity moves to the split:
                            // quantity 2 with 5 packed keeps 2 and gives 3 to the new line. Only
                            // inside this branch, pick-up above the outstanding packed quantity
                            // moves to the split in the same way.
                            if (origPacked > origQty) {
                                double pack = origQty;

                                originalStyleLine.setPackedQty(pack);
                                double remainder = origPacked - pack;

                                newLine.setPackedQty(remainder);

                            // keep no more to pickup than on original line
                            double origOutstandingPacked = originalStyleLine.getOutstandingPackedQty();
                            if (origPickup > origOutstandingPacked) {
                                double pickup = origOutstandingPacked;
                                originalStyleLine.setPickUpQty(pickup);
                                remainder = origPickup - pickup;
                                newLine.setPickUpQty(remainder);
                            }
                            }
                            // An invalid split is dropped, and the table and lastSkuID are left as
                            // they were.
                            if (newLine.isValid()) {

                                // get position to insert new row
                                row = tblStyles.model.getData().indexOf(originalIndexes.elementAt(lastSkuID - 1)) + 1;

                                // Steps past rows that are not StyleLine, so the split goes just
                                // before the next StyleLine or at the end. For example, a source
                                // at row 4 followed by non-StyleLine rows 5 and 6 gives row 7.
                                while (row < tblStyles.model.getData().size() && (!(tblStyles.model.getData().elementAt(row) instanceof StyleLine))) {
                                    row++;
                                }

                                if (row > -1) {
                                    // insert new line before the next SKU row following the last known SKU row
                                    tblStyles.model.getData().add(row, newLine);
                                } else {
                                    // append new line
                                    tblStyles.model.getData().add(newLine);
                                    row = tblStyles.model.getData().size() - 1;
                                }

                                if (row > -1) {
                                    // notify table of newly added row
                                    tblStyles.model.fireTableRowsInserted(row, row);
                                }

                                // track new line in originalIndexes
                                originalIndexes.add(newLine);
                                // The new line is the last element of originalIndexes, so the
                                // following records attach to it.
                                lastSkuID = originalIndexes.size();
                            }
                        }
                        break;
                    case PromotionUtils.DISCOUNT_ROW:
                        // Only discount records with item ID 0 are applied. The record's idx is
                        // the discount index, and the percentage is multiplied by 100, so 0.15 is
                        // passed as 15.
                        if (PosUtils.intVal(detailRecords.elementAt(i).getItemID()) == 0) {
                            long discountIdx = PosUtils.longVal(detailRecords.elementAt(i).getIdx());

                            row = tblStyles.model.getData().indexOf(originalIndexes.elementAt(lastSkuID - 1));

                            tblStyles.setDisc(discountIdx, PosUtils.doubleValInternal(detailRecords.elementAt(i).getPercentage()) * 100, row, true, false, -1, 0, getMessageCode(DISCOUNT_ROW, PosUtils.intVal(detailRecords.elementAt(i).getRowState())));

                        }
                        break;

                    // Loyalty records apply whatever their item ID. This call differs from the
                    // plain discount call only in passing true as the fifth argument, and the
                    // record's row state picks the message code.
                    case PromotionUtils.LOYALTY_ROW:
                        row = tblStyles.model.getData().indexOf(originalIndexes.elementAt(lastSkuID - 1));

                        long discountIdx = PosUtils.longVal(detailRecords.elementAt(i).getIdx());

                        tblStyles.setDisc(discountIdx, PosUtils.doubleValInternal(detailRecords.elementAt(i).getPercentage()) * 100, row, true, true, -1, 0, getMessageCode(LOYALTY_ROW, PosUtils.intVal(detailRecords.elementAt(i).getRowState())));
                        break;
                    // Promotion records always use discount index 720 and pass the record's idx in
                    // the promotion index position.
                    case PromotionUtils.PROMO_ROW:
                        row = tblStyles.model.getData().indexOf(originalIndexes.elementAt(lastSkuID - 1));

                        long promoIdx = PosUtils.longVal(detailRecords.elementAt(i).getIdx());

                        tblStyles.setDisc(720, PosUtils.doubleValInternal(detailRecords.elementAt(i).getPercentage()) * 100, row, true, false, -1, promoIdx, getMessageCode(PROMO_ROW, PosUtils.intVal(detailRecords.elementAt(i).getRowState())));
                        break;
                    // Coupon records likewise use fixed discount index 849, with the record's idx
                    // in the promotion index position.
                    case PromotionUtils.COUPON_ROW:
                        row = tblStyles.model.getData().indexOf(originalIndexes.elementAt(lastSkuID - 1));

                        long couponproidx = PosUtils.longVal(detailRecords.elementAt(i).getIdx());

                        tblStyles.setDisc(849, PosUtils.doubleValInternal(detailRecords.elementAt(i).getPercentage()) * 100, row, true, false, -1, couponproidx, getMessageCode(COUPON_ROW, PosUtils.intVal(detailRecords.elementAt(i).getRowState())));
                        break;
                }

            }
        }
    }

    /**
     * Only loyalty rows can give a code other than NORMAL, with states 1 to 5 each mapped to one
     * code; state 0 or an unknown state gives NORMAL. For example, (LOYALTY_ROW, 4) gives
     * OTHER_DISCOUNTS_BETTER_THAN_LOYALTY, and (PROMO_ROW, 4) gives NORMAL.
     */
    public static MultiLineDisc.MessageCode getMessageCode(int rowType, int rowState) {

        MultiLineDisc.MessageCode messageCode = MultiLineDisc.MessageCode.NORMAL;
        switch (rowType) {
            case LOYALTY_ROW:
                switch (rowState) {
                    case 0:
                        messageCode = MultiLineDisc.MessageCode.NORMAL;
                        break;
                    case 1:
                        messageCode = MultiLineDisc.MessageCode.BASED_ON_ORIG_PRICE;
                        break;
                    case 2:
                        messageCode = MultiLineDisc.MessageCode.TOTAL_ALREADY_ZERO;
                        break;
                    case 3:
                        messageCode = MultiLineDisc.MessageCode.NO_FURTHER_DISCOUNTS;
                        break;
                    case 4:
                        messageCode = MultiLineDisc.MessageCode.OTHER_DISCOUNTS_BETTER_THAN_LOYALTY;
                        break;
                    case 5:
                        messageCode = MultiLineDisc.MessageCode.MINIMUM_PURCHASE_NOT_REACHED;
                        break;
                    default:
                        messageCode = MultiLineDisc.MessageCode.NORMAL;
                        break;
                }
                break;
            default:
                messageCode = MultiLineDisc.MessageCode.NORMAL;
                break;
        }
        return messageCode;
    }

    /**
     * Index 0 returns an empty string without running a query. Otherwise only the first row's NAME
     * is read, and no row, a NULL name or a logged exception all give an empty string;
     * try-with-resources closes the query.
     */
    public static String getPromoName(long promoIdx, Connection conn) {
        if (promoIdx == 0) {
            return "";
        }

        String promoName = "";

        try {
            try (SqlQuery sql = new SqlQuery(conn, "SELECT NAME FROM PROMO WHERE PROIDX = " + promoIdx)) {
                if (sql.next()) {
                    promoName = sql.getString(1);

                    // treat a NULL name as empty
                    if (promoName == null) {
                        promoName = "";
                    }
                }
            }
        } catch (Exception ex) {
            PosUtils.logError(ex);
        }

        return promoName;
    }

}
