/*
 * Kit holds one kit header (index, name, type) and the per-SKU detail rows for it in kitDets,
 * which start empty. loadFromDatabase fills the rows from local tables, and loadFromHeadOffice
 * fills them from an online XML query. Both clear the list before refilling it, so it reflects
 * only the last load. The static loadKitList builds Kit objects for a customer without loading
 * their rows, so callers must call one of the load methods before reading getKitDets. getKitDets
 * hands out the live Vector.
 */
package jpos;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import org.jdom.Element;

//-----------------------------------------------------------------------------------------------
public class Kit
{
  // ========== Nested Definitions ==========

  public enum KitType { WHOLESALE, RETAIL };

  //===========================
  public class KitDet
  //===========================
  {
    /**
     * One row per SKU. This is a non-static inner class, so each instance belongs to a Kit and is
     * created only inside Kit's own methods.
     */
    long skuidx;
    long styleidx;
    long clridx;
    /**
     * From head office, price and origPrice have tax added. From the local database, they are
     * taken from SkuPrice unchanged.
     */
    double price;
    double origPrice;
    double tax;
    double discount;
    String description;
  }

  // ========== Member List ==========

  private Vector<KitDet> kitDets;

  /**
   * This default is always overwritten by the constructor.
   */
  private KitType kitType = KitType.WHOLESALE;
  private PosFrame parent;
  private long kitidx = 0;
  private String kitName = "";

  // =============================================================================================
  public Kit(PosFrame parent, long kitidx, String kitName, KitType kitType)
  {
    // The list stays empty until loadFromDatabase or loadFromHeadOffice runs.
    this.kitDets = new Vector<KitDet>();

    this.parent = parent;
    this.kitidx = kitidx;
    this.kitName = kitName;
    this.kitType = kitType;
  }

  // =============================================================================================
  public Vector<KitDet> getKitDets()
  {
    return this.kitDets;
  }

  // =============================================================================================
  public long getKitidx()
  {
    return this.kitidx;
  }

  // =============================================================================================
  public String toString()
  {
    return this.kitName;
  }

