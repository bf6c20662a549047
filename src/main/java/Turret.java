/*
 * Models one enemy on the playfield: walking soldiers (kind 0), gun posts that aim and fire one
 * projectile at a time (kinds 1, 4 and 5), and a craft that flies sideways (kind 2). move and
 * chooseAttackMode change col, row and mode, then call updateBounds, which rebuilds the
 * screen-space box that checkShotHits tests against the player, the player's bullets and the bomb
 * blast. launch claims the single bullet slot, and advanceProjectile steps it from the muzzle
 * point given by updateProjectileOrigin, refreshing the pointX/pointY hit box each time. Damage
 * goes through takeDamage, which sets dead and pays score once, after which the draw methods run
 * the explosion through game.drawExplosion until animFrame hits a limit and finished is set. All
 * shared state (player, score, bomb, stage, images) is reached through the ShooterCanvas
 * reference.
 */
import javax.microedition.lcdui.Graphics;

public class Turret
{

    /**
     * Facing or aim code. For kind 0, 2 means walking left and 3 walking right. For kinds 1 and 5,
     * chooseAttackMode sets 0 to 7, and launch copies it into bullet[2] as the shot direction.
     */
    public int mode;
    /**
     * Snapshot of mode taken at launch. Kind 1 places its muzzle from this value, so the origin
     * keeps the firing pose even if mode changes while the shot is in flight.
     */
    public int prevMode;
    /**
     * Selects the per-kind branch in nearly every method. Kinds with no branch in a method get no
     * behaviour there.
     */
    public int kind;
    public int cost;
    public int kills = 0;

    /**
     * Set by takeDamage once health is 0 or below. It stops further body contact, bomb damage and
     * player-bullet hits.
     */
    public boolean dead;
    /**
     * Set by the draw methods when the explosion reaches its last frame (16 or 64, depending on
     * the method).
     */
    public boolean finished;

    /**
     * Corners of the projectile's 8x8 hit box in the order top-left, top-right, bottom-right,
     * bottom-left, matching the order of the player corners passed to game.overlaps. Only
     * advanceProjectile fills them.
     */
    public int[] pointX = new int[4];
    public int[] pointY = new int[4];

    /**
     * Explosion frame counter. game.drawExplosion returns the next value, and drawWreck advances
     * it directly.
     */
    public int animFrame = 0;

    private ShooterCanvas game;

    /**
     * Per-mode pixel offsets of the gun sprite, indexed by mode. Only the kind 1 constructor
     * allocates them, and it fills indices 1, 2, 3, 5 and 7, the only modes chooseAttackMode gives
     * kind 1. drawSniper reads them, so it needs a kind 1 turret.
     */
    private int[] offsetX;
    private int[] offsetY;

    public int fireDelay;
    /**
     * Muzzle point captured at launch. drawProjectile draws the gun flame here, so the flame stays
     * put while the shot moves away.
     */
    public int projX0;
    /**
     * Current muzzle point, recomputed by updateProjectileOrigin on every advance. Because it
     * includes scrollOffset, a shot in flight moves with the scrolled view.
     */
    public int projX;
    public int projY0;
    public int projY;

    /**
     * Number of remaining drawProjectile calls that also draw the gun flame. launch resets it to 3
     * only for kinds 1 and 4, so kind 5 uses up its initial 4 and then shows no flame.
     */
    private int flashFrames = 4;

    /**
     * Projectile slot: [0] x and [1] y of its bottom-left corner, [2] the direction code from
     * mode, [3] 1 while in flight and 0 when free.
     */
    public int[] bullet = new int[4];
    /**
     * Steps taken since launch. launch sets it to -1 so that the first advance gives 0, placing
     * the shot exactly on the muzzle.
     */
    public byte bulletAge = -1;

    public byte shotDelay = 4;
    /**
     * Horizontal grid position. Kinds 0, 1, 4 and 5 map it to pixels as (col - scrollOffset) * 4.
     * Kind 2 maps it as col * scale, with no scrolling.
     */
    public int col;

    /**
     * left, right, clipRight and screenX are the four x corners, and top, topEdge, bottomY and
     * baseY the four y corners, passed to game.overlaps in the same order as the player's corners.
     * updateBounds sets them in pairs, so the box is always an upright rectangle.
     */
    public int left;

    public int right;

    public int clipRight;

    public int screenX;

    public int row;

    public int top;

    public int topEdge;

    public int bottomY;

    public int baseY;

    /**
     * Centre point measured against the bomb centre in checkShotHits; updateBounds sets it per
     * kind.
     */
    public int centerX;

    public int centerY;

