package app.editor;

import app.remote.ServerApi;
import app2.AppState;

public class ConnectionStateThread extends Thread {
    
    // special thread pour le suivi de l'etat de connexion
    @Override
    public void run() {
        // memorise l'etat de deconnexion precedent
        boolean corriger = AppState.checkSpelling;
        // checkSpelling holds the disconnected state here. Its old value is saved first so that a
        // change can be detected.
        refreshConnectionState();
        // genere l'evenement de changement d'etat de connection
        EditorCell root = EditorCell.activeContainer.getDocument();
        // Only a change from connected to disconnected fires "deconnexion"; reconnecting does not.
        if (!corriger && AppState.checkSpelling) {
            // c'est une deconnection
            new CommandProcessor (root, "deconnexion","","",0,0).process();
        }
        // si l'etat de connexion a change
        if ((!corriger && AppState.checkSpelling)
            ||  (corriger && !AppState.checkSpelling)) {
            // rafraichit la page d'accueil
            if (AppState.isChat()) {
                HomeScreen.refreshHome (root, false, true);
            } else if (root == EditorCell.rootCell) {
            	WorkspaceExplorer.openRoot (root);
            }
        }
        // signale la fin du thread
        AppState.isSelected = false;
    }
    
    // vrai tant que le thread tourne (MainWindow leve le drapeau en le lancant)
    public static boolean isRunning() {
        return AppState.isSelected;
    }

    // interroge le serveur sur l'etat de la connection
    // retourne vrai si etat de deconnection
    public static boolean refreshConnectionState() {
        // A reply such as "deconnexion|maintenance" sets currentTitle to "maintenance" and marks
        // the disconnected state; any other reply clears both.
        String response = ServerApi.getAlert (AppState.languageCode).trim();
        String code = "deconnexion|";
        if (response.startsWith (code)) {
            AppState.currentTitle = response.substring (code.length());
            AppState.checkSpelling = true; // entierement deconnecte
            return true;
        } else {
        	AppState.currentTitle = "";
            AppState.checkSpelling = false; // entierement connecte
        }
        // Always false when reached, since the disconnected case has already returned.
        return AppState.checkSpelling;
    }
}
