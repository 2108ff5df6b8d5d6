/*
 * Keeps a queue of pending offline circulation transactions (loans, returns, renewals) in a local
 * CSV file through Util, and posts them to the library's circSvc HTTP endpoint. The load methods
 * replace the in-memory transList and pass it to a JavaScript callback; the add methods append
 * non-duplicate entries to both the list and the file; the delete methods reread the whole file,
 * drop one entry and rewrite it. Every network call builds its URL from libUrl, which is read
 * lazily from the config file, and sends ssid, which only a successful authenticate sets.
 * postTrans runs the post off the UI thread, and logPostTransRs writes the outcome to a daily log.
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
	 * Holds whatever the last load or add left here, so it may contain a single transaction type;
	 * the duplicate checks in the add methods only compare against this list.
	 */
	private List<CircTrans> transList = new ArrayList<>();
	private Util util = new Util();
	private OpalsHttpClient httpClient = new OpalsHttpClient();
	/**
	 * Null means the URL has not been read from the config file yet; postTransFn, authenticate and
	 * getReport fill it on first use, and saveLibUrl overwrites it.
	 */
	private String libUrl = null;
	private String libName = "";
	/**
	 * Session id sent with every post; it stays empty until authenticate gets code 0, so
	 * isAuthenticated is false before that.
	 */
	private String ssid = "";
	
	/**
	 * Reads every pending row regardless of type; the three methods below follow the same pattern
	 * but keep only rows of a single type.
	 */
	public void loadTransList(final JSObject callbackfunction){
		transList = util.loadTrans();
		Java2JavascriptUtils.call(callbackfunction, new Object[]{this.transList.toArray()});
	}
	
	public void loadLoanList(final JSObject callbackfunction){
		transList = util.loadLoanTrans();
		Java2JavascriptUtils.call(callbackfunction, new Object[]{this.transList.toArray()});
	}
	
	public void loadReturnList(final JSObject callbackfunction){
		transList = util.loadReturnTrans();
		Java2JavascriptUtils.call(callbackfunction, new Object[]{this.transList.toArray()});
	}
	
	public void loadRenewalList(final JSObject callbackfunction){
		transList = util.loadRenewalTrans();
		Java2JavascriptUtils.call(callbackfunction, new Object[]{this.transList.toArray()});
	}
	
	/**
	 * Duplicates are judged by CircTrans.equals, so a second loan of the same user, item and day
	 * is dropped without writing to the file.
	 */
	public void addLoan(String userBc, String itemBc, String transDate) throws IOException{
		CircTrans loan = new CircTrans(userBc,itemBc, transDate, TransType.LOAN);
		if (!this.transList.contains(loan)) {
			this.transList.add(loan);
			util.saveTrans(loan);
		}
	}
	public void addReturn(String itemBc, String transDate) throws IOException{
		CircTrans retTrans = new CircTrans("",itemBc, transDate, TransType.RETURN);
		if (!this.transList.contains(retTrans)) {
			this.transList.add(retTrans);
			util.saveTrans(retTrans);
		}
	}
	public void addRenew(String itemBc, String transDate) throws IOException{
		CircTrans renewTrans = new CircTrans("",itemBc, transDate, TransType.RENEWAL);
		if (!this.transList.contains(renewTrans)) {
			this.transList.add(renewTrans);
			util.saveTrans(renewTrans);
		}
	}
	
	/**
	 * The type string is matched ignoring case; any other value leaves both the list and the file
	 * untouched.
	 */
	public void delTrans(String userBc, String itemBc, String transDate, String type) throws IOException{
		TransType transType = null;
		if (type.equalsIgnoreCase("LOAN")) {
			transType = TransType.LOAN;
		} else if (type.equalsIgnoreCase("RETURN")) {
			transType = TransType.RETURN;
		} else if (type.equalsIgnoreCase("RENEWAL")) {
			transType = TransType.RENEWAL;
		}
		if (transType != null) {
			// Rereads the full file rather than using transList, which may hold only one type, so
			// that the rewrite below does not drop rows of other types.
			this.transList = util.loadTrans();
			CircTrans delTrans = new CircTrans(userBc, itemBc, transDate, transType);
			// List.remove drops only the first entry equal to delTrans (same type, barcodes and
			// first ten date characters).
			this.transList.remove(delTrans);
			util.saveTransList(this.transList);
		}
	}
	
	public void delLoan(String userBc, String itemBc, String transDate) throws IOException{
		this.delTrans(userBc, itemBc, transDate, "LOAN");
	}
	
	public void delReturn(String itemBc, String transDate) throws IOException{
		this.delTrans("", itemBc, transDate, "RETURN");
	}
	
	public void delRenew(String itemBc, String transDate) throws IOException{
		this.delTrans("", itemBc, transDate, "RENEWAL");
	}
	
	/**
	 * Passes straight through to Util.logTrans, where dateLoan fills the transDate column of the
	 * daily log.
	 */
	public void logPostTransRs(
			String transType, String userBc, String itemBc, String datePost,
			String dateLoan, String dateDue, String status, String idLoan,
			String notes) throws IOException {
		util.logTrans(transType,userBc,itemBc,datePost,dateLoan,dateDue,status,idLoan,notes);
	}
	
	public void postTrans(String userBc, String itemBc, String transDate, String transType, final JSObject callbackfunction) throws Exception {
		// The post runs on a new thread, and only the callback on the JavaFX application thread.
		// The callback gets null when the post throws or the reply is not a 200 with content.
		new Thread(()->{
			TransPostRs rs = null;
			try {
				rs = postTransFn(userBc, itemBc, transDate, transType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Copies the result into a final local so the lambda below can capture it.
			final TransPostRs result = rs;
			// The JavaScript callback is invoked only on the JavaFX thread, because the web
			// engine's objects must not be touched from the worker thread.
			Platform.runLater(() -> Java2JavascriptUtils.call(callbackfunction, result));
		}).start();
	}
	
	public void postLoanTrans(String userBc, String itemBc, String transDate, final JSObject callbackfunction) throws Exception {
		this.postTrans(userBc, itemBc, transDate, "loan",callbackfunction);
	}

	public String getLibName(){
		return util.getLibName();
	}
	
	/**
	 * Asks the server for the library name with op getLibInfo; it returns "" for a null URL, a
	 * reply that is not a 200 with content, or any exception, which is printed rather than thrown.
	 */
	private String getLibName(String libUrl){
		String libname = "";
		if(libUrl != null){
			String url = libUrl+"/bin/svc/circSvc";
	
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("op","getLibInfo"));
			try{
				OpalsHttpResponse resp = httpClient.post(url,param,ssid);
				if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())) {
					String json = resp.getContent();
					JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
					libname = jsonObject.get("libname").getAsString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return libname;
		
	}
	
	/**
	 * Sends one transaction and builds a TransPostRs from the JSON reply; it returns null when the
	 * reply is not a 200 with content, and it lets network and parse errors propagate to the
	 * caller.
	 */
	public TransPostRs postTransFn(String userBc, String itemBc, String transDate, String transType) throws Exception {
		TransPostRs transRs = null;
		if (libUrl==null) {
			this.libUrl = util.getLibUrl();
		}
		// Maps the type to the server op: "return" gives return, "renewal" gives renew, and
		// anything else, such as "LOAN" or an unknown word, gives loan.
		String op = "loan"; 
		if (transType.equalsIgnoreCase("return")) {
			op =  "return";
		} else if (transType.equalsIgnoreCase("renewal")){
			op =  "renew";
		}else{
			op = "loan";
		}
		
		String url = libUrl+"/bin/svc/circSvc";
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("userBc", userBc));
		param.add(new BasicNameValuePair("itemBc", itemBc));
		param.add(new BasicNameValuePair("transDate", transDate));
		param.add(new BasicNameValuePair("op",op));
		OpalsHttpResponse resp = httpClient.post(url,param,this.ssid);
		
		// Only the current date in yyyy-MM-dd form, taken after the post completes.
		String datePost = util.getCurDatetimeStr();
		System.out.println(resp.getStatusCode());
		
		if (resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())) {
			String json = resp.getContent();
			System.out.println(json);
			JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
			// JsonObject.get returns null for an absent key, so a reply lacking any of these five
			// fields throws a NullPointerException instead of returning a partial result.
			int status = jsonObject.get("status").getAsInt();
			int idLoan = jsonObject.get("idLoan").getAsInt();
			String dateDue = jsonObject.get("dateDue").getAsString();
			String notes = jsonObject.get("transNote").getAsString();
			String type = jsonObject.get("transType").getAsString();
			transRs = new TransPostRs(type,userBc,itemBc,status,idLoan,transDate,datePost,dateDue,notes);	
		} 
		return transRs;
	}
	
	public String getLibUrl(){
		return util.getLibUrl();
	}
	
	/**
	 * The URL is saved and cached before the name lookup, which is made against the new URL with
	 * the current ssid; a failed lookup stores an empty name.
	 */
	public void saveLibUrl(String url) throws InvalidFileFormatException,
	IOException {
		util.saveLibUrl(url);
		String libName = getLibName(url);
		util.saveLibName(libName);
		this.libUrl = url;
		this.libName = libName;
	}

	public boolean isValidURL(String urlStr) {
		return util.isValidURL(urlStr);
	}
	
	public boolean testUrlConn(String url) {
		return util.checkUrlConn(url); 
	}

	/**
	 * Posts the credentials with op auth; a 200 reply with content carries a numeric code, where 0
	 * means success and supplies the ssid.
	 */
	public AuthResponse authenticate(String username, String password) throws Exception {
		if (this.libUrl == null) {
			this.libUrl = util.getLibUrl();
		}
		String url = libUrl+"/bin/svc/circSvc";
		AuthResponse authResp = new AuthResponse();
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("username",username));
		param.add(new BasicNameValuePair("password",password));
		param.add(new BasicNameValuePair("op","auth"));
		OpalsHttpResponse resp = httpClient.post(url,param,this.ssid);
		if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())) {
			String json = resp.getContent();
			JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
			
			int code = jsonObject.get("code").getAsInt();
			authResp.setErrorCode(code);
			if (code == 0) {
				authResp.setAuthenticated(true);
				authResp.setSsid(jsonObject.get("ssid").getAsString());
				// Kept on the service so that later posts, reports and isAuthenticated use this
				// session.
				this.ssid =  jsonObject.get("ssid").getAsString();
			}else{
				authResp.setAuthenticated(false);
			}
		} else {
			authResp.setAuthenticated(false);
			// Any reply other than a 200 with content is reported as 401, whatever status the
			// server actually sent.
			authResp.setErrorCode(HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		return authResp;
	}
	
	/**
	 * Checks only that an ssid is held, not whether the server still accepts it.
	 */
	public boolean isAuthenticated(){
		return (this.ssid!= null && !this.ssid.isEmpty());
	}
	
	public String getReport(String transDate) throws Exception{
		if (this.libUrl == null) {
			this.libUrl = util.getLibUrl();
		}
		String url = libUrl+"/bin/svc/circSvc";
		// Returned as an empty JSON array when the reply is not a 200 with content.
		String json = "[]";
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("transDate",transDate));
		param.add(new BasicNameValuePair("op","report"));
		OpalsHttpResponse resp = httpClient.post(url,param,this.ssid);
		if(resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())) {
			json = resp.getContent();
		}
		return json;
	}
	
}
