/*
 * Starts the MIDlet on its main menu and drives it with key presses. Through reflection it reads
 * the selected item, the page shown, and the page index and count of the Help and About text.
 * LEFT/RIGHT or 4/6 browse the items, SOFT2 or SELECT chooses one, and SOFT1 goes back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu, and the Help and About pages. */
public class MenuTest {

    private static int item() throws Exception {
        return ((Integer) Phone.get(Phone.game, "menuIndex")).intValue();
    }

    @Test
    public void menuBrowsesBothWaysWrappingAndStartBeginsStageOne() throws Exception {
        final ShooterCanvas game = Phone.start();
        Phone.press("LEFT");
        // There are five items, 0 to 4, so LEFT from Start wraps to 4.
        assertEquals("left wraps to Exit", 4, item());
        Phone.press("6");
        assertEquals("6 wraps to Start", 0, item());
        Phone.press("RIGHT");
        // RIGHT and 4 each move one step in opposite directions, which ends back on Start.
        Phone.press("4");
        assertEquals(0, item());
        Phone.press("SOFT2");
        Phone.await("stage 1 in play", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 3 && game.stage == 1 && game.player != null;
            }
        });
    }

    /** Opens Help or About from the main menu with the centre key; returns its page count once it is laid out. */
    private static int open(int index) throws Exception {
        Phone.start();
        // One RIGHT per step from Start: index 2 is Help and index 3 is About.
        for (int i = 0; i < index; i++) {
            Phone.press("RIGHT");
        }
        Phone.press("SELECT");
        // pageCount stays 0 until the text has been split into pages, so this waits for that
        // layout.
        Phone.await("the text laid out", new Phone.Condition() {
            public boolean holds() {
                return Phone.game.pageCount > 0;
            }
        });
        return Phone.game.pageCount;
    }

    @Test
    public void helpPagesWithUpAndDownAndGoesBackWithTheLeftSoftKey() throws Exception {
        assertEquals("Help has two pages", 2, open(2));
        // menuPage 2 is Help, the same number as its item on the menu.
        assertEquals(2, Phone.page());
        Phone.press("UP");
        assertEquals("no page before the first", 0, Phone.game.pageIndex);
        Phone.press("8");
        assertEquals("digit 8 does not page", 0, Phone.game.pageIndex);
        Phone.press("DOWN");
        assertEquals(1, Phone.game.pageIndex);
        Phone.press("DOWN");
        assertEquals("no page after the last", 1, Phone.game.pageIndex);
        Phone.press("UP");
        assertEquals(0, Phone.game.pageIndex);
        Phone.press("SOFT1");
        assertEquals("back to the main menu", 0, Phone.page());
    }

    @Test
    public void aboutShowsThePublisherTextAndGoesBack() throws Exception {
        open(3);
        assertEquals(3, Phone.page());
        assertEquals("\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c", Phone.game.pageText[0]);
        Phone.press("SOFT1");
        assertEquals(0, Phone.page());
    }
}
