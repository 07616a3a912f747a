/*
 * A full-screen splash canvas: each paint fills the canvas white and centres an image loaded from
 * the resource /n. The first paint starts a DelayedStartThread, which later calls showMain.
 * showMain replaces the display with an implicit AboutForm list built from Resources.menuItems.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class SplashCanvas extends Canvas {

    private Image image;

    private boolean started;

    public SplashCanvas() {
        setFullScreenMode(true);
        try {
            // A failed load is only logged, which leaves image null.
            image = Image.createImage("/n");
        } catch (Exception e) {
            System.out.println(new StringBuffer()
                    .append("Exception information:").append(e.toString())
                    .toString());
            e.printStackTrace();
        }
    }

    /**
     * The first paint starts the DelayedStartThread; a repaint does not schedule the main screen
     * again.
     */
    public final void paint(Graphics g) {
        System.out.println("run:paint");

        g.setColor(0xffffff);

        g.fillRect(0, 0, getWidth(), getHeight());

        g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);

        if (!started) {
            started = true;
            (new DelayedStartThread(this)).start();
        }
    }

    public static void showMain() {
        // Static, so the delay thread can call it without holding the canvas.
        MiniHalo.display.setCurrent(new AboutForm("Turbo Embedder", List.IMPLICIT,
                Resources.menuItems, null));
    }

}
