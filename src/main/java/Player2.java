/*
 * Holds one player character's grid position, movement and airborne state, animation frames and a
 * pool of ten bullet slots, all read and drawn against the shared ShooterCanvas. The canvas
 * supplies the stage, tile map, view and map sizes, key state, platform arrays and images; Player2
 * reads these and writes back platform positions and the dropping flag. On each tick, move() steps
 * the character and runs jump and fall arcs, and fall() handles walking off a ledge. shoot() fills
 * bullet slots, updateBullets() or updateSpread() turns each slot's origin and step count into
 * pixels and hit-box corners, and the draw methods render. Stage 1 uses a fixed 7-pixel grid with
 * platforms, while stages 2 to 4 use a scrolled 4-pixel grid over the tile map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player2 implements TypeCodes {

	// Declaring Sprite dimensions
	public int score;
	/**
	 * Subtracted from most vertical pixel positions in layout, bullet and stage-1 drawing math,
	 * shifting those drawings up by this many pixels.
	 */
	public int floorOffset;
	public int stepJump = 7;
	/**
	 * Pixels per grid unit for muzzle and bullet positions; tileWidth and tileHeight are both 4,
	 * so code that swaps one for the other gets the same result.
	 */
	public int tileHeight = 4;
	public int tileWidth = 4;
	public int cellSize = 4;
	/**
	 * Pixels a spread bullet travels per step, applied after the sine or cosine scaled by 1000 and
	 * before dividing by 1000; updateBullets uses a literal 8 instead.
	 */
	public int bulletStep = 8;
	public boolean dead = false;
	public int kills = 0;
	public byte respawnTimer = 3;

	// Additional Animation Variables
	public byte prevAction;
	/**
	 * Walking leg frame, cycled 1 to 3; it is used minus one as an index into legImages and the
	 * leg offset tables, so 0 would index -1.
	 */
	public byte animFrame;
	/**
	 * Airborne roll frame, cycled 1 to 4 in move() and used minus one to index rollLeft and
	 * rollRight.
	 */
	public byte rollFrame;
	/**
	 * Pose code 0 to 7 that selects the body image, body offset, muzzle point and bullet
	 * direction; 2 and 3 coincide with the left and right direction codes.
	 */
	public byte action;
	public byte mode;
	public byte lastPose;
	/**
	 * respawn() copies element 1 into element 0, so element 1 acts as the refill value.
	 */
	public short[] health = {3, 3};

	/**
	 * 0 and 2 fire single bullets in bursts, 1 fires a five-bullet spread; any other value makes
	 * shoot() do nothing.
	 */
	public int weapon;
	public int gridHalf;
	/**
	 * 2 means facing left and 3 facing right; move() ignores any other value.
	 */
	public byte direction;

	// Movement & Collision Variables
	public boolean falling;
	public boolean jumping;
	/**
	 * Counted down once per move() call; gridY changes only when it reaches 0, and it is then
	 * reloaded with 1 or 2 depending on the height above targetY.
	 */
	public byte stepTimer = 1;
	public byte poseIndex;

	/**
	 * When true, move() runs the jump and fall arc and the roll animation, and the draw methods
	 * show roll images instead of the standing body.
	 */
	public boolean climbing = false;
	public boolean moving = false;
	public boolean moveLeft = false;
	public boolean moveRight = false;
	/**
	 * Counts move() calls while airborne so a horizontal step happens only every second call;
	 * landing resets it to 0, which the walking branch needs.
	 */
	public byte moveTicks;
	/**
	 * Counter in fall(); it is reset as soon as it reaches 1, so the descent runs on every call.
	 */
	public byte fireTicks = 0;

	// level, enemy, player information
	private ShooterCanvas game;

	/**
	 * Index into the canvas platform arrays of the platform the stage-1 player stands on;
	 * isAirborne() sets it, and stage-1 horizontal moves shift that platform's x along with the
	 * player.
	 */
	public int currentIndex = 0;
	/**
	 * Apex hold for stages 2 to 4: the first arrival at the top height sets it and stops further
	 * rising, and the next step turns the jump into a fall.
	 */
	public boolean pendingFall = false;

	// Animation & Display Variables
	public int scrollOffset = 0;
	/**
	 * scrollOffset and yOffset are the camera scroll in grid units, subtracted from gridX and
	 * gridY before scaling by 4 to screen pixels.
	 */
	public int yOffset = 0;
	/**
	 * Screen pixel point that updateLayout() computes for the current pose.
	 */
	public int muzzleX;
	public int muzzleY;
	public int flameTick = 0;

	/**
	 * Pixel offsets of the body image from the feet, indexed by action; only slots 0 to 7 are
	 * filled, the rest stay 0.
	 */
	public byte[][] bodyDx;
	public byte[][] bodyDy;
	/**
	 * Per-animFrame pixel offsets of the leg images for facing left and right, with legDy as the
	 * shared vertical bob that is also added to the body.
	 */
	public byte[][] legLeftDx;
	public byte[][] legRightDx;
	public byte[][] legDy;

	/**
	 * Rows of bullets, each with one column per slot: 0 and 1 grid origin, 2 weapon, 3 and 4 pixel
	 * x and y, 5 direction code, 6 step count starting at -1, 7 set to 1 while the slot is in use.
	 */
	public int[][] bulletState = new int[8][10];
	public int[][] bullets = new int[8][10];
	/**
	 * Corner x and y of each slot's hit box, ordered top-left, top-right, bottom-right,
	 * bottom-left, as filled by updateBulletBoxes().
	 */
	public int[][] bulletBoxX = new int[4][10];
	public int[][] bulletBoxY = new int[4][10];

	/**
	 * Per-slot explosion progress: 0 means none, and drawExplosions() advances 1 through 7 and
	 * then clears it.
	 */
	public int[] explosionFrame = new int[10];

	/**
	 * Next bullet slot to fill; it climbs to 10 and returns to 0 only through the reset checks in
	 * shoot().
	 */
	public byte nextSlot;
	public byte drawStep = 1;
	/**
	 * Number of shoot() calls in the current single-shot burst.
	 */
	public byte burstCount = 0;

	public boolean alive = false;
	/**
	 * Reduced by respawn(); dead stays set once a respawn brings it to 0.
	 */
	public int lives = 3;
	public int invulnerableTicks = 30;
	public int bombs;
	public int deathTick;
	public int fireTick = 3;
	public int velocityX;
	public int climbTick;
	public byte hoverMode = 0;
	public byte resetFlag = 0;

	// Additional position tracking
	public int gridX;
	/**
	 * targetX and targetY hold the spot the player last stood on; jump height is measured as gridY
	 * - targetY, and landings resync both.
	 */
	public int targetX;
	public int gridY;
	public int targetY;

	/**
	 * Sprite bounding box in screen pixels from updateLayout(); it is axis-aligned, so the corners
	 * share two x values and two y values.
	 */
	public int topLeftX;
	public int topRightX;
	public int bottomRightX;
	public int bottomLeftX;
	public int topLeftY;
	public int topRightY;
	public int bottomRightY;
	public int bottomLeftY;

	// Direction tables (sine/cosine scaled by 1000)
	public int[][] spreadSin;
	/**
	 * Indexed [i%5][column]: column 0 is a fan around straight up, column 2 a fan around
	 * horizontal, and columns 1 and 3 are diagonal fans; the i%5 row gives each of the five slots
	 * in a volley its own angle.
	 */
	public int[][] spreadCos;
	/**
	 * Per-call scratch holding the five vertical offsets of a horizontal spread volley in
	 * updateSpread().
	 */
	private int[] angleOffsets;

	/**
	 * Flipped on each platform draw, so the small second strip appears on alternate calls.
	 */
	private boolean toggle = false;
	/**
	 * Grid-to-pixel scale chosen in updateSpread(): tileHeight on stage 1 and tileWidth otherwise,
	 * both 4.
	 */
	private int stepSize;
	/**
	 * Last result of isWalkable() at the player's cell; canFall is the last canMoveDown() result
	 * from fall(), where true stops the sideways drift.
	 */
	public boolean onGround = false;
	public boolean canFall = false;

