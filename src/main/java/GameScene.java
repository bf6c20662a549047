/*
 * Runs the boss fight for the stage in canvas.stage (1 to 4). The constructor sets that stage's
 * start position and health. update moves the boss, animate and updateShots spawn and steer its
 * shots, and draw, drawShots and drawBeam paint them. Shots live in the bullets table: row 0 is x,
 * row 1 is y, row 2 a heading code, row 3 a live flag (1 = active) and row 4 a slot-used flag for
 * stage 4, with one column per shot. layoutSprites rebuilds the boss hit boxes at the start of
 * each draw, and updateScreenCoords rebuilds the shot boxes, so both follow the last computed
 * positions.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each stage's gameplay controller. Each acts as a state controller for its stage's boss and missiles.
 */
public class GameScene {
    /**
     * Owning canvas; supplies the stage number, the player's scroll offsets and grid cell, the
     * screen width, the images and the explosion routine.
     */
    public ShooterCanvas canvas;
    /**
     * Starts as the constructor's lv; in stage 2 it is reassigned together with direction whenever
     * the boss turns.
     */
    public int level;
    /**
     * Stage 2 movement code: 0 raises height toward 34, 1 lowers it toward 25, 2 moves position
     * toward 0, 3 toward 55, 4 and 5 go toward 0 while raising or lowering, and 6 and 7 go toward
     * 55 while raising or lowering.
     */
    public int direction;
    public boolean moving;
    /**
     * Stage 2 latch: set after a dodge is chosen so the boss picks only once while the player
     * stays within 8 cells; cleared when the player leaves that range or the boss reaches an edge.
     */
    private boolean locked;
    /**
     * Stage 2 request from update to animate to fire a shot; animate clears it once the shot
     * spawns.
     */
    private boolean pendingShot;
    private boolean arrived;
    
    /**
     * Set by draw when the death explosion has run out; stage 1 then lets the boss sink.
     */
    public boolean finished;
    /**
     * One frame counter per explosion, passed to canvas.drawExplosion and replaced by its return
     * value; a value of 64 marks the end of an explosion.
     */
    public int[] hits;
    /**
     * Row 0 holds x and row 1 holds y of five explosion points: the head corner and four points
     * around it (stages 3 and 4).
     */
    public int[][] hitBoxes;
    /**
     * Stage 4 warm-up counter: it counts 0 to 10, starts the opening dash at 10, and then stays at
     * 11 so the random choice can run.
     */
    public int phase;
    public boolean returning;
    public boolean sunk;
    /**
     * Stage 3 tread frame, counting 0 to 9 while moving; draw shows one tread image for 0-4 and
     * the other for 5-9.
     */
    private int animFrame;
    
    /**
     * Static, so every GameScene shares it; pickUniqueRoll keeps the last five picks here, newest
     * first, and a stage 2 scene resets all entries to -1 (empty).
     */
    private static int[] recentRolls = new int[5];
    public int tick;
    
    /**
     * Stage 1: an attack is under way; update holds lift still while this is set, so the attack
     * trigger keeps holding for the whole attack.
     */
    public boolean hitting;
    /**
     * Stage 1 swing direction: true while lift increases.
     */
    public boolean rising;
    /**
     * One-draw hit flash: draw shows the alternate frame and then clears it.
     */
    public boolean flashing;
    /**
     * Stage 1 count of swing reversals; the lift-12 attack fires at 3 and the lift-19 attack at 6,
     * and the lift-19 attack resets it to 0.
     */
    public byte cycles;
    /**
     * Stage 1 count of animate calls into the current attack; the attack ends when it reaches 25.
     */
    public byte pulse;
    private Random rng;
    public int score;
    public boolean dead;
    private int spareValue;
    
    /**
     * Pixels per world unit for the boss position (6 in stage 1, 4 in stages 2 and 3).
     */
    public int scale;
    public int health;
    public int maxHealth;
    public int cellWidth;
    public int cellHeight;
    /**
     * Stage 1 side shield, drawn while set; an attack drops it and the end of the attack restores
     * it.
     */
    public boolean shielded;
    public boolean bombHit;
    public boolean cannonBombHit;
    public boolean troopsDeployed;
    public boolean cannonDestroyed;
    public boolean cannonExposed = true;
    public boolean vulnerable = true;
    /**
     * Counts draws after the shield drops; draw shows the shield on counts 1, 2, 4 and 5 and hides
     * it on 0, 3 and 6, so it blinks twice and then stays hidden until the shield returns.
     */
    public byte blinks;
    
    /**
     * Number of 24-pixel laser segments currently drawn, capped at screenWidth / 24.
     */
    public int beamLength;
    /**
     * Beam state for the two stage 1 attacks. The first* flags belong to the lift-19 attack and
     * the second* flags to the lift-12 attack. Active marks that the attack has fired its shot,
     * Complete marks that a later visit turns it into a beam, and Abort stops further shots in the
     * current volley. Each Full flag is set when the other attack's beam reaches full length.
     */
    public boolean secondFull;
    public boolean firstFull;
    public boolean firstAbort;
    public boolean secondAbort;
    
    public boolean firstComplete;
    public boolean secondComplete;
    public boolean firstActive;
    public boolean secondActive;
    
    /**
     * Shot table, five rows by three shot columns; see the row meanings at the top of the file.
     */
    public int[][] bullets;
    /**
     * Number of shots spawned in the current volley; stage 4 spawning stops at 3.
     */
    public int activeSlots;
    /**
     * Stage 1 shot counter; in stage 3 it divides updateShots to every second call.
     */
    private int spawnTick;
    /**
     * Stage 4 spawn delay: one shot every 6 calls in a restock volley and every 20 calls in a
     * missile phase.
     */
    private int spawnWait;
    
    /**
     * Screen-space corners of each live shot, indexed [corner][shot], with corners in the order
     * top-left, top-right, bottom-right, bottom-left.
     */
    public int[][] bulletBoxX;
    public int[][] bulletBoxY;
    /**
     * Stage 3 divider: the boss moves only on every second update.
     */
    public int stepTick;
    
    int scrollY;
    int pivotX;
    /**
     * Four-corner hit boxes for the boss parts, each stored as x[0..3] and y[0..3] in the order
     * top-left, top-right, bottom-right, bottom-left.
     */
    public int[] armBoxX;
    public int[] armBoxY;
    public int[] bodyBoxX;
    public int[] bodyBoxY;
    public int[] coreBoxX;
    public int[] coreBoxY;
    public int[] cannonBoxX;
    public int[] cannonBoxY;
    
    /**
     * Stage 1 vertical position; screen y is 128 - lift * 6 + baseY, so a larger lift draws the
     * boss higher. The swing keeps it between 10 and 21.
     */
    public int lift;
    public int column;
    /**
     * Laser rectangle from drawBeam: startX is the right end at the emitter, endX the left end,
     * and the band is 19 pixels tall.
     */
    public int endX;
    public int startX;
    public int drawStartX;
    public int drawEndX;
    public int startY;
    public int drawStartY;
    public int endY;
    public int drawEndY;
    /**
     * Stage 2 horizontal cell, clamped to 0..55 by update; screen x is (position - scrollOffset) *
     * scale.
     */
    public int position;
    /**
     * Stage 2 altitude, kept between 25 and 34; screen y is 204 - height * scale.
     */
    public int height;
    /**
     * Stage 3 world x of the boss, compared against the player's scrollOffset.
     */
    public int sweepX;
    public int rowY;
    /**
     * Stage 4 counter for the hit flash; the flash overlay is drawn on two of every three flashes.
     */
    public byte frameTick;
    /**
     * Stage 3 wave step, 0..23; the shot climbs during steps 0-11 and descends during 12-23.
     */
    public int waveIndex;
    /**
     * Stage 3: set once the boss has swept off-screen and come back, after which it stops moving.
     */
    public boolean curveDone;
    private int baseX;
    private int baseY;
    /**
     * Stage 4 cannon health; once it is 0 the cannon explodes and the dash patterns give way to
     * shot volleys.
     */
    public int cannonHealth;
    /**
     * Stage 4: the cannon's explosion has finished, so the cannon is no longer drawn.
     */
    public boolean spawned;
    /**
     * Stage 4 dash pattern run by advanceAnimation: 0 starts with a left dash, 1 with a right
     * dash.
     */
    public int phaseType;
    public final int origin;
    public final int step;
    /**
     * Stage 4 frame count between attack choices; a choice is made when it reaches 10.
     */
    public int aiTick;
    public int roll;
    public int spare2;
    /**
     * Stage 4 world cell of the boss; x and y are each multiplied by 4 pixels, and the layout is
     * shifted by screenWidth - 128.
     */
    public int cellX;
    public int cellY;
    /**
     * Stage 4 cannon offset in 4-pixel steps: shiftX moves between 0 and -40, shiftY between -6
     * and 0.
     */
    public int shiftX;
    public int shiftY;
    public int idleCount;
    /**
     * Stage 4 body drop in 4-pixel steps, from 0 (retracted) to 5 (fully lowered); missiles fire
     * only at 5.
     */
    public int climbStep;
    /**
     * Stage 4 missile phase: engaged while the body lowers and waits, disengaging while it climbs
     * back.
     */
    public boolean disengaging;
    public boolean engaged;
    /**
     * Stage 4 cannon dash flags, read and cleared by advanceAnimation.
     */
    public boolean dashing;
    public boolean settling;
    public boolean dashLeft;
    public boolean dashRight;
    /**
     * Stage 4 dividers: tickFlags and advanceAnimation each run on every third update.
     */
    public int phaseTick;
    public int cycleTick;
    /**
     * advanceAnimation call count; shiftY changes only on every second call.
     */
    public int frameCount;
    public int hitTimer;
    public int spare3;
    public int spare4;
    /**
     * Stage 4 attack modes: inPhase is the missile phase, restock a three-shot volley, and busy a
     * cannon dash; a new attack is chosen only while all three are clear.
     */
    public boolean inPhase;
    public boolean restock;
    public boolean busy;
    /**
     * Head box corners in the same top-left, top-right, bottom-right, bottom-left order; they also
     * anchor explosions and the hit ring.
     */
    public int headX1;
    public int headX2;
    public int headX3;
    public int headX4;
    public int headY1;
    public int headY2;
    public int headY3;
    public int headY4;
    public boolean frozen;
    public boolean paused;
    /**
     * Hit-ring countdown 3, 2, 1, used by drawBlink and rewound to 3 after reaching 0.
     */
    public byte blinkFrames;
    /**
     * Head width and height per stage, indexed by stage - 1; the stage 2 row is empty because
     * drawBlink skips stage 2.
     */
    public byte[][] spriteSizes;

