/*
 * Plays stage 1 and stage 3 and checks the enemies through the canvas's fields. It checks that a
 * downed plane scores in steps of 200 and that the stage-3 map places the expected set of
 * ground-enemy kinds. It checks the score and damage from walking to the boss, and that a bunker
 * shoots upward at a hero beside it. Health is set to 100, or reset on every poll, so that stray
 * hits do not end the run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The enemies: stage 1's planes, and the emplacements, bunker, sniper and patrols that stage 3's map places. */
public class EnemyTest {

    @Test
    public void planesCrossStageOneAndExplodeWhenShot() throws Exception {
        final ShooterCanvas game = Phone.play();
        game.player.health[0] = 100;
        Phone.hold("DOWN");
        Thread.sleep(1500);
        Phone.release("DOWN");
        Phone.await("a plane shot down", new Phone.Condition() {
            public boolean holds() {
                return game.score >= 200;
            }
        });
        // The score must be a whole number of 200s, for example 200 or 400.
        assertEquals("200 a plane", 0, game.score % 200);
    }

    @Test
    public void groundEnemiesFireAtTheHeroAndDieAndScore() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(3);
        game.player.health[0] = 100;
        int kinds = 0;
        for (int i = 0; i < game.enemies.length; i++) {
            // Each kind k sets bit 1 << k, so kinds 0, 1, 4 and 5 give 1 | 2 | 16 | 32 = 51, and a
            // repeated kind sets the same bit again.
            kinds |= game.enemies[i] == null ? 0 : 1 << game.enemies[i].kind;
        }
        assertEquals("patrol 0, sniper 1, emplacement 4, bunker 5", 1 | 2 | 16 | 32, kinds);
        Phone.walkRightUntil("the walk to the boss", 60, new Phone.Condition() {
            public boolean holds() {
                return game.scrollingToBoss || game.bossActive;
            }
        });
        assertTrue("hurt on the way", game.player.health[0] < 100);
        // The two pickups on the walk are worth 500 each and are taken off, so the rest must be
        // the kill points, 800 + 800 + 1000 + 500 + 100 + 100 = 3300.
        int pickups = 500 + 500;
        assertEquals("2 emplacements, bunker, sniper, 2 patrols", 800 + 800 + 1000 + 500 + 100 + 100,
                game.score - pickups);
    }

    @Test
    public void bunkerFiresUpAtAHeroJumpingAboveIt() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(3);
        Turret bunker = null;
        for (int i = 0; i < game.enemies.length; i++) {
            bunker = game.enemies[i] != null && game.enemies[i].kind == 5 ? game.enemies[i] : bunker;
        }
        final Turret fired = bunker;
        // The hero stands seven units right of the bunker's column, and each poll below presses
        // SELECT to jump above it.
        Phone.moveTo(bunker.col + 7);
        final int[] shot = new int[2];
        Phone.await("a shot at the hero above", 60, new Phone.Condition() {
            public boolean holds() throws Exception {
                // Health goes back to 100 on every poll so that the bunker's hits never kill the
                // hero during the 60 s wait.
                game.player.health[0] = 100;
                Phone.press("SELECT");
                int age = fired.bulletAge;
                shot[0] = fired.bullet[1];
                shot[1] = fired.projY;
                // A shot counts once bullet[3] is 1, bullet[2] is 0 and it is at least two ticks
                // old, and its y and projY are copied for the check below.
                return fired.bullet[3] == 1 && fired.bullet[2] == 0 && age >= 2;
            }
        });
        // Screen y grows downward, so a bullet y smaller than projY means the shot went up.
        assertTrue("upwards", shot[0] < shot[1]);
    }
}
