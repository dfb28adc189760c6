package ini.dcm.mediaplayer.common.ttml;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A TTML time expression: clock time (hh:mm:ss[.fraction] or hh:mm:ss:frames) or offset time
 * (a number with h, m, s, ms, f or t), held in milliseconds. Frames count at 30 per second and
 * ticks at 1000 per second, the TTML defaults.
 */
final class TimeExpression {

	private static final Pattern CLOCK_TIME = Pattern.compile("^([0-9]+):([0-9]+):([0-9]+)(?:(\\.[0-9]+)|:([0-9]+))?$");
	private static final Pattern OFFSET_TIME = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");

	private final String expression;
	private final long millis;

	private TimeExpression(String expression, long millis) {
		this.expression = expression;
		this.millis = millis;
	}

	/**
	 * Returns null for a null or unparsable expression.
	 */
	public static TimeExpression parse(String value) {
		if (value == null) {
			return null;
		}
		String text = value.trim();
		Matcher clock = CLOCK_TIME.matcher(text);
		if (clock.matches()) {
			double seconds = Long.parseLong(clock.group(1)) * 3600.0 + Long.parseLong(clock.group(2)) * 60.0
					+ Long.parseLong(clock.group(3));
			if (clock.group(4) != null) {
				seconds += Double.parseDouble(clock.group(4));
			} else if (clock.group(5) != null) {
				seconds += Long.parseLong(clock.group(5)) / 30.0;
			}
			return new TimeExpression(text, Math.round(seconds * 1000));
		}
		Matcher offset = OFFSET_TIME.matcher(text);
		if (offset.matches()) {
			double count = Double.parseDouble(offset.group(1));
			String unit = offset.group(2);
			double factor = unit.equals("h") ? 3600000.0 : unit.equals("m") ? 60000.0 : unit.equals("s") ? 1000.0
					: unit.equals("f") ? 1000.0 / 30 : 1.0;
			return new TimeExpression(text, Math.round(count * factor));
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s(%dms)", expression, millis);
	}
}
