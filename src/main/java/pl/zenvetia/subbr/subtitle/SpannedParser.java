/*
 * Turns the bold, italic, underline and colour spans of an Android Spanned into subtitle markup
 * (HTML-like tags, MicroDVD line codes or plain text), joining lines with a chosen separator.
 * parseSpanned splits the string on '\n' into end-exclusive line ranges and makes one TextLine per
 * range. It then calls parseSpan once per span class, which files each span either as a line flag
 * (when it covers whole lines) or as open and close marks at offsets within a line. The writer
 * walks the lines in order and emits each line's tags around its text and the inline marks between
 * characters. Tags for spans that run through the last line are closed only after all lines. The
 * TextLine array and the range array are shared by index, so lineNumber i always matches range i.
 */
package pl.zenvetia.subbr.subtitle;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.SparseArray;

import org.ebml.util.ArrayCopy;

import pl.zenvetia.subbr.utils.IntegerRange;
import pl.zenvetia.subbr.utils.StringUtils;

public class SpannedParser {
	/**
	 * LINEBREAK_* values pick the separator that parseSpanned writes between lines; with
	 * LINEBREAK_NEWLINE and LINEBREAK_NEWLINE_RETURN below they run from 1 to 5, and any other
	 * value joins lines with nothing.
	 */
	public static final int LINEBREAK_INLINE = 3;
	public static final int LINEBREAK_HTML = 4;
	public static final int LINEBREAK_SUBVIEWER2 = 5;
	
	/**
	 * TEXTSTYLING_* values choose the output markup in parseSpanned; with TEXTSTYLING_NONE they
	 * run from 0 to 2, and any value other than 1 or 2 gives plain text with all spans dropped.
	 */
	public static final int TEXTSTYLING_MICRODVD = 1;
	public static final int TEXTSTYLING_HTML = 2;
	
	/**
	 * Splits on '\n' into end-exclusive ranges that leave the newline out, so "ab\ncd" gives [0,2)
	 * and [3,5), and "ab\n" adds an empty range [3,3). Text with no newline, empty text included,
	 * gives one range over all of it, so the array is never empty.
	 */
	private static IntegerRange[] getTextLineRanges(String text) {
		final int len = text.length();
		final int[] breaks = StringUtils.getOccurrences(text, '\n');
		IntegerRange[] lines;
		if (breaks != null) {
			lines = new IntegerRange[breaks.length + 1];
			int start = 0;
			int i = 0;
			for (int end: breaks) {
				lines[i++] = new IntegerRange(start, end);
				start = end + 1;
			}
			// The last line runs from after the final newline to the text length.
			lines[i] = new IntegerRange(start, len);
		} else {
			lines = new IntegerRange[] { new IntegerRange(0, len) };
		}
		return lines;
	}
	
	private static String getLineText(String text, IntegerRange[] lines, int line) {
		// A line index past the last range returns "" instead of throwing.
		if (line >= lines.length) {
			return "";
		} else {
			IntegerRange r = lines[line];
			return text.substring(r.start, r.end);
		}
	}
	
	/**
	 * Ranges are end-exclusive, so an index on a '\n' or at the text length belongs to no line and
	 * gives -1. A span's end there is looked up from its last character.
	 */
	private static int getLineNumber(IntegerRange[] lines, int index) {
		for (int i = 0; i < lines.length; ++i) {
			IntegerRange r = lines[i];
			if (index >= r.start && index < r.end)
				return i;
		}
		return -1;
	}
	
	/**
	 * Collects, in ascending order, the indices of lines lying fully inside [start, end], so in
	 * "ab\ncd" a span from 0 to 5 gives {0, 1} and one from 1 to 5 gives {1}. An empty line counts
	 * as inside any span that reaches its position. Returns null, not an empty array, when no line
	 * fits; numbers is sized for the worst case and trimmed to the count found.
	 */
	private static int[] getWholeLineNumbers(IntegerRange[] lines, int start, int end) {
		int[] numbers = new  int[lines.length];
		int i = 0;
		for (int j = 0; j < lines.length; ++j) {
			IntegerRange r = lines[j];
			if (start <= r.start && end >= r.end) {
				numbers[i++] = j;
			}
		}
		
		int[] result;
		if (i == 0) {
			result = null;
		} else {
			result = new int[i];
			ArrayCopy.arraycopy(numbers, result, i);
		}
		return result;
	}

