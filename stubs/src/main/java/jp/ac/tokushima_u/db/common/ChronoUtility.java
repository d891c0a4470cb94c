// Stand-in for the EDB library's date helpers (jp.ac.tokushima_u.db.common): see README.md.
package jp.ac.tokushima_u.db.common;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.TimeZone;

public class ChronoUtility {
	public static long nowAsEpochMillisecond() { return System.currentTimeMillis(); }

	/** The instant of cal in UTC, "yyyy-MM-ddTHH:mm:ss" or "yyyy-MM-dd". */
	public static String calendarToISO8601(Calendar cal, boolean withTime) {
		LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(cal.getTimeInMillis(), 1000L), 0, ZoneOffset.UTC);
		return withTime ? t.format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")) : t.toLocalDate().toString();
	}

	/** "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm[:ss]" read as UTC; null if it does not parse. */
	public static Calendar ISO8601toCalendar(String s) {
		LocalDateTime t;
		try {
			t = s.indexOf('T') < 0 ? LocalDate.parse(s).atStartOfDay() : LocalDateTime.parse(s);
		} catch(RuntimeException e) {
			return null;
		}
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(t.toInstant(ZoneOffset.UTC).toEpochMilli());
		return cal;
	}

	public static String toDateTimeText(LocalDateTime t) { return t.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss")); }
}