//constructor	
	public Player2(byte mode, byte action, ShooterCanvas game) {
		// Starts the player standing, facing right and alive, fills the spread and pose offset
		// tables, and claims platform slot 0.
		this.game = game;
		this.mode = mode;
		climbing = false;
		moving = false;
	    jumping = false;
	    falling = false;
	    this.action = action;
	    direction = 3; //right
	    moveLeft = false;
	    moveRight = false;
		animFrame = 1;
		rollFrame = 1;
		dead = false;
		currentIndex = 0;
		
		// Five fan rows by four direction columns, each value a sine or cosine times 1000.
		spreadSin = new int[5][4];
		spreadCos = new int[5][4];
		angleOffsets = new int[5];
		spreadSin[0][0] = -866; spreadCos[0][0] = -500;
		spreadSin[1][0] = -966; spreadCos[1][0] = -259;
		spreadSin[2][0] = -1000; spreadCos[2][0] = 0;
		spreadSin[3][0] = -966; spreadCos[3][0] = 259;
		spreadSin[4][0] = -866; spreadCos[4][0] = 500;	
		spreadSin[0][1] = -966; spreadCos[0][1] = 259;
		spreadSin[1][1] = -866; spreadCos[1][1] = 500;
		spreadSin[2][1] = -707; spreadCos[2][1] = 707;
		spreadSin[3][1] = -500; spreadCos[3][1] = 866;
		spreadSin[4][1] = -259; spreadCos[4][1] = 966;	
		spreadSin[0][2] = -500; spreadCos[0][2] = 866;
		spreadSin[1][2] = -259; spreadCos[1][2] = 966;
		spreadSin[2][2] = 0; spreadCos[2][2] = 1000;
		spreadSin[3][2] = 259; spreadCos[3][2] = 966;
		spreadSin[4][2] = 500; spreadCos[4][2] = 866;	
		spreadSin[0][3] = 966; spreadCos[0][3] = 259;
		spreadSin[1][3] = 866; spreadCos[1][3] = 500;
		spreadSin[2][3] = 707; spreadCos[2][3] = 707;
		spreadSin[3][3] = 500; spreadCos[3][3] = 866;
		spreadSin[4][3] = 259; spreadCos[4][3] = 966;	
		
		// Only row 0 of each pose table exists; the drawing code always indexes [0].
		bodyDx = new byte[1][10];
		bodyDy = new byte[1][10];
		legLeftDx = new byte[1][3];
		legRightDx = new byte[1][3];
		legDy = new byte[1][3];
		
		// Slots 1 and 7 use offsets different from the other standing poses, so the body image
		// sits lower or further left for those actions.
		bodyDx[0][0] = -3; bodyDy[0][0] = -14; 
		bodyDx[0][6] = -3; bodyDy[0][6] = -14;
		bodyDx[0][3] = -2; bodyDy[0][3] = -14; 
		bodyDx[0][7] = -5; bodyDy[0][7] = -8; 
		bodyDx[0][1] = -14; bodyDy[0][1] = 0; 
		bodyDx[0][5] = -5; bodyDy[0][5] = -8;
		bodyDx[0][2] = -9; bodyDy[0][2] = -14;
		bodyDx[0][4] = -6; bodyDy[0][4] = -14; 
		
		// Frame 1 (index 0) has no offset, and frames 2 and 3 shift the legs left and lift them by
		// at most one pixel.
		legRightDx[0][0] = 0; legLeftDx[0][0] = 0;   legDy[0][0] = 0;
		legRightDx[0][1] = -3; legLeftDx[0][1] = -2;    legDy[0][1] = -1;
		legRightDx[0][2] = -7; legLeftDx[0][2] = -8;   legDy[0][2] = 0;

		gridX = 0;
		moveTicks = 0;

		alive = true;
		
		// Runs before the stage switch, so platform 0 receives gridX 0 and the default gridY 0,
		// not the stage-1 spawn set below.
		game.platformX[currentIndex] = gridX;
		game.platformY[currentIndex] = gridY;
		game.platformState[currentIndex] = 1;
		weapon = 0;
		this.action = action;
		prevAction = 3;
		animFrame = 1;
		scrollOffset = 0;
		yOffset = 0;

		// Set initial position based on stage layout
		switch(game.stage) {
		    // Stage-1 spawn at grid (1,14); other stages leave (0,0) here until resetState() or
		    // respawn() places the player.
		    case 1:
		        gridX = 1;
		        gridY = 14;
		        break;
		    default:
		        break;
		}
		
		// Sets the standing reference so the first jump height counts from the spawn.
		targetX = gridX;   
		targetY = gridY;
	}
	

	/**
	 * Clears motion flags and the dropping flag, places the player at the stage's spawn or section
	 * checkpoint, and recomputes the camera scroll, leaving targetX and targetY equal to the new
	 * position.
	 */
	public void resetState() {
		climbing = false;
		moving = false;
		jumping = false;
		falling = false;
		action = 3;
		direction = 3; //right
		animFrame = 1;
		rollFrame = 1;
		moveLeft = false;
	    moveRight = false;
		pendingFall = false;
		resetFlag = 0;
		game.dropping = false;
		
		 switch(game.stage) 
		    {
		        // Stage 1 always restarts at (1,14) and uses no scrolling.
		        case 1:
		            gridX = 1;
		            targetX = gridX;
		            gridY = 14;
		            targetY = gridY;
		            break;
		        // sectionTable holds checkpoint tiles, row 0 for x and row 1 for y, and
		        // multiplying by 4 converts a tile to grid units; for example tile (12,5) gives
		        // (48,20) and yOffset 16 here.
		        case 2:
		            // position taken from the pickup waypoint data
		            if(!game.bossActive){
		            	gridX=(game.sectionTable[0][game.sectionIndex]*4);
		            	gridY=(game.sectionTable[1][game.sectionIndex]*4);
		            	yOffset = gridY - 4;
		            }
		            else //boss stage
		            {
		            		// During a boss fight only the height is reset; gridX comes back from
		            		// targetX below.
		            		gridY = 320;
		            }
		            
		            break;
		        case 3:
		            if(!game.bossActive){
		            	gridX=(game.sectionTable[0][game.sectionIndex]*4);
		            	gridY=(game.sectionTable[1][game.sectionIndex]*4);
		            }
		            else //boss stage
		            {
		            		gridY = 12;
		            }
		        	break;
		        case 4:
		            if(!game.bossActive){
		            	gridX=(game.sectionTable[0][game.sectionIndex]*4);
		            	gridY=(game.sectionTable[1][game.sectionIndex]*4);
		            }
		            else //boss stage
		            {
		            		gridY = 4;
		            }
		        	break;
		        default:
		        	break;
		    }
		 
		 
		// Puts the player back at the last standing x and nudges it 5 units inward if it fell
		// outside screen columns 0 to 30; for example targetX 45 with scrollOffset 12 gives column
		// 33, so gridX becomes 40.
		if(game.bossActive){
			gridX = targetX;
			
			// Only one nudge is applied, so a position more than 5 units off screen stays off
			// screen.
			if(gridX - scrollOffset < 0){
				gridX+=5;
			}
			else if(gridX - scrollOffset > 30){
				gridX-=5;
			}
		}


		// Determine camera scrolling based on stage and position
		if (!game.bossActive) {
		    // Horizontal scrolling
		    if (gridX >= game.viewTilesW*2-1) {
		        	// With W = viewTilesW*2-1, the camera keeps the player at screen column W
		        	// until the map's right end; for example viewTilesW 8 and tilesWide 30 give W
		        	// 15, so gridX 50 scrolls to 35, while gridX 110 is past 104 and clamps to
		        	// 119-31 = 88.
		        	if (gridX <= ((game.tilesWide*4)-1)-((game.viewTilesW*2)-1)) {
		                scrollOffset = gridX - ((game.viewTilesW*2)-1);
		            } else if (gridX > ((game.tilesWide*4)-1)-((game.viewTilesW*2)-1)) {
		                scrollOffset = ((game.tilesWide*4)-1)-((game.viewTilesW*4)-1);
		            }
		    } else {
		        scrollOffset = 0;
		    }
		    
		    // Vertical scrolling (only for stages above 2)
			if(game.stage > 2) {
				// Stages 3 and 4 keep a tall player 17 rows above the view bottom; for example
				// gridY 30 gives yOffset 13, and low positions keep yOffset 0.
				if (gridY > game.viewTilesW*2+1) {
					yOffset = gridY - 17;
				} else {
					yOffset = 0;
				}
			}
		 }

		// Resync so that jump height and the boss-fight x restore start from the new spawn.
		targetX = gridX;
		targetY = gridY;
	}

	// Checks if next cell is walkable
	public boolean isWalkable(int gridX, int gridY, int stageNum) {
		// Ground test used by isAirborne(), move() and fall(): true only when alive, gridY is a
		// positive multiple of 4, and the tile under the feet, at column gridX/4 and row mapHeight
		// - gridY/4 counted from the top, is non-negative and neither 12 nor 13.
		try {
			// The first clause reduces to gridY/4 > 0; for example gridY 8 with mapHeight 13 tests
			// row 11, and gridY 6 fails the multiple-of-4 check even if the tile is solid.
			if(!dead && (game.tilesTall - (gridY/4) < game.tilesTall) && (game.tileMap[gridX/4][(game.mapHeight)-(gridY/4)] >= 0 && game.tileMap[gridX/4][(game.mapHeight)-(gridY/4)] != 12 && game.tileMap[gridX/4][(game.mapHeight)-(gridY/4)] != 13) && gridY%4 == 0)
				
			return true;
	
		} catch (Exception e) {
			// Any exception, including an out-of-range tile index from a position beyond the map,
			// counts as not walkable.
			e.printStackTrace();
			return false;
		}
		return false;
	}

	// Checks if the cell diagonally below in the facing direction is walkable
	public boolean canMoveDown(int gridX, int gridY, int stageNum) {
		// Checks the neighbouring tile one row up from the foot row in the facing direction;
		// callers treat true as blocked and skip the sideways step.
		try {
			// The row index tilesTall - gridY/4 - 1 must lie in 0 to 13, otherwise the result is
			// false.
			if(game.tilesTall - (gridY/4) - 1 >= 0 && game.tilesTall - (gridY/4) - 1 < 14) {
				switch (direction) {
			    		case 3: //right
			    			// Facing right, it only checks at the last unit of a tile (gridX%4 ==
			    			// 3); for example gridX 11 tests column 3, while gridX 10 is never
			    			// blocked.
			    			if(gridX/4 + 1 < game.tilesWide-1 && game.tileMap[gridX/4 + 1][game.tilesTall - (gridY/4) - 1] >= 0 && game.tileMap[gridX/4 + 1][game.tilesTall - (gridY/4) - 1] != 12 && game.tileMap[gridX/4 + 1][game.tilesTall - (gridY/4) - 1] != 13 && gridX%4 == 3) {
			    				return true;
					    	}
			    			else {
							return false;
			    			}
			    		case 2: //left
			    			// Facing left, it checks at the first unit of a tile and needs a tile
			    			// to the left; for example gridX 8 tests column 1.
			    			if(gridX/4 > 0 && game.tileMap[gridX/4 - 1][game.tilesTall - (gridY/4) - 1] >= 0 && game.tileMap[gridX/4 - 1][game.tilesTall - (gridY/4) - 1] != 12 && game.tileMap[gridX/4 - 1][game.tilesTall - (gridY/4) - 1] != 13 && gridX%4 == 0) {
			    				return true;
					    	}
							return false;
						default:
							return false;
		    	}
			}
			else {
		    		return false;
			}	
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns false when the player stands on something: in stage 1 it checks the platforms and
	 * records which one in currentIndex, in stages 2 to 4 it checks the tile map. Any other stage
	 * always counts as airborne.
	 */
	public boolean isAirborne() {
		switch(game.stage)
		{
		
		case 1:
		// Check if character has landed for stage 1
		for(int i=0; i < game.platformX.length; i++) {
			// A platform catches the player within 4 units of its x at exactly its y; for example
			// platformX 10 and platformY 5 hold gridX 6 to 14 at gridY 5, and the first match in
			// array order wins.
			if (gridX <= (game.platformX[i] + (4)) && gridX >= (game.platformX[i] - (4)) && gridY == game.platformY[i]) {
			    currentIndex = i;	
			    return false;
			}	
		}
		break;
		
		case 2:
		case 3:
		case 4:
			// Also caches the result in onGround for the other methods.
			onGround = isWalkable(gridX, gridY, game.stage);
			
			if(onGround) return false;
			break;
		
		default:
			break;
		}
	
	return true;
}
	
	
	/**
	 * One movement tick for the facing direction. While airborne it applies a horizontal step
	 * every second call and advances the jump or fall arc through stepTimer. On the ground it
	 * moves by key in stage 1, or walks along the tile map with camera scrolling in stages 2 to 4.
	 */
	public void move() {
		switch (direction)
		{
		//left
		case 2:
		// Airborne branch: the horizontal drift below only happens while moveLeft is held.
		if(climbing) 
		{  
		    if(moveLeft){
		    		if(game.stage == 1) 
		    		{		    			
					// Stage 1 steps every second call and stops at screen column 1.
					moveTicks++;
					if(moveTicks == 2)
					{	
						moveTicks = 0;
						if (gridX - scrollOffset > 1)
						{
							gridX--;
						    targetX = gridX;
						}
					}
		    		}
		    		else
		    		{
		    			moveTicks++;
					if(moveTicks == 2)
					{	
						moveTicks = 0;
						canFall=false;
						
							// Let T = viewTilesW*2-1: the player moves freely while right of
							// screen column T. In stage 2 at exactly T the camera scrolls with the
							// player, so with T 15, scrollOffset 10 and gridX 25 both drop by one.
							// Otherwise the player steps only while column > 1.
							if (gridX - scrollOffset > (game.viewTilesW*2)-1)
							{
							    gridX--;
							    targetX = gridX;
							}
						
							else 
								if (gridX - scrollOffset == (game.viewTilesW*2)-1 && scrollOffset > 0 && game.stage == 2){
							    scrollOffset--;
							    gridX--;
							    targetX = gridX;
							}
						
							else{
								if (gridX - scrollOffset > 1){
								    gridX--;
								    targetX = gridX;
								}
							}
						}
		    		}
			}
			
		    // Decremented every call, so when stepTimer holds 2 the next vertical step comes two
		    // calls later.
		    stepTimer--;
		    // If jumping upward
		    if (jumping) {
			     if (stepTimer == 0) {
			         // Once pendingFall is set the height is held, which produces the hang at the
			         // top of the jump.
			         if (!pendingFall) { // Continue upward only if not flagged to fall
				         gridY++;
			         }
		
			         // Update step delay
	    			switch (gridY - targetY) {
				         // Heights 0 to 11 step every call and 12 to 14 every second call, slowing
				         // the rise near the top; negative heights take the default of 1.
				         case 0: case 1: case 2: case 3: case 4:
				         case 5: case 6: case 7: case 8: case 9: case 10: case 11: 
				             stepTimer = 1; break;
				         case 12: case 13: case 14: 
				             stepTimer = 2; break;
				         default: 
				             stepTimer = 1;
			   	 }	         
			         
			         // Jump height limit
			         if(game.stage == 1)
			         {
			         	// Stage-1 jumps turn into a fall as soon as they reach 11 units, with no
			         	// hang.
			         	if (gridY - targetY == 11) {
			             falling = true;
			             jumping = false;
			         	}
		         	} else
		         	{ 
					     // Trace from height 14: the timer is 2 and pendingFall is set; two calls
					     // later the height stays at 14, the jump flips to falling and pendingFall
					     // clears, so the apex lasts about four calls.
					     if (gridY - targetY == 14) { // End of jump
					         if (pendingFall) { // If pendingFall is true, transition to falling
					             falling = true;
					             jumping = false;
					             pendingFall = false; // Reset pendingFall
					         } else {
					             pendingFall = true; // Set pendingFall to fall in the next cycle
					         }
					     }
	         		}
			     }
		    } 
		    else if (falling) {
			     // The descent reloads the timer with the same table, so it is slow just below the
			     // apex and steps every call once below height 12.
			     if (stepTimer == 0) {
				         gridY--;
				         
				         switch (gridY - targetY) {
				             case 0: case 1: case 2: case 3: case 4:
				             case 5: case 6: case 7: case 8: case 9: case 10: case 11: 
				                 stepTimer = 1; break;
				             case 12: case 13: case 14: 
				                 stepTimer = 2; break;
				             default: 
				                 stepTimer = 1;
				         }
	
			         if(game.stage == 1) {
			         
			        	 // A stage-1 landing keeps the run going if a key is still held and makes
			        	 // the landing height the new jump base.
			        	 if (!isAirborne()) {
				             falling = false;
				             climbing = false;
						 if(!game.keyHeld)
						 {
				             moving = false;
				             moveLeft = false;
						 }
				             moveTicks = 0;
				             targetY = gridY;
				         }
				         
				         // In stage 1, reaching gridY 0 while falling marks the player dead.
				         if (gridY < 1) { // Check ground collision
				             dead = true;
				             falling = false;
				             moving = false;   
				             climbing = false;
				         }
			         } else { 
						    // Landing in stages 2 to 4 needs the tile test, so the fall continues
						    // until gridY is a multiple of 4 above a solid tile.
						    onGround = isWalkable(gridX,gridY,game.stage);
						    if (onGround) { // Landing on solid terrain
						        moveTicks = 0;
						        targetY = gridY;
						        falling=false;
						     	// Movement stops on landing unless a key outside this list is
						     	// still held, so a held walking key carries straight into walking.
						     	if(!game.keyHeld || (game.keyHeld && (game.lastKey == Canvas.KEY_NUM5 || game.lastKey == Canvas.KEY_NUM8 || game.lastKey == Canvas.KEY_NUM2 || game.lastKey == Canvas.UP || game.lastKey == Canvas.DOWN 
						    					|| game.lastKey == 20 || game.lastKey == Canvas.KEY_NUM0))) 
						      {
						    	    moving = false;
						        moveLeft = false;
						        moveRight = false;
						        
							    // Facing is restored as the pose unless the held key is one of the
							    // vertical ones, which keep an aiming pose.
							    if(game.lastKey != Canvas.KEY_NUM8 && game.lastKey != Canvas.KEY_NUM2 && game.lastKey != Canvas.UP && game.lastKey != Canvas.DOWN) 
							    {
							    		action = direction;
							    }
						    }
						    climbing = false; // enable movement	        
						}
			    	}	
			     }
		    }	
		    
		    // Cycles the roll image 1 to 4 on every airborne call.
		    if (rollFrame < 4) {
		        rollFrame++;
		    } else {
		        rollFrame = 1;
		    }
		} else { // End climbing check
			
			// Grounded branch.
			switch(game.stage)
			{
			
				case 1:
					   // In stage 1 the last key moves the player whichever way they face, within
					   // columns 1 to 18 and never in a boss fight; the platform under them shifts
					   // with them.
					   if(game.lastKey == Canvas.KEY_NUM4 || game.lastKey == Canvas.LEFT) { // Move left
						    if (gridX > 1 && !game.bossActive){
						         gridX--;
						         game.platformX[currentIndex]--;
						    }
					  } else if(game.lastKey == Canvas.KEY_NUM6 || game.lastKey == Canvas.RIGHT) { // Move right
						    if (gridX < 18 && !game.bossActive){
						         gridX++;
						         game.platformX[currentIndex]++;
						    }	     
					  }
				    
				    break;
				    
				case 2:
				case 3:
				case 4:
					// Walking only steps while moveTicks is 0, which landing and the constructor
					// ensure.
					if(moving) {
						if(moveTicks == 0) {
							moveTicks = 0;
							
							if (animFrame < 3) {
							    animFrame++;
								} else {
								animFrame = 1;
							}
						
							// A walk step needs ground under the feet and no block from
							// canMoveDown(); without ground the canvas dropping flag is raised so
							// the caller can run fall().
							onGround =isWalkable(gridX,gridY,game.stage);
							
							if(onGround) {
								// Same scroll rules as the airborne left step, each applied every
								// walking call.
								if (!canMoveDown(gridX, gridY, game.stage)){
								
									if (gridX - scrollOffset > (game.viewTilesW*2)-1){
									     gridX--;
								 	}						
								 	else if (gridX - scrollOffset == (game.viewTilesW*2)-1 && scrollOffset > 0 && game.stage == 2) {
								         scrollOffset--;
								         gridX--;
								 	}
								 	else{
										if (gridX - scrollOffset > 1){
								         gridX--;
										}
								 	}
								 	
									targetX = gridX;
								}
							}
							else {
								// targetX is not updated on this path, so a boss-fight reset
								// returns to the last place the player stood.
								game.dropping = true;
							}		
						}
					}
					break;
				
				default:
					break;
				}
			} // End else of climbing check
			break;
					
		//Right
		case 3:
		// Mirror of the left branch for facing right, with its own scroll thresholds and map-end
		// limits.
		if(climbing)  {
			
		    if(moveRight){
		    		if(game.stage == 1) 
		    		{		    			
					moveTicks++;
					if(moveTicks == 2)
					{	
						moveTicks = 0;
						// Stage 1 stops the airborne drift at screen column 15.
						if (gridX - scrollOffset < 15)
						{
							gridX++;
						    targetX = gridX;
						}
					}
		    		}
		    		else
		    		{
		    			moveTicks++;
					if(moveTicks == 2)
					{	
						moveTicks = 0;
						canFall=false;
												
						// With T' = viewTilesW*2+1 and max scroll =
						// tilesWide*4-1-(viewTilesW*4-1): for example viewTilesW 8 and tilesWide
						// 30 give T' 17 and max 88. The player moves freely left of column 17,
						// scrolls with the camera at 17, and at max scroll steps up to gridX 119.
						if (gridX - scrollOffset < (game.viewTilesW*2)+1)
						{
						    gridX++;
						    targetX = gridX;
						}
					
						else 
						if (gridX - scrollOffset == (game.viewTilesW*2)+1 && scrollOffset < game.tilesWide*4-1 - (game.viewTilesW*4-1)){
						    scrollOffset++;
						    gridX++;
						    targetX = gridX;
						}
					
						else {
							if (scrollOffset == game.tilesWide*4-1 - (game.viewTilesW*4-1)){
								if (gridX < game.tilesWide*4-1){
								    gridX++;
								} 
								targetX = gridX;
							}
						}
					}						
		    	}
			}			
		    // The jump and fall handling below repeats the left branch step for step; changes need
		    // to be made in both copies.
		    stepTimer--;
		    
		    
		 // If jumping upward
		    if (jumping) {
			     if (stepTimer == 0) {
			         if (!pendingFall) { // Continue upward only if not flagged to fall
				         gridY++;
			         }
		
			         // Update step delay
		    			switch (gridY - targetY) {
				         case 0: case 1: case 2: case 3: case 4:
				         case 5: case 6: case 7: case 8: case 9: case 10: case 11: 
				             stepTimer = 1; break;
				         case 12: case 13: case 14: 
				             stepTimer = 2; break;
				         default: 
				             stepTimer = 1;
			    	 }	         
			         
			         // Jump height limit
			         if(game.stage == 1)
			         {
			         	if (gridY - targetY == 11) {
			             falling = true;	
			             jumping = false;
			         	}
		         	} else
		         	{ 
					     // Same apex hold as the left branch: the height stays at 14 until
					     // pendingFall has been set once.
					     if (gridY - targetY == 14) { // End of jump
					         if (pendingFall) { // If pendingFall is true, transition to falling
					             falling = true;
					             jumping = false;
					             pendingFall = false; // Reset pendingFall
					         } else {
					             pendingFall = true; // Set pendingFall to fall in the next cycle
					         }
					     }
	         		}
			     }
		    } 
		    else if (falling) {
			     if (stepTimer == 0) {
				         gridY--;
				         
				         switch (gridY - targetY) {
				             case 0: case 1: case 2: case 3: case 4:
				             case 5: case 6: case 7: case 8: case 9: case 10: case 11: 
				                 stepTimer = 1; break;
				             case 12: case 13: case 14: 
				                 stepTimer = 2; break;
				             default: 
				                 stepTimer = 1;
				         }
	
			         if(game.stage == 1) {
			        	 // Same stage-1 landing as the left branch, but it clears moveRight
			        	 // instead of moveLeft.
			        	 if (!isAirborne()) {
				             falling = false;
				             climbing = false;
						 if(!game.keyHeld)
						 {
				             moving = false;
				             moveRight = false;
						 }
				             moveTicks = 0;
				             targetY = gridY;
				         }
				         
				         if (gridY < 1) { // Check ground collision
				             dead = true;
				             falling = false;
				             moving = false;   
				             climbing = false;
				         }
			         } else { 

						    onGround = isWalkable(gridX,gridY,game.stage);
						    if (onGround) { // Landing on solid terrain
						        moveTicks = 0;
						        targetY = gridY;
						        falling=false;
						     	// Same landing rule as the left branch: a held key outside this
						     	// list keeps the player walking.
						     	if(!game.keyHeld || (game.keyHeld && (game.lastKey == Canvas.KEY_NUM5 || game.lastKey == Canvas.KEY_NUM8 || game.lastKey == Canvas.KEY_NUM2 || game.lastKey == Canvas.UP || game.lastKey == Canvas.DOWN 
						    					|| game.lastKey == 20 || game.lastKey == Canvas.KEY_NUM0))) 
						      {
						    	    moving = false;
						        moveLeft = false;
						        moveRight = false;
						        
							    if(game.lastKey != Canvas.KEY_NUM8 && game.lastKey != Canvas.KEY_NUM2 && game.lastKey != Canvas.UP && game.lastKey != Canvas.DOWN) 
							    {
							    		action = direction;
							    }
						    }
						    climbing = false; // enable movement	        
						}
				   }
			     }
			}	
		    if (rollFrame < 4) {
		        rollFrame++;
		    } else {
		        rollFrame = 1;
		    }			    
		}
		else { // End climbing check
			switch(game.stage)
			{
				
				case 1:
				    // Stage-1 keys still move both ways while facing right.
				    if(game.lastKey == Canvas.KEY_NUM4 || game.lastKey == Canvas.LEFT) { // Move left
					    if (gridX > 1 && !game.bossActive){
					         gridX--;
					         game.platformX[currentIndex]--;
					    }
					} else if(game.lastKey == Canvas.KEY_NUM6 || game.lastKey == Canvas.RIGHT) { // Move right
					    if (gridX < 18 && !game.bossActive){
					         gridX++;
					         game.platformX[currentIndex]++;
					    }	
					}
					
					break;
				case 2:
				case 3:
				case 4:
					if(moving) {
						if(moveTicks == 0) {
							moveTicks = 0;
							
							if (animFrame < 3) {
							    animFrame++;
								} else {
								animFrame = 1;
							}
						
							onGround =isWalkable(gridX,gridY,game.stage);
							
							if(onGround) {
								if (!canMoveDown(gridX, gridY, game.stage)){
								
									// The grounded right walk uses the same thresholds as the
									// airborne one, but at max scroll it stops at tilesWide*4-2,
									// one unit earlier.
									if (gridX - scrollOffset < (game.viewTilesW*2)+1){
									     gridX++;
								 	}
								 	else if (gridX - scrollOffset == (game.viewTilesW*2)+1 && scrollOffset < game.tilesWide*4-1 - (game.viewTilesW*4-1)) {
								         scrollOffset++;
								         gridX++;
								 	}
								 	else if (scrollOffset == game.tilesWide*4-1 - (game.viewTilesW*4-1)){
									 	if (gridX < game.tilesWide*4-2){
										     gridX++;
									 	} 
								 	}
								}
								// Unlike the left branch, targetX is updated whenever the player
								// is on ground, even when blocked.
								targetX = gridX;
							}
							else {
								game.dropping = true;
							}		
						}
					}
					break;					
				default:
					break;
				}	
			}
		break;
		
		default: 
			break;
		
		}
	} // end update method
	
	
	/**
	 * Drops the player one unit per call after walking off a ledge, with sideways drift in stages
	 * 2 to 4, and clears the canvas dropping flag on landing.
	 */
	public void fall(int stage)
	{
	    switch (stage) {
	    	case 1:
	    	     // Fall logic (applies to both movement directions)
	         gridY--;
	         targetY = gridY;
				        
		    // Stage 1 dies at gridY 0 and otherwise lands on any platform found by isAirborne().
		    if (gridY < 1) { // Check ground collision
		         dead = true;
		         falling = false;
		         moving = false;   
		         game.dropping=false;
		    }   
			 // The landing check is skipped once dead, so the dropping flag was already cleared
			 // above.
			 if(!dead && !isAirborne()) { // Landing on solid terrain
		         falling = false;
		         moving = false;
		         game.dropping=false;
	        		climbing = false; // enable movement	        
	        }
			 break;
		
	    case 2:
	    case 3:
	    case 4:
	    	// fireTicks goes 0, 1 and back to 0 within one call, so the descent runs every call.
	    	fireTicks++;
	    	if(fireTicks==1){
	    	fireTicks=0;
	        gridY--;
	        targetY = gridY;
	        
	    	// Sideways drift continues while a direction is held, unless the last key was 5;
	    	// canMoveDown() is tested at the new height.
	    	if(moveLeft && game.lastKey!=Canvas.KEY_NUM5){
	    	 canFall=canMoveDown(gridX,gridY,game.stage);
	    	 
	    	 // In stage 2 the camera scrolls left with the player at screen column viewTilesW*2-1;
	    	 // other stages move the player only while its screen column is above 0.
	    	 if(!canFall){
	        	if(game.stage == 2){
	        		if (gridX - scrollOffset == (game.viewTilesW*2)-1 && scrollOffset > 0){
		        		     scrollOffset--;
		        		     gridX--;
		        		     targetX = gridX;
		        	}
		        	else if (gridX - scrollOffset > 0) {
				     gridX--;
		        		targetX = gridX;
		        	}
		        }
	        	else {
			        if (gridX - scrollOffset > 0) {
			        		gridX--;
				     targetX = gridX;
			        }
	        	}
	    	  }
	        }
	            
	        else if(moveRight && game.lastKey!=Canvas.KEY_NUM5){
	        	  canFall=canMoveDown(gridX,gridY,game.stage);
	    		 
	    		  if(!canFall){
	    			if (gridX - scrollOffset < (game.viewTilesW*2)+1){
	    				if (gridX < game.tilesWide*4-1){
	    					gridX++;
	        				targetX = gridX;
	    				}
	    			}
	    			else {
	    				if (gridX - scrollOffset == (game.viewTilesW*2)+1 && scrollOffset < game.tilesWide*4-1 - (game.viewTilesW*4-1)){
	    					scrollOffset++;
	    					gridX++;
	    					targetX = gridX;
	    				}
	    				else {
	    					if (scrollOffset == game.tilesWide*4-1 - (game.viewTilesW*4-1) && gridX < game.tilesWide*4-1){
							gridX++;
	    						targetX = gridX;
	    					} 
	    				}
	    			}
			    }
	        }
	    	}
			
			// Runs on every stage 2 to 4 call and sets onGround, so the fall ends only when gridY
			// is a multiple of 4 above a solid tile.
			onGround = isWalkable(gridX,gridY,stage);
			
			if(onGround) {
				game.dropping=false;
			}
	    		
	    	break;
	    default:
	        break;
	    }
	}
	
	/**
	 * Builds each active, launched bullet's hit box from its pixel top-left: 4 wide and 6 tall;
	 * for example pixel (100,50) gives x 100,104,104,100 and y 50,50,56,56.
	 */
	private void updateBulletBoxes()
	{
		
			for(int i = 0; i < 10; i++)
			{
				// Slots still at step -1 keep their old corners.
				if(bullets[7][i] == 1 && bullets[6][i] >= 0)
				{
					bulletBoxX[0][i] = bullets[3][i];
					bulletBoxX[3][i] = bulletBoxX[0][i] + (0);
					bulletBoxX[1][i] = bulletBoxX[0][i] + (4);
					bulletBoxX[2][i] = bulletBoxX[1][i];
					bulletBoxY[0][i] = bullets[4][i];
					bulletBoxY[1][i] = bulletBoxY[0][i] + (0);
					bulletBoxY[2][i] = bulletBoxY[0][i] + (6);
					bulletBoxY[3][i] = bulletBoxY[2][i];
				}
		}
	}
		
// Sprite bounds and muzzle position
	private void updateLayout() 
	{
		// Stage 1 works in 7-pixel grid units with no scrolling: upright boxes are 8 by 21 and end
		// 2 pixels above the foot line. For example gridX 3, gridY 5, floorOffset 0 facing right
		// give x 16 to 24 and y 146 to 167.
		if(game.stage == 1){
				if(!climbing){
					if(direction == 3){
							topLeftX = gridX * 7 - 5;
							topRightX = topLeftX + 8;
							bottomRightX = topRightX;
							bottomLeftX = topLeftX;
							bottomLeftY = 204 - gridY * 7 - 2 - floorOffset;
							topLeftY = bottomLeftY - 21;
							topRightY = topLeftY;
							bottomRightY = bottomLeftY;
						}
					 else if(direction == 2){
						    // Facing left shifts the same box 8 pixels to the right.
						    topLeftX = gridX * 7 - 5 +8;
							topRightX = topLeftX + 8;
							bottomRightX = topRightX;
							bottomLeftX = topLeftX;
							bottomLeftY = 204 - gridY * 7 - 2 - floorOffset;
							topLeftY = bottomLeftY - 21;
							topRightY = topLeftY;
							bottomRightY = bottomLeftY;
						}
				}
				else {
					    // The airborne stage-1 box is a 13 by 13 square, 7 pixels higher than the
					    // standing feet.
					    topLeftX = gridX * 7;
						topRightX = topLeftX + 13;
						bottomRightX = topRightX;
						bottomLeftX = topLeftX;
					    bottomLeftY = 204 - 7 - gridY * 7 - floorOffset;
						topLeftY = bottomLeftY - 13;
						topRightY = topLeftY;
						bottomRightY = bottomLeftY;
					}
		}
		else if(!climbing){
			    	 // In scrolled stages, pose 1 gets a wide, low box of 25 by 9, and other poses
			    	 // get a 6 by 22 box.
			    	 if(action == 1){
				    	bottomLeftX = (gridX-scrollOffset)*4 - 11;
					    topLeftX = bottomLeftX;
				        topRightX = topLeftX + 25;
				        bottomRightX = topRightX;
				        bottomLeftY = 204 - (gridY-yOffset)*4;
			            topLeftY = bottomLeftY-9;
				        topRightY = topLeftY;
				        bottomRightY = bottomLeftY;
				}else{
					// Screen x is (gridX - scrollOffset)*4; for example gridX 40 with scrollOffset
					// 30 puts the box's left edge at 38.
					bottomLeftX = (gridX-scrollOffset)*4 - 2;
				    topLeftX = bottomLeftX;
			        topRightX = topLeftX+8-2;
			        bottomRightX = topRightX;
			        bottomLeftY = 204 - (gridY-yOffset)*4;
				    topLeftY = bottomLeftY-26+4;
				    topRightY = topLeftY;
				    bottomRightY = bottomLeftY;
			    }
		}else if(climbing){
				 // The airborne box is 8 by 8 and 3 pixels above the feet.
				 bottomLeftX = (gridX-scrollOffset)*4 - 8;
				 topLeftX = bottomLeftX;
				 topRightX = topLeftX + 13 -5;
				 bottomRightX = topRightX;
				    bottomLeftY = 204 - (gridY-yOffset)*4-3;
					    topLeftY = bottomLeftY-13+5;
					    topRightY = topLeftY;
					    bottomRightY = bottomLeftY;
		}
	
		 // The muzzle point depends on the pose; pose 1 also depends on airborne state and facing,
		 // and on whether the stage is 1.
		 switch(action) {
	 	  case 0:
	 		muzzleX = (gridX-scrollOffset)*tileWidth + 0;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 25 - 14 - floorOffset;
	 		break;
	 	  case 1:
	 		 // Airborne pose-1 shots come out near the feet; the y adds 11 pixels, so the muzzle
	 		 // lies below the foot line.
	 		 if(climbing){
	 			 if(game.stage != 1)
	 			 	muzzleX = (gridX-scrollOffset)*tileHeight + 4 - 8;
	 			 else
	 				muzzleX = (gridX-scrollOffset)*tileHeight + 4 - 3;
		 		muzzleY = 204 - (gridY-yOffset)*tileHeight + 11 - floorOffset;
		 	  }
		 	  else if(direction == 3) {
		 		muzzleX = (gridX-scrollOffset)*tileWidth + 15 - 1;
		 		if(game.stage != 1)
		 			muzzleY = 204 - (gridY-yOffset)*tileHeight - 3 - floorOffset;
		 		else
		 			muzzleY = 204 - (gridY-yOffset)*tileHeight - 17 - floorOffset;
		 	  }
		 	  else if(direction == 2) {
			    muzzleX = (gridX-scrollOffset)*tileWidth - 15 - 8;
			    if(game.stage != 1)
		 			muzzleY = 204 - (gridY-yOffset)*tileHeight - 3 - floorOffset;
		 		else
		 			muzzleY = 204 - (gridY-yOffset)*tileHeight - 17 - floorOffset;
	 		  }
		 		break;
	 	  case 2:
	 		muzzleX = (gridX-scrollOffset)*tileWidth - 14 - 4;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 17 - floorOffset;
	 		break;
	 	  case 3:
	 		muzzleX = (gridX-scrollOffset)*tileWidth + 18 - 4;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 17 - floorOffset;
	 		break;
	 	  case 4:
	 		muzzleX = (gridX-scrollOffset)*tileWidth - 10;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 31 - floorOffset;
	 		break;
	 	  case 5:
	 		muzzleX = (gridX-scrollOffset)*tileWidth - 8;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 7 - floorOffset;
	 		break;
	 	  case 6:
	 		muzzleX = (gridX-scrollOffset)*tileWidth + 12;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 30 - floorOffset;
	 		break;
	 	  case 7:
	 		muzzleX = (gridX-scrollOffset)*tileWidth + 11;
	 		muzzleY = 204 - (gridY-yOffset)*tileHeight - 7 - floorOffset;
	 		break;
	 	  default:
	 		break;
		}
	} //end layout method
	

	/**
	 * Repositions single-shot bullets: each active slot with step 0 or more moves 8 pixels per
	 * step from its launch point along its direction code. Diagonals take 707/1000 of that on each
	 * axis, and the hit boxes are built first from the previous pixels.
	 */
	public void updateBullets(){
		// Because this runs before the new positions, the boxes lag the drawn bullets by one call.
		updateBulletBoxes();

		for(int i=0; i < 10; i++){
			if(bullets[7][i] == 1 && bullets[6][i] >= 0 ){
				
				// A clear request retires the slot, but its position is still computed on this
				// call.
				if(game.clearBullets){
					bullets[7][i] = 0;
				}
				
				// For example code 3 with origin x 10 and step 2 gives 40+16+14 = 70 pixels.
				switch(bullets[5][i]){
					case 0:
				 		bullets[3][i] = bullets[0][i]*tileWidth + 0;
				 		bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i]*8 - 25 - 14 - floorOffset;
				 		break;
					case 1:
				 		// Pose-1 bullets follow the player's current airborne state and facing
				 		// rather than state stored at launch, so turning changes the path of
				 		// bullets already in flight.
				 		if(climbing){
				 			if(game.stage != 1)
				 				bullets[3][i] = bullets[0][i]*tileHeight + 4 - 8;
				 			else
				 				bullets[3][i] = bullets[0][i]*tileHeight + 4 - 3;
					 		// Here the step is added to y, so the airborne pose-1 shot moves down
					 		// the screen.
					 		bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i]*8 + 11 - floorOffset;
					 	}
				 		else if(direction == 3) {
				 			bullets[3][i] = bullets[0][i]*tileWidth + bullets[6][i]*8 + 15 - 1;
				 			bullets[4][i] = 204 - bullets[1][i]*tileHeight - 3 - floorOffset;
				 		}
				 		else if(direction == 2) {
				 			bullets[3][i] = bullets[0][i]*tileWidth - bullets[6][i]*8 - 15 - 8;
				 			bullets[4][i] = 204 - bullets[1][i]*tileHeight - 3 - floorOffset;
				 		}
						break;
					case 2:
						bullets[3][i] = bullets[0][i]*tileWidth - bullets[6][i]*8 - 14 - 4;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - 17 - floorOffset;
						break;
					case 3:
						bullets[3][i] = bullets[0][i]*tileWidth + bullets[6][i]*8 + 14;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - 17 - floorOffset;
						break;
					case 4:
						// Diagonal share with integer truncation: for example step 5 gives
						// 40*707/1000 = 28 pixels on each axis.
						bullets[3][i] = bullets[0][i]*tileWidth - bullets[6][i]*8*707/1000 - 10;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i]*8*707/1000 - 31 - floorOffset;
						break;
					case 5:
						bullets[3][i] = bullets[0][i]*tileWidth - bullets[6][i]*8*707/1000 - 8;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i]*8*707/1000 - 7 - floorOffset;
						break;
					case 6:
						bullets[3][i] = bullets[0][i]*tileWidth + bullets[6][i]*8*707/1000 + 12;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i]*8*707/1000 - 30 - floorOffset;
						break;
					case 7:
						bullets[3][i] = bullets[0][i]*tileWidth + bullets[6][i]*8*707/1000 + 11;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i]*8*707/1000 - 7 - floorOffset;
						break;						
									
						default:
							break;
				} // end switch action
			}
		}
		
	}
		
	/**
	 * Draws active bullets whose step is above 0, so a slot at step 0 is positioned but not yet
	 * visible here.
	 */
	public void drawBullets(Graphics g) {

		for(int i = 0; i < 10; i++)
		{
			if(bullets[7][i] == 1)
			{
				
				if(bullets[6][i] > 0) {
					g.drawImage(game.redBullet, bullets[3][i], bullets[4][i], Graphics.LEFT | Graphics.TOP); 
				}
		}
	}
}
	
	/**
	 * Repositions spread bullets: slot i takes fan row i%5, so the five slots of a volley spread
	 * out. Direction code 0 uses column 0, codes 2 and 3 use column 2, codes 4 and 7 use column 3,
	 * and codes 5 and 6 use column 1.
	 */
	public void updateSpread(){
		
		// Both scales are 4, so only the choice of field differs between stages.
		if(game.stage == 1)
			stepSize = tileHeight;
		else
			stepSize = tileWidth;
	
			for(int i = 0; i < 10; i++){
				if(bullets[7][i] == 1 && bullets[6][i] >= 0){
					 
					if(game.clearBullets){
						bullets[7][i] = 0;
					}
					
					switch(bullets[5][i]){
					case 0:
						// For example slot 2 (row 2, cosine 0) goes straight up, while slot 0
						// moves left by step*500*bulletStep/1000 as it rises.
						bullets[3][i] = bullets[0][i]*stepSize + bullets[6][i] * spreadCos[i%5][0] * bulletStep / 1000 + 2;
				 		bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i] * spreadSin[i%5][0] * bulletStep / 1000 - 14 - 26 - floorOffset;
				 		break;
					case 1:
				 		if(climbing){
							// diagonal motion
						    bullets[3][i] = bullets[0][i]*stepSize + bullets[6][i] * spreadCos[i%5][0] * bulletStep / 1000 + 2;
					 		bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i] * spreadSin[i%5][0] * bulletStep / 1000 + 14 - floorOffset;
				 		}
					 	else {
				 		// A horizontal volley gets vertical offsets from the 500 and 259
				 		// magnitudes. For example step 4 and bulletStep 8 outside stage 1 give 19,
				 		// 11, 3, -5 and -13, so rows 0 and 1 rise, row 2 stays level and rows 3
				 		// and 4 drop.
				 		if(game.stage == 1){
							angleOffsets[0] = bullets[6][i] * 500 * bulletStep / 1000 + 17;
							angleOffsets[1] = bullets[6][i] * 259 * bulletStep / 1000 + 17;
							angleOffsets[2] = 17;
							angleOffsets[3] = (bullets[6][i] * 259 * bulletStep / 1000 - 17)*-1;
							angleOffsets[4] = (bullets[6][i] * 500 * bulletStep / 1000 - 17)*-1;
						}
						else{
							angleOffsets[0] = bullets[6][i] * 500 * bulletStep / 1000 + 3;
							angleOffsets[1] = bullets[6][i] * 259 * bulletStep / 1000 + 3;
							angleOffsets[2] = 3;
							angleOffsets[3] = (bullets[6][i] * 259 * bulletStep / 1000 - 3)*-1;
							angleOffsets[4] = (bullets[6][i] * 500 * bulletStep / 1000 - 3)*-1;
						}
				 	  // x uses column 2's cosine, so the centre slot travels a full 8 pixels per
				 	  // step and the outer slots 866/1000 of that.
				 	  if(direction == 2){
					    bullets[3][i] = bullets[0][i]*stepSize - bullets[6][i] * spreadCos[i%5][2] * bulletStep / 1000 - 20;
					    bullets[4][i] = 204 - bullets[1][i]*tileHeight - angleOffsets[i%5] - floorOffset;
				}
				else if(direction == 3){
					bullets[3][i] = bullets[0][i]*stepSize + bullets[6][i] * spreadCos[i%5][2] * bulletStep / 1000 + 16;
					bullets[4][i] = 204 - bullets[1][i]*tileHeight - angleOffsets[i%5] - floorOffset;
				}
				 	}
						break;
					case 2:
						// For example slot 7 (row 2, cosine 1000) at step 3 with bulletStep 8
						// moves 24 pixels left before the fixed -16.
						bullets[3][i] = bullets[0][i]*tileHeight - bullets[6][i] * spreadCos[i%5][2] * bulletStep / 1000 - 16;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i] * spreadSin[i%5][2] * bulletStep / 1000 - 14 - 3 - floorOffset;
						break;
					case 3:
						bullets[3][i] = bullets[0][i]*tileHeight + bullets[6][i] * spreadCos[i%5][2] * bulletStep / 1000 + 19;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i] * spreadSin[i%5][2] * bulletStep / 1000 - 14 - 3 - floorOffset;
						break;
					case 4:
						bullets[3][i] = bullets[0][i]*stepSize - bullets[6][i] * spreadCos[i%5][3] * bulletStep / 1000 - 12;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i] * spreadSin[i%5][3] * bulletStep / 1000 - 33 - floorOffset;
						break;
					case 5:
						bullets[3][i] = bullets[0][i]*stepSize - bullets[6][i] * spreadCos[i%5][1] * bulletStep / 1000 - 8;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight - bullets[6][i] * spreadSin[i%5][1] * bulletStep / 1000 - 7 - floorOffset;
						break;
					case 6:
						bullets[3][i] = bullets[0][i]*stepSize + bullets[6][i] * spreadCos[i%5][1] * bulletStep / 1000 + 12;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i] * spreadSin[i%5][1] * bulletStep / 1000 - 33 - floorOffset;
						break;
					case 7:
						bullets[3][i] = bullets[0][i]*stepSize + bullets[6][i] * spreadCos[i%5][3] * bulletStep / 1000 + 11;
						bullets[4][i] = 204 - bullets[1][i]*tileHeight + bullets[6][i] * spreadSin[i%5][3] * bulletStep / 1000 - 7 - floorOffset;
						break;
						default:
							break;
					} // end switch action
				}
			}
			// Boxes are built after the move here, so they match this call's positions.
			updateBulletBoxes();
	}

	public void drawExplosions(Graphics g)
	{
		// Resets the clip to the whole canvas and then clips each frame to a growing window at the
		// slot's box corner; the clip is left at the last window.
		g.setClip(0,0,game.getWidth(),game.getHeight());
		
		for(int i = 0; i < 10; i++){
			
			// An explosion started at 1 plays for 7 calls: frame 1 once, then 2-3, 4-5 and 6-7,
			// each showing a different part of explosionImage.
			if(explosionFrame[i] >= 1 && explosionFrame[i] < 2)
			{
				g.setClip(bulletBoxX[0][i], bulletBoxY[0][i], 8 ,8);
				g.drawImage(game.explosionImage, 
						bulletBoxX[0][i] - 46 , 
						bulletBoxY[0][i] - 3 - 7, Graphics.LEFT | Graphics.TOP);
				explosionFrame[i]++;
			}
			else if(explosionFrame[i] >= 2 && explosionFrame[i] < 4)
			{
				g.setClip(bulletBoxX[0][i], bulletBoxY[0][i], 8+2 ,8+2);
				g.drawImage(game.explosionImage, 
						bulletBoxX[0][i] - 46 , 
						bulletBoxY[0][i], Graphics.LEFT | Graphics.TOP);
				explosionFrame[i]++;
			}
			else if(explosionFrame[i] >= 4 && explosionFrame[i] < 6)
			{
				g.setClip(bulletBoxX[0][i], bulletBoxY[0][i], 16+4 ,16+4);
				g.drawImage(game.explosionImage, 
						bulletBoxX[0][i] - 46 + 20, 
						bulletBoxY[0][i], Graphics.LEFT | Graphics.TOP);
				explosionFrame[i]++;
			}
			else if(explosionFrame[i] >= 6 && explosionFrame[i] < 8)
			{
				g.setClip(bulletBoxX[0][i], bulletBoxY[0][i], 22+4 ,20+4);
				g.drawImage(game.explosionImage, 
						bulletBoxX[0][i], 
						bulletBoxY[0][i], Graphics.LEFT | Graphics.TOP);
				explosionFrame[i]++;
			} else {
				// Any value outside 1 to 7 returns to 0, so a slot at 0 stays idle.
				explosionFrame[i] = 0;
			}
		}
	}

	/**
	 * Draws each active bullet once its step reaches 0.
	 */
	public void drawSpread(Graphics g)
	{
		for(int i = 0; i < 10; i++)
		{
			if(bullets[7][i] == 1 && bullets[6][i] >= 0)
			{
				g.drawImage(game.redBullet, bullets[3][i], bullets[4][i], Graphics.LEFT | Graphics.TOP); 	
			}
		}
	}
	
	/**
	 * The image is chosen by direction code, so missileImages needs an entry for each code in use.
	 */
	public void drawMissiles(Graphics g)
	{
		for(int i = 0; i < 10; i++)
		{
			if(bullets[7][i] == 1 && bullets[6][i] >= 0)
			{
				// Code 2 is anchored by its right edge, so its x marks the image's right side.
				if(bullets[5][i] == 2){
					g.drawImage(game.missileImages[bullets[5][i]], 
							bullets[3][i], bullets[4][i], Graphics.RIGHT | Graphics.TOP);
				} else {
					g.drawImage(game.missileImages[bullets[5][i]], 
							bullets[3][i], bullets[4][i], Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Draws stage-1 platforms at 7 pixels per grid unit. In a boss fight it draws every live
	 * platform and plays the break-up of hit ones; otherwise it draws only platform 0, the one the
	 * player rides.
	 */
	public void drawPlatforms(Graphics g)
	{
		// The clip window picks a 57 by 6 strip out of stageImage by offsetting the whole image.
		if(game.bossActive)
		{
			for(int i=0; i< game.platformX.length; i++)
			{
				if (game.platformState[i] == 1 )
				{
					if(!game.platformHit[i])
					{
						g.setClip((game.platformX[i]*7)-26, (204 - game.platformY[i]*7 - 29) - floorOffset,
					     57,
					     6);
						
					g.drawImage(game.stageImage, 
							(game.platformX[i]*7)-26 - 28, 
							(204 - game.platformY[i]*7 - 29) - floorOffset - 60, Graphics.LEFT | Graphics.TOP);
					}

					if(game.platformHit[i])
					{
						// The four pieces sit 15 pixels apart and share one burst counter. Traced
						// within one call: piece 0 draws frame 0, piece 1 frame 1, and the counter
						// then reaches 2, which clears the platform and its hit flag before pieces
						// 2 and 3 repeat the pair.
						for(int j=0; j<4; j++)
				 		{
							if(game.platformBurst[i] == 0)
							{
								g.setClip(((game.platformX[i]*7)-26) + j*15, (204 - game.platformY[i]*7 - 29) - floorOffset,
										 17 + 3,
										 17 + 3);
									
									g.drawImage(game.explosionImage, 
										((game.platformX[i]*7)-26) + j*15 - 26, 
										(204 - game.platformY[i]*7 - 29) - floorOffset, Graphics.LEFT | Graphics.TOP);
								game.platformBurst[i] = 1;		
				 			}
							else if(game.platformBurst[i] == 1)
							{
								g.setClip(((game.platformX[i]*7)-26) + j*15, (204 - game.platformY[i]*7 - 29) - floorOffset,
										 22 + 4,
										 20 + 4);
									
									g.drawImage(game.explosionImage, 
										((game.platformX[i]*7)-26) + j*15, 
										(204 - game.platformY[i]*7 - 29) - floorOffset, Graphics.LEFT | Graphics.TOP);
								game.platformBurst[i] = 2;		
			 				}
							
							if(game.platformBurst[i] == 2)
							{
								game.platformBurst[i] = 0;		
								game.platformState[i] = 0;
								game.platformHit[i] = false;
							}						
						}
					}
					
					// Drawn on every other frame
					if (!toggle) {
						// The toggle is shared across platforms, so with several live platforms
						// the strip alternates from platform to platform as well as from call to
						// call.
						g.setClip((game.platformX[i]*7)-26-24, (204 - game.platformY[i]*7 - 29) - floorOffset,  
						       24,
						       5);
								
						g.drawImage(game.stageImage, 
							 	   (game.platformX[i]*7)-26-24 - 64, 
							 	   (204 - game.platformY[i]*7 - 29) - floorOffset  - 7,
							 	    Graphics.LEFT | Graphics.TOP);
						toggle = true;	
					} else {
						toggle = false;
					} 
				}
	 		}
		} else {
			
			// Platform 0 is drawn at the position that stage-1 moves keep in sync with the player.
			g.setClip((game.platformX[0]*7)-26, (204 - game.platformY[0]*7 - 29) - floorOffset,
				     57,
				     6);
					
			g.drawImage(game.stageImage, 
					(game.platformX[0]*7)-26 - 28, 
					(204 - game.platformY[0]*7 - 29) - floorOffset - 60, Graphics.LEFT | Graphics.TOP);
		
			
			// Drawn on every other frame
			if (toggle) {
				// This branch tests toggle the opposite way from the boss branch, and each call
				// flips it.
				g.setClip((game.platformX[0]*7)-26-24, (204 - game.platformY[0]*7 - 29) - floorOffset,  
				       24,
				       5);
						
				g.drawImage(game.stageImage, 
					 	   (game.platformX[0]*7)-26-24 - 64, 
					 	   (204 - game.platformY[0]*7 - 29) - floorOffset  - 7,
					 	    Graphics.LEFT | Graphics.TOP);
				toggle = false;	
			} else {
				toggle = true;
			} 

		}
	}

	/**
	 * Stage-1 player renderer: layout is computed first, then the sprite is drawn bottom-anchored
	 * at 7 pixels per grid unit.
	 */
	public void drawFlying(Graphics g){

	g.setClip(0,0,game.screenWidth,204);
	
	// Runs before drawing so the box and muzzle match the pose used for this frame's shots.
	updateLayout();	
	
	// While airborne the roll frame for the facing is shown, 7 pixels above the standing foot
	// line.
	if(climbing){  			
		 if(direction == 2) {			
			 g.drawImage(game.rollLeft[rollFrame-1],
				     gridX * 7, 
				     204 - 7 - gridY * 7 - floorOffset,
				     Graphics.LEFT | Graphics.BOTTOM);
		 }
		 else if (direction == 3) {
		 	g.drawImage(game.rollRight[rollFrame-1],
				    gridX * 7, 
				    204 - 7 - gridY * 7 - floorOffset,
				    Graphics.LEFT | Graphics.BOTTOM);
		}

	}
	else{

		// Pose 1 picks image 2 or 3 by facing; other poses use the image matching the action
		// number.
		if(action == 1){
			if(direction == 2) {
				g.drawImage(game.roleImages[2],
				    gridX * 7 - 5, 
				    204 - gridY * 7 - 2 - floorOffset,
				    Graphics.LEFT | Graphics.BOTTOM);
			 }
			else if (direction == 3) {
				g.drawImage(game.roleImages[3],
			    gridX * 7 - 5, 
			    204 - gridY * 7 - 2 - floorOffset,
			    Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else {
			g.drawImage(game.roleImages[action],
				    gridX * 7 - 5, 
				    204 - gridY * 7 - 2 - floorOffset,
				    Graphics.LEFT | Graphics.BOTTOM);
		}
	
		}
	} // end draw method
	
	/**
	 * Scrolled-stage renderer: the legs, then the body, are drawn bottom-anchored at screen (gridX
	 * - scrollOffset)*4 and 204 - (gridY - yOffset)*4.
	 */
	public void drawWalking(Graphics g) {
		g.setClip(0,0,game.screenWidth,204);
		
		if(climbing){  			
			 if(direction == 2) {
				 g.drawImage(game.rollLeft[rollFrame-1],
					     (gridX-scrollOffset) * 4 -4*2, 
					     204 - (gridY-yOffset) * 4,
					     Graphics.LEFT | Graphics.BOTTOM);
			 }
			 else if (direction == 3) {
			 	g.drawImage(game.rollRight[rollFrame-1],
					    (gridX-scrollOffset) * 4 -4*2, 
					    204 - (gridY-yOffset) * 4,
					    Graphics.LEFT | Graphics.BOTTOM);
			}

		}
		else{
			// Poses other than 1 are drawn as separate legs and body, and the body rises and falls
			// with the leg frame through legDy.
			if(action != 1){
				if(direction == 2) {			
					// The animFrame-1 index needs animFrame in 1 to 3.
					g.drawImage(game.legImages[0][animFrame-1],
			    		(gridX-scrollOffset) * 4 + legLeftDx[0][animFrame-1] - 2,
			    		204 - (gridY-yOffset) * 4 + legDy[0][animFrame-1],
			    		Graphics.LEFT | Graphics.BOTTOM);
				}	
			    else if (direction == 3) {
					g.drawImage(game.legImages[1][animFrame-1],
							(gridX-scrollOffset) * 4 + legRightDx[0][animFrame-1] - 2, 
							204 - (gridY-yOffset) * 4 + legDy[0][animFrame-1],
							Graphics.LEFT | Graphics.BOTTOM);
				}
			  
		    // Pose 0 facing left uses image 9 instead of image 0, with a 4-pixel different x
		    // offset.
		    if(action == 0 && direction == 2){
		    		g.drawImage(game.roleImages[9],
						(gridX-scrollOffset) * 4  + bodyDx[0][action] + 1, 
						204 - (gridY-yOffset) * 4 + bodyDy[0][action] + legDy[0][animFrame-1],
						Graphics.LEFT | Graphics.BOTTOM);
		    	} else {
		    		g.drawImage(game.roleImages[action],
		    				(gridX-scrollOffset) * 4  + bodyDx[0][action] - 3+1, 
		    				204 - (gridY-yOffset) * 4 + bodyDy[0][action] + legDy[0][animFrame-1],
		    				Graphics.LEFT | Graphics.BOTTOM);
		    	}
			}
			
			else{
				// Pose 1 is a single image, 8 for left and 1 for right, with no legs.
				if(direction == 2){			
					g.drawImage(game.roleImages[8],
				    	     (gridX-scrollOffset) * 4 - 14 - 2, 
				    	     204 - (gridY-yOffset) * 4,
				    	     Graphics.LEFT | Graphics.BOTTOM);
				}	
				else if (direction == 3){
					g.drawImage(game.roleImages[1],
				    	     (gridX-scrollOffset) * 4 - 14 - 2, 
				    	     204 - (gridY-yOffset) * 4,
				    	     Graphics.LEFT | Graphics.BOTTOM);
				}
			}

		}
		// Called after drawing here, so the box and muzzle reflect the pose just drawn.
		updateLayout();	
	} // end draw method
	
	
	/**
	 * Fills bullet slots for the current weapon; each new slot starts at step -1 and stays
	 * unpositioned and undrawn until its step is advanced.
	 */
	public void shoot()
	{
		switch(weapon) {
		
			case 0:
			case 2:
				// Calls with burstCount 0, 1 and 2 may fire, and the fourth call only resets the
				// counter, giving three shots then a pause; the count rises even when no slot was
				// free.
				if(burstCount <= 2)
				{	    	
					// The pool wraps only after it has run to 10 and slot 0 is free; for example
					// after firing slot 9, the next call restarts at 0.
					if(nextSlot == 10 && bullets[7][0] == 0) {
					    	nextSlot = 0;    // if empty
					}
					
					// If the next slot is still in flight, no bullet is fired and the slot is not
					// skipped.
					if(nextSlot <= (10 - 1)) {
						if(bullets[7][nextSlot] == 0) 
						{	
					
							// Stage 1 stores absolute grid coordinates, and other stages store
							// screen-relative ones, with pose 1 launching 3 units lower.
							if(game.stage == 1){
								bullets[0][nextSlot] = gridX;
								bullets[1][nextSlot] = gridY;
							}
							else{
								 if(action == 1) {
								    bullets[0][nextSlot] = gridX - scrollOffset;  // subtract offset
									bullets[1][nextSlot] = gridY - 3 - 0 - yOffset;
								 }
								 else {
								    bullets[0][nextSlot] = gridX - scrollOffset;  // subtract offset
									bullets[1][nextSlot] = gridY - 0 - yOffset;
								}
							}
						bullets[2][nextSlot] = weapon;
							bullets[3][nextSlot] = 0;
							bullets[4][nextSlot] = 0;					
							
							// Airborne shots keep the pose as their direction; grounded pose 1
							// fires along the facing, 2 or 3.
							if(climbing) {
								bullets[5][nextSlot] = action;
								}		
								else 
								{
									if(action == 1){
										bullets[5][nextSlot] = direction;
									}
									else
										bullets[5][nextSlot] = action;
								}			
								// The -1 step keeps the slot out of positioning and hit boxes
								// until it is advanced to 0.
								bullets[6][nextSlot] = 0 - 1;
								bullets[7][nextSlot] = 1;	
								explosionFrame[nextSlot] = 0;
								++nextSlot;
							}		
							flameTick = 0;
					}
					++burstCount;
				}
				else{
					burstCount = 0;
				}
				break;
			case 1: // spread shot, five at a time
				// The spread pool holds two volleys of five, slots 0-4 and 5-9, and wraps only
				// when the first volley has fully expired.
				if(nextSlot == 10 && bullets[7][0] == 0 && bullets[7][1] == 0 && bullets[7][2] == 0 && bullets[7][3] == 0 && bullets[7][4] == 0) {
				    	nextSlot = 0;    // if empty
				}
				
				// A volley starts only at slot 0 or 5 and only checks that first slot; the loop
				// then fills up to the slot with index%5 == 4 and leaves nextSlot at 5 or 10.
				if(nextSlot <= (10 - 1) && bullets[7][nextSlot] == 0 && nextSlot%5 == 0) {
				
						while(nextSlot < 10 ) 
						{	
						    bullets[0][nextSlot] = gridX - scrollOffset;  // subtract offset
							bullets[1][nextSlot] = gridY - yOffset;
							bullets[2][nextSlot] = weapon;
							bullets[3][nextSlot] = 0;
							bullets[4][nextSlot] = 0;

							bullets[5][nextSlot] = action;
							bullets[6][nextSlot] = 0 - 1;
							bullets[7][nextSlot] = 1;	
							explosionFrame[nextSlot] = 0;
							// Stops after the fifth slot so one call fires exactly one volley.
							if(nextSlot%5 == 4) {
								++nextSlot;
								break;
								}
								++nextSlot;	
							}		
							flameTick = 0;
					}
					
					break;
				
			default:
				break;
		}
		
	}

	/**
	 * Restarts the player after a death: clears motion, resets the weapon, places the player at
	 * the stage spawn, spends a life, refills health and puts platform 0 under the player.
	 */
	public void respawn() {
		climbing = false;
		moving = false;
	    jumping = false;
	    falling = false;
	    action = 3;
	    direction = 3; //right
	    animFrame = 1;
	    rollFrame = 1;
	    moveLeft = false;
	    moveRight = false;
		weapon = 0;
		currentIndex = 0;
		resetFlag = 0;
		
		// Only stage 1 sets the spawn directly; other stages go through resetState() for
		// checkpoints and scrolling.
		if(game.stage == 1){
			gridX = 1;
			targetX = gridX;
			gridY = 14;
			targetY = gridY;
			game.dropping=false;
		}
		else {
			resetState();
		}
		
		moveTicks = 0;
		
		// Lives never go below 0.
		if(lives > 0) lives--;
		// When this respawn used the last life, dead is left as it was.
		if(lives != 0) dead = false;
		
		// Health is refilled from the value kept in element 1.
		health[0] = health[1];
		alive = true;	
			
		// Only platformState is null-checked, but platformHit, platformX and platformY are written
		// as well, so the canvas must allocate them together.
		if (game.platformState != null) {
			game.platformHit[0] = false;
			game.platformState[0] = 1;
			game.platformX[0] = gridX;
			game.platformY[0] = gridY;
			currentIndex = 0;
		}	
	}

} // end player class
