/*
 * Runs the billboard inside Host and checks its rotation, random choice, transitions, frame and
 * bevels, date rules, mouse and start/stop scripts, and image loading. It does this by sampling
 * the pixels the applet shows and the statuses and links it reports. Each test builds its host
 * through start, which writes four 60x40 images that differ only in their blue byte. The @After
 * hook stops whatever host is still running. shown, waitFor and images turn the centre pixel over
 * time into image identities.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeSet;
import java.util.Vector;
import com.sun.management.OperatingSystemMXBean;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// What 1stRiadaBillboard does, each run through the applet as its host runs it
public class RiadaBillboardTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;

    @After
    public void stop() {
        if (host != null)
            host.stop();
    }
    // Starts a 60x40 billboard on images a.png, b.png, c.png and d.png, told apart by their blue: ff, 80, 40, 20
    private void start(String... nameValues) throws Exception {
        host = new Host(folder.getRoot(), nameValues);
        // Host.pixel keeps this blue, so at the centre a.png reads 0x7878ff: red 30*4=120, green
        // 20*6=120, blue 0xff.
        host.png("a.png", 60, 40, 0xff);
        host.png("b.png", 60, 40, 0x80);
        host.png("c.png", 60, 40, 0x40);
        host.png("d.png", 60, 40, 0x20);
        host.start(60, 40);
    }
    // The images shown at the centre over time ms, by their blue, each change once, and when it began
    private Vector shown(long time) throws Exception {
        Vector seen = new Vector();
        Vector changes = host.watch(30, 20, time);
        for (int i = 0; i < changes.size(); i++) {
            long[] change = (long[]) changes.elementAt(i);
            // Keeps a change only when its blue is nonzero and differs from the last kept blue, so
            // each run of one image is recorded once.
            if ((change[0] & 0xff) != 0 && (seen.isEmpty() || ((long[]) seen.lastElement())[0] != (change[0] & 0xff)))
                seen.addElement(new long[] {change[0] & 0xff, change[1]});
        }
        return seen;
    }
    // Waits until the image of that blue is shown at the centre
    private void waitFor(int blue) throws Exception {
        // Fails the test if the image has not appeared within 5 s.
        for (long start = System.currentTimeMillis(); (host.shown(30, 20) & 0xff) != blue; Thread.sleep(5))
            assertTrue(System.currentTimeMillis() - start < 5000);
    }
    // The images shown over time ms, by their blue, each once
    private String images(long time) throws Exception {
        TreeSet images = new TreeSet();
        Vector seen = shown(time);
        for (int i = 0; i < seen.size(); i++)
            images.add(new Long(((long[]) seen.elementAt(i))[0]));
        // Sorted ascending, so a and b together read "[128, 255]".
        return images.toString();
    }

    @Test
    public void rotatesInOrderEachForItsWaitPlusItsOwn() throws Exception {
        // b's record adds 300 to the 200 ms wait, so b must stay at least 490 ms and the other
        // images 190 ms.
        start("Images", "a.png|b.png|c.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,0,3,300;50,0,2,1,0;51", "wait", "200", "duration", "0");
        Vector seen = shown(2500);
        // The last image is left out, because watching ends before its stay does.
        for (int i = 0; i < seen.size() - 1; i++) {
            long[] change = (long[]) seen.elementAt(i);
            long stay = ((long[]) seen.elementAt(i + 1))[1] - change[1];
            assertEquals(new long[] {0xff, 0x80, 0x40}[i % 3], change[0]);
            assertTrue("stayed " + stay, stay >= ((change[0] == 0x80) ? 490 : 190));
        }
        assertTrue(seen.size() >= 6);
    }

    @Test
    public void atRandomNeverShowsTheSameTwiceRunning() throws Exception {
        start("Images", "a.png|b.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,0;51", "wait", "150", "duration", "0", "mode", "1");
        Vector seen = shown(2000);
        // Each image must give way within 290 ms, under two 150 ms waits, so no image stays up for
        // two turns running.
        for (int i = 0; i < seen.size() - 1; i++)
            assertTrue(((long[]) seen.elementAt(i + 1))[1] - ((long[]) seen.elementAt(i))[1] < 290);
        assertTrue(seen.size() >= 8);
    }

    @Test
    public void aTransitionTakesItsDurationInFramesBySmooth() throws Exception {
        start("Images", "a.png|b.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,23,2,50;51", "wait", "600", "duration", "450", "smooth", "200");
        Vector seen = host.watch(30, 20, 2000);
        int first = 0;
        while (((long[]) seen.elementAt(first))[0] != Host.pixel(30, 20, 0xff))
            first++;
        // Measured from the first change after a.png's exact pixel to the ninth change after that
        // one, which must already be b.png's exact pixel.
        long took = ((long[]) seen.elementAt(first + 10))[1] - ((long[]) seen.elementAt(first + 1))[1];
        assertEquals(Host.pixel(30, 20, 0x80), ((long[]) seen.elementAt(first + 10))[0]);
        assertTrue("fade took " + took, took >= 440 && took < 800);
        host.stop();
        // Even with a 50 ms duration and smooth 10, both images must come round within a second.
        start("Images", "a.png|b.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,23;51", "wait", "150", "duration", "50", "smooth", "10");
        assertEquals("[128, 255]", images(1000));
    }

    @Test
    public void everyEffectEndsOnTheNewImage() throws Exception {
        String records = "";
        // Effects 0 to 26 in turn, on a and b alternately, so each result differs from the image
        // shown before it.
        for (int effect = 0; effect <= 26; effect++)
            records += "50,0," + (effect % 2) + ",1," + effect + ";";
        start("Images", "a.png|b.png", "OnInitialize", records + "51", "wait", "150", "duration", "50");
        for (int effect = 0; effect <= 26; effect++) {
            boolean whole = false;
            // Polls for up to 2 s until all 2400 pixels match the expected image exactly.
            for (long start = System.currentTimeMillis(); !whole && System.currentTimeMillis() - start < 2000; ) {
                whole = true;
                for (int i = 0; i < 60 * 40; i++)
                    whole &= host.shown(i % 60, i / 60) == Host.pixel(i % 60, i / 60, (effect % 2 == 0) ? 0xff : 0x80);
            }
            assertTrue("effect " + effect, whole);
        }
    }

    @Test
    public void frameBorderAndMarginsSurroundTheImage() throws Exception {
        start("Images", "a.png", "OnInitialize", "50,0,0,1,0;51", "frameSize", "2", "frameColor", "16711680", "borderSize", "4", "borderStyle", "1", "borderMidColor", "65280", "hMargin", "3", "vMargin", "2", "bgColor", "8421504");
        waitFor(0xff);
        // Colours 16711680, 65280 and 8421504 are 0xff0000, 0xff00 and 0x808080. At y 20 come 2
        // frame, 4 border and 3 margin pixels, then the image's column 0. The image row is
        // 20-(2+4+2)=12.
        int[] across = {0xff0000, 0xff0000, 0xff00, 0xff00, 0xff00, 0xff00, 0x808080, 0x808080, 0x808080, Host.pixel(0, 12, 0xff)};
        for (int x = 0; x < across.length; x++)
            assertEquals("x " + x, across[x], host.shown(x, 20));
        // Down x 30 the margin is 2, so the image starts at y 8, and the image column there is
        // 30-(2+4+3)=21.
        int[] down = {0xff0000, 0xff0000, 0xff00, 0xff00, 0xff00, 0xff00, 0x808080, 0x808080, Host.pixel(21, 0, 0xff)};
        for (int y = 0; y < down.length; y++)
            assertEquals("y " + y, down[y], host.shown(30, y));
        assertEquals(0xff0000, host.shown(59, 39));
    }

    @Test
    public void bevelsGoOutAndInBlendedTowardsTheMiddle() throws Exception {
        // Colours from the edge inward, blended between the top red, middle green and bottom blue.
        // Style 3 uses 4 pixels, and style 4 uses 6 with two pure green ones in the middle.
        int[][] rows = {{0xaa5500, 0x55aa00, 0x0055aa, 0x00aa55}, {0xaa5500, 0x55aa00, 0xff00, 0xff00, 0x0055aa, 0x00aa55}};
        for (int style = 3; style <= 4; style++) {
            int[] row = rows[style - 3];
            start("Images", "a.png", "OnInitialize", "50,0,0,1,0;51", "borderSize", "" + row.length, "borderStyle", "" + style, "borderTopColor", "16711680", "borderMidColor", "65280", "borderBotColor", "255");
            waitFor(0xff);
            for (int y = 0; y < row.length; y++) {
                assertEquals("style " + style + " top " + y, row[y], host.shown(30, y));
                assertEquals("style " + style + " left " + y, row[y], host.shown(y, 20));
            }
            host.stop();
        }
        // Already stopped in the loop, so @After has nothing left to stop.
        host = null;
    }

    @Test
    public void aFieldPastTheRecordStopsTheScriptWithAMessage() throws Exception {
        start("Images", "a.png", "OnInitialize", "50,0,0,10,1;51");
        // Exactly one message: the script stops at its first statement, so "51" never runs.
        assertEquals("[Script 'OnInitialize' stopped at '50,0,0,10,1']", host.messages.toString());
    }

    @Test
    public void showsOnlyTodaysRecordsWithinTheirDates() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
        String yesterday = format.format(new Date(System.currentTimeMillis() - 86400000L));
        String tomorrow = format.format(new Date(System.currentTimeMillis() + 86400000L));
        // The week as seven bits with today's bit cleared: on a Wednesday, getDay gives 3, so this
        // is 127 & ~8 = 119.
        int otherDays = 127 & ~(1 << new Date().getDay());
        start("Images", "a.png|b.png|c.png|d.png", "OnInitialize", "50,0,0,1,0,4," + otherDays + ";50,0,1,1,0,5," + yesterday + ";50,0,1,1,0,6," + tomorrow
            + ";50,0,2,1,0,4,127,5," + tomorrow + ",6," + yesterday + ";50,0,2,1,0,5,0,6,0;50,0,3,1,0,5," + format.format(new Date()) + ";51", "wait", "100", "duration", "0");
        // Only c (0x40) and d (0x20) may show: a's record excludes today's weekday, and both b
        // records fall outside their dates.
        assertEquals("[32, 64]", images(1000));
        host.stop();
        start("Images", "a.png", "OnInitialize", "50,0,0,1,0,4," + otherDays + ";51");
        OperatingSystemMXBean system = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long cpu = system.getProcessCpuTime();
        Thread.sleep(1000);
        // With nothing to show, the process must use under 0.5 s of CPU time, counted in
        // nanoseconds, during a 1 s sleep.
        assertTrue("busy with nothing to show", system.getProcessCpuTime() - cpu < 500000000L);
    }

    @Test
    public void randomChoosesThatManyRecords() throws Exception {
        start("Images", "a.png|b.png|c.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,0;50,0,2,1,0;51", "random", "2", "wait", "100", "duration", "0");
        assertEquals(2, images(1200).split(",").length);
    }

    @Test
    public void aClickRunsTheShownRecordsClickScript() throws Exception {
        start("Images", "a.png", "OnInitialize", "50,0,0,7,'1,offer.html,_blank';51", "OnMouseUp", "2,up");
        waitFor(0xff);
        host.mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
        // The first release is 2 px from its press and the second 3 px along x. Only one link is
        // expected, but OnMouseUp runs both times.
        host.mouse(MouseEvent.MOUSE_RELEASED, 12, 12);
        host.mouse(MouseEvent.MOUSE_PRESSED, 10, 10);
        host.mouse(MouseEvent.MOUSE_RELEASED, 13, 10);
        assertEquals("[" + host.getDocumentBase() + "offer.html _blank]", host.documents.toString());
        assertEquals("[up, up]", host.messages.toString());
    }

    @Test
    public void enteringSetsTheCursorAndRunsTheEnterScript() throws Exception {
        start("Images", "a.png", "OnInitialize", "50,0,0,8,'2,Our offer';51", "OnMouseEnter", "2,entered", "OnMouseExit", "2,left");
        waitFor(0xff);
        host.mouse(MouseEvent.MOUSE_ENTERED, 5, 5);
        host.mouse(MouseEvent.MOUSE_EXITED, 70, 5);
        // The hand cursor is expected even after the exit. Entering runs OnMouseEnter and then the
        // record's own script, before OnMouseExit.
        assertEquals(Cursor.HAND_CURSOR, host.applet.getCursor().getType());
        assertEquals("[entered, Our offer, left]", host.messages.toString());
    }

    @Test
    public void scriptsRunAtStartAndStop() throws Exception {
        start("Images", "a.png", "OnInitialize", "2,initialized;50,0,0;51", "OnStart", "2,started", "OnStop", "2,stopped");
        // Waits for OnStart, which must come after the OnInitialize message.
        assertTrue(host.said("started", 3000));
        host.stop();
        assertEquals("[initialized, started, stopped]", host.messages.toString());
        host = null;
    }

    @Test
    public void anAnimatedImageKeepsPlayingWhileShown() throws Exception {
        host = new Host(folder.getRoot(), "Images", "turning.gif", "OnInitialize", "50,0,0,1,0;51", "wait", "5000", "duration", "0");
        host.animatedGif("turning.gif");
        host.start(60, 40);
        Thread.sleep(500);
        // The GIF turns every 0.1 s, so a second of watching would see about ten changes; at least
        // six are required.
        Vector changes = host.watch(0, 0, 1000);
        assertTrue("changes " + changes.size(), changes.size() >= 6);
    }

    @Test
    public void recordsWhoseImageIsMissingOrPastTheListAreLeftOut() throws Exception {
        start("Images", "a.png|missing.png|b.png", "OnInitialize", "50,0,0,1,0;50,0,1,1,0;50,0,7,1,0;50,0,2,1,0;51", "wait", "100", "duration", "0");
        assertTrue(host.said("Problem loading image 'missing.png'", 3000));
        // The record naming missing.png and the record pointing past the three listed images are
        // both dropped, leaving b and a.
        assertEquals("[128, 255]", images(1000));
    }

    @Test
    public void appletInfoNamesTheProduct() {
        assertTrue(new RiadaBillboard().getAppletInfo().startsWith("1stRiadaBillboard"));
    }
}
