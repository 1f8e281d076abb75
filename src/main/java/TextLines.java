import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text label split into rows, drawn in white with the font of its style: 0 body text, 1 soft
 * keys and small labels, 2 unused, 3 titles and list rows.
 */
final class TextLines {
	private static final Font[] FONTS = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL)
	};
	/** Row height of each style. */
	static final int[] lineHeights = new int[FONTS.length];
	/** Horizontal margin of each style. */
	static final int[] margins = {2, 2, 3, 3};

	static {
		for (int i = 0; i < FONTS.length; i++)
			lineHeights[i] = FONTS[i].getHeight();
	}

	int lineCount;
	final byte styleIndex;
	private final int width;
	private final Vector rows = new Vector();

	TextLines(String text, int start, int width, byte style) {
		this.width = width;
		styleIndex = style;
		setText(text.substring(start), false);
	}

	/** Appends the text as a new row, or replaces the whole text. */
	void setText(String text, boolean append) {
		if (append) {
			rows.addElement(text);
		} else {
			rows.removeAllElements();
			String[] lines = split(text, "\n");
			// A final line break ends the last row instead of starting an empty one; an empty
			// text has no rows.
			int count = lines.length - (text.length() == 0 || text.endsWith("\n") ? 1 : 0);
			for (int i = 0; i < count; i++) {
				if (styleIndex == 0)
					breakLine(lines[i]);
				else
					rows.addElement(lines[i]);
			}
		}
		lineCount = rows.size();
	}

	/** Adds the line as rows no wider than the width, broken at spaces. */
	private void breakLine(String line) {
		Font font = FONTS[styleIndex];
		while (font.stringWidth(line) > width) {
			int end = line.lastIndexOf(' ');
			while (end > 0 && font.stringWidth(line.substring(0, end)) > width)
				end = line.lastIndexOf(' ', end - 1);
			// A first word wider than the row gets a row of its own.
			if (end <= 0 && (end = line.indexOf(' ')) <= 0)
				break;
			rows.addElement(line.substring(0, end));
			line = line.substring(end + 1);
		}
		rows.addElement(line);
	}

	int height() {
		return lineHeights[styleIndex];
	}

	String rowText(int row) {
		return (String) rows.elementAt(row);
	}

	int rowWidth(int row) {
		return FONTS[styleIndex].stringWidth(rowText(row));
	}

	/** The first character of the row, or 0 for an empty row. */
	char charAt(int row) {
		String text = rowText(row);
		return text.length() == 0 ? 0 : text.charAt(0);
	}

	/** The first row that starts with the character, in either case, or -1. */
	int findRow(char c) {
		c = Character.toUpperCase(c);
		for (int i = 0; i < lineCount; i++)
			if (Character.toUpperCase(charAt(i)) == c)
				return i;
		return -1;
	}

	void removeRow(int row) {
		rows.removeElementAt(row);
		lineCount = rows.size();
	}

	void draw(Graphics g, int x, int y, int row, int anchor) {
		g.setFont(FONTS[styleIndex]);
		g.setColor(0xFFFFFF);
		g.drawString(rowText(row), x, y, anchor | Graphics.TOP);
	}

	void draw(Graphics g, int x, int y, int first, int last, int anchor) {
		draw(g, x, y, first, last, anchor, height());
	}

	void draw(Graphics g, int x, int y, int first, int last, int anchor, int rowHeight) {
		for (int i = first; i <= last; i++, y += rowHeight)
			draw(g, x, y, i, anchor);
	}

	/** The text as one line: its line breaks become spaces. */
	static String wrap(String text) {
		return text.replace('\n', ' ');
	}

	/** The heading of a record: its first line in upper case. */
	static String title(String record) {
		int end = record.indexOf('\n');
		return (end == -1 ? record : record.substring(0, end)).toUpperCase();
	}

	/** The pieces of the text between the separators. */
	static String[] split(String text, String separator) {
		Vector pieces = new Vector();
		int start = 0, end;
		while ((end = text.indexOf(separator, start)) != -1) {
			pieces.addElement(text.substring(start, end));
			start = end + separator.length();
		}
		pieces.addElement(text.substring(start));
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	/** Empties each element, so that what they held can be reclaimed. */
	static void release(Object[] array) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				array[i] = null;
	}
}
