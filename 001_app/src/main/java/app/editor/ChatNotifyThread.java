package app.editor;

import app2.AppState;
import app.remote.ServerApi;

// signale au serveur de discussion les documents ouverts en mode chat
public class ChatNotifyThread extends Thread {
    
    EditorCell[] sessions;

    public ChatNotifyThread(EditorCell[] sessions) {
        this.sessions = sessions;
    }
    
    // special thread pour informer a l'arriere plan
    @Override
    public void run() {
        // prend contact avec le serveur de chat
        ServerApi.pollChat();
        try {
        	// signale les docs ouverts
        	for (int i = 0; i<AppState.columnCount; i++) {
        		EditorCell question = sessions[i];
        		if (question == null) continue;
        		// Only windows in chat style "C" are reported.
        		if (!question.cursorStyle.equals ("C")) continue;
        		String sujet = question.cursorCode;
        		// Split at the first '-': "12-34" sends "12" and "34". Without a '-' the whole
        		// code goes to sendConnected.
        		int sep = sujet.indexOf ("-");
        		if (sep >= 0) {
        			ServerApi.sendLivedocConnected ( AppState.siteName,
        					sujet.substring (0, sep), sujet.substring (sep + 1), "");
        		} else {
        			ServerApi.sendConnected ( AppState.siteName, sujet, "");
        		}
            }
        } catch (Exception e) {
            System.out.println ("InformerChatRun : " + e.getMessage());
        }
        // Reset even when a send has failed.
        AppState.isQuiet = false;
    }
}
