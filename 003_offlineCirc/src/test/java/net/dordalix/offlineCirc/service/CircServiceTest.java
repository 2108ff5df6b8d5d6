/*
 * The tests call CircService directly, the way the page would through window.circService. Each
 * test starts with the .opals-offline-circ folder deleted and a new CircSvcServer on a free
 * loopback port. Results are then checked in the server's replies, in the CSV log, or in what a
 * second CircService reads back from disk. Page callbacks are replaced by Callback, which records
 * its arguments and releases a latch. The load helper flattens a load call's first argument into
 * "type user item date" strings.
 */
package net.dordalix.offlineCirc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javafx.application.Platform;

import net.dordalix.offlineCirc.stubs.CircSvcServer;

import netscape.javascript.JSObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The circulation desk's tasks through CircService as App joins it, against the library server's
 * stand-in. user.home points under target/ (see the pom), so the files live there. The JavaFX
 * toolkit runs headless (Monocle, see the pom).
 */
class CircServiceTest {
	
	/**
	 * Resolved from user.home, so the cleanup before each test and the log check both read the
	 * folder where the tests expect CircService to keep its files.
	 */
	private final Path opalsDir = Path.of(System.getProperty("user.home"), ".opals-offline-circ");
	private HttpServer server;
	private String libUrl;
	private CircService circService;
	
	/** Stands in for a page callback, a JavaScript function: keeps the arguments it was called with. */
	static class Callback extends JSObject {
		/**
		 * The function's arguments without the leading this; it stays null until call runs.
		 */
		Object[] received;
		/**
		 * Released by the first call. Tests either await it or check that its count is still 1 to
		 * show the callback has not run yet.
		 */
		final CountDownLatch called = new CountDownLatch(1);
		
		@Override
		public Object call(String methodName, Object... args) {
			// The function's own call method: args[0] is this, the rest are the function's arguments.
			received = Arrays.copyOfRange(args, 1, args.length);
			// received is set before countDown, and countDown happens-before a returning await, so
			// a waiting test thread sees the arguments.
			called.countDown();
			return null;
		}
		/**
		 * Every JSObject method except call throws, so any other use of a callback makes the test
		 * fail at once.
		 */
		@Override
		public Object eval(String s) { throw new UnsupportedOperationException(); }
		@Override
		public Object getMember(String name) { throw new UnsupportedOperationException(); }
		@Override
		public void setMember(String name, Object value) { throw new UnsupportedOperationException(); }
		@Override
		public void removeMember(String name) { throw new UnsupportedOperationException(); }
		@Override
		public Object getSlot(int index) { throw new UnsupportedOperationException(); }
		@Override
		public void setSlot(int index, Object value) { throw new UnsupportedOperationException(); }
	}
	
	@BeforeAll
	static void startJavaFx() {
		// Platform.startup throws if the toolkit is already running, so it runs once for the class
		// instead of before each test.
		Platform.startup(() -> {});
	}
	
	@BeforeEach
	void startFromNoFiles() throws IOException {
		if (Files.exists(opalsDir)) {
			try (Stream<Path> files = Files.walk(opalsDir)) {
				// Reverse order puts deeper paths first, so files are deleted before their
				// folders. File.delete fails on a folder that is not empty.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
		// Only the parent is created. The folder itself stays absent, so every test begins with no
		// saved settings or transactions.
		Files.createDirectories(opalsDir.getParent());
		// Port 0 lets the system pick a free port. These credentials are the ones the login tests
		// use.
		server = CircSvcServer.start(0, "Test Library", "librarian", "secret");
		libUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		// Created only after the files are gone, so it reads no earlier test's data.
		circService = new CircService();
	}
	
	@AfterEach
	void stopServer() {
		server.stop(0);
	}
	
	/**
	 * Binds a free loopback port and closes it when the try block ends, so the URL names a port
	 * with nothing listening and a connection is refused.
	 */
	private static String closedUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return "http://127.0.0.1:" + socket.getLocalPort();
		}
	}
	
	/** What a load call hands its callback, one "type user item date" a transaction. */
	private static List<String> load(Consumer<JSObject> loadCall) {
		// load reads received right after the call returns, without awaiting the latch. A load
		// method must call its callback before returning, or received is still null here.
		Callback callback = new Callback();
		loadCall.accept(callback);
		List<String> rows = new ArrayList<>();
		for (Object trans : (Object[]) callback.received[0]) {
			CircTrans t = (CircTrans) trans;
			// An empty user barcode gives two spaces, as in "RETURN  I2 …".
			rows.add(t.getTransTypeName() + " " + t.getUserBc() + " " + t.getItemBc() + " " + t.getTransDate());
		}
		return rows;
	}
	