    /**
     * Hit points. The body constructors give 100, the third constructor gives 300 for kind 1, 500
     * for kind 4 and 400 for kind 5, and any other kind stays at 0. A turret at 0 is marked dead
     * by its first takeDamage call.
     */
    public int health;
    public byte size = 6;

    /**
     * Column limits at which a kind 0 soldier turns round. move compares col to them with ==, and
     * a walk step moves 1 or 2 columns, so a turn happens only on a call where col lands exactly
     * on a limit.
     */
    int patrolLeft;

    int patrolRight;

    /**
     * Walk frame, 1 or 2. move toggles it on each walking call, and drawSoldier picks the sprite
     * cells from it.
     */
    int phase;

    /**
     * Pacing counter. It is reset to 0 in the same call that raises it to 1, so every move call
     * takes an action.
     */
    int tickCount;

    /**
     * Steps of the dying motion already taken, up to 2. drawSoldier starts the explosion only once
     * it reaches 2.
     */
    int moveCount;

    /** Horizontal travel direction: 2 = left, 3 = right */
    public int direction;

    /**
     * Pixels per grid unit for kind 2, used by both updateBounds and drawPlane so that the box and
     * the sprite agree.
     */
    public int scale = 6;

    /**
     * Flipped by each drawPlane call. While true, the second sprite part is drawn.
     */
    public boolean blinkOn;

    /**
     * Turret constructor with a kind and a travel direction
     */
    public Turret(byte kind, byte direction, ShooterCanvas game)
    {
        // Does not call updateBounds, so col, row and the box stay 0 until move or updateBounds
        // runs. Health is fixed at 100 whatever the kind.
        this.kind = kind;
        this.direction = direction;
        this.game = game;
        this.health = 100;
    }

    /**
     * Turret constructor for kind = 0
     */
    public Turret(int col, int row, int patrolLeft, int patrolRight, int mode, ShooterCanvas game)
    {
        this.col = col;
        this.row = row;
        this.patrolLeft = patrolLeft;
        this.patrolRight = patrolRight;
        this.mode = mode;
        this.kind = 0;
        this.game = game;
        this.phase = 1;
        this.tickCount = 0;
        this.moveCount = 0;
        this.health = 100;
        // Builds the first box from the spawn position. updateBounds reads game.player, so the
        // player must exist before this constructor runs.
        updateBounds();
    }

    /**
     * Turret constructor for other turret types
     */
    public Turret(int col, int row, ShooterCanvas game, int kind, int mode)
    {
        this.col = col;
        this.row = row;
        this.game = game;
        this.kind = kind;
        this.dead = false;
        this.mode = mode;
        // Only kinds 1, 4 and 5 get health here. Every kind uses the same updateBounds call at the
        // end.
        switch(kind)
        {
            case 1:
            {
                // Indices 0, 4 and 6 stay at 0, and so do offsetY[1] … no: index 0, 4 and 6 keep
                // both offsets at 0, since kind 1 never takes those modes.
                this.offsetX = new int[8];
                this.offsetY = new int[8];
                this.offsetX[2] = -8;
                this.offsetY[2] = -14;
                this.offsetX[3] = -1;
                this.offsetY[3] = -14;
                this.offsetX[5] = -7;
                this.offsetY[5] = -4;
                this.offsetX[7] = 2;
                this.offsetY[7] = -4;
                this.offsetX[1] = 2;
                this.offsetY[1] = -1;
                this.health = 300;
                break;
            }
            case 4:
            {
                this.health = 500;
                break;
            }
            case 5:
            {
                this.health = 400;
                break;
            }
        }
        this.updateBounds();
    }

    /**
     * Applies damage of the given type and awards the score for this kind once it is destroyed.
     */
    private void takeDamage(int type)
    {
        // Damage types 0 and 1 cost 100, 2 costs 200 and 4 (the bomb) costs 500; any other type
        // costs nothing. For example, a kind 1 turret with 300 health survives two type 0 hits and
        // dies on the third, while one bomb hit kills it.
        if (this.health > 0)
        {
            switch (type)
            {
                case 0:
                case 1:
                    this.health -= 100;
                    break;
                case 2:
                    this.health -= 200;
                    break;
                case 4:
                    this.health -= 500;
                    break;
            }
        }
        // Checked outside the health guard, so a turret created with 0 health is marked dead by
        // any hit.
        if (this.health <= 0)
        {
            // Score is paid only on the call that first sets dead, so later hits on the wreck add
            // nothing. Kinds without a case here pay nothing.
            if (!this.dead)
            {
                switch (this.kind)
                {
                    case 0:
                        game.score += 100;
                        break;
                    case 1:
                        game.score += 500;
                        break;
                    case 2:
                        game.score += 200;
                        break;
                    case 4:
                        game.score += 800;
                        break;
                    case 5:
                        game.score += 1000;
                        break;
                }
            }
            this.dead = true;
        }
    }

