/*
 * Reads and writes two local files: a properties file holding libUrl and an append-only CSV of
 * loans. Both are opened by relative name, so they resolve against the working directory, and both
 * config methods share one Properties object.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.dordalix.offlineCirc.service.Loan;

import org.ini4j.InvalidFileFormatException;

public class Util {

	private final String CONFIG_FILE = "opals.ini";
	private final String TRANS_FILE = "transactions.csv";
	private File transFile = new File(TRANS_FILE);
	private Properties config = new Properties();

	/**
	 * Returns an empty string if the file cannot be read, and null if it loads but has no libUrl
	 * key.
	 */
	public String getLibUrl() {
		String url = "";
		try (InputStream input = new FileInputStream(CONFIG_FILE)) {
			this.config.load(input);
			url = this.config.getProperty("libUrl");
		} catch (IOException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Writes out the whole shared Properties object, so any keys loaded by an earlier getLibUrl
	 * are saved again too.
	 */
	public void saveLibUrl(String url) throws InvalidFileFormatException,
	IOException {
		OutputStream outfile = null;
		outfile = new FileOutputStream(CONFIG_FILE);
		this.config.put("libUrl", url);
		this.config.store(outfile, null);
		outfile.close();
	}

	public List<Loan> loadLoanTrans() {
		List<Loan> loanList = new ArrayList<Loan>();
		// Each row needs at least three columns; a missing file or a short row stops reading and
		// returns the loans read so far.
		try (CSVReader csvReader = new CSVReader(new FileReader(transFile))) {
			String[] nextLoan;
			while ((nextLoan = csvReader.readNext()) != null) {
				loanList.add(new Loan(nextLoan[0], nextLoan[1], nextLoan[2]));
			}
			return loanList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loanList;
	}

	public void saveLoanTrans(Loan loan) throws IOException {
		// The true flag opens the file in append mode, so each call adds one row after the
		// existing ones.
		FileWriter outputfile = new FileWriter(transFile, true);
		CSVWriter writer = new CSVWriter(outputfile);
		List<String[]> data = new ArrayList<String[]>();
		data.add(new String[] { loan.getUserBc(),loan.getItemBc(), loan.getTransDate() });
		writer.writeAll(data);
		writer.close();
	}

	public boolean isValidURL(String urlStr) {
		try {
			new URL(urlStr);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}

}