    /**
     * Clears the shared state, then sets the starting position, scale and health for canvas.stage
     * only; unknown stages keep the defaults. canvas.player must already exist, because stages 3
     * and 4 place the boss relative to its scroll offsets.
     */
    public GameScene(ShooterCanvas canva, int lv) {
        finished = false;
        returning = false;
        tick = 0;
        hitting = false;
        rising = false;
        flashing = false;
        cycles = 0;
        pulse = 0;
        score = 0;
        dead = false;
        shielded = true;
        blinks = 0;
        beamLength = 0;
        secondFull = false;
        firstFull = false;
        firstAbort = false;
        secondAbort = false;
        firstComplete = false;
        secondComplete = false;
        firstActive = false;
        secondActive = false;
        bullets = new int[5][3];
        activeSlots = 0;
        spawnTick = 0;
        spawnWait = 0;
        bulletBoxX = new int[4][5];
        bulletBoxY = new int[4][5];
        stepTick = 0;
        frameTick = 0;
        waveIndex = 0;
        curveDone = false;
        spawned = false;
        origin = 0;
        step = 1;
        aiTick = 0;
        spare2 = 0;
        idleCount = 0;
        climbStep = 0;
        disengaging = false;
        engaged = false;
        dashing = false;
        settling = false;
        dashLeft = false;
        dashRight = false;
        phaseTick = 0;
        cycleTick = 0;
        frameCount = 0;
        hitTimer = 0;
        spare3 = 0;
        spare4 = 0;
        inPhase = false;
        restock = false;
        busy = false;
        frozen = false;
        paused = false;
        blinkFrames = 3;
        spriteSizes = new byte[][] {{10, 25}, new byte[0], {4, 7}, {4, 7}};
        canvas = canva;
        rng = new Random();
        level = lv;
        armBoxX = new int[4];
        armBoxY = new int[4];
        bodyBoxX = new int[4];
        bodyBoxY = new int[4];
        coreBoxX = new int[4];
        coreBoxY = new int[4];
        cannonBoxX = new int[4];
        cannonBoxY = new int[4];
        hits = new int[5];
        hitBoxes = new int[2][5];
        switch (canvas.stage) {
            case 1: {
                baseX = 48;
                baseY = 40;
                lift = 25;
                column = 19;
                scale = 6;
                health = 2000;
                maxHealth = health;
                break;
            }
            case 2: {
                // Empties the shared pick history so earlier picks do not limit this boss's first
                // turns.
                for (int i = 0; i < 5; i++) {
                    recentRolls[i] = -1;
                }
                // The level picks the starting cell and, through direction = level below, the
                // first move: level 3 starts at 5 moving right, level 2 at 25 moving left, and
                // level 1 at 15 dropping to height 25.
                if (level == 3) {
                    position = 5;
                } else if (level == 2) {
                    position = 25;
                } else if (level == 1) {
                    position = 15;
                }
                height = 25;
                moving = true;
                locked = false;
                arrived = true;
                scale = 4;
                direction = level;
                health = 4000;
                maxHealth = health;
                break;
            }
            case 3: {
                returning = true;
                health = 2000;
                maxHealth = health;
                animFrame = 0;
                // Starts the boss 35 cells right of the player's current scroll position.
                sweepX = 35 + canvas.player.scrollOffset;
                rowY = 12;
                scale = 4;
                moving = true;
                break;
            }
            case 4: {
                cellWidth = 4;
                cellHeight = 4;
                cannonHealth = 20000;
                health = 2000;
                maxHealth = health;
                // Places the boss relative to both scroll offsets; layoutSprites later subtracts
                // them again to get screen positions.
                cellX = 16 + canvas.player.scrollOffset;
                cellY = 31 + canvas.player.yOffset;
                shiftX = 0;
                shiftY = 0;
                idleCount = 0;
                climbStep = 0;
                break;
            }
            default:
                break;
        }
        flashing = false;
    }

    /**
     * Draws the text in yellow (0xFFFF00) with its top-left at x 10 and y half the canvas width,
     * then restores the previous colour so later drawing is unchanged.
     */
    public void drawLabel(Graphics g, String str) {
        int c = g.getColor();
        g.setColor(16776960);
        g.drawString(str, 10, canvas.getWidth() / 2, 4 | 0x10);
        g.setColor(c);
    }

