/*
 * Builds a data-entry screen from a command string, shows it, and sends the typed text back
 * through AppCanvas.postCommand. parseScreen reads the options and field texts, fills fields and
 * displayable, and shows the screen. commandAction answers the OK command by joining the entries,
 * or the second command by switching to this canvas. The canvas paints a 3x3 grid of icons, and
 * keyPressed puts the chosen icon's name in braces into the text box or first field, then goes
 * back to the input screen. The other methods read the state set by parseScreen, so parseScreen
 * must run first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class InputCanvas extends Canvas implements CommandListener {

	/**
	 * Prepended to the text posted on OK; set by an "(x:...)" option.
	 */
	public String prefix = "";
	/**
	 * Either 0 or 1, toggled in keyPressed; page 0 shows icons 0 to 8, page 1 icons 9 to 17.
	 */
	public int keypadPage;
	public Displayable displayable;
	public TextField[] fields;
	/**
	 * Set by the "(@)" option; adds the second command, which opens the icon grid.
	 */
	public boolean showMood;
	/**
	 * Set by "(box)": one TextBox replaces the Form, and the text after '>' is not split into
	 * fields.
	 */
	public boolean useTextBox;

	// Builds a Form or a TextBox from the options in parentheses before '>' and the field texts after it
	public final void parseScreen(String callInNumber) {
		// When character 6 is a digit 1 to 9 it gives the field count and options start at index
		// 7; otherwise there is one field and options start at index 6. Options end at the first
		// '>' (char 62).
		int fieldIndex = 7;
		int stopOffset = callInNumber.indexOf(62);

		char ch;
		if((ch = callInNumber.charAt(6)) > '0' && ch <= '9')
			fields = new TextField[ch - 48];
		else {
			fieldIndex = 6;
			fields = new TextField[1];
		}

		int i = 0;
		while(i < fields.length)
			fields[i++] = new TextField("", "", 200, TextField.ANY);

		String text = "";
		String help = null;
		int maxNum = 32;
		boolean usePhone = false;
		boolean useNum = false;
		// Each pass reads one parenthesized option and then jumps past its ')'; an unrecognized
		// "(" option is read as a size.
		while(fieldIndex >= 0 && fieldIndex < stopOffset) {
			if(callInNumber.startsWith("(x:", fieldIndex))
				prefix = callInNumber.substring(fieldIndex + 3, callInNumber.indexOf(')', fieldIndex));
			else if(callInNumber.startsWith("(t:", fieldIndex))
				text = callInNumber.substring(fieldIndex + 3, callInNumber.indexOf(')', fieldIndex));
			else if(callInNumber.startsWith("(@)", fieldIndex))
				showMood = true;
			else if(callInNumber.startsWith("(num", fieldIndex)) {
				useNum = true;
				fields[readIndex(callInNumber, fieldIndex)]
					.setConstraints(TextField.ANY | TextField.NUMERIC);
			}
			else if(callInNumber.startsWith("(phone", fieldIndex)) {
				usePhone = true;
				fields[readIndex(callInNumber, fieldIndex)]
					.setConstraints(TextField.ANY | TextField.PHONENUMBER);
			}
			else if(callInNumber.startsWith("(box)", fieldIndex))
				useTextBox = true;
			else if(callInNumber.startsWith("(", fieldIndex)) {
				// Maximum size, as (100) or (100-1) for a given field
				int fieldStopOffset = callInNumber.indexOf('-', fieldIndex);
				// The '-' counts only when it comes before the closing ')'; otherwise the number
				// runs up to ')'.
				if(fieldStopOffset < 0 || fieldStopOffset > callInNumber.indexOf(')', fieldIndex))
					fieldStopOffset = callInNumber.indexOf(')', fieldIndex);
				int maxSize = Integer.parseInt(callInNumber.substring(fieldIndex + 1, fieldStopOffset));

				// The field index comes from "-d" just before ')': "(100-2)" sets maxSize 100 on
				// field 2, while "(100)" targets field 0. Only one digit is read.
				int index = callInNumber.indexOf(')', fieldIndex) - 1;
				if(callInNumber.charAt(index) >= '0' && callInNumber.charAt(index) <= '9' &&
						callInNumber.charAt(index - 1) == '-')
					index = callInNumber.charAt(index) - 48;
				else
					index = 0;
				// maxNum keeps the last size read and becomes the TextBox capacity, 32 if no size
				// option is given.
				fields[index].setMaxSize(maxNum = maxSize);
			}
			fieldIndex = callInNumber.indexOf(')', fieldIndex) + 1;
		}

		if(!useTextBox) {
			// Text after a char 31 that follows '>' becomes help text shown below the fields, and
			// it is cut off before tokenizing.
			if((fieldIndex = callInNumber.indexOf((char)31, stopOffset)) > 0) {
				help = callInNumber.substring(fieldIndex + 1);
				callInNumber = callInNumber.substring(0, fieldIndex);
			}

			// Tokens separated by char 30 after '>' fill the fields in order, and a char 29 inside
			// a token splits the label from the initial text. Tokens beyond the field count are
			// ignored.
			AppCanvas.instance.initTokenizer(callInNumber, stopOffset + 1, "\u001E");
			String s;
			fieldIndex = 0;
			while((s = AppCanvas.instance.nextToken()) != null) {

				if((stopOffset = s.indexOf((char)29)) > 0) { // label and initial text
					fields[fieldIndex].setLabel(s.substring(0, stopOffset));
					fields[fieldIndex].setString(s.substring(stopOffset + 1));
				}
				else
					fields[fieldIndex].setLabel(s);

				if(++fieldIndex == fields.length)
					break;
			}

			Form f = new Form(text);
			i = 0;
			while(i < fields.length)
				f.append(fields[i++]);
			if(help != null)
				f.append(help);
			displayable = f;
		}
		else {
			// The phone constraint wins if both the phone and num options occur.
			TextBox t = new TextBox(text, "", maxNum, TextField.ANY);
			if(usePhone)
				t.setConstraints(TextField.ANY | TextField.PHONENUMBER);
			else if(useNum)
				t.setConstraints(TextField.ANY | TextField.NUMERIC);
			// Everything after '>' is the title, with an optional char 29 splitting off the
			// initial text.
			callInNumber = callInNumber.substring(stopOffset + 1);
			if((stopOffset = callInNumber.indexOf((char)29)) > 0) {
				t.setTitle(callInNumber.substring(0, stopOffset));
				t.setString(callInNumber.substring(stopOffset + 1));
			}
			else
				t.setTitle(callInNumber);
			displayable = t;
		}

		displayable.addCommand(new Command("确定", Command.OK, 1));
		if(showMood)
			displayable.addCommand(new Command("心情", Command.BACK, 2));
		displayable.setCommandListener(this);

		AppCanvas.showDisplayable(displayable);
	}

	private static int readIndex(String callInNumber, int fieldIndex) {
		int index = callInNumber.indexOf(')', fieldIndex) - 1;
		if(callInNumber.charAt(index) >= '0' && callInNumber.charAt(index) <= '9' &&
				callInNumber.charAt(index - 1) == '-')
			return callInNumber.charAt(index) - 48;
		else
			return 0;
	}

	public final void commandAction(Command c, Displayable d) {
		// Only commands from the current input screen are handled.
		if(d == displayable) {
			if("确定".equals(c.getLabel())) {
				AppCanvas.showDisplayable(AppCanvas.instance);
				String result = null;
				if(useTextBox) {
					TextBox t = (TextBox)displayable;
					result = prefix + t.getString();
				}
				else {
					// Field values are joined by char 30, the separator parseScreen splits on:
					// prefix "p" with fields "a" and "b" posts "pa", char 30, "b".
					result = prefix + fields[0].getString();
					for(int i = 1; i < fields.length; i++)
						result += (char)0x1E + fields[i].getString();
				}
				AppCanvas.postCommand(result);
			}
			else if("心情".equals(c.getLabel())) {
				// Shows this canvas as the icon grid; keyPressed returns to the input screen.
				AppCanvas.showDisplayable(this);
				repaint();
			}
		}
	}

	public final void paint(Graphics g) {
		int width = 100;
		int height = 100 > getHeight() ? getHeight() : 100;
		// Three rows share the box height left after two font heights, e.g. height 100 with
		// fontHeight 14 gives rows of 24 px.
		int fontHeight = (height - AppCanvas.fontHeight * 2) / 3; // row height

		int x = (getWidth() - width) / 2;
		int y = (getHeight() - height) / 2 + 20;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, width, height);
		g.setColor(0);
		g.drawRect(x, y, width - 1, height - 1);
		g.fillRect(x + 2, y + 2, width - 4, AppCanvas.fontHeight);
		g.setColor(0xFFFFFF);
		g.drawString("按数字键选择", getWidth() / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);

		y += 4 + AppCanvas.fontHeight;
		for(int i = 0; i < 3; i++) {
			int x2 = x + 2;
			for(int j = 0; j < 3; j++) {
				// Each cell is 33 px wide: 10 px for the digit, then 23 for the icon.
				g.setClip(x2, y, 33, fontHeight);
				g.drawString(String.valueOf(1 + i * 3 + j), x2, y, Graphics.TOP | Graphics.LEFT);
				x2 += 10;
				// The icon index matches the key that selects it: key 5 on page 1 shows icon 13.
				AppCanvas.instance.drawIcon(g, x2, y, keypadPage * 9 + i * 3 + j);
				x2 += 23;
			}
			y += fontHeight;
		}

		y = (getHeight() - height) / 2 + 20;
		AppCanvas.instance.drawSignal(g, x + 2, y + height - 11, 0);
		AppCanvas.instance.drawSignal(g, x + width - 10 - 3, y + height - 11, 1);
	}

	public final void keyPressed(int key) {
		if(key >= KEY_NUM1 && key <= KEY_NUM9) {
			// Uses the same index as paint: digit d on page p names item (d-1)+9p. The braces let
			// TextLayout match the name against itemNames and draw it as an icon.
			String icon = "{" + AppCanvas.itemNames[key - KEY_NUM1 + keypadPage * 9] + '}';
			if(useTextBox) {
				TextBox t = (TextBox)displayable;
				// The name is added only if it fits the remaining capacity; otherwise the key just
				// returns to the screen.
				if(t.size() + icon.length() <= t.getMaxSize())
					t.insert(icon, t.size());
			}
			else if(fields[0].size() + icon.length() <= fields[0].getMaxSize())
				fields[0].setString(fields[0].getString() + icon);
			AppCanvas.showDisplayable(displayable);
		}
		else if(key == -6 || key == -7) { // soft keys
			AppCanvas.showDisplayable(displayable);
		}
		else if(key == -3 || key == KEY_NUM4 || key == -4 || key == KEY_NUM6 || key == -2 || key == -5) {
			// Flips between the two icon pages.
			keypadPage = 1 - keypadPage;
			repaint();
		}
	}
}
