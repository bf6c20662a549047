/*
 * Reads the sound manager's flags and its media Player through reflection to check the sound
 * switch. The switch in Options is toggled, and a restart of the MIDlet reads it back from the
 * in-memory record store. The pause menu's switch stops and restarts the looping stage music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound switch in Options and in the pause menu, kept in the record store across restarts. */
public class SoundTest {

    private static void awaitMusic(final boolean playing) throws Exception {
        Phone.await(playing ? "the music to play" : "the music to stop", new Phone.Condition() {
            public boolean holds() throws Exception {
                Player player = (Player) Phone.get(Phone.game.sound, "player");
                // The wait passes only once a Player exists and its STARTED state matches the one
                // wanted, so a null player never passes.
                return player != null && (player.getState() == Player.STARTED) == playing;
            }
        });
    }

    @Test
    public void optionsSwitchIsKeptAcrossRestarts() throws Exception {
        assertTrue("an empty store means sound on", Phone.start().sound.soundEnabled);
        // RIGHT moves to Options, item 1, and SOFT2 opens it. On that page SELECT then turns the
        // switch off.
        Phone.press("RIGHT");
        Phone.press("SOFT2");
        assertEquals("Options", 1, Phone.page());
        Phone.press("SELECT");
        assertFalse(Phone.game.sound.soundEnabled);
        assertFalse("kept off after a restart", Phone.start().sound.soundEnabled);
        Phone.press("RIGHT");
        Phone.press("SOFT2");
        // The second SOFT2 turns the switch back on, so on this page SOFT2 toggles just as SELECT
        // does.
        Phone.press("SOFT2");
        assertTrue(Phone.game.sound.soundEnabled);
        assertTrue("kept on after a restart", Phone.start().sound.soundEnabled);
    }

    @Test
    public void stageMusicLoopsAndThePauseMenuSwitchStopsAndResumesIt() throws Exception {
        Phone.play();
        awaitMusic(true);
        assertTrue("stage music loops", Phone.game.sound.loopForever);
        Phone.press("SOFT1");
        assertEquals("pause menu", 4, Phone.page());
        awaitMusic(true);
        // Two DOWNs go from Resume past the main-menu item to the sound item.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        assertFalse(Phone.game.sound.soundEnabled);
        awaitMusic(false);
        Phone.press("SELECT");
        awaitMusic(true);
        assertTrue(Phone.game.sound.soundEnabled);
    }
}
