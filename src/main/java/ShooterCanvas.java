/*
 * Runs a four-stage shooter on a full-screen MIDP canvas. A thread started by startThread loops
 * through run, advancing a state machine (logo, loading, menu, starting, playing, finished) at no
 * more than one frame per 80 ms. Each frame updates the game logic and then uses repaint and
 * serviceRepaints to have paint draw the current state, so paint and its collision checks finish
 * inside the frame. keyPressed and keyReleased arrive on the platform's event thread and change
 * the same shared fields: player, bosses, enemies, pickups, bomb and fade state. Stage 1 is a
 * flying wave followed by a boss. Stages 2 to 4 scroll a camera over maps loaded from resources
 * until a boss area is reached. Each stage ends through stageDone and transitioning, and
 * updateStageTransition then frees the stage and builds the next one.
 */
import com.telrivia.fullscreen.FullCn;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that run can be the game loop on the thread created by startThread. One
 * instance holds all game state. Nothing here is synchronized, so a field set by a key callback is
 * read by the game thread on whichever frame next looks at it.
 */
public final class ShooterCanvas extends FullCn implements Runnable {

    /**
     * Progress marker that loadImage sets to 1, markKeyHeld to 2 and loadHudImages to 3. The debug
     * screen draws it, and checkStage1Hits prints it together with any exception it catches.
     */
    int statusCode;
    /**
     * screenState value that run switches to when its loop throws. In that state paint only draws
     * statusCode.
     */
    final int debugScreen = 999;
    /**
     * Shared music player. Menu music is loaded in loadCommonResources and again on pause, and
     * each stage's track is loaded in initStage or when play resumes. run calls update on it every
     * frame in the play and menu states.
     */
    public SoundPlayer sound = new SoundPlayer(true);
    /**
     * Key code that makes keyPressed set quitRequested. The run loop ends at its next check.
     */
    final int closeKey = -10;
    final int unitStep = 1;
    final int stepLimit = 6;
    final int hitsPerRound = 2;
    final int maxRounds = 5;
    /**
     * Raw key codes compared with keyCode in keyPressed. The left soft key pauses play or quits
     * from the main menu. The right soft key and fireKey confirm menu choices. fireKey also jumps
     * during play, and the right soft key declines a continue.
     */
    final int leftSoftKey = 21;
    final int rightSoftKey = 22;
    final int fireKey = 20;
    final int fireKeyAlt = 20;
    public int frameDelay;
    public int bossLives;
    /**
     * Map columns and rows drawn around the camera. updateEnemies also uses them, times 4 grid
     * units per tile plus a 4-unit margin, to decide which enemies count as on screen and may
     * fire.
     */
    public int viewTilesW = 11;
    public int viewTilesH = 13;
    /**
     * Owner whose exitGame run calls once the loop has stopped for any reason.
     */
    GameMIDlet midlet;
    /**
     * Image drawn at the top right of the main menu page.
     */
    private Image loadingImage;
    /**
     * Filled by loadHudImages and released by dispose.
     */
    public Image[] hudImages;
    private Thread gameThread;
    /**
     * Set when the current stage should end, either because the boss is beaten or no lives are
     * left. While it is true and no continue prompt is up, run calls updateStageTransition every
     * frame.
     */
    public boolean stageDone = false;
    public boolean clearBullets;
    /**
     * Frames counted after the fade is fully black. At 20 the transition ends. Above 1, paint
     * draws the stats panel over the black screen.
     */
    private int transitionTicks = 0;
    /**
     * True while the fade between stages runs. run skips updateGame, and paint draws the
     * transition instead of the playfield.
     */
    private boolean transitioning;
    /**
     * While true, paint draws the transition branch instead of the playfield. Only the continue
     * path in keyPressed clears it.
     */
    private boolean screenFrozen;
    /**
     * Fade progress from 0 to 10. drawTransition sizes its corner blocks in tenths of half the
     * screen from it.
     */
    private int fadeStep;
    /**
     * Fade direction for drawTransition. 1 closes black blocks in from the corners. 0 opens them
     * out and ends on a white fill.
     */
    private int fadeMode;
    /**
     * Current top-level state: one of the state constants below, or debugScreen. run and paint
     * both switch on it.
     */
    private int screenState;
    /**
     * Page shown while screenState is stateMenu, one of the page constants. menuIndex is the
     * highlighted item on that page.
     */
    private int menuPage;
    private int menuIndex;
    /**
     * Frames spent on the logo, counted by run. paint moves on to the loading screen when it
     * reaches 5.
     */
    public int introTicks = 0;
    /**
     * Set by the close key, the exit and quit items, and paint's failure path. run tests it before
     * each frame and then calls midlet.exitGame.
     */
    private boolean quitRequested = false;
    /**
     * True from a key press until its release. In stage 1, updateGame uses it to keep the player
     * climbing or sinking while an up or down key stays pressed.
     */
    public boolean keyHeld;
    /**
     * Code of the most recent key press. keyPressed reads it, and so does stage 1 vertical
     * movement in updateGame.
     */
    public int lastKey;
    /**
     * Five stage 4 sparkles. Each row holds x, y, a size flag (1 draws the large star) and a
     * visibility flag.
     */
    private int[][] sparkles;
    /**
     * Counts play frames in stage 4. Every 20 frames toggleSparkles rerolls visibility and flips
     * sizes.
     */
    private int sparkleTimer;
    /**
     * After a fatal hit the body first rises while this is true. updateDeath clears it once gridY
     * is more than 4 above deathY, and the body then sinks.
     */
    public boolean deathBounce;
    /**
     * Grid cell where the player died, recorded by every fatal-hit path. updateDeath limits the
     * sideways drift and the rise relative to it.
     */
    public int deathX;
    public int deathY;
    /**
     * Canvas width, read once at construction. The play area height is the literal 204 that the
     * drawing and hit code repeat.
     */
    public final int screenWidth = getWidth();
    public final int screenHeight = 204;
    private final int hudHeight = 80;
    private int cooldown = 4;
    private boolean anyKeyPressed = false;
    /**
     * Top-level screen states. Logo leads to loading, which leads to the menu. Starting runs
     * initStage once and hands over to playing. Finished shows the final stats until the right
     * soft key returns to the menu.
     */
    private final int stateLogo = 0;
    private final int stateLoading = 1;
    private final int stateStarting = 2;
    private final int statePlaying = 3;
    private final int stateFinished = 4;
    private final int stateSpare = 5;
    private final int stateMenu = 6;
    /**
     * Menu pages. pagePause is the in-game pause menu, reached from play by the left soft key or
     * by hideNotify.
     */
    private final int pageMain = 0;
    private final int pageOptions = 1;
    private final int pageHelp = 2;
    private final int pageAbout = 3;
    private final int pagePause = 4;
    /**
     * Items 0 to 4 belong to the main page and 5 to 8 to the pause page. Each page's navigation
     * keys wrap within its own contiguous range.
     */
    private final int itemStart = 0;
    private final int itemOptions = 1;
    private final int itemHelp = 2;
    private final int itemAbout = 3;
    private final int itemExit = 4;
    private final int itemResume = 5;
    private final int itemMainMenu = 6;
    private final int itemSound = 7;
    private final int itemQuit = 8;
    /**
     * Counts frames between stage 1 plane spawns. A spawn is tried each time it reaches 20.
     */
    private byte planeSpawnTimer = 0;
    private byte spareTimer = 0;
    /**
     * Stage 1 cloud scrolling in paint: the clouds move cloudStep pixels left every cloudInterval
     * frames. updateGame switches between a fast pair (2 frames, 8 pixels) and a slow pair (4, 4)
     * as the wave progresses.
     */
    private byte cloudTick = 0;
    private byte cloudInterval = 4;
    private byte cloudStep = 2;
    /**
     * Frame counter for the two stage 1 foreground sky strips, which move 16 pixels every third
     * painted frame.
     */
    private byte skyTick = 0;
    /**
     * The stage 1 boss is updated and animated only when this reaches 3, so it runs at a third of
     * the frame rate.
     */
    private byte bossTick = 0;
    /**
     * Frames waited after the last stage 1 plane spawns. The boss appears once this has counted
     * past 100.
     */
    private byte bossDelay = 0;
    /**
     * Every 10 frames of the stage 1 boss fight, the player is pushed one column right and
     * updatePlatforms runs.
     */
    private byte advanceTick = 0;
    /**
     * The stage 2 stripe background swaps between stripeA and stripeB every 6 frames through
     * flickerPhase.
     */
    private byte flickerTick = 0;
    /**
     * Set in stage 2 once all three bosses are gone and the player is not climbing, and in stage 3
     * once the exit column is passed. initStage resets it.
     */
    private boolean bossesCleared = false;
    /**
     * Section of the stage the camera is in. run recomputes it each frame from yOffset in stage 2
     * and from scrollOffset in stages 3 and 4.
     */
    public int sectionIndex = 0;
    /**
     * Two-row table of per-section values that initStage fills for stages 2 to 4 and the
     * clearStage methods release.
     */
    public short[][] sectionTable;
    /**
     * Horizontal offset of the stage 1 cloud band. It runs from 0 down past minus the screen
     * width, then wraps to 0. paint draws a second copy one screen width to the right so the band
     * stays filled.
     */
    private int cloudX = 0;
    /**
     * Left edges of the two stage 1 sky strips. Each wraps once it is more than 77 pixels (its
     * width) off the left: skyX1 back to screenWidth, skyX2 back to 208.
     */
    private int skyX1 = 0;
    private int skyX2 = 208;
    /**
     * Left positions of the two stage 3 ground pieces that paint draws under the tile map.
     */
    private int groundX1 = 0;
    private int groundX2 = 64;
    /**
     * Seven stage 1 platforms, positioned in 7-pixel grid units. platformState 1 means in flight.
     * platformHit marks a platform that struck the boss or passed the right edge.
     */
    public int[] platformX;
    public int[] platformY;
    public int[] platformState;
    public int[] platformBurst;
    public boolean[] platformHit;
    /**
     * Boss scenes for the current stage: one in stages 1, 3 and 4, three in stage 2. An entry is
     * set to null once it reports finished.
     */
    private GameScene[] bosses;
    /**
     * One row per pickup: column, row, type (1 and 2 set the weapon, 4 adds a bomb) and an active
     * flag. Stages 2 to 4 place them in tiles of 4 grid units. Stage 1 uses 4-pixel units.
     */
    public int[][] pickups;
    /**
     * Frames between one-column moves of the stage 1 pickup. It moves every fifth frame.
     */
    private int pickupTick = 0;
    private Random random;
    /**
     * Set while the pause menu is up or the canvas is hidden. In the play state, run then skips
     * sound, invulnerability, sections, the bomb and game updates.
     */
    public boolean paused = false;
    /**
     * Current stage, 1 to 4. updateStageTransition steps it to 5 after the last stage, which leads
     * to the finished screen.
     */
    public byte stage;
    /**
     * Bomb blast. The radius grows by one grid unit per frame from 1 to 30, centred on bombX and
     * bombY, which keyPressed sets from the player position when the star key is pressed.
     */
    public int bombRadius;
    public int bombX;
    public int bombY;
    public int bombTick;
    private byte flickerPhase = 0;
    /**
     * score earns an extra life every 8000 points. scoreAtLastLife is the multiple of 8000 already
     * paid out.
     */
    public int score;
    public int scoreAtLastLife;
    public boolean bombActive;
    public boolean bossActive = false;
    public byte livesRemaining = 3;
    /**
     * Ring of four stage 1 plane slots. planeIndex is the next slot to fill and wraps to 0.
     */
    private Turret[] planes;
    private byte planeIndex = 0;
    /**
     * Camera position recorded every frame of normal play. The boss approach scrolls a fixed
     * distance past the value held when it started.
     */
    private int stopCameraX;
    private int stopCameraY;
    /**
     * Stage 1 planes spawned so far, out of spawnLimit. Reaching the limit starts the boss
     * countdown, and the pickup schedule keys off the count.
     */
    private byte spawnedCount = 0;
    private byte spawnLimit = 30;
    /**
     * True while the player drops through or off a platform. updateGame and keyPressed then call
     * player.fall.
     */
    public boolean dropping = false;
    /**
     * Width of the opening door in the stage 2 transition. paint adds one to it every frame it
     * draws that scene.
     */
    private byte doorWidth = 0;
    /**
     * True while the camera scrolls from the end of the level into the boss area. Enemies are not
     * drawn, and movement and bomb keys are ignored.
     */
    public boolean scrollingToBoss = false;
    /**
     * Map size in tiles: the first index of tileMap (columns) and the second (rows). tilesWide and
     * tilesTall mirror them, and tilesWide is set to 14 on entering the stage 2 boss area.
     */
    public int mapWidth;
    public int mapHeight;
    public int tilesWide;
    public int tilesTall;
    /**
     * Stage 2 to 4 enemies. Turrets fill the slots from 0, followed by patrols, bunkers and
     * soldiers in the ranges spawnEnemies computes. enemySpawns counts how often each slot has
     * been filled.
     */
    public Turret[] enemies;
    public byte[] enemySpawns;
    /**
     * Index of the last entry stored in each spawn list. loadMap starts them at -1, so an empty
     * list stays at -1.
     */
    int soldierCount;
    int bunkerCount;
    int turretCount;
    int patrolCount;
    /**
     * Patrol spawn points in grid units. patrolLimit gives how many times each may spawn: 4 at two
     * specific heights, otherwise 1.
     */
    public int[] patrolX;
    public int[] patrolY;
    public byte[] patrolLimit;
    /**
     * Spawn-list sizes per map: index 0 for stage 2, 1 for stage 3 and 2 for stage 4. initStage
     * sets them and loadMap sizes its arrays from them.
     */
    public int[] patrolTotals = new int[3];
    public int[] turretX;
    public int[] turretY;
    public int[] turretTotals = new int[3];
    public int[] bunkerX;
    public int[] bunkerY;
    public int[] bunkerTotals = new int[3];
    public int[] soldierX;
    public int[] soldierY;
    public int[] soldierDir;
    public int[] soldierTotals = new int[3];
    public Player2 player;
    public int bossDefeated = 0;
    /**
     * Stage 4 floor hazards. hazardX holds a start and end column and hazardY a row, all in grid
     * units. checkCollisions tests the player against each one.
     */
    public int[][] hazardX;
    public int[][] hazardY;
    /**
     * Stage maps indexed [column][row], with row 0 at the top and -1 meaning empty. tileMap holds
     * tile image indexes, backdropMap backdrop indexes and enemyMap enemy sprite kinds.
     */
    public byte[][] tileMap;
    public byte[][] backdropMap;
    public byte[][] enemyMap;
    /**
     * Pickups collected in the current stage, by type. The stats panel shows them and
     * updateStageTransition resets them.
     */
    private byte missilePickups;
    private byte spreadPickups;
    private byte bombPickups;
    /**
     * Effect, sprite and background images. They are loaded by loadCommonResources, initStage or
     * loadBossImages and partly released by the clearStage methods. Any of them can be null after
     * a failed load, because loadImage returns null.
     */
    public Image fxExplosion;
    public Image fxMissile;
    public Image fxCircle;
    public Image hudSprites;
    public Image coverImage;
    Image explosionImage;
    Image fxBlast;
    /**
     * Player sprite sets. rollRight and rollLeft hold rolling frames, roleImages body frames
     * indexed by facing, and legImages walking legs as [direction][frame].
     */
    public Image[] rollRight;
    public Image[] rollLeft;
    public Image[] roleImages;
    public Image[][] legImages;
    public Image deadRight;
    public Image deadLeft;
    public Image redBullet;
    public Image bossBullets;
    public Image gunFlame;
    public Image[] missileImages;
    public Image stageImage;
    public Image spareBackground;
    public Image stage3Ground;
    public Image spareOverlay;
    public Image laserImage;
    /**
     * Boss-fight backgrounds from loadBossImages: one layer in stages 1 to 3, two in stage 4.
     */
    public Image[] stageBg;
    public Image stripeA;
    public Image stripeB;
    public Image stage2Combine;
    public Image overlayImage;
    public Image stage3Overlay;
    Image soldierImage;
    Image sniperImage;
    Image okImage;
    Image cancelImage;
    /**
     * Map art cached across stages. Backdrops come from map images 0 and 1, tiles from images 2 to
     * 18 and enemies from images 0 to 5. loadMapImages fills only null slots, and the clearStage
     * methods drop the slots a stage no longer needs.
     */
    Image[] mapBackdrops = new Image[2];
    Image[] mapTiles = new Image[17];
    Image[] enemyImages = new Image[6];
    private boolean laserHit = false;
    /**
     * True while the continue prompt is on screen. It is set when the last life goes and a
     * continue remains, and either answer clears it.
     */
    private boolean gameOverShown = false;
    /**
     * Continues allowed per game. continuesUsed counts them and is reset when a new game starts
     * from the main menu.
     */
    private final byte maxContinues = 3;
    private byte continuesUsed = 0;
    /**
     * Paging state for drawPagedText. pageLine is the last wrapped line, where -1 means the text
     * still needs wrapping. pageText holds up to 50 lines, pageCount is the number of pages and
     * pageIndex the page shown.
     */
    int pageCount = 0;
    int pageIndex = 0;
    int pageLine = -1;
    String[] pageText;
    /**
     * Scroll hint images, loaded on first use by drawPagedText.
     */
    Image arrowUp;
    Image arrowDown;


    /**
     * Prepares the canvas only: full-screen mode, an initial 14 by 14 map size and a sound player
     * flagged ready. Images and the player are created later, by the loading state and initStage.
     */
    public ShooterCanvas(GameMIDlet midlet) {
        // Room for 50 wrapped lines of help or about text.
        this.pageText = new String[50];
        this.arrowUp = null;
        this.arrowDown = null;
        this.setFullScreenMode(true);
        this.tilesTall = 14;
        this.tilesWide = 14;
        this.midlet = midlet;
        this.sound.ready = true;
    }

    /**
     * Loads what all stages share, and resets the stage to 1 and the score to 0. run calls it once
     * in the loading state and switches to the menu right after it returns.
     */
    private void loadCommonResources() {
        stage = 1;
        score = 0;
        scoreAtLastLife = 0;
        // Rolling frames are indexed 0 to 3 in animation order for each direction.
        rollRight = new Image[4];
        rollLeft = new Image[4];
        // Menu music is loaded here, and run's menu state keeps calling sound.update.
        sound.load("/mz/menu.mid");
        loadingImage = loadImage("/load/imy.png");
        coverImage = loadImage("/interfaces/cover.png");
        okImage = loadImage("/interfaces/ok.png");
        cancelImage = loadImage("/interfaces/cancel.png");
        // Random source for plane rows, pickup rows, explosion jitter and sparkle visibility.
        random = new Random();
        hudSprites = loadImage("/interfaces/sbr.png");
        // Sheet that drawExplosion reads through clip windows at several offsets.
        explosionImage = loadImage("/effect/exploded.png");
        bossBullets = loadImage("/bullet/boss_bullets.png");
        redBullet = loadImage("/bullet/red_bullet.png");
        // Missile images indexed by direction: 0 up, 1 down, 2 left, 3 right, 4 left-up, 5
        // left-down, 6 right-up, 7 right-down, following the file names.
        missileImages = new Image[8];
        missileImages[3] = loadImage("/bullet/missile_bullets_right.png");
        missileImages[2] = loadImage("/bullet/missile_bullets_left.png");
        missileImages[0] = loadImage("/bullet/missile_bullets_up.png");
        missileImages[1] = loadImage("/bullet/missile_bullets_down.png");
        missileImages[6] = loadImage("/bullet/missile_bullets_right_up.png");
        missileImages[4] = loadImage("/bullet/missile_bullets_left_up.png");
        missileImages[5] = loadImage("/bullet/missile_bullets_left_down.png");
        missileImages[7] = loadImage("/bullet/missile_bullets_right_down.png");
        gunFlame = loadImage("/bullet/gun_flame.png");
        deadRight = loadImage("/role/role_land/role_dead_right.png");
        deadLeft = loadImage("/role/role_land/role_dead_left.png");
        rollRight[0] = loadImage("/role/role_land/role_rolling_right_1.png");
        rollRight[1] = loadImage("/role/role_land/role_rolling_right_2.png");
        rollRight[2] = loadImage("/role/role_land/role_rolling_right_3.png");
        rollRight[3] = loadImage("/role/role_land/role_rolling_right_4.png");
        rollLeft[0] = loadImage("/role/role_land/role_rolling_left_1.png");
        rollLeft[1] = loadImage("/role/role_land/role_rolling_left_2.png");
        rollLeft[2] = loadImage("/role/role_land/role_rolling_left_3.png");
        rollLeft[3] = loadImage("/role/role_land/role_rolling_left_4.png");
    }

    /**
     * Loads the backdrop art for the current stage's boss fight into stageBg. updateGame calls it
     * when the boss is entered. Stage 4 gets two layers, and any other stage loads nothing.
     */
    private void loadBossImages() {
        switch (stage) {
            case 1:
                stageBg = new Image[1];
                stageBg[0] = loadImage("/bkground/stage1/stage1.png");
                break;
            case 2:
                stageBg = new Image[1];
                // Stage 2 also loads stage2Combine, which supplies the door pieces that paint
                // draws in the boss area and in the stage 2 transition.
                stageBg[0] = loadImage("/role/boss_2.png");
                stage2Combine = loadImage("/bkground/stage2/stage2_combine.png");
                break;
            case 3:
                stageBg = new Image[1];
                stageBg[0] = loadImage("/bkground/stage3/stage3.png");
                break;
            case 4:
                stageBg = new Image[2];
                stageBg[0] = loadImage("/bkground/stage4/stage4_boss.png");
                stageBg[1] = loadImage("/bkground/stage4/stage4_boss_top.png");
                break;
            default:
                break;
        }
    }

    /**
     * Fills the shared map and enemy image caches, loading only null slots, so images kept from an
     * earlier stage are reused.
     */
    private void loadMapImages() {
        // Files 0 and 1 go to the two backdrop slots and files 2 to 18 to tile slots 0 to 16. This
        // is why loadMap subtracts 2 from tile-layer bytes.
        for (int i = 0; i < 19; i++) {
            if (i < 2) {
                if (mapBackdrops[i] == null) {
                    mapBackdrops[i] = loadImage("/bkground/map/" + i + ".png");
                }
            } else if (mapTiles[i - 2] == null) {
                mapTiles[i - 2] = loadImage("/bkground/map/" + i + ".png");
            }
        }
        for (int i = 0; i < 6; i++) {
            if (enemyImages[i] == null) {
                enemyImages[i] = loadImage("/enemy/" + i + ".png");
            }
        }
    }

