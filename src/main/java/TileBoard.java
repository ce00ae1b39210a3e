/*
 * Runs an 8x8 colour-matching game. The player picks a column and rotates it one cell up or down,
 * and same-coloured regions are then found, cleared, scored and refilled. drawScene runs each
 * frame as a state machine over phase: it takes input, advances the current animation step and
 * draws the board. evaluateBoard marks the tiles to clear and computes pendingPoints, which move
 * into score once the clear animation ends. The refill evaluates the board again, so chains
 * resolve without input. All game state sits in static fields shared by these methods, and
 * startGame sets them for a new board.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Uses the key flags, screen size, clip rectangle, stage switching and save helpers that come with
 * GameCanvas.
 */
public final class TileBoard extends GameCanvas {

	/**
	 * Colours run from 1 to colorCount; arrays indexed by colour are sized colorCount + 1.
	 */
	private static short colorCount = 6;
	/**
	 * Indexed [column][row], 8 by 8, with row 0 at the top; the tile at (c, r) is drawn at x = 25
	 * + 18c, y = 37 + 18r.
	 */
	public static Tile board[][];
	/**
	 * For each column, the new tiles waiting to enter at the top in phase 3, with entry 0 entering
	 * next; inner arrays are allocated when a clear settles.
	 */
	public static Tile dropQueue[][] = new Tile[8][];
	/**
	 * Consumed tiles per column, later counted down as queued tiles enter.
	 */
	public static short columnDepth[] = new short[8];
	/**
	 * Depth of the deepest column; counts down the shift steps of phase 3 before new tiles are fed
	 * in.
	 */
	public static short maxDepth = 0;
	/**
	 * Feeding steps left in phase 3; the board is evaluated again when it reaches 0.
	 */
	public static short dropRemaining = 0;
	public static long score = 0L;
	private static short regionSize;
	/**
	 * Points the current board would give, already multiplied by lives.
	 */
	public static int pendingPoints = 0;
	private static int clearedGroups = 0;
	/**
	 * Lives act as the score multiplier and set the time bar; bonuses and streaks cap them at 15.
	 */
	public static int lives = 15;
	public static Vector popups = new Vector();
	private static Random random = new Random();
	/**
	 * 0 waits for input, 1 animates a column rotation, 2 animates the clear, 3 animates falling
	 * and refill.
	 */
	public static short phase = 0;
	/**
	 * Pixel offset of the running animation; a step applies once it reaches 18, one cell height.
	 */
	public static int offset;
	public static short cursorColumn;
	public static boolean rotateDown = true;
	public static boolean running = false;
	public static int timeLimit = 15000; // in milliseconds
	public static long lastTickTime = 0L;
	public static long lastMinuteMark = 0L;
	/**
	 * Counts popups removed while resolving; when it exceeds lives, a life is gained and the timer
	 * restarts.
	 */
	public static int streak = 0;
	public static int minGroupSize = 3;
	public static int targetScore = 0;
	public static int level = -42; // -42: play without a level table entry
	/**
	 * Time of the last FrameClock.frame advance.
	 */
	private static long lastFrameTime2 = 0L;
	public static boolean boardSettled = false;
	/**
	 * While true, evaluateBoard keeps existing popups instead of clearing them.
	 */
	public static boolean resolving = false;

	/**
	 * Masking the sign bit keeps the remainder non-negative, so the result is 1 to colorCount,
	 * never 0.
	 */
	public static short randomColor() {
		return (short) (((random.nextInt() & 0x7fffffff) % colorCount) + 1);
	}

	/**
	 * pendingValue acts as a percentage: a roll of 0..99 below it gives bonus kind 1 to 8,
	 * otherwise 0 for a plain tile. With 10, about one tile in ten carries a bonus.
	 */
	private static short randomBonus() {
		if (((random.nextInt() & 0x7fffffff) % 100) < pendingValue) {
			return (short) (((random.nextInt() & 0x7fffffff) % 8) + 1);
		} else {
			return 0;
		}
	}

