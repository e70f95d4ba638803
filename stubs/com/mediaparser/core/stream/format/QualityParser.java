// Stand-in for the closed stream-format library's QualityParser: reads a definition code
// ("0" lowest .. "9"; the index of its name in R.array.quality_convention, less one); -1 when the
// text is no code.
package com.mediaparser.core.stream.format;

public final class QualityParser {

	public static int parse(String format) {
		try {
			return Integer.parseInt(format);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
