/*
 * Backs the offline circulation screen: it keeps pending loans, returns and renewals in a list
 * mirrored to local storage through Util, and sends transactions, logins and report requests to
 * the library server's circSvc endpoint as form posts with an op field. Load methods replace the
 * list and hand it to a JavaScript callback, add methods append to it and save each new entry, and
 * delTrans rewrites the stored list. Server calls share libUrl, read from Util on first use or set
 * by saveLibUrl, and ssid, which stays empty until authenticate succeeds and is sent with every
 * later post, so posts made before a successful login carry an empty ssid.
 */
package net.dordalix.offlineCirc.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import net.dordalix.offlineCirc.util.Java2JavascriptUtils;
import net.dordalix.offlineCirc.util.OpalsHttpClient;
import net.dordalix.offlineCirc.util.OpalsHttpResponse;
import net.dordalix.offlineCirc.util.Util;

import netscape.javascript.JSObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ini4j.InvalidFileFormatException;

public class CircService {
  /**
   * Replaced wholesale by each load method and by delTrans, so the add methods append to, and
   * check duplicates against, whichever list was loaded last.
   */
  private List<CircTrans> transList = new ArrayList<CircTrans>();
  private Util util = new Util();
  private OpalsHttpClient httpClient  = new OpalsHttpClient();

  /**
   * Null means not read yet; postTransFn, authenticate and getReport fetch it from Util on first
   * use, and saveLibUrl overwrites it.
   */
  private String libUrl = null;
  private String libName = "";
  /**
   * Set only when authenticate gets code 0; isAuthenticated treats a non-empty value as logged in.
   */
  private String ssid = "";
  
  public CircService(){
  }
  
  public void loadTransList(JSObject callbackfunction){
    transList = util.loadTrans();
    // The array is wrapped in an Object[] so the callback receives the whole list as one argument
    // rather than one argument per transaction.
    Java2JavascriptUtils.call(callbackfunction, new Object[] { transList.toArray()});
  }
  
  public void loadLoanList(JSObject callbackfunction){
    // The loan, return and renewal loaders work the same way but keep only that type, so after one
    // of them transList holds a filtered subset.
    transList = util.loadLoanTrans();
    Java2JavascriptUtils.call(callbackfunction, new Object[] { transList.toArray()});
  }
  
  public void loadReturnList(JSObject callbackfunction){
    transList = util.loadReturnTrans();
    Java2JavascriptUtils.call(callbackfunction, new Object[] { transList.toArray()});
  }
  
  public void loadRenewalList(JSObject callbackfunction){
    transList = util.loadRenewalTrans();
    Java2JavascriptUtils.call(callbackfunction, new Object[] { transList.toArray()});
  }


  public void addLoan(String userBc, String itemBc, String transDate) throws IOException{
    CircTrans loan = new CircTrans(userBc, itemBc, transDate, TransType.LOAN );
    // CircTrans.equals compares type, both barcodes and date, so repeating the same scan on the
    // same date is neither added nor saved a second time.
    if(!transList.contains(loan)){
      transList.add(loan);
      util.saveTrans(loan);
    }
  }
  
  public void addReturn(String itemBc, String transDate) throws IOException{
    // Returns and renewals store an empty user barcode; delReturn and delRenew pass the same empty
    // string so equals can match them on delete.
    CircTrans retTrans = new CircTrans("", itemBc, transDate, TransType.RETURN );
    if(!transList.contains(retTrans)){
      transList.add(retTrans);
      util.saveTrans(retTrans);
    }
  }
  
  public void addRenew(String itemBc, String transDate) throws IOException{
    CircTrans renewTrans = new CircTrans("", itemBc, transDate, TransType.RENEWAL );
    if(!transList.contains(renewTrans)){
      transList.add(renewTrans);
      util.saveTrans(renewTrans);
    }
  }
  
