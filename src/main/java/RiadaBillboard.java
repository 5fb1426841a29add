/*
 * Shows a rotating billboard of images in an applet, moving from one image to the next through one
 * of 25 numbered pixel transition effects (0 to 24), drawn inside an optional frame and bevelled
 * border. ReadParams loads default variables and image names. Script actions 50 and 51 add records
 * and choose which are selected, and loadEntries turns the records that pass their weekday and
 * date filters into display entries and sizes the pixel buffers. start launches the threads, and
 * the main thread's run loop calls renderTransition, which builds frames in int buffers with
 * copyRegion and blend, wraps them as Images and paints them through appletImage to the offscreen
 * image that paint draws. The pixels buffer carries the shown picture from one transition to the
 * next, and the mouse handlers run the current entry's scripts.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Relies on members inherited from RiadaJfc3 (TokenGetI, VariableGetI, Script, Pause, MouseEvent,
 * appletImage, offGraphics) for parsing, variables, scripts, timing and drawing surfaces.
 */
public class RiadaBillboard extends RiadaJfc3 {

    /**
     * Set by run once a transition's frames have played, and cleared after the next transition is
     * rendered; imageUpdate repaints the current image only while it is true. It is a separate
     * field from super.advertising, which is the flag flushOffscreen checks.
     */
    private boolean advertising = false;
    private Color backgroundColor; // Background colour for transitions
    private final static int FIELD_COUNT = 6;
    private Vector entries; // The list of all entries
    /**
     * Shadows the superclass projectSize: this one is the inner image area left after margins,
     * border and frame, and it sizes every pixel buffer.
     */
    private Dimension projectSize; // Working size of display area
    private Color borderBotColor;
    private Color borderMidColor;
    private int borderSize;
    private boolean borderSmooth;
    private int borderStyle;
    private Color borderTopColor;
    private Rectangle imageBounds; // Area occupied by image
    /**
     * Stays -1 until run shows the first entry; the mouse handlers and imageUpdate check it before
     * indexing entries.
     */
    private int currentEntry = -1; // Entry currently being displayed
    private int cursorType; // Cursor type for image
    private int duration; // Base duration of a transition
    private Color frameColor;
    private int frameDelay; // Delay between frames in an animation
    /**
     * Built by renderTransition and played by run; null when nothing could be rendered.
     */
    Image[] frames; // Frames that comprise animation
    private int frameSize;
    /**
     * Holds the picture currently on screen between transitions; effects draw into it, and
     * renderTransition leaves the new image in it at the end.
     */
    private int[] pixels; // Pixel buffer used for off screen rendering
    private int hMargin;
    /**
     * Slot n keeps its Image at position 2n and its name at 2n+1, and n is also the slot's
     * MediaTracker ID.
     */
    private Vector imageList; // Alternating images and their names
    private int lastIndex = -1;
    /**
     * Is -1 before any transition, and 25 after a random pick so that effect 26 keeps choosing at
     * random.
     */
    private int lastEffect = -1; // Number of last effect used
    /**
     * Random picks cover effects 0 to 24 inclusive.
     */
    private final static int MAX_RANDOM_EFFECT = 24;
    private int mode; // 0 in order, 1 random
    private boolean pressed = false;
    private int pressX; // Initial mouse x location
    private int pressY; // Initial mouse y location
    private int mouseX = -1; // Last known mouse location
    private int mouseY = -1;
    /**
     * Records have ten slots, fields 0 to 9; FIELD_COUNT is the slot count of a display entry.
     */
    private final static int MAX_FIELD_INDEX = 10;
    /**
     * Each record is an Object[10] of Strings: 0 image slot, 1 effect, 2 offset added to duration,
     * 3 extra wait, 4 weekday bitmask, 5 last date, 6 first date, 7 click script, 8 enter script,
     * 9 selected flag.
     */
    private Vector records; // The list of all records
    private int recordCount; // Number of records
    private Random randomSource;
    private MediaTracker mediaTracker;
    private int smooth; // Smoothing factor for transitions
    private int[] scratch; // Scratch pixel buffer used by copyRegion
    /**
     * Holds comma-separated name,value pairs that ReadParams feeds to ReadTokens to seed the
     * variables loadEntries reads. Colours are decimal packed RGB as passed to new Color(int),
     * smooth is a percentage of each effect's full frame count, and mode 0 means in order.
     */
    private String variableDefaults =
        "borderTopColor," +
        "16777160," +
        "borderMidColor," +
        "16776960," +
        "borderBotColor," +
        "3618560," +
        "frameSize," +
        "0," +
        "frameColor," +
        "0," +
        "borderSize," +
        "0," +
        "borderSmooth," +
        "1," +
        "borderStyle," +
        "0," +
        "smooth," +
        "100," +
        "wait," +
        "3000," +
        "duration," +
        "750," +
        "bgColor," +
        "16776960," +
        "mode," +
        "0," +
        "cursor," +
        "12," +
        "hMargin," +
        "0," +
        "vMargin," +
        "0";
    /**
     * Holds the pixels of the incoming image, grabbed and flattened onto the background colour.
     */
    private int[] frameBuffer;
    /**
     * Both threads run this object's run method; only mainThread drives the slideshow, and the
     * mouse handlers ignore input while mainThread is null.
     */
    private Thread secondaryThread;
    private int vMargin;
    private int wait; // Minimum time to stay on a given image
    /**
     * Is a copy of pixels taken at the start of each transition; effects 13 to 16 build their
     * frames here.
     */
    private int[] baseBuffer;
    private Thread mainThread;
    
