import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * The main menu; the items are Resources.menuItems, in that order.
 */
final class AboutForm extends List implements Screen, CommandListener {

	AboutForm(String title, int listType, String[] items, Image[] images) {
		super(title, listType, items, images);
		setCommandListener(this);
	}

	public final void show() {
		MiniHalo.display.setCurrent(this);
	}

	/**
	 * An IMPLICIT list has only its select command, so the selected index alone decides.
	 */
	public final void commandAction(Command c, Displayable d) {
		// The cases follow Resources.menuItems: 0 is Файлы, 1 is Помощь and 2 is Выход. Any other
		// index does nothing.
		switch (getSelectedIndex()) {
		case 0:
			new MainForm().show();
			break;
		case 1:
			// The help form gets this menu as its Screen, so its Назад calls show here and returns
			// to the menu.
			MiniHalo.display.setCurrent(new HelpForm(this, null));
			break;
		case 2:
			MiniHalo.midlet.notifyDestroyed();
		}
	}
}