	/**
	 * Per-line record that parseSpan fills and the writer in parseSpanned reads.
	 */
	private static class TextLine {
		/**
		 * Low bits mark a style covering exactly this one line, closed at the end of the line.
		 */
		public static final int LINE_BOLD = 0x1;
		public static final int LINE_ITALIC = 0x2;
		public static final int LINE_UNDERLINE = 0x4;
		public static final int LINE_COLOR = 0x8;
		
		/**
		 * High bits mark a style whose span starts at this line and runs through the last line;
		 * its tags close after all lines.
		 */
		public static final int LINE_BOLD_TO_END = 0x10;
		public static final int LINE_ITALIC_TO_END = 0x20;
		public static final int LINE_UNDERLINE_TO_END = 0x40;
		public static final int LINE_COLOR_TO_END = 0x80;
		
		public final int lineNumber;
		/**
		 * Inline marks keyed by character offset within the line, from 0 up to the line length,
		 * where the length means after the last character.
		 */
		public final SparseArray<HtmlElement> htmlElements = new SparseArray<HtmlElement>();
		
		public int lineStyle;
		public int lineColor;
	
		public TextLine(int lineNumber) {
			this.lineNumber = lineNumber;
		}
	}
	
	/**
	 * Holds the tags to write at one offset; an element can carry closes and opens together when
	 * one span ends where another begins. elementColor is set only by an open.
	 */
	private static class HtmlElement {
		public static final int ELEMENT_BOLD_OPEN = 0x1;
		public static final int ELEMENT_ITALIC_OPEN = 0x2;
		public static final int ELEMENT_UNDERLINE_OPEN = 0x4;
		public static final int ELEMENT_COLOR_OPEN = 0x8;
		
		public static final int ELEMENT_BOLD_CLOSED = 0x10;
		public static final int ELEMENT_ITALIC_CLOSED = 0x20;
		public static final int ELEMENT_UNDERLINE_CLOSED = 0x40;
		public static final int ELEMENT_COLOR_CLOSED = 0x80;
		
		public int elementStyle;
		public int elementColor;
	}
	
