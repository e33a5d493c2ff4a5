package app.remote;

// envoie au serveur la version et le mode d'exécution
public class ConnectionReporter extends Thread {

	String type;

	public ConnectionReporter(String mode) {
		type = mode;
	}

	@Override
	public void run() {
		// Names and values pair up by position, so both arrays must keep the same order.
		String[] champs = new String[] { "version", "mode" };

		String[] valeurs = new String[] { "2.3", type };

		String url = "http://www.updates.example/prog/connexion.php";

		ServerApi.callServer(url, champs, valeurs);
	}

}