  /**
   * The type text is matched case-insensitively, so "loan" and "LOAN" both pick LOAN; any other
   * text leaves transType null and nothing is deleted.
   */
  public void delTrans(String userBc, String itemBc, String transDate, String type) throws IOException{
    TransType transType = null;
    if( type.equalsIgnoreCase("LOAN")){
      transType = TransType.LOAN;
    }else if(type.equalsIgnoreCase("RETURN")){
      transType = TransType.RETURN;
    }else if(type.equalsIgnoreCase("RENEWAL")){
      transType = TransType.RENEWAL;
    }
    
    if( transType != null){
      // Reloads every stored transaction first, so the removal and saveTransList act on the full
      // list rather than on a filtered list loaded earlier.
      transList = util.loadTrans();
      CircTrans delTrans = new CircTrans(userBc, itemBc, transDate, transType );
      // List.remove drops only the first equal entry.
      transList.remove(delTrans);
      util.saveTransList(transList);
    }
  }
  
  public void delLoan(String userBc, String itemBc, String transDate) throws IOException{
    delTrans(userBc, itemBc, transDate, "LOAN");
  }
  
  public void delReturn(String itemBc, String transDate) throws IOException{
    delTrans("", itemBc, transDate, "RETURN");
  }
  
  public void delRenew(String itemBc, String transDate) throws IOException{
    delTrans("", itemBc, transDate, "RENEWAL");
  }
  
  public void logPostTransRs(String transType, String userBc, String itemBc, String datePost, String dateLoan, String dateDue, String status, String idLoan, String notes) throws IOException{
    util.logTrans(transType, userBc, itemBc, datePost, dateLoan, dateDue, status, idLoan, notes);
  }
  
  
  public void postTrans(String userBc, String itemBc, String transDate, String transType, JSObject callbackfunction) throws Exception{
    // postTransFn runs on a new thread, and only the callback on the JavaFX application thread;
    // the callback gets null if the post failed, threw, or returned non-200 or an empty body.
    new Thread(() -> {
      TransPostRs rs = null;
      try {
        rs = postTransFn(userBc, itemBc, transDate, transType);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // rs is reassigned inside the try, so it is copied to a final variable before the lambda
      // captures it.
      final TransPostRs result = rs;
      Platform.runLater(() -> Java2JavascriptUtils.call(callbackfunction, result));
    }).start();

  }
  
  public void postLoanTrans(String userBc, String itemBc, String transDate, JSObject callbackfunction) throws Exception{
    // Fixes the type to "loan", which postTransFn maps to op=loan.
    postTrans(userBc, itemBc, transDate, "loan",  callbackfunction);
  }
  
  public String getLibName(){
    // Returns the name stored by Util; the private overload below asks the server instead.
    return util.getLibName();
  }
  
  /**
   * Posts op=getLibInfo to the given URL with the current ssid and reads the libname key; a null
   * URL, a non-200 status, an empty body or any exception (printed) yields "".
   */
  private String getLibName(String libUrl){
    String libname = "";
    if(libUrl != null){
      String url = libUrl + "/bin/svc/circSvc";
      List<NameValuePair> param = new ArrayList<NameValuePair>();
      param.add(new BasicNameValuePair("op","getLibInfo"));
      try{
        OpalsHttpResponse resp = httpClient.post(url, param, ssid);
        if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())){
          String json = resp.getContent();
          JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
          libname = jsonObject.get("libname").getAsString();
        }
      }catch(Exception e){
        e.printStackTrace();
      }
    }