    /**
     * Gives the superclass the first chance to handle an action, and otherwise reads a numeric
     * action code. Code 50 appends a record with defaults and fills it from the field/value tokens
     * that follow. Code 51 marks which records are selected and rebuilds the entries. Any other
     * code returns false so the caller knows it was not recognised.
     */
    protected boolean ActionExecute(char[] tokenBuf, int[] tokenIdx, String[] params) {
        String parameters[] = {""};
        int count, i, index;
        if (super.ActionExecute(tokenBuf, tokenIdx, params))
            return true;
        switch (TokenGetI(tokenBuf, tokenIdx, -1, true, parameters)) {

            case 50: // Read a new record
                index = addRecord();
                if (!readRecord(index, tokenBuf, tokenIdx))
                    return false;
                break;

            case 51 : // Choose which records are shown, optionally at random
                // A random subset is used only when 'random' is between 1 and recordCount-1, e.g.
                // 3 of 5 records. Because fewer picks are made than there are records, the
                // wrap-around search below always finds an unselected record and ends.
                if (VariableGetI("random") > 0 && VariableGetI("random") < recordCount) {
                    Random random = new Random(System.currentTimeMillis());
                    for (i = 0; i < records.size(); i++)
                        ((Object[]) records.elementAt(i))[9] = "0";
                    for (i = 0; i < VariableGetI("random"); i++) {
                        // Picks a record in 0..size-1. A pick that lands on an already selected
                        // record moves forward, wrapping to 0, to the next unselected one, so
                        // exactly 'random' records end with flag 1.
                        index = (int) Math.rint(random.nextDouble() * (records.size() - 1));
                        if (getIntField(index, 9) == 1) {
                            count = index + 1;
                            while (true) {
                                if (count >= records.size())
                                    count = 0;
                                if (getIntField(count, 9) != 1) {
                                    ((Object[]) records.elementAt(count))[9] = "1";
                                    break;
                                }
                                count++;
                            }
                        }
                        else
                            ((Object[]) records.elementAt(index))[9] = "1";
                    }
                }
                else
                    for (i = 0; i < records.size(); i++)
                        ((Object[]) records.elementAt(i))[9] = "1";
                // The entries must be rebuilt here because loadEntries is what reads field 9.
                loadEntries();
                break;

            default:
                return false;
        }
        return true;
    }
    /**
     * Clears the whole applet area (the superclass size, not the inner image area) to the
     * background colour, then draws frame and border around it. A fresh Rectangle is passed
     * because drawBorder shrinks its bounds in place.
     */
    private void paintBorder(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, super.projectSize.width, super.projectSize.height);
        drawBorder(
            g,
            borderTopColor,
            borderMidColor,
            borderBotColor,
            frameSize, 
            frameColor,
            borderSize,
            borderSmooth,
            borderStyle,
            new Rectangle(0, 0, super.projectSize.width, super.projectSize.height)
        );
    }
    /**
     * Builds one entries element: four Integers (image slot, effect, transition-time offset, extra
     * wait) followed by the click and enter script strings. run, renderTransition and the mouse
     * handlers read these by position.
     */
    private Object[] createEntry(int imageIndex, int effect, int delayOffset, int extraWait, String clickScript, String enterScript) {
        Object[] fields = new Object[FIELD_COUNT];
        fields[0] = new Integer(imageIndex);
        fields[1] = new Integer(effect);
        fields[2] = new Integer(delayOffset);
        fields[3] = new Integer(extraWait);
        fields[4] = clickScript;
        fields[5] = enterScript;
        return fields;
    }
    private Object[] getEntry(int index) {
        return (Object[]) entries.elementAt(index);
    }
    private int getEntryInt(int index, int field) {
        return ((Integer) ((Object[]) entries.elementAt(index))[field]).intValue();
    }
    private String getEntryString(int index, int field) {
        return (String) ((Object[]) entries.elementAt(index))[field];
    }
    /**
     * Rereads every display variable, recomputes the inner area and reallocates the four pixel
     * buffers. It then copies into entries each record that is selected (field 9 = 1), allowed on
     * today's weekday, inside its date range and whose image slot holds a usable image. It is
     * synchronized so two callers cannot rebuild at once.
     */
    private synchronized void loadEntries() {
        entries = new Vector(5, 5);
        Date today = new Date();
        today = new Date(today.getYear(), today.getMonth(), today.getDate()); // From midnight, so a record shows all its last date
        // getDay gives 0 for Sunday through 6 for Saturday; that number picks a bit of record
        // field 4.
        int day = today.getDay();
        smooth = VariableGetI("smooth");
        duration = VariableGetI("duration");
        wait = VariableGetI("wait");
        backgroundColor = new Color(VariableGetI("bgColor"));
        mode = VariableGetI("mode");
        cursorType = VariableGetI("cursor");
        hMargin = VariableGetI("hMargin");
        vMargin = VariableGetI("vMargin");
        borderTopColor = new Color(VariableGetI("borderTopColor"));
        borderMidColor = new Color(VariableGetI("borderMidColor"));
        borderBotColor = new Color(VariableGetI("borderBotColor"));
        frameSize = VariableGetI("frameSize");
        frameColor = new Color(VariableGetI("frameColor"));
        borderSize = VariableGetI("borderSize");
        borderSmooth = (VariableGetI("borderSmooth") == 1);
        borderStyle = VariableGetI("borderStyle");
        // The inner area is the applet size minus margin, border and frame on both sides; e.g.
        // width 400 with hMargin 5, borderSize 4 and frameSize 1 gives 400 - 2*10 = 380.
        projectSize = new Dimension(
            super.projectSize.width - (2 * (hMargin + borderSize + frameSize)),
            super.projectSize.height - (2 * (vMargin + borderSize + frameSize))
        );
        // All four buffers share the inner size and the row stride projectSize.width, which
        // copyRegion and toImage rely on.
        pixels = new int[projectSize.width * projectSize.height];
        frameBuffer = new int[projectSize.width * projectSize.height];
        scratch = new int[projectSize.width * projectSize.height];
        baseBuffer = new int[projectSize.width * projectSize.height];
        // The top-left of the inner area sits at margin + border + frame, e.g. x = 10 in the
        // example above; paintImage clips to this rectangle.
        imageBounds = new Rectangle(
            hMargin + borderSize + frameSize,
            vMargin + borderSize + frameSize,
            projectSize.width,
            projectSize.height
        );
        // Field 4 is a weekday mask: the default 127 sets bits 0 to 6 so every day passes, while
        // 62 would allow only Monday to Friday. Field 5 is a last date and field 6 a first date,
        // each parsed by new Date(String), and '0' removes that limit. Because today is set to
        // midnight, a record still shows on its last date.
        for (int i = 0; i < recordCount; i++)
            if ( 
                (
                    getIntField(i, 9) == 1
                ) &&
                (
                    (getIntField(i, 4) & (1 << day)) == (1 << day)
                ) &&
                (
                    "0".equals(((Object[]) records.elementAt(i))[5]) ||
                    (!today.after(new Date(((String) ((Object[]) records.elementAt(i))[5]))))
                
                ) &&
                (
                    "0".equals(((Object[]) records.elementAt(i))[6]) ||
                    (!today.before(new Date(((String) ((Object[]) records.elementAt(i))[6]))))
                
                ) &&
                (
                    getLoadedImage(getIntField(i, 0), false) != null
                )    
            )
                entries.addElement(createEntry(
                    getIntField(i, 0),
                    getIntField(i, 1),
                    getIntField(i, 2),
                    getIntField(i, 3),
                    (String) ((Object[]) records.elementAt(i))[7],
                    (String) ((Object[]) records.elementAt(i))[8]
                ));
    }

    /**
     * Draws nested rings inward from bounds, recursing with style 2 for each plain bevel; bounds
     * is shrunk in place with grow, so callers must pass a rectangle they no longer need. A
     * non-zero frameSize first draws a solid frameColor ring and insets by it. Style 1 is a flat
     * midColor ring and style 2 a bevel, topColor on top/left and botColor on bottom/right. Style
     * 3 is an outer bevel plus a reversed inner one, and style 4 is bevel, flat band, reversed
     * bevel. Any other style draws only the frame.
     */
    private void drawBorder(Graphics g, Color topColor, Color midColor, Color botColor, int frameSize, Color frameColor, int borderSize, boolean borderSmooth, int borderStyle, Rectangle bounds) {
        int remainder, bevelSize, inner, half, third, loop, count;
        boolean done = false;
        if (frameSize > 0) {
            drawBorder(g, frameColor, frameColor, frameColor, 0, Color.black, frameSize, false, 2, bounds);
            bounds.grow(-frameSize, -frameSize);
        }
        switch (borderStyle) {
            case 1 :
                drawBorder(g, midColor, midColor, midColor, 0, Color.black, borderSize, false, 2, bounds);
                break;
            case 2 :
                // With smoothing, each ring moves the two edge colours 1/count of their remaining
                // gap towards midColor, with count falling from borderSize+1. E.g. borderSize 3
                // steps by 1/4, 1/3 and then 1/2, so even the innermost ring stays short of
                // midColor.
                count = borderSize + 1;
                for (loop = 0; loop < borderSize; loop++) {
                    if (borderSmooth) {
                        topColor = new Color(blend(topColor.getRGB(), midColor.getRGB(), count, false));
                        botColor = new Color(blend(botColor.getRGB(), midColor.getRGB(), count, false));
                        count--;
                    }
                    g.setColor(topColor);
                    // Ring number loop is inset loop pixels from every edge; the -1 keeps the
                    // right and bottom lines inside the width and height.
                    g.drawLine(bounds.x + loop, bounds.y + loop, bounds.x + bounds.width - loop - 1, bounds.y + loop);
                    g.drawLine(bounds.x + loop, bounds.y + loop, bounds.x + loop, bounds.y + bounds.height - loop - 1);
                    g.setColor(botColor);
                    g.drawLine(bounds.x + loop, bounds.y + bounds.height - loop - 1, bounds.x + bounds.width - loop - 1, bounds.y + bounds.height - loop - 1);
                    g.drawLine(bounds.x + bounds.width - loop - 1, bounds.y + loop, bounds.x + bounds.width - loop - 1, bounds.y + bounds.height - loop - 1);
                }
                break;
            case 3 :
                // Style 3 splits the width into an outer half and an inner rest, e.g. 5 gives 2
                // and 3, and swaps top and bottom colours for the inner part. It then falls into
                // case 4, whose guard skips that case because done is now set.
                if (!done) {
                    half = borderSize / 2;
                    inner = borderSize - half;
                    drawBorder(g, topColor, midColor, botColor, 0, Color.black, half, borderSmooth, 2, bounds);
                    bounds.grow(-half, -half);
                    drawBorder(g, botColor, midColor, topColor, 0, Color.black, inner, borderSmooth, 2, bounds);
                    done = true;
                }
            case 4 :
                if (!done) {
                    // Style 4 splits the width into two equal bevels and a flat middle. A width of
                    // 8 gives third 2 and remainder 2, so bevels of 3 and a middle of 2 (3+2+3); a
                    // width of 7 gives remainder 1, so bevels of 2 and a middle of 3 (2+3+2).
                    third = borderSize / 3;
                    inner = third;
                    remainder = (borderSize % 3);
                    bevelSize = third + (remainder / 2);
                    if ((remainder % 2) != 0)
                        inner++;
                    drawBorder(g, topColor, midColor, botColor, 0, Color.black, bevelSize, borderSmooth, 2, bounds);
                    bounds.grow(-bevelSize, -bevelSize);
                    drawBorder(g, topColor, midColor, botColor, 0, Color.black, inner, borderSmooth, 1, bounds);
                    bounds.grow( -inner, -inner);
                    drawBorder(g, botColor, midColor, topColor, 0, Color.black, bevelSize, borderSmooth, 2, bounds);
            }
        }
    }

    /**
     * Returns an opaque colour moved part of the way from baseRGB towards endRGB in each channel,
     * ignoring alpha. Proportional mode moves fading/255 of each gap; otherwise each gap is
     * divided by fading, so fading must be non-zero, and 1 lands exactly on endRGB. Example: red 0
     * heading to 255 with fading 3 steps 85, giving 85. Every caller here passes false.
     */
    private int blend(int baseRGB, int endRGB, int fading, boolean proportional) {
        int red, green, blue, otherRed, otherGreen, otherBlue, redStep, greenStep, blueStep;
        red = (baseRGB & 0xff0000) >> 16;
        green = (baseRGB & 0xff00) >> 8;
        blue = (baseRGB & 0xff);
        otherRed = (endRGB & 0xff0000) >> 16;
        otherGreen = (endRGB & 0xff00) >> 8;
        otherBlue = (endRGB & 0xff);
        if (proportional) {
            double fade = fading / 255.0;
            redStep = (int) (Math.abs(otherRed - red) * fade);
            greenStep = (int) (Math.abs(otherGreen - green) * fade);
            blueStep = (int) (Math.abs(otherBlue - blue) * fade);
        }
        else {
            redStep = Math.abs(otherRed - red) / fading;
            greenStep = Math.abs(otherGreen - green) / fading;
            blueStep = Math.abs(otherBlue - blue) / fading;
        }
        // The step is added or subtracted depending on which side endRGB lies, so the result never
        // passes endRGB. Steps are truncated, so a small gap with a large divisor does not move at
        // all.
        return 0xff000000 | (((otherRed < red) ? (red - redStep) : (red + redStep)) << 16) |
            (((otherGreen < green) ? (green - greenStep) : (green + greenStep)) << 8) |
            ((otherBlue < blue) ? (blue - blueStep) : (blue + blueStep));
    }
    public String getAppletInfo() {
        return "1stRiadaBillboard Copyright \u00a9 1997-99, Example Media Co. (http://www.vendor.example)";
    }
    /**
     * Wraps a buffer of inner-area size as an Image with row stride projectSize.width, and starts
     * preparing it with prepareImage ahead of painting.
     */
    private Image toImage(int[] pixels) {
        Image image = createImage(
            new MemoryImageSource(projectSize.width,
            projectSize.height,
            pixels,
            0,
            projectSize.width)
        );
        prepareImage(image, null);
        return image;
    }
    /**
     * Skips images whose size is not yet known (-1). Otherwise it repaints border and background
     * first, so the area the image leaves uncovered shows backgroundColor. It then optionally
     * clips to the inner area, draws at the inner origin and pushes the result on towards the
     * screen.
     */
    private void paintImage(Graphics g, Image image, boolean clip) {
        if (image != null) {
            if (image.getWidth(this) >= 0 && image.getHeight(this) >= 0) {
                paintBorder(g);
                if (clip)
                    g.clipRect(imageBounds.x, imageBounds.y, imageBounds.width, imageBounds.height);
                g.drawImage(
                    image,
                    hMargin + frameSize + borderSize,
                    vMargin + frameSize + borderSize,
                    backgroundColor,
                    this
                );
                flushOffscreen(g);
            }
        }
    }
    /**
     * Copies appletImage into the superclass offscreen image under the offGraphics lock, which
     * paint also takes, then requests a repaint. Nothing happens while the superclass advertising
     * flag is set.
     */
    private void flushOffscreen(Graphics g) {
        if (!super.advertising) {
            synchronized (offGraphics) {
                offGraphics.drawImage(appletImage, 0, 0, null);
            }
            repaint();
        }
    }
    /**
     * Looks up the Image for a slot. It returns null for an out-of-range or emptied slot. A slot
     * whose tracker ID reports ERRORED is reported once and set to null, so later calls return
     * null without a message. With wait true, the call blocks until the tracker finishes that ID,
     * and an interruption just ends the wait.
     */
    private Image getLoadedImage(int index, boolean wait) {
        Image result;
        if (
            (index >= 0) && 
            (index * 2 < imageList.size()) &&
            ((result = (Image) imageList.elementAt(index * 2)) != null)
        )
                if ((mediaTracker.statusID(index, true) & MediaTracker.ERRORED) != 0) {
                    result = null;
                    Message("Problem loading image '" + imageList.elementAt((index * 2) + 1) + "'");
                    imageList.setElementAt(null, index * 2);
                }
                else {
                    if (wait) {
                        prepareImage(result, this);
                        try {
                            mediaTracker.waitForID(index);
                        }
                        catch (InterruptedException ex) {
                        }
                    }
                }
        else
            result = null;
        return result;
    }
    /**
     * Appends a slot for name; the slot number, imageList.size()/2 before appending, is its
     * MediaTracker ID. A repeated name reuses the existing Image and is not registered again, but
     * still gets its own slot, so slots follow the order names arrive. E.g. 'a.gif|b.gif|a.gif'
     * gives slots 0, 1 and 2, with 0 and 2 sharing one Image. statusID with true starts loading.
     */
    private void addImage(String name) {
        Image image = null;
        for (int loop = 0; loop < imageList.size(); loop += 2)
            if (((String) imageList.elementAt(loop + 1)).equals(name))
                    image = (Image) imageList.elementAt(loop);
        if (image == null) {
            image = getImage(getDocumentBase(), name);
            mediaTracker.addImage(image, imageList.size() / 2);
            mediaTracker.statusID(imageList.size() / 2, true);
        }
        imageList.addElement(image);
        imageList.addElement(name);
    }
    /**
     * Finds the slot by identity, so an Image that several slots share matches only its first
     * slot. It redraws only when new pixels or a new frame arrive while run is resting, the main
     * thread exists and the slot is the current entry's, so animated images keep playing between
     * transitions. Returning false after ALLBITS tells AWT that no more updates are wanted; every
     * other case, including ERROR, returns true.
     */
    public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
        int loop;
        int imageIndex = -1;
        for (loop = 0; loop < imageList.size(); loop += 2)
            if (imageList.elementAt(loop) == image) {
                imageIndex = loop / 2;
                break;
            }
        if ((infoflags & ERROR) != 0)
            return true;
        if (
            (
                (infoflags & (ALLBITS | FRAMEBITS)) != 0
            ) &&
            (
                mainThread != null
            ) &&
            (
                advertising
            ) &&
            (
                imageIndex != -1
            ) &&
            (
                currentEntry >= 0
            )   
        )
            if (imageIndex == ((Integer) ((Object[]) entries.elementAt(currentEntry))[0]).intValue()) {
                // Draws straight into appletImage clipped to the inner area; paintImage then
                // flushes it.
                Graphics g = appletImage.getGraphics();
                paintImage(g, image, true);
                g.dispose();
            }
        if ((infoflags & ALLBITS) != 0)
            return false;
        return true;
    }
    /**
     * Creates the tracker that addImage and getLoadedImage use and the generator used for random
     * effects and entry order, before handing over to super.init.
     */
    public void init() {
        setBackground(Color.black);
        show();
        mediaTracker = new MediaTracker(this);
        randomSource = new Random(System.currentTimeMillis());
        super.init();
    }
    /**
     * Each mouse handler acts only while the main thread exists and the superclass MouseEvent
     * returns true, and each returns true so the event counts as handled. A press records its
     * position so mouseUp can tell a click from a drag.
     */
    public boolean mouseDown(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_DOWN, "OnMouseDown")
        ) {
                pressed =  true;
                pressX = x;
                mouseX = x;
                pressY = y;
                mouseY = y;
        }
        return true;
    }
    /**
     * A drag also moves the recorded press y to the pointer, so mouseUp's vertical click test
     * compares against the last drag point rather than the original press.
     */
    public boolean mouseDrag(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_DRAG, "OnMouseDrag")
        ) {
                mouseX = x;
                mouseY = y;
                pressY = mouseY;
        }
        return true;
    }
    /**
     * Sets the cursor from the cursor variable, and runs the shown entry's enter script (entry
     * field 5) when currentEntry is valid.
     */
    public boolean mouseEnter(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_ENTER, "OnMouseEnter")
        ) {
                mouseX = x;
                mouseY = y;
                CursorSet(cursorType);
                if (
                    (currentEntry >= 0) &&
                    (currentEntry < entries.size())
                    )
                        Script(
                            (String) ((Object[]) entries.elementAt(currentEntry))[5],
                            false
                        );
        }
        return true;
    }
    /**
     * Resets the last known position to -1, the same value it holds before any movement.
     */
    public boolean mouseExit(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_EXIT, "OnMouseExit")
        ) {
                mouseX = -1;
                mouseY = -1;
        }
        return true;
    }
    public boolean mouseMove(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_MOVE, "OnMouseMove")
        ) {
                mouseX = x;
                mouseY = y;
        }
        return true;
    }
    /**
     * A release counts as a click when it is within 2 pixels of the press on both axes and an
     * entry is shown; the click then runs that entry's click script (field 4). E.g. press at (100,
     * 50) and release at (102, 49) runs it, while release at (104, 50) does not.
     */
    public boolean mouseUp(Event event, int x, int y) {
        if (
            mainThread != null &&
            MouseEvent(event, x, y, Event.MOUSE_UP, "OnMouseUp")
        ) {
                pressed = false;
                mouseX = x;
                mouseY = y;
                if (
                    (Math.abs(pressX - mouseX) <= 2) && (Math.abs(pressY - mouseY) <= 2) &&
                    (currentEntry >= 0)  &&
                    (currentEntry < entries.size())
                    )
                        Script(
                            (String) ((Object[]) entries.elementAt(currentEntry))[4],
                            false
                        );
        }
        return true;
    }
    /**
     * Draws only the finished offscreen image, under the same lock flushOffscreen uses, so a
     * half-copied picture is not drawn. Nothing is drawn until both offImage and offGraphics
     * exist.
     */
    public void paint(Graphics g) {
        if (offImage != null && offGraphics != null)
            synchronized (offGraphics) {
                g.drawImage(offImage, 0, 0, null);
            }
    }
    /**
     * Appends a record of ten String fields, all '0' except: effect 26 (repeat last, which is
     * random at first), weekday mask 127 (all days), empty click and enter scripts, and selected
     * flag 1. It indexes by recordCount, so recordCount must equal records.size(); it returns the
     * new record's index.
     */
    private int addRecord() {
        records.addElement(new Object[MAX_FIELD_INDEX]);
        for (int i = 0; i < MAX_FIELD_INDEX; i++)
            if (i <= MAX_FIELD_INDEX)
                ((Object[]) records.elementAt(recordCount))[i] = "0";
        ((Object[]) records.elementAt(recordCount))[1] = "26";
        ((Object[]) records.elementAt(recordCount))[4] = "127";
        ((Object[]) records.elementAt(recordCount))[7] = "";
        ((Object[]) records.elementAt(recordCount))[8] = "";
        ((Object[]) records.elementAt(recordCount))[9] = "1";
        recordCount++;
        return recordCount - 1;
    }
    /**
     * Parses a record field as a decimal int. Text that does not parse, such as a date or a
     * script, yields 0 instead of throwing.
     */
    private int getIntField(int recordNumber, int fieldNumber) {
        try
        {
            return Integer.parseInt((String) ((Object[]) records.elementAt(recordNumber))[fieldNumber]);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
    private Object getField(int recordNumber, int fieldNumber) {
        return ((Object[]) records.elementAt(recordNumber))[fieldNumber];
    }
    private String getStringField(int recordNumber, int fieldNumber) {
        return (String) ((Object[]) records.elementAt(recordNumber))[fieldNumber];
    }
    /**
     * Reads pairs of tokens: a field number, then its value. A negative field number ends the
     * record and returns true, and numbers 0 to 9 store the value text and continue. A number of
     * 10 or more stops reading and returns false, which ActionExecute passes on as failure.
     */
    private boolean readRecord(int recordNumber, char[] tokenBuf, int[] tokenIdx) {
        String value;
        String parameters[] = {""};
        boolean repeat;
        int field;
        while (true) {
            field = TokenGetI(tokenBuf, tokenIdx, -1, true, parameters);
            if (field < 0)
                return true;
            else {
                TokenGetI(tokenBuf, tokenIdx, 0, true, parameters);
                value = parameters[0];
                repeat = false;
                if (field >= MAX_FIELD_INDEX)
                    repeat = false;
                else {
                    ((Object[]) records.elementAt(recordNumber))[field] = value;
                    repeat = true;
                }
                if (!repeat)
                    break;
            }
        }
        return false;
    }
    private void setIntField(int recordNumber, int fieldNumber, int value) {
        if (fieldNumber <= MAX_FIELD_INDEX)
            ((Object[]) records.elementAt(recordNumber))[fieldNumber] = Integer.toString(value);
    }
    private boolean setField(int recordNumber, int fieldNumber, Object value) {
        if (fieldNumber > MAX_FIELD_INDEX)
            return false;
        ((Object[]) records.elementAt(recordNumber))[fieldNumber] = value;
        return true;
    }
    /**
     * A new list loads the defaults as name,value tokens and empties the records and images. The
     * Images parameter is then split on '|' and each name appended, so 'a.gif|b.jpg' adds slots 0
     * and 1 after any existing ones; records refer to images by these slot numbers (field 0).
     */
    protected boolean ReadParams(boolean newList) {
        if (newList) {
            ReadTokens(variableDefaults);
            records = new Vector(5, 5);
            imageList = new Vector(0, 2);
            recordCount = 0;
        }
        StringTokenizer names = new StringTokenizer(ParamGet("Images"), "|");
        while (names.hasMoreTokens())
            addImage(names.nextToken());
        return true;
    }
    /**
     * Copies a w by h block from source at (srcx, srcy) into target at (dstx, dsty), both buffers
     * using the inner-area stride. Width and height are trimmed so neither block runs past the
     * right or bottom edge, and become 0 rather than negative. Rows go into a snapshot of target
     * that is then copied back, so source and target may be the same array. Example: width 380,
     * srcx 370 and w 50 trims w to 10.
     */
    private void copyRegion(int[] source, int[] target, int srcx, int srcy, int w, int h, int dstx, int dsty) {
        int sx, sy, width, height, dx, dy;
        sx = Math.min(Math.max(0, srcx), projectSize.width);
        if ((sx + w) > projectSize.width)
            w = projectSize.width - sx;
        if ((dstx + w) > projectSize.width)
            w = projectSize.width - dstx;
        width = Math.max(0, w);
        sy = Math.min(Math.max(0, srcy), projectSize.height);
        if ((sy + h) > projectSize.height)
            h = projectSize.height - sy;
        if ((dsty + h) > projectSize.height)
            h = projectSize.height - dsty;
        height = Math.max(0, h);
        dx = Math.min(Math.max(0, dstx), projectSize.width);
        dy = Math.min(Math.max(0, dsty), projectSize.height);
        System.arraycopy(target, 0, scratch, 0, scratch.length);
        int counter = 0;
        while (counter < height) {
            // Row r of a block starts at (y + r) * width + x in each buffer.
            System.arraycopy(source, (sy + counter) * projectSize.width + sx, scratch, (dy + counter) * projectSize.width + dx, width);
            ++counter;
        }
        System.arraycopy(scratch, 0, target, 0, scratch.length);
    }
    public RiadaBillboard() {
        advertising = false;
        pressed = false;
        mouseY = -1;
        mouseX = -1;
        variableDefaults =
            "borderTopColor,"+
            "16777160,"+
            "borderMidColor,"+
            "16776960,"+
            "borderBotColor,"+
            "3618560,"+
            "frameSize,"+
            "0,"+
            "frameColor,"+
            "0,"+
            "borderSize,"+
            "0,"+
            "borderSmooth,"+
            "1,"+
            "borderStyle,"+
            "0,"+
            "smooth,"+
            "100,"+
            "wait,"+
            "3000,"+
            "duration,"+
            "750,"+
            "bgColor,"+
            "16776960,"+
            "mode,"+
            "0,"+
            "cursor,"+
            "12,"+
            "hMargin,"+
            "0,"+
            "vMargin,"+
            "0";
        requiredLibrary = "1.01";
        productName = "1stRiadaBillboard";
        productCode = "006";
    }

    /**
     * Both threads run here and call super.run, but only the main thread goes on to show the
     * slideshow. It first paints the bare border, renders entry 0's transition and runs the
     * OnStart script. Each pass plays the prepared frames, rests, picks the next index and renders
     * that transition, so frames are ready for the next pass. The loop ends once stop clears
     * mainThread.
     */
    public void run() {
        int previousEntry = 0, loop, nextIndex;
        long restStart;
        super.run();
        if (Thread.currentThread() == mainThread) {
            nextIndex = 0;
            Graphics g = appletImage.getGraphics();
            paintBorder(g);
            flushOffscreen(g);
            g.dispose();
            renderTransition(nextIndex);
            Script("OnStart", true);
            while (Thread.currentThread() == mainThread) {
                // The entry whose transition was just built becomes current for the mouse scripts
                // and for imageUpdate.
                currentEntry = nextIndex;
                if (frames != null) {
                    g = appletImage.getGraphics();
                    // Frames are painted unclipped, each held for frameDelay; the last frame is
                    // the full new image.
                    for (loop = 0; loop < frames.length; loop++) {
                        paintImage(g, frames[loop], false);
                        Pause(frameDelay);
                    }
                    g.dispose();
                    // The rest lasts wait plus the entry's extra wait (field 3), less the time
                    // spent since restStart, and never below 1. E.g. 3000 with an extra of -1000
                    // gives about 2000.
                    advertising = true;
                    restStart = System.currentTimeMillis();
                    if (nextIndex < entries.size())
                        Pause(Math.max(1L, wait + ((Integer) ((Object[]) entries.elementAt(nextIndex))[3]).intValue() - (System.currentTimeMillis() - restStart)));
                }
                else
                    Pause(wait); // Nothing to show
                // With one entry or none, nextIndex stays as it is. Mode 0 steps in order and
                // wraps; any other mode picks 0..size-1 at random and steps on, with wrap, if that
                // repeats the previous entry. E.g. with 4 entries a draw of 0.9 gives rint(2.7) =
                // 3, and if 3 was previous, 0 is used.
                if (entries.size() > 1) {
                    if (mode == 0)
                        nextIndex = ((nextIndex + 1) < entries.size()) ? (nextIndex + 1) : 0;
                    else {
                        nextIndex = (int) Math.rint(randomSource.nextFloat() * (entries.size() - 1));
                        if (nextIndex == previousEntry)
                            nextIndex = ((nextIndex + 1) < entries.size()) ? (nextIndex + 1) : 0;
                    }
                }
                renderTransition(nextIndex);
                previousEntry = nextIndex;
                advertising = false;
            }
        }
    }
    /**
     * Rebuilds entries from the current variables and records before the OnInitialize script runs
     * and before any thread starts. Threads that already exist are kept, so a repeated start does
     * not add more.
     */
    public void start() {
        super.start();
        loadEntries();
        Script("OnInitialize", true);
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.start();
        }
        if (secondaryThread == null) {
            secondaryThread = new Thread(this);
            secondaryThread.start();
        }
    }
    /**
     * Runs the OnStop script before stopping, then ends both threads and clears their references
     * so the next start creates fresh ones.
     */
    public void stop() {
        Script("OnStop", true);
        super.stop();
        if (mainThread != null) {
            mainThread.stop();
            mainThread = null;
        }
        if (secondaryThread != null) {
            secondaryThread.stop();
            secondaryThread = null;
        }
        System.gc();
    }
    /**
     * Builds frames for moving from the picture in pixels to entry index's image, storing them in
     * frames with a shared frameDelay, and leaves pixels holding the new image for the next call.
     * It returns false with frames null when the index is out of range, the image is missing or
     * unsized, or the grab is interrupted. The new image is loaded, waiting if needed, into
     * frameBuffer over backgroundColor, clipped to the inner area.
     */
    private boolean renderTransition(int index) {
        int effect, count, loop, sliceIndex, offset, transitionTime, xOffset, yOffset, temp, sliceCount;
        double fade;
        Image currentImage;
        frames = null;
        if (index >= entries.size())
            return false;
        effect = ((Integer) ((Object[]) entries.elementAt(index))[1]).intValue();
        xOffset = projectSize.width;
        yOffset = projectSize.height;
        offset = 0;
        sliceIndex = 0;
        temp = 0;
        sliceCount = 10;
        // fade scales each effect's frame count: smooth 100 keeps the full count, 40 gives 10 of
        // the 25 horizontal frames, and any result below 1 becomes 1.
        fade = smooth / 100.0;
        // Total time is duration plus the entry's offset (field 2), floored at 0; e.g. 750 - 250 =
        // 500, which split over 25 frames gives a frameDelay of 20.
        transitionTime = Math.max(0, duration + ((Integer) ((Object[]) entries.elementAt(index))[2]).intValue());
        currentImage = getLoadedImage(((Integer) ((Object[]) entries.elementAt(index))[0]).intValue(), true);
        if (currentImage == null)
            return false;
        if (currentImage.getWidth(this) < 0 || currentImage.getHeight(this) < 0)
            return false;
        // Prefilling with the background makes any part of the area the image does not cover show
        // the background.
        for (loop = 0; loop < frameBuffer.length; loop++)
            frameBuffer[loop] = 0xff000000 | backgroundColor.getRGB();
        // Grabs at most the inner-area size from the image's top-left into frameBuffer, using the
        // inner width as stride so rows line up with the other buffers.
        PixelGrabber grabber = new PixelGrabber(
            currentImage,
            0,
            0,
            Math.min(currentImage.getWidth(this), projectSize.width),
            Math.min(currentImage.getHeight(this), projectSize.height),
            frameBuffer,
            0,
            projectSize.width
        );
        try {
            grabber.grabPixels(120000);
        }
        catch (InterruptedException e) {
            return false;
        }
        // Any pixel that is not fully opaque, including partly transparent ones, is replaced by
        // the background colour.
        for (loop = 0; loop < frameBuffer.length; loop++)
            if ((frameBuffer[loop] & 0xff000000) != 0xff000000)
                frameBuffer[loop] = 0xff000000 | backgroundColor.getRGB();
        // baseBuffer keeps the outgoing picture for effects 13 to 16, which build their frames in
        // it.
        System.arraycopy(pixels, 0, baseBuffer, 0, pixels.length);
        // Effect 26 repeats the last effect, or acts as 25 when none has run. Effect 25 picks
        // 0..24 at random and steps to the next one (24 wraps to 0) if the pick equals lastEffect.
        // lastEffect then becomes 25, so a following 26 picks at random again rather than copying
        // the chosen effect.
        if (effect == 26)
            effect = (lastEffect == -1) ? 25 : lastEffect;
        if (effect == 25) {
            effect = (int) Math.rint(randomSource.nextDouble() * MAX_RANDOM_EFFECT);
            if (effect == lastEffect)
                effect = ((effect + 1) > MAX_RANDOM_EFFECT) ? 0 : effect + 1;
            lastEffect = 25;
        }
        else
            lastEffect = effect;
        switch (effect) {
            // Effect 0 cuts straight to the new image as a single frame held for the whole
            // transition time.
            case 0:
                frames = new Image[1];
                frames[0] = toImage(frameBuffer);
                frameDelay = transitionTime;
                break;
            case 1: // Horizontal slides and wipes
            case 2:
            case 5:
            case 6:
            case 9:
            case 10:
                // xOffset is the width still showing old content. Each frame takes an equal share
                // of what is left, so the last frame (divisor 1) takes the rest and xOffset
                // reaches 0. With width 380 and 25 frames the first share is 15, leaving 365, and
                // the next is 365 / 24 = 15. The new image then fills width - xOffset columns.
                frames = new Image[Math.max(1, (int) (25 * fade))];
                frameDelay = transitionTime / frames.length;
                for (sliceIndex = 0; sliceIndex < frames.length; sliceIndex++) {
                    offset = Math.max(0, xOffset / (frames.length - sliceIndex));
                    xOffset -= offset;
                    // temp is the source x in the new image and offset the destination x. Effect 1
                    // shifts the old content left by the share and then falls into 5's placement,
                    // putting the new image's left part at the right edge so it pushes in from the
                    // right; effect 5 slides it in over the old content. Effect 2 shifts the old
                    // content right and falls into 6, bringing the new image's right part in from
                    // the left. Effect 9 reveals the new image in place from the right, and effect
                    // 10 from the left.
                    switch (effect) {
                        case 1:
                            copyRegion(pixels, pixels, offset, 0, xOffset, projectSize.height, 0, 0);
                        case 5:
                            temp = 0;
                            offset = xOffset;
                            break;
                        case 2:
                            copyRegion(pixels, pixels, 0, 0, projectSize.width - offset, projectSize.height, offset, 0);
                        case 6:
                            temp = xOffset;
                            offset = 0;
                            break;
                        case 9:
                            temp = xOffset;
                            offset = xOffset;
                            break;
                        case 10:
                            temp = 0;
                            offset = 0;
                    }
                    copyRegion(frameBuffer, pixels, temp, 0, projectSize.width - xOffset, projectSize.height, offset, 0);
                    frames[sliceIndex] = toImage(pixels);
                }
                break;
            case 3: // Vertical slides and wipes
            case 4:
            case 7:
            case 8:
            case 11:
            case 12:
                // Uses the same scheme on rows, with 10 frames at full smoothness. Effect 3 pushes
                // the old picture up as the new one enters from the bottom, and 7 slides the new
                // one up over it. Effect 4 pushes down as the new one enters from the top, and 8
                // slides it down over it. Effects 11 and 12 reveal the new image in place from the
                // bottom and from the top.
                frames = new Image[Math.max(1, (int) (sliceCount * fade))];
                frameDelay = transitionTime / frames.length;
                for (sliceIndex = 0; sliceIndex < frames.length; sliceIndex++) {
                    offset = Math.max(0, yOffset / (frames.length - sliceIndex));
                    yOffset -= offset;
                    switch (effect) {
                        case 3:
                            copyRegion(pixels, pixels, 0, offset, projectSize.width, yOffset, 0, 0);
                        case 7:
                            temp = 0;
                            offset = yOffset;
                            break;
                        case 4:
                            copyRegion(pixels, pixels, 0, 0, projectSize.width, projectSize.height, 0, offset);
                        case 8:
                            temp = yOffset;
                            offset = 0;
                            break;
                        case 11:
                            temp = yOffset;
                            offset = yOffset;
                            break;
                        case 12:
                            temp = 0;
                            offset = 0;
                    }
                    copyRegion(frameBuffer, pixels, 0, temp, projectSize.width, projectSize.height - yOffset, 0, offset);
                    frames[sliceIndex] = toImage(pixels);
                }
                break;
            case 13: // Opening and closing from the centre
            case 14:
            case 15:
            case 16:
                frames = new Image[Math.max(1, (int) (15 * fade))];
                frameDelay = transitionTime / frames.length;
                // count and sliceIndex are the half-width and half-height still unrevealed, and
                // shrink to 0 in equal shares; xOffset and offset hold the fixed centre. Effect 13
                // copies a centred rectangle of the new image whose half-sizes are xOffset - count
                // and offset - sliceIndex; e.g. width 380 with count 140 gives columns 140 to 239.
                // Effect 14 starts from the whole new image and overlays a shrinking centred
                // rectangle of the old one. Effect 15 grows a full-height centred band, and 16
                // grows bands inward from both side edges.
                count = projectSize.width / 2;
                sliceIndex = projectSize.height / 2;
                temp = 0;
                yOffset = 0;
                xOffset = count;
                offset = sliceIndex;
                for (loop = 0; loop < frames.length; loop++) {
                    count -= Math.max(0, count / (frames.length - loop));
                    sliceIndex -= Math.max(0, sliceIndex / (frames.length - loop));
                    switch (effect) {
                        case 13:
                            copyRegion(frameBuffer, baseBuffer, xOffset - (xOffset - count), offset - (offset - sliceIndex), (xOffset - count) * 2, (offset - sliceIndex) * 2, xOffset - (xOffset - count), offset - (offset - sliceIndex));
                            break;
                        case 14:
                            System.arraycopy(frameBuffer, 0, baseBuffer, 0, baseBuffer.length);
                            copyRegion(pixels, baseBuffer, xOffset - count, offset - sliceIndex, count * 2, sliceIndex * 2, xOffset - count, offset - sliceIndex);
                            break;
                        case 15:
                            copyRegion(frameBuffer, baseBuffer, xOffset - (xOffset - count), 0, (xOffset - count) * 2, projectSize.height, xOffset - (xOffset - count), 0);
                            break;
                        case 16:
                            copyRegion(frameBuffer, baseBuffer, 0, 0, xOffset - count, projectSize.height, 0, 0);
                            copyRegion(frameBuffer, baseBuffer, xOffset + count, 0, xOffset - count, projectSize.height, xOffset + count, 0);
                    }
                    frames[loop] = toImage(baseBuffer);
                }
                break;
            case 17: // Widening vertical strips
            case 18:
                frames = new Image[Math.max(1, (int) (7 * fade))];
                frameDelay = transitionTime / frames.length;
                // The area is cut into ten strips of xOffset / 10 columns, and the strip width
                // grows by xOffset / 10 / frames + 1 per frame, so it reaches a full strip by the
                // last frame. Width 380 with 7 frames gives strips of 38 and a step of 38 / 7 + 1
                // = 6, so widths of 6, 12, up to 42. Effect 18 grows each strip rightward from its
                // left edge and 17 leftward from its right edge; the strip at offset 10 covers
                // columns the division leaves over.
                sliceIndex = xOffset / sliceCount / frames.length + 1;
                for (loop = 0; loop < frames.length; loop++) {
                    count = loop * sliceIndex + sliceIndex;
                    for (offset = 0; offset <= sliceCount; offset++) {
                        temp = (effect == 18) ? (offset * (xOffset / sliceCount)) : ((xOffset / sliceCount) * (offset + 1)) - count;
                        copyRegion(frameBuffer, pixels, temp, 0, count, yOffset, temp, 0);
                    }
                    frames[loop] = toImage(pixels);
                }
                break;
            case 19: // Widening horizontal strips
            case 20:
                sliceCount = 7;
                // Applies the same idea to rows with seven strips: effect 20 grows each strip
                // downward from its top and 19 upward from its bottom. Height 280 with 7 frames
                // gives strips of 40 and a step of 40 / 7 + 1 = 6.
                frames = new Image[Math.max(1, (int) (7 * fade))];
                frameDelay = transitionTime / frames.length;
                sliceIndex = yOffset / sliceCount / frames.length + 1;
                for (loop = 0; loop < frames.length; loop++) {
                    count = loop * sliceIndex + sliceIndex;
                    for (offset = 0; offset <= sliceCount; offset++) {
                        temp = (effect == 20) ? (offset * (yOffset / sliceCount)) : ((yOffset / sliceCount) * (offset + 1)) - count;
                        copyRegion(frameBuffer, pixels, 0, temp, xOffset, count, 0, temp);
                    }
                    frames[loop] = toImage(pixels);
                }
                break;
            case 21: // Old image squeezed upwards as the new one comes in
            case 22:
                frames = new Image[Math.max(1, (int) (10 * fade))];
                frameDelay = transitionTime / frames.length;
                // The loop counts down so each frame takes an equal share of the remaining height;
                // yOffset, the height left for old content, reaches 0 at the last frame. Height
                // 280 with 10 frames gives a first share of 28, leaving 252. Old rows are
                // resampled into the top yOffset rows at stride fade. Effect 21 then squeezes the
                // whole new image into the bottom rows, sampling at stride height / (height -
                // yOffset), while 22 slides the new image up unscaled from the bottom edge.
                for (loop = frames.length - 1; loop >= 0; loop--) {
                    sliceIndex = Math.max(0, yOffset / (loop + 1));
                    yOffset -= sliceIndex;
                    fade = (double) yOffset / (yOffset - sliceIndex);
                    for (offset = 0; offset < yOffset; offset++)
                        copyRegion(pixels, pixels, 0, (int) Math.rint(offset * fade), xOffset, 1, 0, offset);
                    if (effect == 21) {
                        fade = 1 / ((double) (projectSize.height - yOffset) / projectSize.height);
                        for (offset = 0; offset < projectSize.height - yOffset; offset++)
                            copyRegion(frameBuffer, pixels, 0, (int) (offset * fade), xOffset, 1, 0, yOffset + offset);
                    }
                    else
                        copyRegion(frameBuffer, pixels, 0, 0, xOffset, projectSize.height, 0, yOffset);
                    // Maps the downward loop counter back to frame order 0, 1, 2 and so on.
                    frames[frames.length - 1 - loop] = toImage(pixels);
                }
                break;
            case 23: // Fade
                // Each frame moves every pixel 1/sliceIndex of its remaining gap towards the new
                // image, with sliceIndex counting down from the frame count to 1. With 5 frames
                // the steps are 1/5, 1/4, 1/3, 1/2 and 1/1, so the last frame equals the new image
                // and blend is never given 0.
                frames = new Image[Math.max(1, (int) (5 * fade))];
                frameDelay = transitionTime / frames.length;
                sliceIndex = frames.length;
                for (loop = 0; loop < frames.length; loop++) {
                    for (offset = 0; offset < frameBuffer.length; offset++)
                        pixels[offset] = blend(pixels[offset], frameBuffer[offset], sliceIndex, false);
                    frames[loop] = toImage(pixels);
                    sliceIndex--;
                }
                break;
            case 24: // Interleaved blocks growing from alternate sides
                // The area is split into cells of about 10 pixels a side: width 380 gives 38
                // columns of 10 and height 280 gives 28 rows of 10. In even cell rows, blocks grow
                // rightward from each cell's left edge; in odd rows they grow leftward from its
                // right edge. Growth is cell width / frames + 1 per frame: with 7 frames the step
                // is 2, so widths of 2 to 14 cover the cell by the last frame.
                int xDivisions = xOffset / 10;
                int yDivisions = yOffset / 10;
                frames = new Image[Math.max(1, (int) (7 * fade))];
                frameDelay = transitionTime / frames.length;
                offset = (xOffset / xDivisions);
                sliceIndex = offset / frames.length + 1;
                for (loop = 0; loop < frames.length; loop++) {
                    count = loop * sliceIndex + sliceIndex;
                    for (temp = 0; temp <= xDivisions; temp++) {
                        int left = temp * (xOffset / xDivisions);
                        for (sliceCount = 0; sliceCount <= yDivisions; sliceCount += 2) {
                            copyRegion(frameBuffer, pixels, left, (yOffset / yDivisions) * sliceCount, count, (yOffset / yDivisions), left, (yOffset / yDivisions) * sliceCount);
                            copyRegion(frameBuffer, pixels, left + (xOffset / xDivisions) - count, (yOffset / yDivisions) * (sliceCount + 1), count, (yOffset / yDivisions), left + (xOffset / xDivisions) - count, (yOffset / yDivisions) * (sliceCount + 1));
                        }
                    }
                    frames[loop] = toImage(pixels);
                }
        }
        // The new image becomes the outgoing picture for the next transition.
        System.arraycopy(frameBuffer, 0, pixels, 0, frameBuffer.length);
        return true;
    }
    /**
     * Replaces the default clear-then-paint and paints the buffered image directly, without
     * clearing the background first.
     */
    public final void update(Graphics g) {
        paint(g);
    }
}
