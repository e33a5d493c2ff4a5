/*
 * Formats and parses timestamps, checks that a string has the date-time shape, compares dates and
 * formats durations with translated day words. initConstants must run first, since it sets
 * minDate, the fallback for unparseable dates, and emptyTerm, which isValidTerm compares against
 * and parseTerm returns for empty input.
 */
package app.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app2.Messages;

public class TimeUtil {

    /**
     * Pattern k:m:s prints hours as 1 to 24 and no field is zero-padded, e.g. "9:5:7".
     */
    public static DateFormat timeFormat = new SimpleDateFormat("k:m:s");
    /**
     * Parsing uses kk (hours 1 to 24) while the output format below uses HH (0 to 23).
     */
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
    private static final DateFormat dateTimeOutputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static Date minDate = null;
    public static MathElement emptyTerm = null;

    public static String nowTime() {
        return timeFormat.format(new Date());
    }

    public static void initConstants() {
        try {
            minDate = dateTimeFormat.parse("0000-00-00 00:00:00");
        }
        catch(Exception ex) {
            minDate = null;
        }
        emptyTerm = new ConsList(Symbol.ofLiteral("0000-00-00"), Symbol.ofLiteral("00:00:00"));
    }

    /**
     * Example: 90061000 ms gives 90061 s, 1501 min, 25 h and 1 day, so fields of 1 h, 1 min and 1
     * s go through StringUtil.pad and get a "1 " plus translated "jour" prefix; a non-empty
     * paramName wraps the result as |name=...|, and negative input gives "".
     */
    public static String formatDuration(String paramName, long millis) {
        if (millis < 0) {
            return "";
        }
        String s;
        long secondes = millis / 1000;
        long minutes = secondes / 60;
        long heures = minutes / 60;
        long jours = heures / 24;
        long s2 = secondes % 60;
        long m = minutes % 60;
        long h = heures % 24;

        s = StringUtil.pad((int) h, 1) + ":" + StringUtil.pad((int) m, 2) + ":" + StringUtil.pad((int) s2, 2);
        if (jours == 1) {
            s = "1 "+Messages.translate("jour")+" + "+ s;
        }
        else if(jours > 1) {
            s = jours + " "+Messages.translate("jours")+" + "+ s;
        }
        if(paramName.equals("")) {
            return s;
        }
        else {
            return "|"+paramName+"="+s+"|";
        }
    }



    // Vrai si le terme est null ou égal à emptyTerm
    public static boolean isValidTerm(MathElement term) {
        if(term != null) {
            if(!MathElement.areEqual(term, emptyTerm)) {
                return false;
            }
        }
        return true;
    }

    // Analyse le terme entre parenthèses ; une chaîne vide donne emptyTerm
    public static MathElement parseTerm(String data) {
        // emptyTerm is null until initConstants runs, so an empty string then returns null.
        if(data.equals("")) {
            return emptyTerm;
        }
        return MathElement.parseDefault("("+data+")", false);
    }

    /**
     * When both dates are null the result is false, because date2 is checked first.
     */
    public static boolean isBefore(Date date1, Date date2) {
        // Si date2 n'est pas définie, rien ne lui est antérieur
        if(date2==null) {
            return false;
        }
        // Si date1 n'est pas définie, c'est toujours antérieure à date2
        if(date1==null) {
            return true;
        }
        // Si date1 est antérieure à date2
        if(date1.compareTo(date2) < 0) {
            return true;
        }
        return false;
    }

    /**
     * Paired with parseDate, unparseable text yields minDate, which this test reports as true.
     */
    public static boolean isNotAfterMin(Date date) {
        if(date.compareTo(minDate)<=0) {
            return true;
        }
        return false;
    }

    public static Date parseDate(String s) {
        Date date;
        try {
            date = dateTimeFormat.parse(s);
        }
        catch(Exception ex) {
            // Falls back to minDate, which is null if initConstants could not parse its own
            // constant.
            date = minDate;
        }
        return date;
    }

    public static Date parse(String s) {
        return parseDate(s);
    }

    public static String format(Date date) {
        return formatDate(date);
    }

    public static String formatDate(Date date) {
        if(date == null) {
            return "";
        }
        return dateTimeOutputFormat.format(date);
    }

    // Méthode de test renvoyant vrai si la chaine se termine par une date
    public static boolean endsWithDateTime(String texte) {
        texte = texte.trim();
        if(texte.length() < 19) {
            return false;
        }
        // Keeps only the last 19 characters, the length of yyyy-MM-dd HH:mm:ss.
        int pos = texte.length() - 19;
        texte = texte.substring(pos);
        return isDateTimeFormat(texte);
    }

    /**
     * Checks the shape dddd-dd-dd dd:dd:dd on the first 19 characters only; digit values are not
     * range-checked, so text past index 18 is ignored.
     */
    public static boolean isDateTimeFormat(String texte) {
        if(texte.length() < 19) {
            return false;
        }
        for(int i = 0; i < 19; i++) {
            char c = texte.charAt(i);
            if(i==4 || i==7) {
                if(c != '-') {
                    return false;
                }
            }
            else if(i==10) {
                if(c!=' ') {
                    return false;
                }
            }
            else if(i==13 || i==16) {
                if(c!=':') {
                    return false;
                }
            }
            else if(!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reverses the first three separator-delimited parts, e.g. "a-b-c" with '-' and '/' gives
     * "c/b/a", and "a-b-c-d" gives "c-d/b/a". A separator at index 0 is not a split point, and
     * with one separator "a-b" gives "//a" since part2 and part3 stay empty.
     */
    public static String swapParts(String data, char separateur, char strand) {
        String part1 = "";
        String part2 = "";
        String part3 = "";

        int pos = data.indexOf(separateur);
        if(pos > 0) {
            part1 = data.substring(0, pos);
            data = data.substring(pos +1);
        }
        pos = data.indexOf(separateur);
        if(pos > 0) {
            part2 = data.substring(0, pos);
            part3 = data.substring(pos +1);
        }
        return part3 + strand + part2 + strand + part1;
    }
}
