package jpos.custorder.scanpack;

import java.util.List;
import java.util.Vector;

import jpos.PosUtils;
import jpos.StringUtils;
import jpos.StyleLine;

/**
 * One row per unit of a StyleLine, and all rows of that line share the same StyleLine. Each pack,
 * pickup or cancel toggle therefore moves the shared quantity by exactly one.
 */
public class ScanPackLine {
    private StyleLine styleLine;
    private boolean packed;
    private boolean pickup;
    private boolean cancelled;
    private String productDescription;
    private boolean previouslyPacked;
    // We can only warn about manual packing for stocked items
    private boolean stocked;
    private String pickSlipRun;

    public ScanPackLine(StyleLine styleLine, boolean packed, boolean pickup) {
        this.styleLine = styleLine;
        this.packed = packed;
        this.pickup = pickup;
        // A unit already packed when loaded counts as previously packed, so unpacking and
        // re-packing it skips the manual packing warning.
        previouslyPacked = packed;
        cancelled = false;
        productDescription = styleLine.getLongSkuDescription();
        stocked = (styleLine.getStkFlag() == 1);
        pickSlipRun = styleLine.getPickSlipRun();
    }

    public ScanPackLine(StyleLine styleLine, boolean cancelled) {
        this.styleLine = styleLine;
        this.packed = false;
        this.pickup = false;
        previouslyPacked = false;
        this.cancelled = cancelled;
        productDescription = styleLine.getLongSkuDescription();
        stocked = (styleLine.getStkFlag() == 1);
        pickSlipRun = styleLine.getPickSlipRun();
    }

    public String toString() {
        return StringUtils.nullToEmpty(productDescription);
    }

    public long getSkuidx() {
        return styleLine.getSkuidx();
    }


    public boolean isPacked() {
        return packed;
    }

    public String getPickSlipRun() {
        return pickSlipRun;
    }

    /**
     * Don't warn about manually packing item if we were allowed to manually pack it before or
     * we are newly manually packing a non-stocked item.
     *
     * @return true if manually packing item should be allowed
     */
    public boolean ignoreManualPackingSecurity() {
        return previouslyPacked
                || !stocked;
    }

    public void setPacked(boolean packed) {
        if (packed != this.packed) {
            // The packed quantity is clamped to 0..outstanding+taken. For example, with packed 2,
            // outstanding 1 and taken 1 the limit is 2, so packing one more unit leaves it at 2.
            double packedQty = PosUtils.scale(styleLine.getPackedQty() + (packed ? 1 : -1), 4);
            double packLimit = PosUtils.scale(styleLine.getOutstandingQty() + styleLine.getTakenQty(), 4);
            if (packedQty < 0) {
                packedQty = 0;
            } else if (packedQty > packLimit) {
                packedQty = packLimit;
            }
            styleLine.setPackedQty(packedQty);

            this.packed = packed;
            if (packed) {
                // This is never reset to false, so a unit packed once can later be re-packed
                // without the warning.
                previouslyPacked = true;
            } else {
                // If it isn't packed then it can't be picked-up
                setPickup(false);
            }
        }
    }

    public boolean isPickup() {
        return pickup;

    }

    public void setPickup(boolean pickup) {
        if (pickup != this.pickup) {
            if (pickup && !packed) {
                // An unpacked item cannot be picked-up
                return;
            }

            // The pickup quantity is clamped to 0..outstanding packed quantity, so it can never
            // exceed what is packed.
            double pickupQty = PosUtils.scale(styleLine.getPickUpQty() + (pickup ? 1 : -1), 4);
            if (pickupQty < 0) {
                pickupQty = 0;
            } else if (pickupQty > styleLine.getOutstandingPackedQty()) {
                pickupQty = styleLine.getOutstandingPackedQty();
            }
            styleLine.setPickUpQty(pickupQty);

            this.pickup = pickup;
        }
    }

    public static List<ScanPackLine> createScanPackLines(StyleLine styleLine) {
        List<ScanPackLine> lines = new Vector<ScanPackLine>();
        // A fractional quantity rounds up, so 2.5 outstanding gives three rows. Zero or a negative
        // quantity gives no rows. The first OutstandingPackedQty rows start packed and the first
        // PickUpQty rows start picked up.
        long outstanding = (long) Math.ceil(styleLine.getOutstandingQty());
        for (int i = 0; i < outstanding; i++) {
            boolean packed = i < styleLine.getOutstandingPackedQty();
            boolean pickup = i < styleLine.getPickUpQty();
            lines.add(new ScanPackLine(styleLine, packed, pickup));
        }
        return lines;
    }

    public static List<ScanPackLine> createCancelItemLines(StyleLine styleLine) {
        List<ScanPackLine> lines = new Vector<ScanPackLine>();
        // create as many lines for non-cancelled items as there are outstanding
        long outstanding = (long) Math.ceil(styleLine.getOutstandingQty());
        // for every unit below zero create a cancelled line item
        long diff = (long) Math.ceil(styleLine.getQty(StyleLine.QTY_CHANGE));
        // The change rounds up toward zero, so -1.5 gives one cancelled row. A zero or positive
        // change gives none.
        for (long i = diff; i < 0; i++) {
            lines.add(new ScanPackLine(styleLine, true)); // <--- TRUE so we know it's a cancelled item
        }
        // then, for each outstanding unit create one non-cancelled line item
        for (int i = 0; i < outstanding; i++) {
            lines.add(new ScanPackLine(styleLine, false)); // <--- false so we know it's one to be packed
        }
        return lines;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        if (cancelled != this.cancelled) {
            // cancelling takes one off the quantity, undoing adds it back
            double outstandingQty = PosUtils.scale(styleLine.getQty() + (cancelled ? -1 : 1), 4);
            // The quantity never goes below zero when cancelling more units than remain.
            if (outstandingQty < 0) {
                outstandingQty = 0;
            }
            styleLine.setQty(outstandingQty);
            this.cancelled = cancelled;
        }
    }

    public boolean hasCustomisation() {
        return !StringUtils.isNullOrEmpty(styleLine.getCustomisation());
    }
}
