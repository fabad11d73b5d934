/*
 * Holds a tile-based game's world in the static int array state and runs its entities: it loads a
 * level record, moves entities one direction at a time, tests tiles on the level map, resolves
 * contact with the player and paints everything in depth order. Thirteen entity records of eight
 * ints share state with level slots such as lives, view offset and the player's record index. Any
 * method that reorders the table must refresh S_PLAYER_NUM, and sortByDepth does this. loadLevel
 * must run before the other methods, because it fills the records, the start position and the
 * animation slots that drawing and contact handling read. Painting goes through paintFrame, which
 * sorts the table by y and then draws it in that order.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all methods read and write one shared game state instead of
 * per-instance data.
 */
public final class GameCanvas extends Canvas implements Runnable { 

	// entity directions
	public static final int NORTH= 1;
	/**
	 * Each direction is a separate bit, so a set of directions is built with | and tested with &,
	 * as getBlockedDirections, directionToward and randomDirectionBit do.
	 */
	public static final int SOUTH= 2;
	public static final int WEST= 4;
	public static final int EAST= 8;

	// state indices
	public static final int S_GAME_STATE= 0;
	/**
	 * Tile sizes are in pixels, and so are entity x and y (fields 4 and 5). A tile centre sits
	 * half a tile in, for example at 8 when the width is 16.
	 */
	public static final int S_TILE_WIDTH= 1;
	public static final int S_TILE_HEIGHT= 2;
	public static final int S_LEVELWIDTH= 3;
	public static final int S_LEVELHEIGHT= 4;
	public static final int S_BED_NUMBER= 26;
	public static final int S_LIVES= 27;
	public static final int S_VIEW_X= 31;
	public static final int S_VIEW_Y= 32;
	public static final int S_PLAYER_NUM= 34;
	/**
	 * Two records of three ints start here: active flag, x and y, ending at 952. Four fixed-object
	 * (x, y) pairs follow at 953, then four more pairs at 961. The entity table at 969 begins
	 * right after them and covers 969 to 1072 (13 × 8 = 104 ints).
	 */
	public static final int S_BED_KEYS= 947;
	// entity table: 13 entities of 8 values each
	public static final int S_FIRST_ENTITY= 969;

	/**
	 * Callers mask nextInt() with Integer.MAX_VALUE to clear the sign bit, so the following %
	 * gives a value from 0 up to the divisor minus one.
	 */
	public static Random random= new Random();
	public static int timeLimit= 22 * 1000;

	static boolean paused2;
	
	public static Image image;

	public static Graphics bufferGraphics;
	public static Image backImage;

	public static short[] lineSegments;
	
	public static int[] gradientColors;
	public static int[] cloudSlots;
	public static int counter2;
	
	public static int currentPhase;
	
	public static byte[][] frameData;

	public static final int[] charWidths;

	public static boolean clickable;
	public static boolean gameOver;

	public static int score;

	public static FrameTable[] sprites;
	
	public static byte[][] levelData;
	public static String[] labels;

	public static boolean fastMode;
	
	public static int menuIndex;

	public static int level;

	public static byte levelIndex;

	public static boolean animating;
	
	public static int score2;
	
	public static Graphics screenGraphics;

	/**
	 * A flat store for all game data, with fixed slots named by the S_ constants. Entity k starts
	 * at S_FIRST_ENTITY + k * 8, with fields 0 type (0 free, 1 player, 3 pickup, 4 enemy), 1
	 * status, 2 subtype, 3 direction, 4 x, 5 y, 6 a level-given value and 7 an animation slot.
	 */
	public static int[] state;

