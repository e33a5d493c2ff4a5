/*
 * Background pass that asks the server, for each polled editor window, when its document last
 * changed, and flags windows whose server date is newer than the one they hold. The server answers
 * "date|name"; a missing or leading separator or an unusable date sets the window's hint to
 * "erreur". News is raised only for depth 10 windows changed by a name other than this site's, and
 * then rings in chat mode or sets isCollapsed otherwise.
 */
package app.editor;

import app2.AppState;
import java.util.Date;
import app.remote.ServerApi;
import app.format.MathElement;
import app.format.TimeUtil;

public class LiveStatusThread extends Thread {

    EditorCell[] sessions;

    public LiveStatusThread(EditorCell[] sessions) {
        this.sessions = sessions;
    }
    
    // special thread pour le traitement du live
    @Override
    public void run() {
        // envoie pour chaque fenetre la date de ses documents
        // collecte la reponse
        String response;
        String livedate, title;
        boolean newthings = false;
        int sep;
        try {
            for (int i = 0; i<AppState.columnCount; i++) {
                EditorCell serv = sessions[i];
                if (serv == null) continue;
                // Only depth 1, unlocked depth 2 and depth 10 windows are polled.
                if (serv.depth != 1 && ! (serv.depth == 2 && !(serv.locked)) && serv.depth != 10)
                    continue;
                response = ServerApi.getModifiedAt (true, serv.prefix, serv.suffix);
                // on obtient une reponse date + | + nom, ou erreur
                sep = response.indexOf ("|");
                // A separator at position 0 means an empty date and is treated as an error, like
                // no separator.
                if (sep <= 0) {
                    serv.hint = "erreur";
                } else {
                    livedate = response.substring (0, sep);
                    Date newDate = TimeUtil.parseDate (livedate);
                    if (TimeUtil.isNotAfterMin (newDate)) {
                        serv.hint = "erreur";
                    } else {
                        // compare date
                        if (serv.startDate == null  || 
                                TimeUtil.isBefore (serv.startDate, newDate)){
                            // marque la fenetre comme modifiee
                            serv.modified = true;
                            MathElement termDate = TimeUtil.parseTerm (response.substring (0, sep));
                            title = response.substring (sep + 1).trim();
                            // For "2|other", a depth 10 window whose lastModified is earlier than
                            // 2 raises news; an answer naming this site itself does not.
                            if (serv.depth == 10
                                && MathElement.isBeforeNullable (serv.lastModified, termDate)
                                && !title.equals (AppState.siteName)) {
                                newthings = true;    
                            }
                            // Stored even when no news is raised, so the same change is not
                            // announced twice.
                            serv.lastModified = termDate;
                        }
                    }
                }
            }
        // fin for
        } catch (Exception e) {
            // An exception stops polling the remaining windows, but news already found is still
            // signalled below.
            System.out.println (
                    "LiveSansConNewThings : " + e.getMessage());
        }
        if (newthings) {
            if (AppState.isChat()) {
                SoundPlayer.playSonnerie();
            } else {
                AppState.isCollapsed = true;
            }
        }
        // Cleared at the end of every pass, including one cut short by an exception.
        AppState.isDone = false;
    }
}
