/*
 * LinkedReturn holds one return record: SKU index, return date, store, original and returned
 * quantities, and customisation text. Every field is set once in the constructor and is read only
 * through getters. The SKU index and date are kept as strings.
 */
package jpos;

//-----------------------------------------------------------------------------------------------
public class LinkedReturn
{
  private 
    String skuidx;
  private 
    String retDate;
  private 
    String store;
  private 
    double originalQty;
  private 
    double returnQty;
  private
    String customisation;
  
  /**
   * The parameters origQty and retQty fill originalQty and returnQty, which getOriginalQty and
   * getReturnedQty read back.
   */
  public LinkedReturn(String skuidx, String retDate, String store, double origQty, double retQty, String customisation)
  {
    this.skuidx = skuidx;
    this.retDate = retDate;
    this.store = store;
    this.originalQty = origQty;
    this.returnQty = retQty;
    this.customisation = customisation;
  }
  
  public String getSkuIdx()
  {
    return this.skuidx;
  }
  
  public String getCustomisation()
  {
    return this.customisation;
  }
  
  public String getReturnDate()
  {
    return this.retDate;
  }
  
  public double getOriginalQty()
  {
    return this.originalQty;
  }
  
  public double getReturnedQty()
  {
    return this.returnQty;
  }
  
  public String getStore()
  {
    return this.store;
  }
}