	/**
	 * Handle contact between an entity and the player.
	 * 
	 * @return True if the contact had an effect.
	 */
	public static final boolean checkPlayerContact(int spriteIndex, int nr) {
		
		// Contact means a Manhattan distance below 6 pixels. For example, an enemy at (40, 24) and
		// the player at (43, 26) are 3 + 2 = 5 apart and touch.
		if (Math.abs(state[S_FIRST_ENTITY + (nr * 8) + 4] - state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4]) + 
				Math.abs(state[S_FIRST_ENTITY + (nr * 8) + 5] - state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5]) < 6) {
			
			// While the player has status 4 or 5, the enemy is the one affected: it gets status 5
			// and takes the player's direction.
			if (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4 ||
					state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 5) {
				
				// state[44] counts these enemy hits, one per call that reaches this branch.
				state[44]++;
				state[S_FIRST_ENTITY + (nr * 8) + 1]= 5;
				state[S_FIRST_ENTITY + (nr * 8) + 3]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 3];
				
				// The direction is copied before this line because the animation number is 16
				// (player status 4) or 12 (status 5) plus directionIndex of that copied direction.
				sprites[spriteIndex].setAnimation(state[S_FIRST_ENTITY + (nr * 8) + 7], (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4 ? 16 : 12) + directionIndex(state[S_FIRST_ENTITY + (nr * 8) + 3]), false);

				if (state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1] == 4) {

					// Only a status-4 hit stores the player's position in state[42] and state[43]
					// and calls startPlayer(8). A status-5 hit skips this.
					state[42]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4];
					state[43]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5];
					sprites[40].setAnimation(1, 40, false);
					
					startPlayer(8);
				}

				vibrate2(500);
				
				return true;
				
			} else {
				
				// Otherwise, if canPlayerAct(false) allows it, the enemy catches the player. The
				// enemy gets status 4 and the player status 8, which moves the player's drawing
				// from drawEntitiesInRange to drawEntities.
				if (canPlayerAct(false)) {
					
					state[S_FIRST_ENTITY + (nr * 8) + 1]= 4;
					state[S_FIRST_ENTITY + (nr * 8) + 4]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4];
					state[S_FIRST_ENTITY + (nr * 8) + 5]= state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5];
					
					// The snap comes after copying the player's position, so the enemy lands on a
					// tile centre even when the player was between tiles.
					snapEntityToGrid(false, nr);
					
					sprites[spriteIndex].setAnimation(state[S_FIRST_ENTITY + (nr * 8) + 7], 21, false);

					state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 1]= 8;

					sprites[40].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 41, false );

					startPlayer(7);
				
					return true;
					
				}

			}
			
		}
		
		// The entities are too far apart, or the player cannot act, so nothing changes.
		return false;
	}

	/**
	 * Moves an entity speed pixels along its field-3 direction, with y growing toward SOUTH. Any
	 * direction value other than NORTH, SOUTH or WEST, including 0, moves it east.
	 */
	public static final void moveEntity(int nr, int speed) {

		if (state[ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == NORTH) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]-= speed;

		} else if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == SOUTH) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]+= speed;

		} else if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == WEST) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]-= speed;

		} else {
		
			state [ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]+= speed;
			
		}

	} 

	/**
	 * Sort entities by y coordinate and find the player entity again.
	 */
	public static final void sortByDepth() {

		// An exchange sort by ascending y. Whenever d's y is smaller than s's, the whole records
		// swap, so after pass s slot s holds the smallest remaining y. Example: ys 30, 10, 20
		// become 10, 30, 20 after s = 0 and 10, 20, 30 after s = 1.
		for (int s= 0; s < 13; ++s) {

			for (int d= s + 1; d < 13; ++d) {

				if (state[ S_FIRST_ENTITY + ( d * 8 ) + 5 ] < state[ S_FIRST_ENTITY + ( s * 8 ) + 5 ]) {

					// switch couple
					for (int k= 0; k < 8; ++k) {

						// All eight fields move, including the animation slot in field 7, so each
						// entity keeps its own animation state after the swap.
						swapEntityField(s, d, k);

					}

				}

			}

		}

		// find player entity
		for (int k= 0; k < 13; ++k) {

			// The player record moves during the sort, so its index is found again by type 1. If
			// no type-1 record exists, S_PLAYER_NUM keeps its previous value.
			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 1) {

				state[ S_PLAYER_NUM ]= k;
				break;

			}

		}

	}

	public static final void swapEntityField(int x, int y, int field) {
		
		int temp= state[ S_FIRST_ENTITY + ( x * 8 ) + field ];
		state[ S_FIRST_ENTITY + ( x * 8 ) + field ]= state[ S_FIRST_ENTITY + ( y * 8 ) + field ];
		state[ S_FIRST_ENTITY + ( y * 8 ) + field ]= temp;

	}

	/**
	 * Draws only entities in contact states: enemies with status 5 or 6 and the player with status
	 * 8, which are the states checkPlayerContact sets. paintFrame calls this before the y-range
	 * passes, so these entities are painted beneath everything drawn there, and
	 * drawEntitiesInRange skips exactly these states.
	 */
	public static final void drawEntities(Graphics g, int clipX, int clipY) {

		for (int k= 0; k < 13; k++) {

			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 4
					&& (state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 5 || state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 6)) {
				
				// spriteIndexFor maps the subtype in field 2 to sprite table 43, 44 or 45.
				int frame= spriteIndexFor(state[ S_FIRST_ENTITY + ( k * 8 ) + 2 ]);
				
				// The screen position is the view offset plus the entity's pixel position plus the
				// offset passed in. Every draw in this class uses this same sum.
				sprites[ frame ].draw(g,
						state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY,
						0, 0, 0);
				
				// activate the cycle animation
				sprites[ frame ].advance(state[ S_FIRST_ENTITY + ( k * 8 ) + 7], animating);
				
			} else if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == 1 && state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 8) {
				
				// The animation and frame are read before advance, so sprites[41] draws the
				// overlay frame that matches the sprites[40] frame drawn just below.
				int animation= sprites[ 40 ].getAnimation(state[ S_FIRST_ENTITY + ( k * 8 ) + 7]);
				int step= FrameTable.currentFrames[ state[ S_FIRST_ENTITY + ( k * 8 ) + 7]];
				int width= 0;
				
				sprites[ 40 ].draw(g, state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY, 0, 0, 0);
				
				sprites[ 40 ].advance(state[ S_FIRST_ENTITY + ( k * 8 ) + 7 ], animating);
				sprites[ 41 ].drawAnimationFrame(screenGraphics, animation, step,
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 4 ] + clipX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( k * 8 ) + 5 ] + clipY, 0, 0, 0);
				
			}

		}
			
	}

	/**
	 * Draw entities whose y coordinate lies in a range.
	 * 
	 * @param g
	 *            Graphics context
	 * @param clipUpperY
	 *            Entities must have a greater y
	 * @param clipLowerY
	 *            Highest y allowed to draw
	 * @param viewportX
	 *            Displacement of following graphics on the x axis
	 * @param viewportY
	 *            Displacement of following graphics on the y axis
	 */
	public static final void drawEntitiesInRange(Graphics g, int clipUpperY, int clipLowerY, int viewportX, int viewportY) {

		// Rolls 1 to 1000. Values above 800 are 200 of 1000, a 20 percent chance per call. A new
		// target is picked only while no countdown runs (state[45] ≤ 0) or while it still holds
		// its fresh value of 30.
		if (((random.nextInt() & Integer.MAX_VALUE) % 1000) + 1 > 800
				&& (state[45] <= 0 || state[45] == 30)) {

			state[46]= ((random.nextInt() & Integer.MAX_VALUE) % 14) + 0;

			// state[45] drops by one on each call that finds the target enemy in range, so the
			// tooltip check repeats for 30 such draws.
			state[45]= 30;
		}

		// tooltip over the chosen entity when it is far from the player
		for (int j= 0; j < 13; j++ ) {

			if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > clipUpperY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] <= clipLowerY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 4
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] >= 2
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] <= 4
					 && state[45] > 0 && state[46] == j) {

				int width= 0;
				int xx= state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX;
				int yy= state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY;

				state[45]--;

				// dx and dy are the player's position minus the entity's. The tooltip needs the
				// player more than 50 px right, more than 20 px left, more than 20 px below or
				// more than 50 px above, and the entity must have subtype 0. Example: player x 200
				// and entity x 140 give dx 60, which is above 50.
				if ((state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] > 50
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] < -20
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > 20
						|| state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ] - state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] < -50)
						&& state[ S_FIRST_ENTITY + ( j * 8 ) + 2 ] == 0) {

					// The last argument is 1 when the anchor x (xx − 5) exceeds 160 and 2
					// otherwise, so it depends on where the anchor falls on screen.
					drawTooltip(g, labels[ 272 ], 2, true, xx - 5, yy - 35, 0, 60, xx - 5 > 160 ? 1 : 2);

				}

			}

		}

		for (int j= 0; j < 13; j++ ) {

			// The upper bound is exclusive and the lower bound inclusive, so two passes split at
			// one y never draw an entity twice. Passing −1 as the upper bound admits y = 0.
			if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] > clipUpperY
					 && state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] <= clipLowerY ) {

				if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 4
						 && ( state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] >= 2
								  && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] <= 4) ) {
					
					// An enemy in status 2 to 4 first gets frame 38 of sprites[42] at its
					// position, then its own subtype animation drawn on top.
					sprites[ 42 ].drawFrame(g, 38,
							state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
							state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
					
					int frame = spriteIndexFor(state[ S_FIRST_ENTITY + ( j * 8 ) + 2 ]);

					int xx = state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX;
					int yy = state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY;

					sprites[ frame ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], xx, yy, 0, 0, 0);
					
					// activate the cycle animation
					sprites[ frame ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7], animating);

				} else if ( state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 1
						 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] != 8) {

					// the player blinks while state[30] counts down
					if (state[ 30 ] < 0 
							|| state[ 30 ] % 4 < 2
							|| state[ S_GAME_STATE ] == 2) {

						// Reached when state[30] is negative, its value mod 4 is 0 or 1, or the
						// game state is 2. Counting down from 50, the player hides at 50, 47 and
						// 46 and shows at 49, 48, 45 and 44, so it flickers every two steps.
						int animation= sprites[ 40 ].getAnimation(state[ S_FIRST_ENTITY + ( j * 8 ) + 7]);
						int step= FrameTable.currentFrames[ state[ S_FIRST_ENTITY + ( j * 8 ) + 7]];
						
						int width= 0;
						
						sprites[ 40 ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ],
								state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
								state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
						
						sprites[ 40 ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], animating);
						sprites[ 41 ].drawAnimationFrame(screenGraphics, animation, step,
								state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
								state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY, 0, 0, 0);
						
						// The labels[271] tooltip over the player appears only in game state 0,
						// the state that loadLevel sets.
						if (state[ S_GAME_STATE ] == 0) {

							drawTooltip(g, labels[ 271 ], 2,
								 true, state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX - 10,
									state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY - 30,
										0, 60, 1);

						}

					}

				} else if (state[ S_FIRST_ENTITY + ( j * 8 ) + 0 ] == 3
						 && state[ S_FIRST_ENTITY + ( j * 8 ) + 1 ] == 2) {

					// draw a pickup
					sprites[ 42 ].draw(g, state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ],
						state[ S_VIEW_X ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 4 ] + viewportX,
						state[ S_VIEW_Y ] + state[ S_FIRST_ENTITY + ( j * 8 ) + 5 ] + viewportY,
						0, 0, 0);

					// Pickups (type 3, status 2, as placed by loadLevel) use sprites[42] with
					// their own animation slot and advance it after each draw.
					sprites[ 42 ].advance(state[ S_FIRST_ENTITY + ( j * 8 ) + 7 ], animating);
					
				}

			}

		}

	}

	/**
	 * Sorting first makes array order the drawing order, so entities with a larger y are painted
	 * later and cover those above them.
	 */
	public static final void paintFrame(Graphics g, int clipX, int clipY) {

		sortByDepth();
		drawEntities(g, clipX, clipY);
		
		// With state[18] at zero, one pass covers the whole level height of tile height × level
		// height pixels (for example 16 × 12 = 192). Otherwise the sprite at (state[20],
		// state[21]) is painted between two passes split at its y: entities at or above that y go
		// under it, and those below go over it.
		if (state [ 18 ] == 0) {

			drawEntitiesInRange(g, -1, state [ S_TILE_HEIGHT ] * state [ S_LEVELHEIGHT ], clipX, clipY);
			
		} else {

			// draw the entities above the marker
			drawEntitiesInRange(g, -1, state [ 21 ], clipX, clipY);
			
			sprites[ 42 ].draw(g, 2, state [ S_VIEW_X ] + state [ 20 ] + clipX,
					state [ S_VIEW_Y ] + state [ 21 ] + clipY, 0, 0, 0);

			sprites[ 42 ].advance(2, animating);

			// draw the entities below the marker
			drawEntitiesInRange(g, state [ 21 ],
					state [ S_TILE_HEIGHT ] * state [ S_LEVELHEIGHT ], clipX, clipY);

		}
		
	}

	/**
	 * Find an entity of the given type; type 0 marks a free slot.
	 */
	public static final int findEntityByType(int type) {

		// Type 0 accepts any slot of that type whatever its status, while other types match only
		// records with status 1. Returns the lowest matching index, or −1 when none of the 13
		// records match.
		for (int k= 0; k < 13; ++k) {

			if (state[ S_FIRST_ENTITY + ( k * 8 ) + 0 ] == type
					&& ( type == 0 || state[ S_FIRST_ENTITY + ( k * 8 ) + 1 ] == 1) ) {
				
				return k;

			}

		}

		return -1;

	}

	/**
	 * Subtypes 0, 1 and 2 map to sprite tables 43, 44 and 45. Any other value gives −1, so
	 * subtypes that reach the drawing and direction code must stay within 0 to 2.
	 */
	public static final int spriteIndexFor(int type) {

		int frameIndex;

		if ( type == 0 ) {

			frameIndex= 43;

		} else if ( type == 1 ) {

			frameIndex= 44;

		} else if ( type == 2 ) {

			frameIndex= 45;

		} else {

			frameIndex= -1;

		}

		return frameIndex;
		
	}

	public static final void setEntityDirection(int dir, int nr, boolean changeFrame) {

		// Subtype 2 with changeFrame set always re-aims, re-snaps and sets animation 22 plus
		// directionIndex on sprites[45], even when the direction has not changed. Every other case
		// returns early when the direction is the same.
		if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 2 ] == 2 && changeFrame) {

			state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]= dir;

			snapEntityToGrid(false, nr);

			sprites[ 45 ].setAnimation(state [ S_FIRST_ENTITY + ( nr * 8 ) + 7 ],
					22 + directionIndex(state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]), false);

			return;

		}

		if (state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ] == dir) {
			
			return;
			
		}

		state [ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]= dir;
		// Snapping on a turn keeps the entity on a tile centre, so it travels down the middle of
		// the new row or column.
		snapEntityToGrid(false, nr);

		int frame= spriteIndexFor(state [ S_FIRST_ENTITY + ( nr * 8 ) + 2 ]);

		// Here the new animation is derived by encodeDirection from the current animation number
		// and the new direction, not from a fixed base as in the subtype-2 path.
		int directionCode= sprites[ frame ].getAnimation(
			state[ S_FIRST_ENTITY + ( nr * 8 ) + 7 ] );

		sprites[ frame ].setAnimation(state[ S_FIRST_ENTITY + ( nr * 8 ) + 7 ],
			encodeDirection(directionCode, state[ S_FIRST_ENTITY + ( nr * 8 ) + 3 ]), true);

	}
		
	/**
	 * Handles single directions only. A combined set, or 0, gives 0.
	 */
	public static final int oppositeDirection(int direction) {

		if (direction == NORTH) {
			
			return SOUTH;
			
		} else if (direction == SOUTH) {
			
			return NORTH;
			
		} else if (direction == EAST) {
			
			return WEST;
			
		} else if (direction == WEST) {

			return EAST;

		}

		return 0; // no direction

	}

	/**
	 * Pick a random direction from the set passed in.
	 * 
	 * @param directions
	 *            Bitstruct of allowed directions. Use constants NORTH, SOUTH, WEST, and EAST.
	 * 
	 * @return One of the directions in the set.
	 */
	public static final int randomDirectionBit(int directions) {

		// move is uniform over 0 to amount − 1. The loop walks the set bits from NORTH upward and
		// returns the move-th one. Example: NORTH | EAST (9) has two bits, and move 1 passes NORTH
		// at mask 0 and returns EAST when mask reaches 1.
		int amount= countBits(directions);
		int move= (random.nextInt() & Integer.MAX_VALUE) % (amount - 1 - 0 + 1) + 0;
		int mask= -1;

		for (int k= 0; k < 4; ++k) {

			if ( ( 1 << k & directions ) != 0 && ++mask == move) {

				return ( 1 << k );

			}

		}

		return -1;

	}

	/**
	 * Checks if a position is aligned enough with the cell to perform an action such as change direction.
	 * 
	 * @param px
	 *            X coordinate
	 * @param py
	 *            Y coordinate
	 * @param epsilon
	 *            Acceptable distance
	 * 
	 * @return True if the position is near the centre of a cell.
	 */
	public static final boolean isNearCenter(int px, int py, int epsilon) {
		// Both axes must be within epsilon of the half-tile offset. Example: width 16 gives half
		// 8, and px 37 gives 37 % 16 = 5 and |5 − 8| = 3, which passes for epsilon 4.
		return (Math.abs( ( px % state[ S_TILE_WIDTH ] ) - ( state[ S_TILE_WIDTH ] >> 1 ) ) < epsilon
			&& Math.abs( ( py % state[ S_TILE_HEIGHT ] ) - ( state[ S_TILE_HEIGHT ] >> 1 ) ) < epsilon);
	}

	/*
	 * Check if the tile next to a tile in a given direction is free; coordinates wrap around the level.
	 * @param wrap If set, tiles on the level border count as free
	 * @param bothTiles If set, the tile after that one must be free too
	 */
	public static final boolean canMove(int x, int y, int direction, boolean wrap, boolean bothTiles) {
		// Steps one tile from (x, y). A direction value other than the four leaves the position
		// unchanged.
		int newX= x;
		int newY= y;

		if (direction == NORTH) {

			newY--;

		} else if (direction == SOUTH) {

			newY++;

		} else if (direction == WEST) {

			newX--;

		} else if (direction == EAST) {

			newX++;

		}

		// A coordinate one past either edge wraps to the opposite edge, so x = −1 on a 20-wide
		// level becomes 19.
		if (newX == -1) {

			newX= state[ S_LEVELWIDTH ] - 1;

		} else if (newX == state[ S_LEVELWIDTH ]) {

			newX= 0;

		}

		if (newY == -1) {

			newY= state[ S_LEVELHEIGHT ] - 1;

		} else if (newY == state[ S_LEVELHEIGHT ]) {

			newY= 0;

		}
		
		boolean isTo1;

		// Tile values are read from frameData[0] in row-major order after its first four bytes,
		// and a value of 0 or more counts as free. With wrap set, any tile on the outer border
		// also counts as free whatever its value.
		if (wrap) {

			isTo1= newX == 0 || newX == state[ S_LEVELWIDTH ] - 1 || newY == 0
				|| newY == state[ S_LEVELHEIGHT ] - 1 || frameData[0][4 + ( newY * state[ S_LEVELWIDTH ] ) + newX ] >= 0;
			
		} else {

			isTo1= frameData[0][4 + ( newY * state[ S_LEVELWIDTH ] ) + newX ] >= 0;
			
		}

		// ensure two tiles are free
		if (bothTiles) {
			
			// The second check starts from the first neighbour with bothTiles false, so the
			// recursion stops after one more step.
			boolean canToo= canMove(newX, newY, direction, wrap, false);
			
			return isTo1 && canToo;
			
		}

		return isTo1;
		
	}

	/*
	 * Place an entity so that it occupies the centre of a tile.
	 * 
	 * @param player Set if player
	 * @param nr Index of entity to move
	 */
	public static final void snapEntityToGrid(boolean player, int nr) {

		// With player set, nr is ignored and the record at S_PLAYER_NUM is snapped instead.
		if (player) {
			
			state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ], state[ S_TILE_WIDTH ]);
			
			state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ], state[ S_TILE_HEIGHT ]);
			
		} else {

			state[ S_FIRST_ENTITY + ( nr * 8 ) + 4 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( nr * 8 ) + 4 ], state[ S_TILE_WIDTH ]);
			
			state[ S_FIRST_ENTITY + ( nr * 8 ) + 5 ]=
					snapToGrid(state[ S_FIRST_ENTITY + ( nr * 8 ) + 5 ], state[ S_TILE_HEIGHT ]);

		}
	}

	public static final int snapToGrid(int coord, int tileSize) {
		// Rounds down to the tile, then adds half a tile. Coord 37 with size 16 gives 2 × 16 + 8 =
		// 40, and every coordinate inside that tile maps to the same centre.
		return (coord / tileSize) * tileSize + (tileSize >> 1);
	}

	/**
	 * Return a bitstruct of blocked directions, given tile coordinates
	 * @param wrap If set, tiles on the level border count as free
	 * @param bothTiles If set, two tiles in a row must be free
	 */
	public static final int getBlockedDirections(int tileX, int tileY, boolean wrap, boolean bothTiles) {
		// The result is a set of blocked bits, and 0 means every neighbour is free. Plain
		// assignment for NORTH has the same effect as | because the value starts at 0.
		int badDirections= 0;

		if (!canMove(tileX, tileY, NORTH, wrap, bothTiles)) {
			badDirections= NORTH;
		}

		if (!canMove(tileX, tileY, SOUTH, wrap, bothTiles)) {
			badDirections |= SOUTH;
		}
		
		if (!canMove(tileX, tileY, WEST, wrap, bothTiles)) {
			badDirections |= WEST;
		}
		
		if (!canMove(tileX, tileY, EAST, wrap, bothTiles)) {
			badDirections |= EAST;
		}

		return badDirections;
	}

	/**
	 * Given two locations, generate a heading from A to B; optionally inverted.
	 * 
	 * @param x
	 *            Starting X pixel coordinate
	 * @param y
	 *            Starting Y pixel coordinate
	 * @param targetX
	 *            Target X pixel coordinate
	 * @param targetY
	 *            Target Y pixel coordinate
	 * @param invert
	 *            If set, the bits of the heading are flipped.
	 * 
	 * @return Direction bitstruct.
	 */
	public static final int directionToward(int x, int y, int targetX, int targetY, boolean invert) {
		int spare= 0;
		// Builds one horizontal bit and one vertical bit pointing at the target. Equal coordinates
		// count as WEST and NORTH. Example: (0, 0) toward (10, 10) gives EAST | SOUTH = 10.
		int path= ((x < targetX) ? EAST : WEST) | ((y < targetY) ? SOUTH : NORTH);

		if (invert) {
			// XOR with 15 flips all four bits, which turns the two toward-target bits into the two
			// away bits: 10 becomes 5, NORTH | WEST.
			path= 15 ^ path;
			
		} else {

			// chance ranges from 0 to 100, which is 101 values. Below 30 is 30 of them, so about
			// 30 percent of non-inverted calls return all four directions.
			int chance= (random.nextInt() & Integer.MAX_VALUE) % (100 - 0 + 1) + 0;
			
			if (chance < 30) {

				// allow every direction
				path= NORTH | SOUTH | WEST | EAST;

			}
			
		}
		
		return path;
	}

	/*
	 * Count the number of set bits in the lowest four bits of the argument
	 */
	public static final int countBits(int n) {
		int count= 0;

		for (int j= 0; j < 4; ++j) {

			if ( ( 1 << j & n ) != 0) {
				
				++count;
				
			}

		}

		return count;

	}

	/*
	 * Test if a pickup, a level object or the player is at a position.
	 */
	public static final boolean isOccupied(int x, int y) {
		// pickups
		for (int j= 0; j < 13; ++j) {
			// Pickups count whatever their status. The comparisons use exact pixel equality, which
			// matches when both positions are tile centres as set by loadLevel and snapToGrid.
			if (state[S_FIRST_ENTITY + (j * 8) + 0] == 3 &&
					x == state[S_FIRST_ENTITY + (j * 8) + 4] && y == state[S_FIRST_ENTITY + (j * 8) + 5]) {
				return true;
			}
		}

		// active objects
		for (int j= 0; j < 2; ++j) {
			// Only records whose active flag is 1 count. loadLevel sets the flag to 0 for entries
			// placed at a negative x.
			if (state[S_BED_KEYS + (j * 3) + 0] == 1 &&
					x == state[S_BED_KEYS + (j * 3) + 1] && y == state[S_BED_KEYS + (j * 3) + 2]) {
				return true;
			}
		}
		
		// fixed objects
		for (int j= 0; j < 4; ++j) {
			// All four fixed-object slots are compared, whether or not loadLevel found an object
			// for them.
			if (x == state[953 + (j * 2) + 0] && y == state[953 + (j * 2) + 1]) {
				return true;
			}
		}
		
		// player
		if (x == state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 4]
				&& y == state[S_FIRST_ENTITY + (state[S_PLAYER_NUM] * 8) + 5]) {
			return true;
		}
		
		return false;
	}

	/**
	 * Load a level.
	 * 
	 * @param destructive If set, only the enemies and the player are set up again
	 */
	public static final void loadLevel(boolean destructive) {

		// Each level owns a 46-byte record in levelData[4] starting at 46 × levelIndex. Bytes 0–3
		// hold two tile pairs for S_BED_KEYS, 4–11 four pairs, 12 and 13 single values, 14–21
		// enemies, 22–29 fixed objects, 30–41 pickups and 44–45 the player's start tile.
		if (destructive == false) {
			clearMenuHelper();
			
			for (int j= 0; j < 2; ++j) {

				// Tile coordinates become pixel centres: tile 3 at width 16 gives 8 + 48 = 56. A
				// tile of −1 gives −8, and that negative x marks the record inactive.
				state[S_BED_KEYS + (j * 3) + 1]= (state[S_TILE_WIDTH] >> 1)
					+ state[S_TILE_WIDTH] * levelData[4][0 + j * 2 + 46 * levelIndex];
	
				state[S_BED_KEYS + (j * 3) + 2]= (state[S_TILE_HEIGHT] >> 1)
					+ state[S_TILE_HEIGHT] * levelData[4][0 + j * 2 + 1 + 46 * levelIndex];
	
				if (state[S_BED_KEYS + (j * 3) + 1] < 0) {
	
					state[S_BED_KEYS + (j * 3) + 0]= 0; // off screen coordinate
	
				} else {

					state[S_BED_KEYS + (j * 3) + 0]= 1;

				}

			}
	
			// S_BED_NUMBER ends up as the count of the four pairs at 961 whose first value is not
			// −1.
			state[S_BED_NUMBER]= 0;

			for (int j= 0; j < 4; j++) {

				state[961 + (j * 2) + 0]= levelData[4][4 + j * 2 + 46 * levelIndex];
				state[961 + (j * 2) + 1]= levelData[4][4 + j * 2 + 1 + 46 * levelIndex];

				if (state[961 + (j * 2) + 0] != -1) {

					state[S_BED_NUMBER]++;

				}
	
			}
	
			for (int j= 0; j < 4; ++j) {

				state[953 + j * 2 + 0]= levelData[4][22 + j * 2 + 46 * levelIndex];

				if (state[953 + j * 2 + 0] >= 0) {
	
					// Bit j of state[37] records that fixed object j exists. The (1 + 2t) ×
					// half-tile formula below matches the tile-centre formula for even tile sizes:
					// t = 3 at width 16 gives 7 × 8 = 56.
					state[37]|= (1 << j);

					state[953 + j * 2 + 1]= levelData[4][22 + j * 2 + 1 + 46 * levelIndex];

					state[953 + j * 2 + 0]= (1 + 2 * state[953 + j * 2 + 0]) * (state[S_TILE_WIDTH] >> 1);
					state[953 + j * 2 + 1]= (1 + 2 * state[953 + j * 2 + 1]) * (state[S_TILE_HEIGHT] >> 1);

					sprites[ 42 ].setAnimation(4 + j, 17, true);

				}

			}
	
			state[23]= levelData[4][12 + 46 * levelIndex];

			// state[24] is ten times the stored byte, so 5 becomes 50.
			state[24]= 10 * levelData[4][13 + 46 * levelIndex];
	
			// init pickups
			for (int l= 0; l < 4; ++l) {

				// A free slot is fetched before the subtype is known. When the subtype is −1, only
				// field 2 is written and the slot stays type 0, so the next search returns the
				// same slot.
				int free= findEntityByType(0);

				state[S_FIRST_ENTITY + (free * 8) + 2]= levelData[4][30 + l * 3 + 46 * levelIndex];

				if (state[S_FIRST_ENTITY + (free * 8) + 2] != -1) {
	
					state[S_FIRST_ENTITY + (free * 8) + 0]= 3;
					state[S_FIRST_ENTITY + (free * 8) + 1]= 2;
					state[S_FIRST_ENTITY + (free * 8) + 4]= (state[S_TILE_WIDTH] >> 1)
						+ state[S_TILE_WIDTH] * levelData[4][30 + l * 3 + 1 + 46 * levelIndex];
		
					state[S_FIRST_ENTITY + (free * 8) + 5]= (state[S_TILE_HEIGHT] >> 1)
						+ state[S_TILE_HEIGHT] * levelData[4][30 + l * 3 + 2 + 46 * levelIndex];
		
					// Animation slots are 308 plus the record index, so each record drives its own
					// animation state, and sortByDepth carries the slot along with the record.
					state[S_FIRST_ENTITY + (free * 8) + 7]= 308 + free;

					sprites[ 42 ].setAnimation(state[S_FIRST_ENTITY + (free * 8) + 7], 5 + state[S_FIRST_ENTITY + (free * 8) + 2], true);
	
				}

			}

			// Bytes 415 to 417 sit at fixed offsets outside the per-level record. They are masked
			// with 0xff so they read as 0 to 255 instead of going negative.
			state[14]= levelData[4][415] & 0xff;
	
			state[15]= levelData[4][416] & 0xff;

			state[16]= levelData[4][417] & 0xff;

		}
 
		for (int j= 0; j < 4; j++) {
	
			// init enemies
			int free= findEntityByType(0);

			state[ S_FIRST_ENTITY + ( free * 8 ) + 2 ]= levelData[4][ 14 + j * 2 + 46 * levelIndex ];
	
			if (state[ S_FIRST_ENTITY + ( free * 8 ) + 2 ] != -1) {
	
				state[ S_FIRST_ENTITY + ( free * 8 ) + 0 ]= 4;
				state[ S_FIRST_ENTITY + ( free * 8 ) + 1 ]= 1;
				state[ S_FIRST_ENTITY + ( free * 8 ) + 6 ]= levelData[4][14 + j * 2 + 1 + 46 * levelIndex];

				state[ S_FIRST_ENTITY + ( free * 8 ) + 7 ]= 308 + free;

			}

		}
	
		state[35]= levelData[4][44 + 46 * levelIndex];
	
		state[36]= levelData[4][45 + 46 * levelIndex];
	
		// init player
		state[ S_PLAYER_NUM ]= findEntityByType(0);

		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 0 ]= 1;
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 1 ]= 2;
		// (1 + 2 × tile) × half a tile puts the player on the centre of start tile (state[35],
		// state[36]). resetPlayer uses the same formula.
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
			( 1 + 2 * state[ 35 ] ) * ( state[ S_TILE_WIDTH ] >> 1 );

		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
			( 1 + 2 * state[ 36 ] ) * ( state[ S_TILE_HEIGHT ] >> 1 );
			
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 6 ]= levelData[4][ 414 ] & 0xff;
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 3 ]= NORTH;

		state [ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ]= 308 + state [ S_PLAYER_NUM ];

		state[ 13 ]= -1;
	
		// spawnPickups runs only on a full load, after all the records above are placed.
		if (destructive == false) {

			spawnPickups();

		}

		sprites[ 40 ].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 29, true);
		
		state[ S_GAME_STATE ]= 0;
		state[ 10 ]= 0;
		state[ 18 ]= 0;
		state[ 17 ]= 0;
		state[ 25 ]= 20;

		// Lives are set to 3 only on a full load, so a destructive reload keeps the current count.
		if (destructive == false) {

			// player lives
			state[ S_LIVES ]= 3;

		}
	}

	/**
	 * Lives are decremented first. Reaching 0 or below sets game state 3 and returns with the
	 * player left where it was, so one remaining life makes this call end the game.
	 */
	public static final void resetPlayer() {

		// reduce lives
		state[ S_LIVES ]--;
		
		if (state[ S_LIVES ] <= 0) {
			
			state[ S_GAME_STATE ]= 3;
			
			return;
			
		}
		
		// the player blinks while this counts down
		state[ 30 ]= 50;
		
		// move the player to the start position
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 1 ]= 2;
		// Puts the player back on the start tile that loadLevel read into state[35] and state[36],
		// facing NORTH with status 2, the same as after loading.
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 4 ]=
			( 1 + 2 * state[ 35 ] ) * ( state[ S_TILE_WIDTH ] >> 1 );
		
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 5 ]=
			( 1 + 2 * state[ 36 ] ) * ( state[ S_TILE_HEIGHT ] >> 1 );
		
		state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 3 ]= NORTH;

		state[ 10 ]= 0;

		// Unlike loadLevel, which starts animation 29 with true, a reset starts animation 30 with
		// false.
		sprites[ 40 ].setAnimation(state[ S_FIRST_ENTITY + ( state[ S_PLAYER_NUM ] * 8 ) + 7 ], 30, false);
	}

}
