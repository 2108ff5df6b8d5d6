package net.dordalix.offlineCirc;

import javafx.application.Application;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import net.dordalix.offlineCirc.service.CircService;

import netscape.javascript.JSObject;

/**
 * Starts the program: a window whose WebView shows index.html, with a CircService set on the page
 * as window.circService.
 */
public class App extends Application {
	
	/** Held here, because the page's bridge keeps no strong reference to it. */
	private final CircService circService = new CircService();
	
	@Override
	public void start(Stage stage) {
		WebView webView = new WebView();
		WebEngine engine = webView.getEngine();
		engine.getLoadWorker().stateProperty().addListener((observable, oldState, state) -> {
			if (state == Worker.State.SUCCEEDED) {
				JSObject window = (JSObject) engine.executeScript("window");
				window.setMember("circService", circService);
				engine.executeScript("init()");
			}
		});
		engine.load(getClass().getResource("/index.html").toExternalForm());
		stage.setTitle("Offline Circulation");
		stage.setScene(new Scene(webView, 1000, 760));
		stage.show();
	}
	
	public static void main(String[] args) {
		launch(args);
	}
}
