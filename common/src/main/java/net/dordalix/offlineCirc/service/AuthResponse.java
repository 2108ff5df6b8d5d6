/*
 * Result of CircService.authenticate: starts unauthenticated with an empty ssid and code 0;
 * errorCode holds the server's code, or 401 when the call failed or returned nothing.
 */
package net.dordalix.offlineCirc.service;

public class AuthResponse {
  private boolean authenticated = false;
  private String ssid = "";
  private int errorCode = 0;
  
  public boolean isAuthenticated() {
    return authenticated;
  }
  public void setAuthenticated(boolean authenticated) {
    this.authenticated = authenticated;
  }
  public String getSsid() {
    return ssid;
  }
  public void setSsid(String ssid) {
    this.ssid = ssid;
  }
  public int getErrorCode() {
    return errorCode;
  }
  public void setErrorCode(int errorCode) {
    this.errorCode = errorCode;
  }
  
}
