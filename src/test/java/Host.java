import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.imageio.ImageIO;

// The host's part in the tests: hands the applet its page's parameters and the folder of its
// images, runs it in a window as a browser's plug-in did, and keeps what it says and links to.
class Host implements AppletStub, AppletContext {

    final RiadaBillboard applet = new RiadaBillboard();
    final Vector messages = new Vector(); // Texts given to showStatus
    final Vector documents = new Vector(); // "url target" of each showDocument
    private final Hashtable params = new Hashtable();
    private final File folder;
    private Frame frame;

    /**
     * Parameters come as name, value pairs. An odd count throws on the last name.
     */
    Host(File folder, String... nameValues) {
        this.folder = folder;
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        // The stub is set at once, so parameters, links and scripts work on an applet that is
        // never started.
        applet.setStub(this);
    }
    void start(int width, int height) {
        frame = new Frame();
        // With no layout, the applet keeps the bounds set below.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, width, height);
        frame.setSize(width + 40, height + 40);
        // The window is shown before init, since createImage gives null for a component that is
        // not displayable. Init also takes its size from these bounds.
        frame.setVisible(true);
        applet.init();
        applet.start();
    }
    void stop() {
        // Stops once only; a second call does nothing.
        if (frame != null) {
            applet.stop();
            frame.dispose();
            frame = null;
        }
    }
    // Sends the applet a mouse event of the host's kind
    void mouse(int id, int x, int y) {
        applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }
    // A PNG in the images' folder, rgb with the red and green of each pixel from its place
    void png(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Row by row: pixel i is at (i % width, i / width).
        for (int i = 0; i < width * height; i++)
            image.setRGB(i % width, i / width, pixel(i % width, i / width, rgb));
        ImageIO.write(image, "png", new File(folder, name));
    }
    static int pixel(int x, int y, int rgb) {
        // Red is 4 times x and green 6 times y, so for x up to 63 and y up to 42 no channel runs
        // into the next. Blue stays rgb, so rgb should hold blue only. For example, pixel(30, 20,
        // 0xff) is 0x7878ff.
        return rgb | ((x * 4) << 16) | ((y * 6) << 8);
    }
    // A 1x1 GIF that turns between red and blue every 0.1 s, for ever
    void animatedGif(String name) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(folder, name));
        out.write("GIF89a".getBytes());
        out.write(new byte[] {1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) 255, 0, 0, 0, 0, (byte) 255});
        out.write(new byte[] {0x21, (byte) 0xff, 11});
        out.write("NETSCAPE2.0".getBytes());
        out.write(new byte[] {3, 1, 0, 0, 0});
        for (int index = 0; index < 2; index++) {
            out.write(new byte[] {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0});
            out.write(new byte[] {2, 2, (byte) (0x44 | (index << 3)), 1, 0}); // LZW codes: clear, index, end
        }
        out.write(0x3b);
        out.close();
    }
    // The colour shown at (x, y)
    int shown(int x, int y) {
        // Reads the image paint() shows, not the screen. The mask drops alpha.
        return ((BufferedImage) applet.offImage).getRGB(x, y) & 0xffffff;
    }
    // The colours shown at (x, y) over time ms, each change once, with the time it began
    Vector watch(int x, int y, long time) throws InterruptedException {
        Vector changes = new Vector();
        long start = System.currentTimeMillis();
        // -1 matches no masked colour, so the first sample is always kept, at about 0 ms.
        int last = -1;
        while (System.currentTimeMillis() - start < time) {
            if (shown(x, y) != last) {
                last = shown(x, y);
                changes.addElement(new long[] {last, System.currentTimeMillis() - start});
            }
            // Sampled every 2 ms, so a colour held for less time may be missed.
            Thread.sleep(2);
        }
        return changes;
    }
    // Whether text was said within time ms
    boolean said(String text, long time) throws InterruptedException {
        for (long start = System.currentTimeMillis(); System.currentTimeMillis() - start < time; Thread.sleep(10))
            if (messages.contains(text))
                return true;
        return false;
    }

    public boolean isActive() {
        return true;
    }
    public URL getDocumentBase() {
        try {
            // For an existing folder the URL ends in '/', so relative links resolve inside it.
            return folder.toURI().toURL();
        }
        catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
    public URL getCodeBase() {
        return getDocumentBase();
    }
    public String getParameter(String name) {
        // Gives null for an unset name, which ParamGet turns into an empty string.
        return (String) params.get(name);
    }
    public AppletContext getAppletContext() {
        return this;
    }
    public void appletResize(int width, int height) {
    }
    public AudioClip getAudioClip(URL url) {
        return null;
    }
    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().createImage(url);
    }
    public Applet getApplet(String name) {
        return null;
    }
    public Enumeration getApplets() {
        return null;
    }
    public void showDocument(URL url) {
        // A link with no target is kept as opening in _self.
        showDocument(url, "_self");
    }
    public void showDocument(URL url, String target) {
        documents.addElement(url + " " + target);
    }
    public void showStatus(String status) {
        messages.addElement(status);
    }
    public void setStream(String key, InputStream stream) {
    }
    public InputStream getStream(String key) {
        return null;
    }
    public Iterator getStreamKeys() {
        return null;
    }
}
