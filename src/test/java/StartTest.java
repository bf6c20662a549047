import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone starts the game: logo, "Please wait…" while the common images load, then the main menu. */
public class StartTest {

    @Test
    public void startShowsTheLogoThenLoadsThenTheMainMenu() throws Exception {
        ShooterCanvas game = Phone.start();
        // The intro is expected to run exactly five logo ticks before the images load and the menu
        // appears.
        assertEquals("logo frames", 5, game.introTicks);
        assertNotNull("cover loaded", game.coverImage);
        assertNotNull("HUD sheet loaded", game.hudSprites);
        assertEquals("main menu page", 0, Phone.page());
        // Index 0 is the first menu entry, Start.
        assertEquals("Start selected", 0, ((Integer) Phone.get(game, "menuIndex")).intValue());
        assertTrue(Phone.running());
    }
}
