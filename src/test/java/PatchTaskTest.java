import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Обзор and Старт on the file form, on files in the phone's c/ root.
 */
public class PatchTaskTest {

    private Form files;

    private File dir;

    @Before
    public void openFiles() throws Exception {
        Phone.start();
        SplashCanvas.showMain();
        Phone.select(Phone.showing(AboutForm.class), "Файлы");
        files = Phone.showing(Form.class);
        // The folder name is random, so tests never see one another's files; url() and await
        // titles depend on it.
        dir = Files.createTempDirectory(Phone.c.toPath(), "d").toFile();
    }

    @Test
    public void browsingToAFilePutsItsUrlIntoThePath() throws Exception {
        write("app.jar", "x");
        Phone.press(MainForm.pathField, "Обзор");
        List roots = Phone.showing(List.class);
        Phone.press(roots, "Назад");
        Phone.showing(files);
        assertEquals("", MainForm.pathField.getString());

        Phone.press(MainForm.pathField, "Обзор");
        Phone.select(Phone.showing(List.class), "c/");
        // Folder lists load after the select, so the test polls for the list by its title.
        Phone.select(await("/c/"), dir.getName() + "/");
        Phone.select(await("/c/" + dir.getName() + "/"), "app.jar");
        Phone.showing(files);
        assertEquals("file:///c/" + dir.getName() + "/app.jar", MainForm.pathField.getString());
    }

    @Test
    public void aFolderThatCannotBeReadShowsAnAlert() throws Exception {
        Phone.press(MainForm.pathField, "Обзор");
        Phone.select(Phone.showing(List.class), "c/");
        List c = await("/c/");
        // The folder still appears in the listed entries, but opening it now fails.
        dir.delete();
        Phone.select(c, dir.getName() + "/");
        assertEquals("Советы", Phone.showing(Alert.class).getTitle());
    }

    @Test
    public void startRewritesEveryProfileAndNoOtherByte() throws Exception {
        // Seed 1 makes the random bytes repeat from run to run; the markers sit near the start and
        // near the end of the file.
        byte[] original = new byte[60000];
        new Random(1).nextBytes(original);
        put(original, 100, "MIDP-2.1");
        put(original, 59000, "MIDP-2.1");
        Files.write(new File(dir, "big.jar").toPath(), original);

        // "1" is the number of files changed, not the number of replacements, since both markers
        // lie in one file.
        assertEquals("1", start("big.jar"));
        put(original, 100, "MIDP-2.0");
        put(original, 59000, "MIDP-2.0");
        assertArrayEquals(original, Files.readAllBytes(new File(dir, "big.jar").toPath()));
    }

    @Test
    public void aFolderPatchesOnlyItsJarAndZipFiles() throws Exception {
        write("a.JAR", "MicroEdition-Profile: MIDP-2.1");
        write("b.jar", "MicroEdition-Profile: MIDP-2.0");
        write("c.txt", "MIDP-2.1");
        // An empty name points Старт at the folder itself; a.JAR counts even with its upper-case
        // extension, b.jar has nothing to change, and c.txt is skipped.
        assertEquals("1", start(""));
        assertEquals("MicroEdition-Profile: MIDP-2.0", read("a.JAR"));
        assertEquals("MIDP-2.1", read("c.txt"));
    }

    @Test
    public void aMissingFileCountsNothing() throws Exception {
        assertEquals("0", start("none.jar"));
    }

    /**
     * The timeout stops a run that rescans its own inserted text forever.
     */
    @Test(timeout = 10000)
    public void replacingGoesOnAfterEachReplacement() throws Exception {
        write("a.txt", "banana");
        assertTrue(FileModder.replaceInFile(url("a.txt"), "a", "ab"));
        // Scanning resumes after each inserted "ab", so its "a" is not replaced again.
        assertEquals("babnabnab", read("a.txt"));
        write("b.txt", "aab");
        assertTrue(FileModder.replaceInFile(url("b.txt"), "ab", "b"));
        // "aab" becomes "ab"; the "ab" formed by the replacement is not matched again.
        assertEquals("ab", read("b.txt"));
    }

    /**
     * Presses Старт on name in the folder; returns the count that the success alert reports,
     * once the menu is back.
     */
    private String start(String name) throws Exception {
        MainForm.pathField.setString(url(name));
        Phone.press(files, "Старт");
        String text = Phone.showing(Alert.class).getString();
        Phone.showing(AboutForm.class);
        // The count is read from the text between the first '-' and "Файлы".
        return text.substring(text.indexOf('-') + 1, text.indexOf("Файлы"));
    }

    private List await(String title) throws Exception {
        // Polls at most 100 times, 50 ms apart, about five seconds.
        for (int i = 0; i < 100; i++) {
            List list = Phone.showing(List.class);
            if (list.getTitle().equals(title)) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(title + " not shown");
    }

    private String url(String name) {
        return "file:///c/" + dir.getName() + "/" + name;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static void put(byte[] b, int at, String text) {
        // ISO-8859-1 gives one byte per char, so text.length() equals the byte count.
        System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, b, at, text.length());
    }
}
