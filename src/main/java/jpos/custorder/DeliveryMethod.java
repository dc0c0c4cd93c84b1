/*
 * A delivery option built from a reference-code row whose extend string packs the carrier id,
 * service type id, price and a default flag. Ordering puts default methods first and then cheaper
 * ones, and equality depends on the id alone.
 */
package jpos.custorder;

import jpos.PosDouble;
import jpos.PosUtils;
import jpos.StringUtils;

public class DeliveryMethod implements Comparable<DeliveryMethod>{
    private long id;
    private PosDouble price = new PosDouble(0.0);
    private String code;
    private String name;
    private long carrierId;
    private long serviceTypeId;
    private boolean defaultFlag = false;

    public DeliveryMethod() {}
    public DeliveryMethod(long id, String code, String name, String extend) {
        populateFromRefcode(id, code, name, extend);
    }

    @Override
    public int compareTo(DeliveryMethod o) {
        // The arguments are swapped so that a default method sorts ahead of a non-default one:
        // when this is default and o is not, Boolean.compare(false, true) gives -1. Ties fall back
        // to ascending price.
        int comparison = Boolean.compare(o.defaultFlag, this.defaultFlag);
        if (comparison == 0) {
            comparison = this.price.compareTo(o.price);
        }
        return comparison;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof DeliveryMethod)) {
            return false;
        }
        // Two methods with the same id are equal even when their name or price differ.
        return this.id == ((DeliveryMethod) obj).getId();
    }

    public PosDouble getPrice() {
        return price;
    }

    public void setPrice(PosDouble price) {
        this.price = price;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCarrierId() {
        return carrierId;
    }

    public void setCarrierId(long carrierId) {
        this.carrierId = carrierId;
    }

    public long getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(long serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public boolean isDefault() {
        return defaultFlag;
    }

    public void populateFromRefcode(long id, String code, String name, String extend) {
        this.id = id;
        this.code = StringUtils.nullToEmpty(code);
        this.name = StringUtils.nullToEmpty(name);

        if (!StringUtils.isNullOrEmpty(extend)) {
            String[] values = extend.split("@");
            if (values.length > 1) {
                this.carrierId = PosUtils.longVal(values[1]);
            }
            if (values.length > 2) {
                this.serviceTypeId = PosUtils.longVal(values[2]);
            }
            if (values.length > 3) {
                this.price = new PosDouble(PosUtils.doubleValInternal(values[3]));
            }
            if (values.length > 4) {
                this.defaultFlag = PosUtils.booleanVal(values[4]);
            }
        }
    }
}
