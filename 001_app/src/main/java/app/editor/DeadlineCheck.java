/*
 * Checks a deadline date, and the time left in a recurring period, against a date fetched from a
 * web service, keeping the results in static fields. fetchServerDate refreshes serverDate, year
 * and localDate, which remainingText and checkDeadline read right after calling it. checkDeadline
 * also writes AppState.pageIndex and deadlineValid, and can show an error dialog or end the
 * process. datePart and deadline return AppState.recentDir up to its first space.
 */
package app.editor;

import app.format.StringUtil;
import app.format.TimeUtil;
import app.remote.ServerApi;
import app2.AppState;
import app2.Messages;
import rules.MessageDialogs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DeadlineCheck {

   /**
    * Pattern letter k is the hour from 1 to 24. parseDate appends " 23:59:59" so that a bare date
    * parses with this pattern.
    */
   public static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd k:m:s");
   public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   public static DateFormat timeFormat = new SimpleDateFormat("k:m:s S");

   public static int year = 0;
   public static Date serverDate = null, localDate = null;
   public static Date periodEnd = null;
   public static int remainingDays = 0;
   public static Date periodStart = null;


   public static String remainingText() {
      String delay = "|dans=???|";
      fetchServerDate();
      if (serverDate == null || year == 0) return delay;
      Date periodDate = null;
      String dateText = ServerApi.fetchUrlText("http://formulapad.example/prog/finperiodeeval.php");
      if (!dateText.equals("") && !dateText.startsWith("µqError"))
         try {
            periodDate = dateTimeFormat.parse(dateText);
         } catch (Exception ex) {
            periodDate = null;
         }
      if (periodDate == null) {
         try {
            periodDate = dateFormat.parse(year + "-01-02");
         } catch (Exception ex) {
            periodDate = null;
         }
         // As a fallback, period ends fall every 8 days from January 2 of year. Example: server
         // date January 20 at 12:00 is 18.5 days on, and dividing by 8 gives 2 whole periods, so
         // January 18. One loop step then reaches January 26, leaving 5.5 days, which is shown as
         // "dans" with 4.5 days.
         if (periodDate != null) {
            long day = 86400000;
            long deltaDays = 8 * day;
            long serverMs = (serverDate.getTime() - periodDate.getTime()) / deltaDays;
            periodDate.setTime(periodDate.getTime() + serverMs * deltaDays);
            int cpt = 0;
            while (periodDate.before(serverDate)) {
               periodDate.setTime(periodDate.getTime() + deltaDays);
               cpt++;
               if (cpt > 100) return delay;
            }
         } else
            return delay;
      }
      long remainingTime = periodDate.getTime() - serverDate.getTime();
      // Under one day the full remainder is labelled "reste"; otherwise "dans" gets the remainder
      // minus one day.
      if (remainingTime < 0)
         delay = "|dans=???|";
      else if (remainingTime < 86400000)
         delay = TimeUtil.formatDuration("reste", remainingTime);
      else
         delay = TimeUtil.formatDuration("dans", remainingTime - 86400000);
      return delay;
   }

   public static boolean deadlineValid = true;

   //0-ne gère, 1-gère les messages, 2-quitte
   public static boolean checkDeadline(String deadline, int exit) {
      // showGrid or the date "0000-00-00" means no deadline: pageIndex gets 1000000 unless exit is
      // 2, and the check passes.
      if (AppState.showGrid || deadline.equalsIgnoreCase("0000-00-00")) {
         if (exit < 2)
            AppState.pageIndex = 1000000;
         return true;
      }
      Date deadlineDate = parseDate(deadline);
      fetchServerDate();
      if (localDate == null)
         localDate = new Date();
      deadlineValid = (deadlineDate != null && !deadlineDate.before(localDate));
      // pageIndex is the whole days left plus one. Example: the deadline day ends at 23:59:59 and
      // local time is 12:00 the day before, so about 36 hours divide down to 1 day and pageIndex
      // is 2. A passed deadline gives -1.
      if (exit < 2) {
         if (!deadlineValid)
            AppState.pageIndex = -1;
         else
            AppState.pageIndex = Math.round((deadlineDate.getTime() - localDate.getTime()) / 86400000L) + 1;
      }
      if (!deadlineValid && exit > 0) {
         String msg = AppState.getAppName() + "\n" + Messages.translate("date_depassee") + "\n" + Messages
               .translate("procurez_nouvelle");
         // Any underscore left in the composed text switches to a fixed English message.
         if (msg.indexOf("_") >= 0)
            msg = AppState.getAppName() + "\nThe deadline of this version of the application is exceeded.\n" +
                  "Please, get a new version on www.formulapad.example";
         MessageDialogs.showMessage("err:" + msg);
         if (exit == 2)
            System.exit(0);
      }
      return deadlineValid;
   }

   public static void fetchServerDate() {
      String dateText = ServerApi.fetchUrlText("http://formulapad.example/prog/datedujourjava.php");
      // An empty reply leaves earlier values in place. An unparsable reply clears serverDate and
      // year and falls back to the local clock.
      if (!dateText.equals(""))
         try {
            serverDate = dateTimeFormat.parse(dateText);
            year = StringUtil.parseRange(dateText, 0, 0);
            localDate = serverDate;
         } catch (Exception ex) {
            serverDate = null;
            year = 0;
            localDate = new Date();
         }
   }

   public static Date parseDate(String deadline) {
      try {
         return dateTimeFormat.parse(deadline + " 23:59:59");
      } catch (Exception ex) {
         return null;
      }
   }

   public static String datePart() {
      String recentName = AppState.recentDir;
      int blanc = recentName.indexOf(" ");
      if (blanc >= 0)
         return recentName.substring(0, blanc);
      return recentName;
   }

   // the licence deadline shown in the welcome message (CommandProcessor)
   public static String deadline() {
      return datePart();
   }
}
