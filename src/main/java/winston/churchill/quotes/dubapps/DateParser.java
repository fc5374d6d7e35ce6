/*
 * Turns feed date strings into Date objects by trying a fixed list of patterns in order, and the
 * first pattern that parses wins. Null, empty or blank text, and text that no pattern accepts,
 * give null. currentTimestamp formats the present time with the first pattern, so parse can read
 * it back.
 */
package winston.churchill.quotes.dubapps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of feeds and episodes. A new SimpleDateFormat per call keeps it thread-safe.
 */
public final class DateParser {
	private static final String RFC_822 = "EEE, dd MMM yyyy HH:mm:ss Z";

	private static final String[] FORMATS = {
			RFC_822,
			"EEE, dd MMM yyyy HH:mm:ss zzz",
			"dd MMM yyyy HH:mm:ss Z",
			"dd MMM yyyy HH:mm:ss zzz",
			"EEE, dd MMM yyyy HH:mm Z",
			"EEE, dd MMM yyyy HH:mm zzz",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mmXXX",
			"yyyy-MM-dd",
			"yyyy"
	};

	public static Date parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		String value = text.trim();
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			// Strict parsing makes out-of-range fields such as month 13 throw, so the loop moves
			// on to the next pattern instead of rolling the date over.
			parser.setLenient(false);
			try {
				return parser.parse(value);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	public static String currentTimestamp() {
		// Locale.US keeps day and month names in English, matching the locale that parse uses.
		return new SimpleDateFormat(RFC_822, Locale.US).format(new Date());
	}
}