	/**
	 * Reads every span of the given class over the whole text and files it on the TextLine array.
	 * Because it is called once per span class, the order of those calls decides which colour wins
	 * where spans share a line.
	 */
	private static <T> void parseSpan(Spanned text, String txt, TextLine[] lines, IntegerRange[] textLines, Class<T> type) {
		T[] spans = text.getSpans(0, txt.length(), type);
		for (T span: spans) {
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			int[] wholeLines = getWholeLineNumbers(textLines, start, end);
			if (wholeLines != null) {
				// Line flags only hold a span of whole lines, several of them only through the last
				// line. A span that also covers part of a line, or that stops short of the last
				// line, is written with inline tags instead.
				int first = wholeLines[0], last = wholeLines[wholeLines.length - 1];
				if ((first > 0 && start < textLines[first - 1].end)
						|| (last < textLines.length - 1 && (end > textLines[last + 1].start || last > first)))
					wholeLines = null;
			}
			if (wholeLines != null) {
				if (wholeLines.length > 1) {
					// Several whole lines run through the last one here, so they are styled "to end".
					TextLine line = lines[wholeLines[0]];
					if (span instanceof StyleSpan) {
						int style = ((StyleSpan) span).getStyle();
						if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
							line.lineStyle |= TextLine.LINE_BOLD_TO_END;
						}
						if (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
							line.lineStyle |= TextLine.LINE_ITALIC_TO_END;
						} 
					} else if (span instanceof UnderlineSpan) {
						line.lineStyle |= TextLine.LINE_UNDERLINE_TO_END;
					} else if (span instanceof ForegroundColorSpan) {
						line.lineStyle |= TextLine.LINE_COLOR_TO_END;
						// The mask drops alpha so the colour prints as six hex digits, padded:
						// 0xFFFF0000 becomes "ff0000" and 0x0000FF "0000ff". LINE_COLOR and
						// LINE_COLOR_TO_END share lineColor, so the last colour span on a line
						// wins.
						line.lineColor = ((ForegroundColorSpan) span).getForegroundColor() & 0xffffff;  
					}
				} else {
					TextLine line = lines[wholeLines[0]];
					if (span instanceof StyleSpan) {
						int style = ((StyleSpan) span).getStyle();
						if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
							line.lineStyle |= TextLine.LINE_BOLD;
						}
						if (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
							line.lineStyle |= TextLine.LINE_ITALIC;
						} 
					} else if (span instanceof UnderlineSpan) {
						line.lineStyle |= TextLine.LINE_UNDERLINE;
					} else if (span instanceof ForegroundColorSpan) {
						line.lineStyle |= TextLine.LINE_COLOR;
						line.lineColor = ((ForegroundColorSpan) span).getForegroundColor() & 0xffffff;  
					}
				}
			} else {
				// A start index on a '\n' belongs to no line, so no open mark is written for it.
				int line = getLineNumber(textLines, start);
				if (line >= 0) {
					// The offset is relative to the line, to match the per-line htmlElements keys.
					int position = start - textLines[line].start;
					HtmlElement element = lines[line].htmlElements.get(position);
					if (element == null) {
						element = new HtmlElement();
						lines[line].htmlElements.put(position, element);
					}
					if (span instanceof StyleSpan) {
						int style = ((StyleSpan) span).getStyle();
						if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
							element.elementStyle |= HtmlElement.ELEMENT_BOLD_OPEN;
						}
						if (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
							element.elementStyle |= HtmlElement.ELEMENT_ITALIC_OPEN;
						} 
					} else if (span instanceof UnderlineSpan) {
						element.elementStyle |= HtmlElement.ELEMENT_UNDERLINE_OPEN;
					} else if (span instanceof ForegroundColorSpan) {
						element.elementStyle |= HtmlElement.ELEMENT_COLOR_OPEN;
						element.elementColor = ((ForegroundColorSpan) span).getForegroundColor() & 0xffffff;
					}
				}
				
