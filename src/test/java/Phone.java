import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's Headless, with FileConnection rooted in a temporary
 * home, and presses commands as the phone's soft keys would.
 */
final class Phone {
    /** The folder served as file:///c/. */
    static File c;

    /** What the MIDlet showed first. */
    static Displayable first;

    static synchronized void start() throws Exception {
        // c is set last, so start only counts as done once the c/ folder exists.
        if (c != null) {
            return;
        }
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] { "--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "MiniHalo" });
        first = showing(Displayable.class);
        showing(AboutForm.class);
        // The splash schedules the menu; let that land before a test begins.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof DelayedStartThread) {
                t.join();
            }
        }
        c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
    }

    /** Waits until a screen of this kind is current. */
    static <T> T showing(Class<T> kind) throws Exception {
        return kind.cast(await(kind, null));
    }

    /** Waits until this screen is current again. */
    static void showing(Displayable screen) throws Exception {
        await(Displayable.class, screen);
    }

    private static Displayable await(Class<?> kind, Displayable screen) throws Exception {
        // Polls up to 500 × 10 ms, about 5 s.
        for (int i = 0; i < 500; i++) {
            // The display is null until the MIDlet has set it.
            Displayable d = MiniHalo.display == null ? null : MiniHalo.display.getCurrent();
            if (kind.isInstance(d) && (screen == null || screen == d)) {
                return d;
            }
            Thread.sleep(10);
        }
        throw new AssertionError(kind + " not shown; showing " + MiniHalo.display.getCurrent());
    }

    static void press(Displayable d, String label) throws Exception {
        // getCommands and getCommandListener are not public, so they are called by reflection.
        listener(d).commandAction(find((Vector) call(d, "getCommands"), label), d);
    }

    static void press(Item item, String label) throws Exception {
        ((ItemCommandListener) field(item, "commandListener")).commandAction(
                find((Vector) field(item, "commands"), label), item);
    }

    /** Selects an item of an IMPLICIT list, as the phone's select key does. */
    static void select(List list, String item) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                // The item is selected first, so the listener reads the chosen index when
                // SELECT_COMMAND arrives.
                list.setSelectedIndex(i, true);
                listener(list).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(item + " not in " + list.getTitle());
    }

    private static CommandListener listener(Displayable d) throws Exception {
        return (CommandListener) call(d, "getCommandListener");
    }

    private static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }

    private static Command find(Vector commands, String label) {
        for (Object c : commands) {
            if (((Command) c).getLabel().equals(label)) {
                return (Command) c;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static Object field(Item item, String name) throws Exception {
        Field f = Item.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(item);
    }
}
