/*
 * Runs the hero into stage 4's spikes with a chosen health and lives count and follows the
 * player's fields through the hurt, the invulnerable window, death and respawn. It also covers an
 * extra life from the score, and game over with its continue or its end. onTheSpikes starts most
 * tests, and respawned is the shared wait for a given lives count with the hero alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hurt, the invulnerability window, death, respawn at the checkpoint, lives, the extra life, game
 * over and continues. The hero is hurt by stage 4's spike box at columns 35-37 of the ground row.
 */
public class LivesTest {

    /** Stage 4 with the hero standing on the spikes, the view past its second checkpoint. */
    private static ShooterCanvas onTheSpikes(int health, int lives) throws Exception {
        ShooterCanvas game = Phone.play();
        Phone.enter(4);
        // Lives and health are set before the hero is moved, so the first spike hit starts from
        // these values.
        game.player.lives = lives;
        game.player.health[0] = (short) health;
        // At 4 units a column, x 142 is column 35, inside the spike box at columns 35-37.
        Phone.moveTo(142);
        return game;
    }

    private static Phone.Condition respawned(final int lives) {
        return new Phone.Condition() {
            public boolean holds() {
                // Both must hold at once: the expected lives count, and the hero no longer dead.
                return Phone.game.player.lives == lives && !Phone.game.player.dead;
            }
        };
    }

    @Test
    public void hurtThenUnhurtableFor30FramesWhileFlickering() throws Exception {
        final ShooterCanvas game = onTheSpikes(3, 3);
        Phone.await("the first hurt", new Phone.Condition() {
            public boolean holds() {
                return game.player.health[0] == 2;
            }
        });
        // At the 80 ms frame time 1.5 s is about 19 frames, which is still inside the 30-frame
        // window.
        Thread.sleep(1500);
        assertEquals("no hurt inside the window", 2, game.player.health[0]);
        // The counter has moved down from 30, so the window is running.
        assertTrue(game.player.invulnerableTicks < 30);
        Phone.await("the second hurt", new Phone.Condition() {
            public boolean holds() {
                return game.player.health[0] == 1;
            }
        });
    }

    @Test
    public void deathCostsALifeAndRespawnsAtTheCheckpointWithFullHealth() throws Exception {
        ShooterCanvas game = onTheSpikes(1, 3);
        Phone.await("the respawn", respawned(2));
        // Checkpoint column 18 at 4 units a column gives gridX 72.
        assertEquals("checkpoint (18,8) of stage 4", 72, game.player.gridX);
        // After dying with 1 health, the hero respawns with the full 3.
        assertEquals(3, game.player.health[0]);
    }

    @Test
    public void everyEightThousandPointsGiveALifeUpToTen() throws Exception {
        final ShooterCanvas game = Phone.play();
        // Reaching 8000 passes the first 8000 mark, so lives go from 3 to 4.
        game.score = 8000;
        Phone.await("the extra life", respawned(4));
        // With lives at the cap of 10, reaching 16000 must still record the mark in
        // scoreAtLastLife but must not add an eleventh life.
        game.player.lives = 10;
        game.score = 16000;
        Phone.await("the points counted", new Phone.Condition() {
            public boolean holds() {
                return game.scoreAtLastLife == 16000;
            }
        });
        assertEquals("no more than 10", 10, game.player.lives);
    }

    private static void awaitGameOver() throws Exception {
        Phone.await("game over", new Phone.Condition() {
            public boolean holds() throws Exception {
                return ((Boolean) Phone.get(Phone.game, "gameOverShown")).booleanValue();
            }
        });
    }

    @Test
    public void gameOverContinuesWithFreshLivesOrEndsOnNo() throws Exception {
        ShooterCanvas game = onTheSpikes(1, 1);
        // The score is set before game over so that the continue can be shown to keep it.
        game.score = 1200;
        awaitGameOver();
        // SELECT takes the continue, which brings lives back to 3 on the same stage.
        Phone.press("SELECT");
        Phone.await("the continue", respawned(3));
        assertEquals("same stage", 4, game.stage);
        assertEquals("score kept", 1200, game.score);
        // The hero is put back on the spikes with one life and one health point to reach game over
        // a second time.
        game.player.lives = 1;
        game.player.health[0] = 1;
        Phone.moveTo(142);
        awaitGameOver();
        // SOFT2 turns down the continue and leads to screen state 4, the end screen.
        Phone.press("SOFT2");
        Phone.await("the end screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 4;
            }
        });
    }

    @Test
    public void afterThreeContinuesTheLastLifeEndsTheGame() throws Exception {
        onTheSpikes(1, 1);
        // With three continues already used, death on the last life goes straight to the end
        // screen and no choice is offered.
        Phone.set(Phone.game, "continuesUsed", Byte.valueOf((byte) 3));
        Phone.await("the end screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 4;
            }
        });
    }
}