    /**
     * Recomputes the boss hit boxes from its current position for the active stage. Each box is a
     * rectangle stored as four corners. Example for stage 1 with column 19, scale 6, baseX 48 and
     * lift 25: armBoxX[0] = 114 - 34 + 13 + 48 = 141, armBoxY[0] = 128 - 150 + 10 + 40 = 28,
     * giving a 51 by 19 box. These offsets match the clip rectangles draw uses for the same parts.
     */
    public void layoutSprites() {
        switch (canvas.stage) {
            case 1: {
                armBoxX[0] = column * scale - 34 + 13 + baseX;
                armBoxX[1] = armBoxX[0] + 51;
                armBoxX[2] = armBoxX[1];
                armBoxX[3] = armBoxX[0];
                armBoxY[0] = 128 - lift * scale  + 10 + baseY;
                armBoxY[1] = armBoxY[0];
                armBoxY[2] = armBoxY[0] + 19;
                armBoxY[3] = armBoxY[2];
                bodyBoxX[0] = column * scale - 26 + 13 + baseX;
                bodyBoxX[1] = bodyBoxX[0] + 51;
                bodyBoxX[2] = bodyBoxX[1];
                bodyBoxX[3] = bodyBoxX[0];
                bodyBoxY[0] = 128 - lift * scale + 69 + baseY;
                bodyBoxY[1] = bodyBoxY[0];
                bodyBoxY[2] = bodyBoxY[0] + 19;
                bodyBoxY[3] = bodyBoxY[2];
                coreBoxX[0] = column * scale - 34 + 13 + baseX;
                coreBoxX[1] = coreBoxX[0] + 8;
                coreBoxX[2] = coreBoxX[1];
                coreBoxX[3] = coreBoxX[0];
                coreBoxY[0] = 128 - lift * scale + 10 + baseY;
                coreBoxY[1] = coreBoxY[0];
                coreBoxY[2] = coreBoxY[0] + 69;
                coreBoxY[3] = coreBoxY[2];
                headX1 = column * scale - 20 + 13 + baseX;
                headX2 = headX1 + 9;
                headX3 = headX2;
                headX4 = headX1;
                headY1 = 128 - lift * scale + 31 + baseY;
                headY2 = headY1;
                headY3 = headY1 + 25;
                headY4 = headY3;
                break;
            }
            case 2: {
                // Only the head box is kept in stage 2; it matches the 13-pixel-wide sprite top at
                // the boss's screen position.
                headX1 = (position - canvas.player.scrollOffset) * scale;
                headX2 = headX1 + 13;
                headX3 = headX2;
                headX4 = headX1;
                headY1 = 204 - height * scale;
                headY2 = headY1;
                headY3 = headY1 + 25;
                headY4 = headY3;
                break;
            }
            case 3: {
                armBoxX[0] = (sweepX - canvas.player.scrollOffset) * scale;
                armBoxX[1] = armBoxX[0] + 62;
                armBoxX[2] = armBoxX[1];
                armBoxX[3] = armBoxX[0];
                armBoxY[0] = 204 - 40 - (rowY - canvas.player.yOffset) * scale;
                armBoxY[1] = armBoxY[0];
                armBoxY[2] = armBoxY[0] + 32;
                armBoxY[3] = armBoxY[2];
                
                headX1 = (sweepX - canvas.player.scrollOffset) * scale + 19 + (0);
                headX2 = headX1 + 4;
                headX3 = headX2;
                headX4 = headX1;
                headY1 = 204 - 33 - (rowY - canvas.player.yOffset) * scale + (0);
                headY2 = headY1;
                headY3 = headY2 + 7;
                headY4 = headY3;
                // Explosion points: the head corner plus four points 15 pixels away diagonally,
                // one per hits counter.
                hitBoxes[0][0] = headX1;
                hitBoxes[1][0] = headY1;
                hitBoxes[0][1] = headX1 + 15;
                hitBoxes[1][1] = headY1 - 15;
                hitBoxes[0][2] = headX1 + 15;
                hitBoxes[1][2] = headY1 + 15;
                hitBoxes[0][3] = headX1 - 15;
                hitBoxes[1][3] = headY1 + 15;
                hitBoxes[0][4] = headX1 - 15;
                hitBoxes[1][4] = headY1 - 15;
                break;
            }
            case 4: {
                // Adding screenWidth - 128 pins the stage 4 layout to the right edge, so on a
                // 128-pixel-wide screen the shift is 0. The cannon box also follows the dash
                // offsets shiftX and shiftY, four pixels per step.
                cannonBoxX[0] = (cellX - canvas.player.scrollOffset) * cellWidth + 50 + shiftX * 4 + canvas.screenWidth - 128;
                cannonBoxX[1] = cannonBoxX[0] + 28;
                cannonBoxX[2] = cannonBoxX[1];
                cannonBoxX[3] = cannonBoxX[0];
                cannonBoxY[0] = 204 - (cellY - canvas.player.yOffset) * cellHeight + 89 + shiftY * 4;
                cannonBoxY[1] = cannonBoxY[0];
                cannonBoxY[2] = cannonBoxY[0] + 13;
                cannonBoxY[3] = cannonBoxY[2];
                bodyBoxX[0] = (cellX - canvas.player.scrollOffset) * cellWidth + 20 + 4 + canvas.screenWidth - 128;
                bodyBoxX[1] = bodyBoxX[0] + 20;
                bodyBoxX[2] = bodyBoxX[1];
                bodyBoxX[3] = bodyBoxX[0];
                // The body and head boxes move down 4 pixels per climbStep, matching the lowered
                // body drawn in a missile phase.
                bodyBoxY[0] = 204 - (cellY - canvas.player.yOffset) * cellHeight + 35 + climbStep * 4 + 19 - 10;
                bodyBoxY[1] = bodyBoxY[0];
                bodyBoxY[2] = bodyBoxY[1] + 23;
                bodyBoxY[3] = bodyBoxY[2];
                coreBoxX[0] = (cellX - canvas.player.scrollOffset) * cellWidth + 20 + 4 + 23 + canvas.screenWidth - 128;
                coreBoxX[1] = coreBoxX[0] + 15;
                coreBoxX[2] = coreBoxX[1];
                coreBoxX[3] = coreBoxX[0];
                coreBoxY[0] = 204 - (cellY - canvas.player.yOffset) * cellHeight + 35 + climbStep * 4;
                coreBoxY[1] = coreBoxY[0];
                coreBoxY[2] = coreBoxY[0] + 22;
                coreBoxY[3] = coreBoxY[2];
                headX1 = (cellX - canvas.player.scrollOffset) * cellWidth + 20 + 4 + 21 + canvas.screenWidth - 128;
                headX2 = headX1 + 4;
                headX3 = headX2;
                headX4 = headX1;
                headY1 = 204 - (cellY - canvas.player.yOffset) * cellHeight + 35 + climbStep * 4 + 4;
                headY2 = headY1;
                headY3 = headY2 + 7;
                headY4 = headY3;
                armBoxX[0] = (cellX - canvas.player.scrollOffset) * cellWidth+ 0 + 4 + canvas.screenWidth - 128;
                armBoxX[1] = armBoxX[0] + 60;
                armBoxX[2] = armBoxX[1];
                armBoxX[3] = armBoxX[0];
                armBoxY[0] = 204 - (cellY - canvas.player.yOffset) * cellHeight - 3;
                armBoxY[1] = armBoxY[0];
                armBoxY[2] = armBoxY[0] + 46;
                armBoxY[3] = armBoxY[2];
                // Same five-point pattern as stage 3, but the upper points sit 25 and 35 pixels
                // above the head.
                hitBoxes[0][0] = headX1;
                hitBoxes[1][0] = headY1;
                hitBoxes[0][1] = headX1 + 15;
                hitBoxes[1][1] = headY1 - 25;
                hitBoxes[0][2] = headX1 + 15;
                hitBoxes[1][2] = headY1 + 15;
                hitBoxes[0][3] = headX1 - 15;
                hitBoxes[1][3] = headY1 + 15;
                hitBoxes[0][4] = headX1 - 15;
                hitBoxes[1][4] = headY1 - 35;
                break;
            }
        }
    }
    private void skipFrame(){
    }
    /**
     * Advances boss movement by one step for the active stage. Stage 1 swings up and down, stage 2
     * dodges around the player, stage 3 sweeps across and back, and stage 4 chooses and times its
     * attacks.
     */
    public void update() {
        switch (canvas.stage) {
            case 1: {
                if (health > 0) {
                    // While alive and not attacking, lift swings between 10 and 21 and each
                    // reversal bumps cycles. Example from the start at 25: it falls to 10 (cycles
                    // 1), rises to 21 (2), and falls to 10 again (3), where the lift-12 attack
                    // waits.
                    if (!hitting) {
                        if (rising) {
                            lift++;
                            if (lift > 20) {
                                rising = false;
                                cycles++;
                            }
                        } else {
                            lift--;
                            if (lift < 11) {
                                rising = true;
                                cycles++;
                            }
                        }
                    }
                    break;
                }
                // After death, and once draw has set finished, the boss sinks one step per call
                // until lift reaches -10.
                if (lift > -10 && finished) {
                    lift--;
                }
                break;
            }
            case 2: {
                // The player is within 8 cells, is in action 0, and no dodge is latched yet.
                if (position >= canvas.player.gridX - 8 && position <= canvas.player.gridX + 8 && canvas.player.action == 0 && !locked) {
                    if (position == 0) {
                        direction = 3;
                        level = 3;
                        moving = true;
                    } else if (position == 55) {
                        direction = 2;
                        level = 2;
                        moving = true;
                    }
                    // 70% of the time the boss moves away from the player's side: left when at or
                    // left of the player's cell, right otherwise. The other 30% is an even random
                    // choice between left and right.
                    int roll = Math.abs(rng.nextInt() % 100);
                    if (roll >= 0 && roll < 70) {
                        if (position >= canvas.player.gridX - 8 && position <= canvas.player.gridX) {
                            moving = true;
                            direction = 2;
                            level = 2;
                        } else if (position >= canvas.player.gridX && position <= canvas.player.gridX + 8) {
                            moving = true;
                            direction = 3;
                            level = 3;
                        }
                    } else {
                        roll = Math.abs(rng.nextInt() % 100);
                        if (roll >= 0 && roll < 50) {
                            moving = true;
                            direction = 2;
                            level = 2;
                        } else {
                            moving = true;
                            direction = 3;
                            level = 3;
                        }
                    }
                    locked = true;
                } else if (position < canvas.player.gridX - 8 || position > canvas.player.gridX + 8 || position == 0 || position == 55) {
                    locked = false;
                    arrived = true;
                }
                // In range with no live shot, the boss stops and asks animate to fire; animate
                // sets moving again once the shot spawns.
                if (position >= canvas.player.gridX - 8 && position <= canvas.player.gridX + 8 && bullets[3][0] <= 0) {
                    moving = false;
                    pendingShot = true;
                }
                // Each heading moves one cell per call and picks a new random heading at its
                // limit. The diagonal cases re-pick as soon as either limit is met. Example for
                // code 4 from position 3, height 32: (2,33), then (1,34), and height 34 triggers
                // the re-pick.
                if (moving) {
                    switch (direction) {
                        case 0: {
                            if (height < 34) {
                                height++;
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = direction;
                            break;
                        }
                        case 1: {
                            if (height > 25) {
                                height--;
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = 1;
                            break;
                        }
                        case 2: {
                            if (position > 0) {
                                position--;
                            }
                            if (arrived && position == 0) {
                                direction = pickUniqueRoll();
                                level = direction;
                            }
                            break;
                        }
                        case 3: {
                            if (position < 55) {
                                position++;
                            }
                            if (arrived && position == 55) {
                                direction = pickUniqueRoll();
                                level = direction;
                            }
                            break;
                        }
                        case 4: {
                            if (position > 0) {
                                position--;
                            }
                            if (height < 34) {
                                height++;
                            }
                            if (position != 0 && height != 34) {
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = direction;
                            break;
                        }
                        case 5: {
                            if (position > 0) {
                                position--;
                            }
                            if (height > 25) {
                                height--;
                            }
                            if (position != 0 && height != 25) {
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = direction;
                            break;
                        }
                        case 6: {
                            if (position < 55) {
                                position++;
                            }
                            if (height < 34) {
                                height++;
                            }
                            if (position != 55 && height != 34) {
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = direction;
                            break;
                        }
                        case 7: {
                            if (position < 55) {
                                position++;
                            }
                            if (height > 25) {
                                height--;
                            }
                            if (position != 55 && height != 25) {
                                break;
                            }
                            direction = pickUniqueRoll();
                            level = direction;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 3: {
                // Before the sweep completes, the boss halts to fire while sweepX is 339,
                // waveIndex is under 35 and it is still on its outward leg. Once the shot's screen
                // x drops below 0, the shot is cleared and movement resumes.
                if (!curveDone) {
                    if (sweepX == 339 && waveIndex < 35 && returning && !firstActive) {
                        firstActive = true;
                        moving = false;
                    } else if (bullets[0][0] - canvas.player.scrollOffset * 4 < 0) {
                        activeSlots = 0;
                        bullets[3][0] = 0;
                        firstActive = false;
                        moving = true;
                        stepTick = 1;
                    }
                }
                // Steps only on every second call. On the outward leg sweepX falls by 1, or by 2
                // per step within 12 cells of the scroll position, until it reaches scroll - 16.
                // That sets sunk, and the boss walks back right until it passes scroll - 10 and
                // parks with curveDone set.
                if (moving) {
                    stepTick++;
                    if (stepTick == 2) {
                        stepTick = 0;
                        if (returning) {
                            if (sweepX > -16 + canvas.player.scrollOffset && sweepX < 12 + canvas.player.scrollOffset) {
                                for (int k = 0; k < 2; k++) {
                                    sweepX--;
                                    if (sweepX == -16 + canvas.player.scrollOffset) {
                                        sunk = true;
                                        returning = false;
                                        break;
                                    }
                                }
                            }
                            if (sweepX >= 12 + canvas.player.scrollOffset) {
                                sweepX--;
                            }
                        } else if (sunk) {
                            if (sweepX < -10 + canvas.player.scrollOffset) {
                                sweepX++;
                            } else if (sweepX == -10 + canvas.player.scrollOffset) {
                                sweepX++;
                                moving = false;
                                curveDone = true;
                            } else if (sweepX < 35 + canvas.player.scrollOffset) {
                                sweepX++;
                                if (sweepX == 35 + canvas.player.scrollOffset) {
                                    sunk = false;
                                    returning = true;
                                }
                            }
                        }
                        
                    }
                }
                // Tread animation runs only while moving and resets to frame 0 when the boss
                // stops.
                if (moving) {
                    animFrame++;
                    if (animFrame == 10) {
                        animFrame = 0;
                    }
                    break;
                }
                animFrame = 0;
                break;
            }
            case 4: {
            	// Eleven warm-up calls, after which the first attack is always a right dash
            	// (pattern 1).
            	if (phase < 10) {
            		phase++;
            	} else if (phase == 10) {
            		phase++;
                    busy = true;
                    dashing = true;
                    dashRight = true;
                    shiftY = -6;
                    phaseType = 1;
                }
                // The loop body runs at most once per call: each branch either sets a flag that
                // ends the loop condition and continues, or reaches the break. Every tenth idle
                // call it splits four ways: 25% missile phase, 25% left dash, 25% right dash and
                // 25% restock volley. Once the cannon is destroyed, the left dash becomes a
                // missile phase and the right dash a volley.
                while (!inPhase && !busy && !restock && phase == 11) {
                    aiTick++;
                    if (aiTick == 10) {
                        aiTick = 0;
                        roll = Math.abs(rng.nextInt());
                        roll = roll % 100;
                        if (roll >= 0 && roll < 25) {
                            // Zeroing activeSlots and spawnWait lets animate count the new phase's
                            // three missiles from the start.
                            activeSlots = 0;
                            spawnWait = 0;
                            inPhase = true;
                            engaged = true;
                            continue;
                        }
                        if (roll >= 25 && roll < 50) {
                            if (cannonHealth > 0) {
                                busy = true;
                                dashing = true;
                                dashLeft = true;
                                shiftY = 0;
                                phaseType = 0;
                                continue;
                            }
                            activeSlots = 0;
                            spawnWait = 0;
                            inPhase = true;
                            engaged = true;
                            continue;
                        }
                        if (roll >= 50 && roll < 75) {
                            if (cannonHealth > 0) {
                                busy = true;
                                dashing = true;
                                dashRight = true;
                                shiftY = -6;
                                phaseType = 1;
                                continue;
                            }
                            activeSlots = 0;
                            spawnWait = 0;
                            restock = true;
                            // Clearing the slot-used row frees all three slots, so animate can
                            // refill them.
                            for (int m = 0; m < 3; m++) {
                                bullets[4][m] = 0;
                            }
                            continue;
                        } else if (roll >= 75 && roll < 100) {
                            activeSlots = 0;
                            spawnWait = 0;
                            restock = true;
                            for (int m = 0; m < 3; m++) {
                                bullets[4][m] = 0;
                            }
                        }
                    }
                    break;
                }
                // Both the body climb and the cannon dash advance on every third call, so a full
                // 40-step dash and return takes 240 calls.
                if (inPhase) {
                    phaseTick++;
                    if (phaseTick == 3) {
                        phaseTick = 0;
                        tickFlags();
                    }
                }
                if (busy) {
                    cycleTick++;
                    if (cycleTick == 3) {
                        cycleTick = 0;
                        advanceAnimation();
                    }
                }
                break;
            }
        }
    }

    /**
     * Runs a missile phase. The body lowers one step per call until climbStep reaches 5, then
     * waits until three missiles have spawned and none is still live. It then climbs back to 0 and
     * clears inPhase so update can choose again.
     */
    private void tickFlags() {
        if (engaged) {
            if (climbStep < 5) {
                climbStep++;
            } else if (climbStep == 5 && activeSlots == 3 && bullets[3][0] + bullets[3][1] + bullets[3][2] == 0) {
                engaged = false;
                disengaging = true;
            }
        }
        if (disengaging) {
            if (climbStep > 0) {
                climbStep--;
            } else if (climbStep == 0) {
                disengaging = false;
                inPhase = false;
            }
        }
    }

    /**
     * Runs the cannon dash. In pattern 1 (started with dashing, dashRight and shiftY -6), shiftX
     * falls one per call to -40 while shiftY rises one per two calls back to 0. settling then
     * returns shiftX to 0 and clears busy. In pattern 0, shiftX goes to -40 while shiftY drops to
     * -4, then settles the same way. The end checks run before the moves, so each stop is detected
     * one call after the limit is reached.
     */
    private void advanceAnimation() {
        frameCount++;
        switch (phaseType) {
            case 0: {
                if (dashing && dashLeft) {
                    if (shiftX == -40) {
                        dashing = false;
                        dashLeft = false;
                        settling = true;
                    }
                    break;
                }
                if (dashRight) {
                    if (shiftY == 0) {
                        dashRight = false;
                        settling = true;
                    }
                    break;
                }
                if (settling && shiftX == 0) {
                    settling = false;
                    busy = false;
                    break;
                }
                break;
            }
            case 1: {
                if (dashLeft) {
                    if (shiftY == -4) {
                        dashLeft = false;
                        dashing = true;
                    }
                    break;
                }
                if (dashing && dashRight) {
                    if (shiftX == -40) {
                        dashRight = false;
                        dashing = false;
                        settling = true;
                    }
                    break;
                }
                if (dashRight) {
                    if (shiftY == 0) {
                        dashRight = false;
                        settling = true;
                    }
                    break;
                }
                if (settling && shiftX == 0) {
                    settling = false;
                    busy = false;
                    break;
                }
                break;
            }
        }
        if (dashing && shiftX > -40) {
            shiftX--;
        }
        if (settling && shiftX < 0) {
            shiftX++;
        }
        if (frameCount == 2) {
            frameCount = 0;
            if (dashLeft && shiftY > -4) {
                shiftY--;
            }
            if (dashRight && shiftY < 0) {
                shiftY++;
            }
        }
    }

    // Picks a direction 0-7 that is not among the recent picks and records it.
    private int pickUniqueRoll() {
        int num = 0;
        Math.abs(rng.nextInt() % 8);
        boolean collision = false;
        // With eight codes and at most five remembered, at least three codes are free, so the
        // redraw loop ends. collision reflects only the matching entry or, with no match, the last
        // non-empty entry checked.
        do {
            num = Math.abs(rng.nextInt() % 8);
            for (int i = 0; i < 5; i++) {
                if (recentRolls[i] >= 0) {
                    if (recentRolls[i] == num) {
                        collision = true;
                        break;
                    }
                    collision = false;
                }
            }
        } while (collision);
        // Shifts the history down one slot, dropping the oldest pick, so index 0 always holds the
        // newest.
        for (int j = 4; j >= 1; j--) {
            recentRolls[j] = recentRolls[j - 1];
        }
        recentRolls[0] = num;
        return num;
    }

    /**
     * Paints the boss for the active stage, and only while canvas.bossActive. layoutSprites runs
     * first so hit boxes and explosion anchors match this frame. Each part is drawn by clipping to
     * its rectangle and drawing the whole sprite sheet shifted so the wanted region falls inside
     * the clip. Flash state is consumed here, and death explosions set finished when they
     * complete.
     */
    public void draw(Graphics g) {
        if (canvas.bossActive) {
            // While dying, the play area (204 pixels tall) is filled red (0xFF0000) on odd blink
            // frames, which strobes it.
            if (dead && !finished && blinkFrames % 2 == 1) {
                g.setClip(0, 0, canvas.screenWidth, 204);
                g.setColor(16711680);
                g.fillRect(0, 0, canvas.screenWidth, 204);
            }
            layoutSprites();
            switch (canvas.stage) {
                case 1: {
                    // Sheet-window example: the clip is 51 by 19 at the part's position and the
                    // sheet is drawn 28 left and 41 up, so the sheet area from (28,41) to (79,60)
                    // shows.
                    g.setClip(column * scale - 13 + baseX, 128 - lift * scale + baseY, 51, 19);
                    g.drawImage(canvas.stageBg[0], column * scale - 13 + baseX - 28, 128 - lift * scale + baseY - 41, 4 | 0x10);
                    g.setClip(column * scale - 10 + 13 + baseX, 128 - lift * scale + 27 + baseY, 12, 33);
                    g.drawImage(canvas.stageBg[0], column * scale - 10 + 13 + baseX - 16, 128 - lift * scale + 27 + baseY - 42, 4 | 0x10);
                    g.setClip(column * scale - 26 + 13 + baseX, 128 - lift * scale + 69 + baseY, 51, 19);
                    g.drawImage(canvas.stageBg[0], column * scale - 26 + 13 + baseX - 0, 128 - lift * scale + 69 + baseY - 95, 4 | 0x10);
                    // The hit flash swaps the head image by taking the sheet 74 pixels left
                    // instead of 64, then clears flashing so the flash lasts one draw.
                    if (!flashing) {
                        g.setClip(column * scale - 20 + 13 + baseX, 128 - lift * scale + 31 + baseY, 10, 25);
                        g.drawImage(canvas.stageBg[0], column * scale - 20 + 13 + baseX - 64, 128 - lift * scale + 31 + baseY - 12, 4 | 0x10);
                    } else {
                        g.setClip(column * scale - 20 + 13 + baseX, 128 - lift * scale + 31 + baseY, 10, 25);
                        g.drawImage(canvas.stageBg[0], column * scale - 20 + 13 + baseX - 74, 128 - lift * scale + 31 + baseY - 12, 4 | 0x10);
                        flashing = false;
                    }
                    if (shielded) {
                        g.setClip(column * scale - 34 + 13 + baseX, 128 - lift * scale + 10 + baseY, 8, 69);
                        g.drawImage(canvas.stageBg[0], column * scale - 34 + 13 + baseX - 88, 128 - lift * scale + 10 + baseY - 7, 4 | 0x10);
                    } else if (blinks <= 6) {
                        if (blinks % 3 != 0) {
                            g.setClip(column * scale - 34 + 13 + baseX, 128 - lift * scale + 10 + baseY, 8, 69);
                            g.drawImage(canvas.stageBg[0], column * scale - 34 + 13 + baseX - 88, 128 - lift * scale + 10 + baseY - 7, 4 | 0x10);
                        }
                        blinks++;
                    }
                    if (dead) {
                        // Explosions are anchored at the head; finished is set as soon as any
                        // counter reaches 64 or more.
                        for (int n = 0; n < hits.length; n++) {
                            hits[n] = canvas.drawExplosion(hits[n], headX1, headY1, g);
                            if (hits[n] >= 64) {
                                finished = true;
                            }
                        }
                    }
                    break;
                }
                case 2: {
                    // The sprite frame follows the heading: front view 13 pixels wide for codes 0
                    // and 1, a left-facing frame 18 wide for 2, 4 and 5, and a right-facing frame
                    // 23 wide for 3, 6 and 7.
                    switch (direction) {
                        case 0:
                        case 1: {
                            g.setClip((position - canvas.player.scrollOffset) * scale, 204 - height * scale, 13, 28);
                            g.drawImage(canvas.stageBg[0], (position - canvas.player.scrollOffset) * scale - 41, 204 - height * scale, 4 | 0x10);
                            break;
                        }
                        case 2:
                        case 4:
                        case 5: {
                            g.setClip((position - canvas.player.scrollOffset) * scale, 204 - height * scale, 18, 28);
                            g.drawImage(canvas.stageBg[0], (position - canvas.player.scrollOffset) * scale, 204 - height * scale, 4 | 0x10);
                            break;
                        }
                        case 3:
                        case 6:
                        case 7: {
                            g.setClip((position - canvas.player.scrollOffset) * scale, 204 - height * scale, 23, 28);
                            g.drawImage(canvas.stageBg[0], (position - canvas.player.scrollOffset) * scale - 18, 204 - height * scale, 4 | 0x10);
                            break;
                        }
                    }
                    // A hit on a living boss overlays explosion frames on the head for one draw.
                    if (flashing && !dead) {
                        for (int i = 0; i < 20; i++) {
                            if (i >= 0 && i < 10) {
                                g.setClip(headX1, headY1, 10, 10);
                                g.drawImage(canvas.explosionImage, headX1 - 46, headY1, 4 | 0x10);
                            } else {
                                g.setClip(headX1, headY1, 20, 20);
                                g.drawImage(canvas.explosionImage, headX1 - 26, headY1, 4 | 0x10);
                            }
                        }
                        flashing = false;
                    }
                    if (dead) {
                        for (int n = 0; n < hits.length; n++) {
                            hits[n] = canvas.drawExplosion(hits[n], headX1, headY1, g);
                            if (hits[n] == 64) {
                                finished = true;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    g.setClip((sweepX - canvas.player.scrollOffset) * scale, 204 - 40 - (rowY - canvas.player.yOffset) * scale, 62, 32);
                    g.drawImage(canvas.stageBg[0], (sweepX - canvas.player.scrollOffset) * scale, 204 - 40 - (rowY - canvas.player.yOffset) * scale - 24, 4 | 0x10);
                    if (animFrame >= 0 && animFrame < 5) {
                        g.setClip((sweepX - canvas.player.scrollOffset) * scale + 8, 204 - 8 - (rowY - canvas.player.yOffset) * scale, 53, 8);
                        g.drawImage(canvas.stageBg[0], (sweepX - canvas.player.scrollOffset) * scale + 8, 204 - 8 - (rowY - canvas.player.yOffset) * scale - 56, 4 | 0x10);
                    } else {
                        g.setClip((sweepX - canvas.player.scrollOffset) * scale + 8, 204 - 8 - (rowY - canvas.player.yOffset) * scale, 53, 8);
                        g.drawImage(canvas.stageBg[0], (sweepX - canvas.player.scrollOffset) * scale + 8, 204 - 8 - (rowY - canvas.player.yOffset) * scale - 64, 4 | 0x10);
                    }
                    if (!flashing) {
                        g.setClip((sweepX - canvas.player.scrollOffset) * scale + 19, 204 - 33 - (rowY - canvas.player.yOffset) * scale, 4, 7);
                        g.drawImage(canvas.stageBg[0], (sweepX - canvas.player.scrollOffset) * scale + 19 - 53, 204 - 33 - (rowY - canvas.player.yOffset) * scale - 56, 4 | 0x10);
                    } else {
                        g.setClip((sweepX - canvas.player.scrollOffset) * scale + 19, 204 - 33 - (rowY - canvas.player.yOffset) * scale, 4, 7);
                        g.drawImage(canvas.stageBg[0], (sweepX - canvas.player.scrollOffset) * scale + 19 - 57, 204 - 33 - (rowY - canvas.player.yOffset) * scale - 56, 4 | 0x10);
                        flashing = false;
                    }
                    // One explosion per hitBoxes point; finished waits for the last counter to
                    // reach 64.
                    if (dead) {
                        for (int n = 0; n < hits.length; n++) {
                            hits[n] = canvas.drawExplosion(hits[n], hitBoxes[0][n], hitBoxes[1][n], g);
                            if (hits[n] == 64 && n == hits.length - 1) {
                                finished = true;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 4: {
                    g.setClip(0, 0, canvas.screenWidth, 204);
                    // The second sheet (stageBg[1]) is drawn unclipped across the play area behind
                    // the boss parts.
                    g.drawImage(canvas.stageBg[1], (cellX - canvas.player.scrollOffset) * cellWidth + 4 + canvas.screenWidth - 128 + 15, 204 - (cellY - canvas.player.yOffset) * cellHeight - 3 - 20, 4 | 0x10);
                    g.setClip( (cellX - canvas.player.scrollOffset) * cellWidth + 46 + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 2 + climbStep * 4, 14, 33);
                    g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 46 + 4 + (canvas.screenWidth - 128) - 60, 204 - (cellY - canvas.player.yOffset) * cellHeight + 2 + climbStep * 4, 4 | 0x10);
                    g.setClip((cellX - canvas.player.scrollOffset) * cellWidth + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight - 3, 60, 46);
                    g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight - 3, 4 | 0x10);
                    // Hit flash: the damage overlay is drawn when frameTick % 3 is below 2, and
                    // frameTick wraps to 0 after passing 10.
                    if (flashing) {
                        frameTick++;
                        if (frameTick % 3 < 2) {
                            g.setClip((cellX - canvas.player.scrollOffset) * cellWidth + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight - 3, 25, 23);
                            g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 4 + canvas.screenWidth - 128 - 39, 204 - (cellY - canvas.player.yOffset) * cellHeight - 3 - 59, 4 | 0x10);
                        }
                        flashing = false;
                        if (frameTick > 10) {
                            frameTick = 0;
                        }
                    }
                    g.setClip((cellX - canvas.player.scrollOffset) * cellWidth + 20 + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 35 + climbStep * 4, 40, 42);
                    g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 20 + 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 35 + climbStep * 4 - 60, 4 | 0x10);
                    // The intact cannon is drawn with seven 50-pixel segments trailing to its
                    // right, all following the dash offsets. Once cannonHealth is 0, two
                    // explosions play at its box, and spawned is set when a counter completes so
                    // the cannon is no longer drawn.
                    if (!spawned) {
                        if (cannonHealth > 0) {
                            g.setClip((cellX - canvas.player.scrollOffset) * cellWidth + 50 + shiftX * 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 89 + shiftY * 4, 28, 14);
                            g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 50 + shiftX * 4 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 89 + shiftY * 4 - 45, 4 | 0x10);
                            for (int j = 6; j >= 0; j--) {
                                g.setClip((cellX - canvas.player.scrollOffset) * cellWidth + 50 + shiftX * 4 + 28 + j * 50 + canvas.screenWidth - 128, 204 - (cellY - canvas.player.yOffset) * cellHeight + 89 + shiftY * 4, 50, 12);
                                g.drawImage(canvas.stageBg[0], (cellX - canvas.player.scrollOffset) * cellWidth + 50 + shiftX * 4 + 28 + j * 50 + canvas.screenWidth - 128 - 28, 204 - (cellY - canvas.player.yOffset) * cellHeight + 89 + shiftY * 4 - 46, 4 | 0x10);
                            }
                        } else {
                            for (int n = 0; n < hits.length; n++) {
                                hits[n] = canvas.drawExplosion(hits[n], cannonBoxX[0], cannonBoxY[0], g);
                                hits[n] = canvas.drawExplosion(hits[n], cannonBoxX[0] + 13, cannonBoxY[0], g);
                                if (hits[n] == 64) {
                                    spawned = true;
                                    hits[n] = 0;
                                }
                            }
                        }
                    }
                    // Death explosions restart from 0 each time they complete, looping until the
                    // player's gridX reaches 507, which sets finished.
                    if (dead) {
                        for (int n = 0; n < hits.length; n++) {
                            hits[n] = canvas.drawExplosion(hits[n], hitBoxes[0][n], hitBoxes[1][n], g);
                            if (hits[n] == 64) {
                                hits[n] = 0;
                                if (canvas.player.gridX >= 507) {
                                    finished = true;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            drawBlink(g);
        }
    }
    
    /**
     * Draws a yellow ring around the head that shrinks over three calls, then starts again at full
     * size. Example for stage 1 (10 by 25): at 3 the ring is 10x25 at offset (0,0), at 2 it is
     * 6x16 at (1,4), and at 1 it is 3x8 at (3,8). The clip is saved, widened to the play area and
     * restored, so the caller's clip survives.
     */
    private void drawBlink(Graphics g) {
        int[] clip = new int[4];
        if (blinkFrames > 0) {
            if (canvas.stage != 2) {
                clip[0] = g.getClipX();
                clip[1] = g.getClipY();
                clip[2] =g.getClipWidth();
                clip[3] = g.getClipHeight();
                g.setClip(0, 0, canvas.screenWidth, 204);
                g.setColor(16776960);
                
                g.drawArc(headX1 + spriteSizes[(canvas.stage -1)][0] / 2 * (3 - blinkFrames) / 3, headY1 + spriteSizes[(canvas.stage - 1)][1] / 2 * (3 - blinkFrames) / 3, spriteSizes[(canvas.stage - 1)][0] * blinkFrames / 3, spriteSizes[(canvas.stage - 1)][1] * blinkFrames / 3, 0, 360);
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
            }
            // The countdown also runs in stage 2, where no ring is drawn.
            blinkFrames--;
        }
        if(blinkFrames == 0) blinkFrames = 3;
    }


    /**
     * Moves shots whose motion lives here rather than in animate. Stage 3 drives the single wave
     * shot. Stage 4 moves each live shot by its heading code and ends the volley once all three
     * spawned shots are gone.
     */
    public void updateShots() {
        switch (canvas.stage) {
            case 3: {
                // Every second call the stage 3 shot moves 3 pixels left. Its y falls by 3, moving
                // it up, for wave steps 0-11 and rises by 3 for 12-23, giving a zigzag with a
                // 24-step period.
                spawnTick++;
                if (spawnTick == 2) {
                    spawnTick = 0;
                    bullets[0][0] -= 3;
                    if (waveIndex < 12) {
                        bullets[1][0] -= 3;
                    } else {
                        bullets[1][0] += 3;
                    }
                    waveIndex++;
                    if (waveIndex > 23) {
                        waveIndex = 0;
                    }
                }
                break;
            }
            case 4: {
            	for (int i = 0; i < 3; i++) {
            		if (bullets[3][i] == 1) {
            			// Heading codes: 1 moves straight down 4, 2 moves left 4, 5 moves
            			// down-left 2 and 2, and 10 moves left 2 and down 3. Any other code leaves
            			// the shot in place.
            			switch (bullets[2][i]) {
	            			case 1: {
	            				bullets[1][i] += 4;
	            				break;
	            			}
	            			case 2: {
	            				bullets[0][i] -= 4;
	            				break;
	            			}
	            			case 5: {
	            				bullets[0][i] -= 2;
	            				bullets[1][i] += 2;
	            				break;
	            			}
	            			case 10: {
	            				bullets[0][i] -= 2;
	            				bullets[1][i] += 3;
	            				break;
	            			}
	            			default:
	            				break;
            			}
            			// A shot dies when its screen x (world x minus scrollOffset * 4) goes
            			// below 0 or its y passes the 204-pixel play area.
            			if (bullets[0][i] - canvas.player.scrollOffset * 4 < 0 || bullets[1][i] - canvas.player.yOffset * 4 > 204) {
            				bullets[3][i] = 0;
            			}
            		}
                }
            	// After three spawns with none still live, all slots are freed and a restock
            	// volley ends, letting update choose the next attack.
            	if (activeSlots == 3 && bullets[3][0] + bullets[3][1] + bullets[3][2] == 0) {
            		bullets[4][2] = bullets[4][1] = bullets[4][0] = 0;
            		if (restock) {
            			restock = false;
            		}
            	}
            }
        }
    }

    /**
     * Refreshes the shot boxes and then draws the live shots clipped to the play area. Stage 1
     * shot x is drawn as stored, while the other stages store world x and subtract scrollOffset *
     * 4. In stage 4 the image depends on the mode: bullet images during a restock volley and
     * missile images during a missile phase.
     */
    public void drawShots(Graphics g) {
        updateScreenCoords();
        g.setClip(0, 0, canvas.screenWidth, 204);
        switch (canvas.stage) {
            case 1: {
                for (int i = 0; i < 3; i++) {
                    if (bullets[3][i] == 1) {
                        g.drawImage(canvas.bossBullets, bullets[0][i], bullets[1][i], 4 | 0x10);
                    }
                }
                break;
            }
            case 2: {
                if (bullets[3][0] == 1) {
                    g.drawImage(canvas.bossBullets, bullets[0][0] - canvas.player.scrollOffset * 4, bullets[1][0], 4 | 0x10);
                    break;
                }
                break;
            }
            case 3: {
                if (activeSlots > 0) {
                    g.drawImage(canvas.bossBullets, bullets[0][0] - canvas.player.scrollOffset * 4, bullets[1][0], 4 | 0x10);
                    break;
                }
                break;
            }
            case 4: {
            	for (int i = 0; i < 3; i++) {
                    if (bullets[3][i] == 1) {
                    	if (restock) {
                    		g.drawImage(canvas.bossBullets, bullets[0][i] - canvas.player.scrollOffset * 4, bullets[1][i], 4 | 0x10);
                    	}
                    	if (inPhase) {
                    		g.drawImage(canvas.missileImages[2], bullets[0][i] - canvas.player.scrollOffset * 4, bullets[1][i], 4 | 0x10);
                    	}
                    }
                }
            	break;
            }
        }
    }

   
    /**
     * Draws the stage 1 laser while an attack is on, for whichever beam attack is running.
     * Segments are 24 pixels wide, anchored by their top-right corner and laid leftwards from the
     * emitter at column * 6 - 5 + baseX. While growing, beamLength segments are drawn from the
     * emitter. Once that beam's full flag is set, each call removes a segment from the emitter
     * end, so the remaining beam trails away. The bounds are stored in startX..endX and
     * startY..endY.
     */
    public void drawBeam(Graphics g) {
        g.setClip(0, 0, canvas.screenWidth, 204);
        if (hitting) {
            if (secondComplete && secondActive && rising) {
                if (beamLength <= canvas.screenWidth / 24 && firstFull) {
                    beamLength--;
                    // Retract example with a 240-pixel screen (10 segments): at beamLength 9 the
                    // loop draws segments 1..9, leaving the gap next to the emitter.
                    for (int i = canvas.screenWidth / 24 - beamLength; i < canvas.screenWidth / 24; i++) {
                        g.drawImage(canvas.laserImage, column * 6 - 5 - i * 24 + baseX, 128 - lift * 6 + 34 + baseY, 8 | 0x10);
                    }
                    startX = column * 6 - 5 - (canvas.screenWidth / 24 - beamLength) * 24 + baseX;
                    endX = startX - (beamLength + 1) * 24;
                    drawStartX = startX;
                    drawEndX = endX;
                    startY = 128 - lift * 6 + 34 + baseY;
                    drawStartY = startY;
                    endY = startY + 19;
                    drawEndY = endY;
                } else {
                    for (int j = 0; j < beamLength; j++) {
                        g.drawImage(canvas.laserImage, column * 6 - 5 - j * 24 + baseX, 128 - lift * 6 + 34 + baseY, 8 | 0x10);
                    }
                    startX = column * 6 - 5 - 0 * 24 + baseX;
                    endX = startX - beamLength * 24;
                    drawStartX = startX;
                    drawEndX = endX;
                    startY = 128 - lift * 6 + 34 + baseY;
                    drawStartY = startY;
                    endY = startY + 19;
                    drawEndY = endY;
                }
                // This branch records full length in firstFull, which is the flag its own retract
                // test reads.
                if (beamLength == canvas.screenWidth / 24) {
                    firstFull = true;
                }
            } else if (firstComplete && firstActive && !rising) {
                if (beamLength <= canvas.screenWidth / 24 && secondFull) {
                    beamLength--;
                    for (int i = canvas.screenWidth / 24 - beamLength; i < canvas.screenWidth / 24; i++) {
                        g.drawImage(canvas.laserImage, column * 6 - 5 - i * 24 + baseX, 128 - lift * 6 + 34 + baseY, 8 | 0x10);
                    }
                    startX = column * 6 - 5 - (canvas.screenWidth / 24 - beamLength) * 24 + baseX;
                    endX = startX - (beamLength + 1) * 24;
                    drawStartX = startX;
                    drawEndX = endX;
                    startY = 128 - lift * 6 + 34 + baseY;
                    drawStartY = startY;
                    endY = startY + 19;
                    drawEndY = endY;
                } else {
                    for (int j = 0; j < beamLength; j++) {
                        g.drawImage(canvas.laserImage, column * 6 - 5 - j * 24 + baseX, 128 - lift * 6 + 34 + baseY, 8 | 0x10);
                    }
                    startX = column * 6 - 5 - 0 * 24 + baseX;
                    endX = startX - beamLength * 24;
                    drawStartX = startX;
                    drawEndX = endX;
                    startY = 128 - lift * 6 + 34 + baseY;
                    drawStartY = startY;
                    endY = startY + 19;
                    drawEndY = endY;
                }
                if (beamLength == canvas.screenWidth / 24) {
                    secondFull = true;
                }
            }
        }
    }

    
    /**
     * Gives each live shot an 8 by 8 box in screen space, converting world x by subtracting
     * scrollOffset * 4. Dead shots keep their last box.
     */
    private void updateScreenCoords() {
        for (int i = 0; i < 3; i++) {
            if (bullets[3][i] == 1) {
                bulletBoxX[0][i] = bullets[0][i] - canvas.player.scrollOffset * 4;
                bulletBoxX[1][i] = bulletBoxX[0][i] + 8;
                bulletBoxX[2][i] = bulletBoxX[1][i];
                bulletBoxX[3][i] = bulletBoxX[0][i];
                bulletBoxY[0][i] = bullets[1][i];
                bulletBoxY[1][i] = bulletBoxY[0][i];
                bulletBoxY[2][i] = bulletBoxY[0][i] + 8;
                bulletBoxY[3][i] = bulletBoxY[2][i];
            }
        }
    }

    
    /**
     * Spawns and steers shots for the active stage, then refreshes the shot boxes. Stage 1 fires a
     * shot or grows the laser during its attack windows. Stage 2 fires when update asks. Stage 3
     * starts the wave shot once update halts the boss. Stage 4 fills restock volleys and missile
     * phases.
     */
    public void animate() {
        switch (canvas.stage) {
            case 1: {
                // The lift-19 attack, falling, at six reversals. Odd visits fire one shot, because
                // firstActive is set on entry. Even visits find firstActive already set, set
                // firstComplete and grow the laser instead. The visit lasts 25 calls.
                if (lift == 19 && cycles == 6 && !rising) {
                    pulse++;
                    if (!hitting) {
                        hitting = true;
                        shielded = false;
                        if (!firstActive) {
                            firstActive = true;
                            spawnTick = 0;
                            firstAbort = false;
                            activeSlots = 0;
                        } else if (!firstComplete) {
                            firstComplete = true;
                        }
                    }
                    if (hitting) {
                        if (firstActive && !firstComplete) {
                            spawnTick++;
                            int i = 0;
                            // Only slot 0 is used. The first call spawns the shot at x 142, in the
                            // player's row or the row below, 7 pixels per row. Later calls set
                            // firstAbort so no more spawn, and move the shot 7 pixels left until x
                            // drops below 0.
                            while (i < 1) {
                                if (!firstAbort) {
                                    spawnTick = 0;
                                    if (bullets[3][i] == 0 && activeSlots < 3) {
                                        activeSlots++;
                                        bullets[3][i] = 1;
                                        bullets[0][i] = 142;
                                        bullets[1][i] = 128 - (canvas.player.gridY + Math.abs(rng.nextInt()) % 2) * 7 - 2 + baseY;
                                        break;
                                    }
                                    if (activeSlots == 1) {
                                        firstAbort = true;
                                    }
                                }
                                if (bullets[3][i] == 1) {
                                    bullets[0][i] -= 7;
                                    if (bullets[0][i] < 0) {
                                        bullets[3][i] = 0;
                                    }
                                }
                                i++;
                            }
                        } else if (firstComplete && firstActive) {
                            activeSlots = 0;
                            if (beamLength < canvas.screenWidth / 24) {
                                beamLength++;
                            }
                        }
                    }
                    // After 25 calls the attack ends: the shield returns and starts blinking
                    // again, the beam resets and the reversal count restarts. Only after a beam
                    // visit are the first* flags cleared, so the next visit fires a shot again.
                    if (pulse == 25) {
                        pulse = 0;
                        hitting = false;
                        shielded = true;
                        blinks = 0;
                        beamLength = 0;
                        cycles = 0;
                        if (firstComplete && firstActive) {
                            firstComplete = false;
                            firstActive = false;
                            secondFull = false;
                            firstAbort = false;
                            activeSlots = 0;
                            spawnTick = 0;
                        }
                    }
                    break;
                }
                // The lift-12 attack, rising, at three reversals; it alternates between a shot and
                // a laser like the lift-19 attack but leaves cycles untouched.
                if (lift == 12 && cycles == 3 && rising) {
                    pulse++;
                    if (!hitting) {
                        hitting = true;
                        shielded = false;
                        if (!secondActive) {
                            secondActive = true;
                            spawnTick = 0;
                            secondAbort = false;
                            activeSlots = 0;
                        } else if (!secondComplete) {
                            secondComplete = true;
                        }
                    }
                    if (hitting) {
                        if (secondActive && !secondComplete) {
                            spawnTick++;
                            int i = 0;
                            while (i < 1) {
                                if (!secondAbort) {
                                    spawnTick = 0;
                                    if (bullets[3][i] == 0 && activeSlots < 3) {
                                        activeSlots++;
                                        bullets[3][i] = 1;
                                        bullets[0][i] = 142;
                                        bullets[1][i] = 128 - (canvas.player.gridY + Math.abs(rng.nextInt()) % 2) * 7 - 2 + baseY;
                                        break;
                                    }
                                    if (activeSlots == 1) {
                                        secondAbort = true;
                                    }
                                }
                                if (bullets[3][i] == 1) {
                                    bullets[0][i] -= 7;
                                    if (bullets[0][i] < 0) {
                                        bullets[3][i] = 0;
                                    }
                                }
                                i++;
                            }
                        } else if (secondComplete && secondActive) {
                            activeSlots = 0;
                            if (beamLength < canvas.screenWidth / 24) {
                                beamLength++;
                            }
                        }
                    }
                    if (pulse == 25) {
                        pulse = 0;
                        hitting = false;
                        shielded = true;
                        blinks = 0;
                        beamLength = 0;
                        if (secondComplete && secondActive) {
                            secondComplete = false;
                            secondActive = false;
                            firstFull = false;
                            secondAbort = false;
                            activeSlots = 0;
                            spawnTick = 0;
                        }
                    }
                }
                break;
            }
            case 2:
            {
                // Fires from the boss's mouth (23 pixels below its top), carrying the current
                // heading so the shot keeps its direction even after the boss turns. moving is
                // restored for update.
                if (pendingShot && bullets[3][0] == 0 && !dead) {
                    bullets[0][0] = position * scale;
                    bullets[1][0] = 204 - height * scale + 23;
                    bullets[2][0] = direction;
                    bullets[3][0] = 1;
                    pendingShot = false;
                    moving = true;
                    break;
                }
                if(bullets[3][0] == 1)
                {
                	// Heading codes 0 and 1 drop the shot 3 pixels per call, 2/4/5 send it
                	// down-left and 3/6/7 down-right, 2 pixels on each axis. It dies once y leaves
                	// -4..canvas height.
                	switch (bullets[2][0]) {
                	case 0:
                	case 1: {
                        bullets[1][0] += 3;
                        break;
                    }
                	case 2:
                	case 4:
                	case 5: {
                        bullets[0][0] -= 2;
                        bullets[1][0] += 2;
                        break;
                    }
                	case 3:
                	case 6:
                	case 7: {
                        bullets[0][0] += 2;
                        bullets[1][0] += 2;
                        break;
                    }
                    }
                    if (bullets[1][0] < -4 || bullets[1][0] > canvas.getHeight()){
                        activeSlots = 0;
                        bullets[3][0] = 0;
                    }
                }
                break;
            }
            case 3: {
                // Once update has halted the boss (firstActive), a single shot starts 123 pixels
                // into the screen at y 150, stored in world x by adding scrollOffset * 4, with the
                // wave counter restarted.
                if (firstActive && activeSlots < 1) {
                    activeSlots++;
                    bullets[3][0] = 1;
                    waveIndex = 0;
                    bullets[0][0] = 123 + canvas.player.scrollOffset * 4;
                    bullets[1][0] = 204 - 54;
                    break;
                }
                break;
            }
            case 4: {
            	if (activeSlots < 3) {
                    // Restock: every sixth call the lowest free slot gets a shot at the cannon
                    // muzzle, and the heading is chosen in order. It is 1 (down) if the player's x
                    // is right of the shot's screen x - 7 and not beyond the canvas width, and 2
                    // (left) if the player is within 10 pixels vertically. It is 10 if the player
                    // is 17 to 50 pixels left of the shot, and 5 (diagonal) otherwise.
                    if (restock) {
                        spawnWait++;
                        if (spawnWait == 6) {
                            spawnWait = 0;
                            for(int i = 0; i < 3; i++) {
                                if (bullets[4][i] == 0) {
                                    activeSlots++;
                                    bullets[0][i] = cellX * 4 + 17 + canvas.screenWidth - 128;
                                    bullets[1][i] = 204 - cellY * 4 + 23;
                                    bullets[3][i] = 1;
                                    bullets[4][i] = 1;
                                    if (canvas.player.topLeftX <= canvas.getWidth() && canvas.player.topLeftX > bullets[0][i] - canvas.player.scrollOffset * 4 - 7) {
                                        bullets[2][i] = 1;
                                        break;
                                    }
                                    if (canvas.player.topLeftY < bullets[1][i] - canvas.player.yOffset * 4 + 10 && canvas.player.topLeftY > bullets[1][i] - canvas.player.yOffset * 4 - 10) {
                                        bullets[2][i] = 2;
                                        break;
                                    }
                                    if (canvas.player.topLeftX <= bullets[0][i] - canvas.player.scrollOffset * 4 - 17 && canvas.player.topLeftX > bullets[0][i] - canvas.player.scrollOffset * 4 - 50 && restock) {
                                        bullets[2][i] = 10;
                                        break;
                                    }
                                    bullets[2][i] = 5;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (inPhase) {
                        spawnWait++;
                        // Missile phase: every 20th call, and only with the body fully lowered, a
                        // slot whose used flag is clear is drawn at random. The missile starts at
                        // a slot-specific height (70, 80 or 100 pixels below the boss row) and
                        // flies left.
                        if (spawnWait == 20) {
                            spawnWait = 0;
                            if (climbStep != 5) {
                                break;
                            }
                            activeSlots++;
                            int m = 0;
                            do {
                                m = Math.abs(rng.nextInt()) % 3;
                            } while (bullets[4][m] != 0);
                            switch (m) {
                                case 0: {
                                    bullets[1][0] = 204 - cellY * 4 + 70;
                                    break;
                                }
                                case 1: {
                                    bullets[1][1] = 204 - cellY * 4 + 80;
                                    break;
                                }
                                case 2: {
                                    bullets[1][2] = 204 - cellY * 4 + 100;
                                    break;
                                }
                            }
                            bullets[3][m] = 1;
                            bullets[4][m] = 1;
                            bullets[0][m] = cellX * 4 + 45 + canvas.screenWidth - 128;
                            bullets[2][m] = 2;
                            break;
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
            	}
            	break;
            }
        }
        // Keeps shot boxes current with this call's spawns and moves, so collision checks made
        // before the next draw see them.
        updateScreenCoords();
    }
      
}