    return libname;
  }
  
  public TransPostRs postTransFn(String userBc, String itemBc, String transDate, String transType) throws Exception{
    TransPostRs transRs = null;
    if(libUrl == null){
      libUrl = util.getLibUrl();
    }

    // Only "return" and "renew", in any letter case, choose those ops; every other value posts as
    // a loan.
    String op = "loan";
    if(transType.equalsIgnoreCase("return")){
      op = "return";
    }else if(transType.equalsIgnoreCase("renew")){
      op = "renew";
    }else{
      op = "loan";
    }
    
    String url = libUrl + "/bin/svc/circSvc";
    List<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("userBc",userBc));
    param.add(new BasicNameValuePair("itemBc",itemBc));
    param.add(new BasicNameValuePair("transDate",transDate));
    param.add(new BasicNameValuePair("op",op));

    OpalsHttpResponse resp = httpClient.post(url, param, ssid);
    // Taken after the response arrives, so datePost is the local time the post finished, while
    // transDate is the date that was sent.
    String datePost = util.getCurDatetimeStr();
    System.out.println(resp.getStatusCode());
    
    // Any status other than 200, or an empty body, returns null; a 200 body missing status,
    // idLoan, dateDue, transNote or transType makes the get calls throw.
    if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())){
      String json = resp.getContent();
      System.out.println(json);
      JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
      int status = jsonObject.get("status").getAsInt();
      int idLoan = jsonObject.get("idLoan").getAsInt();
      String dateDue = jsonObject.get("dateDue").getAsString();
      String notes = jsonObject.get("transNote").getAsString();
      String type = jsonObject.get("transType").getAsString();
      // The type comes from the server's reply, not the argument, and transDate fills the dateLoan
      // slot.
      transRs = new TransPostRs(type, userBc, itemBc, status,idLoan,transDate,datePost,dateDue,notes);
    }
    
    return transRs;
  }


  public String getLibUrl(){
    return util.getLibUrl();
  }
  
  /**
   * Stores the URL, asks that URL for the library name with the current ssid, stores the name (""
   * if the query failed), then updates both fields so later posts use the new URL without
   * rereading Util.
   */
  public void saveLibUrl(String url) throws InvalidFileFormatException, IOException{
    util.saveLibUrl(url);
    String libName = getLibName(url);
    util.saveLibName(libName);
    this.libUrl = url;
    this.libName = libName;
  }
  
  public boolean isValidURL(String urlStr){
    return util.isValidURL(urlStr);
  }
  
  public boolean testUrlConn(String url){
    return util.checkUrlConn(url);
  }
  
  /**
   * Code 0 from the server means logged in and stores the ssid both in the response and in this
   * service; a non-zero code is passed through unauthenticated; a non-200 status or empty body
   * reports 401.
   */
  public AuthResponse authenticate(String username, String password) throws Exception{
    if(libUrl == null){
      libUrl = util.getLibUrl();
    }
    String url = libUrl + "/bin/svc/circSvc";
    
    AuthResponse authResp = new AuthResponse();
    List<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("username",username));
    param.add(new BasicNameValuePair("password",password));
    param.add(new BasicNameValuePair("op","auth"));
    
    OpalsHttpResponse resp = httpClient.post(url, param, ssid);
    if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())){
      String json = resp.getContent();
      JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
      int code = jsonObject.get("code").getAsInt();
      authResp.setErrorCode(code);
      if(code == 0){
        authResp.setAuthenticated(true) ;
        authResp.setSsid(jsonObject.get("ssid").getAsString());
        this.ssid = jsonObject.get("ssid").getAsString();
      }else{
        authResp.setAuthenticated(false);
      }
    }else{
      authResp.setAuthenticated(false);
      authResp.setErrorCode(HttpURLConnection.HTTP_UNAUTHORIZED);
    }

    return authResp;
  }
  
  public boolean isAuthenticated(){
    return (ssid != null && !ssid.isEmpty());
  }
  
  /**
   * Returns the server's JSON body unparsed, or "[]" when the status is not 200 or the body is
   * empty.
   */
  public String getReport(String transDate) throws Exception{
    if(libUrl == null){
      libUrl = util.getLibUrl();
    }
    String url = libUrl + "/bin/svc/circSvc";

    String json = "[]";
    List<NameValuePair> param = new ArrayList<NameValuePair>();
    param.add(new BasicNameValuePair("transDate",transDate));
    param.add(new BasicNameValuePair("op","report"));
    
    OpalsHttpResponse resp = httpClient.post(url, param, ssid);
    if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())){
      json = resp.getContent();
    }
    
    return json;
  }
}
