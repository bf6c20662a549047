/*
 * Puts the hero on the stage-2 floor at height 304 with weapon 2, then jumps again and again while
 * polling the bosses every 20 ms, and checks that the first hit on any boss takes exactly 200 of
 * its 4000 health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Damage by shot type (StatusCodes.shotDamage: types 0 and 1 take 100, type 2 takes 200) on the stage-2 bosses. */
public class DamageTest {

    @Test
    public void weaponTwoShotTakesTwoHundredOffABoss() throws Exception {
        final ShooterCanvas game = Phone.play();
        Phone.enter(2);
        game.player.health[0] = 100;
        Phone.climbTo(304);
        game.player.weapon = 2;
        int lost = 0;
        for (int jump = 0; jump < 100 && lost == 0; jump++) {
            Phone.press("5");
            for (int poll = 0; poll < 20 && lost == 0; poll++) {
                Thread.sleep(20);
                GameScene[] bosses = Phone.bosses();
                for (int i = 0; game.bossActive && bosses != null && i < bosses.length; i++) {
                    if (bosses[i] != null && bosses[i].health < 4000) {
                        // Loss is counted from 4000, the full health of each stage-2 boss, and
                        // once it is nonzero all the loops stop.
                        lost = 4000 - bosses[i].health;
                    }
                }
            }
        }
        assertEquals(200, lost);
    }
}
