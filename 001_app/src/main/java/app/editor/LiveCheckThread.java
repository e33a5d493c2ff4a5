/*
 * Runs once as a background thread and checks each of the first AppState.columnCount cells. For a
 * qualifying live cell, it asks the server whether that cell still holds control and leaves live
 * mode through LiveActions.leaveLive when the reply starts with "false". It then sets the cell's
 * hint to "erreur" for an empty reply and clears it otherwise. The first exception ends the scan
 * and is printed. AppState.isSkipped is reset afterwards in every case.
 */
package app.editor;

import app2.AppState;
import app.remote.ServerApi;

/**
 * Vérifie en tâche de fond que les documents en direct ont toujours la main (haveControl)
 */
public class LiveCheckThread extends Thread {

    EditorCell owner;
    EditorCell[] documents;

    public LiveCheckThread(EditorCell owner, EditorCell[]  documents) {
      this.owner = owner;
      this.documents = documents;
    }

    @Override
    public void run() {
        EditorCell c;
        String str;
        int x;

      try {

          // documents must hold at least columnCount entries; a shorter array throws, and the
          // catch ends the scan.
          for (int i = 0; i < AppState.columnCount; i++) {
            c = documents[i];
            if ((c == null) || (c.depth <= 0) ||
                (c.depth == 5 ) ||
                (!c.locked) ) continue;
            if (c.hasAnnotation) continue; // LiveActions is still setting the session up
            // The server is queried only for the owner at depth 1 to 4, or for a depth-10 cell
            // whose cursorOrder is positive.
            if (((  c == owner && c.depth > 0 && c.depth < 5) ||
                (c.depth == 10 && c.cursorOrder > 0)) &&
                (  c != null)) {
              // redemander si c'est encore le master
              x =  c.getCheckOrder();
              str = ServerApi.haveControl(  c.dirty,  c.prefix,  c.suffix,  c.label,  c.spacing, x);
              // A "false" reply is not empty, so after leaving live mode the hint is still cleared
              // below.
              if (str.startsWith("false")) {
                LiveActions.leaveLive(c, "laisser_main_live");
              }
              if (str.equals("")) {
                c.hint = "erreur";
              }

              else {
                c.hint = "";
              }

            }
          }
        } catch (Exception ex) {
          System.out.println("Erreur LiveSansConHaveControlThread : " + ex.getMessage());
        }
        AppState.isSkipped = false;
    }
}