    public boolean checkShotHits()
    {
        // Skips every check while the player is dead.
        if (!game.player.dead)
        {
            if (!this.dead)
            {
                if (!game.player.dead && !game.bombActive)
                {
                    // Contact with the turret body counts only after 30 ticks since the player's
                    // last hit, because each hit resets invulnerableTicks to 0.
                    if (game.player.invulnerableTicks >= 30)
                    {
                        if (!game.bombActive)
                        {
                            if (game.overlaps(this.left, this.right, this.clipRight, this.screenX, this.top, this.topEdge, this.bottomY, this.baseY, game.player.topLeftX, game.player.topRightX, game.player.bottomRightX, game.player.bottomLeftX, game.player.topLeftY, game.player.topRightY, game.player.bottomRightY, game.player.bottomLeftY))
                            {
                                // Health is lowered only while it is above 0. Reaching 0 kills the
                                // player and records the grid position for the death animation.
                                if (game.player.health[0] > 0)
                                {
                                    --game.player.health[0];
                                    game.player.invulnerableTicks = 0;
                                }
                                if (game.player.health[0] == 0)
                                {
                                    game.player.dead = true;
                                    game.deathBounce = true;
                                    game.player.moving = false;
                                    game.deathY = game.player.gridY;
                                    game.deathX = game.player.gridX;
                                    // On stage 1, a fatal body hit also sets platformHit[0].
                                    if (game.stage == 1)
                                    {
                                        game.platformHit[0] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The enemy shot can hit the player only for kinds other than 0 and only while the
            // slot is in flight. It is tested with the pointX/pointY box from the last
            // advanceProjectile.
            if (!game.player.dead && this.kind != 0 && game.player.invulnerableTicks >= 30 && !game.bombActive && this.bullet[3] != 0 && !game.bombActive && game.overlaps(this.pointX[0], this.pointX[1], this.pointX[2], this.pointX[3], this.pointY[0], this.pointY[1], this.pointY[2], this.pointY[3], game.player.topLeftX, game.player.topRightX, game.player.bottomRightX, game.player.bottomLeftX, game.player.topLeftY, game.player.topRightY, game.player.bottomRightY, game.player.bottomLeftY))
            {
                // Freeing the slot first makes one shot cost the player at most one health point.
                this.bullet[3] = 0;
                if (game.player.health[0] > 0)
                {
                    --game.player.health[0];
                    game.player.invulnerableTicks = 0;
                }
                if (game.player.health[0] == 0)
                {
                    game.player.dead = true;
                    game.deathBounce = true;
                    game.player.moving = false;
                    game.deathY = game.player.gridY;
                    game.deathX = game.player.gridX;
                }
            }
            if (!this.dead)
            {
                int dx, dy;
                // The bomb centre is converted to pixels with the same 4x, scroll-relative mapping
                // as updateBounds. Stage 1 uses a fixed 7x scale and an extra shift of (204 - 128)
                // / 2 = 38.
                if (game.stage != 1)
                {
                    // Distance from the lock target in scrolled view coordinates (4x scaling)
                    dx = this.centerX - (game.bombX - game.player.scrollOffset) * 4;
                    dy = this.centerY - (204 - (game.bombY - game.player.yOffset) * 4);
                } else
                {
                    dx = this.centerX - game.bombX * 7;
                    dy = this.centerY - (204 - game.bombY * 7 - (204 - 128) / 2);
                }
                // Compares squared distances, which avoids a square root: bombRadius * 16 *
                // bombRadius equals (4 * bombRadius) squared. With bombRadius 5 the limit is 400,
                // so dx 12 and dy 16 give 144 + 256 = 400 and still count as a hit.
                if (dx * dx + dy * dy <= game.bombRadius * 16 * game.bombRadius && game.bombActive)
                {
                    this.takeDamage(4);
                }
            }
            // The enemy shot is always tested with the 4x mapping, from a point 2 px right of and
            // 3 px below its top-left corner. This runs even after the turret is dead, so the
            // blast can clear a shot that is still in flight.
            int dx2 = this.pointX[0] + 2 - (game.bombX - game.player.scrollOffset) * 4;
            int dy2 = this.pointY[0] + 3 - (204 - (game.bombY - game.player.yOffset) * 4);
            if (dx2 * dx2 + dy2 * dy2 <= game.bombRadius * 16 * game.bombRadius && game.bombActive)
            {
                this.bullet[3] = 0;
            }
            if (!this.dead)
            {
                // Scans the player's 10 bullet slots. A slot is skipped when bullets[7] is 0 or
                // bullets[6] is not positive. A hit frees the slot, starts its explosion frame and
                // passes bullets[2] to takeDamage as the damage type.
                for (int bi = 0; bi < 10; ++bi)
                {
                    if (game.player.bullets[7][bi] == 0 || game.player.bullets[6][bi] <= 0) continue;
                    if (game.overlaps(game.player.bulletBoxX[0][bi], game.player.bulletBoxX[1][bi], game.player.bulletBoxX[2][bi], game.player.bulletBoxX[3][bi], game.player.bulletBoxY[0][bi], game.player.bulletBoxY[1][bi], game.player.bulletBoxY[2][bi], game.player.bulletBoxY[3][bi], this.left, this.right, this.clipRight, this.screenX, this.top, this.topEdge, this.bottomY, this.baseY))
                    {
                        game.player.bullets[7][bi] = 0;
                        game.player.explosionFrame[bi] = 1;
                        this.takeDamage(game.player.bullets[2][bi]);
                    }
                }
            }
        }
        return false;
    }

    public void drawSoldier(Graphics g)
    {
        try
        {
            // Draws only while the box is within 10 px of the screen edges, which saves work for
            // soldiers that have scrolled away.
            if (this.left > -10 && this.right < game.screenWidth + 10)
            {
                // Each pose is drawn in two parts from one sheet: a lower 9 or 18 px wide strip
                // and an upper 11 px wide strip stacked 13 px above it. Each drawImage is shifted
                // left so the wanted cell falls inside the clip. 32 | 4 is the BOTTOM | LEFT
                // anchor.
                switch (this.phase)
                {
                    case 1:
                    {
                        switch (this.mode)
                        {
                            case 3:
                            {
                                g.setClip((this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 13, 9, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 11, 204 - (this.row - game.player.yOffset) * 4, 32 | 4);
                                g.setClip((this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 13 - 13, 11, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 13, 32 | 4);
                                break;
                            }
                            case 2:
                            {
                                g.setClip((this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 13, 9, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 49, 204 - (this.row - game.player.yOffset) * 4, 32 | 4);
                                g.setClip((this.col - game.player.scrollOffset) * 4 - 2, 204 - (this.row - game.player.yOffset) * 4 - 13 - 13, 11, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 2 - 38, 204 - (this.row - game.player.yOffset) * 4 - 13, 32 | 4);
                                break;
                            }
                        }
                        break;
                    }
                    case 2:
                    {
                        switch (this.mode)
                        {
                            case 3:
                            {
                                g.setClip((this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 13, 18, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 20, 204 - (this.row - game.player.yOffset) * 4, 32 | 4);
                                g.setClip((this.col - game.player.scrollOffset) * 4 + 7, 204 - (this.row - game.player.yOffset) * 4 - 13 - 13, 11, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 + 7, 204 - (this.row - game.player.yOffset) * 4 - 13, 32 | 4);
                                break;
                            }
                            case 2:
                            {
                                g.setClip((this.col - game.player.scrollOffset) * 4 - 5, 204 - (this.row - game.player.yOffset) * 4 - 13, 18, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 5 - 58, 204 - (this.row - game.player.yOffset) * 4, 32 | 4);
                                g.setClip((this.col - game.player.scrollOffset) * 4 - 5, 204 - (this.row - game.player.yOffset) * 4 - 13 - 13, 11, 13);
                                g.drawImage(game.soldierImage, (this.col - game.player.scrollOffset) * 4 - 5 - 38, 204 - (this.row - game.player.yOffset) * 4 - 13, 32 | 4);
                            }
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // The explosion waits until the two dying steps in move have finished. finished is set at
        // frame 16.
        if (this.dead && this.moveCount == 2)
        {
            this.animFrame = game.drawExplosion(this.animFrame, this.left + 4, this.top + 4, g);
            if (this.animFrame == 16)
            {
                this.finished = true;
            }
        }
    }

    public void move()
    {
        // Reaching a limit flips the walking direction and restarts the walk frame. This runs
        // before the kind switch, so it also applies to dead soldiers and to other kinds.
        if (this.col == this.patrolRight)
        {
            this.phase = 1;
            this.mode = 2;
        }
        if (this.col == this.patrolLeft)
        {
            this.phase = 1;
            this.mode = 3;
        }
        switch (this.kind)
        {
            case 0:
            {
                if (!this.dead)
                {
                    switch (this.mode)
                    {
                        case 3:
                        {
                            // Soldiers walk only on stages 2, 3 and 4. On other stages they stand
                            // still.
                            switch (game.stage)
                            {
                                case 2:
                                case 3:
                                case 4:
                                {
                                    ++this.tickCount;
                                    if (this.tickCount == 1)
                                    {
                                        // Each call flips phase and moves 2 columns when the new
                                        // phase is 1 and 1 column when it is 2. That makes 3
                                        // columns per two calls: from col 10 at phase 1, the next
                                        // call gives phase 2 and col 11, and the one after gives
                                        // phase 1 and col 13.
                                        if (this.phase < 2)
                                        {
                                            ++this.phase;
                                        } else
                                        {
                                            this.phase = 1;
                                        }
                                        this.tickCount = 0;
                                        if (this.phase == 1)
                                        {
                                            this.col += 2;
                                            break;
                                        }
                                        ++this.col;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                        case 2:
                        {
                            switch (game.stage)
                            {
                                case 2:
                                case 3:
                                case 4:
                                {
                                    ++this.tickCount;
                                    if (this.tickCount == 1)
                                    {
                                        if (this.phase < 2)
                                        {
                                            ++this.phase;
                                        } else
                                        {
                                            this.phase = 1;
                                        }
                                        this.tickCount = 0;
                                        if (this.phase == 1)
                                        {
                                            this.col -= 2;
                                            break;
                                        }
                                        --this.col;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                    // Leaves the kind 0 case for living soldiers, so the code below runs only once
                    // the soldier is dead.
                    break;
                }
                ++this.tickCount;
                // A dead soldier takes two steps of one column along its facing and one row upward
                // on screen. For example, one facing right killed at col 20, row 5 ends at col 22,
                // row 7. Modes other than 2 and 3 only count the steps.
                if (this.tickCount == 1 && this.moveCount < 2)
                {
                    switch (this.mode)
                    {
                        case 3:
                        {
                            ++this.col;
                            ++this.row;
                            break;
                        }
                        case 2:
                        {
                            --this.col;
                            ++this.row;
                        }
                    }
                    this.tickCount = 0;
                    ++this.moveCount;
                }
                break;
            }
            case 2:
            {
                // Move left/right only
                switch (this.direction)
                {
                    // Kind 2 moves one column per call in its constructor direction and ignores
                    // mode and stage.
                    case 3: ++this.col; break;
                    case 2: --this.col; break;
                }
                break;
            }
        }
        // Runs for every kind, including the gun posts that do not move, so each box follows
        // scrollOffset and yOffset changes.
        this.updateBounds();
    }

    public void drawPlane(Graphics g)
    {
        switch (this.kind)
        {
            case 2:
            {
                // The second part is drawn only on every other call
                int origTop = 128 - this.row * scale - 15 + 40;

                g.setClip(this.col * scale, origTop, 33, 7);
                g.drawImage(game.stageImage, this.col * scale - 63, origTop, 16 | 4);
                if (this.blinkOn)
                {
                    // The second part sits 35 px right of the first, and its source is lifted 95
                    // px to pick another region of stageImage.
                    g.setClip(this.col * scale + 35, origTop, 24, 5);
                    g.drawImage(game.stageImage, this.col * scale + 35 - 50, origTop - 95, 16 | 4);
                    this.blinkOn = false;
                } else
                {
                    this.blinkOn = true;
                }
                break;
            }
        }
    }

    public void drawWreck(Graphics g)
    {
        // Draws four explosion cells 16 px apart and advances animFrame once per cell drawn, so
        // one call can cross a size stage. Frames 0–1 draw 8x8, 2–5 draw 10x10, 6–7 draw 20x20 and
        // 8–9 draw 26x24. Starting at 0, one call draws two 8x8 cells and two 10x10 cells and
        // leaves animFrame at 4. From 10 onward, or below 0, nothing is drawn or advanced.
        for (int i = 0; i < 4; ++i)
        {
            if (this.animFrame >= 0 && this.animFrame < 2)
            {
                g.setClip(this.left + i * 16 + 9, this.top + 9, 8, 8);
                g.drawImage(game.explosionImage, this.left + i * 16 + 9 - 23 * 2, this.top + 9 - 5 * 2, 16 | 4);
                ++this.animFrame;
                continue;
            }
            if (this.animFrame >= 2 && this.animFrame < 6)
            {
                g.setClip(this.left + i * 16 + 4, this.top + 4, 10, 10);
                g.drawImage(game.explosionImage, this.left + i * 16 + 4 - 23 * 2, this.top + 4, 16 | 4);
                ++this.animFrame;
                continue;
            }
            if (this.animFrame >= 6 && this.animFrame < 8)
            {
                g.setClip(this.left + i * 16, this.top, 20, 20);
                g.drawImage(game.explosionImage, this.left + i * 16 - 13 * 2, this.top, 16 | 4);
                ++this.animFrame;
                continue;
            }
            if (this.animFrame < 8 || this.animFrame >= 10) continue;
            g.setClip(this.left + i * 16, this.top, 26, 24);
            g.drawImage(game.explosionImage, this.left + i * 16, this.top, 16 | 4);
            ++this.animFrame;
        }
    }

    public void updateBounds()
    {
        // Kinds 0, 1, 4 and 5 map grid to pixels as x = (col - scrollOffset) * 4 and y = 204 -
        // (row - yOffset) * 4, with the box rising from that base. The sizes are 11x25, 14x25,
        // 16x16 and 32x32. Kind 0 at col 30, scrollOffset 20, row 3, yOffset 0 gets x 40 to 51, y
        // 167 to 192 and centre (46, 181). Kinds without a case keep their old box.
        switch (this.kind)
        {
            case 0:
            {
                this.screenX = (this.col - game.player.scrollOffset) * 4;
                this.left = this.screenX;
                this.right = this.left + 11;
                this.clipRight = this.right;
                this.baseY = 204 - (this.row - game.player.yOffset) * 4;
                this.bottomY = this.baseY;
                this.top = this.bottomY - 25;
                this.topEdge = this.top;
                this.centerX = this.left + 6;
                this.centerY = this.top + 14;
                break;
            }
            case 1:
            {
                this.screenX = (this.col - game.player.scrollOffset) * 4;
                this.left = this.screenX;
                this.right = this.left + 14;
                this.clipRight = this.right;
                this.baseY = 204 - (this.row - game.player.yOffset) * 4;
                this.bottomY = this.baseY;
                this.top = this.bottomY - 25;
                this.topEdge = this.top;
                this.centerX = this.left + 6;
                this.centerY = this.top + 14;
                break;
            }
            case 2:
            {
                // Kind 2 ignores scrolling and builds a 33x6 box from col * scale and the same top
                // formula as drawPlane.
                this.left = this.col * scale - 5;
                this.right = this.left + 33;
                this.clipRight = this.right;
                this.screenX = this.left;
                this.top = 128 - this.row * scale - 15 + 40;
                this.topEdge = this.top;
                this.bottomY = this.top + 6;
                this.baseY = this.top + 6;
                this.centerX = this.left + 15;
                this.centerY = this.top + 3;
                break;
            }
            case 4:
            {
                this.screenX = (this.col - game.player.scrollOffset) * 4;
                this.left = this.screenX;
                this.right = this.left + 16;
                this.clipRight = this.right;
                this.baseY = 204 - (this.row - game.player.yOffset) * 4;
                this.bottomY = this.baseY;
                this.top = this.bottomY - 16;
                this.topEdge = this.top;
                this.centerX = this.left + 16;
                this.centerY = this.top + 16;
                break;
            }
            case 5:
            {
                this.screenX = (this.col - game.player.scrollOffset) * 4;
                this.left = this.screenX;
                this.right = this.left + 32;
                this.clipRight = this.right;
                this.baseY = 204 - (this.row - game.player.yOffset) * 4;
                this.bottomY = this.baseY;
                this.top = this.bottomY - 32;
                this.topEdge = this.top;
                this.centerX = this.left + 16;
                this.centerY = this.top + 16;
            }
        }
    }

    public void launch()
    {
        switch (this.kind)
        {
            case 1:
            case 4:
            case 5:
            {
                // Fires only when the slot is free. A shot in flight is never replaced, and the
                // call falls through to the empty default.
                if (this.bullet[3] == 0)
                {
                    // The slot must be marked in flight before updateProjectileOrigin runs, since
                    // that method computes nothing while bullet[3] is 0.
                    this.bullet[3] = 1;
                    this.bullet[2] = this.mode;
                    this.bulletAge = -1;
                    this.prevMode = this.mode;
                    this.updateProjectileOrigin();
                    if (this.kind == 1 || this.kind == 4)
                    {
                        this.flashFrames = 3;
                    }
                    // Copied after the origin is computed, so the flame appears at this launch's
                    // muzzle point.
                    this.projX0 = this.projX;
                    this.projY0 = this.projY;
                    break;
                }
                // intentional fall-through to default (no-op)
            }
            default:
            {
                break;
            }
        }
    }

    public void updateProjectileOrigin()
    {
        switch (this.kind)
        {
            case 1:
            {
                // Kind 1 picks its muzzle from prevMode, the pose at launch. Modes 0, 4 and 6
                // leave projX and projY unchanged, and kind 1 never takes those modes.
                if (this.bullet[3] == 1)
                {
                    switch (this.prevMode)
                    {
                        case 1:
                        {
                            this.projX = (this.col - game.player.scrollOffset) * 4 + 5;
                            this.projY = 204 - (this.row - game.player.yOffset) * 4 + 5;
                            break;
                        }
                        case 2:
                        {
                            this.projX = (this.col - game.player.scrollOffset) * 4 - 11;
                            this.projY = 204 - (this.row - game.player.yOffset) * 4 - 13;
                            break;
                        }
                        case 3:
                        {
                            this.projX = (this.col - game.player.scrollOffset) * 4 + 21;
                            this.projY = 204 - (this.row - game.player.yOffset) * 4 - 13;
                            break;
                        }
                        case 5:
                        {
                            this.projX = (this.col - game.player.scrollOffset) * 4 - 9;
                            this.projY = 204 - (this.row - game.player.yOffset) * 4 - 2;
                            break;
                        }
                        case 7:
                        {
                            this.projX = (this.col - game.player.scrollOffset) * 4 + 18;
                            this.projY = 204 - (this.row - game.player.yOffset) * 4 - 2;
                            break;
                        }
                    }
                }
                break;
            }
            case 4:
            {
                if (this.bullet[3] == 1)
                {
                    // Kind 4 tells apart only mode 3, with the muzzle 25 px right, from every
                    // other mode, with the muzzle at the left edge.
                    if (this.mode == 3)
                    {
                        this.projX = (this.col - game.player.scrollOffset) * 4 + 25;
                    } else
                    {
                        this.projX = (this.col - game.player.scrollOffset) * 4;
                    }
                    this.projY = 204 - (this.row - game.player.yOffset) * 4 - 2;
                }
                break;
            }
            case 5:
            {
                if (this.bullet[3] == 1)
                {
                    // Kind 5 fires from a fixed point 14 px right of and 14 px above its base
                    // corner, whatever the direction.
                    this.projX = (this.col - game.player.scrollOffset) * 4 + 16 - 2;
                    this.projY = 204 - (this.row - game.player.yOffset) * 4 - 16 + 2;
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    public void chooseAttackMode()
    {
        switch (this.kind)
        {
            case 1:
            case 5:
            {
                // Horizontal bands: a player left of col shoots leftward (2, 4, 5), one beyond col
                // + 7 shoots rightward (3, 6, 7), and anything in between shoots straight (0 or
                // 1).
                if (game.player.gridX < this.col)
                {
                    // Vertical bands: gridY above row + 4 aims upward (4, 6, 0), but only for kind
                    // 5. gridY below row + 2 aims downward (5, 7, 1), and the rest is level. For a
                    // turret at col 50, row 10 and a player at 40, 16, kind 5 picks 4, while kind
                    // 1 falls through to 2.
                    if (game.player.gridY > this.row + 4 && this.kind != 1)
                    {
                        this.mode = 4;
                    } else if (game.player.gridY < this.row + 2)
                    {
                        this.mode = 5;
                    } else
                    {
                        this.mode = 2;
                    }
                } else if (game.player.gridX > this.col + 7)
                {
                    if (game.player.gridY > this.row + 4 && this.kind != 1)
                    {
                        this.mode = 6;
                    } else if (game.player.gridY < this.row + 2)
                    {
                        this.mode = 7;
                    } else
                    {
                        this.mode = 3;
                    }
                } else if (game.player.gridY > this.row + 4 && this.kind != 1)
                {
                    this.mode = 0;
                } else
                {
                    this.mode = 1;
                }
                // Refreshes the box against the current scroll. The box does not depend on mode.
                this.updateBounds();
            }
        }
    }

    public void advanceProjectile()
    {
        // The origin is refreshed and the age raised even when no shot is in flight. launch resets
        // the age to -1, so counts taken while idle do not carry into the next shot.
        this.updateProjectileOrigin();
        ++this.bulletAge;
        if (this.bullet[3] != 1) return;

        // Each step moves 8 px along the direction. The diagonals scale both axes by 707/1000,
        // about 1/√2, with the multiplication done before the division. At age 3 a diagonal moves
        // 8*3*707/1000 = 16 px per axis, against 24 px for a straight shot.
        switch (this.bullet[2])
        {
            case 0:
            {
                this.bullet[0] = this.projX;
                this.bullet[1] = this.projY - 8 * this.bulletAge;
                break;
            }
            case 1:
            {
                this.bullet[0] = this.projX;
                this.bullet[1] = this.projY + 8 * this.bulletAge;
                break;
            }
            case 2:
            {
                this.bullet[0] = this.projX - 8 * this.bulletAge;
                this.bullet[1] = this.projY;
                break;
            }
            case 3:
            {
                this.bullet[0] = this.projX + 8 * this.bulletAge;
                this.bullet[1] = this.projY;
                break;
            }
            case 4:
            {
                this.bullet[0] = this.projX - 8 * this.bulletAge * 707 / 1000;
                this.bullet[1] = this.projY - 8 * this.bulletAge * 707 / 1000;
                break;
            }
            case 5:
            {
                this.bullet[0] = this.projX - 8 * this.bulletAge * 707 / 1000;
                this.bullet[1] = this.projY + 8 * this.bulletAge * 707 / 1000;
                break;
            }
            case 6:
            {
                this.bullet[0] = this.projX + 8 * this.bulletAge * 707 / 1000;
                this.bullet[1] = this.projY - 8 * this.bulletAge * 707 / 1000;
                break;
            }
            case 7:
            {
                this.bullet[0] = this.projX + 8 * this.bulletAge * 707 / 1000;
                this.bullet[1] = this.projY + 8 * this.bulletAge * 707 / 1000;
            }
        }
        // Builds the 8x8 hit box upward and rightward from bullet[0], bullet[1], which is its
        // bottom-left corner.
        this.pointX[0] = this.bullet[0];
        this.pointX[1] = this.pointX[0] + 8;
        this.pointX[2] = this.pointX[1];
        this.pointX[3] = this.pointX[0];
        this.pointY[3] = this.bullet[1];
        this.pointY[2] = this.pointY[3];
        this.pointY[1] = this.pointY[3] - 8;
        this.pointY[0] = this.pointY[1];
        // Frees the slot after 16 steps, which is 128 px of straight travel.
        if (this.bulletAge == 16)
        {
            this.bulletAge = 0;
            this.bullet[3] = 0;
        }
    }

    public void drawProjectile(Graphics g)
    {
        switch (this.kind)
        {
            case 1:
            case 4:
            case 5:
            {
                // The bullet is anchored BOTTOM | LEFT, matching bullet[1] as the bottom of its
                // box. The flame shows only while flashFrames is above 0.
                if (this.bullet[3] != 1) break;
                g.drawImage(game.redBullet, this.bullet[0], this.bullet[1], 32 | 4);
                if (this.flashFrames == 0) break;
                g.drawImage(game.gunFlame, this.projX0, this.projY0, 32 | 4);
                --this.flashFrames;
            }
        }
    }

    public void drawEmplacement(Graphics g)
    {
        // Resets the clip to the whole canvas so the explosion is not cut by a clip left over from
        // earlier sprite draws. finished is set at frame 64.
        g.setClip(0, 0, game.getWidth(), game.getHeight());
        if (this.dead)
        {
            this.animFrame = game.drawExplosion(this.animFrame, this.left + 4, this.top + 4, g);
            if (this.animFrame == 64)
            {
                this.finished = true;
            }
        }
    }

    public void drawBunker(Graphics g)
    {
        // Same full-canvas clip and 64-frame explosion as drawEmplacement.
        g.setClip(0, 0, game.getWidth(), game.getHeight());
        if (this.dead)
        {
            this.animFrame = game.drawExplosion(this.animFrame, this.left + 4, this.top + 4, g);
            if (this.animFrame == 64)
            {
                this.finished = true;
            }
        }
    }

    public void drawSniper(Graphics g)
    {
        // Culls against game.getWidth() with a 10 px margin. The 15x14 base is drawn first, then
        // the gun part for the current mode.
        if (this.left > -10 && this.right < game.getWidth() + 10)
        {
            g.setClip((this.col - game.player.scrollOffset) * 4, 204 - (this.row - game.player.yOffset) * 4 - 14, 15, 14);
            g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 - 93, 204 - (this.row - game.player.yOffset) * 4 + 12, 32 | 4);
            // Gun parts are placed with offsetX and offsetY indexed by mode, so this needs the
            // arrays that only kind 1 allocates. Modes 0, 4 and 6 draw only the base.
            switch (this.mode)
            {
                case 7:
                {
                    g.setClip((this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] - 21, 19, 21);
                    g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode] - 29, 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] + 6, 32 | 4);
                    break;
                }
                case 5:
                {
                    g.setClip((this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] - 21, 19, 21);
                    g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode] - 11, 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] + 6, 32 | 4);
                    break;
                }
                case 1:
                {
                    g.setClip((this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] - 26, 11, 26);
                    g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode], 32 | 4);
                    break;
                }
                case 3:
                {
                    g.setClip((this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode], 22, 11);
                    g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode] - 71, 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] + 10, 32 | 4);
                    break;
                }
                case 2:
                {
                    g.setClip((this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode], 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] - 11, 22, 11);
                    g.drawImage(game.sniperImage, (this.col - game.player.scrollOffset) * 4 + this.offsetX[this.mode] - 49, 204 - (this.row - game.player.yOffset) * 4 + this.offsetY[this.mode] + 10, 32 | 4);
                }
            }
        }
        // The explosion is placed at left and 5 px below top, and finished is set at frame 16.
        if (this.dead)
        {
            this.animFrame = game.drawExplosion(this.animFrame, this.left, this.top + 5, g);
            if (this.animFrame == 16)
            {
                this.finished = true;
            }
        }
    }
}