	/**
	 * Depth-first fill. It stops where setColor with the region colour returns false; otherwise it
	 * counts the tile in regionSize, marks it flipped so it is not revisited, and recurses into
	 * in-board neighbours that are not yet flipped.
	 */
	private void flood(int col, int row, int colorId) {
		if (!board[col][row].setColor((short) colorId)) {
			return;
		}
		++regionSize;
		board[col][row].flipped = true;
		if (col > 0 && !board[col - 1][row].flipped) {
			flood(col - 1, row, colorId);
		}
		if (col < 7 && !board[col + 1][row].flipped) {
			flood(col + 1, row, colorId);
		}
		if (row <= 0 || board[col][row - 1].flipped) {
		} else {
			flood(col, row - 1, colorId);
		}
		if (row >= 7 || board[col][row + 1].flipped) {
		} else {
			flood(col, row + 1, colorId);
		}
	}

	/**
	 * Returns true when the board would score, after setting consumed on every tile to clear and
	 * adding a popup per region.
	 */
	private boolean evaluateBoard() { // search for color regions and bonus tile effects
		if (!resolving) {
			popups.removeAllElements();
		}
		pendingPoints = 0;
		regionSize = 0;
		clearedGroups = 0;
		for (int ii = 0; ii < 8; ++ii) {
			for (int jj = 0; jj < 8; ++jj) {
				board[ii][jj].consumed = false;
				board[ii][jj].flipped = false;
			}
		}

		// Only plain tiles seed a fill. A region reaching minGroupSize turns its flipped tiles
		// into consumed ones, one point each; smaller regions just drop their flipped marks so
		// later seeds can use those tiles.
		for (int ii = 0; ii < 8; ++ii) {
			for (int jj = 0; jj < 8; ++jj) {
				if (board[ii][jj].flipped || board[ii][jj].consumed) {
				} else {
					regionSize = 0;
					if (board[ii][jj].bonus == 0) {
						flood(ii, jj, board[ii][jj].color);
					}
					if (regionSize >= minGroupSize) {
						// The popup sits at the screen position of the seed tile.
						popups.addElement(new LogEntry(board[ii][jj].color, 25 + (18 * ii), 37 + (18 * jj)));
						for (int xx = 0; xx < 8; ++xx) {
							for (int yy = 0; yy < 8; ++yy) {
								if (!board[xx][yy].flipped) {
								} else {
									board[xx][yy].flipped = false;
									board[xx][yy].consumed = true;
									++pendingPoints;
								}
							}
						}
						++clearedGroups;
					} else {
						for (int xx = 0; xx < 8; ++xx) {
							for (int yy = 0; yy < 8; ++yy) {
								if (!board[xx][yy].flipped) {
								} else {
									board[xx][yy].flipped = false;
								}
							}
						}
					}
				}
			}
		}

		boolean bb = true;

		for (int ii = 0; ii < 8; ++ii) {
			for (int jj = 0; jj < 8; ++jj) {
				board[ii][jj].active = false;
				board[ii][jj].coined = 0;
			}
		}

		// Bonus tiles on consumed or marked cells fire once each, with active guarding against
		// repeats. The loop reruns until a pass fires nothing, so effects cascade: a row marked by
		// kind 1 can set off another bonus in that row.
		while (bb) {
			bb = false;
			for (int ii = 0; ii < 8; ++ii) {
				for (int jj = 0; jj < 8; ++jj) {
					if (!board[ii][jj].consumed && (board[ii][jj].coined == 0)) {
					} else {
						if (board[ii][jj].bonus == 0) {
						} else {
							if (board[ii][jj].active) {
							} else {
								bb = true;
								board[ii][jj].active = true;
								switch (board[ii][jj].bonus) {
									// Kind 1 marks every unconsumed tile in the bonus tile's row,
									// kind 2 those in its column.
									case (1):
										for (int k = 0; k < 8; ++k) {
											if (board[k][jj].consumed) {
											} else {
												board[k][jj].coined = 1;
											}
										}
										break;
									case (2):
										for (int k = 0; k < 8; ++k) {
											if (board[ii][k].consumed) {
											} else {
												board[ii][k].coined = 2;
											}
										}
										break;
									// Marks the anti-diagonal through the tile, the cells not yet
									// consumed with x + y equal to ii + jj.
									case (3): {
										final int sum = ii + jj;
										for (int x = 0; x < 8; ++x) {
											for (int y = 0; y < 8; ++y) {
												if (x + y == sum && !board[x][y].consumed) {
													board[x][y].coined = 3;
												}
											}
										}
										break;
									}
									// Marks the diagonal through the tile, the cells not yet
									// consumed with y - x equal to jj - ii.
									case (4): {
										final int diff = jj - ii;
										for (int x = 0; x < 8; ++x) {
											for (int y = 0; y < 8; ++y) {
												if (y - x == diff && !board[x][y].consumed) {
													board[x][y].coined = 4;
												}
											}
										}
										break;

									}
									// Kind 5 consumes the up to eight in-board neighbours directly
									// and adds a point for each one.
									case (5):
										if (ii > 0) {
											if (jj > 0) {
												board[(ii - 1)][(jj - 1)].consumed = true;
												++pendingPoints;
											}
											board[(ii - 1)][jj].consumed = true;
											++pendingPoints;
											if (jj < 7) {
												board[(ii - 1)][(jj + 1)].consumed = true;
												++pendingPoints;
											}
										}
										if (jj > 0) {
											board[ii][(jj - 1)].consumed = true;
											++pendingPoints;
										}
										if (jj < 7) {
											board[ii][(jj + 1)].consumed = true;
											++pendingPoints;
										}
										if (ii < 7) {
											if (jj > 0) {
												board[(ii + 1)][(jj - 1)].consumed = true;
												++pendingPoints;
											}
											board[(ii + 1)][jj].consumed = true;
											++pendingPoints;
											if (jj < 7) {
												board[(ii + 1)][(jj + 1)].consumed = true;
												++pendingPoints;
											}
										}
										break;
									// Kinds 6 to 8 add 1, 2 or 3 points here; the lives they give
									// are added in phase 2.
									case (6) :
										++pendingPoints;
										break;
									case (7) :
										pendingPoints += 2;
										break;
									case (8) :
										pendingPoints += 3;
										break;
								}
							}
						}
					}
				}
			}
		}
		// Marked cells become consumed and score one point each, however many effects marked them.
		for (int x = 0; x < 8; ++x) {
			for (int y = 0; y < 8; ++y) {
				if (board[x][y].coined == 0) {
				} else {
					board[x][y].consumed = true;
					++pendingPoints;
				}
			}
		}
		// Each cleared region adds one more point, then the total is multiplied by lives. Example:
		// one region of 4 plain tiles with 3 lives gives (4 + 1) * 3 = 15. With 0 lives the total
		// is 0 and false is returned.
		pendingPoints += clearedGroups;
		pendingPoints *= lives;
		if (pendingPoints == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the loading step count to 4; loadStep has work only for steps 1 and 2.
	 */
	public TileBoard() {
		setMaxSteps(4);
	}

	/**
	 * Handles input and timers, advances the phase state machine, then draws. Any Throwable ends
	 * the frame silently.
	 */
	public final void drawScene(Graphics g) {

		try {
			// The right soft key toggles pause, saving on pause and loading on resume; clearing
			// the flag makes one press toggle once.
			if (keyFlags[KEY_SOFT_RIGHT]) {
				if (running) {
					running = false;
					saveGame();
				} else {
					running = true;
					loadGame();
				}
				keyFlags[KEY_SOFT_RIGHT] = false;
			} else {
				long currentTime = System.currentTimeMillis();
				// The shared frame counter advances at most once per 90 ms and wraps at 1000.
				if ((lastFrameTime2 + 90L) < currentTime) {
					FrameClock.frame = (++FrameClock.frame) % 1000;
					lastFrameTime2 = currentTime;
				}
				// Each minute the life timer shortens by one second, down to 1000 ms, and each
				// full timeLimit since lastTickTime costs a life. Both run whether or not the game
				// is paused.
				if ((currentTime - lastMinuteMark) >= 60000L) {
					if (timeLimit > 1000) {
						timeLimit -= 1000;
					}
					lastMinuteMark = currentTime;
				}
				if ((currentTime - lastTickTime) >= timeLimit) {
					--lives;
					lastTickTime = currentTime;
				}
				// End checks are skipped in phase 2. Completing the cheat sequence or reaching a
				// nonzero targetScore wins, and running out of lives loses.
				if (running && phase != 2) {
					int status = 0; // 1=clear, 2=fail, else running
					if (cheatIndex == cheatCode.length) {
						status = 1;
					} else if (lives <= 0) {
						status = 2;
					} else if (targetScore != 0 && score >= targetScore) {
						status = 1;
					}
					switch (status) {
						// A win deletes the saved game and unlocks the next level when this was
						// the highest unlocked one, except level 24, then picks the stage for free
						// play (-42), level 24 or any other level.
						case 1 : {
							deleteRecord("qmoney.save");
							if (level == maxLevel && level != 24) {
								++maxLevel;
								saveOptions();
							}
							if (level == -42) {
								gotoStage(18);
							} else {
							if (level == 24) {
								gotoStage(21);
							} else {
								gotoStage(19);
							}
						}
							break;
							}
						// A loss also deletes the save; for a level it records the level in
						// levelIndex.
						case 2: {
							deleteRecord("qmoney.save");
							if (level == -42) {
								gotoStage(18);
							} else {
								gotoStage(20);
								levelIndex = level;
							}
							break;
						}
						default:
							break;
					}
				}
				// The left soft key saves a running game before going to stage 0.
				if (keyFlags[KEY_SOFT_LEFT]) {
					keyFlags[KEY_SOFT_LEFT] = false;
					if (running) {
						running = false;
						saveGame();
					}
					gotoStage(0);
				} else if (phase == 1 || phase != 0) {
				} else {
					// Only reached in phase 0. Fire starts a clear only when the board scores:
					// popups are marked finished, the frame counter is reset and phase 2 begins.
					if (keyFlags[KEY_FIRE]) {
						if (pendingPoints != 0) {
							resolving = true;
							for (int i = 0; i < popups.size(); ++i) {
								((LogEntry) popups.elementAt(i)).finished = true;
							}
							FrameClock.frame = 0;
							boardSettled = false;
							phase = 2;
							SoundEffects.playClip(2);
						}
						keyFlags[KEY_FIRE] = false;
					}
					// Left and right move the cursor column, wrapping between 0 and 7.
					if (keyFlags[KEY_RIGHT]) {
						++cursorColumn;
						if (cursorColumn > 7) {
							cursorColumn = 0;
						}
						keyFlags[KEY_RIGHT] = false;
					}
					if (keyFlags[KEY_LEFT]) {
						--cursorColumn;
						if (cursorColumn < 0) {
							cursorColumn = 7;
						}
						keyFlags[KEY_LEFT] = false;
					}
					// Up and down start a one-cell rotation of the cursor column.
					if (keyFlags[KEY_UP]) {
						offset = 0;
						rotateDown = false;
						phase = 1;
						keyFlags[KEY_UP] = false;
					}
					if (keyFlags[KEY_DOWN]) {
						offset = 0;
						rotateDown = true;
						phase = 1;
						keyFlags[KEY_DOWN] = false;
					}
				}
			}
			if (!running) {
				Banner.drawTextId(g, 42, screenWidth / 2, screenHeight / 2, 5);
			} else {
				FrameClock.drawSprite(g, 6, 0, 0, 20, clipRect, false);
				long currentTime = System.currentTimeMillis();
				drawScore(g, score, 158, 1);
				g.setColor(16315019);
				g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				// The bar is 9 pixels per life beyond the first, plus up to 140/15 pixels for the
				// time left. Example: 3 lives, timeLimit 10000 and 5000 ms elapsed give 18 +
				// 700000 / 150000 = 18 + 4 = 22.
				g.fillRect(18, 24, (int) (9 * (lives - 1) + 140L * (timeLimit - (currentTime - lastTickTime)) / (15 * timeLimit)), 3);
				switch (phase) {
					case 0: {
						FrameClock.drawSprite(g, 142, 16 + (cursorColumn * 18), 28, 20, clipRect, false);
						for (short ii = 0; ii < 8; ++ii) {
							for (short jj = 0; jj < 8; ++jj) {
								board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
							}
						}
						break;
					}
					case 1: {
						// offset runs 0, 5, 10, 15, 20, so the rotation applies on the fifth frame
						// of phase 1.
						if (offset >= 18) {
							// Rotating down moves each tile one row down and row 7 wraps to row 0
							// through a spare tile; rotating up is the mirror. evaluateBoard then
							// refreshes pendingPoints and popups for the new layout.
							if (rotateDown) {
								Tile temp = new Tile((short) 0, (short) 0);
								board[cursorColumn][7].moveTo(temp);
								for (short ii = 7; ii > 0; --ii) {
									board[cursorColumn][(ii - 1)].moveTo(board[cursorColumn][ii]);
								}
								temp.moveTo(board[cursorColumn][0]);
							} else {
								Tile temp = new Tile((short) 0, (short) 0);
								board[cursorColumn][0].moveTo(temp);
								for (short ii = 0; ii < 7; ++ii) {
									board[cursorColumn][(ii + 1)].moveTo(board[cursorColumn][ii]);
								}
								temp.moveTo(board[cursorColumn][7]);
							}
							phase = 0;
							FrameClock.drawSprite(g, 142, 16 + (cursorColumn * 18), 28, 20, clipRect, false);
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
								}
							}
							evaluateBoard();
						} else {
							FrameClock.drawSprite(g, 142, 16 + (cursorColumn * 18), 28, 20, clipRect, false);
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									if (ii == cursorColumn) {
									} else {
										board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
									}
								}
							}
							// The moving column is drawn shifted by offset, and the tile that
							// wraps slides in from just above row 0 or just below row 7.
							for (short jj = 0; jj < 8; ++jj) {
								if (rotateDown) {
									board[cursorColumn][jj].draw(g, 25 + (18 * cursorColumn), 37 + (18 * jj) + offset);
								} else {
								board[cursorColumn][jj].draw(g, 25 + (18 * cursorColumn), 37 + (18 * jj) - offset);
							}
								if (rotateDown) {
									board[cursorColumn][7].draw(g, 25 + (18 * cursorColumn), 19 + (offset));
								} else {
								board[cursorColumn][0].draw(g, 25 + (18 * cursorColumn), 181 - (offset));
							}
							}
							offset += 5;
						}
						break;
					}
					case 2: {
						// After the clear animation settles, pendingPoints move into score and the
						// fall is planned.
						if (boardSettled) {
							score += pendingPoints;
							pendingPoints = 0;
							offset = 0;
							maxDepth = 0;
							for (short xx = 0; xx < 8; ++xx) {
								short count = 0;
								// Scanning each column bottom-up, consumed tiles apply their life
								// bonus and add to the column depth. Each surviving tile gets
								// rowsToFall equal to the consumed tiles below it; with rows 6 and
								// 7 consumed, the depth is 2 and rows 0 to 5 each fall 2.
								for (short yy = 7; yy >= 0; yy--) {
									if (board[xx][yy].consumed) {
										switch (board[xx][yy].bonus) {
											case 6:
												if (lives < 15) {
													++lives;
												}
												break;
											case 7:
												if (lives < 14) {
													lives += 2;
												} else {
													lives = 15;
												}
												break;
											case 8:
												if (lives < 13) {
													lives += 3;
												} else {
													lives = 15;
												}

										}


										++count;
									} else {
										board[xx][yy].rowsToFall = count;
									}
								}
								columnDepth[xx] = count;
								if (count > maxDepth) {
									maxDepth = count;
								}
							}
							// There are as many feeding steps as the deepest column, and each
							// column gets a queue of its own depth.
							dropRemaining = maxDepth;
							for (short xx = 0; xx < 8; ++xx) {
								dropQueue[xx] = new Tile[columnDepth[xx]];
							}
							phase = 3;
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									if (board[ii][jj].consumed) {
									} else {
										board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
									}
								}
							}
						} else {
							// Assumes the clear has settled, then clears the flag while any
							// consumed tile's drawColorIcon call returns true.
							boardSettled = true;
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									if (!board[ii][jj].consumed) {
										board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
									} else if (board[ii][jj].drawColorIcon(g, 25 + (18 * ii), 37 + (18 * jj))) {
										boardSettled = false;
									}
								}
							}
						}
						break;
					}
					case 3: {
						// offset runs 0, 9, 18 here, so each fall step applies after two frames.
						if (offset >= 18) {
							if (maxDepth > 0) {
								// Working up from row 6, each surviving tile with rowsToFall set
								// is copied one row lower, so no tile moves twice in a step.
								for (short ii = 0; ii < 8; ++ii) {
									for (short jj = 6; jj >= 0; jj--) {
										if (!board[ii][jj].consumed && board[ii][jj].rowsToFall > 0) {
											board[ii][(jj + 1)].copyFrom(board[ii][jj]);
										}
									}
								}
								--maxDepth;
								// When the shift steps run out, each column's queue is filled with
								// new tiles.
								if (maxDepth == 0) {
									for (short xx = 0; xx < 8; ++xx) {
										for (short yy = 0; yy < columnDepth[xx]; ++yy) {
											boolean[] colorTaken = new boolean[colorCount + 1];
											// Queue entry yy lands in row columnDepth - yy - 1, so
											// entry 0 ends lowest: with depth 2, entry 0 lands in
											// row 1 and entry 1 in row 0.
											short yReverse = (short) (columnDepth[xx] - (yy) - 1);

											for (short q = 0; q < colorCount; ++q) {
												colorTaken[q] = false;
											}
											// A colour is barred if the tile that will sit below
											// uses it (the board tile for entry 0, the previous
											// queue entry otherwise), or an unconsumed left or
											// right neighbour in the landing row does. At most
											// three of six colours are barred, so the reroll loop
											// ends.
											if (yy == 0) {
												if (columnDepth[xx] < 8) {
													colorTaken[board[xx][(yReverse + 1)].color] = true;
												}
											} else {
												colorTaken[dropQueue[xx][(yy - 1)].color] = true;
											}
											if (xx > 0 && !board[(xx - 1)][yReverse].consumed) {
												colorTaken[board[(xx - 1)][yReverse].color] = true;
											}
											if (xx < 7 && !board[(xx + 1)][yReverse].consumed) {
												colorTaken[board[(xx + 1)][yReverse].color] = true;
											}
											short color;
											do {
												color = randomColor();
											} while (colorTaken[color]);
											dropQueue[xx][yy] = new Tile(color, randomBonus());
											dropQueue[xx][yy].rowsToFall = columnDepth[xx];
										}
									}
								}
							} else {
								// In a feeding step, surviving tiles shift down once more, each
								// column with queued tiles takes its first entry into row 0, and
								// the queue moves up.
								for (short ii = 0; ii < 8; ++ii) {
									for (short jj = 6; jj >= 0; jj--) {
										if (!board[ii][jj].consumed && board[ii][jj].rowsToFall > 0) {
											board[ii][(jj + 1)].copyFrom(board[ii][jj]);
										}
									}
								}
								for (short ii = 0; ii < 8; ++ii) {
									if (columnDepth[ii] > 0) {
										board[ii][0].copyFrom(dropQueue[ii][0]);
									}
									for (short jj = 1; jj < columnDepth[ii]; ++jj) {
										dropQueue[ii][(jj - 1)].copyFrom(dropQueue[ii][jj]);
									}
									--columnDepth[ii];
								}
								--dropRemaining;
							}
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									if (board[ii][jj].consumed) {
									} else {
										board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
									}
								}
							}

							// After the last feed the board is evaluated again; a new scoring
							// layout restarts phase 2 without input.
							if (dropRemaining == 0) {
								boolean haveChain = evaluateBoard();

								if (haveChain) {
									resolving = true;
									for (int i = 0; i < popups.size(); ++i) {
										((LogEntry) popups.elementAt(i)).finished = true;
									}
									boardSettled = false;
									FrameClock.frame = 0;
									phase = 2;
									SoundEffects.playClip(2);
								} else {
									phase = 0;
								}
							} else {
								// Restarting at 1 gives 1, 10, 19: two frames per following step.
								offset = 1;
								for (short ii = 0; ii < 8; ++ii) {
									for (short jj = 0; jj < 8; ++jj) {
										if (!board[ii][jj].consumed) {
											board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
										}
									}
								}
							}
						} else {
							// During feeding steps the next queued tile slides in from just above
							// row 0.
							if (maxDepth == 0) {
								for (short ii = 0; ii < 8; ++ii) {
									if (columnDepth[ii] > 0) {
										dropQueue[ii][0].draw(g, 25 + (18 * ii), 19 + (offset));
									}
								}
							}
							for (short ii = 0; ii < 8; ++ii) {
								for (short jj = 0; jj < 8; ++jj) {
									if (!board[ii][jj].consumed) {
										if (board[ii][jj].rowsToFall == 0) {
											board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj));
										} else {
										board[ii][jj].draw(g, 25 + (18 * ii), 37 + (18 * jj) + offset);
									}
									}
								}
							}
							offset += 9;
						}
						break;
					}
				}
				FrameClock.drawSprite(g, 44, 0, GameCanvas.screenHeight, 36, clipRect, false);
				// With no popups the clear counts as finished. While resolving, visible popups are
				// drawn and hidden ones removed; each removal adds to streak.
				if (popups.size() == 0) {
					resolving = false;
				} else {
					if (resolving) {
						for (int i = 0; i < popups.size(); ++i) {
							if (!((LogEntry) popups.elementAt(i)).visible) {
							} else {
								((LogEntry) popups.elementAt(i)).draw(g);
							}
						}
						for (int i = 0; i < popups.size(); ++i) {
							if (((LogEntry) popups.elementAt(i)).visible) {
							} else {
								popups.removeElementAt(i);
								++streak;
								if (streak > lives) {
									if (lives < 15) {
										++lives;
									}
									lastTickTime = System.currentTimeMillis();
									streak = 0;
								}
							}
						}
					}
					return;
				}
			}
		} catch (Throwable exc) {
			return;
		}
	}

	/**
	 * Step 1 loads the tile image set, printing any failure and going on; step 2 loads the sound
	 * clips; other steps do nothing.
	 */
	public final void loadStep(int step) {
		switch (step) {
			case 0:
				return;
			case 1: {
				try {
					FrameClock.loadImage("ch");
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			case 2:
				SoundEffects.loadClips();
				break;
			default:
				break;
		}
	}

	/**
	 * Resets score, timers and popups, reads the rules for the level, then builds a new board.
	 */
	public final void startGame(int level) {
		popups.removeAllElements();
		lastTickTime = lastMinuteMark = System.currentTimeMillis();
		streak = 0;
		score = 0L;
		pendingPoints = 0;
		lives = 2;
		board = new Tile[8][8];
		cursorColumn = 0;
		TileBoard.level = level;
		switch (level) {
			case -42:
				// Free play sets the bonus chance to 30 / (4 - pendingLevel) percent unless
				// pendingValue is -1, so pendingLevel 1 gives 10; the minimum group is
				// pendingLevel + 3.
				if (pendingValue == -1) {
				} else {
					pendingValue = 30 / (4 - pendingLevel);
				}
				minGroupSize = pendingLevel + 3;
				targetScore = 0;
				break;
			default:
				// Uses levelTable columns 0 for the minimum group, 1 for the bonus chance, 4 for
				// the target score and 5 for the starting lives.
				minGroupSize = levelTable[level][0];
				pendingValue = levelTable[level][1];
				targetScore = levelTable[level][4];
				lives = levelTable[level][5];
				break;
		}
		// The life timer follows group size: a minimum of 3 gives 10000 ms, 4 gives 15000 ms.
		timeLimit = ((minGroupSize - 1) * 5000);
		cursorColumn = 0;
		phase = 0;

		// The first pass fills cells whose column and row have the same parity.
		for (short col = 0; col < 8; ++col) {
			for (short row = (short) (col % 2); row < 8; row += 2) {
				board[col][row] = new Tile(randomColor(), randomBonus());
			}
		}

		// The second pass fills the other cells, whose neighbours all come from the first pass. A
		// neighbour's colour counts 1, or 5 if that neighbour is already paired, and a colour is
		// rerolled while its count exceeds 1. At most four colours are barred, and no
		// same-coloured connected run exceeds two tiles.
		for (short i = 0; i < 8; ++i) {
			for (short j = (short) ((i + 1) % 2); j < 8; j += 2) {
				short temp[] = new short[colorCount + 1];
				for (short q = 0; q < temp.length; ++q) {
					temp[q] = 0;
				}
				if (i > 0) {
					if (board[i - 1][j].consumed) {
						temp[board[i - 1][j].color] += 5;
					} else {
						++temp[board[i - 1][j].color];
					}
				}
				if (j > 0) {
					if (board[i][j - 1].consumed) {
						temp[board[i][j - 1].color] += 5;
					} else {
						++temp[board[i][j - 1].color];
					}
				}
				if (i < 7) {
					if (board[i + 1][j].consumed) {
						temp[board[i + 1][j].color] += 5;
					} else {
						++temp[board[i + 1][j].color];
					}
				}
				if (j < 7) {
					if (board[i][j + 1].consumed) {
						temp[board[i][j + 1].color] += 5;
					} else {
						++temp[board[i][j + 1].color];
					}
				}
				short color;
				do {
					color = randomColor();
				} while (temp[color] > 1);
				board[i][j] = new Tile(color, randomBonus());
				if (i > 0 && board[i - 1][j].color == color) {
					board[i - 1][j].consumed = true;
				}
				if (i < 7 && board[i + 1][j].color == color) {
					board[i + 1][j].consumed = true;
				}
				if (j > 0 && board[i][j - 1].color == color) {
					board[i][j - 1].consumed = true;
				}
				if (j < 7 && board[i][j + 1].color == color) {
					board[i][j + 1].consumed = true;
				}
			}
		}
		// Here consumed served only to mark paired tiles, so it is cleared before the first
		// evaluation.
		for (short i = 0; i < 8; ++i) {
			for (short j = 0; j < 8; ++j) {
				board[i][j].consumed = false;
			}
		}
		evaluateBoard();
		phase = 0;
		running = true;
	}

	/**
	 * Resumes through the inherited loadGame.
	 */
	public final void continueGame() {
		running = true;
		loadGame();
	}

	/**
	 * Draws digits right to left from x = px, 10 pixels apart, using sprite 143 + digit; py is the
	 * minimum digit count, padding with zeros. Example: 305 with py 1 draws 5 at 158, 0 at 148 and
	 * 3 at 138, and 0 draws a single 0.
	 */
	private void drawScore(Graphics g, long number, int px, int py) {
		for (; number != 0L || py > 0; --py, number /= 10L, px -= 10) {
			switch ((int) (number % 10L)) {
				case 0:
					FrameClock.drawSprite(g, 143, px, 10, 24, clipRect, false);
					break;
				case 1:
					FrameClock.drawSprite(g, 144, px, 10, 24, clipRect, false);
					break;
				case 2:
					FrameClock.drawSprite(g, 145, px, 10, 24, clipRect, false);
					break;
				case 3:
					FrameClock.drawSprite(g, 146, px, 10, 24, clipRect, false);
					break;
				case 4:
					FrameClock.drawSprite(g, 147, px, 10, 24, clipRect, false);
					break;
				case 5:
					FrameClock.drawSprite(g, 148, px, 10, 24, clipRect, false);
					break;
				case 6:
					FrameClock.drawSprite(g, 149, px, 10, 24, clipRect, false);
					break;
				case 7:
					FrameClock.drawSprite(g, 150, px, 10, 24, clipRect, false);
					break;
				case 8:
					FrameClock.drawSprite(g, 151, px, 10, 24, clipRect, false);
					break;
				case 9:
					FrameClock.drawSprite(g, 152, px, 10, 24, clipRect, false);
					break;
			}
		}
	}
}