    /**
     * Releases stage 1 images, platforms and maps, and resets the boss flags and plane count. It
     * is called while fading out of stage 1 and on every return to the main menu.
     */
    private void clearStage1() {
        stageImage = null;
        stageBg = null;
        bosses = null;
        platformX = null;
        platformY = null;
        platformState = null;
        platformBurst = null;
        platformHit = null;
        roleImages = null;
        laserImage = null;
        tileMap = null;
        enemyMap = null;
        backdropMap = null;
        bossActive = false;
        scrollingToBoss = false;
        spawnedCount = 0;
    }

    /**
     * Releases stage 2 data. Of the cached tiles only slots 4 to 9 and 15 to 16 are cleared; the
     * rest stay loaded for later stages.
     */
    private void clearStage2() {
        stripeA = null;
        stripeB = null;
        stageBg = null;
        pickups = null;
        sectionTable = null;
        for (int i = 1; i < 17; i++) {
            if (i >= 4 && i <= 9) {
                mapTiles[i] = null;
            }
            if (i >= 15 && i <= 16) {
                mapTiles[i] = null;
            }
        }
        bosses = null;
        enemies = null;
        tileMap = null;
        enemyMap = null;
        backdropMap = null;
        patrolX = null;
        patrolY = null;
        turretX = null;
        turretY = null;
        bunkerX = null;
        bunkerY = null;
        soldierX = null;
        soldierY = null;
        enemySpawns = null;
        bossActive = false;
        scrollingToBoss = false;
        bosses = null;
    }

    /**
     * Releases stage 3 data. Tile slots 2, 3, 10 and 11 are cleared and the other cached tiles are
     * kept.
     */
    private void clearStage3() {
        stageImage = null;
        stage3Overlay = null;
        stageBg = null;
        pickups = null;
        sectionTable = null;
        for (int i = 0; i < 17; i++) {
            if (i >= 2 && i <= 3 || i >= 10 && i <= 11) {
                mapTiles[i] = null;
            }
        }
        soldierX = null;
        soldierY = null;
        bunkerX = null;
        bunkerY = null;
        turretX = null;
        turretY = null;
        patrolX = null;
        patrolY = null;
        enemies = null;
        enemySpawns = null;
        tileMap = null;
        enemyMap = null;
        backdropMap = null;
        bosses = null;
        bossActive = false;
        scrollingToBoss = false;
    }

    /**
     * Releases stage 4 data, including the body and leg sprites. The next initStage for a walking
     * stage therefore reloads roleImages and legImages.
     */
    private void clearStage4() {
        roleImages = null;
        legImages = null;
        stageBg = null;
        pickups = null;
        sectionTable = null;
        tileMap = null;
        enemyMap = null;
        backdropMap = null;
        turretX = null;
        turretY = null;
        enemies = null;
        enemySpawns = null;
        bossActive = false;
        scrollingToBoss = false;
        bosses = null;
    }

    /**
     * Builds the current stage. It resets per-stage counters, switches music, then fills pickups,
     * section tables, hazards, maps and sprites. Stage 1 sets up flying. Stages 2 to 4 enter the
     * shared tail at their own case, and each data block checks stage so only its own runs. Only
     * case 1 creates the player, so the later cases require the player to exist already.
     */
    private void initStage() {
        sectionIndex = 0;
        bossesCleared = false;
        // Spawn-list sizes per map index (stage minus 2). loadMap allocates exactly this many
        // slots per kind, so a map must not hold more entries of a kind than its total here.
        bunkerTotals[0] = 6;
        bunkerTotals[1] = 2;
        bunkerTotals[2] = 6;
        soldierTotals[0] = 6;
        soldierTotals[1] = 3;
        soldierTotals[2] = 5;
        turretTotals[0] = 3;
        turretTotals[1] = 5;
        turretTotals[2] = 6;
        patrolTotals[0] = 10;
        patrolTotals[1] = 6;
        patrolTotals[2] = 15;
        this.bombActive = false;
        stageDone = false;
        transitioning = false;
        // Stops and closes the previous track before loading the file for stages 1 to 4 and
        // playing it. Every stage change swaps the music this way.
        if (sound != null) {
            sound.stop();
            sound.close();
            if (stage >= 1 && stage <= 4) {
                sound.load("/mz/stage" + stage + ".mid");
            }
            sound.play(-1);
        }
        // stages 2 to 4 share the tail of this switch on purpose
        switch (stage) {
            case 1:
                // Stage 1 keeps one pickup slot (reused by spawnStage1Pickups), four plane slots,
                // one boss and seven platforms.
                pickups = new int[1][4];
                planes = new Turret[4];
                bosses = new GameScene[1];
                platformX = new int[7];
                platformY = new int[7];
                platformState = new int[7];
                platformBurst = new int[7];
                platformHit = new boolean[7];
                bossDelay = 0;
                // The player object survives stage changes. It is created only here and dropped
                // when the game returns to the main menu.
                if (player == null) {
                    player = new Player2((byte) 6, (byte) 3, this);
                }
                player.climbTick = 0;
                player.floorOffset = 40;
                // An invulnerableTicks of 30 means no grace period: hit checks need 30, a hit
                // resets it to 0, and run counts it back up one per frame.
                player.invulnerableTicks = 30;
                player.tileHeight = 7;
                player.stepJump = 7;
                player.tileWidth = 7;
                // stageImage is a sheet. paint cuts the ground band, clouds and sky strips from it
                // through clip windows.
                stageImage = loadImage("/bkground/stage1/stage1.png");
                spawnedCount = 0;
                laserImage = loadImage("/bullet/laser.png");
                // Flying body frames indexed by facing: 0 up-right, 2 left, 3 right, 4 left-up, 5
                // left-down, 6 right-up, 7 right-down, 9 up-left. Slots 1 and 8 stay empty in
                // stage 1.
                if (roleImages == null) {
                    roleImages = new Image[10];
                    roleImages[3] = loadImage("/role/role_fly/role_fly_right.png");
                    roleImages[6] = loadImage("/role/role_fly/role_fly_right_up.png");
                    roleImages[7] = loadImage("/role/role_fly/role_fly_right_down.png");
                    roleImages[0] = loadImage("/role/role_fly/role_fly_upright.png");
                    roleImages[2] = loadImage("/role/role_fly/role_fly_left.png");
                    roleImages[4] = loadImage("/role/role_fly/role_fly_left_up.png");
                    roleImages[5] = loadImage("/role/role_fly/role_fly_left_down.png");
                    roleImages[9] = loadImage("/role/role_fly/role_fly_upleft.png");
                }
                break;
            case 2:
                // Only stage 2 runs these first lines, including loadMapImages and the 2 by 9
                // section table. Stages 3 and 4 enter further down and rely on images already
                // cached.
                player.climbTick = 0;
                player.floorOffset = 0;
                doorWidth = 0;
                loadMapImages();
                sectionTable = new short[2][9];
                if (stage == 2) {
                    // Stage 2 pickups as column, row, type and active flag. For example, the first
                    // sits at column 12, row 7 and is type 2.
                    pickups = new int[6][4];
                    pickups[0][0] = 12;
                    pickups[0][1] = 7;
                    pickups[0][2] = 2;
                    pickups[0][3] = 1;
                    pickups[1][0] = 2;
                    pickups[1][1] = 20;
                    pickups[1][2] = 4;
                    pickups[1][3] = 1;
                    pickups[2][0] = 13;
                    pickups[2][1] = 40;
                    pickups[2][2] = 1;
                    pickups[2][3] = 1;
                    pickups[3][0] = 13;
                    pickups[3][1] = 59;
                    pickups[3][2] = 1;
                    pickups[3][3] = 1;
                    pickups[4][0] = 0;
                    pickups[4][1] = 46;
                    pickups[4][2] = 4;
                    pickups[4][3] = 1;
                    pickups[5][0] = 13;
                    pickups[5][1] = 72;
                    pickups[5][2] = 2;
                    pickups[5][3] = 1;
                    // Stage 2 section table, filled from the last entry down. Row 1 rises with the
                    // section number, from 1 to 64.
                    sectionTable[0][8] = 9;
                    sectionTable[0][7] = 4;
                    sectionTable[0][6] = 7;
                    sectionTable[0][5] = 0;
                    sectionTable[0][4] = 9;
                    sectionTable[0][3] = 2;
                    sectionTable[0][2] = 8;
                    sectionTable[0][1] = 5;
                    sectionTable[0][0] = 1;
                    sectionTable[1][8] = 64;
                    sectionTable[1][7] = 63;
                    sectionTable[1][6] = 52;
                    sectionTable[1][5] = 40;
                    sectionTable[1][4] = 32;
                    sectionTable[1][3] = 23;
                    sectionTable[1][2] = 15;
                    sectionTable[1][1] = 8;
                    sectionTable[1][0] = 1;
                }
            case 3:
                // Stage 3 block. When stage 2 falls through, its stage check skips it.
                if (stage == 3) {
                    pickups = new int[6][4];
                    if (bosses == null) {
                        bosses = new GameScene[1];
                    }
                    pickups[0][0] = 20;
                    pickups[0][1] = 2;
                    pickups[0][2] = 1;
                    pickups[0][3] = 1;
                    pickups[1][0] = 26;
                    pickups[1][1] = 3;
                    pickups[1][2] = 4;
                    pickups[1][3] = 1;
                    pickups[2][0] = 43;
                    pickups[2][1] = 2;
                    pickups[2][2] = 2;
                    pickups[2][3] = 1;
                    pickups[3][0] = 72;
                    pickups[3][1] = 2;
                    pickups[3][2] = 4;
                    pickups[3][3] = 1;
                    pickups[4][0] = 69;
                    pickups[4][1] = 6;
                    pickups[4][2] = 2;
                    pickups[4][3] = 1;
                    pickups[5][0] = 65;
                    pickups[5][1] = 4;
                    pickups[5][2] = 1;
                    pickups[5][3] = 1;
                    // Stage 3 replaces the table with a 2 by 4 one.
                    sectionTable = new short[2][4];
                    sectionTable[0][0] = 1;
                    sectionTable[0][1] = 14;
                    sectionTable[0][2] = 29;
                    sectionTable[0][3] = 51;
                    sectionTable[1][0] = 2;
                    sectionTable[1][1] = 6;
                    sectionTable[1][2] = 2;
                    sectionTable[1][3] = 4;
                }
            case 4:
                // Stages 2, 3 and 4 all pass through here; the climb state and floor offset are
                // reset for walking.
                player.climbTick = 0;
                player.floorOffset = 0;
                if (stage == 4) {
                    pickups = new int[8][4];
                    hazardX = new int[9][2];
                    hazardY = new int[9][1];
                    // Stage 4 sparkle and hazard tables. Only sparkles 1 and 4 start large, and
                    // toggleSparkles flips every size flag later.
                    sparkles = new int[5][4];
                    sparkles[0][0] = 20;
                    sparkles[0][1] = 70;
                    sparkles[1][0] = 40;
                    sparkles[1][1] = 20;
                    sparkles[2][0] = 40;
                    sparkles[2][1] = 90;
                    sparkles[3][0] = 60;
                    sparkles[3][1] = 30;
                    sparkles[4][0] = 90;
                    sparkles[4][1] = 30;
                    sparkles[1][2] = 1;
                    sparkles[4][2] = 1;
                    // Hazard spans in grid units. For example, hazard 0 covers columns 76 to 88 at
                    // row 52, and checkCollisions turns it into a screen box 8 pixels tall.
                    hazardX[0][0] = 76;
                    hazardX[0][1] = 88;
                    hazardX[1][0] = 80;
                    hazardX[1][1] = 88;
                    hazardX[2][0] = 152;
                    hazardX[2][1] = 160;
                    hazardX[3][0] = 224;
                    hazardX[3][1] = 232;
                    hazardX[4][0] = 288;
                    hazardX[4][1] = 292;
                    hazardX[5][0] = 280;
                    hazardX[5][1] = 300;
                    hazardX[6][0] = 428;
                    hazardX[6][1] = 448;
                    hazardX[7][0] = 140;
                    hazardX[7][1] = 148;
                    hazardX[8][0] = 352;
                    hazardX[8][1] = 356;
                    hazardY[0][0] = 52;
                    hazardY[1][0] = 24;
                    hazardY[2][0] = 28;
                    hazardY[3][0] = 52;
                    hazardY[4][0] = 52;
                    hazardY[5][0] = 24;
                    hazardY[6][0] = 52;
                    hazardY[7][0] = 4;
                    hazardY[8][0] = 16;
                    if (bosses == null) {
                        bosses = new GameScene[1];
                    }
                    pickups[0][0] = 7;
                    pickups[0][1] = 1;
                    pickups[0][2] = 2;
                    pickups[0][3] = 1;
                    pickups[1][0] = 23;
                    pickups[1][1] = 1;
                    pickups[1][2] = 1;
                    pickups[1][3] = 1;
                    pickups[2][0] = 30;
                    pickups[2][1] = 1;
                    pickups[2][2] = 4;
                    pickups[2][3] = 1;
                    pickups[3][0] = 39;
                    pickups[3][1] = 8;
                    pickups[3][2] = 2;
                    pickups[3][3] = 1;
                    pickups[4][0] = 39;
                    pickups[4][1] = 1;
                    pickups[4][2] = 4;
                    pickups[4][3] = 1;
                    pickups[5][0] = 51;
                    pickups[5][1] = 1;
                    pickups[5][2] = 1;
                    pickups[5][3] = 1;
                    pickups[6][0] = 87;
                    pickups[6][1] = 5;
                    pickups[6][2] = 4;
                    pickups[6][3] = 1;
                    pickups[7][0] = 109;
                    pickups[7][1] = 1;
                    pickups[7][2] = 2;
                    pickups[7][3] = 1;
                    sectionTable = new short[2][5];
                    sectionTable[0][0] = 1;
                    sectionTable[0][1] = 18;
                    sectionTable[0][2] = 51;
                    sectionTable[0][3] = 77;
                    sectionTable[0][4] = 101;
                    sectionTable[1][0] = 2;
                    sectionTable[1][1] = 8;
                    sectionTable[1][2] = 2;
                    sectionTable[1][3] = 8;
                    sectionTable[1][4] = 2;
                }
                // Walking stages use 4-pixel grid cells, where stage 1 uses 7.
                player.tileHeight = 4;
                player.stepJump = 4;
                player.tileWidth = 4;
                if (soldierImage == null) {
                    soldierImage = loadImage("/role/soldier/soldier.png");
                }
                if (sniperImage == null) {
                    sniperImage = loadImage("/role/sniper/sniper.png");
                }
                // Map arrays are [columns][rows]. Stage 2 is a vertical map 14 wide and 88 tall.
                // Stages 3 and 4 are 88 and 128 columns wide and 14 rows tall.
                if (stage == 2) {
                    tileMap = new byte[14][88];
                    enemyMap = new byte[14][88];
                    backdropMap = new byte[14][88];
                } else if (stage == 3) {
                    tileMap = new byte[88][14];
                    enemyMap = new byte[88][14];
                    backdropMap = new byte[88][14];
                } else if (stage == 4) {
                    tileMap = new byte[128][14];
                    enemyMap = new byte[128][14];
                    backdropMap = new byte[128][14];
                }
                // mapWidth and mapHeight come from the array shape, so loadMap and all drawing
                // code follow whatever size was allocated just above.
                tilesWide = mapWidth = tileMap.length;
                tilesTall = mapHeight = tileMap[0].length;
                // loadMap reads map file stage minus 2. It needs the three map arrays and the
                // spawn totals set earlier in this method.
                loadMap(stage);
                // After loading, the stage 2 map content is moved 8 rows down the arrays; see
                // shiftStage2Map.
                if (stage == 2) {
                    shiftStage2Map();
                }
                if (stage == 2) {
                    // Stage 2 background: two screen-wide, 16-pixel-tall strips. Each repeats one
                    // 16 by 16 cell cut from the combined image at x 0 or x 16. paint stacks 13
                    // rows of one strip or the other to make the flicker.
                    stripeA = Image.createImage(screenWidth, 16);
                    stripeB = Image.createImage(screenWidth, 16);
                    Graphics topGraphics = stripeA.getGraphics();
                    Graphics bottomGraphics = stripeB.getGraphics();
                    Image combined = loadImage("/bkground/stage2/stage2_combine.png");
                    Image tileA = Image.createImage(16, 16);
                    Image tileB = Image.createImage(16, 16);
                    tileA.getGraphics().drawImage(combined, 0, 0, 4 | 0x10);
                    tileB.getGraphics().drawImage(combined, -16, 0, 4 | 0x10);
                    // The column counter is a byte, so this loop relies on screenWidth / 16
                    // staying below 128.
                    for (byte column = 0; column < screenWidth / 16; column++) {
                        topGraphics.drawImage(tileA, column * 16, 0, 4 | 0x10);
                        bottomGraphics.drawImage(tileB, column * 16, 0, 4 | 0x10);
                    }
                } else if (stage == 3) {
                    // Stage 3 reuses the stage 1 sheet for its solid upper area and ground band,
                    // and adds stage3Ground.
                    stageImage = loadImage("/bkground/stage1/stage1.png");
                    stage3Ground = loadImage("/bkground/stage3/stage3.png");
                } else if (stage == 4) {}
                // Walking body frames use the same facing indexes as the flying set, plus 1 and 8
                // for the grovel frames. legImages is [direction][frame] with 0 left and 1 right.
                // They load only when roleImages is null, which clearStage1 and clearStage4
                // arrange.
                if (roleImages == null) {
                    roleImages = new Image[10];
                    legImages = new Image[2][3];
                    roleImages[3] = loadImage("/role/role_land/role_body_right.png");
                    roleImages[0] = loadImage("/role/role_land/role_body_upright.png");
                    roleImages[6] = loadImage("/role/role_land/role_body_right_up.png");
                    roleImages[7] = loadImage("/role/role_land/role_body_right_down.png");
                    roleImages[2] = loadImage("/role/role_land/role_body_left.png");
                    roleImages[4] = loadImage("/role/role_land/role_body_left_up.png");
                    roleImages[5] = loadImage("/role/role_land/role_body_left_down.png");
                    roleImages[1] = loadImage("/role/role_land/role_grovel_right.png");
                    roleImages[8] = loadImage("/role/role_land/role_grovel_left.png");
                    roleImages[9] = loadImage("/role/role_land/role_body_upleft.png");
                    legImages[1][0] = loadImage("/role/role_land/role_leg_right_1.png");
                    legImages[1][1] = loadImage("/role/role_land/role_leg_right_2.png");
                    legImages[1][2] = loadImage("/role/role_land/role_leg_right_3.png");
                    legImages[0][0] = loadImage("/role/role_land/role_leg_left_1.png");
                    legImages[0][1] = loadImage("/role/role_land/role_leg_left_2.png");
                    legImages[0][2] = loadImage("/role/role_land/role_leg_left_3.png");
                }
                break;
            default:
                break;
        }
        // Every stage starts outside the boss fight.
        bossActive = false;
    }

