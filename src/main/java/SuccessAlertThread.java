/*
 * Runs the owner's process() on this thread, then shows a confirmation alert with owner.fileCount
 * for 3 seconds. It then waits one second and returns to the menu through Navigator.showMenu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class SuccessAlertThread extends Thread {

	private PatchTask owner;

	SuccessAlertThread(PatchTask owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.process();
		Alert alert = new Alert(
				// Title
				"Советы",
				new StringBuffer(
						// Message
						"Операция завершилась успешно:"
						).append(" -").append(owner.fileCount)
						.append("Файлы").toString(), null,
				AlertType.CONFIRMATION);
		alert.setTimeout(3000);
		MiniHalo.display.setCurrent(alert);
		try {
			sleep(1000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Navigator.showMenu();
	}
}
