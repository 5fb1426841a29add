// RiadaJfc3: the applet library that 1stRiadaBillboard is built on, written here from its callers.
// It holds the off-screen images, the variables (applet parameters over their defaults) and the
// scripts: statements separated by ';', tokens by ',', text in single quotes one token, the first
// token the action number. Its own actions are 1 (show a document) and 2 (show a message).
import java.applet.Applet;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Gives a subclass two off-screen images sized to the applet, integer variables looked up first as
 * applet parameters and then as defaults, and a script runner. Script cuts its text into
 * statements at unquoted semicolons and passes each one to ActionExecute. ActionExecute reads its
 * tokens through TokenGetI, which shares a one-slot token index and a one-slot params array with
 * it. Defaults enter only through ReadTokens. init must run before anything draws, since it
 * creates the images.
 */
public class RiadaJfc3 extends Applet implements Runnable {

    protected Dimension projectSize; // Size of the applet
    protected Image appletImage; // Off-screen image the applet draws on
    /**
     * Host.shown reads its pixels from this image, so whatever is meant to be seen has to end up
     * here.
     */
    protected Image offImage; // Off-screen image that paint() shows
    protected Graphics offGraphics;
    protected boolean advertising = false; // The library owns the display while true
    protected String requiredLibrary; // Set by the applet
    protected String productName;
    protected String productCode;
    /**
     * Filled only by ReadTokens and read only by VariableGetI, when a parameter is empty or
     * absent.
     */
    private Hashtable defaults = new Hashtable(); // Variables' defaults, by name

    public void init() {
        projectSize = getSize();
        appletImage = createImage(projectSize.width, projectSize.height);
        offImage = createImage(projectSize.width, projectSize.height);
        offGraphics = offImage.getGraphics();
        ReadParams(true);
    }
    protected boolean ReadParams(boolean newList) {
        return true;
    }
    public void run() {
    }
    /**
     * A parameter the host lacks becomes the empty string, so callers test its length instead of
     * checking for null.
     */
    protected String ParamGet(String name) {
        String value = getParameter(name);
        return (value == null) ? "" : value;
    }
    /**
     * Reads name,value pairs in order, and a later pair with the same name replaces the earlier
     * default. A name left over at the end is dropped, because fewer than two tokens remain.
     */
    protected void ReadTokens(String list) {
        StringTokenizer tokens = new StringTokenizer(list, ",");
        while (tokens.countTokens() >= 2)
            defaults.put(tokens.nextToken().trim(), tokens.nextToken().trim());
    }
    protected int VariableGetI(String name) {
        String value = ParamGet(name).trim();
        // Only an empty parameter falls back to its default, so "fast" stays "fast" and gives 0,
        // while " 500 " trims to 500.
        if (value.length() == 0 && defaults.containsKey(name))
            value = (String) defaults.get(name);
        try {
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }
    /**
     * When named is true, the script is the text of that parameter, and a missing parameter makes
     * an empty script that does nothing.
     */
    protected void Script(String script, boolean named) {
        char[] text = (named ? ParamGet(script) : script).toCharArray();
        String params[] = {""};
        String statement;
        int start = 0, end;
        while (start < text.length) {
            end = TokenEnd(text, start, ';');
            statement = new String(text, start, end - start).trim();
            // Each statement gets a fresh index at 0, so its action starts at its own first token,
            // and blank statements such as the one between ";;" are skipped. The first action that
            // returns false ends the script with a message, and later statements never run.
            if (statement.length() > 0 && !ActionExecute(statement.toCharArray(), new int[] {0}, params)) {
                Message("Script '" + script + "' stopped at '" + statement + "'");
                return;
            }
            start = end + 1;
        }
    }
    /**
     * Returns the index of the first separator outside single quotes, or text.length if there is
     * none. An unmatched quote makes the rest of the text one token.
     */
    private int TokenEnd(char[] text, int start, char separator) {
        boolean quoted = false;
        for (int i = start; i < text.length; i++)
            if (text[i] == '\'')
                quoted = !quoted;
            else if (text[i] == separator && !quoted)
                return i;
        return text.length;
    }
    /**
     * Puts the token into params[0] and returns it as an int, or defaultValue if it isn't one.
     * Without advance the index stays put, so the next call reads the same token again.
     */
    protected int TokenGetI(char[] tokenBuf, int[] tokenIdx, int defaultValue, boolean advance, String[] params) {
        int end = TokenEnd(tokenBuf, tokenIdx[0], ',');
        params[0] = "";
        // Past the end of the statement the token is "" and the index stays put, so each further
        // read gives defaultValue.
        if (tokenIdx[0] < tokenBuf.length) {
            params[0] = new String(tokenBuf, tokenIdx[0], end - tokenIdx[0]).trim();
            // Only a token of two or more characters loses its enclosing quotes, so a lone quote
            // mark is kept.
            if (params[0].length() > 1 && params[0].startsWith("'") && params[0].endsWith("'"))
                params[0] = params[0].substring(1, params[0].length() - 1);
            if (advance)
                tokenIdx[0] = end + 1;
        }
        try {
            return Integer.parseInt(params[0]);
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    protected boolean ActionExecute(char[] tokenBuf, int[] tokenIdx, String[] params) {
        String url;
        // Reads the action number without advancing, so each case's first advancing read skips
        // over that same number before reading its arguments. A first token that is not a number
        // gives -1.
        switch (TokenGetI(tokenBuf, tokenIdx, -1, false, params)) {

            case 1: // Show a document: 1,url,target
                TokenGetI(tokenBuf, tokenIdx, 0, true, params);
                // For "1,offer.html" this read takes "offer.html", and the next one finds nothing
                // left, so params[0] is "" and the target becomes "_self".
                TokenGetI(tokenBuf, tokenIdx, 0, true, params);
                url = params[0];
                TokenGetI(tokenBuf, tokenIdx, 0, true, params);
                try {
                    getAppletContext().showDocument(new URL(getDocumentBase(), url), (params[0].length() > 0) ? params[0] : "_self");
                }
                catch (MalformedURLException e) {
                    Message("Bad URL '" + url + "'");
                }
                // A bad URL is reported but still counts as handled, so the script goes on.
                return true;

            case 2: // Show a message: 2,text
                TokenGetI(tokenBuf, tokenIdx, 0, true, params);
                TokenGetI(tokenBuf, tokenIdx, 0, true, params);
                Message(params[0]);
                return true;
        }
        // Any other number, including -1, makes Script stop.
        return false;
    }
    protected void Message(String text) {
        showStatus(text);
        System.out.println(text);
    }
    protected void CursorSet(int type) {
        setCursor(Cursor.getPredefinedCursor(type));
    }
    protected void Pause(long time) {
        try {
            Thread.sleep(time);
        }
        catch (InterruptedException e) {
        }
    }
    protected boolean MouseEvent(Event event, int x, int y, int id, String script) {
        Script(script, true);
        // The script runs whatever the value of advertising; only the returned value depends on
        // it.
        return !advertising;
    }
}
