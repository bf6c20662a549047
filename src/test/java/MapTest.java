/*
 * Enters stages 2, 3 and 4 and checks the arrays the loader fills. These are the tile, backdrop
 * and enemy layers, indexed by column and then row, and the counts, positions and limits of
 * soldiers, patrols, bunkers and turrets. Stage 2 is 14 columns by 88 rows, with its 80 file rows
 * placed eight rows down.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The map loader as the stages run it: the backdrop and tile layers (tile values less 2), the enemy count byte
 * followed by one record more than it says, and stage 2's shift of eight rows down for the boss room.
 */
public class MapTest {

    @Test
    public void stageTwoMapIsLoadedAndShiftedDownForTheBossRoom() throws Exception {
        ShooterCanvas game = Phone.play();
        Phone.enter(2);
        assertEquals(14, game.tileMap.length);
        assertEquals(88, game.tileMap[0].length);
        for (int col = 0; col < 14; col++) {
            for (int row = 0; row < 8; row++) {
                assertEquals("the boss room is empty", -1, game.tileMap[col][row]);
            }
            // File row r lands on map row r + 8, so file row 79 is row 87, the last one.
            assertEquals("file row 0, tile 2, is row 8", 0, game.tileMap[col][8]);
            assertEquals("file row 79 is the bottom row", 0, game.tileMap[col][87]);
            assertEquals("no floor on file row 1", -1, game.tileMap[col][9]);
            assertEquals("no backdrop", -1, game.backdropMap[col][8]);
        }
        assertEquals("count byte 5: six records, two emplacements", 1, game.soldierCount);
        assertEquals("and two patrols, the last record read too", 1, game.patrolCount);
        assertEquals(0, game.bunkerCount);
        assertEquals(0, game.turretCount);
        // Height counts up from the bottom row in 4-unit rows: (87 - 68) * 4 = 76, less 32 gives
        // 44.
        assertEquals("emplacement at file row 68, lowered 32 units", (87 - 68) * 4 - 32, game.soldierY[0]);
        assertEquals(48, game.soldierX[0]);
        // File row 68 is map row 76 after the shift of eight.
        assertEquals("kinds below 6 drawn from the enemy layer", 0, game.enemyMap[12][68 + 8]);
        assertEquals("the patrol at y 192 comes back up to 4 times", 4, game.patrolLimit[0]);
        assertEquals(1, game.patrolLimit[1]);
    }

    @Test
    public void stageThreeAndFourMapsAreLoadedUnshifted() throws Exception {
        ShooterCanvas game = Phone.play();
        Phone.enter(3);
        assertEquals(88, game.tileMap.length);
        assertEquals("floor on row 12", 0, game.tileMap[40][12]);
        assertEquals(-1, game.tileMap[40][11]);
        assertEquals("bunker at column 36, row 11", 4, game.enemyMap[36][11]);
        assertEquals("sniper not on the enemy layer", -1, game.enemyMap[46][11]);
        assertEquals(0, game.turretCount);
        // Stage 3 has 14 rows, so row 11 is 14 - 1 - 11 = 2 rows above the bottom, 8 units up.
        assertEquals((14 - 1 - 11) * 4, game.turretY[0]);
        Phone.enter(4);
        assertEquals(128, game.tileMap.length);
        assertEquals("floor on row 13", 0, game.tileMap[120][13]);
        assertEquals(1, game.patrolCount);
    }
}