	@Test
	void settingsAreCheckedAndSavedWithTheServersName() throws Exception {
		assertFalse(circService.isValidURL("not a url"));
		assertTrue(circService.isValidURL(libUrl));
		assertTrue(circService.testUrlConn(libUrl));
		// A new CircService must read back both the saved URL and the name that the server was
		// started with.
		circService.saveLibUrl(libUrl);
		CircService restarted = new CircService();
		assertEquals(libUrl, restarted.getLibUrl());
		assertEquals("Test Library", restarted.getLibName());
		
		String down = closedUrl();
		// An unreachable URL still gets saved, but the library name read back is "".
		assertFalse(circService.testUrlConn(down));
		circService.saveLibUrl(down);
		assertEquals(down, new CircService().getLibUrl());
		assertEquals("", new CircService().getLibName());
	}
	
	@Test
	void logInNeedsTheRightPassword() throws Exception {
		circService.saveLibUrl(libUrl);
		AuthResponse wrong = circService.authenticate("librarian", "wrong");
		assertFalse(wrong.isAuthenticated());
		// CircSvcServer answers a wrong password with code 3, and that code must reach the
		// AuthResponse.
		assertEquals(3, wrong.getErrorCode());
		assertFalse(circService.isAuthenticated());
		
		AuthResponse right = circService.authenticate("librarian", "secret");
		assertTrue(right.isAuthenticated());
		assertFalse(right.getSsid().isEmpty());
		assertTrue(circService.isAuthenticated());
	}
	
	@Test
	void recordedTransactionsAreListedByTypeAndASameDayLoanOnce() throws IOException {
		circService.addLoan("U1", "I1", "2026-12-17 09:00:00");
		// Same user, item and day, but a later time. Only the 09:00 loan is expected in the lists.
		circService.addLoan("U1", "I1", "2026-12-17 15:30:00");
		circService.addReturn("I2", "2026-12-17 09:01:00");
		circService.addRenew("I3", "2026-12-17 09:02:00");
		
		// A new instance shows that the four records were kept on disk, not just in memory.
		CircService restarted = new CircService();
		assertEquals(List.of("LOAN U1 I1 2026-12-17 09:00:00", "RETURN  I2 2026-12-17 09:01:00",
				"RENEWAL  I3 2026-12-17 09:02:00"), load(restarted::loadTransList));
		assertEquals(List.of("LOAN U1 I1 2026-12-17 09:00:00"), load(restarted::loadLoanList));
		assertEquals(List.of("RETURN  I2 2026-12-17 09:01:00"), load(restarted::loadReturnList));
		assertEquals(List.of("RENEWAL  I3 2026-12-17 09:02:00"), load(restarted::loadRenewalList));
	}
	
	@Test
	void deleteRemovesItsRowAndAnUnknownTypeNothing() throws IOException {
		circService.addLoan("U1", "I1", "2026-12-17 09:00:00");
		circService.addReturn("I2", "2026-12-17 09:01:00");
		circService.addRenew("I3", "2026-12-17 09:02:00");
		circService.addLoan("U4", "I4", "2026-12-17 09:03:00");
		
		// "checkout" is not one of the type names used here, so no row goes and all four remain.
		circService.delTrans("U1", "I1", "2026-12-17 09:00:00", "checkout");
		assertEquals(4, load(circService::loadTransList).size());
		circService.delLoan("U1", "I1", "2026-12-17 09:00:00");
		circService.delReturn("I2", "2026-12-17 09:01:00");
		circService.delRenew("I3", "2026-12-17 09:02:00");
		assertEquals(List.of("LOAN U4 I4 2026-12-17 09:03:00"), load(new CircService()::loadTransList));
	}
	
