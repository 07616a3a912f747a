/*
 * Drives the MIDlet through the Phone helper: each test starts from the main menu and checks which
 * screen ends up showing after list selections and command presses, including where the help
 * form's Назад returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/**
 * The start, the menu and the file form, as MicroEmulator runs them.
 */
public class MiniHaloTest {

    private AboutForm menu;

    @Before
    public void showMenu() throws Exception {
        Phone.start();
        // showMain brings up the menu that the splash would lead to.
        SplashCanvas.showMain();
        menu = Phone.showing(AboutForm.class);
    }

    @Test
    public void splashComesFirstThenTheMenu() {
        assertTrue(Phone.first instanceof SplashCanvas);
        assertEquals(3, menu.size());
        assertEquals("Файлы", menu.getString(0));
        assertEquals("Помощь", menu.getString(1));
        assertEquals("Выход", menu.getString(2));
    }

    @Test
    public void shortPathShowsAnErrorAndPatchesNothing() throws Exception {
        Form files = openFiles();
        MainForm.pathField.setString("file:///");
        Phone.press(files, "Старт");
        // The error takes the place of the patch, whose alert is a confirmation.
        assertEquals(AlertType.ERROR, Phone.showing(Alert.class).getType());
    }

    @Test
    public void helpReturnsToWhereItWasOpened() throws Exception {
        // Help opened from the file form must come back there, and help opened from the menu must
        // come back to the menu, since HelpForm returns to the Screen it was given.
        Form files = openFiles();
        Phone.press(files, "Помощь");
        Phone.press(Phone.showing(HelpForm.class), "Назад");
        Phone.showing(files);

        SplashCanvas.showMain();
        menu = Phone.showing(AboutForm.class);
        Phone.select(menu, "Помощь");
        Phone.press(Phone.showing(HelpForm.class), "Назад");
        Phone.showing(menu);
    }

    @Test
    public void backOnTheFileFormShowsTheMenu() throws Exception {
        Phone.press(openFiles(), "Назад");
        Phone.showing(AboutForm.class);
    }

    private Form openFiles() throws Exception {
        // Файлы is menu item 0, which shows a new MainForm; its title tells it apart from other
        // forms.
        Phone.select(menu, "Файлы");
        Form files = Phone.showing(Form.class);
        assertEquals("Файлы", files.getTitle());
        return files;
    }
}
