/*
 * Holds one pending circulation transaction: the user barcode (empty for returns and renewals),
 * the item barcode, the date string and the type.
 */
package net.dordalix.offlineCirc.service;

public class CircTrans {
	private String userBc;
	private String itemBc;
	private String transDate;
	private TransType transType;
	
	public CircTrans(String userBc, String itemBc, String transDate, TransType transType) {
		this.userBc = userBc;
		this.itemBc = itemBc;
		this.transDate = transDate;
		this.transType = transType;
	}
	
	/**
	 * Two transactions are equal when type and both barcodes match and the first ten characters of
	 * transDate match, so entries that differ only after the day part count as duplicates; a date
	 * shorter than ten characters throws StringIndexOutOfBoundsException.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) { return true; }
        if (!(obj instanceof CircTrans)) { return false; }
        CircTrans other = (CircTrans) obj;
        return other.transType.equals(this.transType) && other.itemBc.equals(this.itemBc) && other.userBc.equals(this.userBc) && other.transDate.substring(0, 10).equals(this.transDate.substring(0, 10));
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

	public String getTransTypeName() {
		return transType.getName();
	}

}