    /**
     * Starts the game loop. run then owns all per-frame updates until quitRequested is set.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Reads map file level minus 2 from the resources (stage 2 reads map0) into the backdrop, tile
     * and enemy maps and the spawn lists. The file holds two layers of (tile, column, row) byte
     * triples, each ended by a tile of -1, then a count byte followed by count plus one enemy
     * triples. Spawn points become grid units with y growing upward. Any read or index error is
     * printed and leaves the arrays partly filled.
     */
    private void loadMap(int level) {
        // The counters start at -1 so each ++ before a store yields indexes from 0. Their final
        // values are last indexes, not sizes.
        soldierCount = -1;
        bunkerCount = -1;
        turretCount = -1;
        patrolCount = -1;
        try {
            InputStream in = getClass()
                    .getResourceAsStream("/map" + (level - 2) + ".mid");
            DataInputStream stream = new DataInputStream(in);
            // Spawn arrays are sized from this map's totals.
            bunkerX = new int[bunkerTotals[level - 2]];
            bunkerY = new int[bunkerTotals[level - 2]];
            soldierX = new int[soldierTotals[level - 2]];
            soldierY = new int[soldierTotals[level - 2]];
            soldierDir = new int[soldierTotals[level - 2]];
            turretX = new int[turretTotals[level - 2]];
            turretY = new int[turretTotals[level - 2]];
            patrolX = new int[patrolTotals[level - 2]];
            patrolY = new int[patrolTotals[level - 2]];
            patrolLimit = new byte[patrolTotals[level - 2]];
            // One pass empties all three maps to -1 and marks bunker and soldier slots unused with
            // -1. It relies on the map having at least as many columns as those lists have slots.
            for (int col = 0; col < tileMap.length; col++) {
                if (col < bunkerTotals[level - 2]) {
                    bunkerX[col] = -1;
                    bunkerY[col] = -1;
                }
                if (col < soldierTotals[level - 2]) {
                    soldierX[col] = -1;
                    soldierY[col] = -1;
                    soldierDir[col] = -1;
                }
                for (int row = 0; row < tileMap[0].length; row++) {
                    tileMap[col][row] = -1;
                    enemyMap[col][row] = -1;
                    backdropMap[col][row] = -1;
                }
            }
            // each record is tile, column, row; a tile of -1 ends the layer
            for (byte tile = stream.readByte(); tile != -1; tile = stream.readByte()) {
                byte col = stream.readByte();
                byte row = stream.readByte();
                // Backdrop bytes are stored as read; drawMap uses them directly as mapBackdrops
                // indexes.
                backdropMap[col][row] = tile;
            }
            for (byte tile = stream.readByte(); tile != -1; tile = stream.readByte()) {
                byte col = stream.readByte();
                byte row = stream.readByte();
                // Tile-layer bytes are file numbers, so 2 is subtracted to index mapTiles, whose
                // slot 0 holds file 2.
                tileMap[col][row] = (byte) (tile - 2);
            }
            byte count = stream.readByte();
            // A count of 0 or less skips the enemy list. Otherwise count plus one records follow,
            // because the loop runs up to and including count.
            if (count > 0) {
                for (int entry = 0; entry <= count; entry++) {
                    byte kind = stream.readByte();
                    byte col = stream.readByte();
                    byte row = stream.readByte();
                    // Kinds below 6 are also painted as static sprites through enemyMap. Turrets
                    // (6) and patrols (7) go only to the spawn lists. Kinds 2, 3 and 5 from the
                    // file appear only as sprites.
                    if (kind < 6) {
                        enemyMap[col][row] = kind;
                    }
                    switch (kind) {
                        // Kinds 0 and 1 both become soldiers, with stored direction 2 for kind 0
                        // and 3 for kind 1. y is flipped so it grows upward: on a 14-row map, row
                        // 3 gives (13 − 3) × 4 = 40.
                        case 0:
                            soldierCount++;
                            soldierX[soldierCount] = 4 * col;
                            soldierY[soldierCount] = (mapHeight - 1 - row) * 4;
                            soldierDir[soldierCount] = 2;
                            break;
                        case 1:
                            soldierCount++;
                            soldierX[soldierCount] = 4 * col;
                            soldierY[soldierCount] = (mapHeight - 1 - row) * 4;
                            soldierDir[soldierCount] = 3;
                            break;
                        case 4:
                            bunkerCount++;
                            bunkerX[bunkerCount] = 4 * col;
                            bunkerY[bunkerCount] = (mapHeight - 1 - row) * 4;
                            break;
                        case 6:
                            turretCount++;
                            turretX[turretCount] = 4 * col;
                            turretY[turretCount] = (mapHeight - 1 - row) * 4;
                            break;
                        case 7:
                            // A few patrol spots are moved before conversion, depending on the
                            // stage. For example, in stage 3 columns 29 and 31 become 33 and 34,
                            // giving x 132 and 136.
                            patrolCount++;
                            if (stage == 2) {
                                if (col == 8 && row == 2) {
                                    col = 5;
                                }
                            } else if (stage == 3) {
                                if (col == 29) {
                                    col = 33;
                                }
                                if (col == 31) {
                                    col = 34;
                                }
                            } else if (stage == 4 && col == 22 && row == 6) {
                                col = 19;
                            }
                            patrolX[patrolCount] = 4 * col;
                            patrolY[patrolCount] = (mapHeight - 1 - row) * 4;
                            // Patrols whose y is exactly 192 or 204 grid units may spawn 4 times,
                            // and all others once. Only stage 2's 88 rows reach those heights: row
                            // 36 gives (87 − 36) × 4 = 204.
                            if (patrolY[patrolCount] != 192 && patrolY[patrolCount] != 204) {
                                patrolLimit[patrolCount] = 1;
                                break;
                            }
                            patrolLimit[patrolCount] = 4;
                            break;
                        default:
                            break;
                    }
                }
            }
            // The slot count is the sum of the four last indexes plus 4, which equals the total
            // number of spawn entries. An empty list (-1) plus its share of the 4 adds nothing.
            enemies = new Turret[turretCount + patrolCount + bunkerCount + soldierCount + 4];
            enemySpawns = new byte[turretCount + patrolCount + bunkerCount + soldierCount + 4];
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills empty enemy slots from the spawn lists, using the layout given by the last-index
     * counters. With 3 turrets, 10 patrols, 6 bunkers and 6 soldiers (counters 2, 9, 5, 5),
     * turrets take slots 0–2, patrols 3–12, bunkers 13–18 and soldiers 19–24. Each slot's list
     * index is i minus the slots before its group. A slot is refilled only while enemySpawns is
     * below its limit (1, or patrolLimit for patrols), so most enemies appear once.
     */
    private void spawnEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (i >= 0 && i <= turretCount) {
                if (enemies[i] == null && enemySpawns[i] < 1) {
                    enemies[i] = new Turret(turretX[i], turretY[i], this, 1, 7);
                    enemySpawns[i]++;
                }
            } else if (i <= turretCount + 1 + patrolCount) {
                if (enemies[i] == null && enemySpawns[i] < patrolLimit[i - turretCount - 1]) {
                    enemies[i] = new Turret(patrolX[i - turretCount - 1], patrolY[i - turretCount - 1],
                            patrolX[i - turretCount - 1], patrolX[i - turretCount - 1] + 12, 2, this);
                    enemySpawns[i]++;
                }
            } else if (i <= turretCount + 1 + patrolCount + 1 + bunkerCount) {
                if (enemies[i] == null && enemySpawns[i] < 1) {
                    enemies[i] = new Turret(bunkerX[i - turretCount - patrolCount - 2],
                            bunkerY[i - turretCount - patrolCount - 2], this, 5, -1);
                    enemySpawns[i]++;
                }
            } else if (i <= turretCount + 1 + patrolCount + 1 + bunkerCount + 1 + soldierCount && enemies[i] == null
                    && enemySpawns[i] < 1) {
                enemies[i] = new Turret(soldierX[i - turretCount - patrolCount - bunkerCount - 3],
                        soldierY[i - turretCount - patrolCount - bunkerCount - 3], this, 4,
                        soldierDir[i - turretCount - patrolCount - bunkerCount - 3]);
                enemySpawns[i]++;
            }
        }
    }

