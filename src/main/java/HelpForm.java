/*
 * Shows the usage help, which names the profile strings the patch swaps, with a single Назад
 * command that returns to whichever Screen opened the form.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

final class HelpForm extends Form implements CommandListener {

	private Screen previous;

	/**
	 * items are shown above the help text, as Form's own constructor takes them.
	 */
	HelpForm(Screen previous, Item[] items) {
		super("Помощь", items);
		this.previous = previous;
		// The text takes the same profile pair from Resources that PatchTask replaces, and append
		// places it after any items passed to the constructor.
		append("Обзор: выберите JAR или ZIP файл в памяти телефона.\n"
				+ "Старт: заменяет " + Resources.oldProfile + " на " + Resources.newProfile
				+ " в выбранном файле, а если путь кончается на /, во всех JAR и ZIP файлах"
				+ " этой папки. Так телефон с MIDP 2.0 сможет установить приложение.");
		addCommand(new Command("Назад", Command.BACK, 1));
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable d) {
		previous.show();
	}
}
