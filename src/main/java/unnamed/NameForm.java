package unnamed;

import game.ZMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The high-score name entry: the phone's own text field, with an OK command that
 * does what the name keyboard's enter key does (MenuScreen.updateTextInput).
 */
public final class NameForm extends Form implements CommandListener
{
	private final TextField nameField;

	public NameForm(String title)
	{
		super(title);
		nameField = new TextField(null, MenuScreen.inputText, 10, TextField.ANY);
		append(nameField);
		addCommand(new Command(MenuScreen.okLabel, Command.OK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (nameField.getString().length() > 0)
		{
			MenuScreen.inputText = nameField.getString();
			MenuScreen.saveScore();
			GameCanvas.updateTimers();
			GameCanvas.clearStateBits(0x80040000);
			Display.getDisplay(ZMIDlet.instance).setCurrent(ZMIDlet.instance.canvas);
		}
	}
}
