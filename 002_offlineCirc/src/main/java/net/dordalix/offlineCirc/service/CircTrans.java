/*
 * One pending circulation transaction: user barcode, item barcode, date string and type. Equality
 * uses all four fields, which is how CircService spots duplicate adds and finds the entry to
 * delete.
 */
package net.dordalix.offlineCirc.service;

public class CircTrans {
  private String userBc;
  private String itemBc;
  private String transDate;
  private TransType transType;
  
  public CircTrans(String userBc, String itemBc, String transDate, TransType transType ){
    this.userBc = userBc;
    this.itemBc = itemBc;
    this.transDate = transDate;
    this.transType = transType;
  }
  
  @Override
  public boolean equals(Object obj) {
      if (obj == this) {
          return true;
      }
      if (!(obj instanceof CircTrans)) {
          return false;
      }
      CircTrans other = (CircTrans)obj;
      // Calls equals on the other object's fields, so its four fields must be non-null; returns
      // and renewals use "" for the user barcode.
      return other.transType.equals(transType) && other.itemBc.equals(itemBc) && other.userBc.equals(userBc)  && other.transDate.equals(transDate);
  }

  public String getUserBc() {
    return userBc;
  }

  public void setUserBc(String userBc) {
    this.userBc = userBc;
  }

  public String getItemBc() {
    return itemBc;
  }

  public void setItemBc(String itemBc) {
    this.itemBc = itemBc;
  }

  public String getTransDate() {
    return transDate;
  }

  public void setTransDate(String transDate) {
    this.transDate = transDate;
  }
  
  public TransType getTransType() {
    return transType;
  }

  public void setTransType(TransType transType) {
    this.transType = transType;
  }
  
  public String getTransTypeName(){
    return this.transType.getName();
  }
  
  
}