				line = getLineNumber(textLines, end);
				if (line < 0)
					line = getLineNumber(textLines, end - 1);
				if (line >= 0) {
					int position = end - textLines[line].start;
					HtmlElement element = lines[line].htmlElements.get(position);
					if (element == null) {
						element = new HtmlElement();
						lines[line].htmlElements.put(position, element);
					}
					if (span instanceof StyleSpan) {
						int style = ((StyleSpan) span).getStyle();
						if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
							element.elementStyle |= HtmlElement.ELEMENT_BOLD_CLOSED;
						}
						if (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
							element.elementStyle |= HtmlElement.ELEMENT_ITALIC_CLOSED;
						} 
					} else if (span instanceof UnderlineSpan) {
						element.elementStyle |= HtmlElement.ELEMENT_UNDERLINE_CLOSED;
					} else if (span instanceof ForegroundColorSpan) {
						// No colour is recorded on a close, since "</font>" needs none.
						element.elementStyle |= HtmlElement.ELEMENT_COLOR_CLOSED;
					}
				}
			}
		}
	}
	
	public static final int LINEBREAK_NEWLINE = 1;
	public static final int LINEBREAK_NEWLINE_RETURN = 2;

	public static final int TEXTSTYLING_NONE = 0;

	public static String parseSpanned(Spanned text, int textStyling, int linebreakType) {
		final String linebreak;
		switch (linebreakType) {
		case LINEBREAK_NEWLINE:
			linebreak = "\n";
			break;
		case LINEBREAK_NEWLINE_RETURN:
			linebreak = StringUtils.NEW_LINE;
			break;
		case LINEBREAK_INLINE:
			linebreak = "|";
			break;
		case LINEBREAK_HTML:
			linebreak = "<br />";
			break;
		case LINEBREAK_SUBVIEWER2:
			linebreak = "[br]";
			break;
		default:
			// Unknown separator types join lines with nothing between them.
			linebreak = "";
			break;
		}

		final String txt = text.toString();
		
		// The line ranges and TextLine objects are built first so that parseSpan can index both by
		// the same line number.
		IntegerRange[] textLines = getTextLineRanges(txt);
		final int linesCount = textLines.length;
		
		TextLine lines[] = new TextLine[linesCount];
		for (int i = 0; i < linesCount; ++i) {
			lines[i] = new TextLine(i);
		}
		
		// Style spans go first, then underline, then colour; a later ForegroundColorSpan
		// overwrites a lineColor set earlier on the same line.
		parseSpan(text, txt, lines, textLines, StyleSpan.class);
		parseSpan(text, txt, lines, textLines, UnderlineSpan.class);
		parseSpan(text, txt, lines, textLines, ForegroundColorSpan.class);
		
		StringBuilder builder = new StringBuilder();

		// For each line, one-line tags open first, then to-end tags, then the text with its inline
		// tags, and then the one-line tags close in reverse; to-end tags close only after the last
		// line, so they wrap the separators.
		if (textStyling == TEXTSTYLING_HTML) {
			// These record which to-end tags were opened so each can be closed once after the
			// loop.
			boolean boldToEnd = false;
			boolean italicToEnd = false;
			boolean underlineToEnd = false;
			boolean colorToEnd = false;
			
			for (TextLine line: lines) {
				if ((line.lineStyle & TextLine.LINE_BOLD) == TextLine.LINE_BOLD) {
					builder.append("<b>");
				}
				if ((line.lineStyle & TextLine.LINE_ITALIC) == TextLine.LINE_ITALIC) {
					builder.append("<i>");
				}
				if ((line.lineStyle & TextLine.LINE_UNDERLINE) == TextLine.LINE_UNDERLINE) {
					builder.append("<u>");
				}
				if ((line.lineStyle & TextLine.LINE_COLOR) == TextLine.LINE_COLOR) {
					builder.append("<font color=\"#").append(String.format("%06x", line.lineColor)).append("\">");
				}
				
				if ((line.lineStyle & TextLine.LINE_BOLD_TO_END) == TextLine.LINE_BOLD_TO_END) {
					builder.append("<b>");
					boldToEnd = true;
				}
				if ((line.lineStyle & TextLine.LINE_ITALIC_TO_END) == TextLine.LINE_ITALIC_TO_END) {
					builder.append("<i>");
					italicToEnd = true;
				}
				if ((line.lineStyle & TextLine.LINE_UNDERLINE_TO_END) == TextLine.LINE_UNDERLINE_TO_END) {
					builder.append("<u>");
					underlineToEnd = true;
				}
				if ((line.lineStyle & TextLine.LINE_COLOR_TO_END) == TextLine.LINE_COLOR_TO_END) {
					builder.append("<font color=\"#").append(String.format("%06x", line.lineColor)).append("\">");
					colorToEnd = true;
				}
				
				final String lineText = getLineText(txt, textLines, line.lineNumber);
				final int l = lineText.length();
				
				// Tags at offset j are written before the character at j, with closes first, in
				// reverse order (font, u, i, b), so a span ending where another starts nests well.
				// Closes at the line length come after its last character.
				for (int j = 0; j <= l; ++j) {
					HtmlElement element = line.htmlElements.get(j);
					if (element != null) {
						if ((element.elementStyle & HtmlElement.ELEMENT_COLOR_CLOSED) == HtmlElement.ELEMENT_COLOR_CLOSED) {
							builder.append("</font>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_UNDERLINE_CLOSED) == HtmlElement.ELEMENT_UNDERLINE_CLOSED) {
							builder.append("</u>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_ITALIC_CLOSED) == HtmlElement.ELEMENT_ITALIC_CLOSED) {
							builder.append("</i>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_BOLD_CLOSED) == HtmlElement.ELEMENT_BOLD_CLOSED) {
							builder.append("</b>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_BOLD_OPEN) == HtmlElement.ELEMENT_BOLD_OPEN) {
							builder.append("<b>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_ITALIC_OPEN) == HtmlElement.ELEMENT_ITALIC_OPEN) {
							builder.append("<i>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_UNDERLINE_OPEN) == HtmlElement.ELEMENT_UNDERLINE_OPEN) {
							builder.append("<u>");
						}
						if ((element.elementStyle & HtmlElement.ELEMENT_COLOR_OPEN) == HtmlElement.ELEMENT_COLOR_OPEN) {
							builder.append("<font color=\"#").append(String.format("%06x", element.elementColor)).append("\">");
						}
					}
					if (j < l)
						builder.append(lineText.charAt(j));
				}
				
				// One-line tags close in the reverse of their opening order so they nest inside
				// any to-end tag opened on the same line.
				if ((line.lineStyle & TextLine.LINE_COLOR) == TextLine.LINE_COLOR) {
					builder.append("</font>");
				}
				if ((line.lineStyle & TextLine.LINE_UNDERLINE) == TextLine.LINE_UNDERLINE) {
					builder.append("</u>");
				}
				if ((line.lineStyle & TextLine.LINE_ITALIC) == TextLine.LINE_ITALIC) {
					builder.append("</i>");
				}
				if ((line.lineStyle & TextLine.LINE_BOLD) == TextLine.LINE_BOLD) {
					builder.append("</b>");
				}
				
				// The separator goes only between lines, never after the last.
				if (line.lineNumber < linesCount - 1) {
					builder.append(linebreak);
				}
			}

			// These close in the reverse of the opening order (b, i, u, font).
			if (colorToEnd) {
				builder.append("</font>");
			}
			if (underlineToEnd) {
				builder.append("</u>");
			}
			if (italicToEnd) {
				builder.append("</i>");
			}
			if (boldToEnd) {
				builder.append("</b>");
			}
		} else if (textStyling == TEXTSTYLING_MICRODVD) {
			// Lowercase codes are written for one-line flags and uppercase codes for to-end flags,
			// and a one-line italic becomes a leading "/". Inline marks are not written here, so
			// spans covering only part of a line are dropped.
			for (TextLine line: lines) {
				if ((line.lineStyle & TextLine.LINE_ITALIC) == TextLine.LINE_ITALIC) {
					builder.append("/");
				}
				if ((line.lineStyle & TextLine.LINE_BOLD) == TextLine.LINE_BOLD) {
					builder.append("{y:b}");
				}
				if ((line.lineStyle & TextLine.LINE_UNDERLINE) == TextLine.LINE_UNDERLINE) {
					builder.append("{y:u}");
				}
				if ((line.lineStyle & TextLine.LINE_COLOR) == TextLine.LINE_COLOR) {
					// The colour is the same six-digit hex string as in the HTML font tag, written
					// after "$".
					builder.append("{c:$").append(String.format("%06x", line.lineColor)).append("}");
				}

				if ((line.lineStyle & TextLine.LINE_ITALIC_TO_END) == TextLine.LINE_ITALIC_TO_END) {
					builder.append("{Y:i}");
				}
				if ((line.lineStyle & TextLine.LINE_BOLD_TO_END) == TextLine.LINE_BOLD_TO_END) {
					builder.append("{Y:b}");
				}
				if ((line.lineStyle & TextLine.LINE_UNDERLINE_TO_END) == TextLine.LINE_UNDERLINE_TO_END) {
					builder.append("{Y:u}");
				}
				if ((line.lineStyle & TextLine.LINE_COLOR_TO_END) == TextLine.LINE_COLOR_TO_END) {
					builder.append("{C:$").append(String.format("%06x", line.lineColor)).append("}");
				}

				String lineText = getLineText(txt, textLines, line.lineNumber);
				builder.append(lineText);
				if (line.lineNumber < linesCount - 1) {
					builder.append(linebreak);
				}
			}
		} else {
			// Any other styling value gives the plain text of each line joined by the separator,
			// with all spans ignored.
			for (TextLine line: lines) {
				builder.append(getLineText(txt, textLines, line.lineNumber));
				if (line.lineNumber < linesCount - 1) {
					builder.append(linebreak);
				}
			}
		}
		return builder.toString();
	}
}