	@Test
	void postGivesTheServersResultAfterLogInOnly() throws Exception {
		circService.saveLibUrl(libUrl);
		// Before any login, postTransFn gives null.
		assertNull(circService.postTransFn("U1", "I1", "2026-12-17 09:00:00", "LOAN"));
		
		circService.authenticate("librarian", "secret");
		TransPostRs loan = circService.postTransFn("U1", "I1", "2026-12-17 09:00:00", "LOAN");
		assertEquals("loan", loan.getTransType());
		assertEquals(0, loan.getStatus());
		// This is the first loan on a fresh server, so its id is 1. The due date is the loan day
		// plus 14: 2026-12-17 + 14 = 2026-12-31.
		assertEquals(1, loan.getLoanId());
		assertEquals("2026-12-31", loan.getDateDue());
		assertEquals("2026-12-17 09:00:00", loan.getDateLoan());
		
		// A renewal with no user recounts the due date from its own date: 2026-12-20 + 14 =
		// 2027-01-03.
		TransPostRs renewal = circService.postTransFn("", "I1", "2026-12-20 10:00:00", "RENEWAL");
		assertEquals("renew", renewal.getTransType());
		assertEquals(0, renewal.getStatus());
		assertEquals("2027-01-03", renewal.getDateDue());
		
		// postTrans, as the page calls it, posts while the JavaFX application thread is busy and
		// hands the result back on that thread afterwards.
		CountDownLatch fxThreadBusy = new CountDownLatch(1);
		// Holds the JavaFX application thread until the latch opens. Anything postTrans queues
		// with runLater therefore waits behind this runnable.
		Platform.runLater(() -> {
			try {
				fxThreadBusy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		Callback callback = new Callback();
		try {
			circService.postTrans("U2", "I2", "2026-12-17 09:05:00", "LOAN", callback);
			long deadline = System.currentTimeMillis() + 5000;
			// Polls the server's report every 50 ms for up to 5 s. I2 appearing there shows the
			// post finished while the FX thread was still blocked.
			while (!circService.getReport("2026-12-17").contains("I2") && System.currentTimeMillis() < deadline) {
				Thread.sleep(50);
			}
			assertTrue(circService.getReport("2026-12-17").contains("I2"));
			// A count of 1 means the callback has not been called yet, because it is waiting for
			// the FX thread.
			assertEquals(1, callback.called.getCount());
		} finally {
			// Releasing the latch in finally keeps the FX thread from staying blocked when an
			// assertion fails, which would stall the later tests.
			fxThreadBusy.countDown();
		}
		assertTrue(callback.called.await(5, TimeUnit.SECONDS));
		assertEquals("I2", ((TransPostRs) callback.received[0]).getItemBc());
	}
	
	@Test
	void logWritesTheHeaderOnceThenRowsInItsOrder() throws IOException {
		// The fourth argument becomes the first CSV column and names the file: "2026-12-18" goes
		// into log-2026-12-18.csv.
		circService.logPostTransRs("loan", "U1", "I1", "2026-12-18", "2026-12-17 09:00:00", "2026-12-31", "0", "1", "");
		circService.logPostTransRs("return", "", "I2", "2026-12-18", "2026-12-17 09:01:00", "", "1", "0",
				"Item not on loan");
		// The header appears once, rows follow in call order, and every field is quoted, empty
		// ones included.
		assertEquals(List.of(
				"\"datePost\",\"transType\",\"userBc\",\"itemBc\",\"transDate\",\"dateDue\",\"status\",\"idLoan\",\"notes\"",
				"\"2026-12-18\",\"loan\",\"U1\",\"I1\",\"2026-12-17 09:00:00\",\"2026-12-31\",\"0\",\"1\",\"\"",
				"\"2026-12-18\",\"return\",\"\",\"I2\",\"2026-12-17 09:01:00\",\"\",\"1\",\"0\",\"Item not on loan\""),
				Files.readAllLines(opalsDir.resolve("log-2026-12-18.csv")));
	}
	
	@Test
	void reportHoldsTheDaysPostsAndIsEmptyWhenRefused() throws Exception {
		circService.saveLibUrl(libUrl);
		// Without a session CircSvcServer answers 401 to report, and the test expects "[]" as the
		// result.
		assertEquals("[]", circService.getReport("2026-12-17"));
		
		circService.authenticate("librarian", "secret");
		circService.postTransFn("U1", "I1", "2026-12-17 09:00:00", "LOAN");
		// The server matches the day as a prefix of transDate, so the 09:00 loan is included.
		JsonArray report = JsonParser.parseString(circService.getReport("2026-12-17")).getAsJsonArray();
		assertEquals(1, report.size());
		assertEquals("I1", report.get(0).getAsJsonObject().get("itemBc").getAsString());
	}
}
