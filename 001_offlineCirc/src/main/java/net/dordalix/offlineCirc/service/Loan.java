/*
 * Holds one loan's userBc, itemBc and transDate as plain strings with no checks; Util reads and
 * writes them as CSV columns in that order.
 */
package net.dordalix.offlineCirc.service;

public class Loan {
	private String userBc;
	private String itemBc;
	private String transDate;

	public Loan(String userBc, String itemBc, String transDate) {
		this.userBc   = userBc;
		this.itemBc = itemBc;
		this.transDate   = transDate;
	}

	public String getUserBc() {
		return this.userBc;
	}

	public void setUserBc(String userBc) {
		this.userBc = userBc;
	}

	public String getItemBc() {
		return this.itemBc;
	}

	public void setItemBc(String itemBc) {
		this.itemBc = itemBc;
	}

	public String getTransDate() {
		return this.transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

}
