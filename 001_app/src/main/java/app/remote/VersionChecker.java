/*
 * Background thread that fetches a text from the server and, when it is non-empty and lacks the
 * error prefix, stores it in AppState.baseText and sets verbose.
 */
package app.remote;

import app2.AppState;

// //////////////// gestion appel de fonction distante pour contrôle version ////////////////////////////
public class VersionChecker extends Thread {
	String url;

	public VersionChecker() {
		url = "http://www.updates.example/download/info/DerniereVersion.txt";
	}

	@Override
	public void run() {
		String s = ServerApi.fetchUrlText(url);

		if (!s.equals("") && !s.startsWith("µqError")) {
			AppState.baseText = s;
			AppState.verbose = true;
		}

	}

}
