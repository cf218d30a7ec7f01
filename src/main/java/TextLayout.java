/*
 * Lays out styled text one line at a time and draws it. layout walks the source string from an
 * offset and fits text and inline items to a width. It stores the result in laidOutText as
 * tab-separated segments, with usedWidth and lineHeight; draw replays those segments, so layout
 * must run before draw. A segment begins with ESC and a style digit for color, with char 1 to 4
 * for an icon, signal, cached image or sprite, or with plain text. draw also moves scrollOffset to
 * scroll the line left.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {

	/**
	 * Indexed by the style characters '0' to '9'; colorOf returns black for any other character.
	 */
	public static int[] palette = new int[]{0x501A00, 0xFF0018, 0xFF7E00, 0x03B903, 0x30D0FF, 0xF354FD, 0xFF00B4, 0xA0, 0x03B903, 0xFFFFFF};
	/**
	 * Static and shared by all instances: the style in effect where the last layout call stopped.
	 */
	public static char currentTag;

	public String laidOutText;
	public int usedWidth;
	public int lineHeight;
	/**
	 * Added to the left edge in draw; reset to 0 by each layout call.
	 */
	public int scrollOffset;
	public char defaultStyle = '0';
	public String caption;

	private static int colorOf(int styleChar) {
		if(styleChar >= 0x30 && styleChar <= 0x39)
			return palette[styleChar - 0x30];
		else
			return 0;
	}

	// Lays out one line starting at offset and returns the offset where the next line starts.
	// Segments are separated by tabs: ESC + color digit, char 1 icon, char 2 signal, char 3 image, char 4 sprite, else text.
	public final int layout(String content, int offset, int layoutWidth, char specialColor, char defaultColor) {
		StringBuffer sb = new StringBuffer(content.length() - offset + 1);
		// The line opens in specialColor, so the first segment replaces the color argument passed
		// to draw.
		sb.append((char)0x1B).append(specialColor).append((char)9);

		int i = offset;
		scrollOffset = 0;
		usedWidth = 0;
		laidOutText = "";
		lineHeight = AppCanvas.fontHeight + 2;
		boolean force = false;

		currentTag = specialColor;
		while(i < content.length()) {
			if(force) {
				sb.append((char)9).append(content.substring(i));
				break;
			}

			final char c = content.charAt(i);
			if(c == (char)0x1B) {
				++i;
				if(i < content.length()) {
					sb.append((char)9).append((char)0x1B);
					char tag = content.charAt(i);
					// An 'a' after ESC selects the caller's defaultColor.
					if(tag == 'a')
						tag = defaultColor;
					sb.append(tag).append((char)9);
					currentTag = tag;
				}
			}
			else if(c == '{') {
				int end = content.indexOf('}', i);
				// A '{' with no closing '}' drops the rest of the string; "{}" is skipped.
				if(end > i) {
					if(end > i + 1) {
						String s = content.substring(i + 1, end);
						String controlChar = null;
						int itemWidth = 16;
						int itemHeight = 16;
						if(s.startsWith("@")) {
							// not drawn
						}
						else if(s.startsWith("`")) { // image
							s = s.substring(1);
							Image image = (Image)AppCanvas.imageCache.get(s);
							if(image != null) {
								itemWidth = image.getWidth();
								itemHeight = image.getHeight();
								controlChar = (char)3 + s;
							}
						}
						else if(s.startsWith(".")) { // sprite
							s = s.substring(1);
							itemWidth = itemHeight = 24;
							controlChar = (char)4 + s;
							Sprite clothes = NpcDialog.getSprite(s);
							if(clothes != null)
								itemWidth = clothes.width;
						}
						else {
							// Names found in itemNames become 16x16 icons; failing that, names in
							// itemTexts become 10x10 signals. Unmatched names are dropped.
							int k = 0;
							while(k < AppCanvas.itemNames.length) {
								if(s.equals(AppCanvas.itemNames[k])) {
									controlChar = (char)1 + String.valueOf(k);
									break;
								}
								++k;
							}

							if(k >= AppCanvas.itemNames.length) {
								k = 0;
								while(k < AppCanvas.itemTexts.length) {
									if(s.equals(AppCanvas.itemTexts[k])) {
										controlChar = (char)2 + String.valueOf(k);
										itemWidth = itemHeight = 10;
										break;
									}
									++k;
								}
							}
						}

						if(controlChar != null) {
							// An item that does not fit moves to the next line unless it is first
							// on this one, so a wide item still makes progress.
							if(usedWidth + itemWidth >= layoutWidth && usedWidth != 0)
								break;
							sb.append((char)9).append(controlChar).append((char)9);
							usedWidth += itemWidth;
							if(lineHeight < itemHeight)
								lineHeight = itemHeight;
						}
					}
					i = end;
				}
				else
					i = content.length();
			}
			else {
				if(c == (char)24) { // the rest of the text is appended unchanged
					// i is not advanced, so the appended rest begins with char 24, and draw stops
					// at that segment.
					force = true;
					continue;
				}
				else if(c == (char)26) { // ends the line
					++i;
					break;
				}

				int width = AppCanvas.font.charWidth(c);
				// The overflowing character is left for the next line: with width 50 and 6 px
				// characters, eight fit (48 px) and the returned offset points at the ninth.
				if(usedWidth + width > layoutWidth)
					break;
				usedWidth += width;
				sb.append(c);
			}

			++i;
		}

		sb.append((char)9);
		laidOutText = sb.toString();

		return i;
	}

	public final void draw(Graphics g, int color, int shownLeftBound, int shownTopBound, boolean isScroll) {
		shownLeftBound += scrollOffset;

		int pos = 0;
		int next;
		// Empty segments between adjacent tabs are skipped.
		while((next = laidOutText.indexOf((char)9, pos)) >= pos) {
			if(next > pos) {
				String child = laidOutText.substring(pos, next);
				char tag = child.charAt(0);
				if(tag == (char)0x1B)
					color = colorOf(child.charAt(1));
				else if(tag == (char)3) {
					if(AppCanvas.imageCache == null)
						child = null;
					else
						child = child.substring(1);
					if(child != null) {
						Image image = (Image)AppCanvas.imageCache.get(child);
						if(image != null) {
							// Images are clipped to the laid-out line and centered vertically
							// within lineHeight.
							g.setClip(shownLeftBound, shownTopBound, usedWidth, lineHeight);
							g.drawImage(image, shownLeftBound, shownTopBound + (lineHeight - image.getHeight()) / 2,
									Graphics.TOP | Graphics.LEFT);
							shownLeftBound += image.getWidth();
						}
					}
				}
				else if(tag == (char)1) {
					AppCanvas.instance.drawIcon(g, shownLeftBound, shownTopBound + (lineHeight - 16) / 2,
							Integer.parseInt(child.substring(1)));
					shownLeftBound += 16;
				}
				else if(tag == (char)2) {
					AppCanvas.instance.drawSignal(g, shownLeftBound, shownTopBound + (lineHeight - 10) / 2,
							Integer.parseInt(child.substring(1)));
					shownLeftBound += 10;
				}
				else if(tag == (char)4) {
					AppCanvas.drawSprite(g, shownLeftBound, shownTopBound, child.substring(1));
					Sprite clothes = NpcDialog.getSprite(child.substring(1));
					// Advances by the same width layout counted: the sprite's width, or 24.
					shownLeftBound += clothes != null ? clothes.width : 24;
				}
				else if(tag != (char)24) {
					g.setClip(shownLeftBound, shownTopBound, usedWidth, 128);
					g.setColor(color);
					g.drawString(child, shownLeftBound, shownTopBound + (lineHeight - AppCanvas.fontHeight) / 2,
							Graphics.TOP | Graphics.LEFT);
					shownLeftBound += AppCanvas.font.stringWidth(child);
				}
				else
					break;
			}
			pos = next + 1;
		}

		if(isScroll) {
			if(scrollOffset >= -usedWidth)
				scrollOffset -= 8;
			else
				scrollOffset = AppCanvas.screenWidth;
		}
		else
			scrollOffset = 0;
	}

}
