/*
 * Holds a store's name, code, store number and warehouse index, set once by the constructor and
 * read through getters; toString puts the code before the name, so code S01 and name Main give
 * "S01 Main".
 */
package jpos;

/**
 * A store (warehouse): REFCODE (RGIDX 7) code and name, WHSE.STORENO and WIDX (= REFCODE.RCIDX).
 */
public class Store
{
    private String name;
    private String code;
    private String storeNo;
    private long widx;

    /**
     * Each string goes through StringUtils.nullToEmpty before it is kept, and widx is stored as
     * given.
     */
    public Store(String name, String code, String storeNo, long widx)
    {
        this.name = StringUtils.nullToEmpty(name);
        this.code = StringUtils.nullToEmpty(code);
        this.storeNo = StringUtils.nullToEmpty(storeNo);
        this.widx = widx;
    }

    public String getName()
    {
        return name;
    }

    public String getCode()
    {
        return code;
    }

    public String getStoreNo()
    {
        return storeNo;
    }

    public long getWidx()
    {
        return widx;
    }

    public String toString()
    {
        return code + " " + name;
    }
}
