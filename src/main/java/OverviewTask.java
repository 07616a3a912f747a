import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Shows one folder as a list; dir is in FileBrowser's form ("/c/games/"), and null shows the
 * roots.
 */
final class OverviewTask implements Runnable, CommandListener {

	private String dir;

	private List list;

	private Command backCommand;

	/**
	 * The file form that the browse started from. Display.setCurrentItem would find it from
	 * MainForm.pathField, but MicroEmulator leaves that call empty.
	 */
	private static Displayable fileForm;

	OverviewTask(String dir) {
		this.dir = dir;
	}

	public final void run() {
		try {
			String[] names;
			if (dir == null) {
				// The roots are listed first, while the file form is still current. Deeper folders
				// keep that static form.
				fileForm = MiniHalo.display.getCurrent();
				names = ArrayUtil.toArray(FileSystemRegistry.listRoots());
			} else {
				FileSystem folder = new FileBrowser(dir);
				try {
					names = folder.list();
				} finally {
					// The folder is closed even when list throws.
					folder.close();
				}
			}
			list = new List(dir == null ? "/" : dir, List.IMPLICIT, names, null);
			backCommand = new Command("Назад", Command.BACK, 1);
			list.addCommand(backCommand);
			list.setCommandListener(this);
			MiniHalo.display.setCurrent(list);
		} catch (Exception e) {
			Alert error = new Alert(
					// Title
					"Советы",
					"Не удалось открыть папку",
					null, AlertType.ERROR);
			error.setTimeout(3000);
			MiniHalo.display.setCurrent(error);
		}
	}

	/**
	 * A name ending in "/" is a folder and is shown the same way; a file goes into the path
	 * field.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			MiniHalo.display.setCurrent(fileForm);
			return;
		}
		// For example, dir "/c/games/" and "a.jar" give "/c/games/a.jar".
		String path = new StringBuffer(dir == null ? "/" : dir)
				.append(list.getString(list.getSelectedIndex())).toString();
		if (path.endsWith("/")) {
			new Thread(new OverviewTask(path)).start();
		} else {
			MainForm.pathField.setString(new StringBuffer("file://").append(path).toString());
			MiniHalo.display.setCurrent(fileForm);
		}
	}
}