  // =============================================================================================
  // Load the kit details from the local database
  public void loadFromDatabase()
  {
    // Clearing first stops repeated loads from duplicating rows. If the query fails part way, the
    // list keeps only the rows added before the failure.
    this.kitDets.clear();

    // The COALESCE join makes a detail row with a null CLRIDX match every colour of its style,
    // while a set CLRIDX matches only that colour. For example, a null-colour row on a style with
    // 2 colours of 3 sizes each yields 6 KitDet rows. Every joined table must be ACTIVE = 1. Rows
    // come back in detail sequence, then colour code, then size sequence. The description joins
    // style name and colour name with a space, with nulls read as empty.
    try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement(
      "SELECT S.STYLEIDX, C.CLRIDX, COALESCE(S.NAME, '') || ' ' || COALESCE(C.CLRNAME, ''), K.SKUIDX, S.TAXPER"
      + " FROM KIT_HDR H, KIT_DET D, STYLE S, CLR C, SKU K"
      + " WHERE H.IDX = D.KITIDX AND S.STYLEIDX = D.STYLEIDX AND COALESCE(D.CLRIDX, C.CLRIDX) = C.CLRIDX"
      + " AND C.STYLEIDX = S.STYLEIDX AND K.CLRIDX = C.CLRIDX"
      + " AND S.\"ACTIVE\" = 1 AND C.\"ACTIVE\" = 1 AND K.\"ACTIVE\" = 1 AND D.\"ACTIVE\" = 1 AND H.\"ACTIVE\" = 1"
      + " AND H.IDX = ?"
      + " ORDER BY D.SEQ, D.IDX, C.CLRCODE, C.CLRIDX, K.SIZESEQ"
    ))
    {
      prepStmt.setLong(1, this.kitidx);

      try (ResultSet result = prepStmt.executeQuery())
      {
        while (result.next())
        {
          KitDet kitDet = new KitDet();

          kitDet.styleidx = result.getLong(1);
          kitDet.clridx = result.getLong(2);
          kitDet.description = result.getString(3);
          kitDet.skuidx = result.getLong(4);
          kitDet.tax = result.getDouble(5);
          // Local loads never carry a discount.
          kitDet.discount = 0;

          // The price is looked up separately through SkuPrice for each SKU row.
          SkuPrice skuPrice = new SkuPrice(kitDet.skuidx);
          kitDet.price = skuPrice.getPrice();
          kitDet.origPrice = skuPrice.getOrigPrice();
          this.kitDets.add(kitDet);
        }
      }
    }
    catch (Exception e)
    {
      // Errors are logged and not rethrown, so callers cannot tell an empty kit from a failed
      // query.
      PosUtils.logError(e);
    }
  }

  // =============================================================================================
  // Load the kit details for the specified kit
  public boolean loadFromHeadOffice (long memidx)
  {
    // The query key is "kitidx,memidx", e.g. kit 12 and member 5 give "12,5". The result replaces
    // the shared SP.sParams.root for all its users.
    SP.sParams.root = SP.sParams.OnlineQueryProvider.getOnlineQuery("kit", this.kitidx + "," + memidx).getXML();

    // When offline, this returns false before clearing, so the previous rows remain.
    if (SP.sParams.root == null)
    {
      DlgMessage.showMessage(parent, StoreParams.res.getString("must_be_online"), StoreParams.res.getString("Offline"), -1, 0);
      return false;
    }

    // Clear the contents of the Kit
    this.kitDets.clear();

    // Each "style" child must carry the attributes styleidx, clridx, descrip, tax, discount, price
    // and orig_price. Its "sku" children's text gives the SKU indexes.
    Element kit = SP.sParams.root;
    @SuppressWarnings("unchecked")
    List<Element> styles = kit.getChildren("style");
    for (int i = 0; i < styles.size(); i++)
    {
      @SuppressWarnings("unchecked")
      List<Element> skus = styles.get(i).getChildren("sku");
      for (int j = 0; j < skus.size(); j++)
      {
        KitDet kitDet = new KitDet();

        // Every sku element under a style becomes its own KitDet sharing that style's attributes.
        kitDet.skuidx  = PosUtils.longVal(skus.get(j).getText());
        kitDet.styleidx  = PosUtils.longVal(styles.get(i).getAttribute("styleidx").getValue());
        kitDet.clridx = PosUtils.longVal(styles.get(i).getAttribute("clridx").getValue());
        kitDet.description  = styles.get(i).getAttribute("descrip").getValue();
        kitDet.tax = PosUtils.doubleValInternal(styles.get(i).getAttribute("tax").getValue());
        kitDet.discount = PosUtils.doubleValInternal(styles.get(i).getAttribute("discount").getValue());
        double price = PosUtils.doubleValInternal(styles.get(i).getAttribute("price").getValue());
        double origPrice  = PosUtils.doubleValInternal(styles.get(i).getAttribute("orig_price").getValue());
        // Tax is added as price plus rnd(price * tax / 100). For price 100 and tax 10, rnd
        // receives 10.
        kitDet.price = price + SP.sParams.rnd(price * kitDet.tax / 100D);
        kitDet.origPrice = origPrice + SP.sParams.rnd(origPrice * kitDet.tax / 100D);

        this.kitDets.add(kitDet);
      }
    }
    return true;
  }

  // =============================================================================================
  // Load a list of kits applicable for the specified customer
  public static Vector<Kit> loadKitList(PosFrame parent, long custidx, KitType kitType)
  {
    // Only headers are read here; each Kit's detail rows are still empty. On error the list
    // returned may be empty but is never null.
    Vector<Kit> kits = new Vector<>();

    try (PreparedStatement prepStmt = SP.sParams.conn.prepareStatement("SELECT H.IDX, H.TITLE FROM KIT_HDR H WHERE H.\"ACTIVE\" = 1 AND H.CUSTIDX = ? ORDER BY H.TITLE"))
    {
      prepStmt.setLong(1, custidx);

      try (ResultSet result = prepStmt.executeQuery())
      {
        while (result.next())
        {
          // Every Kit in the list gets the same parent frame and the caller's kitType.
          Kit k = new Kit(parent, result.getLong(1), result.getString(2), kitType);
          kits.add(k);
        }
      }
    }
    catch (Exception e)
    {
      PosUtils.logError(e);
    }
    return kits;
  }

  public KitType getKitType() {
    return this.kitType;
  }
}
