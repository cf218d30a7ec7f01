/*
 * Opens input screens from <input and <input2 markup and checks the fields, sizes, constraints and
 * displayables they build. It also checks the answer queued on the OK command and the emoticon
 * keypad that puts an icon name into a field or text box.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

// Job 17's input forms: one or two fields, sizes, numbers, a text box, the emoticon keypad.
public class InputTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startAtCover();
    }

    @Test
    public void twoFieldFormTakesLabelsSizesAndAnswersWithItsPrefix() throws Exception {
        AppCanvas.pendingMessages.addElement("<input2(x:\u001b<echo )(t:Title)(24-0)(8-1)>Name\u001dtom\u001ePin\u001fhelp");
        Phone.waitFor("the form", () -> AppCanvas.currentDisplayable instanceof Form);
        Form form = (Form) AppCanvas.currentDisplayable;
        TextField name = (TextField) form.get(0);
        TextField pin = (TextField) form.get(1);
        assertEquals("Title", form.getTitle());
        assertEquals("Name", name.getLabel());
        assertEquals("tom", name.getString());
        assertEquals(24, name.getMaxSize());
        assertEquals(8, pin.getMaxSize());
        assertEquals(3, form.size());
        Phone.fill("ann", "42");
        AppCanvas.pendingMessages.removeAllElements();
        Phone.command("\u786e\u5b9a");
        assertEquals("<echo ann\u001e42", AppCanvas.pendingMessages.lastElement());
        // Confirming returns the display to the game canvas.
        assertEquals(AppCanvas.instance, AppCanvas.currentDisplayable);

        // a plain size before one that names its field
        InputCanvas sized = new InputCanvas();
        // The plain size applies to the first field, and the sized one to field 1.
        sized.parseScreen("<input2(24)(8-1)>A\u001eB");
        assertEquals(24, sized.fields[0].getMaxSize());
        assertEquals(8, sized.fields[1].getMaxSize());
        Phone.command("\u786e\u5b9a");
    }

    @Test
    public void numbersTextBoxAndEmoticons() throws Exception {
        InputCanvas numeric = new InputCanvas();
        numeric.parseScreen("<input(num)(x:q )>How many");
        assertEquals(TextField.NUMERIC, numeric.fields[0].getConstraints() & TextField.CONSTRAINT_MASK);

        InputCanvas box = new InputCanvas();
        box.parseScreen("<input(box)(40)>Letter\u001dDear");
        assertTrue(box.displayable instanceof TextBox);
        assertEquals("Dear", ((TextBox) box.displayable).getString());
        assertEquals(40, ((TextBox) box.displayable).getMaxSize());

        // (@): 心情 shows the keypad, and a number key puts that icon's name in the field
        InputCanvas mood = new InputCanvas();
        mood.parseScreen("<input(@)(x:say )>Words");
        Phone.command("\u5fc3\u60c5");
        assertEquals(mood, AppCanvas.currentDisplayable);
        // Key 2 picks icon index 1, written into the field as its name in braces.
        mood.keyPressed('2');
        assertEquals("{" + AppCanvas.itemNames[1] + "}", mood.fields[0].getString());
        mood.keyPressed(Phone.RIGHT);
        // The right key turns the keypad to page 1.
        assertEquals(1, mood.keypadPage);
        Phone.command("\u786e\u5b9a");
        assertEquals(AppCanvas.instance, AppCanvas.currentDisplayable);

        // in a text box the icon goes into the text that is sent
        InputCanvas letter = new InputCanvas();
        letter.parseScreen("<input(box)(@)(40)>Letter");
        Phone.command("\u5fc3\u60c5");
        letter.keyPressed('2');
        assertEquals("{" + AppCanvas.itemNames[1] + "}", ((TextBox) letter.displayable).getString());
        Phone.command("\u786e\u5b9a");
    }
}
