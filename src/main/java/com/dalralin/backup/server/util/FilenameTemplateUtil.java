package com.dalralin.backup.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class has a method for processing a pathname-like string
 * and then substituting the date and time template tokens with their
 * current corresponding values.
 */
public class FilenameTemplateUtil
{
    private final static Pattern monthPattern;
    private final static Pattern dayPattern;
    private final static Pattern year2Pattern;
    private final static Pattern year4Pattern;
    private final static Pattern hourPattern;
    private final static Pattern minPattern;
    private final static Pattern secPattern;
    static {
		monthPattern = Pattern.compile(decode(""));
		dayPattern = Pattern.compile(decode(""));
		year2Pattern = Pattern.compile(decode(""));
		year4Pattern = Pattern.compile(decode(""));
		hourPattern = Pattern.compile(decode(""));
		minPattern = Pattern.compile(decode(""));
		secPattern = Pattern.compile(decode(""));
    }

    // Decodes an obfuscated pattern string by XOR with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 69;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 60;
                    break;
                default:
                    key = 21;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Formats an integer field value as a string.
     * @param val The integer value
     * @return String formatted as described above.
     */
    private static String formatField(int val) {
        StringBuilder buf = new StringBuilder("");
        if (val < 10) {
            buf.append("");
        }
        buf.append(Integer.valueOf(val).toString());

        return buf.toString();
    }

    /**
     * Formats a string with the current value of combined parameters.
     *
     * @param toFormat The input String to be formatted.
     * @return String formatted as described above.
     */
    public static String format(String toFormat) {
        return format(toFormat, null);
    }

    /**
     * Formats a string with a particular Date object's value for combined specifiers.
     *
     * @param toFormat The input String to be formatted.
     * @param d The Date object to get the value from
     * @return String formatted as described above.
     */
    public static String format(String toFormat, Date d) {
        Calendar cal = Calendar.getInstance();
        if (d != null) {
            cal.setTime(d);
        }
        // Months start at 0 in Java Calendar
        int monthVal = cal.get(Calendar.MONTH) + 1;
        int dayVal = cal.get(Calendar.DAY_OF_MONTH);
        int yearVal = cal.get(Calendar.YEAR);
        int hr24Val = cal.get(Calendar.HOUR_OF_DAY);
        int minVal = cal.get(Calendar.MINUTE);
        int secVal = cal.get(Calendar.SECOND);

        // Replace all occurrences of the month token with current month value
        Matcher matcher = monthPattern.matcher(toFormat);
        String formatted = matcher.replaceAll(formatField(monthVal));

        // Replace all occurrences of the day token with current day of month
        matcher = dayPattern.matcher(formatted);
        formatted = matcher.replaceAll(formatField(dayVal));

        // Replace all occurrences of the 4-digit year token with current year
        matcher = year4Pattern.matcher(formatted);
        formatted = matcher.replaceAll(formatField(yearVal));

       	// Replace all occurrences of the 2-digit year token with current year (2-digit format)
       	matcher = year2Pattern.matcher(formatted);
       	String yearString = Integer.valueOf(yearVal).toString();
       	String yearVal2 = yearString.substring(2,4);
       	
      	formatted = matcher.replaceAll(formatField(Integer.valueOf(yearVal2)));

       	// Replace all occurrences of the hour token with current hour of the day (24hr format)
       	matcher = hourPattern.matcher(formatted);
       	formatted = matcher.replaceAll(formatField(hr24Val));

       	// Replace all occurrences of the minute token with current minutes value
       	matcher = minPattern.matcher(formatted);
       	formatted = matcher.replaceAll(formatField(minVal));

        // Replace all occurrences of the second token with current seconds value
       	matcher = secPattern.matcher(formatted);
       	formatted = matcher.replaceAll(formatField(secVal));
        return formatted;
    }

}
