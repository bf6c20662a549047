/*
 * Moves the hero through stages 1 to 3 by holding and releasing handset keys and by setting canvas
 * fields directly. It then checks his pose, position, weapon, bombs and score, a boss's health
 * after a bomb, and the pause menu's state. Phone.moveTo places the hero before each walk so that
 * a test starts near what it checks, and health is raised to 100 so that stray hits do not end the
 * run. landedAt and pose are the shared waits for the end of a climb and for a held key's pose.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Moving and fighting, pickups, bombs, and the pause menu. */
public class PlayTest {

    private static Phone.Condition landedAt(final int y) {
        return new Phone.Condition() {
            public boolean holds() {
                // Landed means the climb or fall is over and gridY is the floor's height: 8 for
                // the floor a jump reaches, and 4 for the one reached by dropping from it.
                return !Phone.game.player.climbing && Phone.game.player.gridY == y;
            }
        };
    }

    /** Holds a key until the hero takes the pose, then lets it go. */
    private static void pose(String key, final int pose) throws Exception {
        Phone.hold(key);
        // The pose gets 5 s so that a slow frame rate does not fail the check before the key is
        // read.
        Phone.await("pose " + pose + " while " + key + " is down", 5, new Phone.Condition() {
            public boolean holds() {
                return Phone.game.player.action == pose;
            }
        });
        Phone.release(key);
    }

    @Test
    public void heroWalksAimsJumpsDropsAndFiresByHimself() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(2);
        game.player.health[0] = 100;
        Phone.await("a shot without a key", new Phone.Condition() {
            public boolean holds() {
                for (int i = 0; i < 10; i++) {
                    // Any of the 10 slots with a 1 in row 7 of bullets counts as a shot the hero
                    // fired without a key.
                    if (game.player.bullets[7][i] == 1) {
                        return true;
                    }
                }
                return false;
            }
        });
        int x = game.player.gridX;
        Phone.hold("RIGHT");
        Thread.sleep(400);
        // Action 3 is the right-facing pose. UP, DOWN and the keys 1, 7, 3 and 9 below give poses
        // 0, 1 and 4 to 7.
        assertEquals("faces right", 3, game.player.action);
        Phone.release("RIGHT");
        assertTrue("walked right", game.player.gridX > x);
        x = game.player.gridX;
        // Digit 4 walks left just as the LEFT key does.
        Phone.hold("4");
        Thread.sleep(400);
        Phone.release("4");
        assertTrue("walked left", game.player.gridX < x);
        pose("UP", 0);
        pose("DOWN", 1);
        pose("1", 4);
        pose("7", 5);
        pose("3", 6);
        pose("9", 7);
        // SELECT jumps, and the hero lands on the floor above at height 8.
        Phone.press("SELECT");
        Phone.await("landing on the floor above", landedAt(8));
        // The 0 key drops the hero to the floor below.
        Phone.press("0");
        Phone.await("dropping to the floor below", landedAt(4));
        Phone.hold("LEFT");
        // The hero walks left to x 1 so that the jump and the drop are tried at the map's edge.
        Phone.await("the left edge", new Phone.Condition() {
            public boolean holds() {
                return game.player.gridX == 1;
            }
        });
        Phone.release("LEFT");
        Phone.press("SELECT");
        Phone.await("landing on the floor above at the edge", landedAt(8));
        Phone.hold("LEFT");
        // LEFT stays held during the drop, and the drop must not push gridX below 0.
        Phone.hold("0");
        Phone.await("dropping at the edge, left held", landedAt(4));
        Phone.release("0");
        Phone.release("LEFT");
        assertTrue("kept on the map", game.player.gridX >= 0);
    }

    @Test
    public void pickupsGiveTheWeaponPointsAndABomb() throws Exception {
        final ShooterCanvas game = Phone.play();
        game.player.health[0] = 100;
        // A count of 23 planes spawned skips the weapon drop at plane 22, so the next pickup
        // should be the bomb.
        Phone.set(game, "spawnedCount", Byte.valueOf((byte) 23)); // the last weapon (at 22 planes) taken
        Phone.await("stage 1's bomb before its boss", new Phone.Condition() {
            public boolean holds() throws Exception {
                int[][] pickups = (int[][]) Phone.get(game, "pickups");
                assertFalse("the boss came first", game.bossActive);
                // Slot 0 live with type 4 is taken as the bomb, and the check fails if the boss
                // comes first.
                return pickups[0][3] == 1 && pickups[0][2] == 4;
            }
        });
        Phone.enter(3);
        game.player.health[0] = 100;
        // x 70 is column 17, just before the weapon at column 20 and the bomb at column 26.
        Phone.moveTo(70);
        int score = game.score;
        Phone.walkRightUntil("the bomb at column 26", 30, new Phone.Condition() {
            public boolean holds() {
                return Phone.game.player.bombs == 1;
            }
        });
        assertEquals("weapon 1 from column 20", 1, game.player.weapon);
        assertTrue("500 points for it", game.score >= score + 500);
        // Each pickup kind has its own counter, and one spread and one bomb were taken on the
        // walk.
        assertEquals(1, ((Byte) Phone.get(game, "spreadPickups")).intValue());
        assertEquals(1, ((Byte) Phone.get(game, "bombPickups")).intValue());
    }

    @Test
    public void bombGrowsAndTakes500OffTheBossOnce() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(3);
        game.player.health[0] = 100;
        // x 300 is column 75. The walk goes on until the boss is up and the hero is at x 330 or
        // more.
        Phone.moveTo(300);
        Phone.walkRightUntil("the boss, and the hero beside it", 30, new Phone.Condition() {
            public boolean holds() throws Exception {
                return game.bossActive && Phone.bosses()[0] != null && game.player.gridX >= 330;
            }
        });
        GameScene boss = Phone.bosses()[0];
        int health = boss.health;
        // The hero gets one bomb, and ASTERISK sets it off.
        game.player.bombs = 1;
        Phone.press("ASTERISK");
        assertTrue(game.bombActive);
        assertEquals(0, game.player.bombs);
        // The blast grows until its radius reaches 30.
        Phone.await("the blast at its full size", new Phone.Condition() {
            public boolean holds() {
                return game.bombRadius == 30;
            }
        });
        Phone.await("the blast to end", new Phone.Condition() {
            public boolean holds() {
                return !game.bombActive;
            }
        });
        // The boss loses 500 only once for the whole blast, not once for each frame the blast
        // covers it.
        assertEquals("500, once", health - 500, boss.health);
    }

    @Test
    public void pauseMenuResumesPlayOrGoesBackToTheMainMenu() throws Exception {
        ShooterCanvas game = Phone.play();
        // SOFT1 during play opens the pause menu, page 4.
        Phone.press("SOFT1");
        assertEquals(4, Phone.page());
        assertTrue(game.paused);
        // SELECT on the first item resumes play, screen state 3.
        Phone.press("SELECT");
        assertEquals("resumed", 3, Phone.state());
        assertFalse(game.paused);
        Phone.press("SOFT1");
        // DOWN then SOFT2 chooses the item that goes back to the main menu.
        Phone.press("DOWN");
        Phone.press("SOFT2");
        assertEquals("main menu", 0, Phone.page());
        Phone.await("the game dropped", new Phone.Condition() {
            public boolean holds() {
                return Phone.game.player == null;
            }
        });
        // Leaving play clears the player and the bosses, but stage stays at 1.
        assertNull(Phone.bosses());
        assertEquals(1, game.stage);
    }
}
