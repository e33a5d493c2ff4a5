/*
 * Shows information, warning and error messages and yes/no questions in Swing option dialogs over
 * the main window. showMessage strips an "err:" or "warn:" prefix to pick the dialog type. While a
 * message dialog is open, further messages are queued rather than shown. After that dialog closes,
 * they appear together in one dialog, one per line, with the type of the last queued message.
 */
package rules;

import app.format.ConsList;
import app.format.MathElement;
import app.format.Symbol;
import app2.AppState;
import app2.Messages;

import javax.swing.JOptionPane;

// Message and confirmation dialogs.
public class MessageDialogs
{ private static boolean waitingOnErrorBox;
  private static MathElement messagesList = null;
  private static int messageEtat;
  public static void show(String chain) { showMessage(chain); }

  public static void showMessage(String chain)
  // message box; prefixes "err:" and "warn:" select the message type
  { int option = JOptionPane.INFORMATION_MESSAGE;
    if (chain.startsWith("err:"))
    { option = JOptionPane.ERROR_MESSAGE;
      chain = chain.substring(4);
    }
    else if (chain.startsWith("warn:"))
    { option = JOptionPane.WARNING_MESSAGE;
      chain = chain.substring(5);
    }
    if (waitingOnErrorBox)
    // a dialog is already showing: queue the message (last 6 kept)
    { messageEtat = option;
      // Once six messages are held, the oldest is dropped before appending, so a seventh message
      // removes the first.
      if (ConsList.length(messagesList)>=6)
        messagesList = ConsList.cdr(messagesList);
      messagesList = ConsList.appendNewItem(messagesList,Symbol.ofLiteral(chain));
      return;
    }
    waitingOnErrorBox = true;
    JOptionPane.showMessageDialog
       (AppState.mainWindow,chain,"epsilonwriter",option);
    if (messagesList!=null)
    { chain="";
      while (messagesList!=null)
      { chain+=MathElement.toVerbatimString(ConsList.car(messagesList))+"\n";
        messagesList = ConsList.cdr(messagesList);
      }
      JOptionPane.showMessageDialog
            (AppState.mainWindow,chain,"epsilonwriter",messageEtat);
    }
    waitingOnErrorBox = false;
  }
  
  /**
   * Always returns false; an empty text becomes the translated default error message.
   */
  public static boolean reportError(String extra)
  { if (extra.equals("")) extra = Messages.translate("erreur");
    showMessage("err:"+extra);
    return false;
  }
    
  public static boolean confirm(String title, String message) { return confirmYesNo(title,message); }

  public static boolean confirmYesNo(String title, String message)
  {
    if (title.equals("")) title="epsilonwriter";
    // Closing the dialog without choosing counts as no.
    if (JOptionPane.showConfirmDialog
           (AppState.mainWindow,message,title,
            JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE)
             == JOptionPane.YES_OPTION)
      return true;
    else return false;
  }
    
  public static int confirmChoice(String title, String message)
  { int res;
    if (title.equals("")) title="epsilonwriter";
    // The raw option code is returned, so callers must tell yes, no, cancel and a closed dialog
    // apart.
    res = JOptionPane.showConfirmDialog
           (AppState.mainWindow,message,title,
            JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
    return res;
  }
  
}
