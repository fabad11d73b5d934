/*
 * Runs the per-frame rules of a vertically scrolling track game, keeping nearly all mutable values
 * in the static int array state, with velocities in 1/256-pixel units. The track is a ring of ten
 * segments, each a straight run whose left wall drifts by a slope; findSegment and trackLeftEdge
 * turn any y into a wall x for the player, obstacles, camera and drawing. updatePlayer and
 * checkWallCollision move the player, and updateObstacles moves and collides a pool of 40 obstacle
 * slots. updateCamera scrolls the view and regenerates the segment falling behind, and
 * sortObstacles orders live slots by y for drawing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   public static int timeLimit = 22000;
   public static Image bufferImage;
   public static Graphics bufferGraphics;
   public static short[] shortData;
   public static short[] shortLengths;
   public static int[] intData;
   public static int[] intOffsets;
   public static int[] intLengths;
   public static int dataCursor;
   public static int dataLength;
   public static byte[][] resourceData;
   public static int[] savedValues;
   public static final int[] xOffsets;
   public static final int[] yOffsets;
   public static final int[] colors;
   public static boolean soundEnabled;
   public static boolean vibrationEnabled;
   public static int frameCount;
   public static FrameTable[] sprites;
   public static byte[][] levelData;
   public static int gameMode;
   public static byte[][] spawnAnimations;
   public static byte[] wakeAnimations;
   public static byte[] activeAnimations;
   public static byte[] hitAnimations;
   public static byte[] hitValues;
   public static byte[][] hitSounds;
   public static byte[][] obstacleRadii;
   public static byte[] playerSizes;
   public static byte[] playerRadii;
   public static short[] cameraOffsets;
   public static byte[][] obstacleSpeeds;
   public static int keysPressed;
   public static int keysReleased;
   public static int keysRepeated;
   public static int keysDown;
   // Track segments start at index 76 (10 segments of 4 ints), obstacles at 116 (40 of 12 ints),
   // and the obstacle draw order at 596.
   public static int[] state;

   public static final void updatePlayer() {
      // Masking with 2147483647 clears the sign bit, so the remainder is non-negative and "% (max
      // - min + 1) + min" lands in [min, max]. For a size of 30 this gives 0..14.
      state[57] = (random.nextInt() & 2147483647) % (playerSizes[state[11]] - 0 - 16 - 0 + 1) + 0;
      // Same pattern with a symmetric range of ±(size/2 - 5); for a size of 30 that is -10..10.
      state[58] = (random.nextInt() & 2147483647) % (playerSizes[state[11]] / 2 - 5 - -(playerSizes[state[11]] / 2 - 5) + 1) + -(playerSizes[state[11]] / 2 - 5);
      // The position before this frame's move is kept in state[16] and state[17]; collidesPrecise
      // uses state[17] as the player's previous y.
      state[16] = state[14];
      state[17] = state[15];
      // Input is discarded while state[0] is 2, while the hit timer state[42] (set to 10 by wall
      // and obstacle hits) is positive, or while state[60] is set.
      if (state[0] == 2 || state[42] > 0 || state[60] != 0) {
         keysPressed = 0;
         keysRepeated = 0;
         keysReleased = 0;
         keysDown = 0;
      }

      int accel = 0;
      // A steering key adds acceleration only while lateral speed state[12] has not yet reached
      // the limit state[21] in that direction.
      if ((keysDown & 32784) != 0 && state[12] > -state[21]) {
         accel = -state[36];
      } else if ((keysDown & 65600) != 0 && state[12] < state[21]) {
         accel = state[36];
      }

      if (accel != 0) {
         // Acceleration with the same sign as the current velocity is tripled, while reversing
         // uses the base step. With state[12] at 100 and accel at 20 the result is 160; with
         // state[12] at -100 it is -80.
         state[12] += state[12] * accel > 0 ? accel * 3 : accel;
      } else if (state[12] != 0) {
         // With no steering, lateral speed moves one state[37] step toward zero each frame.
         state[12] += (state[12] > 0 ? -1 : 1) * state[37];
      }

      if (state[12] > state[21]) {
         state[12] = state[21];
      } else if (state[12] < -state[21]) {
         state[12] = -state[21];
      }

      int left = trackLeftEdge(state[7]);
      // While state[60] is set, the player's offset from the track centre is measured against the
      // wall at y state[7]. Once it reaches state[21] >> 8 pixels, lateral speed is forced to full
      // speed back toward the centre.
      if (state[60] != 0) {
         if (state[14] - left - (state[6] >> 1) >= state[21] >> 8) {
            state[12] = -state[21];
         } else if (state[14] - left - (state[6] >> 1) <= -state[21] >> 8) {
            state[12] = state[21];
         }
      }

      // Vertical speed gains state[20] each frame, four times that while negative, so an upward
      // bounce recovers quickly; it is capped at state[22].
      state[13] += state[13] < 0 ? state[20] << 2 : state[20];
      if (state[13] > state[22]) {
         state[13] = state[22];
      }

      // Shifting by 8 turns 1/256-pixel velocity into whole pixels; a state[12] of 512 moves 2
      // pixels.
      state[14] += state[12] >> 8;
      // Outside gameMode 2, vertical movement stops once y is 106 past state[7].
      if (state[15] <= state[7] + 106 || gameMode == 2) {
         state[15] += state[13] >> 8;
      }

      updatePlayerEffects();
      int animation = 0;
      // A new steering animation is chosen only after the current one ends: base 0 when straight,
      // 9 when moving left, 6 when moving right, each offset by state[11].
      if (sprites[33].isAnimationDone(1)) {
         if (state[12] == 0) {
            sprites[33].setAnimation(1, 0 + state[11], false);
         } else if (state[12] < 0) {
            sprites[33].setAnimation(1, 9 + state[11], false);
         } else {
            sprites[33].setAnimation(1, 6 + state[11], false);
         }
      }

      // Passing the end sets state[0] to 2 if state[10] has reached state[23], otherwise to 5.
      if (gameMode != 2 && state[15] > state[7] + 106) {
         state[0] = state[10] >= state[23] ? 2 : 5;
      }
   }

   /**
    * Segment 0 gets slope 1, which gives no sideways drift, a random length in [state[8],
    * state[9]], and starts at x 0, y 0. Segments 1 to 9 are then chained from it.
    */
   public static final void initTrack() {
      int start = 0;
      state[76] = 1;
      state[77] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
      state[78] = 0;
      state[79] = 0;
      for (int segment = 1; segment < 10; segment++) {
         generateSegment(segment);
      }
      state[46] = 0;
   }

   // Segment fields: 0 slope (0..2), 1 length, 2 left edge x, 3 start y.
   public static final void generateSegment(int segment) {
      // Negative indices wrap into the ring, so updateCamera can pass newSegment - 2.
      if (segment < 0) {
         segment += 10;
      }
      int previous;
      if ((previous = segment - 1) < 0) {
         previous += 10;
      }
      state[76 + segment * 4 + 0] = (random.nextInt() & 2147483647) % 3 + 0;
      state[76 + segment * 4 + 1] = (random.nextInt() & 2147483647) % (state[9] - state[8] + 1) + state[8];
      // The left edge carries on from where the previous segment ended, moving half a pixel per
      // pixel of length for slope 0 (left) or 2 (right). A previous edge of 100 with slope 2 and
      // length 200 gives 100 + 1*200*20/40 = 200.
      state[76 + segment * 4 + 2] = state[76 + previous * 4 + 2] + (state[76 + previous * 4 + 0] - 1) * state[76 + previous * 4 + 1] * 20 / 40;
      // Start y values are chained, so each segment begins where the previous one ends.
      state[76 + segment * 4 + 3] = state[76 + previous * 4 + 3] + state[76 + previous * 4 + 1];
   }

   /**
    * Tests the wall at the top of the player's circle (y minus radius). On contact the player is
    * placed 10 px inside the wall and lateral speed is set to full speed away from it. The contact
    * point goes to state[47] and state[48].
    */
   public static final void checkWallCollision() {
      int left = trackLeftEdge(state[15] - playerRadii[state[11]]);
      int hit = 0;
      if (state[14] - playerRadii[state[11]] < left) {
         hit = 1;
         state[14] = left + playerRadii[state[11]] + 10;
         state[12] = state[21];
         state[47] = left;
      } else if (state[14] + playerRadii[state[11]] > left + state[6]) {
         hit = 1;
         state[14] = left + state[6] - playerRadii[state[11]] - 10;
         state[12] = -state[21];
         state[47] = left + state[6];
      }
      if (hit != 0) {
         sprites[33].setAnimation(1, 3 + state[11], false);
         // A wall hit halves vertical speed and starts the state[38] and state[42] timers. The
         // flash and sound start only when state[43] is negative, so a hit during an active
         // state[43] count does not restart them.
         state[13] = state[13] >> 1;
         state[38] = 10;
         state[42] = 10;
         if (state[43] < 0) {
            setFlashing(false);
            state[43] = 25;
            playSound(8);
         }
         state[48] = state[15] - playerRadii[state[11]];
         sprites[37].setAnimation(3, 4, false);
      }
   }

   /**
    * The last segment pairs with segment 0 through the wrap. Returns -1 when y falls in no
    * segment's range.
    */
   public static final int findSegment(int y) {
      for (int segment = 0; segment < 10; segment++) {
         int next;
         if ((next = segment + 1) >= 10) {
            next -= 10;
         }
         if (y >= state[76 + segment * 4 + 3] && y < state[76 + next * 4 + 3]) {
            return segment;
         }
      }
      return -1;
   }

   public static final int trackLeftEdge(int y) {
      int segment = findSegment(y);
      // Uses the same slope rule as generateSegment, applied partway into the segment. For a start
      // x of 100, start y of 400 and slope 0, y 460 gives 100 + 60*(-1)*20/40 = 70.
      return state[76 + segment * 4 + 2] + (y - state[76 + segment * 4 + 3]) * (state[76 + segment * 4 + 0] - 1) * 20 / 40;
   }

   /**
    * Bounces only when state[0] is not 4 and state[43] is below -1. Otherwise it returns false and
    * leaves velocity unchanged, except that exactly -1 is raised to 4.
    */
   public static final boolean bounceOffObstacle(int index) {
      if (state[0] != 4 && state[43] < -1) {
         byte radius = playerRadii[state[11]];
         byte obstacleRadius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
         int x = state[116 + index * 12 + 6];
         // Obstacle and player y values are bottoms, so circle centres sit one radius higher.
         int y = state[116 + index * 12 + 7] - obstacleRadius;
         int hitAngle = angle(state[14], state[15], x, y);
         // Reflects the velocity direction about the line from the player to the obstacle centre:
         // twice the hit angle plus 180 minus the travel angle, in degrees.
         int bounceAngle = 2 * hitAngle + 180 - angle(0, 0, state[12], state[13]);
         int speed = sqrt((long) (state[12] * state[12] + state[13] * state[13]));
         // sin results are shifted right by 12, so they are scaled by 4096. The rebound keeps the
         // speed magnitude but scales horizontal speed to 160% and vertical speed to 60%.
         state[12] = (speed * sin(bounceAngle) >> 12) * 160 / 100;
         state[13] = (speed * sin(90 - bounceAngle) >> 12) * 60 / 100;
         if (state[43] < 0) {
            setFlashing(false);
         }
         state[38] = 10;
         state[42] = 10;
         state[43] = 25;
         sprites[33].setAnimation(1, 3 + state[11], false);
         // The contact point is one player radius from the player along the hit angle.
         state[47] = state[14] + (radius * sin(hitAngle) >> 12);
         state[48] = state[15] + (radius * sin(90 - hitAngle) >> 12);
         sprites[37].setAnimation(3, 4, false);
         return true;
      }
      if (state[43] == -1) {
         state[43] += 5;
      }
      return false;
   }

   // Draws the wall tiles either in front of (front) or behind the player.
   public static final void drawWalls(Graphics graphics, boolean front) {
      int drawn = 0;
      // Rows start at the multiple of 40 at or above the camera top and run one row past the
      // 213-pixel view.
      for (int y = state[2] - state[2] % 40; y < state[2] + 213 + 40; y += 40) {
         // Rows at or below the player's y are drawn in the front pass and rows above it in the
         // back pass, so the player can be drawn between the two passes.
         if (front && y >= state[15] || !front && y < state[15]) {
            // Odd rows shift 5 px left and even rows 5 px right, staggering the tiles.
            int shift = 5 * ((y / 40 & 1) == 1 ? -1 : 1);
            int left;
            // Left-wall tiles (frame 0) step 70 px outward from 20 px beyond the edge until x
            // passes -70. Right-wall tiles (frame 1) step outward until x reaches 390. state[39]
            // is added to both axes.
            for (int x = (left = trackLeftEdge(y)) - state[1] - 20; x > -70; x -= 70) {
               sprites[32].drawFrame(graphics, 0, x + shift + state[39], y - state[2] + state[39], 0, 0, 0);
            }
            for (int x = left + state[6] - state[1] + 20; x < 390; x += 70) {
               sprites[32].drawFrame(graphics, 0, x + shift + state[39], y - state[2] + state[39], 1, 0, 0);
            }
         }
      }
   }

   /**
    * Obstacle fields, in steps of 12 from 116: 0 status (0 free, 1 placed, 2 waking, 3 active, 4
    * hit), 1 kind, 2 sprite, 3 variant, 5 direction ±1, 6/7 x and bottom y, 8/9 previous x and y,
    * 10 a slot index used by checkPlayerHit, 11 a random 0/1. Outside gameMode 2, spawning stops
    * once the spawn line nears the track end.
    */
   public static final void spawnObstacles() {
      if (gameMode != 2 && state[2] + 213 + 200 > state[7] - 213) {
         return;
      }
      // A row spawns each time the camera has moved more than state[24] since the last row.
      if (state[2] - state[25] > state[24]) {
         state[25] = state[2];
         state[53]--;
         int standing = 1;
         int count;
         // When the countdown state[53] reaches 0, the row is kind 1 and the countdown restarts at
         // v-1..v+1, where v is state[73 + state[11]].
         if (state[53] == 0) {
            state[53] = (random.nextInt() & 2147483647) % (state[73 + state[11]] + 1 - (state[73 + state[11]] - 1) + 1)
                  + (state[73 + state[11]] - 1);
            standing = 0;
            int rawCount;
            // The row size grows with progress from min to max: with min 2, max 4, player y 300
            // and end 900, the count is 2 + 3*300/900 = 3.
            count = clamp(rawCount = state[28] + (state[29] - state[28] + 1) * state[15] / state[7], state[28], state[29]);
         } else {
            int rawCount;
            count = clamp(rawCount = state[26] + (state[27] - state[26] + 1) * state[15] / state[7], state[26], state[27]);
         }
         int spawnY = state[2] + 213 + 200;
         // Columns are evenly spaced with the first half a spacing inside the left wall. Each
         // obstacle is then jittered 20..40 px in x and y, both in the sign of its direction.
         int spacing = state[6] / count;
         int firstX = trackLeftEdge(spawnY) + (spacing >> 1);
         int[] spawned = new int[count];
         for (int n = 0; n < count; n++) {
            int slot;
            // When all 40 slots are used, the rest of the row is dropped.
            if ((slot = findFreeObstacleSlot()) == -1) {
               return;
            }
            state[116 + slot * 12 + 0] = 1;
            if (standing != 0) {
               state[116 + slot * 12 + 1] = 0;
               state[116 + slot * 12 + 2] = 35;
               state[116 + slot * 12 + 11] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 0 : 1;
               state[116 + slot * 12 + 3] = (random.nextInt() & 2147483647) % 4 + 1;
               // Variant 0 is rare: at most three per run, with a 1-in-16 chance, and only past a
               // quarter of the track for the first one, or a sixth of the track beyond the last
               // one for later ones.
               if (state[61] < 3 && gameMode != 2 && (state[61] == 0 && state[15] > state[7] / 4 || state[15] - state[62] > state[7] / 6)
                     && (random.nextInt() & 2147483647) % 16 + 0 == 0) {
                  state[116 + slot * 12 + 3] = 0;
                  state[62] = state[15];
                  state[61]++;
               }
               if (state[116 + slot * 12 + 3] == 0) {
                  state[116 + slot * 12 + 2] = 32;
               }
            } else {
               state[116 + slot * 12 + 1] = 1;
               state[116 + slot * 12 + 2] = 36;
               state[116 + slot * 12 + 3] = randomBelow((long) state[35]);
            }
            state[116 + slot * 12 + 10] = 0;
            state[116 + slot * 12 + 5] = (random.nextInt() & 2147483647) % 2 + 0 == 1 ? 1 : -1;
            state[116 + slot * 12 + 6] = firstX + n * spacing + state[116 + slot * 12 + 5] * ((random.nextInt() & 2147483647) % 21 + 20);
            state[116 + slot * 12 + 7] = spawnY + state[116 + slot * 12 + 5] * ((random.nextInt() & 2147483647) % 21 + 20);
            int left = trackLeftEdge(state[116 + slot * 12 + 7]);
            // x is clamped to stay 25 px inside both walls at the obstacle's jittered y.
            state[116 + slot * 12 + 6] = clamp(state[116 + slot * 12 + 6], left + 25, left + state[6] - 25);
            byte animation = spawnAnimations[state[116 + slot * 12 + 1]][state[116 + slot * 12 + 3]];
            // Each slot animates in sprite channel 9 + slot and loops.
            sprites[state[116 + slot * 12 + 2]].setAnimation(9 + slot, animation, true);
            spawned[n] = slot + 1;
         }
      }
   }

   /**
    * Returns the first free slot, or -1 when all 40 are taken.
    */
   public static final int findFreeObstacleSlot() {
      for (int slot = 0; slot < 40; slot++) {
         if (state[116 + slot * 12 + 0] == 0) {
            return slot;
         }
      }
      return -1;
   }

   public static final void updateObstacles() {
      // Every previous position is saved before any obstacle moves, so pushBack can return both
      // members of a pair to where they started this frame.
      for (int index = 0; index < 40; index++) {
         state[116 + index * 12 + 8] = state[116 + index * 12 + 6];
         state[116 + index * 12 + 9] = state[116 + index * 12 + 7];
      }
      for (int index = 0; index < 40; index++) {
         if (state[116 + index * 12 + 0] == 1 || state[116 + index * 12 + 0] == 2 || state[116 + index * 12 + 0] == 3) {
            moveObstacle(index);
            // Player hits are tested only while state[0] is 1.
            if (state[0] == 1) {
               checkPlayerHit(index);
            }
            // An obstacle just turned to status 4 by a hit skips obstacle and wall collisions.
            if (state[116 + index * 12 + 0] != 4) {
               resolveObstacleCollisions(index);
               bounceOffWalls(index);
            }
         }
      }
   }

   public static final void moveObstacle(int index) {
      // "Near" means less than 80 px below the player, and it includes any obstacle above the
      // player.
      int near = state[116 + index * 12 + 7] - state[15] < 80 ? 1 : 0;
      // A placed kind 0 obstacle wakes when near and plays its wake animation once. When that
      // animation ends it becomes active, with direction +1 if it is right of the player and -1
      // otherwise.
      if (state[116 + index * 12 + 1] == 0 && state[116 + index * 12 + 0] == 1 && near != 0) {
         state[116 + index * 12 + 0] = 2;
         sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, wakeAnimations[state[116 + index * 12 + 3]], false);
      }
      if (state[116 + index * 12 + 0] == 2 && sprites[state[116 + index * 12 + 2]].isAnimationDone(9 + index)) {
         state[116 + index * 12 + 0] = 3;
         state[116 + index * 12 + 5] = state[116 + index * 12 + 6] > state[14] ? 1 : -1;
         sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, activeAnimations[state[116 + index * 12 + 3]], true);
      }
      byte speed = obstacleSpeeds[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      // Nothing moves while waking. Among kind 0, only variants 2 and 4 move, downward by their
      // speed and only once active.
      if (state[116 + index * 12 + 0] != 2) {
         if (state[116 + index * 12 + 1] == 0) {
            switch (state[116 + index * 12 + 3]) {
               case 2:
               case 4:
                  if (state[116 + index * 12 + 0] == 3) {
                     state[116 + index * 12 + 7] += speed;
                  }
                  break;
               default:
                  break;
            }
            return;
         }
         switch (state[116 + index * 12 + 3]) {
            case 2:
               state[116 + index * 12 + 6] += state[116 + index * 12 + 5] * speed;
               // state[3] is the camera y from the previous frame, so sound 8 plays on the frame
               // the obstacle's top crosses the bottom of the view.
               if (state[116 + index * 12 + 7] - 40 < state[2] + 213 && state[116 + index * 12 + 7] - 40 > state[3] + 213) {
                  playSound(8);
               }
               break;
            default:
               break;
         }
      }
   }

   public static final void checkPlayerHit(int index) {
      if (collides(index, -1)) {
         boolean bounced = true;
         // Kind 1 bounces the player. Other kinds score, switch to status 4 and play the hit
         // animation; except for variant 0, their position is then kept as an offset from the
         // player.
         if (state[116 + index * 12 + 1] == 1) {
            int unusedFlag = 0;
            bounced = bounceOffObstacle(index);
         } else {
            addScore(true, hitValues[state[116 + index * 12 + 3]]);
            state[116 + index * 12 + 0] = 4;
            if (state[116 + index * 12 + 3] != 0) {
               state[116 + index * 12 + 6] -= state[14];
               state[116 + index * 12 + 7] -= state[15];
            }
            sprites[state[116 + index * 12 + 2]].setAnimation(9 + index, hitAnimations[state[116 + index * 12 + 3]], false);
            state[5] = 5;
            state[4] = hitValues[state[116 + index * 12 + 3]];
         }
         byte sound;
         // Sound plays only after an actual bounce or score, while state[0] is not 3. For sound 8,
         // the slot named by field 10 is marked -2, so that sound plays only once through that
         // slot.
         if (bounced && state[0] != 3 && (sound = hitSounds[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]]) >= 0) {
            if (sound == 8) {
               if (state[116 + index * 12 + 10] >= 0 && state[116 + state[116 + index * 12 + 10] * 12 + 10] != -2) {
                  state[116 + state[116 + index * 12 + 10] * 12 + 10] = -2;
                  playSound(sound);
                  return;
               }
            } else {
               playSound(sound);
            }
         }
      }
   }

   public static final void resolveObstacleCollisions(int index) {
      // Only higher indices are checked, so each pair is tested once per frame. Both obstacles
      // return to their saved positions, and the one further left turns left.
      for (int other = index + 1; other < 40; other++) {
         if ((state[116 + other * 12 + 0] == 1 || state[116 + other * 12 + 0] == 2 || state[116 + other * 12 + 0] == 3) && collides(index, other)) {
            pushBack(index, other, state[116 + index * 12 + 6] < state[116 + other * 12 + 6]);
            pushBack(other, index, state[116 + other * 12 + 6] < state[116 + index * 12 + 6]);
         }
      }
   }

   public static final void bounceOffWalls(int index) {
      int left = trackLeftEdge(state[116 + index * 12 + 7]);
      byte radius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      // Walls are tested with the obstacle radius plus a 25 px margin. Kind 0 ignores walls, and
      // kind 1 reverses direction.
      if (state[116 + index * 12 + 6] - radius - 25 < left || state[116 + index * 12 + 6] + radius + 25 > left + state[6]) {
         if (state[116 + index * 12 + 1] == 0) {
            return;
         }
         state[116 + index * 12 + 5] = -state[116 + index * 12 + 5];
      }
   }

   // Restores the previous position and turns the obstacle away.
   public static final void pushBack(int index, int other, boolean turnLeft) {
      state[116 + index * 12 + 5] = turnLeft ? -1 : 1;
      state[116 + index * 12 + 6] = state[116 + index * 12 + 8];
      state[116 + index * 12 + 7] = state[116 + index * 12 + 9];
   }

   // A negative other means the player.
   public static final boolean collides(int index, int other) {
      // Frame-box testing is used whenever either object has a precise shape; otherwise circles
      // centred one radius above each bottom are compared.
      if (other < 0) {
         if (hasPreciseShape(index)) {
            return collidesPrecise(index, other);
         }
      } else if (hasPreciseShape(index) || hasPreciseShape(other)) {
         return collidesPrecise(index, other);
      }
      byte radius = obstacleRadii[state[116 + index * 12 + 1]][state[116 + index * 12 + 3]];
      int x = state[116 + index * 12 + 6];
      int y = state[116 + index * 12 + 7] - radius;
      byte otherRadius;
      int otherX;
      int otherY;
      if (other < 0) {
         otherRadius = playerRadii[state[11]];
         otherX = state[14];
         otherY = state[15] - otherRadius;
      } else {
         otherRadius = obstacleRadii[state[116 + other * 12 + 1]][state[116 + other * 12 + 3]];
         otherX = state[116 + other * 12 + 6];
         otherY = state[116 + other * 12 + 7] - otherRadius;
      }
      if (other < 0) {
         // Against the player, the obstacle's bottom must also be below the player's circle
         // centre.
         if (y + radius > otherY && distance(x, y, otherX, otherY) <= radius + otherRadius) {
            return true;
         }
         return false;
      }
      // Two obstacles count as touching 10 px before their circles meet.
      if (distance(x, y, otherX, otherY) <= radius + otherRadius + 10) {
         return true;
      }
      return false;
   }

   // Box test against the current animation frames; a negative other means the player.
   public static final boolean collidesPrecise(int index, int other) {
      int previousY = 0;
      int sprite = state[116 + index * 12 + 2];
      int slot = 9 + index;
      int x = state[116 + index * 12 + 6];
      int y = state[116 + index * 12 + 7];
      int otherSprite;
      int otherSlot;
      int otherX;
      int otherY;
      if (other < 0) {
         otherSprite = 33;
         otherSlot = 1;
         otherX = state[14];
         otherY = state[15];
         previousY = state[17];
      } else {
         otherSprite = state[116 + other * 12 + 2];
         otherSlot = 9 + other;
         otherX = state[116 + other * 12 + 6];
         otherY = state[116 + other * 12 + 7];
      }
      int frame = sprites[sprite].currentFrame(slot);
      int otherFrame = sprites[otherSprite].currentFrame(otherSlot);
      if (other < 0) {
         boolean hit;
         // frameBoxes holds x offset, y offset, width and height per frame. The player is a point,
         // and its previous y is used for the lower bound, so a player that crossed the box within
         // one frame still hits it. A hit sets state[0] to 4 and stores the obstacle index in
         // state[49].
         if (hit = otherX > sprites[sprite].frameBoxes[frame * 4 + 0] + x && otherX < sprites[sprite].frameBoxes[frame * 4 + 2] + sprites[sprite].frameBoxes[frame * 4 + 0] + x
               && otherY > sprites[sprite].frameBoxes[frame * 4 + 1] + y && previousY < sprites[sprite].frameBoxes[frame * 4 + 3] + sprites[sprite].frameBoxes[frame * 4 + 1] + y) {
            state[0] = 4;
            sprites[33].setAnimation(1, 13 + state[11], false);
            sprites[33].setAnimation(2, 12, false);
            state[49] = index;
            playSound(8);
         }
         return hit;
      }
      // For obstacle pairs, the first box is widened by 5 px on each side and 10 px above and
      // below.
      return rectsOverlap(sprites[sprite].frameBoxes[frame * 4 + 0] + x - 5, sprites[sprite].frameBoxes[frame * 4 + 1] + y - 10,
            sprites[sprite].frameBoxes[frame * 4 + 2] + sprites[sprite].frameBoxes[frame * 4 + 0] + x + 5, sprites[sprite].frameBoxes[frame * 4 + 3] + sprites[sprite].frameBoxes[frame * 4 + 1] + y + 10,
            sprites[otherSprite].frameBoxes[otherFrame * 4 + 0] + otherX, sprites[otherSprite].frameBoxes[otherFrame * 4 + 1] + otherY, sprites[otherSprite].frameBoxes[otherFrame * 4 + 2] + sprites[otherSprite].frameBoxes[otherFrame * 4 + 0] + otherX,
            sprites[otherSprite].frameBoxes[otherFrame * 4 + 3] + sprites[otherSprite].frameBoxes[otherFrame * 4 + 1] + otherY);
   }

   public static final void updateCamera() {
      if (state[0] == 2) {
         return;
      }
      // Camera x drifts by half the lateral speed in pixels. It is then kept within 40 px of
      // centring the player on a 320-wide view: for a player x of 400 that range is 200..280.
      state[1] += state[12] >> 1 >> 8;
      state[1] = clamp(state[1], state[14] - 40 - 160, state[14] + 40 - 160);
      int left = trackLeftEdge(state[15]);
      // When the track plus 30 px is wider than the view, the camera also stays within 15 px
      // outside either wall.
      if (state[6] + 30 > 320) {
         state[1] = clamp(state[1], left - 15, left + state[6] + 15 - 320);
      }
      int oldSegment = findSegment(state[2]);
      // The old camera y is kept in state[3] for moveObstacle's view-edge test.
      state[3] = state[2];
      if (state[0] == 4) {
         // In state 4 the view scrolls 5 px per frame instead of following the player.
         state[2] += 5;
      } else {
         state[2] = state[15] - cameraOffsets[state[11]];
      }
      if (gameMode != 2) {
         state[2] = clamp(state[2], 0, state[7] - 213);
      }
      int newSegment;
      // Once the camera enters the next segment, the one behind it is regenerated ahead.
      if ((newSegment = findSegment(state[2])) == oldSegment + 1 || newSegment + 10 == oldSegment + 1) {
         // Going from segment 9 to 0 also counts, since 0 + 10 equals 9 + 1. In that case -2 wraps
         // to segment 8.
         generateSegment(newSegment - 2);
      }
   }

   public static final void sortObstacles() {
      // Clears the draw order, counts non-free slots (including hit ones) into state[55] and
      // insertion-sorts them by y, smallest first.
      for (int position = 0; position < 40; position++) {
         state[596 + position] = -1;
      }
      state[55] = 0;
      for (int index = 0; index < 40; index++) {
         if (state[116 + index * 12 + 0] != 0) {
            state[55]++;
            insertSorted(index);
         }
      }
   }

   public static final void insertSorted(int index) {
      int position = -1;
      for (int i = 0; i < 40; i++) {
         // Stops at the first empty entry or the first entry with a greater y, so equal y values
         // keep slot order.
         if (state[596 + i] == -1 || state[116 + state[596 + i] * 12 + 7] > state[116 + index * 12 + 7]) {
            position = i;
            break;
         }
      }
      if (position == 39) {
         state[596 + position] = index;
         return;
      }
      // Entries from the insertion point onward shift one place toward the end before the index is
      // placed.
      for (int i = 39; i > position; i--) {
         state[596 + i] = state[596 + i - 1];
      }
      state[596 + position] = index;
   }
}
