/*
 * Three transaction kinds; getName returns text identical to each constant's name.
 */
package net.dordalix.offlineCirc.service;

public enum TransType {
  LOAN("LOAN"),
  RETURN("RETURN"),
  RENEWAL("RENEWAL");
  
  private String name;
  private TransType(String name){
    this.name=name;
  }
  
  public String getName(){
    return name;
  }
}
