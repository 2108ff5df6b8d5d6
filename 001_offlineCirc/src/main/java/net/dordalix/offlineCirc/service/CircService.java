/*
 * Keeps a list of loans in memory, copies each new one to a local CSV through Util, and posts
 * loans and logins to a library server. The server URL is read from the config file on first use
 * and cached in libUrl, which both posting methods share. Because authenticate adds the service
 * path to that cached value, a post made afterwards goes to the longer URL.
 */
package net.dordalix.offlineCirc.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import net.dordalix.offlineCirc.util.Java2JavascriptUtils;
import net.dordalix.offlineCirc.util.OpalsHttpClient;
import net.dordalix.offlineCirc.util.OpalsHttpResponse;
import net.dordalix.offlineCirc.util.Util;

import netscape.javascript.JSObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.ini4j.InvalidFileFormatException;

public class CircService {
	private List<Loan> loanList = new ArrayList<Loan>();
	private Util util = new Util();
	private OpalsHttpClient httpClient = new OpalsHttpClient();
	private String libUrl = null;

	/**
	 * Replaces the in-memory list with whatever the CSV holds, then passes all the loans to the
	 * JavaScript callback as one array argument.
	 */
	public void loadLoanList(final JSObject callbackfunction) {
		loanList = util.loadLoanTrans();
		Java2JavascriptUtils.call(callbackfunction,
				new Object[] { loanList.toArray() });
	}

	/**
	 * Adds the loan to memory before writing it to the file, so if the write fails the list has
	 * already changed.
	 */
	public void addLoan(String userBc, String itemBc, String transDate)
			throws IOException {
		Loan loan = new Loan(userBc, itemBc, transDate);
		loanList.add(loan);
		util.saveLoanTrans(loan);
	}

	public String postLoanTrans(final String userBc, final String itemBc,
			final String transDate) throws Exception {
		// An empty string from a failed config read is not null, so it stays cached and the file
		// is not read again.
		if (libUrl == null) {
			libUrl = util.getLibUrl();
		}
		final List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("userBc", userBc));
		param.add(new BasicNameValuePair("itemBc", itemBc));
		param.add(new BasicNameValuePair("transDate", transDate));
		httpClient.post(libUrl, param, "");
		return libUrl;
	}

	/**
	 * Reads the config file on every call and ignores the cached libUrl, which saveLibUrl also
	 * leaves unchanged.
	 */
	public String getLibUrl() throws InvalidFileFormatException, IOException {
		return this.util.getLibUrl();
	}

	public void saveLibUrl(String url) throws InvalidFileFormatException,
			IOException {
		util.saveLibUrl(url);
	}

	public String authenticate(String username, String password) throws Exception {
		if (this.libUrl == null) {
			this.libUrl = this.util.getLibUrl();
		}
		// The path goes into the cached field itself, once, so later posts from this instance use
		// it too.
		if (!this.libUrl.endsWith("/bin/svc/circSvc")) {
			this.libUrl = this.libUrl + "/bin/svc/circSvc";
		}
		String ssid = "";
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		param.add(new BasicNameValuePair("username", username));
		param.add(new BasicNameValuePair("password", password));
		param.add(new BasicNameValuePair("op","auth"));
		OpalsHttpResponse resp = this.httpClient.post(libUrl, param, "");
		// Builds a fallback result from 444 and the status code, so status 500 gives 444500. A 200
		// response whose JSON code is 2 gives 4442002, and only code 0 replaces the result with
		// the server's ssid.
		ssid = 444 + "" + resp.getStatusCode();
		if (resp.getStatusCode() == HttpURLConnection.HTTP_OK && !"".equals(resp.getContent())) {
			String json = resp.getContent();
			JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
			int code = jsonObject.get("code").getAsInt();
			ssid = ssid + code;
			if(code == 0) {
				ssid = jsonObject.get("ssid").getAsString();
			}
		}
		return ssid;
	}

}
