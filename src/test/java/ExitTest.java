/*
 * Closes the MIDlet in three ways: the main menu's Exit item, the left soft key on that menu, and
 * Exit in the pause menu. Each test then waits until GameMIDlet is no longer the phone's current
 * MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit from the main menu and from the pause menu closes the MIDlet. */
public class ExitTest {

    private static void awaitExit() throws Exception {
        Phone.await("the MIDlet to close", new Phone.Condition() {
            public boolean holds() {
                return !Phone.running();
            }
        });
    }

    @Test
    public void exitItemOfTheMainMenuClosesTheGame() throws Exception {
        Phone.start();
        // LEFT from Start, item 0, wraps around to Exit, item 4.
        Phone.press("LEFT");
        Phone.press("SOFT2");
        awaitExit();
    }

    @Test
    public void leftSoftKeyOnTheMainMenuClosesTheGame() throws Exception {
        Phone.start();
        Phone.press("SOFT1");
        awaitExit();
    }

    @Test
    public void exitOfThePauseMenuClosesTheGame() throws Exception {
        Phone.play();
        Phone.press("SOFT1");
        assertEquals(4, Phone.page());
        Phone.press("UP");
        // UP from the first pause item wraps to its last one, Exit.
        Phone.press("SELECT");
        awaitExit();
    }
}
