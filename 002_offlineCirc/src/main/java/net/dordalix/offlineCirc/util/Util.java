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
	private File transFile = new File(TRANS_FILE);
	private Properties config = new Properties();
	private final String[] TRANS_LOG_FILE_HDR = { "datePost", "transType", "userBc", "itemBc", "transDate", "dateDue", "status",
			"idLoan", "notes" };

	/*-------------------------------------------------------------------------
	 * Configuration
	 *-------------------------------------------------------------------------*/
	/**
	 * Get Library URL from config file
	 * 
	 * @return library URL
	 */
	public String getLibUrl() {
		String url = "";

		try (InputStream input = new FileInputStream(CONFIG_FILE)) {
			// Each call reloads the file into the shared config. A missing key gives null, and an
			// unreadable file gives "".
			config.load(input);
			url = config.getProperty("libUrl");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Get library name from config file
	 * 
	 * @return library name
	 * 
	 */
	public String getLibName() {
		String libName = "";
		try (InputStream input = new FileInputStream(CONFIG_FILE)) {
			config.load(input);
			libName = config.getProperty("libname");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return libName;
	}

	/**
	 * Save library URL to configuration file
	 * 
	 * @param url - URL to library
	 * @throws InvalidFileFormatException
	 * @throws IOException
	 */
	public void saveLibUrl(String url) throws InvalidFileFormatException, IOException {
		// Opening the stream truncates the file at once, and store writes every property held in
		// config. The library name survives only if config was already loaded or set in this
		// instance.
		OutputStream outfile = new FileOutputStream(CONFIG_FILE);
		config.put("libUrl", url);
		config.store(outfile, null);
		outfile.close();
	}

	/**
	 * Save library name to configuration file
	 * 
	 * @param libName - Library name
	 * @throws InvalidFileFormatException
	 * @throws IOException
	 */
	public void saveLibName(String libName) throws InvalidFileFormatException, IOException {
		// Same as saveLibUrl: the file is truncated first, and the URL is kept only if config
		// already holds it.
		OutputStream outfile = new FileOutputStream(CONFIG_FILE);
		config.put("libname", libName);
		config.store(outfile, null);
		outfile.close();
	}

	/*-------------------------------------------------------------------------
	 * Transaction file management
	 *-------------------------------------------------------------------------*/

	/**
	 * Load all loan transactions from transaction file
	 * 
	 * @return List of loan transactions in transaction file
	 */
	public List<CircTrans> loadLoanTrans() {
		return loadTrans(TransType.LOAN);
	}

	/**
	 * Load all return transactions from transaction file
	 * 
	 * @return List of return transactions in transaction file
	 */
	public List<CircTrans> loadReturnTrans() {
		return loadTrans(TransType.RETURN);
	}

	/**
	 * Load all renewal transactions from transaction file
	 * 
	 * @return List of renewal transactions in transaction file
	 */
	public List<CircTrans> loadRenewalTrans() {
		return loadTrans(TransType.RENEWAL);
	}

	/**
	 * Load all transactions
	 * 
	 * @return List of transactions
	 */
	public List<CircTrans> loadTrans() {
		List<CircTrans> transList = new ArrayList<>();

		if (transFile.exists()) {
			try (CSVReader csvReader = new CSVReader(new FileReader(transFile))) {
				String[] nextTrans;
				while ((nextTrans = csvReader.readNext()) != null) {
					TransType transType = TransType.LOAN;
					// Rows with fewer than four columns, or an unknown type, default to LOAN.
					// valueOf is reached only for the three listed names, so it cannot throw. A
					// row with fewer than three columns throws in the next line, which ends
					// loading and returns the rows read so far.
					if ((nextTrans.length > 3) && (nextTrans[3].equals("RETURN") || nextTrans[3].equals("RENEWAL")
							|| nextTrans[3].equals("LOAN"))) {
						transType = TransType.valueOf(nextTrans[3]);
					}
					transList.add(new CircTrans(nextTrans[0], nextTrans[1], nextTrans[2], transType));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return transList;
	}

	/**
	 * Load transactions by transaction type
	 * 
	 * @param transType - Transaction type: LOAN, RETURN and RENEWAL
	 * @return List of transactions
	 */
	public List<CircTrans> loadTrans(TransType transType) {
		List<CircTrans> transList = new ArrayList<>();

		if (transFile.exists()) {
			try (CSVReader csvReader = new CSVReader(new FileReader(transFile))) {
				String[] nextTrans;
				while ((nextTrans = csvReader.readNext()) != null) {
					// The match uses getName(), as saveTrans writes it, while loadTrans() uses the
					// enum constant name. The two readers agree only while both names are the
					// same.
					if ((nextTrans.length > 3) && transType.getName().equals(nextTrans[3])) {
						transList.add(new CircTrans(nextTrans[0], nextTrans[1], nextTrans[2], transType));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return transList;
	}

	/**
	 * Save transaction to transaction file
	 * 
	 * @param trans - Transaction to save
	 * @throws IOException
	 */
	public void saveTrans(CircTrans trans) throws IOException {
		// Appends one row in the column order userBc, itemBc, transDate, type, which both readers
		// expect.
		FileWriter outputfile = new FileWriter(transFile, true);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<>();

		data.add(new String[] { trans.getUserBc(), trans.getItemBc(), trans.getTransDate(),
				trans.getTransType().getName() });
		writer.writeAll(data);
		writer.close();
	}

	/**
	 * Save transaction list to transaction file
	 * 
	 * @param transList - Transactions list to save
	 * @throws IOException
	 */
	public void saveTransList(List<CircTrans> transList) throws IOException {
		// Replaces the whole file. An empty list leaves an existing file with no rows.
		FileWriter outputfile = new FileWriter(transFile);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<>();

		for (CircTrans trans : transList) {
			data.add(new String[] { trans.getUserBc(), trans.getItemBc(), trans.getTransDate(),
					trans.getTransType().getName() });
		}

		writer.writeAll(data);
		writer.close();
	}

	/**
	 * Log a transaction to the daily log file
	 * 
	 * @param transType  - Transaction type
	 * @param userBc     - User barcode
	 * @param itemBc     - Item barcode
	 * @param datePost   - Date and time when transaction is posted
	 * @param transDate  - Transaction date
	 * @param dateDue    - Date due for loan
	 * @param status     - Transaction result status
	 * @param idLoan     - Circulation transaction ID
	 * @param notes      - Any additional text
	 * @throws IOException
	 */
	public void logTrans(String transType, String userBc, String itemBc, String datePost, String transDate,
			String dateDue, String status, String idLoan, String notes) throws IOException {

		// The log file is chosen by the first ten characters of datePost, so datePost must be at
		// least ten characters long. A shorter value throws StringIndexOutOfBoundsException before
		// any file is touched.
		String logFileName = String.format(TRANS_LOG_FILE_NAME_FMT, datePost.substring(0, 10));
		File transLogFile = new File(logFileName);

		System.out.println(logFileName);
		// This must run before the FileWriter is created, because opening in append mode creates
		// the file and would make it look as if it already existed.
		boolean writeHeader = !transLogFile.exists(); // only write header if file is newly created
		FileWriter outputfile = new FileWriter(transLogFile, true);
		CSVWriter writer = new CSVWriter(outputfile);

		List<String[]> data = new ArrayList<>();

		if (writeHeader)
			data.add(TRANS_LOG_FILE_HDR);
		data.add(new String[] { datePost, transType, userBc, itemBc, transDate, dateDue, status, idLoan, notes });
		writer.writeAll(data);
		writer.close();
	}

	/**
	 * Check if URL is a valid URL
	 * 
	 * @param urlStr - URL
	 * @return true if URL is a valid URL, otherwise false
	 */
	public boolean isValidURL(String urlStr) {
		try {
			// This checks syntax only and makes no network connection.
			new URL(urlStr);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/**
	 * Test if URL connects to a website and page exists
	 *  
	 * @param url - URL
	 * @return - true only if connection is successful, otherwise false 
	 */
	public boolean checkUrlConn(String url) {
		try {
			// This is a static setting and affects every HttpURLConnection in the JVM. Any
			// redirect therefore counts as a failed check, since only 200 passes.
			HttpURLConnection.setFollowRedirects(false);
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns current date as String
	 * @return Date in yyyy-MM-dd format
	 */
	public String getCurDatetimeStr() {
		// Uses the system default time zone, and the result holds only the date.
		LocalDate date = LocalDate.now();

		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
		return date.format(formatter);

	}

}
