/*
 * Builds the file screen, a path text field with an item command plus back, start and help
 * commands, all handled by this object. Start rejects paths shorter than 9 characters with a
 * 3-second error alert; otherwise it starts a PatchTask on the entered path. The item command
 * starts an OverviewTask on a new thread. pathField is static, so it can be read or set without
 * the form instance.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class MainForm implements Screen, CommandListener,
		ItemCommandListener {

	private Form form;

	public static TextField pathField;

	private Command startCommand;

	private Command backCommand;

	private Command overviewCommand;

	private Command helpCommand;

	public Font font;

	public MainForm() {
		form = new Form("Файлы");
		helpCommand = new Command("Помощь", Command.OK, 3);
		startCommand = new Command("Старт", Command.OK, 0);
		backCommand = new Command("Назад", Command.BACK, 1);
		overviewCommand = new Command("Обзор", Command.ITEM, 0);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Accepts at most 100 characters of any kind.
		pathField = new TextField("Выберите JAR или ZIP файлы", null, 100, TextField.ANY);
		StringItem s = new StringItem(null, "");
		s.setFont(font);
		form.append(pathField);
		pathField.addCommand(overviewCommand);
		pathField.setItemCommandListener(this);
		form.append(s);
		form.addCommand(backCommand);
		form.addCommand(startCommand);
		form.addCommand(helpCommand);
		form.setCommandListener(this);
	}

	public final void show() {
		MiniHalo.display.setCurrent(form);
	}

	public final void commandAction(Command c, Displayable s) {
		// The checks are not chained, but each compares against a distinct command object, so only
		// one branch runs.
		if (c == backCommand) {
			Navigator.back();
		}
		if (c == startCommand) {
			if (pathField.getString().length() < 9) {
				Alert error = new Alert(
						// Title
						"Советы",
						"Неверный путь, проверьте путь и попробуйте еще раз",
						null, AlertType.ERROR);
				error.setTimeout(3000);
				MiniHalo.display.setCurrent(error);
			} else {
				new PatchTask(pathField.getString()).start();
			}
		}
		if (c == helpCommand)
			MiniHalo.display.setCurrent(new HelpForm(this, null));
	}

	public final void commandAction(Command c, Item item) {
		if (c == overviewCommand) {
			// The listing work runs on its own thread rather than inside the event callback.
			new Thread(new OverviewTask(null)).start();

		}
	}
}
