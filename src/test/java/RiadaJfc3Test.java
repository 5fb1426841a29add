/*
 * Calls the library's script and variable methods directly on a Host's applet that has never been
 * started, and checks the statuses and links they record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The library's rules that the billboard's scripts and parameters rest on
public class RiadaJfc3Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void quotedTextIsOneTokenAndStatementsRunInTurn() {
        Host host = new Host(folder.getRoot());
        // Quoted text stays one token with its semicolon, the empty statement between ";;" is
        // skipped, and outer spaces are trimmed.
        host.applet.Script(" 2, 'a, b;c' ;; 2,d ", false);
        assertEquals("[a, b;c, d]", host.messages.toString());
    }

    @Test
    public void anUnknownActionStopsTheScriptWithAMessage() {
        Host host = new Host(folder.getRoot(), "OnMouseDown", "2,a;99,x;2,b");
        host.applet.Script("OnMouseDown", true);
        host.applet.Script("OnMouseUp", true);
        // The script stops at 99 before "2,b". OnMouseUp has no parameter, so its script is empty
        // and says nothing.
        assertEquals("[a, Script 'OnMouseDown' stopped at '99,x']", host.messages.toString());
    }

    @Test
    public void aLinkIsRelativeToThePageAndTargetsItByDefault() {
        Host host = new Host(folder.getRoot());
        host.applet.Script("1,offer.html;1,more/news.html,_blank;1,nosuch:page", false);
        assertEquals("[" + host.getDocumentBase() + "offer.html _self, " + host.getDocumentBase() + "more/news.html _blank]", host.documents.toString());
        // The malformed link is reported, and no document is recorded for it.
        assertEquals("[Bad URL 'nosuch:page']", host.messages.toString());
    }

    @Test
    public void aParameterGoesOverItsDefault() {
        Host host = new Host(folder.getRoot(), "wait", " 500 ", "smooth", "fast");
        // ReadParams loads the defaults. duration has no parameter, so its 750 comes from the
        // defaults, while "fast" is not empty and parses to 0.
        host.applet.ReadParams(true);
        assertEquals(500, host.applet.VariableGetI("wait"));
        assertEquals(750, host.applet.VariableGetI("duration"));
        assertEquals(0, host.applet.VariableGetI("smooth"));
        assertEquals(0, host.applet.VariableGetI("random"));
    }
}
