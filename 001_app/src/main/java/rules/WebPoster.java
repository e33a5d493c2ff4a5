/*
 * Sends URL-encoded form fields by HTTP POST and returns the reply body as text, or an empty
 * string on failure. postFormWithStatus does the work, while uploadImage and postForm supply
 * fields and a display mode. Its int array is both input, choosing which failures appear in
 * dialogs, and output, reporting how the request ended.
 */
package rules;

import app.format.MathElement;
import app2.AppState;
import app2.Messages;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;

import javax.swing.JOptionPane;

/**
 * WebPoster: posts form data to the web server and returns its response.
 */
public class WebPoster {
	static public String uploadImage(String firstNumber, String secondNumber, String content) {
		// Content over the configured limit is counted in AppState.bigImages and never sent.
		if (content.length() > AppState.maxTextLength) {
			AppState.bigImages += 1;
			return "";
		}
		String address = "http://www.writer-host.example/prog/writeImageDepot.php";
		String[] names = new String[3];
		names[0] = "num1";
		names[1] = "num2";
		names[2] = "contenu";
		String[] values = new String[3];
		values[0] = MathElement.scrambleText(firstNumber);
		values[1] = MathElement.scrambleText(secondNumber);
		values[2] = content;
		return postForm(address, names, values);
	}

	public static String postForm(String u, String[] nom_val, String[] valeur_val) {
		// Mode 2: only error text returned by the server is shown to the user.
		return postFormWithStatus(u, nom_val, valeur_val, new int[]{2});
	}

	/**
	 * erreurReference[0] on entry: 1 shows a dialog on connection failure, 2 shows server-reported
	 * errors; on return: 0 success, 1 request failed, 2 the reply held the error marker. Names and
	 * values are paired by index.
	 */
	public static String postFormWithStatus(String u, String[] nom_val, String[] valeur_val, int[] erreurReference) {
		boolean affichageErreur = erreurReference[0] == 1, affichageSimple = erreurReference[0] == 2;
		erreurReference[0] = 0;
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		URLConnection conn = null;
		InetAddress inetAddress = null;
		try {
			inetAddress = InetAddress.getLocalHost();
		} catch (UnknownHostException exception) {
			inetAddress = InetAddress.getLoopbackAddress(); // only the ip field is affected: the request is still sent and its reply used
			if (affichageErreur) JOptionPane.showMessageDialog(null, Messages.translate("serveur_inconnu"));
		}
		StringBuffer result = new StringBuffer(), sb = new StringBuffer();
		try {
			if (nom_val.length > 0) {
				sb.append(URLEncoder.encode(nom_val[0], "UTF-8") + "=" + URLEncoder.encode(valeur_val[0], "UTF-8"));
				for (int i = 1; i < nom_val.length; i++) {
					sb.append("&" + URLEncoder.encode(nom_val[i], "UTF-8") + "=" + URLEncoder.encode(valeur_val[i], "UTF-8"));
				}
			}
			// The local address is always appended as an "ip" field after the caller's fields.
			sb.append("&" + URLEncoder.encode("ip", "UTF-8") + "=" + URLEncoder.encode("" + inetAddress, "UTF-8"));
			URL url = new URL(u);
			conn = url.openConnection();
			conn.setDoOutput(true);
			// The longer connect timeout applies only when the URL contains "exist" after its
			// first character.
			if (u.indexOf("exist") > 0) conn.setConnectTimeout(30000); // 30 s.
			wr = new OutputStreamWriter(conn.getOutputStream(), "utf-8");
			wr.write(sb.toString());
			wr.flush();
			rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			for (int ci = rd.read(); ci >= 0; ci = rd.read()) result.append((char) ci);
		} catch (Exception exception) {
			erreurReference[0] = 1;
			if (affichageErreur) JOptionPane.showMessageDialog(null, Messages.translate("serveur_inconnu"));
			result.setLength(0);
		} finally {
			// Close failures are ignored, including when a stream was never opened.
			try {wr.close();} catch (Exception exception) {}
			try {rd.close();} catch (Exception exception) {}
		}
		String errorMessageStart = "epsilonwriterspaceerror";
		// Everything up to and including the marker is dropped and the rest is taken as the error
		// message.
		int x = result.indexOf(errorMessageStart);
		if (x >= 0) {
			if (erreurReference[0] == 0) erreurReference[0] = 2;
			result.delete(0, x + errorMessageStart.length());
			// Inserts a newline every 100 characters; the step is 101 because each insert shifts
			// the rest, so 250 characters get breaks after the 100th and 200th.
			for (int i = 100; i < result.length(); i += 101) result.insert(i, '\n');
		}
		String r = result.toString().trim();
		// In mode 2 a message starting with "#" is a translation key; the dialog is shown and an
		// empty string returned.
		if (erreurReference[0] != 1 && affichageSimple && x >= 0) {
			if (r.startsWith("#")) r = Messages.translate(r.substring(1));
			JOptionPane.showMessageDialog(null, Messages.translate("erreur").toUpperCase() + "\n" + r);
			return "";
		}
		// Any failure or server error returns an empty string, and callers read erreurReference to
		// tell them apart.
		if (erreurReference[0] != 0) return "";
		return r;
	}
}
