/*
 * Handles local storage under a .opals-offline-circ folder in the user's home directory: a
 * properties file for the library URL and name, a CSV of pending transactions, and one CSV log per
 * posting day. Pending rows have four columns (user barcode, item barcode, date, type name);
 * CircService appends, reads and rewrites them through this class. It also has simple URL checks
 * and the current date string.
 */
package net.dordalix.offlineCirc.util;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.dordalix.offlineCirc.service.CircTrans;
import net.dordalix.offlineCirc.service.TransType;

import org.ini4j.InvalidFileFormatException;

public class Util {
	
	private final String CONFIG_FILE = "opals.ini";
	private final String TRANS_FILE = "opals-pending-trans.csv";
	private final String TRANS_LOG_FILE_NAME_FMT = "log-%s.csv";
	
	private File transFile;
	private File configFile;
	/**
	 * One Properties object is shared by every read and save, so keys loaded earlier stay in
	 * memory and are written back on each save.
	 */
	private Properties config = new Properties();
	private final String[] TRANS_LOG_FILE_HDR = {
			"datePost","transType","userBc","itemBc","transDate",
			"dateDue","status","idLoan","notes"};
	
	private String opalsDir = System.getProperty("user.home") + "/.opals-offline-circ";
	
	public Util(){
		File directory = new File(opalsDir);
		if (!directory.exists()){
			// mkdir creates only the last folder, which is enough here because the user home
			// already exists.
			directory.mkdir();
		}
		this.transFile = new File(opalsDir+"/"+TRANS_FILE);
	}
	
	/**
	 * Returns "" if the config file cannot be read, and null if the file has no libUrl key.
	 */
	public String getLibUrl(){
		String url = "";
		try (InputStream input = new FileInputStream(opalsDir+"/"+CONFIG_FILE)) {
			config.load(input);
			url = config.getProperty("libUrl");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return url;
	}

	public String getLibName(){
		String libName = "";
		try (InputStream input = new FileInputStream(opalsDir+"/"+CONFIG_FILE)) {
			config.load(input);
			libName = config.getProperty("libname");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return libName;
	}
	
	/**
	 * Rewrites the whole config file with every key held in config, not only libUrl; a libname
	 * saved by an earlier call in the same instance is kept.
	 */
	public void saveLibUrl(String url) throws InvalidFileFormatException, IOException {
		OutputStream outfile = new FileOutputStream(opalsDir+"/"+CONFIG_FILE);
		config.put("libUrl", url);
		config.store(outfile,null);
		outfile.close();
	}
	
	public void saveLibName(String libName) throws InvalidFileFormatException, IOException {
		OutputStream outfile = new FileOutputStream(opalsDir+"/"+CONFIG_FILE);
		config.put("libname", libName);
		config.store(outfile,null);
		outfile.close();
	}
	
	public List<CircTrans> loadLoanTrans(){
		return loadTrans(TransType.LOAN);
	}
	
	public List<CircTrans> loadReturnTrans(){
		return loadTrans(TransType.RETURN);
	}
	
	public List<CircTrans> loadRenewalTrans(){
		return loadTrans(TransType.RENEWAL);
	}
	
	/**
	 * Reads every row, whatever its type; it returns an empty list when the file does not exist.
	 */
	public List<CircTrans> loadTrans(){
		List<CircTrans> transList = new ArrayList<>();
		if (transFile.exists()) {
			try (CSVReader csvReader = new CSVReader(new FileReader(transFile))) {
				String[] nextTrans;
				while ((nextTrans = csvReader.readNext()) != null) {
					TransType transType = TransType.LOAN;
					// A row with no fourth column or with an unknown type name is read as a loan.
					if (nextTrans.length > 3 && (nextTrans[3].equals("RETURN") || nextTrans[3].equals("RENEWAL") || nextTrans[3].equals("LOAN"))) {
						transType = TransType.valueOf(nextTrans[3]);
					}
					transList.add(new CircTrans(nextTrans[0],nextTrans[1],nextTrans[2],transType));
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return transList;
	}
	
	public List<CircTrans> loadTrans(TransType transType){
		List<CircTrans> transList = new ArrayList<>();
		if (transFile.exists()) {
			try (CSVReader csvReader = new CSVReader(new FileReader(transFile))) {
				String[] nextTrans;
				while ((nextTrans = csvReader.readNext()) != null) {
					// Keeps only rows whose fourth column equals the type's name; shorter rows are
					// skipped.
					if (nextTrans.length > 3 && transType.getName().equals(nextTrans[3])) {
						transList.add(new CircTrans(nextTrans[0],nextTrans[1],nextTrans[2],transType));
					}
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return transList;
	}
	
	public void saveTrans(CircTrans trans) throws IOException{
		// Opens the file in append mode, so one row is added without rereading or rewriting the
		// others.
		FileWriter outputfile = new FileWriter(transFile,true);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<String[]>();
		data.add(new String[] { trans.getUserBc(), trans.getItemBc(), trans.getTransDate(), trans.getTransType().getName() });
		writer.writeAll(data);
		writer.close();
	}
	
	public void saveTransList(List<CircTrans> transList) throws IOException{
		// Opens without append, so the file is replaced by exactly the given list; an empty list
		// leaves an empty file.
		FileWriter outputfile = new FileWriter(transFile);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<String[]>();
		for (CircTrans trans : transList) {
			data.add(new String[] { trans.getUserBc(), trans.getItemBc(), trans.getTransDate(), trans.getTransType().getName() });
		}
		writer.writeAll(data);
		writer.close();
	}
	
	public void logTrans(String transType, String userBc, String itemBc, String datePost, String transDate,
			String dateDue, String status, String idLoan, String notes) throws IOException{
		// The file name uses the first ten characters of datePost; with a yyyy-MM-dd date from
		// getCurDatetimeStr, each posting day gets its own log file.
		String logFileName = opalsDir+"/"+String.format(TRANS_LOG_FILE_NAME_FMT,datePost.substring(0, 10));
		File transLogFile = new File(logFileName);
		System.out.println(logFileName);
		// Checked before the FileWriter creates the file, so the header is written only once per
		// log file.
		boolean writeHeader = !transLogFile.exists();
		FileWriter outputfile = new FileWriter(transLogFile,true);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<String[]>();
		if (writeHeader) {
			data.add(TRANS_LOG_FILE_HDR);
		}
		data.add(new String[] { datePost, transType, userBc, itemBc, transDate, dateDue, status, idLoan, notes });
		writer.writeAll(data);
		writer.close();
	}

	/**
	 * Checks only that the string parses as a URL; no connection is made.
	 */
	public boolean isValidURL(String urlStr){
		try {
			new URL(urlStr);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}
	
	/**
	 * Sends a HEAD request and returns true only for a 200 reply; any other status, including a
	 * redirect, and any IO error give false.
	 */
	public boolean checkUrlConn(String url){
		try {
			// This setting is static, so it turns off redirect following for every
			// HttpURLConnection in the JVM, not only this one.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			} else {
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Only the date is returned, with no time part, in yyyy-MM-dd form (ten characters).
	 */
	public String getCurDatetimeStr() {
		LocalDate date = LocalDate.now(); // Get the current date
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		return date.format(formatter);
	}

}
