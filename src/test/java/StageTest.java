/*
 * Plays each of the four stages, from its start or a set position, up to its boss and through it.
 * It checks boss health, score, lives and where the next stage begins. awaitStage and jumpUntil
 * set every boss to 1 health on each poll, so the hero's next hit ends whichever boss is up.
 * BOSS_UP is the shared test for a boss in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The four stages, each to its boss and through it, and the stage clear between them. */
public class StageTest {

    private static final Phone.Condition BOSS_UP = new Phone.Condition() {
        public boolean holds() throws Exception {
            return Phone.game.bossActive && Phone.bosses()[0] != null;
        }
    };

    private static void awaitStage(final int stage) throws Exception {
        Phone.await("stage " + stage, new Phone.Condition() {
            public boolean holds() throws Exception {
                // Weakening on every poll lets the hero's shots end a boss that appears during the
                // wait.
                Phone.weaken(1);
                return Phone.game.stage == stage && Phone.state() == 3 && !Phone.game.stageDone
                        && ((Integer) Phone.get(Phone.game, "fadeStep")).intValue() == 0;
            }
        });
    }

    /** Jumps again and again until the condition holds, the bosses weakened so that a shot ends them. */
    private static void jumpUntil(String what, final Phone.Condition condition) throws Exception {
        Phone.await(what, 120, new Phone.Condition() {
            public boolean holds() throws Exception {
                Phone.weaken(1);
                // Presses 5 and then allows 300 ms before the check, so each poll takes at least
                // 300 ms of the 120 s.
                Phone.press("5");
                Thread.sleep(300);
                return condition.holds();
            }
        });
    }

    @Test
    public void stageOnePlanesThenTheFortressThenStageTwoWithTheLivesKept() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.await("a plane", new Phone.Condition() {
            public boolean holds() throws Exception {
                Turret[] planes = (Turret[]) Phone.get(game, "planes");
                // Waits until the first plane's col is below 20 before the spawn count is raised.
                return planes[0] != null && planes[0].col < 20;
            }
        });
        // A count of 30 planes spawned is enough to bring on the fortress boss.
        Phone.set(game, "spawnedCount", Byte.valueOf((byte) 30));
        Phone.await("the boss", BOSS_UP);
        assertEquals("the fortress has 2000 health", 2000, Phone.bosses()[0].maxHealth);
        // Health goes to 100 for the boss fight, and lives are saved to compare after the stage
        // clear.
        game.player.health[0] = 100;
        int lives = game.player.lives;
        awaitStage(2);
        assertTrue("the boss scored", game.score >= 2000);
        assertEquals("a stage clear costs no life", lives, game.player.lives);
        // x 4 is column 1 at 4 units a column.
        assertEquals("stage 2 starts at its first checkpoint", 4, game.player.gridX);
    }

    @Test
    public void stageTwoClimbsToThreeBossesAndEndsWithAJump() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(2);
        game.player.health[0] = 100;
        // The hero starts at height 304 and jumps from there toward the boss room.
        Phone.climbTo(304);
        jumpUntil("the boss room", BOSS_UP);
        GameScene[] bosses = Phone.bosses();
        assertEquals(3, bosses.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(4000, bosses[i].maxHealth);
        }
        jumpUntil("stage 3", new Phone.Condition() {
            public boolean holds() {
                return game.stage == 3;
            }
        });
        // Three bosses worth at least 1333 each give at least 3 * 1333 = 3999.
        assertTrue("three bosses scored", game.score >= 3 * 1333);
    }

    @Test
    public void stageThreeWalksToTheBossThatSendsOutTwoSoldiers() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(3);
        game.player.health[0] = 100;
        // x 290 is column 72, a short walk from the boss.
        Phone.moveTo(290);
        Phone.walkRightUntil("the boss", 30, BOSS_UP);
        Phone.await("its two soldiers", new Phone.Condition() {
            public boolean holds() {
                int soldiers = 0;
                // Counts the living enemies, and the boss's soldiers must be the only two.
                for (int i = 0; game.enemies != null && i < game.enemies.length; i++) {
                    soldiers += game.enemies[i] != null && !game.enemies[i].dead ? 1 : 0;
                }
                return soldiers == 2;
            }
        });
        jumpUntil("stage 4", new Phone.Condition() {
            public boolean holds() {
                return game.stage == 4;
            }
        });
        assertTrue("the boss scored", game.score >= 8000);
    }

    @Test
    public void stageFourWalksToTheCannonBossThenOutToTheEndScreen() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(4);
        game.player.health[0] = 100;
        // x 450 is column 112, near stage 4's boss.
        Phone.moveTo(450);
        Phone.walkRightUntil("the boss, and the hero in a bomb's reach of its head", 30, new Phone.Condition() {
            public boolean holds() throws Exception {
                return BOSS_UP.holds() && game.player.gridX >= 480;
            }
        });
        // Nine bombs let a bomb go off on each poll while the hero jumps.
        game.player.bombs = 9;
        jumpUntil("the boss's end", new Phone.Condition() {
            public boolean holds() throws Exception {
                Phone.press("ASTERISK");
                // The boss counts as ended if its slot is empty or it is dead.
                return Phone.bosses()[0] == null || Phone.bosses()[0].dead;
            }
        });
        Phone.await("the end screen", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 4;
            }
        });
        assertTrue("the hero walked out by himself", game.player.gridX >= 507);
        Phone.press("SOFT2");
        // SOFT2 on the end screen goes back to state 6, on the main menu's first page.
        assertEquals(6, Phone.state());
        assertEquals(0, Phone.page());
    }
}
