package app.editor;

import app2.AppState;
import app.format.TimeUtil;
import java.util.Date;

/**
 * Refreshes the live status, telling whether 30 seconds have passed since the document's time stamp.
 */
public class TimeoutCheckThread extends Thread {

    EditorCell document;

    public TimeoutCheckThread(EditorCell document) {
        this.document = document;
    }

    public void run() {
        boolean inactive = false;
        // A missing time stamp is replaced first, so the subtraction never meets null.
        if (document.timeStamp == null) {
            document.timeStamp = TimeUtil.minDate;
        }
        // 30000 ms is 30 seconds. Exactly 30 seconds already counts as inactive.
        if ((new Date().getTime() - document.timeStamp.getTime()) >= 30000) {
            inactive = true;
        }
        LiveActions.refreshLiveStatus(document, inactive);
        AppState.isPaused = false;
    }
}
