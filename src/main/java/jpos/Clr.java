/*
 * Holds one colour of a Style as a row of Skus indexed by size column, kept aligned with the
 * style's shared sizes and sizeSeqs lists. addSku places each Sku by its size sequence, inserting
 * a new size column into the style and shifting sibling colours when needed. It records the column
 * in two maps, one keyed by Sku idx and one by apn, so a lookup by either key returns the Sku at
 * that column.
 */
package jpos;

import java.util.Hashtable;
import java.util.Vector;

public class Clr
{
    Style style;
    long idx;
    String code;
    String name;
    boolean descripChanged = false;

    /**
     * A size that has no Sku in this colour holds null in its slot.
     */
    private Vector<Sku> skus = new Vector<Sku>(30);
    private Hashtable<Long, Integer> skuMap = new Hashtable<Long, Integer>(30);
    private Hashtable<String, Integer> apnMap = new Hashtable<String, Integer>(30);

    public Clr(Style style, long clrIdx, String clrCode, String clrName) {
        this.style = style;
        this.idx = clrIdx;
        this.code = clrCode;
        this.name = clrName;
    }

    public void addSku(Sku sku, String sizeVal) {
        int cnt;

        // Scans the sequences from the end: a smaller value puts the Sku just after it, and an
        // equal value means the column already exists. With sizeSeqs [1,2,4], a sequence of 3
        // gives new column 2, and 2 gives existing column 1. A sequence of 0.5 runs off the start
        // to -1, which is reset to 0 below.
        for (cnt = style.sizeSeqs.size() - 1; cnt >= 0; cnt--) {
            double sizeSeq = style.sizeSeqs.elementAt(cnt).doubleValue();
            if (sizeSeq < sku.sizeSeq) {
                ++cnt;
                break;
            } else {
                if (sizeSeq == sku.sizeSeq) {
                    break;
                }
            }
        }

        if (cnt == -1) {
            ++cnt;
        }

        // The size check covers an empty style and the append-at-end case, where there is no
        // column at cnt to compare.
        if (style.sizes.size() != cnt && style.sizeSeqs.elementAt(cnt).doubleValue() == sku.sizeSeq) {
            if (skus.size() > cnt) {
                skus.set(cnt, sku);
            } else {
                for (int i = skus.size(); i < cnt; i++) {
                    skus.add((Sku)null);
                }
                skus.add(sku);
            }
        } else {
            style.sizes.add(cnt, sizeVal);
            style.sizeSeqs.add(cnt, new PosDouble(sku.sizeSeq));
            Sku updateSku;
            for (int i = skus.size(); i < cnt; i++) {
                skus.add((Sku)null);
            }
            skus.add(cnt, sku);
            Clr clr;
            // In each other colour that has a slot at the new column, that Sku moves one place
            // right and a null fills the gap. In every colour, Skus after the column get their map
            // entries renumbered to their new index.
            for (int j = 0; j < style.clrs.size(); j++) {
                clr = style.clrs.elementAt(j);
                for (int i = cnt; i < clr.skus.size(); i++) {
                    updateSku = clr.skus.elementAt(i);
                    if (i == cnt && !clr.equals(this)) {
                        clr.skus.set(i, null);
                        clr.skus.add(i + 1, updateSku);
                    } else if (i > cnt && updateSku != null) {
                        clr.skuMap.put(new Long(updateSku.idx), new Integer(i));
                        clr.apnMap.put(updateSku.apn, new Integer(i));
                    }
                }
            }
        }

        skuMap.put(new Long(sku.idx), new Integer(cnt));
        apnMap.put(sku.apn, new Integer(cnt));
        sku.clr = this;
    }

    public Sku getSku(String EAN) {
        Integer col = apnMap.get(EAN);
        if (col != null) {
            return skus.elementAt(col.intValue());
        } else {
            return null;
        }
    }

    public Sku getSku(long skuidx) {
        Integer col = skuMap.get(new Long(skuidx));
        if (col != null) {
            return skus.elementAt(col.intValue());
        } else {
            return null;
        }
    }

    public Sku getSku(int col) {
        if (col < skus.size()) {
            return skus.elementAt(col);
        } else {
            return null;
        }
    }

    public double getTotQty() {
        double totQty = 0.0D;
        for (int i = 0; i < skus.size(); i++) {
            totQty += (skus.elementAt(i) != null ? (skus.elementAt(i)).getQty() : 0.0D);
        }

        return totQty;
    }

    public int indexOf(Sku sku) {
        Integer index = skuMap.get(new Long(sku.idx));
        if (index != null) {
            return index.intValue();
        }
        return -1;
    }

    /**
     * Sets the flag that makes the table model show this name on its own instead of prefixed with
     * the style name.
     */
    public void setDecrip(String descrip) {
        this.descripChanged = true;
        this.name = descrip;
    }
}
