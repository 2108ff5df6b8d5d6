/*
 * Result of one posted transaction, built by CircService.postTransFn and passed to the JavaScript
 * callback. The type, status, loanId, dateDue and notes come from the server's JSON reply; the
 * barcodes and dateLoan are the values that were posted; datePost is the local time taken after
 * the reply arrived. The no-argument constructor leaves every string null and both numbers 0.
 */
package net.dordalix.offlineCirc.service;

public class TransPostRs {
  private String transType;
  private String itemBc;
  private String userBc;
  private int status;
  private int loanId;
  private String dateLoan;
  private String datePost;
  private String dateDue;
  private String notes;
  
  public TransPostRs(){
    
  }
  
  /**
   * Parameter order differs from field order: userBc comes before itemBc, and loanId follows
   * status.
   */
  public TransPostRs(String transType, String userBc, String itemBc, int status, int loanId,String dateLoan, String datePost, String dateDue, String notes){
    this.transType = transType;
    this.userBc = userBc;
    this.itemBc = itemBc;
    this.status = status;
    this.loanId = loanId;
    this.dateLoan = dateLoan;
    this.datePost = datePost;
    this.dateDue = dateDue;
    this.notes = notes;
  }
  
  public String getItemBc() {
    return itemBc;
  }
  public void setItemBc(String itemBc) {
    this.itemBc = itemBc;
  }
  public String getUserBc() {
    return userBc;
  }
  public void setUserBc(String userBc) {
    this.userBc = userBc;
  }
  public int getStatus() {
    return status;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public int getLoanId() {
    return loanId;
  }
  public void setLoanId(int loanId) {
    this.loanId = loanId;
  }
  public String getDateLoan() {
    return dateLoan;
  }
  public void setDateLoan(String dateLoan) {
    this.dateLoan = dateLoan;
  }
  public String getDatePost() {
    return datePost;
  }
  public void setDatePost(String datePost) {
    this.datePost = datePost;
  }
  public String getDateDue() {
    return dateDue;
  }
  public void setDateDue(String dateDue) {
    this.dateDue = dateDue;
  }
  public String getNotes() {
    return notes;
  }
  public void setNotes(String notes) {
    this.notes = notes;
  }

  public String getTransType() {
    return transType;
  }

  public void setTransType(String transType) {
    this.transType = transType;
  }
  
  
}