    /**
     * One enemy step per frame. A live enemy picks an attack mode. If it is in view, its shot slot
     * is free and fireDelay has reached 0, it launches and reloads fireDelay with 8. Out of view
     * it loses its shot. Every enemy then moves and refreshes its bounds. A shot in flight
     * advances every second frame. A finished enemy with no shot in flight is removed and its
     * sprite cleared from enemyMap.
     */
    private void updateEnemies() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                if (!enemies[i].dead) {
                    enemies[i].chooseAttackMode();
                    // Visibility is in grid units: viewTilesW × 4 columns from scrollOffset and
                    // viewTilesH × 4 rows from yOffset, that is 44 by 52 units with the defaults,
                    // widened by 4 on every side.
                    if (enemies[i].col >= player.scrollOffset - 4 && enemies[i].col <= player.scrollOffset + viewTilesW * 4 + 4
                            && enemies[i].row >= player.yOffset - 4 && enemies[i].row <= player.yOffset + viewTilesH * 4 + 4) {
                        if (enemies[i].bullet[3] == 0) {
                            if (enemies[i].fireDelay == 0) {
                                enemies[i].launch();
                                enemies[i].fireDelay = 8;
                            } else {
                                enemies[i].fireDelay--;
                            }
                        }
                    } else {
                        // Leaving the view cancels the enemy's shot.
                        enemies[i].bullet[3] = 0;
                    }
                }
                enemies[i].move();
                enemies[i].updateBounds();
                if (enemies[i].bullet[3] != 0) {
                    enemies[i].shotDelay--;
                    // shotDelay is reloaded with 2, so projectiles advance on every second frame.
                    if (enemies[i].shotDelay == 0) {
                        enemies[i].shotDelay = 2;
                        enemies[i].advanceProjectile();
                    }
                } else if (enemies[i].finished) {
                    switch (enemies[i].kind) {
                        case 4:
                        case 5:
                            {
                                // The grid position divided by 4 gives the tile, and mapHeight − 1
                                // − row flips it back to a map row. Kind 5 clears a 2 by 2 block:
                                // its tile, the tile above, and the same pair one column right.
                                int col = enemies[i].col / 4;
                                int row = enemies[i].row / 4;
                                if (enemies[i].kind == 5) {
                                    enemyMap[col][mapHeight - 1 - row] = -1;
                                    enemyMap[col][mapHeight - 1 - row - 1] = -1;
                                    enemyMap[col + 1][mapHeight - 1 - row] = -1;
                                    enemyMap[col + 1][mapHeight - 1 - row - 1] = -1;
                                    break;
                                }
                                enemyMap[col][mapHeight - 1 - row] = -1;
                                break;
                            }
                        default:
                            break;
                    }
                    enemies[i] = null;
                }
            }
        }
    }

    /**
     * Runs each frame while stageDone is set and no continue prompt is up. It advances the fade to
     * black, frees the current stage while the fade runs, and once transitioning ends moves to the
     * next stage. With lives left, stages 2 to 4 are built by initStage and the player and pickup
     * tallies are reset. Past stage 4, or with no lives, the finished screen follows.
     */
    private void updateStageTransition() {
        if (transitioning) {
            fadeMode = 1;
            // Starting from fadeStep 1, it takes 9 frames to reach 10 and 20 more for
            // transitionTicks to reach 20. The fade lasts about 29 frames, roughly 2.3 seconds at
            // 80 ms per frame.
            if (fadeStep < 10) {
                fadeStep++;
            }
            if (fadeStep == 10) {
                transitionTicks++;
            }
            if (transitionTicks == 20) {
                transitioning = false;
            }
        }
        // The clear call repeats on every frame of the fade; after the first, it only sets fields
        // that are already null again. With no lives nothing is freed here.
        if (player.lives > 0) {
            switch (stage) {
                case 1:
                    if (transitioning) {
                        clearStage1();
                    }
                    break;
                case 2:
                    if (transitioning) {
                        clearStage2();
                    }
                    break;
                case 3:
                    if (transitioning) {
                        clearStage3();
                    }
                    break;
                case 4:
                    if (transitioning) {
                        clearStage4();
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs once per transition, on the frame transitioning becomes false. Incrementing past
        // stage 4 gives 5 and the finished screen.
        if (!transitioning) {
            stageDone = false;
            stage++;
            if (stage <= 4 && stage > 0) {
                if (player.lives > 0) {
                    initStage();
                    // Pickup tallies and the drop state are reset and the player is reset for the
                    // new stage. stage2Combine, loaded for the stage 2 boss, is released.
                    spreadPickups = 0;
                    bombPickups = 0;
                    missilePickups = 0;
                    dropping = false;
                    player.resetState();
                    player.dead = false;
                    stage2Combine = null;
                    overlayImage = null;
                } else {
                    stageDone = false;
                    transitioning = false;
                    screenState = stateFinished;
                }
            } else {
                screenState = stateFinished;
            }
        }
        // Resets fadeStep once the transition is over, so the next one begins from its first step.
        if (!transitioning && fadeStep == 10) {
            fadeStep = 0;
        }
    }

    /**
     * One frame of play logic. run calls it only when not paused, not transitioning and with lives
     * left. It pays out extra lives, collects pickups and runs the stage logic. Stage 1 is handled
     * entirely in its case. Stages 2 to 4 share the code after the switch, which branches on
     * normal play, scrolling to the boss, and the boss fight. Finally it fires and ages the
     * player's bullets, in every stage.
     */
    private void updateGame() {
        // one extra life for every 8000 points, at most 10
        if (score - scoreAtLastLife >= 8000) {
            // Several thresholds crossed at once pay out together. With score 17000 and
            // scoreAtLastLife 0, two lives are added (capped at 10) and scoreAtLastLife becomes
            // 16000, leaving 1000 toward the next life.
            if (player.lives + (score - scoreAtLastLife) / 8000 < 10) {
                player.lives += (score - scoreAtLastLife) / 8000;
            } else {
                player.lives = 10;
            }
            scoreAtLastLife += 8000 * ((score - scoreAtLastLife) / 8000);
        }
        if (!player.dead) {
            collectPickups();
        }
        stageLogic: {
            switch (stage) {
                case 1:
                    // Stage 1 death: updateDeath animates the fall. The continue prompt is raised
                    // when the last life is gone and fewer than 3 continues have been used; each
                    // raise uses one.
                    if (player.dead) {
                        updateDeath();
                        if (player.lives == 0 && continuesUsed < maxContinues) {
                            gameOverShown = true;
                            continuesUsed++;
                        }
                    } else if (!player.climbing && !player.dead && !bossActive && keyHeld) {
                        if (lastKey != Canvas.KEY_NUM8 && lastKey != Canvas.DOWN) {
                            if ((lastKey == Canvas.KEY_NUM2 || lastKey == Canvas.UP) && player.gridY < 14) {
                                player.gridY++;
                                platformY[0]++;
                            }
                        } else if (player.gridY > 1) {
                            player.gridY--;
                            platformY[0]--;
                        }
                        player.targetX = player.gridX;
                        player.targetY = player.gridY;
                    }
                    // A plane spawns every 20 frames until 30 have spawned, and only while the
                    // player lives. If the ring slot is still occupied, that chance is skipped
                    // without counting.
                    if (spawnedCount < spawnLimit && !player.dead) {
                        planeSpawnTimer++;
                        if (planeSpawnTimer == 20) {
                            planeSpawnTimer = 0;
                            if (planes[planeIndex] == null) {
                                planes[planeIndex] = new Turret((byte) 2, (byte) 2, this);
                                // Planes enter just past the right edge, at screenWidth / 7 + 1
                                // columns of 7 pixels.
                                planes[planeIndex].col = screenWidth / 7 + 1;
                                // The row is the player's row plus a value from −2 to 2, since
                                // Java's % keeps the sign. Rows outside 1 to 20 are nudged toward
                                // the range until they fit.
                                int row = player.gridY + random.nextInt() % 3;
                                while (true) {
                                    if (row > 0 && row <= 20) {
                                        planes[planeIndex].row = row;
                                        spawnedCount++;
                                        planeIndex++;
                                        if (planeIndex == planes.length) {
                                            planeIndex = 0;
                                        }
                                        break;
                                    }
                                    if (row > 20) {
                                        // abs(nextInt % 2) + 1 is always 1 or 2.
                                        row -= Math.abs(random.nextInt() % 2) + 1;
                                    }
                                    if (row <= 0) {
                                        row += Math.abs(random.nextInt() % 2) + 1;
                                    }
                                }
                            }
                        }
                    }
                    // Live planes move and check the player's shots. A plane is freed once it is
                    // 33 columns off the left, or when its death animation reaches frame 10.
                    for (int i = 0; i < planes.length; i++) {
                        if (planes[i] != null) {
                            if (!planes[i].dead) {
                                planes[i].move();
                                planes[i].updateBounds();
                                planes[i].checkShotHits();
                            }
                            if (planes[i].col < -33) {
                                planes[i] = null;
                            } else if (planes[i].dead && planes[i].animFrame == 10) {
                                planes[i] = null;
                            }
                        }
                    }
                    // Pickups are offered and scrolled only before the boss appears.
                    if (!bossActive) {
                        spawnStage1Pickups();
                        scrollStage1Pickups();
                    }
                    // Clouds speed up while 15 to 19 of the 30 planes have spawned (half to under
                    // two thirds of spawnLimit), then return to the slower pace.
                    if (spawnedCount >= spawnLimit >> 1 && spawnedCount < spawnLimit * 2 / 3) {
                        cloudInterval = 2;
                        cloudStep = 8;
                    } else {
                        cloudInterval = 4;
                        cloudStep = 4;
                    }
                    // After the 30th plane, bossDelay counts 100 more frames, about 8 seconds,
                    // before the boss is created.
                    if (spawnedCount == spawnLimit) {
                        if (this.bossDelay < 100) {
                            this.bossDelay++;
                        } else {
                            // The first boss frame loads the boss art and creates the boss. Later
                            // frames only update it.
                            if (!bossActive) {
                                loadBossImages();
                                bossActive = true;
                                // In stage 1 the boss scene is created with argument −1.
                                if (bosses[0] == null) {
                                    bosses[0] = new GameScene(this, -1);
                                }
                            }
                            if (bossActive) {
                                bossTick++;
                                // The boss updates and animates every third frame. When its lift
                                // value equals −10, the stage ends and a fade starts from step 1.
                                if (bossTick == 3) {
                                    bossTick = 0;
                                    bosses[0].update();
                                    bosses[0].animate();
                                    if (bosses[0].lift == -10) {
                                        stageDone = true;
                                        transitioning = true;
                                        fadeMode = 1;
                                        fadeStep = 1;
                                        transitionTicks = 0;
                                    }
                                }
                                // Every 10 frames the player drifts one column right (up to column
                                // 17) while the boss lives and the player is neither climbing nor
                                // dead, and the platforms advance.
                                advanceTick++;
                                if (advanceTick == 10) {
                                    advanceTick = 0;
                                    if (!bosses[0].dead && player.gridX < 17 && !player.climbing && !player.dead) {
                                        player.gridX++;
                                        player.targetX = player.gridX;
                                    }
                                    updatePlatforms();
                                }
                            }
                        }
                    }
                    // While dropping, the player is forced into a falling move.
                    if (dropping) {
                        player.falling = true;
                        player.moving = true;
                    }
                    if (!player.dead) {
                        if (player.moving) {
                            // Players on solid ground, or climbing, move normally; airborne or
                            // dropping players fall under the stage 1 rules.
                            if (!player.isAirborne() && !dropping || player.climbing) {
                                player.move();
                            } else {
                                player.fall(stage);
                            }
                        } else {
                            player.animFrame = 1;
                        }
                    }
                    // Stage 1 is fully handled above, so it leaves the labelled block and skips
                    // the walking-stage code.
                    break stageLogic;
                case 2:
                    // Stage 2 background flicker: every 6 frames flickerPhase toggles between 0
                    // and 1. The inner break only leaves the switch, so stage 2 still reaches the
                    // shared code below.
                    flickerTick++;
                    if (flickerTick == 6) {
                        flickerTick = 0;
                        if (flickerPhase == 1) {
                            flickerPhase = 0;
                            break;
                        }
                        if (flickerPhase == 0) {
                            flickerPhase = 1;
                        }
                    }
                    break;
                // Stages 3 and 4 have no extra step here. An unknown stage skips the whole block.
                case 3:
                case 4:
                    break;
                default:
                    break stageLogic;
            }
            // Normal walking play: handle death, falling off walkable ground, camera tracking and
            // the boss-area trigger, then step the enemies.
            if (!scrollingToBoss && !bossActive) {
                if (player.dead) {
                    updateDeath();
                    if (player.lives == 0 && continuesUsed < maxContinues) {
                        gameOverShown = true;
                        continuesUsed++;
                    }
                } else {
                    // A player standing still on a cell that is not walkable starts to drop.
                    if (!player.moving && !player.isWalkable(player.gridX, player.gridY, stage)) {
                        dropping = true;
                    }
                    // Reaching or passing the bottom of the camera view kills the player.
                    if (player.gridY - player.yOffset <= 0) {
                        player.dead = true;
                    }
                    if (player.moving) {
                        player.move();
                    } else {
                        player.animFrame = 1;
                    }
                    // The camera follows vertically. When the player is more than 17 units above
                    // the camera base, it scrolls up one unit a frame, stopping at mapHeight × 4 −
                    // 33: 23 for a 14-row map, 287 in stage 2, which subtracts 32 more. In stages
                    // 3 and 4 it scrolls back down once the player is less than 12 units above it.
                    if (player.gridY - player.yOffset > 17) {
                        if (stage > 2) {
                            if (player.yOffset < mapHeight * 4 - 1 - 32) {
                                player.yOffset++;
                            }
                        } else if (stage == 2 && player.yOffset < mapHeight * 4 - 32 - 1 - 32) {
                            player.yOffset++;
                        }
                    } else if (player.gridY - player.yOffset < 12 && stage > 2 && player.yOffset > 0) {
                        player.yOffset--;
                    }
                    // Records the camera on every frame of normal play. When the boss trigger
                    // fires, these hold where the boss scroll starts.
                    stopCameraX = player.scrollOffset;
                    stopCameraY = player.yOffset;
                    // Boss-area triggers in grid units: stage 2 at height 319, stage 3 at column
                    // 312, stage 4 at column 469.
                    switch (stage) {
                        case 2:
                            if (player.gridY >= 319) {
                                scrollingToBoss = true;
                            }
                            break;
                        case 3:
                            if (player.gridX >= 312) {
                                scrollingToBoss = true;
                            }
                            break;
                        case 4:
                            if (player.gridX >= 469) {
                                scrollingToBoss = true;
                            }
                            break;
                        default:
                            break;
                    }
                }
                // Every frame of normal play, enemy shots are repositioned and checked before
                // spawnEnemies and updateEnemies run.
                if (enemies != null) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            enemies[i].updateProjectileOrigin();
                            enemies[i].checkShotHits();
                        }
                    }
                }
                spawnEnemies();
                updateEnemies();
            } else if (scrollingToBoss) {
                switch (stage) {
                    case 2:
                        if (player.yOffset - stopCameraY < 29) {
                            player.yOffset++;
                            break;
                        }
                        loadBossImages();
                        // Stage 2 fights three bosses at once, created with arguments 3, 2 and 1.
                        // The stripes are released and the camera is pinned at yOffset 316, in an
                        // area 14 columns wide.
                        bosses = new GameScene[3];
                        bosses[0] = new GameScene(this, 3);
                        bosses[1] = new GameScene(this, 2);
                        bosses[2] = new GameScene(this, 1);
                        stripeA = null;
                        stripeB = null;
                        scrollingToBoss = false;
                        bossActive = true;
                        tilesWide = 14;
                        player.yOffset = 316;
                        enemies = null;
                        break;
                    case 3:
                        if (player.scrollOffset - stopCameraX < 19) {
                            player.scrollOffset++;
                            break;
                        }
                        loadBossImages();
                        // Stages 3 and 4 keep an existing boss slot and create one only if it is
                        // empty.
                        if (bosses[0] == null) {
                            bosses[0] = new GameScene(this, 2);
                        }
                        scrollingToBoss = false;
                        bossActive = true;
                        enemies = null;
                        break;
                    case 4:
                        if (player.scrollOffset - stopCameraX < 22) {
                            player.scrollOffset++;
                            break;
                        }
                        // Stage 4 drops tile images 1 and 12 to 14 before loading the boss art.
                        if (mapTiles[1] != null) {
                            mapTiles[1] = null;
                        }
                        for (int i = 12; i < 15; i++) {
                            mapTiles[i] = null;
                        }
                        loadBossImages();
                        if (bosses[0] == null) {
                            bosses[0] = new GameScene(this, 2);
                        }
                        scrollingToBoss = false;
                        bossActive = true;
                        enemies = null;
                        break;
                    default:
                        break;
                }
            } else if (bossActive) {
                // During the boss fight the camera can still scroll down in stages 3 and 4, when
                // the player is less than 12 units above it.
                if (player.gridY - player.yOffset < 12 && stage > 2 && player.yOffset > 0) {
                    player.yOffset--;
                }
                if (player.dead) {
                    updateDeath();
                    if (player.lives == 0 && continuesUsed < maxContinues) {
                        gameOverShown = true;
                        continuesUsed++;
                    }
                } else if (player.moving) {
                    player.move();
                    // Moving below gridY −1 in the boss area kills the player.
                    if (player.gridY < -1) {
                        player.dead = true;
                    }
                } else {
                    player.animFrame = 1;
                }
                // Each stage 2 boss is stepped every frame, because its tick reaches 1 and resets
                // each time. It is removed once finished.
                switch (stage) {
                    case 2:
                        if (bosses == null) {
                            bosses = new GameScene[3];
                        }
                        if (bosses != null) {
                            for (int i = 0; i < bosses.length; i++) {
                                if (bosses[i] != null) {
                                    bosses[i].tick++;
                                    if (bosses[i].tick == 1) {
                                        if (!bosses[i].dead) {
                                            bosses[i].update();
                                            // When no bomb is active, the boss's bombHit flag is
                                            // cleared, so a later bomb can damage it again.
                                            if (!bombActive) {
                                                bosses[i].bombHit = false;
                                            }
                                        }
                                        bosses[i].animate();
                                        bosses[i].tick = 0;
                                        if (bosses[i].finished) {
                                            bosses[i] = null;
                                        }
                                    }
                                }
                            }
                            // With all three bosses gone and the player not climbing,
                            // bossesCleared opens the exit.
                            if (bosses[0] == null && bosses[1] == null && bosses[2] == null && !player.climbing) {
                                bossesCleared = true;
                            }
                        }
                        // Stage 2 ends when, after the bosses are cleared, the player is climbing
                        // and falling with gridY exactly 5 above targetY. Meanwhile paint shows
                        // its prompt, because all bosses are null.
                        if (bossesCleared && player.climbing && player.falling && player.gridY - player.targetY == 5) {
                            bossesCleared = true;
                            stageDone = true;
                            transitioning = true;
                            fadeMode = 1;
                            fadeStep = 1;
                            transitionTicks = 0;
                        }
                        break;
                    // Stage 3 boss: while alive it updates and animates. While its curveDone flag
                    // is set, two troopers run from its sweepX and rowY. Once the boss is gone,
                    // passing targetX 127 ends the stage.
                    case 3:
                        if (bosses[0] != null) {
                            if (!bosses[0].dead) {
                                bosses[0].update();
                                if (!bombActive) {
                                    bosses[0].bombHit = false;
                                }
                                bosses[0].animate();
                            }
                            if (bosses[0].firstActive) {
                                bosses[0].updateShots();
                            }
                            if (bosses[0].curveDone) {
                                // The stage 3 patrol total is lowered to 2 here; initStage sets it
                                // back to 6.
                                patrolTotals[1] = 2;
                                if (enemies == null) {
                                    enemies = new Turret[2];
                                    // The troopers start 10 and 8 units right of sweepX and patrol
                                    // to sweepX + 60; the second starts its range at sweepX − 2.
                                    enemies[0] = new Turret(bosses[0].sweepX + 10, bosses[0].rowY, bosses[0].sweepX, bosses[0].sweepX + 60, 3, this);
                                    enemies[1] = new Turret(bosses[0].sweepX + 8, bosses[0].rowY, bosses[0].sweepX - 2, bosses[0].sweepX + 60, 3, this);
                                } else {
                                    for (int i = 0; i < 2; i++) {
                                        if (enemies[i] != null) {
                                            enemies[i].move();
                                            enemies[i].updateBounds();
                                            // A trooper is freed when it is more than 10 pixels
                                            // past the right edge, or when it reports finished.
                                            if (enemies[i].screenX > screenWidth + 10 || enemies[i].finished) {
                                                enemies[i] = null;
                                            }
                                        }
                                    }
                                    // Once both troopers are gone, the boss's curve flag is
                                    // cleared and troopsDeployed is set.
                                    if (enemies[0] == null && enemies[1] == null) {
                                        enemies = null;
                                        bosses[0].curveDone = false;
                                        bosses[0].troopsDeployed = true;
                                    }
                                }
                            }
                            if (bosses[0].finished) {
                                bosses[0] = null;
                            }
                            break;
                        }
                        if (player.targetX > 127) {
                            bossesCleared = true;
                            stageDone = true;
                            transitioning = true;
                            fadeMode = 1;
                            fadeStep = 1;
                            transitionTicks = 0;
                        }
                        break;
                    case 4:
                        // Stage 4 boss: after it dies the player is made to walk right, using the
                        // same fields a right key press sets, until the boss reports finished.
                        // bossDefeated then becomes 1 and the stage ends on the next frame.
                        if (bosses[0] != null) {
                            if (!bosses[0].dead) {
                                bosses[0].update();
                                if (!bombActive) {
                                    bosses[0].bombHit = false;
                                    // Both the body and the cannon bomb flags are cleared once the
                                    // blast is over, so each bomb damages each part at most once.
                                    bosses[0].cannonBombHit = false;
                                }
                                bosses[0].animate();
                            } else if (bossDefeated == 0) {
                                player.action = 3;
                                player.direction = 3;
                                player.moving = true;
                                player.moveTicks = 0;
                                player.moveRight = true;
                                player.moveLeft = false;
                                player.velocityX = 1;
                            }
                            bosses[0].updateShots();
                            if (bosses[0].finished) {
                                bosses[0] = null;
                                bossDefeated = 1;
                            }
                            break;
                        }
                        if (bossDefeated == 1) {
                            stageDone = true;
                            transitioning = true;
                            fadeMode = 1;
                            fadeStep = 1;
                            transitionTicks = 0;
                        }
                        break;
                    default:
                        break;
                }
            }
            // A dropping player keeps falling, after whichever walking-stage branch ran this
            // frame.
            if (dropping && !player.dead && player != null) {
                player.fall(stage);
            }
        }
        // Player fire, in every stage: a shot is attempted each time fireTick counts down to 0 and
        // is reloaded with 3. The shot goes out only if the player is alive and no stage end or
        // boss scroll is running.
        if (player != null) {
            player.fireTick--;
            if (player.fireTick == 0) {
                player.fireTick = 3;
                if (player.alive && !player.dead && !stageDone && !scrollingToBoss) {
                    player.shoot();
                }
            }
            // For each active bullet slot (row 7 is the active flag, row 2 the weapon type), the
            // counter in row 6 goes up. Boss hit checks require it to be above 0. A bullet whose
            // rows 3 and 4 leave the 0..screenWidth by 0..204 area is deactivated. All three
            // weapon types follow the same rule.
            for (int i = 0; i < 10; i++) {
                if (player.bullets[7][i] == 1) {
                    switch (player.bullets[2][i]) {
                        case 0:
                            player.bullets[6][i]++;
                            if (player.bullets[3][i] <= screenWidth && player.bullets[3][i] >= 0 && player.bullets[4][i] <= 204
                                    && player.bullets[4][i] >= 0) {
                                break;
                            }
                            player.bullets[7][i] = 0;
                            break;
                        case 1:
                            player.bullets[6][i]++;
                            if (player.bullets[3][i] <= screenWidth && player.bullets[3][i] >= 0 && player.bullets[4][i] <= 204
                                    && player.bullets[4][i] >= 0) {
                                break;
                            }
                            player.bullets[7][i] = 0;
                            break;
                        case 2:
                            player.bullets[6][i]++;
                            if (player.bullets[3][i] <= screenWidth && player.bullets[3][i] >= 0 && player.bullets[4][i] <= 204
                                    && player.bullets[4][i] >= 0) {
                                break;
                            }
                            player.bullets[7][i] = 0;
                            break;
                        default:
                            break;
                    }
                }
            }
            // Weapon 0 and 2 bullets move through updateBullets, and weapon 1 through
            // updateSpread.
            switch (player.weapon) {
                case 0:
                case 2:
                    player.updateBullets();
                    break;
                case 1:
                    player.updateSpread();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Hit tests for the frame. paint calls this after drawing the sprites. Stage 1 uses its own
     * checks. Stages 2 to 4 first test the player's shots against the bosses. Only while the
     * player is fully vulnerable do they test bosses, boss shots and the stage 4 hazards against
     * the player.
     */
    private void checkCollisions() {
        switch (stage) {
            case 1:
                if (!transitioning) {
                    checkStage1Hits();
                }
                break;
            case 2:
            case 3:
            case 4:
                if (!transitioning && !player.dead) {
                    checkBossHits();
                    // Only the value 30 passes here, so damage to the player is checked only once
                    // the grace period is over.
                    if (player.invulnerableTicks == 30) {
                        checkPlayerHits(stage);
                        if (stage == 4) {
                            // Each stage 4 hazard becomes a screen box 8 pixels tall, spanning
                            // (start − scrollOffset) × 4 to (end − scrollOffset) × 4, with hazards
                            // 7 and 8 raised 8 pixels. Example: hazard 0 with scrollOffset 60 and
                            // yOffset 0 spans x 64 to 112 and y −4 to 4.
                            for (int i = 0; i < 9; i++) {
                                int offsetY;
                                if (i < 7) {
                                    offsetY = (hazardY[i][0] - player.yOffset) * 4;
                                } else {
                                    offsetY = (hazardY[i][0] - player.yOffset) * 4 + 8;
                                }
                                if (overlaps(player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY,
                                        player.topRightY, player.bottomRightY, player.bottomLeftY, (hazardX[i][0] - player.scrollOffset) * 4,
                                        (hazardX[i][1] - player.scrollOffset) * 4, (hazardX[i][1] - player.scrollOffset) * 4,
                                        (hazardX[i][0] - player.scrollOffset) * 4, 204 - offsetY, 204 - offsetY,
                                        204 - offsetY + 8, 204 - offsetY + 8)) {
                                    // Each hit removes one health point and restarts the
                                    // invulnerability count. At zero health the player dies and
                                    // the death bounce starts from the current cell.
                                    if (player.health[0] > 0) {
                                        player.health[0]--;
                                        player.invulnerableTicks = 0;
                                    }
                                    if (player.health[0] == 0) {
                                        player.dead = true;
                                        deathBounce = true;
                                        player.moving = false;
                                        deathY = player.gridY;
                                        deathX = player.gridX;
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws one step of the stage fade as four black rectangles anchored in the screen corners,
     * each a fraction of half the width and height. In mode 1 they grow with step and become a
     * full black fill at 10. In mode 0 they shrink, and step 10 fills white. Example: 176 by 204
     * pixels, mode 1, step 4 gives blocks of 88 − 52 = 36 by 102 − 61 = 41 pixels.
     */
    private void drawTransition(Graphics graphics, int width, int height, int mode, int unused, int step) {
        int halfW = width >> 1;
        int halfH = height >> 1;
        if (mode == 1) {
            if (step < 10) {
                int cornerW = halfW - halfW * (10 - step) / 10;
                int cornerH = halfH - halfH * (10 - step) / 10;
                Image image = Image.createImage(halfW - halfW * (10 - step) / 10, halfH - halfH * (10 - step) / 10);
                Graphics imageGraphics = image.getGraphics();
                imageGraphics.setColor(0);
                imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                // The same block is placed at each corner using the MIDP anchors LEFT|TOP,
                // RIGHT|TOP at the right edge, LEFT|BOTTOM and RIGHT|BOTTOM at the bottom edge.
                graphics.drawImage(image, 0, 0, 4 | 0x10);
                graphics.drawImage(image, width, 0, 8 | 0x10);
                graphics.drawImage(image, 0, height, 4 | 0x20);
                graphics.drawImage(image, width, height, 8 | 0x20);
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 0, width, height);
            }
        } else if (mode == 0) {
            if (step < 10) {
                Image image = Image.createImage(halfW - halfW * step / 10, halfH - halfH * step / 10);
                Graphics imageGraphics = image.getGraphics();
                imageGraphics.setColor(0);
                imageGraphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                graphics.drawImage(image, 0, 0, 4 | 0x10);
                graphics.drawImage(image, width, 0, 8 | 0x10);
                graphics.drawImage(image, 0, height, 4 | 0x20);
                graphics.drawImage(image, width, height, 8 | 0x20);
            } else {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, width, height);
            }
        }
    }

    /**
     * Draws two steps of a 16-frame explosion cycle from the explosion sheet and returns the
     * advanced frame number for the caller to keep. Four phases of four frames each select a
     * different clip window and sheet offset, from small pieces up to the full 26 by 24 image.
     * Random.nextInt() % n can be negative, so the jitter scatters pieces both ways. Example:
     * frame 6 draws phase two twice and returns 8. The clip is left at the last piece.
     */
    public int drawExplosion(int frame, int x, int y, Graphics graphics) {
        for (int pass = 0; pass < 2; pass++) {
            if (frame % 16 >= 0 && frame % 16 < 4) {
                int offsetX = random.nextInt() % 10;
                int offsetY = random.nextInt() % 20;
                graphics.setClip(x + offsetX, y + offsetY, 8, 8);
                graphics.drawImage(explosionImage, x + offsetX - 46, y + offsetY - 10, 4 | 0x10);
                frame++;
            } else if (frame % 16 >= 4 && frame % 16 < 8) {
                int offsetX = random.nextInt() % 8;
                int offsetY = random.nextInt() % 30;
                graphics.setClip(x + offsetX, y + offsetY, 10, 10);
                graphics.drawImage(explosionImage, x + offsetX - 46, y + offsetY, 4 | 0x10);
                frame++;
            } else if (frame % 16 >= 8 && frame % 16 < 12) {
                graphics.setClip(x, y, 20, 20);
                graphics.drawImage(explosionImage, x - 26, y, 4 | 0x10);
                frame++;
            } else if (frame % 16 >= 12 && frame % 16 < 16) {
                int offsetX = random.nextInt() % 8;
                int offsetY = random.nextInt() % 15;
                graphics.setClip(x + offsetX, y + offsetY, 26, 24);
                graphics.drawImage(explosionImage, x + offsetX, y + offsetY, 4 | 0x10);
                frame++;
            }
        }
        return frame;
    }

    /**
     * Fills a circle of the given pixel radius, clipped to the play area. The colour alternates
     * with bombRadius: one shade on remainders 0 and 1 modulo 3, another on 2.
     */
    private void drawBombBlast(Graphics graphics, int centerX, int centerY, int radius) {
        graphics.setClip(0, 0, screenWidth, 204);
        if (bombRadius % 3 != 0 && bombRadius % 3 != 1) {
            graphics.setColor(16739584);
        } else {
            graphics.setColor(16769536);
        }
        // fillRoundRect with arcs equal to the box size draws a filled circle; for example, radius
        // 40 gives an 80 by 80 disc.
        graphics.fillRoundRect(centerX - radius, centerY - radius, radius + radius, radius + radius, radius + radius,
                radius + radius);
    }

    /**
     * Draws each active pickup as a 12 by 12 cell of the HUD sheet, chosen by type: 1 at offset 0,
     * 4 at 12 and 2 at 24. Positions use the same conversion as collectPickups, anchored
     * bottom-left, and pickups off screen are skipped. Example in stage 3: column 20, row 2,
     * scrollOffset 60, yOffset 0 gives x = (80 − 60) × 4 = 80 and y = 204 − 32 = 172.
     */
    private void drawPickups(Graphics graphics) {
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i][3] == 1) {
                    int x;
                    int y;
                    if (stage == 1) {
                        x = pickups[i][0] * 4;
                        y = 128 - pickups[i][1] * 4;
                    } else {
                        x = (pickups[i][0] * 4 - player.scrollOffset) * 4;
                        y = 204 - (pickups[i][1] * 4 - player.yOffset) * 4;
                    }
                    if (x > -20 && x < screenWidth && y > -20 && y < 204) {
                        // The clip covers the 12 pixels above y, matching the BOTTOM anchor, so
                        // only one cell of the shifted sheet shows.
                        graphics.setClip(x, y - 12, 12, 12);
                        switch (pickups[i][2]) {
                            case 1:
                                graphics.drawImage(hudSprites, x, y, 4 | 0x20);
                                break;
                            case 2:
                                graphics.drawImage(hudSprites, x - 24, y, 4 | 0x20);
                                break;
                            case 4:
                                graphics.drawImage(hudSprites, x - 12, y, 4 | 0x20);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * On its first call after pageLine is reset to −1, wraps text into pageText. It then draws the
     * lines of page pageIndex inside the box, and arrows when there are several pages. A doubled #
     * forces a break. A line wider than the box moves its last character onto a new line, so
     * wrapping is per character. The wrap is cached until keyPressed resets pageLine on opening
     * help or about.
     */
    private void drawPagedText(int x, int y, int width, int height, int color, Font font, String text,
            Graphics graphics) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(color);
        graphics.setFont(font);
        // A one-character buffer turns each char into a String for appending.
        char[] chars = new char[1];
        // Lines per page is the box height divided by the font height; a 16-pixel font in the
        // 184-pixel help box gives 11.
        int lineHeight = font.getHeight();
        int breaks = 0;
        int linesPerPage = height / lineHeight;
        try {
            // Each arrow image loads once. A failure is printed and leaves that arrow null.
            if (arrowUp == null) {
                arrowUp = Image.createImage("/arrow_up.png");
            }
            if (arrowDown == null) {
                arrowDown = Image.createImage("/arrow_down.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.pageLine < 0) {
            this.pageLine = 0;
            int hashes = 0;
            this.pageText[this.pageLine] = "";
            for (int index = 0; index < text.length(); index++) {
                chars[0] = text.charAt(index);
                String ch = new String(chars);
                this.pageText[this.pageLine] += ch;
                // "##" forces a line break
                if (ch.equals("#")) {
                    if (++hashes == 2) {
                        // Both hashes are stripped before the break; a single # stays in the text.
                        this.pageText[this.pageLine] = this.pageText[this.pageLine].substring(0,
                                this.pageText[this.pageLine].length() - 2);
                        this.pageLine++;
                        this.pageText[this.pageLine] = "";
                        breaks++;
                        hashes = 0;
                    }
                } else {
                    hashes = 0;
                }
                // wrap: move the last character onto a new line
                if (font.stringWidth(this.pageText[this.pageLine]) > width) {
                    // The wrapped text must fit the 50 slots of pageText.
                    this.pageLine++;
                    this.pageText[this.pageLine] = "";
                    this.pageText[this.pageLine] += this.pageText[this.pageLine - 1].substring(
                            this.pageText[this.pageLine - 1].length() - 1, this.pageText[this.pageLine - 1].length());
                    this.pageText[this.pageLine - 1] = this.pageText[this.pageLine - 1].substring(0,
                            this.pageText[this.pageLine - 1].length() - 1);
                }
            }
            // Page count rounds up: 23 lines at 11 per page give 2 full pages plus one partial, so
            // 3.
            pageCount = (this.pageLine + 1) / linesPerPage;
            if ((this.pageLine + 1) % linesPerPage != 0) {
                pageCount++;
            }
        }
        if (this.pageText != null) {
            // Draws lines pageIndex × linesPerPage onward, stopping at the last wrapped line or
            // the page boundary.
            for (int line = 0 + pageIndex * linesPerPage; line <= this.pageLine
                    && line < pageIndex * linesPerPage + linesPerPage; line++) {
                if (this.pageText[line] != null) {
                    graphics.drawString(this.pageText[line], x, y + (line - pageIndex * linesPerPage) * font.getHeight(),
                            4 | 0x10);
                }
            }
        }
        // The arrows sit at the bottom centre of the full canvas, up to the left of centre and
        // down to the right. Each is shown only when scrolling that way is possible.
        if (pageCount > 1) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            if (pageIndex != 0) {
                graphics.drawImage(arrowUp, (getWidth() >> 1) - 5, getHeight(), 1 | 0x20);
            }
            if (pageIndex != pageCount - 1) {
                graphics.drawImage(arrowDown, (getWidth() >> 1) + 5, getHeight(), 1 | 0x20);
            }
        }
    }

    /**
     * Draws a 5 by 7 star from four lines: a vertical stroke, a long middle bar and two short bars
     * beside it.
     */
    private void drawSparkle(int x, int y, Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 2, y, x + 2, y + 6);
        graphics.drawLine(x, y + 3, x + 4, y + 3);
        graphics.drawLine(x + 1, y + 2, x + 3, y + 2);
        graphics.drawLine(x + 1, y + 4, x + 3, y + 4);
    }

    /**
     * Smaller 3 by 5 cross, used when a sparkle's size flag is 0.
     */
    private void drawSmallSparkle(int x, int y, Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.drawLine(x + 2, y + 1, x + 2, y + 5);
        graphics.drawLine(x + 1, y + 3, x + 3, y + 3);
    }

    /**
     * Gives each sparkle a random visibility of 0 or 1 and flips its size flag. run calls it every
     * 20 frames in stage 4.
     */
    private void toggleSparkles() {
        for (int i = 0; i < 5; i++) {
            sparkles[i][3] = Math.abs(random.nextInt()) % 2;
            if (sparkles[i][2] == 1) {
                sparkles[i][2] = 0;
            } else {
                sparkles[i][2] = 1;
            }
        }
    }

    /**
     * Draws enemy sprites from enemyMap for the visible window, in 16-pixel tiles with 4-pixel
     * fine scroll. Rows run from the camera's bottom row upward for viewTilesH rows, and columns
     * from scrollOffset / 4 for viewTilesW columns. Screen x is (col − scrollOffset / 4) × 16 −
     * (scrollOffset % 4) × 4, and y counts up from 204 in the same way.
     */
    private void drawEnemyTiles(Graphics graphics) {
        for (int row = mapHeight - 1 - player.yOffset / 4; row > mapHeight - 1 - player.yOffset / 4 - viewTilesH; row--) {
            for (int col = player.scrollOffset / 4; col < player.scrollOffset / 4 + viewTilesW; col++) {
                // On the last column the next column is drawn too, so a partly scrolled tile fills
                // the right edge.
                if (col == player.scrollOffset / 4 + viewTilesW - 1 && col < mapWidth - 1 && col >= 0 && row < mapHeight
                        && row >= 0 && enemyMap[col + 1][row] >= 0) {
                    // Example: scrollOffset 10 puts column 3 at (3 − 2) × 16 − 2 × 4 = 8.
                    int screenX = (col + 1 - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4;
                    int screenY = 204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4;
                    // Sprites more than 32 pixels outside the play area are skipped.
                    if (screenX > -32 && screenX < screenWidth + 32 && screenY > -32 && screenY < 236) {
                        graphics.drawImage(enemyImages[enemyMap[col + 1][row]], screenX, screenY, 4 | 0x10);
                    }
                }
                // On the topmost loop row the row above is drawn as well, one tile higher, to
                // cover the tile partly scrolled in at the top.
                if (row - 1 == mapHeight - 1 - player.yOffset / 4 - viewTilesH && row - 1 >= 0 && row - 1 < mapHeight
                        && col < mapWidth && col >= 0 && enemyMap[col][row - 1] >= 0) {
                    int screenX = (col - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4;
                    int screenY = 204 - (mapHeight - 1 - row + 1 - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4;
                    if (screenX > -32 && screenX < screenWidth + 32 && screenY > -32 && screenY < 236) {
                        graphics.drawImage(enemyImages[enemyMap[col][row - 1]], screenX, screenY, 4 | 0x10);
                    }
                }
                if (col >= 0 && col < mapWidth && row >= 0 && row <= mapHeight && enemyMap[col][row] >= 0) {
                    int screenX = (col - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4;
                    int screenY = 204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4;
                    if (screenX > -32 && screenX < screenWidth + 32 && screenY > -32 && screenY < 236) {
                        graphics.drawImage(enemyImages[enemyMap[col][row]], screenX, screenY, 4 | 0x10);
                    }
                }
            }
        }
    }

    /**
     * Moves the stage 2 map content 8 rows down the arrays (rows 0–79 to 8–87), copying from the
     * bottom so no row is overwritten before it is read, and empties the top 8 rows. Spawn heights
     * drop by 32 grid units to match: 8 rows of 4 units each.
     */
    private void shiftStage2Map() {
        for (int row = 79; row >= 0; row--) {
            for (int col = 0; col < 14; col++) {
                tileMap[col][row + 8] = tileMap[col][row];
                tileMap[col][row] = -1;
                backdropMap[col][row + 8] = backdropMap[col][row];
                backdropMap[col][row] = -1;
                enemyMap[col][row + 8] = enemyMap[col][row];
                enemyMap[col][row] = -1;
            }
        }
        // The spawn lists use map index 0, stage 2's totals.
        for (int i = 0; i < soldierTotals[0]; i++) {
            soldierY[i] -= 32;
        }
        for (int i = 0; i < bunkerTotals[0]; i++) {
            bunkerY[i] -= 32;
        }
        for (int i = 0; i < turretTotals[0]; i++) {
            turretY[i] -= 32;
        }
        for (int i = 0; i < patrolTotals[0]; i++) {
            patrolY[i] -= 32;
        }
    }

    /**
     * Draws the backdrop layer (stages 3 and 4 only) and then the tile layer for the visible
     * window, one row more than drawEnemyTiles, using the same 16-pixel placement. At the last
     * column it also draws the next column, for the current row and the one above, to fill the
     * edge while scrolling. Any exception, such as a tile index with no loaded image, is printed
     * and ends this frame's map drawing.
     */
    private void drawMap(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, 204);
        try {
            // Rows run from the camera's bottom row upward for viewTilesH + 1 rows.
            for (int row = mapHeight - 1 - player.yOffset / 4; row > mapHeight - 1 - player.yOffset / 4 - (viewTilesH + 1); row--) {
                for (int col = player.scrollOffset / 4; col < player.scrollOffset / 4 + viewTilesW; col++) {
                    if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                        // Backdrops are drawn under the tiles only in stages 3 and 4; stage 2 uses
                        // its stripes instead.
                        if (stage > 2 && backdropMap[col][row] >= 0) {
                            graphics.drawImage(mapBackdrops[backdropMap[col][row]],
                                    (col - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                    204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                    4 | 0x10);
                        }
                        if (tileMap[col][row] >= 0) {
                            graphics.drawImage(mapTiles[tileMap[col][row]],
                                    (col - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                    204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                    4 | 0x10);
                        }
                    }
                    if (col == player.scrollOffset / 4 + viewTilesW - 1) {
                        if (col + 1 >= 0 && col + 1 < mapWidth && row >= 0 && row < mapHeight) {
                            if (stage > 2 && backdropMap[col + 1][row] >= 0) {
                                graphics.drawImage(mapBackdrops[backdropMap[col + 1][row]],
                                        (col + 1 - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                        204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                        4 | 0x10);
                            }
                            if (tileMap[col + 1][row] >= 0) {
                                graphics.drawImage(mapTiles[tileMap[col + 1][row]],
                                        (col + 1 - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                        204 - (mapHeight - 1 - row - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                        4 | 0x10);
                            }
                        }
                        // The tile above on the extra column, placed one 16-pixel row higher.
                        if (col + 1 >= 0 && col + 1 < mapWidth && row - 1 >= 0 && row - 1 < mapHeight) {
                            if (stage > 2 && backdropMap[col + 1][row - 1] >= 0) {
                                graphics.drawImage(mapBackdrops[backdropMap[col + 1][row - 1]],
                                        (col + 1 - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                        204 - (mapHeight - 1 - row + 1 - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                        4 | 0x10);
                            }
                            if (tileMap[col + 1][row - 1] >= 0) {
                                graphics.drawImage(mapTiles[tileMap[col + 1][row - 1]],
                                        (col + 1 - player.scrollOffset / 4) * 16 - player.scrollOffset % 4 * 4,
                                        204 - (mapHeight - 1 - row + 1 - player.yOffset / 4 + 1) * 16 + player.yOffset % 4 * 4,
                                        4 | 0x10);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the HUD images and the thread reference. The loop itself stops only through
     * quitRequested.
     */
    public final void dispose() {
        hudImages = null;
        gameThread = null;
    }

    /**
     * Steps the death animation once per frame, in three phases. While deathBounce is true, the
     * body rises one unit a frame and drifts opposite its facing, until more than 4 above deathY.
     * It then sinks one unit a frame until 4 units below the camera base. Finally, after 10 more
     * frames, the player respawns.
     */
    private void updateDeath() {
        if (deathBounce) {
            player.gridY++;
            // The drift stops once the body is 4 columns from deathX: right when direction is 2,
            // left when it is 3.
            if (Math.abs(player.gridX - deathX) < 4) {
                switch (player.direction) {
                    case 2:
                        player.gridX++;
                        break;
                    case 3:
                        player.gridX--;
                        break;
                    default:
                        break;
                }
            }
            if (player.gridY - deathY > 4) {
                deathBounce = false;
            }
        } else if (player.gridY - player.yOffset > -4) {
            player.gridY--;
        } else {
            // At 80 ms per frame, the respawn comes about 0.8 seconds after the body leaves the
            // view.
            player.deathTick++;
            if (player.deathTick == 10) {
                player.deathTick = 0;
                player.respawn();
            }
        }
    }

    /**
     * Stage 1 collisions. Unshielded, the boss head takes each shot's weapon damage; shielded, the
     * core takes a tenth. A bomb cancels boss shots it covers and deals 500 to the head once while
     * bombHit is unset. The boss core, its shots and its beam hurt a vulnerable player. A kill
     * scores 2000. Any exception is printed with statusCode and skips the rest of this frame's
     * checks.
     */
    private void checkStage1Hits() {
        try {
            for (byte shot = 0; shot < 10; shot++) {
                if (player.bullets[7][shot] == 1 && player.bullets[6][shot] >= 0 && bossActive) {
                    // A shot must be active, have a non-negative counter, and the boss fight must
                    // be on.
                    if (!bosses[0].shielded && !bosses[0].dead && overlaps(player.bulletBoxX[0][shot], player.bulletBoxX[1][shot],
                            player.bulletBoxX[2][shot], player.bulletBoxX[3][shot], player.bulletBoxY[0][shot], player.bulletBoxY[1][shot],
                            player.bulletBoxY[2][shot], player.bulletBoxY[3][shot], bosses[0].headX1, bosses[0].headX2,
                            bosses[0].headX3, bosses[0].headX4, bosses[0].headY1, bosses[0].headY2, bosses[0].headY3,
                            bosses[0].headY4)) {
                        bosses[0].flashing = true;
                        player.bullets[7][shot] = 0;
                        player.explosionFrame[shot] = 1;
                        if (!bosses[0].dead) {
                            if (bosses[0].health > 0) {
                                // Damage per shot is looked up by weapon type in
                                // StatusCodes.shotDamage.
                                bosses[0].health -= StatusCodes.shotDamage[player.bullets[2][shot]];
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 2000;
                            }
                        }
                    }
                    // While shielded, shots hitting the core do a tenth of their damage (integer
                    // division) and are used up.
                    if (bosses[0].shielded && overlaps(player.bulletBoxX[0][shot], player.bulletBoxX[1][shot], player.bulletBoxX[2][shot],
                            player.bulletBoxX[3][shot], player.bulletBoxY[0][shot], player.bulletBoxY[1][shot], player.bulletBoxY[2][shot],
                            player.bulletBoxY[3][shot], bosses[0].coreBoxX[0], bosses[0].coreBoxX[1], bosses[0].coreBoxX[2],
                            bosses[0].coreBoxX[3], bosses[0].coreBoxY[0], bosses[0].coreBoxY[1], bosses[0].coreBoxY[2],
                            bosses[0].coreBoxY[3])) {
                        if (!bosses[0].dead) {
                            if (bosses[0].health > 0) {
                                bosses[0].health -= StatusCodes.shotDamage[player.bullets[2][shot]] / 10;
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 2000;
                            }
                        }
                        player.bullets[7][shot] = 0;
                        player.explosionFrame[shot] = 1;
                    }
                }
            }
            if (bossActive) {
                for (byte shot = 0; shot < 3; shot++) {
                    // Stage 1 bomb reach uses 7-pixel cells and the same 38-pixel lift paint
                    // applies to the blast. Squared distance is compared with (4 × radius)²,
                    // written radius × 16 × radius; radius 10 reaches 40 pixels.
                    int dx = bosses[0].bulletBoxX[0][shot] + 2 - bombX * 7;
                    int dy = bosses[0].bulletBoxY[0][shot] + 3 - (204 - bombY * 7 - (204 - 128) / 2);
                    if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && this.bombActive) {
                        bosses[0].bullets[3][shot] = 0;
                    }
                }
                int dx = bosses[0].headX1 + 4 - (bombX - player.scrollOffset) * 4;
                int dy = bosses[0].headY1 + 12 - (127 - (bombY - player.yOffset) * 4);
                // bombHit limits the 500 bomb damage to once while it stays set.
                if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && this.bombActive && !bosses[0].dead
                        && !bosses[0].bombHit) {
                    bosses[0].bombHit = true;
                    if (bosses[0].health > 0) {
                        bosses[0].health -= 500;
                    }
                    if (bosses[0].health <= 0) {
                        bosses[0].dead = true;
                        score += 2000;
                    }
                }
            }
            if (bossActive) {
                // Touching the boss core costs health while the player is vulnerable.
                if (overlaps(player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY, player.topRightY,
                        player.bottomRightY, player.bottomLeftY, bosses[0].coreBoxX[0], bosses[0].coreBoxX[1], bosses[0].coreBoxX[2],
                        bosses[0].coreBoxX[3], bosses[0].coreBoxY[0], bosses[0].coreBoxY[1], bosses[0].coreBoxY[2],
                        bosses[0].coreBoxY[3]) && player.invulnerableTicks >= 30) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        player.moving = false;
                        deathBounce = true;
                        deathY = player.gridY;
                        deathX = player.gridX;
                    }
                }
                // While the boss is hitting, its shots hurt the player during a first or second
                // attack that is not yet complete. Once an attack completes, its beam box hurts
                // instead. A fatal hit also sends platform 0 back through updatePlatforms by
                // clearing its state.
                if (bosses[0].hitting) {
                    if ((bosses[0].firstActive || bosses[0].secondActive) && !bosses[0].firstComplete && !bosses[0].secondComplete
                            && !player.dead) {
                        for (byte shot = 0; shot < 3; shot++) {
                            if (!bosses[0].dead && bosses[0].bullets[3][shot] == 1 && overlaps(player.topLeftX,
                                    player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY, player.topRightY, player.bottomRightY,
                                    player.bottomLeftY, bosses[0].bulletBoxX[0][shot], bosses[0].bulletBoxX[1][shot],
                                    bosses[0].bulletBoxX[2][shot], bosses[0].bulletBoxX[3][shot], bosses[0].bulletBoxY[0][shot],
                                    bosses[0].bulletBoxY[1][shot], bosses[0].bulletBoxY[2][shot], bosses[0].bulletBoxY[3][shot])
                                    && player.invulnerableTicks >= 30 && !this.bombActive) {
                                if (player.health[0] > 0) {
                                    player.health[0]--;
                                    player.invulnerableTicks = 0;
                                }
                                if (player.health[0] == 0) {
                                    player.dead = true;
                                    player.moving = false;
                                    deathBounce = true;
                                    deathY = player.gridY;
                                    deathX = player.gridX;
                                    bosses[0].bullets[3][shot] = 0;
                                    platformHit[0] = true;
                                    platformState[0] = 0;
                                }
                            }
                        }
                    }
                    if ((bosses[0].firstComplete || bosses[0].secondComplete) && !player.dead && overlaps(bosses[0].endX,
                            bosses[0].startX, bosses[0].drawStartX, bosses[0].drawEndX, bosses[0].startY, bosses[0].drawStartY,
                            bosses[0].endY, bosses[0].drawEndY, player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX,
                            player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30
                            && !this.bombActive) {
                        laserHit = true;
                        if (player.health[0] > 0) {
                            player.health[0]--;
                            player.invulnerableTicks = 0;
                        }
                        if (player.health[0] == 0) {
                            player.dead = true;
                            player.moving = false;
                            deathBounce = true;
                            deathY = player.gridY;
                            deathX = player.gridX;
                            platformHit[0] = true;
                            platformState[0] = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(statusCode + " stage1_hitted " + e);
        }
    }

    /**
     * Offers the single stage 1 pickup at fixed points in the plane wave. With 30 planes the
     * thresholds are 6, 9, 15, 22 and 26 spawned, giving types 1, 1, 2, 1 and 4. It appears at
     * column 44 on a random row from 1 to 6.
     */
    private void spawnStage1Pickups() {
        int[] thresholds = {spawnLimit * 20 / 100, spawnLimit * 30 / 100, spawnLimit >> 1, spawnLimit * 75 / 100,
                spawnLimit - 4};
        // Only one stage 1 pickup exists at a time. While it is active, any threshold reached is
        // skipped.
        if (stage == 1 && pickups[0][3] != 1) {
            if (spawnedCount == thresholds[0]) {
                pickups[0][0] = 44;
                pickups[0][1] = Math.abs(random.nextInt() % 6) + 1;
                pickups[0][2] = 1;
                pickups[0][3] = 1;
            } else if (spawnedCount == thresholds[1]) {
                pickups[0][0] = 44;
                pickups[0][1] = Math.abs(random.nextInt() % 6) + 1;
                pickups[0][2] = 1;
                pickups[0][3] = 1;
            } else if (spawnedCount == thresholds[2]) {
                pickups[0][0] = 44;
                pickups[0][1] = Math.abs(random.nextInt() % 6) + 1;
                pickups[0][2] = 2;
                pickups[0][3] = 1;
            } else if (spawnedCount == thresholds[3]) {
                pickups[0][0] = 44;
                pickups[0][1] = Math.abs(random.nextInt() % 6) + 1;
                pickups[0][2] = 1;
                pickups[0][3] = 1;
            } else if (spawnedCount == thresholds[4]) {
                pickups[0][0] = 44;
                pickups[0][1] = Math.abs(random.nextInt() % 6) + 1;
                pickups[0][2] = 4;
                pickups[0][3] = 1;
            }
        }
    }

    /**
     * Moves the active stage 1 pickup one column left every fifth frame and retires it after
     * column −5. From column 44 that is 49 moves, about 250 frames.
     */
    private void scrollStage1Pickups() {
        if (pickups[0][3] == 1) {
            pickupTick++;
            if (pickupTick > 4) {
                pickupTick = 0;
                if (pickups[0][0] > -5) {
                    pickups[0][0]--;
                } else {
                    pickups[0][3] = 0;
                }
            }
        }
    }

    /**
     * Player damage in stages 2 to 4, called only while the player is vulnerable. For every boss
     * it tests the head and first shot, then boss 0's arm and first shot again, and in stage 4 the
     * cannon, body, core and all three shots. An active bomb blocks all of these and cancels boss
     * shots it covers. A hit resets invulnerableTicks to 0, so later overlaps this frame fail the
     * >= 30 test.
     */
    private void checkPlayerHits(int stageNumber) {
        if (bosses != null) {
            for (int index = 0; index < bosses.length; index++) {
                if (bosses[index] != null) {
                    if (!bosses[index].dead && overlaps(bosses[index].headX1, bosses[index].headX2, bosses[index].headX3,
                            bosses[index].headX4, bosses[index].headY1, bosses[index].headY2, bosses[index].headY3,
                            bosses[index].headY4, player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY,
                            player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30 && !bombActive) {
                        if (player.health[0] > 0) {
                            player.health[0]--;
                            player.invulnerableTicks = 0;
                        }
                        if (player.health[0] == 0) {
                            player.dead = true;
                            deathBounce = true;
                            player.moving = false;
                            deathY = player.gridY;
                            deathX = player.gridX;
                        }
                    }
                    // Bomb reach in screen pixels: the centre is at (bombX − scrollOffset) × 4 and
                    // 204 − (bombY − yOffset) × 4, and a shot within 4 × bombRadius pixels is
                    // cancelled.
                    int dx = bosses[index].bulletBoxX[0][0] + 2 - (bombX - player.scrollOffset) * 4;
                    int dy = bosses[index].bulletBoxY[0][0] + 3 - (204 - (bombY - player.yOffset) * 4);
                    if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && bombActive) {
                        bosses[index].bullets[3][0] = 0;
                    }
                    if (bosses[index].bullets[3][0] == 1 && overlaps(bosses[index].bulletBoxX[0][0],
                            bosses[index].bulletBoxX[1][0], bosses[index].bulletBoxX[2][0], bosses[index].bulletBoxX[3][0],
                            bosses[index].bulletBoxY[0][0], bosses[index].bulletBoxY[1][0], bosses[index].bulletBoxY[2][0],
                            bosses[index].bulletBoxY[3][0], player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX,
                            player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30
                            && !bombActive) {
                        if (player.health[0] > 0) {
                            player.health[0]--;
                            player.invulnerableTicks = 0;
                        }
                        if (player.health[0] == 0) {
                            player.dead = true;
                            deathBounce = true;
                            player.moving = false;
                            deathY = player.gridY;
                            deathX = player.gridX;
                            bosses[index].bullets[3][0] = 0;
                        }
                    }
                }
            }
            // Boss 0's first shot is tested again here; if a hit already landed this frame, the
            // reset invulnerability makes this test fail.
            if (bosses[0] != null) {
                if (!bosses[0].dead && overlaps(bosses[0].armBoxX[0], bosses[0].armBoxX[1], bosses[0].armBoxX[2],
                        bosses[0].armBoxX[3], bosses[0].armBoxY[0], bosses[0].armBoxY[1], bosses[0].armBoxY[2], bosses[0].armBoxY[3],
                        player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY, player.topRightY, player.bottomRightY,
                        player.bottomLeftY) && player.invulnerableTicks >= 30 && !bombActive) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        deathBounce = true;
                        player.moving = false;
                        deathY = player.gridY;
                        deathX = player.gridX;
                    }
                }
                if (bosses[0].bullets[3][0] == 1 && overlaps(bosses[0].bulletBoxX[0][0], bosses[0].bulletBoxX[1][0],
                        bosses[0].bulletBoxX[2][0], bosses[0].bulletBoxX[3][0], bosses[0].bulletBoxY[0][0], bosses[0].bulletBoxY[1][0],
                        bosses[0].bulletBoxY[2][0], bosses[0].bulletBoxY[3][0], player.topLeftX, player.topRightX, player.bottomRightX,
                        player.bottomLeftX, player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY)
                        && player.invulnerableTicks >= 30 && !bombActive) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        deathBounce = true;
                        player.moving = false;
                        deathY = player.gridY;
                        deathX = player.gridX;
                        bosses[0].bullets[3][0] = 0;
                    }
                }
            }
            // Stage 4 adds the cannon (until destroyed), the body, the core and all three boss
            // shots.
            if (stage == 4 && bosses[0] != null) {
                if (!bosses[0].cannonDestroyed && !bosses[0].dead && overlaps(bosses[0].cannonBoxX[0],
                        bosses[0].cannonBoxX[1], bosses[0].cannonBoxX[2], bosses[0].cannonBoxX[3], bosses[0].cannonBoxY[0],
                        bosses[0].cannonBoxY[1], bosses[0].cannonBoxY[2], bosses[0].cannonBoxY[3], player.topLeftX, player.topRightX,
                        player.bottomRightX, player.bottomLeftX, player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY)
                        && player.invulnerableTicks >= 30 && !bombActive) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        deathBounce = true;
                        player.moving = false;
                        deathY = player.gridY;
                        deathX = player.gridX;
                    }
                }
                if (!bosses[0].dead && overlaps(bosses[0].bodyBoxX[0], bosses[0].bodyBoxX[1], bosses[0].bodyBoxX[2],
                        bosses[0].bodyBoxX[3], bosses[0].bodyBoxY[0], bosses[0].bodyBoxY[1], bosses[0].bodyBoxY[2],
                        bosses[0].bodyBoxY[3], player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY,
                        player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30 && !bombActive) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        deathBounce = true;
                        player.moving = false;
                        deathY = player.gridY;
                        deathX = player.gridX;
                    }
                }
                if (!bosses[0].dead && overlaps(bosses[0].coreBoxX[0], bosses[0].coreBoxX[1], bosses[0].coreBoxX[2],
                        bosses[0].coreBoxX[3], bosses[0].coreBoxY[0], bosses[0].coreBoxY[1], bosses[0].coreBoxY[2],
                        bosses[0].coreBoxY[3], player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX, player.topLeftY,
                        player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30 && !bombActive) {
                    if (player.health[0] > 0) {
                        player.health[0]--;
                        player.invulnerableTicks = 0;
                    }
                    if (player.health[0] == 0) {
                        player.dead = true;
                        deathBounce = true;
                        player.moving = false;
                        deathY = player.gridY;
                        deathX = player.gridX;
                    }
                }
                for (int shot = 0; shot < 3; shot++) {
                    if (bosses[0].bullets[3][shot] == 1 && !player.dead && overlaps(bosses[0].bulletBoxX[0][shot],
                            bosses[0].bulletBoxX[1][shot], bosses[0].bulletBoxX[2][shot], bosses[0].bulletBoxX[3][shot],
                            bosses[0].bulletBoxY[0][shot], bosses[0].bulletBoxY[1][shot], bosses[0].bulletBoxY[2][shot],
                            bosses[0].bulletBoxY[3][shot], player.topLeftX, player.topRightX, player.bottomRightX, player.bottomLeftX,
                            player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY) && player.invulnerableTicks >= 30
                            && !bombActive) {
                        if (player.health[0] > 0) {
                            player.health[0]--;
                            player.invulnerableTicks = 0;
                        }
                        if (player.health[0] == 0) {
                            player.dead = true;
                            deathBounce = true;
                            player.moving = false;
                            deathY = player.gridY;
                            deathX = player.gridX;
                            bosses[0].bullets[3][shot] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects any active pickup whose 12 by 12 box overlaps the player. Collecting replaces the
     * player's bullet table with a fresh 8 by 10 array, which clears shots in flight. Type 4 adds
     * a bomb; any other type becomes the weapon and scores 500. Tallies by type feed the stats
     * panel.
     */
    private void collectPickups() {
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i][3] == 1) {
                    int x;
                    int y;
                    // Stage 1 positions are 4-pixel units with y measured down from 128. Other
                    // stages convert tiles through the camera, as drawPickups does.
                    if (stage == 1) {
                        x = pickups[i][0] * 4;
                        y = 128 - pickups[i][1] * 4;
                    } else {
                        x = (pickups[i][0] * 4 - player.scrollOffset) * 4;
                        y = 204 - (pickups[i][1] * 4 - player.yOffset) * 4;
                    }
                    // The pickup box is 12 pixels wide and rises 12 pixels above y, the same cell
                    // that drawPickups fills.
                    if (overlaps(x, x + 12, x + 12, x, y - 12, y - 12, y, y, player.topLeftX, player.topRightX, player.bottomRightX,
                            player.bottomLeftX, player.topLeftY, player.topRightY, player.bottomRightY, player.bottomLeftY)) {
                        player.bullets = null;
                        player.bullets = new int[8][10];
                        player.burstCount = 0;
                        player.nextSlot = 0;
                        // type 4 is an extra bomb, other types change the weapon
                        if (pickups[i][2] != 4) {
                            player.weapon = pickups[i][2];
                            score += 500;
                        } else if (player.bombs < 9) {
                            player.bombs++;
                        }
                        pickups[i][3] = 0;
                        if (pickups[i][2] == 1) {
                            spreadPickups++;
                        } else if (pickups[i][2] == 2) {
                            missilePickups++;
                        } else if (pickups[i][2] == 4) {
                            bombPickups++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Player shots and bombs against the bosses in stages 2 to 4; a shot needs its active flag and
     * a counter above 0. Stage 2 tests every shot against three heads, 1333 points per kill. Stage
     * 3 tests one head, 8000. Stage 4 tests the head while vulnerable and the cannon while
     * exposed, and the body and arm absorb shots; a kill scores 10000. A bomb deals 500 per part,
     * limited by bombHit or cannonBombHit.
     */
    private void checkBossHits() {
        switch (stage) {
            case 2:
                for (int i = 0; i < 10; i++) {
                    if (player.bullets[7][i] == 1 && player.bullets[6][i] > 0 && bossActive) {
                        for (int index = 0; index < bosses.length; index++) {
                            if (bosses[index] != null) {
                                if (!bosses[index].dead && overlaps(player.bulletBoxX[0][i], player.bulletBoxX[1][i],
                                        player.bulletBoxX[2][i], player.bulletBoxX[3][i], player.bulletBoxY[0][i], player.bulletBoxY[1][i],
                                        player.bulletBoxY[2][i], player.bulletBoxY[3][i], bosses[index].headX1, bosses[index].headX2,
                                        bosses[index].headX3, bosses[index].headX4, bosses[index].headY1,
                                        bosses[index].headY2, bosses[index].headY3, bosses[index].headY4)) {
                                    bosses[index].flashing = true;
                                    if (bosses[index].health > 0) {
                                        bosses[index].health -= StatusCodes.shotDamage[player.bullets[2][i]];
                                        player.bullets[7][i] = 0;
                                        player.explosionFrame[i] = 1;
                                    }
                                    if (bosses[index].health <= 0) {
                                        bosses[index].dead = true;
                                        score += 1333;
                                    }
                                }
                                if (!bosses[index].dead) {
                                    // In stage 2 the bomb test sits inside the shot loop, so it
                                    // runs only while a shot is active. The head's reference point
                                    // is headX1 + 6, headY1 + 14.
                                    int dx = bosses[index].headX1 + 6 - (bombX - player.scrollOffset) * 4;
                                    int dy = bosses[index].headY1 + 14 - (204 - (bombY - player.yOffset) * 4);
                                    if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && bombActive
                                            && !bosses[index].dead) {
                                        if (bosses[index].health > 0 && !bosses[index].bombHit) {
                                            bosses[index].health -= 500;
                                            bosses[index].bombHit = true;
                                        }
                                        if (bosses[index].health <= 0) {
                                            bosses[index].dead = true;
                                            score += 1333;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 3:
                if (bosses[0] != null) {
                    for (int i = 0; i < 10; i++) {
                        if (player.bullets[7][i] != 0 && player.bullets[6][i] > 0 && overlaps(player.bulletBoxX[0][i],
                                player.bulletBoxX[1][i], player.bulletBoxX[2][i], player.bulletBoxX[3][i], player.bulletBoxY[0][i],
                                player.bulletBoxY[1][i], player.bulletBoxY[2][i], player.bulletBoxY[3][i], bosses[0].headX1,
                                bosses[0].headX2, bosses[0].headX3, bosses[0].headX4, bosses[0].headY1, bosses[0].headY2,
                                bosses[0].headY3, bosses[0].headY4) && !bosses[0].dead) {
                            if (bosses[0].health > 0) {
                                bosses[0].flashing = true;
                                bosses[0].health -= StatusCodes.shotDamage[player.bullets[2][i]];
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 8000;
                            }
                            player.bullets[7][i] = 0;
                            player.explosionFrame[i] = 1;
                        }
                        // The stage 3 bomb reference point is the head corner offset by 2 and 3
                        // pixels.
                        int dx = bosses[0].headX1 + 2 - (bombX - player.scrollOffset) * 4;
                        int dy = bosses[0].headY1 + 3 - (204 - (bombY - player.yOffset) * 4);
                        if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && bombActive && !bosses[0].dead) {
                            if (bosses[0].health > 0 && !bosses[0].bombHit) {
                                bosses[0].health -= 500;
                                bosses[0].bombHit = true;
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 8000;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (bosses[0] != null) {
                    for (int i = 0; i < 10; i++) {
                        if (bosses[0].vulnerable && player.bullets[7][i] != 0 && player.bullets[6][i] > 0
                                && overlaps(player.bulletBoxX[0][i], player.bulletBoxX[1][i], player.bulletBoxX[2][i],
                                        player.bulletBoxX[3][i], player.bulletBoxY[0][i], player.bulletBoxY[1][i], player.bulletBoxY[2][i],
                                        player.bulletBoxY[3][i], bosses[0].headX1, bosses[0].headX2, bosses[0].headX3,
                                        bosses[0].headX4, bosses[0].headY1, bosses[0].headY2, bosses[0].headY3,
                                        bosses[0].headY4) && !bosses[0].dead) {
                            if (!bosses[0].flashing) {
                                bosses[0].flashing = true;
                            }
                            player.bullets[7][i] = 0;
                            player.explosionFrame[i] = 1;
                            if (bosses[0].health > 0) {
                                bosses[0].health -= StatusCodes.shotDamage[player.bullets[2][i]];
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 10000;
                            }
                        }
                        int dx = bosses[0].headX1 + 2 - (bombX - player.scrollOffset) * 4;
                        int dy = bosses[0].headY1 + 3 - (204 - (bombY - player.yOffset) * 4);
                        if (dx * dx + dy * dy <= bombRadius * 16 * bombRadius && bombActive && !bosses[0].dead) {
                            if (!bosses[0].flashing) {
                                bosses[0].flashing = true;
                            }
                            if (bosses[0].health > 0 && !bosses[0].bombHit) {
                                bosses[0].health -= 500;
                                bosses[0].bombHit = true;
                            }
                            if (bosses[0].health <= 0) {
                                bosses[0].dead = true;
                                score += 10000;
                            }
                        }
                        // The stage 4 cannon takes damage only while exposed and not destroyed. At
                        // zero health it is destroyed and hidden, and checkPlayerHits stops
                        // testing it.
                        if (bosses[0].cannonExposed && player.bullets[7][i] != 0) {
                            if (player.bullets[7][i] != 0 && player.bullets[6][i] > 0 && overlaps(player.bulletBoxX[0][i],
                                    player.bulletBoxX[1][i], player.bulletBoxX[2][i], player.bulletBoxX[3][i], player.bulletBoxY[0][i],
                                    player.bulletBoxY[1][i], player.bulletBoxY[2][i], player.bulletBoxY[3][i], bosses[0].cannonBoxX[0],
                                    bosses[0].cannonBoxX[1], bosses[0].cannonBoxX[2], bosses[0].cannonBoxX[3],
                                    bosses[0].cannonBoxY[0], bosses[0].cannonBoxY[1], bosses[0].cannonBoxY[2],
                                    bosses[0].cannonBoxY[3]) && !bosses[0].dead && !bosses[0].cannonDestroyed) {
                                if (bosses[0].cannonHealth > 0) {
                                    bosses[0].cannonHealth -= StatusCodes.shotDamage[player.bullets[2][i]];
                                    player.bullets[7][i] = 0;
                                    player.explosionFrame[i] = 1;
                                }
                                if (bosses[0].cannonHealth <= 0) {
                                    bosses[0].cannonDestroyed = true;
                                    bosses[0].cannonExposed = false;
                                }
                            }
                            int cannonDx = bosses[0].cannonBoxX[0] + 13 - (bombX - player.scrollOffset) * 4;
                            int cannonDy = bosses[0].cannonBoxY[0] + 6 - (204 - (bombY - player.yOffset) * 4);
                            if (cannonDx * cannonDx + cannonDy * cannonDy <= bombRadius * 16 * bombRadius && bombActive
                                    && !bosses[0].dead && !bosses[0].cannonDestroyed) {
                                if (bosses[0].cannonHealth > 0 && !bosses[0].cannonBombHit) {
                                    bosses[0].cannonHealth -= 500;
                                    bosses[0].cannonBombHit = true;
                                }
                                if (bosses[0].cannonHealth <= 0) {
                                    bosses[0].cannonDestroyed = true;
                                    bosses[0].cannonExposed = false;
                                }
                            }
                        }
                        // Shots striking the body or the arm are used up with an explosion but
                        // deal no damage.
                        if (player.bullets[7][i] != 0 && player.bullets[6][i] > 0 && overlaps(player.bulletBoxX[0][i],
                                player.bulletBoxX[1][i], player.bulletBoxX[2][i], player.bulletBoxX[3][i], player.bulletBoxY[0][i],
                                player.bulletBoxY[1][i], player.bulletBoxY[2][i], player.bulletBoxY[3][i], bosses[0].bodyBoxX[0],
                                bosses[0].bodyBoxX[1], bosses[0].bodyBoxX[2], bosses[0].bodyBoxX[3], bosses[0].bodyBoxY[0],
                                bosses[0].bodyBoxY[1], bosses[0].bodyBoxY[2], bosses[0].bodyBoxY[3])) {
                            player.bullets[7][i] = 0;
                            player.explosionFrame[i] = 1;
                        }
                        if (player.bullets[7][i] != 0 && player.bullets[6][i] > 0 && overlaps(player.bulletBoxX[0][i],
                                player.bulletBoxX[1][i], player.bulletBoxX[2][i], player.bulletBoxX[3][i], player.bulletBoxY[0][i],
                                player.bulletBoxY[1][i], player.bulletBoxY[2][i], player.bulletBoxY[3][i], bosses[0].armBoxX[0],
                                bosses[0].armBoxX[1], bosses[0].armBoxX[2], bosses[0].armBoxX[3], bosses[0].armBoxY[0],
                                bosses[0].armBoxY[1], bosses[0].armBoxY[2], bosses[0].armBoxY[3])) {
                            player.bullets[7][i] = 0;
                            player.explosionFrame[i] = 1;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // true when a corner of either quad lies inside the other one, or one contains the other
    public boolean overlaps(int ax1, int ax2, int ax3, int ax4, int ay1, int ay2, int ay3, int ay4, int bx1, int bx2,
            int bx3, int bx4, int by1, int by2, int by3, int by4) {
        // Corners are ordered top-left, top-right, bottom-right, bottom-left. Each quad is treated
        // as the box from x1 to x2 and from y1 to y4, edges included. Example: a = (0..10, 0..10)
        // and b = (10..20, 5..15). a's bottom-right corner (10, 10) lies inside b, so the result
        // is true.
        if (ax1 >= bx1 && ax1 <= bx2 && ay1 <= by4 && ay1 >= by1) {
            return true;
        }
        if (ax2 >= bx1 && ax2 <= bx2 && ay2 <= by4 && ay2 >= by1) {
            return true;
        }
        if (ax3 >= bx1 && ax3 <= bx2 && ay3 <= by4 && ay3 >= by1) {
            return true;
        }
        if (ax4 >= bx1 && ax4 <= bx2 && ay4 <= by4 && ay4 >= by1) {
            return true;
        }
        if (bx1 >= ax1 && bx1 <= ax2 && by1 <= ay4 && by1 >= ay1) {
            return true;
        }
        if (bx2 >= ax1 && bx2 <= ax2 && by2 <= ay4 && by2 >= ay1) {
            return true;
        }
        if (bx3 >= ax1 && bx3 <= ax2 && by3 <= ay4 && by3 >= ay1) {
            return true;
        }
        if (bx4 >= ax1 && bx4 <= ax2 && by4 <= ay4 && by4 >= ay1) {
            return true;
        }
        // The last two tests catch crossing boxes where no corner lies inside the other, such as a
        // wide flat box across a tall thin one.
        if (ax1 >= bx1 && ax2 <= bx2 && by1 >= ay1 && by4 <= ay4) {
            return true;
        }
        if (bx1 >= ax1 && bx2 <= ax2 && ay1 >= by1 && ay4 <= by4) {
            return true;
        }
        return false;
    }

    /**
     * Prints the heap in use, as total memory minus free memory.
     */
    private void logMemory() {
        System.out.println("used memory:"
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
    }

    /**
     * Draws the current state. In play it draws the stage background and map, enemies or planes,
     * bosses, bomb, pickups, player and shots, runs checkCollisions, then draws explosions, the
     * HUD and any continue prompt. During a transition it draws the door or the fade and, later,
     * the stats panel. Menus and the logo, loading and finished screens are built from fixed text
     * and images. Any exception leads to the catch below.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (screenState) {
                case stateLogo:
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, 204);
                    // The logo is loaded on each frame it is shown and centred with
                    // HCENTER|VCENTER.
                    graphics.drawImage(loadImage("/load/logo.png"), screenWidth >> 1, 102, 1 | 2);
                    if (introTicks == 5) {
                        screenState = stateLoading;
                    }
                    break;
                case stateLoading:
                    graphics.setClip(0, 0, screenWidth, 204);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 204);
                    graphics.setColor(16776960);
                    graphics.drawString("\u8bf7\u7a0d\u5019\u2026", screenWidth >> 1, 102, 1 | 0x10);
                    break;
                case statePlaying:
                    // The playfield is drawn unless a transition runs or the screen is frozen. The
                    // continue prompt forces it, so the prompt still shows.
                    if (!transitioning && !screenFrozen || gameOverShown) {
                        switch (stage) {
                            case 1:
                                // Stage 1 background: a solid fill over the top 172 pixels, a
                                // 32-pixel ground band cut from stageImage, and two copies of the
                                // cloud band one screen apart that scroll left with cloudX.
                                graphics.setColor(4358903);
                                graphics.fillRect(0, 0, screenWidth, 172);
                                for (int i = 0; i < screenWidth / 16; i++) {
                                    graphics.setClip(i * 6, 172, screenWidth, 32);
                                    graphics.drawImage(stageImage, i * 16, 129, 4 | 0x10);
                                }
                                cloudTick++;
                                if (cloudX < screenWidth) {
                                    for (int i = 0; i <= screenWidth / 64; i++) {
                                        graphics.setClip(cloudX + i * 64, 10, 64, 41);
                                        graphics.drawImage(stageImage, cloudX + i * 64, 10, 4 | 0x10);
                                    }
                                }
                                if (cloudX < screenWidth) {
                                    for (int i = 0; i <= screenWidth / 64; i++) {
                                        graphics.setClip(screenWidth + cloudX + i * 64, 10, 64, 41);
                                        graphics.drawImage(stageImage, screenWidth + cloudX + i * 64, 10, 4 | 0x10);
                                    }
                                }
                                // Clouds advance cloudStep pixels every cloudInterval frames and
                                // wrap once a full screen width has passed.
                                if (cloudTick >= cloudInterval) {
                                    cloudTick = 0;
                                    cloudX -= cloudStep;
                                    if (cloudX < 0 - screenWidth) {
                                        cloudX = 0;
                                    }
                                }
                                break;
                            case 2:
                                graphics.setClip(0, 0, screenWidth, 204);
                                if (!bossActive) {
                                    // 13 stripe rows of 16 pixels cover the 204-pixel play area,
                                    // alternating with flickerPhase. A black bar then covers the
                                    // area above the map once the camera nears its top.
                                    for (int i = 0; i < 13; i++) {
                                        if (flickerPhase == 0) {
                                            graphics.drawImage(stripeA, 0, i * 16, 4 | 0x10);
                                        } else {
                                            graphics.drawImage(stripeB, 0, i * 16, 4 | 0x10);
                                        }
                                    }
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, viewTilesH * 16 - ((mapHeight - 8) * 16 - player.yOffset * 4));
                                    drawEnemyTiles(graphics);
                                } else {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, screenWidth, 204);
                                    // Stage 2 boss area: a black background with two 32 by 32
                                    // windows into stage2Combine, placed from column 28 relative
                                    // to scrollOffset. Once all three bosses are gone, a centred
                                    // prompt is drawn near the bottom.
                                    graphics.setClip((28 - player.scrollOffset) * 4 - doorWidth * 2 - 16, 20, 32, 32);
                                    graphics.drawImage(stage2Combine, (28 - player.scrollOffset) * 4 + doorWidth * 2 - 16, 4, 4 | 0x10);
                                    graphics.setClip((28 - player.scrollOffset) * 4 - doorWidth * 2 - 16, 60, 32, 32);
                                    graphics.drawImage(stage2Combine, (28 - player.scrollOffset) * 4 - doorWidth * 2 - 16, 12, 4 | 0x10);
                                    if (bosses != null && bosses[0] == null && bosses[1] == null && bosses[2] == null) {
                                        graphics.setClip(0, 0, screenWidth, 204);
                                        graphics.setColor(16711680);
                                        graphics.drawString("\u6309\u8df3\u952e\u8fc7\u5173", screenWidth >> 1, 172, 1 | 0x20);
                                    }
                                }
                                drawMap(graphics);
                                break;
                            case 3:
                                graphics.setColor(4358903);
                                graphics.fillRect(0, 0, screenWidth, 172);
                                graphics.setClip(0, 172, screenWidth, 32);
                                for (int i = 0; i < screenWidth / 16; i++) {
                                    graphics.drawImage(stageImage, i * 16, 129, 4 | 0x10);
                                }
                                // The two stage 3 ground pieces, each clipped to 31 by 24 pixels
                                // at the bottom.
                                graphics.setClip(groundX1, 180, 31, 24);
                                graphics.drawImage(stage3Ground, groundX1, 180, 4 | 0x10);
                                graphics.setClip(groundX2 + 20, 180, 31, 24);
                                graphics.drawImage(stage3Ground, groundX2 + 20, 180, 4 | 0x10);
                                drawMap(graphics);
                                drawEnemyTiles(graphics);
                                break;
                            case 4:
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, 204);
                                drawMap(graphics);
                                drawEnemyTiles(graphics);
                                break;
                            default:
                                break;
                        }
                        graphics.setClip(0, 0, screenWidth, 204);
                        // Enemy sprites are chosen by kind: 0 soldier, 1 sniper, 4 emplacement, 5
                        // bunker. Other kinds are not drawn.
                        switch (stage) {
                            case 1:
                                if (planes != null) {
                                    for (int i = 0; i < planes.length; i++) {
                                        if (planes[i] != null) {
                                            if (!planes[i].dead) {
                                                planes[i].drawPlane(graphics);
                                            }
                                            if (planes[i].dead) {
                                                planes[i].drawWreck(graphics);
                                            }
                                        }
                                    }
                                }
                                break;
                            case 2:
                            case 3:
                            case 4:
                                if (enemies != null && !scrollingToBoss) {
                                    for (int i = 0; i < enemies.length; i++) {
                                        if (enemies[i] != null) {
                                            switch (enemies[i].kind) {
                                                case 0:
                                                    enemies[i].drawSoldier(graphics);
                                                    break;
                                                case 1:
                                                    enemies[i].drawSniper(graphics);
                                                    break;
                                                case 4:
                                                    enemies[i].drawEmplacement(graphics);
                                                    break;
                                                case 5:
                                                    enemies[i].drawBunker(graphics);
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (stage == 1) {
                            player.drawPlatforms(graphics);
                        }
                        // Bosses are drawn per stage. Stage 4 first draws the visible sparkles
                        // behind the boss: large white or small yellow, by their size flag.
                        if (bossActive) {
                            switch (stage) {
                                case 1:
                                    if (bosses[0] != null) {
                                        bosses[0].draw(graphics);
                                        if (!bosses[0].dead) {
                                            bosses[0].drawShots(graphics);
                                            bosses[0].drawBeam(graphics);
                                        }
                                    }
                                    break;
                                case 2:
                                    for (int i = 0; i < 3; i++) {
                                        if (bosses[i] != null) {
                                            bosses[i].draw(graphics);
                                            if (!bosses[i].dead) {
                                                bosses[i].drawShots(graphics);
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    if (bosses[0] != null) {
                                        bosses[0].draw(graphics);
                                        if (!bosses[0].dead) {
                                            bosses[0].drawShots(graphics);
                                        }
                                    }
                                    break;
                                case 4:
                                    if (bosses[0] != null) {
                                        for (int i = 0; i < 5; i++) {
                                            if (sparkles[i][3] == 1) {
                                                if (sparkles[i][2] == 1) {
                                                    drawSparkle(sparkles[i][0], sparkles[i][1], graphics, 16777215);
                                                } else {
                                                    drawSmallSparkle(sparkles[i][0], sparkles[i][1], graphics, 16776960);
                                                }
                                            }
                                        }
                                        bosses[0].draw(graphics);
                                        if (!bosses[0].dead) {
                                            bosses[0].drawShots(graphics);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The bomb blast is converted to screen pixels. Stages 2 to 4 go through
                        // the camera with 4-pixel cells. Stage 1 uses 7-pixel cells lifted 38
                        // pixels, half of 204 − 128. The radius is bombRadius × 4.
                        if (!stageDone && bombActive) {
                            if (stage != 1) {
                                drawBombBlast(graphics, (bombX - player.scrollOffset) * 4, 204 - (bombY - player.yOffset) * 4,
                                        bombRadius * 4);
                            } else {
                                int blastX = bombX * 7;
                                int blastY = 204 - bombY * 7;
                                drawBombBlast(graphics, blastX, blastY - (204 - 128 >> 1), bombRadius * 4);
                            }
                        }
                        drawPickups(graphics);
                        graphics.setClip(0, 0, screenWidth, 204);
                        // The dead sprite is drawn once the death bounce is over, facing by
                        // direction, unless the continue prompt is up. Otherwise the normal sprite
                        // is drawn only when invulnerableTicks % 6 is below 4, which makes it
                        // blink during the grace period.
                        if (player.dead && (!player.dead || !deathBounce)) {
                            if (!gameOverShown) {
                                graphics.setClip(0, 0, screenWidth, 204);
                                int scaleY;
                                if (stage == 1) {
                                    scaleY = 7;
                                } else {
                                    scaleY = 4;
                                }
                                if (player.direction == 2) {
                                    graphics.drawImage(deadLeft, (player.gridX - player.scrollOffset) * player.tileWidth - 4,
                                            204 - (player.gridY - player.yOffset) * scaleY, 4 | 0x20);
                                } else {
                                    graphics.drawImage(deadRight, (player.gridX - player.scrollOffset) * player.tileWidth - 5,
                                            204 - (player.gridY - player.yOffset) * scaleY, 4 | 0x20);
                                }
                            }
                        } else {
                            switch (stage) {
                                case 1:
                                    if (player.invulnerableTicks % 6 >= 0 && player.invulnerableTicks % 6 < 4) {
                                        player.drawFlying(graphics);
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    if (player.invulnerableTicks % 6 >= 0 && player.invulnerableTicks % 6 < 4) {
                                        player.drawWalking(graphics);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Enemy shots are shown only in normal play.
                        if (!stageDone && !bossActive && enemies != null) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i] != null && !scrollingToBoss) {
                                    enemies[i].drawProjectile(graphics);
                                }
                            }
                        }
                        graphics.setClip(0, 0, screenWidth, 204);
                        // Player shots and the muzzle flash are drawn until the stage ends or the
                        // stage 4 boss is beaten. The sum of the 10 active flags skips drawing
                        // when no shot is live.
                        if (bossDefeated != 1 && !stageDone) {
                            if (player.bullets[7][0] + player.bullets[7][1] + player.bullets[7][2] + player.bullets[7][3]
                                    + player.bullets[7][4] + player.bullets[7][5] + player.bullets[7][6] + player.bullets[7][7]
                                    + player.bullets[7][8] + player.bullets[7][9] > 0) {
                                switch (player.weapon) {
                                    case 0:
                                        player.drawBullets(graphics);
                                        break;
                                    case 1:
                                        player.drawSpread(graphics);
                                        break;
                                    case 2:
                                        player.drawMissiles(graphics);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // flameTick climbs to 2 and stays there, so the flash shows only on
                            // the frame it reaches 1.
                            if (player.flameTick < 2) {
                                player.flameTick++;
                            }
                            if (player.flameTick > 0 && player.flameTick < 2 && !player.dead) {
                                graphics.drawImage(gunFlame, player.muzzleX, player.muzzleY, 4 | 0x10);
                            }
                        }
                        // Collision checks run from paint, once per painted frame, before hit
                        // explosions are drawn.
                        checkCollisions();
                        if (player != null) {
                            player.drawExplosions(graphics);
                        }
                        if (!bossActive) {
                            switch (stage) {
                                case 1:
                                    skyTick++;
                                    // Stage 1 foreground sky strips: two 77 by 21 pieces of
                                    // stageImage that move 16 pixels every third frame, each
                                    // wrapping to the right once off the left.
                                    if (skyX1 < screenWidth && skyX1 > -77) {
                                        graphics.setClip(skyX1, 81, 77, 21);
                                        graphics.drawImage(stageImage, skyX1, 6, 4 | 0x10);
                                    }
                                    if (skyX2 < screenWidth && skyX2 > -77) {
                                        graphics.setClip(skyX2, 31, 77, 21);
                                        graphics.drawImage(stageImage, skyX2, -44, 4 | 0x10);
                                    }
                                    if (skyTick == 3) {
                                        skyTick = 0;
                                        skyX1 -= 16;
                                        skyX2 -= 16;
                                        if (skyX1 < -77) {
                                            skyX1 = screenWidth;
                                        }
                                        if (skyX2 < -77) {
                                            skyX2 = 208;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        graphics.setClip(0, 0, getWidth(), getHeight());
                        // HUD along the top: a weapon icon for types 1 and 2, two icons followed
                        // by the bomb count at x 53, and an icon with the lives.
                        switch (player.weapon) {
                            case 1:
                                graphics.setClip(20, 2, 12, 12);
                                graphics.drawImage(hudSprites, 20, 2, 4 | 0x10);
                                break;
                            case 2:
                                graphics.setClip(20, 2, 12, 12);
                                graphics.drawImage(hudSprites, -4, 2, 4 | 0x10);
                                break;
                            default:
                                break;
                        }
                        graphics.setColor(16711680);
                        graphics.setClip(33, 2, 12, 12);
                        graphics.drawImage(hudSprites, 21, 2, 4 | 0x10);
                        graphics.setClip(45, 2, 8, 12);
                        graphics.drawImage(hudSprites, 9, 2, 4 | 0x10);
                        graphics.setClip(0, 0, screenWidth, 204);
                        graphics.drawString("" + player.bombs, 53, 2, 4 | 0x10);
                        graphics.setClip(1, 2, 8, 12);
                        graphics.drawImage(hudSprites, -35, 2, 4 | 0x10);
                        graphics.setClip(0, 0, screenWidth, 204);
                        // Lives print as two digits through string concatenation; 3 lives shows
                        // 03.
                        graphics.drawString("" + player.lives / 10 + player.lives % 10, 9, 2, 4 | 0x10);
                        // One health block per point, 7 pixels wide, drawn leftward from x 167.
                        for (int i = 0; i < player.health[0]; i++) {
                            graphics.setColor(16776960);
                            graphics.fillRect(167 - i * 7, 1, 7, 12);
                            graphics.setColor(16711680);
                            graphics.fillRect(168 - i * 7, 2, 5, 10);
                        }
                        // Boss health bars, 40 pixels wide at the top right, one per boss, 6
                        // pixels apart. The red part is the lost share, (maxHealth − health) × 40
                        // / maxHealth. For example, 750 of 1000 left shows 10 red and 30 yellow
                        // pixels.
                        if (bossActive && bosses != null) {
                            for (int i = 0; i < bosses.length; i++) {
                                if (bosses[i] != null) {
                                    int lost = (bosses[i].maxHealth - bosses[i].health) * 40 / bosses[i].maxHealth;
                                    graphics.setClip(screenWidth - 40, 14 + i * 6, 40, 5);
                                    graphics.setColor(16711680);
                                    graphics.fillRect(screenWidth - 40, 14 + i * 6, lost, 5);
                                    graphics.setColor(16776960);
                                    graphics.fillRect(screenWidth - 40 + lost, 14 + i * 6, 40 - lost, 5);
                                }
                            }
                        }
                        // The continue prompt covers the playfield. The remaining count shown is
                        // maxContinues − continuesUsed + 1, and the soft key labels sit in the
                        // bottom corners.
                        if (gameOverShown) {
                            graphics.setClip(0, 0, screenWidth, 204);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 204);
                            graphics.setColor(16711680);
                            graphics.drawString("\u6e38\u620f\u7ed3\u675f", screenWidth >> 1, 68, 1 | 0x10);
                            graphics.drawString("\u5269\u4f59\u6b21\u6570\uff1a"
                                    + (maxContinues - continuesUsed + 1), screenWidth >> 1, 102, 1 | 0x10);
                            graphics.drawString("\u7ee7\u7eed\u5417\uff1f", screenWidth >> 1, 136, 1 | 0x10);
                            graphics.drawString("\u662f", 5, 201, 4 | 0x20);
                            graphics.drawString("\u5426", screenWidth - 5, 201, 8 | 0x20);
                        }
                        break;
                    }
                    // Transition. In stage 2 with lives left, an opening door is drawn: a blue bar
                    // doorWidth × 4 wide around column 28, with the two stage2Combine pieces
                    // moving apart with it. Every other case draws the corner fade.
                    if (stage == 2 && player.lives > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, 204);
                        graphics.setColor(255);
                        graphics.fillRect((28 - player.scrollOffset) * 4 - doorWidth * 2, 0, doorWidth * 4, 188);
                        if (stage2Combine != null) {
                            graphics.setClip((28 - player.scrollOffset) * 4 - doorWidth * 2 - 16 + doorWidth * 4, 20, 32, 32);
                            graphics.drawImage(stage2Combine, (28 - player.scrollOffset) * 4 - doorWidth * 2 - 16 + doorWidth * 4,
                                    4, 4 | 0x10);
                            graphics.setClip((28 - player.scrollOffset) * 4 - doorWidth * 2 - 16, 60, 32, 32);
                            graphics.drawImage(stage2Combine, (28 - player.scrollOffset) * 4 - doorWidth * 2 - 16, 12, 4 | 0x10);
                        }
                        doorWidth++;
                    } else {
                        graphics.setClip(0, 0, screenWidth, 204);
                        drawTransition(graphics, screenWidth, 204, this.fadeMode, 0, fadeStep);
                    }
                    // Once the fade has been black for two frames, the stats are drawn over it:
                    // lives, score and the pickup tallies with their icons.
                    if (transitionTicks > 1) {
                        graphics.setClip(0, 0, screenWidth, 204);
                        graphics.setColor(16711680);
                        graphics.drawString("\u751f\u547d : " + player.lives, 50,
                                40, 4 | 0x10);
                        graphics.setColor(16776960);
                        graphics.drawString("\u5f97\u5206 : " + score, 50,
                                40 + graphics.getFont().getHeight() + 2, 4 | 0x10);
                        graphics.drawString(" : " + spreadPickups, 65,
                                40 + (graphics.getFont().getHeight() + 2) * 2, 4 | 0x10);
                        graphics.drawString(" : " + missilePickups, 65,
                                40 + (graphics.getFont().getHeight() + 2) * 3, 4 | 0x10);
                        graphics.drawString(" : " + bombPickups, 65,
                                40 + (graphics.getFont().getHeight() + 2) * 4, 4 | 0x10);
                        graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 2, 12, 12);
                        graphics.drawImage(hudSprites, 50, 40 + (graphics.getFont().getHeight() + 2) * 2, 4 | 0x10);
                        graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 3, 12, 12);
                        graphics.drawImage(hudSprites, 26, 40 + (graphics.getFont().getHeight() + 2) * 3, 4 | 0x10);
                        graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 4, 12, 12);
                        graphics.drawImage(hudSprites, 38, 40 + (graphics.getFont().getHeight() + 2) * 4, 4 | 0x10);
                    }
                    break;
                // Final screen: the same stats as in the transition plus closing text at the
                // bottom. keyPressed returns to the menu on the right soft key.
                case stateFinished:
                    graphics.setClip(0, 0, screenWidth, 204);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, 204);
                    graphics.setColor(16711680);
                    graphics.drawString("\u751f\u547d : " + player.lives, 50, 40,
                            4 | 0x10);
                    graphics.setColor(16776960);
                    graphics.drawString("\u5f97\u5206 : " + score, 50,
                            40 + graphics.getFont().getHeight() + 2, 4 | 0x10);
                    graphics.drawString(" : " + spreadPickups, 65,
                            40 + (graphics.getFont().getHeight() + 2) * 2, 4 | 0x10);
                    graphics.drawString(" : " + missilePickups, 65,
                            40 + (graphics.getFont().getHeight() + 2) * 3, 4 | 0x10);
                    graphics.drawString(" : " + bombPickups, 65,
                            40 + (graphics.getFont().getHeight() + 2) * 4, 4 | 0x10);
                    graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 2, 12, 12);
                    graphics.drawImage(hudSprites, 50, 40 + (graphics.getFont().getHeight() + 2) * 2, 4 | 0x10);
                    graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 3, 12, 12);
                    graphics.drawImage(hudSprites, 26, 40 + (graphics.getFont().getHeight() + 2) * 3, 4 | 0x10);
                    graphics.setClip(50, 40 + (graphics.getFont().getHeight() + 2) * 4, 12, 12);
                    graphics.drawImage(hudSprites, 38, 40 + (graphics.getFont().getHeight() + 2) * 4, 4 | 0x10);
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.drawString("\u611f\u8c22\u60a8\u4f7f\u7528", 50, 204 - graphics.getFont().getHeight() * 3,
                            4 | 0x10);
                    graphics.drawString("\u793a\u4f8b\u5f00\u53d1\u5546\u7684\u6e38\u620f", 50,
                            204 - graphics.getFont().getHeight() * 2, 4 | 0x10);
                    graphics.setColor(16711680);
                    graphics.drawString("\u53f3\u952e\u8fd4\u56de\u83dc\u5355", screenWidth - 5,
                            204 - graphics.getFont().getHeight() - 2, 8 | 0x10);
                    break;
                case stateMenu:
                    graphics.setColor(16711680);
                    switch (menuPage) {
                        // Main page: only the highlighted item's label is drawn, clipped over the
                        // cover image, with the cancel and ok images in the bottom corners.
                        case pageMain:
                            graphics.setClip(0, 0, screenWidth, 204);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 204);
                            graphics.drawImage(coverImage, screenWidth >> 1, 204, 1 | 0x20);
                            graphics.setColor(16711680);
                            graphics.setClip(66, 162, 84, 20);
                            switch (menuIndex) {
                                case itemStart:
                                    graphics.drawString("\u5f00     \u59cb", screenWidth >> 1, 162, 1 | 0x10);
                                    break;
                                case itemOptions:
                                    graphics.drawString("\u9009     \u9879", screenWidth >> 1, 162, 1 | 0x10);
                                    break;
                                case itemHelp:
                                    graphics.drawString("\u5e2e     \u52a9", screenWidth >> 1, 162, 1 | 0x10);
                                    break;
                                case itemAbout:
                                    graphics.drawString("\u5173     \u4e8e", screenWidth >> 1, 162, 1 | 0x10);
                                    break;
                                case itemExit:
                                    graphics.drawString("\u9000     \u51fa", screenWidth >> 1, 162, 1 | 0x10);
                                    break;
                                default:
                                    break;
                            }
                            graphics.setClip(0, 0, screenWidth, 204);
                            graphics.drawImage(loadingImage, screenWidth - 14, 2, 8 | 0x10);
                            graphics.drawImage(cancelImage, 2, 204, 4 | 0x20);
                            graphics.drawImage(okImage, screenWidth - cancelImage.getWidth(), 204, 4 | 0x20);
                            break;
                        // The options page shows the sound setting from sound.soundEnabled.
                        case pageOptions:
                            graphics.setClip(0, 0, screenWidth, 204);
                            graphics.setColor(5262994);
                            graphics.fillRect(0, 0, screenWidth, 204);
                            graphics.setColor(16711680);
                            graphics.drawString("\u58f0\u97f3 :", screenWidth >> 1, 102, 8 | 0x10);
                            if (sound.soundEnabled) {
                                graphics.drawString("\u5f00", screenWidth >> 1, 102, 4 | 0x10);
                            } else if (!sound.soundEnabled) {
                                graphics.drawString("\u5173", screenWidth >> 1, 102, 4 | 0x10);
                            }
                            graphics.drawImage(cancelImage, 2, 204, 4 | 0x20);
                            graphics.drawImage(okImage, screenWidth - cancelImage.getWidth(), 204, 4 | 0x20);
                            break;
                        // The help and about pages pass fixed text to drawPagedText, which wraps
                        // it once and shows one page at a time.
                        case pageHelp:
                            {
                                graphics.setClip(0, 0, screenWidth, 204);
                                graphics.setColor(5262994);
                                graphics.fillRect(0, 0, screenWidth, 204);
                                graphics.setClip(0, 5, screenWidth, 194);
                                graphics.setColor(16711680);
                                drawPagedText(30, 10, screenWidth - 40, 184, 16711680, graphics.getFont(),
                                        "\u6570\u5b570    \u4e0b\u8df3##\u6570\u5b571    \u5de6\u4e0a##\u6570\u5b572/\u4e0a\u952e    \u5411\u4e0a##\u6570\u5b573    \u53f3\u4e0a##\u6570\u5b574/\u5de6\u952e    \u5411\u5de6##\u6570\u5b575/\u4e2d\u952e    \u4e0a\u8df3##\u6570\u5b576/\u53f3\u952e    \u5411\u53f3##\u6570\u5b577    \u5de6\u4e0b##\u6570\u5b578/\u4e0b\u952e    \u8db4\u4e0b/\u5411\u4e0b##\u6570\u5b579    \u53f3\u4e0b##*\u952e    \u653e\u4fdd\u9669##\u5ba2\u670d\u7535\u8bdd:##000-00000000##\u5ba2\u670dEMAIL:##support@publisher.example",
                                        graphics);
                                graphics.setClip(0, 0, screenWidth, 204);
                                graphics.drawImage(cancelImage, 2, 204, 4 | 0x20);
                                break;
                            }
                        case pageAbout:
                            graphics.setClip(0, 0, screenWidth, 204);
                            graphics.setColor(5262994);
                            graphics.fillRect(0, 0, screenWidth, 204);
                            drawPagedText(30, 30, screenWidth - 40, 164, 16711680, graphics.getFont(),
                                    "\u793a\u4f8b\u516c\u53f8\u4ee3\u7406\u53d1\u884c##\u5ba2\u670d\u7535\u8bdd\u4e0eEmail:##000-00000000##support@publisher.example##\u53d1\u884c\u5546\u7f51\u7ad9:##http://games.publisher.example##\u5185\u5bb9\u63d0\u4f9b\u5546:##\u793a\u4f8b\u5f00\u53d1\u5546",
                                    graphics);
                            graphics.drawImage(cancelImage, 2, 204, 4 | 0x20);
                            break;
                        // The pause page lists four items in white and redraws the highlighted one
                        // in red at the same place. Items start 30 pixels inside a centred
                        // 128-pixel column and are spaced by the font height plus 3 pixels.
                        case pagePause:
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 204);
                            graphics.setColor(16777215);
                            graphics.drawString("\u7ee7\u7eed\u6e38\u620f", (screenWidth - 128 >> 1) + 30, 40, 4 | 0x10);
                            graphics.drawString("\u8fd4\u56de\u83dc\u5355", (screenWidth - 128 >> 1) + 30,
                                    40 + graphics.getFont().getHeight() + 3, 4 | 0x10);
                            graphics.drawString("\u58f0\u97f3:", (screenWidth - 128 >> 1) + 30,
                                    40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                            if (sound != null) {
                                if (sound.soundEnabled) {
                                    graphics.drawString("\u5f00",
                                            (screenWidth - 128 >> 1) + 30 + graphics.getFont().stringWidth("\u58f0\u97f3:"),
                                            40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                                } else {
                                    graphics.drawString("\u5173",
                                            (screenWidth - 128 >> 1) + 30 + graphics.getFont().stringWidth("\u58f0\u97f3:"),
                                            40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                                }
                            }
                            graphics.drawString("\u9000\u51fa\u7a0b\u5e8f", (screenWidth - 128 >> 1) + 30,
                                    40 + 3 * graphics.getFont().getHeight() + 9, 4 | 0x10);
                            switch (menuIndex) {
                                case itemResume:
                                    graphics.setColor(16711680);
                                    graphics.drawString("\u7ee7\u7eed\u6e38\u620f", (screenWidth - 128 >> 1) + 30, 40,
                                            4 | 0x10);
                                    break;
                                case itemMainMenu:
                                    graphics.setColor(16711680);
                                    graphics.drawString("\u8fd4\u56de\u83dc\u5355", (screenWidth - 128 >> 1) + 30,
                                            40 + graphics.getFont().getHeight() + 3, 4 | 0x10);
                                    break;
                                case itemSound:
                                    graphics.setColor(16711680);
                                    graphics.drawString("\u58f0\u97f3:", (screenWidth - 128 >> 1) + 30,
                                            40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                                    if (sound != null) {
                                        if (sound.soundEnabled) {
                                            graphics.drawString("\u5f00",
                                                    (screenWidth - 128 >> 1) + 30
                                                    + graphics.getFont().stringWidth("\u58f0\u97f3:"),
                                                    40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                                            break;
                                        }
                                        graphics.drawString("\u5173",
                                                (screenWidth - 128 >> 1) + 30 + graphics.getFont().stringWidth("\u58f0\u97f3:"),
                                                40 + 2 * graphics.getFont().getHeight() + 6, 4 | 0x10);
                                    }
                                    break;
                                case itemQuit:
                                    graphics.setColor(16711680);
                                    graphics.drawString("\u9000\u51fa\u7a0b\u5e8f", (screenWidth - 128 >> 1) + 30,
                                            40 + 3 * graphics.getFont().getHeight() + 9, 4 | 0x10);
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawImage(okImage, screenWidth - 2, 204, 8 | 0x20);
                            break;
                        default:
                            break;
                    }
                    break;
                // Debug screen, reached after the game loop failed; it draws the last statusCode.
                case debugScreen:
                    graphics.drawString("" + statusCode, 20, 40, 20);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // After any drawing failure, paint spins for 10 seconds and then sets quitRequested,
            // so run ends and the midlet exits.
            graphics.setClip(0, 0, screenWidth, 204);
            graphics.setColor(16776960);
            long failedAt = System.currentTimeMillis();
            while (System.currentTimeMillis() - failedAt < 10000L) {}
            quitRequested = true;
        }
    }

    /**
     * Game loop. Each pass handles one frame of the current state, then sleeps so that a frame
     * takes at least 80 ms, about 12 frames a second. Play frames update sound, invulnerability,
     * section, bomb and game logic, then the transition and the game-over trigger, and repaint
     * last. serviceRepaints waits for paint. An exception ends the loop with screenState set to
     * debugScreen, and midlet.exitGame is always called at the end.
     */
    public final void run() {
        try {
            while (!quitRequested) {
                long frameStart = System.currentTimeMillis();
                switch (screenState) {
                    // Logo: count frames; paint moves on after 5.
                    case stateLogo:
                        introTicks++;
                        repaint();
                        serviceRepaints();
                        break;
                    // Loading: the loading screen is painted first so it shows while
                    // loadCommonResources blocks, then the menu is shown.
                    case stateLoading:
                        repaint();
                        serviceRepaints();
                        loadCommonResources();
                        screenState = stateMenu;
                        repaint();
                        serviceRepaints();
                        break;
                    // Starting: builds stage 1 and puts platform 0 under the player before play
                    // begins.
                    case stateStarting:
                        initStage();
                        switch (stage) {
                            case 1:
                                platformX[0] = player.gridX;
                                platformY[0] = player.gridY;
                                break;
                            default:
                                break;
                        }
                        player.burstCount = 0;
                        screenState = statePlaying;
                        break;
                    case statePlaying:
                        if (sound != null && !paused) {
                            sound.update();
                        }
                        // invulnerableTicks climbs to 30 and stays there; 30 is the value the hit
                        // checks require.
                        if (player != null && !paused && player.invulnerableTicks < 30) {
                            player.invulnerableTicks++;
                        }
                        if (player != null && !paused) {
                            switch (stage) {
                                case 2:
                                    // The stage 2 section comes from the camera height in tiles,
                                    // yOffset / 4. For example, yOffset 100 is tile 25, section 3.
                                    if (player.yOffset / 4 >= 0 && player.yOffset / 4 <= 6) {
                                        sectionIndex = 0;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 7 && player.yOffset / 4 <= 14) {
                                        sectionIndex = 1;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 15 && player.yOffset / 4 <= 19) {
                                        sectionIndex = 2;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 20 && player.yOffset / 4 <= 29) {
                                        sectionIndex = 3;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 30 && player.yOffset / 4 <= 37) {
                                        sectionIndex = 4;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 38 && player.yOffset / 4 <= 49) {
                                        sectionIndex = 5;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 50 && player.yOffset / 4 <= 62) {
                                        sectionIndex = 6;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 63 && player.yOffset / 4 <= 70) {
                                        sectionIndex = 7;
                                        break;
                                    }
                                    if (player.yOffset / 4 >= 71 && player.yOffset / 4 <= 79) {
                                        sectionIndex = 8;
                                    }
                                    break;
                                case 3:
                                    // Stages 3 and 4 take the section from the camera column in
                                    // tiles. For example, scrollOffset 200 is tile 50: section 2
                                    // in both stages.
                                    if (player.scrollOffset / 4 >= 0 && player.scrollOffset / 4 <= 14) {
                                        sectionIndex = 0;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 15 && player.scrollOffset / 4 <= 28) {
                                        sectionIndex = 1;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 29 && player.scrollOffset / 4 <= 50) {
                                        sectionIndex = 2;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 51 && player.scrollOffset / 4 <= 79) {
                                        sectionIndex = 3;
                                    }
                                    break;
                                case 4:
                                    // Stage 4 sparkles change every 20 frames.
                                    sparkleTimer++;
                                    if (sparkleTimer == 20) {
                                        sparkleTimer = 0;
                                        toggleSparkles();
                                    }
                                    if (player.scrollOffset / 4 >= 0 && player.scrollOffset / 4 <= 17) {
                                        sectionIndex = 0;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 18 && player.scrollOffset / 4 <= 49) {
                                        sectionIndex = 1;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 50 && player.scrollOffset / 4 <= 76) {
                                        sectionIndex = 2;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 77 && player.scrollOffset / 4 <= 99) {
                                        sectionIndex = 3;
                                        break;
                                    }
                                    if (player.scrollOffset / 4 >= 100 && player.scrollOffset / 4 <= 204) {
                                        sectionIndex = 4;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The bomb grows one radius step per frame up to 30, and the following
                        // frame ends it, so a blast lasts about 30 frames, roughly 2.4 seconds.
                        if (bombActive && !paused) {
                            bombTick++;
                            if (bombTick == 1) {
                                if (bombRadius == 30) {
                                    bombActive = false;
                                }
                                bombTick = 0;
                                if (bombRadius < 30) {
                                    bombRadius++;
                                }
                            }
                        }
                        // Game logic stops during a transition and once the lives are gone.
                        if (!paused && !transitioning && player.lives > 0) {
                            updateGame();
                        }
                        // The stage transition is held off while the continue prompt is up.
                        if (!paused && stageDone && !gameOverShown) {
                            updateStageTransition();
                        }
                        // Running out of lives starts the same fade as a stage end;
                        // updateStageTransition then finds no lives and shows the finished screen.
                        // Choosing continue clears transitioning again.
                        if (!paused && player.lives == 0 && !transitioning) {
                            stageDone = true;
                            transitioning = true;
                            fadeStep = 1;
                            transitionTicks = 0;
                            this.fadeMode = 1;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    case stateFinished:
                        repaint();
                        serviceRepaints();
                        break;
                    // Menu: the music keeps updating, and on the main page the player is dropped
                    // so the next game creates a new one.
                    case stateMenu:
                        if (sound != null) {
                            sound.update();
                        }
                        if (menuPage == pageMain && player != null) {
                            player = null;
                        }
                        repaint();
                        serviceRepaints();
                        break;
                    default:
                        repaint();
                        serviceRepaints();
                        break;
                }
                // While a key is held, markKeyHeld only records status code 2.
                if (keyHeld) {
                    markKeyHeld();
                }
                if (cooldown > 0) {
                    cooldown--;
                }
                // Sleeps for the rest of the 80 ms frame. A frame that took longer goes straight
                // into the next one.
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                }
            }
        } catch (Exception e) {
            screenState = debugScreen;
        }
        midlet.exitGame();
    }

    /**
     * True from the stage 4 boss's death until it finishes, while updateGame walks the player
     * right by itself. Key presses and releases are ignored during that window.
     */
    private boolean isStage4BossDefeated() {
        if (stage == 4 && bosses != null && bosses[0] != null && bosses[0].dead && bossDefeated == 0) {
            return true;
        }
        return false;
    }

    /**
     * Hidden during play, the game pauses into the pause menu with menu music. keyHeld is cleared
     * in every state so no key stays stuck.
     */
    protected void hideNotify() {
        if (screenState == statePlaying) {
            paused = true;
            menuPage = pagePause;
            menuIndex = itemResume;
            screenState = stateMenu;
            if (sound != null) {
                sound.close();
                sound.load("/mz/menu.mid");
                sound.play(-1);
            }
        }
        keyHeld = false;
    }

    /**
     * Clears paused and the held key on return. run reads paused only in the play state, so after
     * hideNotify the pause menu stays until the player resumes.
     */
    protected void showNotify() {
        paused = false;
        keyHeld = false;
    }

    /**
     * Turns a key press into action for the current state. In play it handles pausing, bombs,
     * eight-way movement, jumping on 5 or fire, dropping on 0, and the continue prompt. On the
     * finished screen the right soft key returns to the main menu. In menus it moves the
     * highlight, opens pages, toggles sound, resumes or quits. Number key codes and the game
     * action constants are both compared with the raw key code.
     */
    protected final void keyPressed(int keyCode) {
        // The close key only requests quitting; the rest of the handler still runs for this press.
        if (keyCode == closeKey) {
            quitRequested = true;
        }
        // Every press marks a key as held until keyReleased.
        keyHeld = true;
        anyKeyPressed = true;
        this.lastKey = keyCode;
        keys: switch (screenState) {
            case statePlaying:
                if (!isStage4BossDefeated()) {
                    // The left soft key pauses play: menu music starts and the pause menu is
                    // painted at once.
                    if (this.lastKey == leftSoftKey && !gameOverShown) {
                        menuPage = pagePause;
                        menuIndex = itemResume;
                        paused = true;
                        screenState = stateMenu;
                        if (sound != null) {
                            sound.close();
                            sound.load("/mz/menu.mid");
                            sound.play(-1);
                        }
                        repaint();
                        serviceRepaints();
                    }
                    if (!player.dead) {
                        // The star key drops a bomb when none is active and bombs remain. It is
                        // centred 2 units right of the player and, outside stage 1, 4 units up.
                        if (!scrollingToBoss && this.lastKey == Canvas.KEY_STAR && !bombActive && player.bombs > 0) {
                            bombActive = true;
                            if (stage != 1) {
                                bombX = player.gridX + 2;
                                bombY = player.gridY + 4;
                            } else {
                                bombX = player.gridX + 2;
                                bombY = player.gridY;
                            }
                            bombRadius = 1;
                            bombTick = 0;
                            player.bombs--;
                        }
                        if (!scrollingToBoss) {
                            // Movement keys. 3 and 9 move right and 1 and 7 move left with actions
                            // 6, 7, 5 and 4. 6 or right, and 4 or left, move straight with actions
                            // 3 and 2. 2 or up sets action 0 and 8 or down sets action 1. 0 drops
                            // through the floor where the stage allows it.
                            if (this.lastKey != Canvas.KEY_NUM5 && this.lastKey != fireKey) {
                                if (this.lastKey == Canvas.KEY_NUM3) {
                                    player.action = 6;
                                    player.direction = 3;
                                    player.moving = true;
                                    player.moveTicks = 0;
                                    player.moveRight = true;
                                    player.moveLeft = false;
                                    player.velocityX = 1;
                                } else if (this.lastKey == Canvas.KEY_NUM7) {
                                    player.action = 5;
                                    player.direction = 2;
                                    player.moving = true;
                                    player.moveTicks = 0;
                                    player.moveLeft = true;
                                    player.moveRight = false;
                                    player.velocityX = -1;
                                } else if (this.lastKey != Canvas.KEY_NUM6 && this.lastKey != Canvas.RIGHT) {
                                    if (this.lastKey != Canvas.KEY_NUM4 && this.lastKey != Canvas.LEFT) {
                                        if (this.lastKey == Canvas.KEY_NUM9) {
                                            player.action = 7;
                                            player.direction = 3;
                                            player.moving = true;
                                            player.moveTicks = 0;
                                            player.moveRight = true;
                                            player.moveLeft = false;
                                            player.velocityX = 1;
                                        } else if (this.lastKey == Canvas.KEY_NUM1) {
                                            player.action = 4;
                                            player.direction = 2;
                                            player.moving = true;
                                            player.moveTicks = 0;
                                            player.moveLeft = true;
                                            player.moveRight = false;
                                            player.velocityX = -1;
                                        } else if (this.lastKey != Canvas.KEY_NUM2 && this.lastKey != Canvas.UP) {
                                            if (this.lastKey != Canvas.KEY_NUM8 && this.lastKey != Canvas.DOWN) {
                                                // Dropping is allowed in stage 1 only during the
                                                // boss fight, in stages 2 and 4 above gridY 4, and
                                                // in stage 3 above gridY 8. It is never allowed
                                                // while climbing.
                                                if (keyCode == Canvas.KEY_NUM0) {
                                                    if (stage == 1) {
                                                        if (bossActive && !player.climbing && !player.dead) {
                                                            dropping = true;
                                                            player.currentIndex = -1;
                                                        }
                                                    } else if (!bossActive && !player.climbing && !player.dead) {
                                                        if (stage != 2 && stage != 4) {
                                                            if (stage == 3 && player.gridY > 8) {
                                                                dropping = true;
                                                            }
                                                        } else if (player.gridY > 4) {
                                                            dropping = true;
                                                        }
                                                    }
                                                }
                                            } else {
                                                player.action = 1;
                                            }
                                        } else {
                                            player.action = 0;
                                            if (!player.climbing) {
                                                player.action = 0;
                                            } else {
                                                player.action = 0;
                                            }
                                        }
                                    } else {
                                        player.action = 2;
                                        player.direction = 2;
                                        player.moving = true;
                                        player.moveTicks = 0;
                                        player.moveLeft = true;
                                        player.moveRight = false;
                                        player.velocityX = -1;
                                    }
                                } else {
                                    player.action = 3;
                                    player.direction = 3;
                                    player.moving = true;
                                    player.moveTicks = 0;
                                    player.moveRight = true;
                                    player.moveLeft = false;
                                    player.velocityX = 1;
                                }
                            } else if (!player.climbing && !dropping) {
                                if (bossActive && stage == 1) {
                                    player.currentIndex = -1;
                                }
                                player.gridY += 3;
                                player.animFrame = 1;
                                player.climbing = true;
                                player.moving = true;
                                player.jumping = true;
                                player.falling = false;
                                player.moveLeft = false;
                                player.moveRight = false;
                                player.rollFrame = 1;
                            }
                            // A drop started by this key takes its first fall step at once.
                            if (player != null && dropping && !player.dead && player != null) {
                                player.fall(stage);
                            }
                        }
                        break;
                    }
                    // Continue prompt, reached while the player is dead. The left soft key or fire
                    // continues; the right soft key declines, letting the fade to the finished
                    // screen run.
                    if (gameOverShown) {
                        if (this.lastKey != leftSoftKey && this.lastKey != fireKey) {
                            if (this.lastKey == rightSoftKey) {
                                gameOverShown = false;
                            }
                            break;
                        }
                        // Continuing restores 4 lives, respawns the player and clears the
                        // end-of-game flags.
                        player.lives = 4;
                        player.respawn();
                        dropping = false;
                        stageDone = false;
                        transitioning = false;
                        screenFrozen = false;
                        gameOverShown = false;
                    }
                }
                break;
            // Finished screen: the right soft key frees all stage data, restores the cover image
            // and menu music, and returns to the main menu with stage 1 set.
            case stateFinished:
                if (this.lastKey == rightSoftKey) {
                    clearStage1();
                    clearStage2();
                    clearStage3();
                    clearStage4();
                    spawnedCount = 0;
                    if (coverImage == null) {
                        coverImage = loadImage("/interfaces/cover.png");
                    }
                    stage = 1;
                    stageDone = false;
                    transitioning = false;
                    if (sound != null) {
                        sound.close();
                        sound.load("/mz/menu.mid");
                    }
                    screenState = stateMenu;
                    menuPage = pageMain;
                    menuIndex = itemStart;
                    player = null;
                }
                break;
            case stateMenu:
                switch (menuPage) {
                    case pageMain:
                        // Main page: 4 or left and 6 or right cycle items 0 to 4 with wrap-around.
                        // The right soft key or fire runs the item, and the left soft key quits.
                        if (this.lastKey != Canvas.KEY_NUM4 && this.lastKey != Canvas.LEFT) {
                            if (this.lastKey != Canvas.KEY_NUM6 && this.lastKey != Canvas.RIGHT) {
                                if (this.lastKey != rightSoftKey && this.lastKey != fireKey) {
                                    if (this.lastKey == leftSoftKey) {
                                        if (sound != null) {
                                            sound.stop();
                                            sound.close();
                                        }
                                        quitRequested = true;
                                    }
                                    break keys;
                                }
                                switch (menuIndex) {
                                    case itemStart:
                                        // Start resets score, continues and the stage 4 flag and
                                        // drops the cover image. run's starting state then builds
                                        // stage 1.
                                        screenState = stateStarting;
                                        stage = 1;
                                        continuesUsed = 0;
                                        gameOverShown = false;
                                        score = 0;
                                        scoreAtLastLife = 0;
                                        bossDefeated = 0;
                                        paused = false;
                                        coverImage = null;
                                        break;
                                    case itemOptions:
                                        menuPage = pageOptions;
                                        break;
                                    case itemHelp:
                                        // Help and about reset the paging state, so drawPagedText
                                        // wraps the new text on the next paint.
                                        pageCount = 0;
                                        pageIndex = 0;
                                        pageLine = -1;
                                        pageText = null;
                                        pageText = new String[50];
                                        menuPage = pageHelp;
                                        break;
                                    case itemAbout:
                                        pageCount = 0;
                                        pageIndex = 0;
                                        pageLine = -1;
                                        pageText = null;
                                        pageText = new String[50];
                                        menuPage = pageAbout;
                                        break;
                                    case itemExit:
                                        if (sound != null) {
                                            sound.stop();
                                            sound.close();
                                        }
                                        quitRequested = true;
                                        break;
                                    default:
                                        break;
                                }
                                break keys;
                            }
                            if (menuIndex == itemExit) {
                                menuIndex = itemStart;
                                break keys;
                            }
                            menuIndex++;
                            break keys;
                        }
                        if (menuIndex == itemStart) {
                            menuIndex = itemExit;
                            break keys;
                        }
                        menuIndex--;
                        break keys;
                    case pageOptions:
                        // Options page: the right soft key or fire toggles sound and saves the
                        // setting. Every key then also reaches the shared back and scroll handling
                        // below.
                        if (this.lastKey != rightSoftKey && this.lastKey != fireKey) {
                            break;
                        }
                        sound.soundEnabled = !sound.soundEnabled;
                        sound.update();
                        sound.saveSoundState();
                        break;
                    // The help and about pages use only the shared handling below.
                    case pageHelp:
                    case pageAbout:
                        break;
                    case pagePause:
                        // Pause page: 2 or up and 8 or down cycle items 5 to 8 with wrap-around.
                        // The right soft key or fire resumes with the stage music, frees every
                        // stage and returns to the main menu, toggles sound, or quits.
                        if (this.lastKey != Canvas.KEY_NUM2 && this.lastKey != Canvas.UP) {
                            if (this.lastKey != Canvas.KEY_NUM8 && this.lastKey != Canvas.DOWN) {
                                if (this.lastKey != rightSoftKey && this.lastKey != fireKey) {
                                    break keys;
                                }
                                switch (menuIndex) {
                                    case itemResume:
                                        coverImage = null;
                                        screenState = statePlaying;
                                        paused = false;
                                        if (sound != null) {
                                            sound.stop();
                                            sound.close();
                                            sound.load("/mz/stage" + stage + ".mid");
                                            sound.play(-1);
                                        }
                                        break;
                                    case itemMainMenu:
                                        clearStage1();
                                        clearStage2();
                                        clearStage3();
                                        clearStage4();
                                        player = null;
                                        spawnedCount = 0;
                                        if (coverImage == null) {
                                            coverImage = loadImage("/interfaces/cover.png");
                                        }
                                        stage = 1;
                                        menuPage = pageMain;
                                        menuIndex = itemStart;
                                        break;
                                    case itemSound:
                                        if (sound != null) {
                                            sound.soundEnabled = !sound.soundEnabled;
                                            sound.saveSoundState();
                                            sound.update();
                                        }
                                        break;
                                    case itemQuit:
                                        if (sound != null) {
                                            sound.stop();
                                            sound.close();
                                        }
                                        quitRequested = true;
                                        break;
                                    default:
                                        break;
                                }
                                break keys;
                            }
                            menuIndex++;
                            if (menuIndex > itemQuit) {
                                menuIndex = itemResume;
                            }
                            break keys;
                        }
                        menuIndex--;
                        if (menuIndex < itemResume) {
                            menuIndex = itemQuit;
                        }
                        break keys;
                    default:
                        break keys;
                }
                // options, help and about pages: back and page scrolling
                if (this.lastKey == leftSoftKey) {
                    menuPage = pageMain;
                    break;
                }
                // Only the UP and DOWN codes page the text, and pageIndex stays within 0 to
                // pageCount − 1.
                if (this.lastKey == Canvas.UP) {
                    if (pageIndex > 0) {
                        pageIndex--;
                    }
                    break;
                }
                if (this.lastKey == Canvas.DOWN && pageIndex < pageCount - 1) {
                    pageIndex++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * In play, a release stops walking unless the player is climbing, and resets the action to the
     * facing direction. Outside play it only clears keyHeld. During the stage 4 boss's death walk,
     * releases are ignored so the walk continues.
     */
    protected final void keyReleased(int keyCode) {
        switch (screenState) {
            case statePlaying:
                if (!isStage4BossDefeated()) {
                    if (!player.climbing) {
                        player.moving = false;
                        player.moveLeft = false;
                        player.moveRight = false;
                    }
                    player.action = player.direction;
                    keyHeld = false;
                }
                break;
            default:
                keyHeld = false;
                break;
        }
    }

    /**
     * run calls this on every frame a key is held; it only sets statusCode to 2.
     */
    private final void markKeyHeld() {
        statusCode = 2;
    }

    /**
     * Steps the seven stage 1 platforms every 10 frames of the boss fight. A platform that touches
     * the boss or passes screenWidth / 7 is marked hit, and if the player stands on it the player
     * starts to fall. All platforms start in state 0, so the first call places every one. Later,
     * only a state cleared elsewhere (the stage 1 death paths clear platform 0) sends a platform
     * back to start.
     */
    private void updatePlatforms() {
        for (int index = 0; index < platformX.length; index++) {
            if (!platformHit[index] && (platformHitsBoss(index) || platformX[index] > screenWidth / 7)) {
                platformHit[index] = true;
                if (player.currentIndex >= 0 && index == player.currentIndex) {
                    dropping = true;
                    player.falling = true;
                    player.moving = true;
                }
            }
            // A platform not in flight returns to its start off the left edge, staggered in height
            // and distance. For example, platform 4 restarts at column −13, row 2.
            if (platformState[index] != 1) {
                platformState[index] = 1;
                platformHit[index] = false;
                switch (index) {
                    case 0:
                        platformY[index] = 14;
                        platformX[index] = -5;
                        break;
                    case 1:
                        platformY[index] = 11;
                        platformX[index] = -7;
                        break;
                    case 2:
                        platformY[index] = 8;
                        platformX[index] = -9;
                        break;
                    case 3:
                        platformY[index] = 5;
                        platformX[index] = -11;
                        break;
                    case 4:
                        platformY[index] = 2;
                        platformX[index] = -13;
                        break;
                    case 5:
                        platformY[index] = 5;
                        platformX[index] = -16;
                        break;
                    case 6:
                        platformY[index] = 8;
                        platformX[index] = -18;
                        break;
                    default:
                        break;
                }
                // The platform catches the player when the player is within 4 columns either side
                // of its x and on its row.
                if (player.gridX <= platformX[index] + 4 && player.gridX >= platformX[index] - 4 && player.gridY == platformY[index]) {
                    dropping = false;
                    player.falling = false;
                    player.moving = false;
                }
            } else if (!bosses[0].dead) {
                // In-flight platforms move one column right while the boss lives.
                platformX[index]++;
            }
        }
    }

    /**
     * Builds the platform's screen box from 7-pixel units: 57 pixels wide ending 31 pixels right
     * of its x, and 6 tall starting 29 above its row. It tests this box against one that mixes the
     * boss arm's top corners with the body's bottom corners, then against the core. Example: x 10,
     * row 8 spans x 44 to 101 and y 119 to 125.
     */
    private boolean platformHitsBoss(int index) {
        int right = platformX[index] * 7 + 31;
        int top = 204 - platformY[index] * 7 - 29;
        int bottom = top + 6;
        int left = right - 57;
        if (overlaps(left, right, right, left, top, top, bottom, bottom, bosses[0].armBoxX[0],
                bosses[0].armBoxX[1], bosses[0].bodyBoxX[2], bosses[0].bodyBoxX[3], bosses[0].armBoxY[0], bosses[0].armBoxY[1],
                bosses[0].bodyBoxY[2], bosses[0].bodyBoxY[3])) {
            return true;
        }
        if (overlaps(left, right, right, left, top, top, bottom, bottom, bosses[0].coreBoxX[0],
                bosses[0].coreBoxX[1], bosses[0].coreBoxX[2], bosses[0].coreBoxX[3], bosses[0].coreBoxY[0], bosses[0].coreBoxY[1],
                bosses[0].coreBoxY[2], bosses[0].coreBoxY[3])) {
            return true;
        }
        return false;
    }

    /**
     * Loads the HUD images listed by name into hudImages. On the first failure it prints the
     * failing name and leaves the remaining entries null.
     */
    private void loadHudImages() {
        statusCode = 3;
        int i = 0;
        String[] names = {"a.png", "b.png"};
        try {
            hudImages = new Image[names.length];
            for (i = 0; i < names.length; i++) {
                hudImages[i] = Image.createImage(names[i]);
            }
        } catch (Exception e) {
            System.out.println(names[i] + " create error!");
        }
    }

    /**
     * Shared image loader. It sets statusCode to 1 and returns the image at the resource path; on
     * any failure it prints the error and returns null, so callers get null for a missing file.
     */
    private Image loadImage(String path) {
        statusCode = 1;
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Image " + path + e);
            return null;
        }
    }
}
