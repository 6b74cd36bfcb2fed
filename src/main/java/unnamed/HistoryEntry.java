package unnamed;

/**
 * One visit: the page's URL, its title (never null) and when it was visited.
 */
public final class HistoryEntry {
	public HistoryEntry(final String url, final String title, final long time) {
		this.url = url;
		this.title = title == null ? "" : title;
		this.time = time;
	}

	/**
	 * The whole number that the text holds, or 0 when it holds none.
	 */
	public static int toInt(final String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	public final String url;
	public final String title;
	public final long time;
}
