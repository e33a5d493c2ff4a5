package app.editor;

import app2.AppState;
import app.format.MathElement;

/**
 * Saves a paragraph file of the document in the background.
 */
public class DocumentLoadThread extends Thread {

    EditorCell document;
    MathElement file;

    public DocumentLoadThread(EditorCell document, MathElement file) {
        this.document = document;
        this.file = file;
    }

    /**
     * Exceptions from the save are reported, and AppState.isLoaded is always reset.
     */
    public void run() {
        try {
            LiveActions.saveParaFile(document, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppState.isLoaded = false;
    }
}
