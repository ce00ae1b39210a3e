/*
 * Runs a menu and page front end for a tile game on a MIDP canvas. The constructor starts a thread
 * whose loop repaints about every 10 ms. Each paint first moves the current page's cursor from the
 * key flags, then lets handleInput turn a soft-key or fire press into a gotoStage call, then draws
 * through drawStage. Key events only set and clear entries of keyFlags, and the code that acts on
 * a press clears its flag so that one press acts once. Each page's behaviour comes from the
 * stageTable row for the stage number: column 0 picks the page type, and later columns give text
 * ids and target stages. Settings, high scores and a game snapshot each live as record 1 of an RMS
 * store, written with DataOutputStream and read back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly all page state is static and shared. The instance is used for the Canvas callbacks, the
 * canvas size and the loadStep, startGame and continueGame hooks.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Indexed by the KEY_ constants. keyPressed sets an entry, and keyReleased or the code that
     * handles the press clears it. gotoStage clears every entry on each stage change.
     */
    public static boolean[] keyFlags = new boolean[7];
    /**
     * Indexes 0 to 6 cover the seven entries of keyFlags.
     */
    public static int KEY_UP = 0;
    public static int KEY_DOWN = 1;
    public static int KEY_LEFT = 2;
    public static int KEY_RIGHT = 3;
    public static int KEY_FIRE = 4;
    public static int KEY_SOFT_LEFT = 5;
    public static int KEY_SOFT_RIGHT = 6;

    // splash timing and reference to the singleton
    private static long splashDelay = 3000L;
    /**
     * Time the last logo image was loaded. Entering a type -2 stage resets it to 0, so the first
     * image loads on the next frame because the current time minus 0 far exceeds splashDelay.
     */
    private static long lastSwitchTime;
    /**
     * Set by the constructor. paint and gotoStage reach the canvas and its hooks through it.
     */
    public static GameCanvas instance;

    /**
     * Stays false until run has set the sizes and entered the first stage, so paint draws nothing
     * before that.
     */
    private boolean ready;
    /**
     * run sets 176 by 220 for the first layout. The type -2 page then replaces both with the real
     * canvas size.
     */
    public static int screenWidth;
    public static int screenHeight;

    // tracks how far the player has typed a fixed key sequence
    protected static short cheatIndex = 0;
    /**
     * Key codes of digit keys in press order. keyPressed advances cheatIndex on each matching
     * press and resets it to 0 on any other key. For example, '0', '0', '4' bring it to 3. After
     * all seven it stays at 7 until the next press, which resets it to 0 even if that press is
     * '0'.
     */
    protected static int[] cheatCode = new int[]{'0', '0', '4', '8', '6', '1', '3'};

    // current stage id and its page attributes
    private static int stage = 0;
    /**
     * Drawn behind pages of non-negative type. The loading and logo stages also keep the splash
     * and logo images here.
     */
    private static Image backgroundImage;

    // page attributes per stage: [type, titleTextId, leftKeyTextId, rightKeyTextId, -, softRightTarget, selectTarget, textId, menuTableIndex]
    private static short[][] stageTable = {
    
    {0, 9, 23, 7, -1, 7, -1, -1, 0}
    , {2, 4, -1, 9, -1, 0, -1, 26}
    , {2, 5, -1, 9, -1, 0, -1, 27}
    , {2, 11, 21, 22, -1, 0, 0, 28}
    , {-1, -1, -1, -1, -1, -1, -1, -1}
    , {-2, -1, -1, -1, -1, -1, -1, -1}
    , {0, 3, 23, 10, -1, 0, -1, -1, 2}
    , {2, 7, 21, 22, -1, 0, -1, 7}
    , {-3, -1, -1, -1, -1, -1, -1}
    , {-3, -1, -1, -1, -1, -1, -1}
    , {0, 14, 23, -1, -1, -1, -1, -1, -1}
    , {0, 33, 23, 24, -1, 0, 0, -1, 3}
    , {0, 13, 23, 24, -1, 11, 11, -1, 4}
    , {4, -1, -1, -1, 42, 0, 16, -1, -1, -1}
    , {7, 40, 9, -1, -1, -1, 0, -1, -1, -1}
    , {6, 41, 21, -1, -1, -1, 14, -1, -1}
    , {5, 1, 25, 9, -1, 0, 8, -1, -1}
    , {5, 45, 25, -1, -1, -1, 8, -1, -1}
    , {2, 54, 21, 9, -1, 0, 8, 57}
    , {2, 54, 58, 9, -1, 0, 13, 55}
    , {2, 54, 21, 22, -1, 0, 16, 56}
	, {2, 54, 9, 58, -1, 13, 0, 59}
    , {8, 36, 23, 9, -1, 0, 16, -1, -1, -1}
    };

    // menu tables as pairs of label id and target stage, filled in run()
    private static int[][] menuTables = new int[0][];

    // visible page state: visible rows, total rows, columns, cursor row and column, scroll offset
    private static int visibleRows = 0;
    private static int rowCount = 0;
    private static int columnCount = 0;
    /**
     * Also serves as the loading-step counter on type -1 pages and as the logo image number on
     * type -2 pages.
     */
    private static int selectedRow = 0;
    /**
     * Grid column on the name-entry page. On the score page it is the score table index 0 to 5,
     * which drawStage also reads to choose the header texts.
     */
    private static int selectedColumn = 0;
    /**
     * Index of the first visible row. On type 7 pages it ranges from 0 to 10 - visibleRows.
     */
    private static int scrollOffset = 0;

    // label/target pairs of the current menu and the y of its first row
    private static int[] currentList;
    /**
     * Y of the first list row, recomputed by gotoStage so the rows sit centred between the bars.
     */
    private static int listY = 0;

    // text ids of the title and the soft-key labels, or -1 when one is unused
    private static int titleTextId = 0;
    private static int leftKeyTextId = 0;
    private static int rightKeyTextId = 0;

    // wrapped text of the current page, its scroll offset and the row height
    private static short[] frames;
    /**
     * Raw text bytes of a type 5 page. frames holds the wrapped form that the Banner drawers use.
     */
    private static byte[] frameBytes;
    /**
     * Scroll position of the wrapped text. The Banner drawing call returns it each frame and
     * receives it back on the next frame.
     */
    public static int frameOffset;
    /**
     * Height of the title bar, the soft-key bar and each menu cell. Most layout offsets below are
     * multiples of it.
     */
    public static int rowHeight = 20;
    /**
     * Number of loadStep calls made by the loading page, set through setMaxSteps. Loading steps 0
     * and 1 come first, so the progress bar divides by maxSteps + 2.
     */
    private static int maxSteps = 0;

    // tiles shown on the level intro page
    private static Tile[] tiles;
    // highest unlocked level and the chosen level
    public static int maxLevel = 0;
    /**
     * Row of levelTable for the current level. Column 0 of that row gives the tile count of the
     * intro animation, column 2 selects stage 17 and its texts when non-zero, and column 4 is the
     * number shown after text 37. Leaving stage 12 or 18 sets it to -42, and gotoStage compares
     * TileBoard.level with -42 before the high-score check.
     */
    public static int levelIndex = 0;
    // values handed on between stages
    protected static short pendingLevel;
    /**
     * Stage 11 stores -1 for row 0 and 100 for row 1. Through TileBoard.pendingValue, -1 selects
     * score tables 0 to 2 and any other value selects tables 3 to 5.
     */
    protected static int pendingValue;

    // per-level setup
    protected static final int[][] levelTable = new int[][]{
			{3, -1, 0, 120, 1000, 2},
			{3, 5, 0, 180, 2000, 2},
			{3, 5, 0, 180, 3000, 3},
			{3, 5, 0, 180, 4000, 3},
			{3, 5, 0, 180, 5000, 3},
			{3, 3, 0, 180, 6000, 4},
			{3, 8, 0, 240, 7000, 4},
			{3, 5, 0, 240, 8000, 4},
			{4, -1, 0, 180, 500, 5},
			{4, 5, 0, 240, 1000, 5},
			{4, 5, 0, 280, 1500, 6},
			{4, 4, 0, 280, 2000, 6},
			{4, 4, 0, 300, 2500, 7},
			{4, 4, 0, 300, 3000, 7},
			{4, 3, 0, 340, 3500, 8},
			{4, 3, 0, 340, 4000, 8},
			{5, -1, 0, 310, 1000, 9},
			{5, 7, 0, 240, 2000, 10},
			{5, 7, 0, 260, 3000, 10},
			{5, 6, 0, 280, 4000, 11},
			{5, 6, 0, 280, 5000, 12},
			{5, 5, 0, 280, 6000, 13},
			{5, 4, 0, 290, 7000, 14},
			{6, 5, 0, 310, 6000, 15},
			{6, -1, 0, 360, 6000, 15}
    };

    private static boolean paused = false;
    /**
     * Full-screen rectangle built in run from the first screen size.
     */
    protected static int[] clipRect;

    // name entered on the high-score page
    private static byte[] selectionBuffer = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * The splash image is drawn once and then released. This flag keeps later frames from drawing
     * the nulled image.
     */
    private static boolean splashShown = false;

    // six score tables with ten entries each
    private static ScoreRecord[][] scoreTables = new ScoreRecord[6][10];
    /**
     * Number of characters typed into selectionBuffer, from 0 to 8.
     */
    private static int selectionCount = 0;

    // time of the last clock tick, tile animation state and x of the sliding tile
    private static long lastFrameTime = 0L;
    private static int animState = 1;	// 2 = last tile slides in, 3 = tiles are shown
    /**
     * screenWidth is still 0 during static initialisation, so this starts at 18. Stage 16 sets the
     * real start position before the value is used.
     */
    private static int animX = screenWidth + 18;

    /**
     * Lays out rowCount by columnCount cells. The column pitch is width / columnCount and the row
     * pitch is height / rowCount. For a width of 158 and 6 columns, each cell is 22 px wide on a
     * 26 px pitch. Grid indexes run row * 6 + column, and only indexes 0 to 25 are drawn, each
     * showing that character of text 48. The bottom-right cell is then drawn again with the last
     * character of text 48.
     */
    private static void drawGrid(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        // Despite its name this is the cell width: the pitch minus 4 px, which leaves a gap
        // between neighbouring cells.
        int columns = width / columnCount - 4;
        int rows = height / rowCount;
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                // Row 4 holds indexes 24 and 25. Its columns 2 to 4 (indexes 26 to 28) stay empty,
                // and column 5 is the delete cell drawn after the loops.
                if (r * 6 + c < 26) {

                    drawCell(g, x + (columns + 4) * c, y + rows * r, r == selectedRow && c == selectedColumn, columns,
                            Banner.getText(48, Banner.language), r * 6 + c);
                }
            }
        }
        // final end cell of the grid
        drawCell(g, x + (columns + 4) * (columnCount - 1), y + rows * (rowCount - 1), rowCount - 1 == selectedRow
                && columnCount - 1 == selectedColumn, columns, Banner.getText(48, Banner.language),
				Banner.getText(48, Banner.language).length - 1);
    }

    /**
     * Fills and outlines one rowHeight-high cell in the selected or normal colours. It then
     * centres the single character bytes[index], passed as the range index to index + 1.
     */
    private static void drawCell(Graphics g, int x, int y, boolean selected, int width, byte[] bytes, int index) {
        // Clipping to the cell cuts off any glyph wider than the cell.
        g.setClip(x, y, width, rowHeight);
        g.setColor(selected ? 15054348 : 3569272);
        g.fillRect(x, y, width, rowHeight);
        g.setColor(selected ? 16315019 : 4100027);
        // Width - 1 and height - 1 keep the outline inside the filled area, because drawRect
        // covers one pixel more than its size.
        g.drawRect(x, y, width - 1, rowHeight - 1);
        Banner.drawTextRange(g, bytes, index, index + 1, x + width / 2, y + rowHeight / 2, 5);
    }

    /**
     * Called once per loading frame with step numbers 0 up to maxSteps - 1.
     */
    public void loadStep(int step) {

    }

    /**
     * Called by gotoStage on entering stage 8, with the chosen levelIndex.
     */
    public void startGame(int level) {

    }

    /**
     * Called by gotoStage on entering stage 9, the other type -3 stage.
     */
    public void continueGame() {

    }

    /**
     * Gives all 60 score slots a ScoreRecord with a blank name and a score of 0, then sets
     * instance and full-screen mode and starts the repaint thread. paint waits for run to set
     * ready.
     */
    public GameCanvas() {
        // initialize the stored high-score slots before the game loop starts
        byte[] name = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 10; j++) {
                scoreTables[i][j] = new ScoreRecord(this, name, 0L);
            }
        }
        // Must be set before the thread starts, since paint and gotoStage call the canvas through
        // it.
        instance = this;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Each frame applies the stage type's cursor input, then calls handleInput, then draws the
     * page. Breaking out of the labelled block skips handleInput but still draws.
     */
    protected void paint(Graphics g) {
        try {
            if (!ready) {
                return;
            }
            // stage type -3 is drawn by drawScene
            if (stageTable[stage][0] == -3) {
                drawScene(g);
                return;
            }
            input: {
            // stage type -1: loading screen, each frame runs one loading step, then the options or language page opens
            if (stageTable[stage][0] == -1) {

                // One step runs per frame, so the progress bar is redrawn between steps.
                switch (selectedRow) {
                    case 0: {
                        Banner.loadFont("f");
                        selectedRow++;
                        break;
                    }
                    case 1: {
                        Banner.loadText("t");
                        selectedRow++;
                        break;
                    }
                    default: {
                        // Steps 0 and 1 load the font and text. Steps 2..maxSteps+1 each call
                        // loadStep once. Past that, saved options open the sound page (stage 3),
                        // otherwise default scores are filled in and the language page (stage 10)
                        // opens.
                        if (selectedRow > maxSteps + 1) {
                            if (recordExists("qmoney.save.opt")) {
                                loadOptions();
                                gotoStage(3);
                            } else {
                                // Every default entry gets this name and a score of 10 * (10 - j).
                                // Entry 0 gets 100 and entry 9 gets 10.
                                byte[] name = new byte[]{26, 25, 21, 10, 35, 14, -1, -1};
                                for (int i = 0; i < 6; i++) {
                                    for (int j = 0; j < 10; j++) {
                                        // Writes into each record's existing name array instead of
                                        // replacing the array.
                                        System.arraycopy(name, 0, scoreTables[i][j].name, 0, name.length);
                                        scoreTables[i][j].score = 10 * (10 - j);
                                    }
                                }
                                gotoStage(10);
                            }
                        } else {
                            // selectedRow 2 becomes step 0, so steps run from 0 to maxSteps - 1.
                            instance.loadStep(selectedRow - 2);
                            selectedRow++;
                        }
                        break;
                    }
                }
                break input;
            } // type -2: shows /l0.png, /l1.png, ... one every splashDelay ms; a missing image moves on to stage 4
            else if (stageTable[stage][0] == -2) {
                try {
                    // Reads the real canvas size here, replacing the 176 by 220 set in run.
                    screenWidth = GameCanvas.instance.getWidth();
                    screenHeight = GameCanvas.instance.getHeight();
                    long currentSwitchTime;
                    // The first frame loads /l0.png at once because lastSwitchTime is 0. Each
                    // later image waits until more than splashDelay (3000 ms) has passed.
                    if ((currentSwitchTime = System.currentTimeMillis()) - lastSwitchTime > splashDelay) {
                        // Image.createImage throws for a missing resource, which ends the sequence
                        // through the catch below.
                        backgroundImage = Image.createImage("/l" + selectedRow + ".png");
                        selectedRow++;
                        lastSwitchTime = currentSwitchTime;
                    }
                    // Skipping handleInput means no key can leave the logo sequence early.
                    break input;
                } // no more images: go on to the loading screen
                catch (Exception e) {
                    // Stage 4 is the type -1 loading page. gotoStage has cleared the key flags, so
                    // the handleInput call that follows does nothing.
                    gotoStage(4);
                }

            } // type 0: vertical menu navigation
            else if (stageTable[stage][0] == 0) {
                // Up and down move the cursor and keep it inside the visible window, wrapping at
                // both ends. Example: rowCount 7, visibleRows 5, scrollOffset 0. Down at row 4
                // fails 4 < 4 and scrolls to offset 1 with the cursor on row 5. Up at row 0 wraps
                // to row 6 with scrollOffset max(7 - 5, 0) = 2.
                if (keyFlags[KEY_UP]) {
                    keyFlags[KEY_UP] = false;
                    // At the top visible row, the list scrolls up if it can. Otherwise the cursor
                    // wraps to the last row with the list scrolled to its end.
                    if (selectedRow <= scrollOffset) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            selectedRow--;
                        } else {
                            selectedRow = rowCount - 1;
                            scrollOffset = Math.max(rowCount - visibleRows, 0);
                        }
                    } else {
                        selectedRow--;
                    }
                } else if (keyFlags[KEY_DOWN]) {
                    keyFlags[KEY_DOWN] = false;
                    // The cursor is above the last visible row, so it just moves down. If it is
                    // already on the last list row, which happens when all rows fit, it wraps to
                    // 0.
                    if (selectedRow < visibleRows + scrollOffset - 1) {
                        if (selectedRow < rowCount - 1) {
                            selectedRow++;
                        } else {
                            selectedRow = 0;
                        }
                    } else if (scrollOffset < rowCount - visibleRows) {
                        scrollOffset++;
                        selectedRow++;
                    } else {
                        selectedRow = 0;
                        scrollOffset = 0;
                    }
                }
            } // type 8: level chooser using the same vertical navigation
            else if (stageTable[stage][0] == 8) {
                if (keyFlags[KEY_UP]) {
                    keyFlags[KEY_UP] = false;
                    if (selectedRow <= scrollOffset) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                            selectedRow--;
                        } else {
                            selectedRow = rowCount - 1;
                            scrollOffset = Math.max(rowCount - visibleRows, 0);
                        }
                    } else {
                        selectedRow--;
                    }
                } else if (keyFlags[KEY_DOWN]) {
                    keyFlags[KEY_DOWN] = false;
                    if (selectedRow < visibleRows + scrollOffset - 1) {
                        if (selectedRow < rowCount - 1) {
                            selectedRow++;
                        } else {
                            selectedRow = 0;
                        }
                    } else if (scrollOffset < rowCount - visibleRows) {
                        scrollOffset++;
                        selectedRow++;
                    } else {
                        selectedRow = 0;
                        scrollOffset = 0;
                    }
                }
            } // type 7: score table navigated as columns and paged rows
            else if (stageTable[stage][0] == 7) {
                // Left and right cycle through the six score tables and reset the scroll. Up and
                // down scroll the ten entries with wrap. With visibleRows 7, scrollOffset runs 0
                // to 3: Up at 0 gives 3, and Down at 3 gives 0.
                if (keyFlags[KEY_RIGHT]) {
                    scrollOffset = 0;
                    selectedColumn++;
                    // Subtracting 6 turns 6 back into 0. Adding 6 below turns -1 into 5.
                    if (selectedColumn > 5) {
                        selectedColumn -= 6;
                    }
                    keyFlags[KEY_RIGHT] = false;
                } else if (keyFlags[KEY_LEFT]) {
                    scrollOffset = 0;
                    selectedColumn--;
                    if (selectedColumn < 0) {
                        selectedColumn += 6;
                    }
                    keyFlags[KEY_LEFT] = false;
                } else if (keyFlags[KEY_UP]) {
                    scrollOffset--;
                    if (scrollOffset < 0) {
                        scrollOffset = 10 - visibleRows;
                    }
                    keyFlags[KEY_UP] = false;
                } else if (keyFlags[KEY_DOWN]) {
                    scrollOffset++;
                    if (scrollOffset > 10 - visibleRows) {
                        scrollOffset = 0;
                    }
                    keyFlags[KEY_DOWN] = false;
                }
            } // type 4: level chooser
            else if (stageTable[stage][0] == 4) {
                // Down lowers and Up raises levelIndex within 0 to maxLevel. A flag is cleared
                // only when the index moves, so a press at a bound stays set until the key is
                // released.
                if (keyFlags[KEY_DOWN]) {
                    if (levelIndex > 0) {
                        levelIndex--;
                        keyFlags[KEY_DOWN] = false;
                    }
                }
                if (keyFlags[KEY_UP]) {
                    if (levelIndex < maxLevel) {
                        levelIndex++;
                        keyFlags[KEY_UP] = false;
                    }
                }
            } // type 6: name entry grid, fire adds the selected character and the last cell deletes one
            else if (stageTable[stage][0] == 6) {
                // Fire on the bottom-right cell deletes a character by lowering selectionCount.
                // The byte below it stays in the buffer, but drawing uses only the first
                // selectionCount bytes, and gotoStage(14) blanks every slot from selectionCount
                // on.
                if (keyFlags[KEY_FIRE]) {
                    keyFlags[KEY_FIRE] = false;
                    if (selectedRow == rowCount - 1 && selectedColumn == columnCount - 1) {
                        if (selectionCount > 0) {
                            if (selectionCount < selectionBuffer.length) {
                                selectionBuffer[selectionCount] = -1;
                            }
                            selectionCount--;
                        }
                    } else {

                        // Input stops at 8 characters, and further presses are ignored.
                        if (selectionCount < selectionBuffer.length) {
                            // Uses the same index as drawGrid. For example, row 2, column 3 takes
                            // character 15 of text 48.
                            selectionBuffer[selectionCount] = Banner.getText(48, Banner.language)[selectedRow * 6 + selectedColumn];
                            selectionCount++;
                        }
                    }
                    // Skipping handleInput makes fire type a character here instead of leaving the
                    // page. The soft keys still leave.
                    break input;
                } else if (selectedRow == rowCount - 1 && selectedColumn == columnCount - 1 && keyFlags[KEY_LEFT]) {
                    keyFlags[KEY_LEFT] = false;
                    selectedColumn = 26 - selectedRow * 6 - 1;
                } else {
                    if (keyFlags[KEY_LEFT]) {
                        keyFlags[KEY_LEFT] = false;
                        selectedColumn--;
                        if (selectedColumn < 0) {
                            selectedColumn = columnCount - 1;
                        }
                    }
                    if (keyFlags[KEY_RIGHT]) {
                        keyFlags[KEY_RIGHT] = false;
                        selectedColumn++;
                        if (selectedColumn >= columnCount) {
                            selectedColumn = 0;
                        }
                    }
                    if (keyFlags[KEY_UP]) {
                        keyFlags[KEY_UP] = false;
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = rowCount - 1;
                        }
                    }
                    if (keyFlags[KEY_DOWN]) {
                        keyFlags[KEY_DOWN] = false;
                        selectedRow++;
                        if (selectedRow >= rowCount) {
                            selectedRow = 0;
                        }
                    }
                    // Landing on an empty cell snaps the cursor to the delete cell. For example,
                    // Down from row 3, column 3 reaches index 27, and Right from row 4, column 1
                    // reaches index 26.
                    if (selectedRow * 6 + selectedColumn >= 26) {
                        selectedRow = rowCount - 1;
                        selectedColumn = columnCount - 1;
                    }
                }

            }
            handleInput();
            }
            // Drawing after the input step lets the frame show the state the keys just produced.
            drawStage(g);
        } catch (Exception pE) {
            // A failing frame is printed and dropped. The run loop paints again about 10 ms later.
            pE.printStackTrace();
        }
    }

    /**
     * Chooses the menu tables from an app property, sets a starting screen size, enters stage 5
     * (logos), sets ready, then loops forever. serviceRepaints blocks until the pending paint has
     * run, so frames do not pile up.
     */
    public void run() {
        boolean moreGamesOn;
        String moreGames = Mid.ins.getAppProperty("MoreGamesOn");
        if (moreGames == null) {
            moreGamesOn = false;
        } else {
            // Only the exact string "true" turns the extra menu entry on.
            moreGamesOn = moreGames.equals("true");
        }
        if (moreGamesOn) {
            // Each row holds label id and target stage pairs. Row 1 is row 0 with an extra first
            // pair (8, 9) and is used on the main menu when a saved game exists. The pair (6, 23)
            // leads to stage 23. Row 2's targets of -1 are not followed, because handleInput
            // treats stage 6 by row.
            menuTables = new int[][]{
                {36, 13, 2, 11, 40, 14, 3, 6, 6, 23, 5, 2, 4, 1, 7, 7},
                {8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 6, 23, 5, 2, 4, 1, 7, 7},
                {-2, -1, -3, -1, 14, -1},
                {34, 12, 35, 12},
				{18, 8, 19, 8, 20, 8}
            };
        } else {
            // The same rows, but without the pair that leads to stage 23.
            menuTables = new int[][]{
                {36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7},
                {8, 9, 36, 13, 2, 11, 40, 14, 3, 6, 5, 2, 4, 1, 7, 7},
                {-2, -1, -3, -1, 14, -1},
                {34, 12, 35, 12},
				{18, 8, 19, 8, 20, 8}
            };
        }

        // short pause before the first stage
        try {
            Thread.sleep(100);
        } catch (Exception pE) {
        }
        // These sizes lay out the first stage. The type -2 page later replaces them with getWidth
        // and getHeight.
        screenWidth = 176;
        screenHeight = 220;
		
        clipRect = new int[]{0, 0, screenWidth, screenHeight};
        // first stage: logo images
        gotoStage(5);

        // Set only after gotoStage, so paint never sees a stage that is half set up.
        ready = true;

        while (true) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10);
            } catch (Exception pE) {
            }
        }
    }

    /**
     * Accepts the digit key codes 50, 52, 54, 56 and 53, or small codes 1 to 7 of either sign
     * through Math.abs. It clears the same flags that keyPressed sets.
     */
    protected void keyReleased(int key) {
        if (key == 54 || Math.abs(key) == 4) {
            keyFlags[KEY_RIGHT] = false;
        } else if (key == 52 || Math.abs(key) == 3) {
            keyFlags[KEY_LEFT] = false;
        } else if (key == 50 || Math.abs(key) == 1) {
            keyFlags[KEY_UP] = false;
        } else if (key == 56 || Math.abs(key) == 2) {
            keyFlags[KEY_DOWN] = false;
        } else if (key == 53 || Math.abs(key) == 5) {
            keyFlags[KEY_FIRE] = false;
        } else if (Math.abs(key) == 6) {
            keyFlags[KEY_SOFT_LEFT] = false;
        } else if (Math.abs(key) == 7) {
            keyFlags[KEY_SOFT_RIGHT] = false;
        }
    }

    /**
     * Tracks the cheat sequence on every key. It then maps the same codes as keyReleased to flags,
     * and ignores digits 1, 3, 7, 9, 0 and '#'.
     */
    protected void keyPressed(int key) {
        if (cheatIndex < cheatCode.length && key == cheatCode[cheatIndex]) {
            cheatIndex++;
        } else {
            cheatIndex = 0;
        }

        if (key == 54 || Math.abs(key) == 4) {
            keyFlags[KEY_RIGHT] = true;
        } else if (key == 52 || Math.abs(key) == 3) {
            keyFlags[KEY_LEFT] = true;
        } else if (key == 50 || Math.abs(key) == 1) {
            keyFlags[KEY_UP] = true;
        } else if (key == 56 || Math.abs(key) == 2) {
            keyFlags[KEY_DOWN] = true;
        } else if (key == 57 || key == 51 || key == 49 || key == 48 || key == 35 || key == 55) {
            // the remaining number keys are ignored
        } else if (key == 53 || Math.abs(key) == 5) {
            keyFlags[KEY_FIRE] = true;
        } else if (Math.abs(key) == 6) {
            keyFlags[KEY_SOFT_LEFT] = true;
        } else if (Math.abs(key) == 7) {
            keyFlags[KEY_SOFT_RIGHT] = true;
        }
    }

    // move to the target stage, load or replace its menu data, grid, icons and stage-specific state.
    public static void gotoStage(int mode) {
        // Clearing every flag stops the press that caused the switch from acting again on the new
        // page.
        for (int i = 0; i < keyFlags.length; i++) {
            keyFlags[i] = false;
        }
        // Stage 23 only opens the site and quits. If that throws, the current stage stays.
        if (mode == 23) {
            try {
                String em = Mid.ins.getAppProperty("SiteURL");
                if (em == null) {
                    em = "http://wap.mobile-games.example";
                }
                // Opens the site from the app property, or a default if none is set, and ends the
                // MIDlet. The stage is left unchanged.
                Mid.ins.platformRequest(em);
                Mid.ins.destroyApp(true);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // stage 13 opens the level list of stage 22 instead
        if (mode == 13) {
            mode = 22;
        }
        // Entering stage 0 plays clip 0. Every other transition stops the clips.
        if (mode == 0) {
            SoundEffects.playClip(0);
        } else {
            SoundEffects.stopClips();
        }
        // The checks below read GameCanvas.stage, which still holds the stage being left. Stage 22
        // lists levels 0 to maxLevel, so the selected row is the level index.
        if (GameCanvas.stage == 22) {
            levelIndex = selectedRow;
        }
        // Leaving the options or language page stores the settings.
        if (GameCanvas.stage == 6 || GameCanvas.stage == 10) {
            saveOptions();
        }
        // Rows other than 0 and 1 leave pendingValue unchanged.
        if (GameCanvas.stage == 11) {
            switch (selectedRow) {
                case 0: {
                    pendingValue = -1;
                    break;
                }
                case 1: {
                    pendingValue = 100;
                    break;
                }
            }
        }
        // Leaving stage 12 stores the chosen row and puts -42 into levelIndex.
        if (GameCanvas.stage == 12) {
            pendingLevel = (short) selectedRow;
            levelIndex = -42;
        }
        // Going from the level intro (16) to the game (8) shows stage 17 first when the level's
        // column 2 is non-zero.
        if (GameCanvas.stage == 16 && levelTable[levelIndex][2] != 0 && mode == 8) {
            mode = 17;
        }
        // Score table index = minGroupSize - 3, plus 3 when pendingValue is not -1. For example,
        // minGroupSize 4 with pendingValue 100 gives 4. If the score beats that table's lowest
        // entry (index 9), name entry (15) opens instead of stage 18.
        if (mode == 18 && TileBoard.level == -42) {
            int sizeIndex = TileBoard.minGroupSize - 3;
            int kindOffset = TileBoard.pendingValue == -1 ? 0 : 3;
            if (TileBoard.score > scoreTables[sizeIndex + kindOffset][9].score) {
                mode = 15;
                SoundEffects.playClip(2);
            }
        }
        // Starting a new game from stage 18 carries the table index, the -42 marker and
        // TileBoard's pendingValue into the next game.
        if (GameCanvas.stage == 18 && mode == 8) {
            pendingLevel = (short) (TileBoard.minGroupSize - 3);
            levelIndex = -42;
            pendingValue = TileBoard.pendingValue;

        }
        // From name entry, the new score is inserted into its table. From anywhere else, the score
        // page opens on table 0.
        if (mode == 14) {
            if (GameCanvas.stage == 15) {
                // Pads the unused slots with -1 so the saved 8-byte name has no leftover
                // characters.
                for (int j = selectionCount; j < 8; j++) {
                    selectionBuffer[j] = -1;
                }
                int tableIndex = TileBoard.minGroupSize - 3 + (TileBoard.pendingValue == -1 ? 0 : 3);
                selectedColumn = tableIndex;
                // Shifts each lower-scoring entry down one place, starting at entry 8, so entry 9
                // falls off the table. With scores 100, 90, ... 10 and a new score of 75, the loop
                // stops at k = 2 (80 is not below 75), and the score lands at index 3. Equal
                // scores stay above the new one because the comparison is strict.
                int k = scoreTables[tableIndex].length - 2;
                while (k >= 0 && (scoreTables[tableIndex][k].score < TileBoard.score)) {
                    System.arraycopy(scoreTables[tableIndex][k].name, 0, scoreTables[tableIndex][k + 1].name, 0,
                            scoreTables[tableIndex][k].name.length);
                    scoreTables[tableIndex][k + 1].score = scoreTables[tableIndex][k].score;
                    k--;
                }
                // The entry takes the buffer array itself. Entering the name page allocates a new
                // buffer, so later typing cannot change a stored name.
                scoreTables[tableIndex][k + 1].name = selectionBuffer;
                scoreTables[tableIndex][k + 1].score = TileBoard.score;
                // The table is saved right away, together with the settings.
                saveOptions();
            } else {
                selectedColumn = 0;
            }

        }
        // A target of -1 keeps the current page. The side effects above have already run and the
        // key flags are cleared.
        if (mode == -1) {
            return;
        }
        // Stages 18 to 21 play clip 4 on entry.
        if (mode >= 18 && mode <= 21) {
            SoundEffects.playClip(4);
        }
        if (GameCanvas.stage == 4 || GameCanvas.stage == 13) {
            backgroundImage = null;
        }
        // next holds the target after the redirects. stage is assigned only at the end, so
        // GameCanvas.stage still names the old page until then.
        int next = mode;
        // Columns 1 to 3 are the title and soft-key text ids. A value of -1 hides that element.
        int type = stageTable[mode][0];
        titleTextId = stageTable[mode][1];
        leftKeyTextId = stageTable[mode][2];
        rightKeyTextId = stageTable[mode][3];
        switch (type) {
            // Resets the step counter and loads the splash image. Clearing splashShown makes
            // drawStage show the splash once.
            case -1: {
                selectedRow = 0;
                try {
                    backgroundImage = null;
                    backgroundImage = Image.createImage("/splash.png");
                    splashShown = false;
                } catch (Exception pE) {
                    pE.printStackTrace();
                }
                break;
            }
            // selectedRow becomes the logo image number. With lastSwitchTime at 0, /l0.png loads
            // on the first frame.
            case -2: {
                selectedRow = 0;
                lastSwitchTime = 0L;
                break;
            }
            case -3: {
                // Stage 8 starts a new game at levelIndex. The other type -3 stage continues the
                // current game.
                if (mode == 8) {
                    instance.startGame(levelIndex);
                } else {
                    instance.continueGame();
                }
                break;
            }
            case 0: {
                // listY first serves as the top margin when counting how many rows fit. It is then
                // recomputed to centre the list.
                listY = rowHeight;
                selectedRow = 0;
                scrollOffset = 0;
                // When column 8 is -1, a language list is built with two slots per language, both
                // set to -10 - i / 2. Language 0 gets -10 and language 1 gets -11.
                if (stageTable[mode][8] == -1) {
                    currentList = new int[Banner.languageCount() << 1];
                    for (int i = 0; i < currentList.length; i++) {
                        currentList[i] = (-10 - i / 2);
                    }
                } else {
                    currentList = menuTables[stageTable[mode][8]];
                    // On the main menu, a saved game switches to the next table row, which has the
                    // extra first pair.
                    if (recordExists("qmoney.save") && mode == 0) {
                        currentList = menuTables[stageTable[mode][8] + 1];
                    }
                }
                rowCount = currentList.length / 2;
                // Fits cells with a pitch of rowHeight + 3 between the top margin and the soft-key
                // bar. With a height of 220 and rowHeight 20: (220 - 20 - 20) / 23 = 7 rows, and
                // listY = 110 - 7 * 23 / 2 = 30.
                visibleRows = Math.min(rowCount, (screenHeight - rowHeight - listY) / (rowHeight + 3));
                listY = screenHeight / 2 - visibleRows * (rowHeight + 3) / 2;
                break;
            }
            case 2: {
                // Wraps the text id from column 7 to the screen width.
                frames = Banner.wrapText(stageTable[mode][7], screenWidth);
                break;
            }
            case 4: {
                // The level chooser opens on the highest unlocked level.
                levelIndex = maxLevel;
                break;
            }
            case 5: {
                // The level intro text is text 37 followed by the level's column 4 value, then
                // text 38. It shows column 0 tiles, all of one random colour, and animState 2
                // starts the slide-in.
                if (mode == 16) {
                    byte[] bytes = Banner.join(Banner.join(Banner.getText(37, Banner.language), Banner.toBytes("" + levelTable[levelIndex][4]), (byte) -1), Banner.join(Banner.getText(38, Banner.language), Banner
                            .toBytes(""), (byte) -1), (byte) -2);
                    frameBytes = bytes;
                    frames = Banner.wrapBytes(bytes, 0, frameBytes.length, screenWidth);
                    tiles = new Tile[levelTable[levelIndex][0]];
                    short tileKind = TileBoard.randomColor();
                    for (int i = 0; i < levelTable[levelIndex][0]; i++) {
                        tiles[i] = new Tile(tileKind, (short) 0);
                    }
                    animState = 2;
                    animX = screenWidth + 18;
                } else {
                    // For a bonus level, the page shows text 49 + bonus - 1 and one tile carrying
                    // that bonus. A tile whose bonus is 0 is shown flipped.
                    frameBytes = Banner.getText(49 + levelTable[levelIndex][2] - 1, Banner.language);
                    frames = Banner.wrapBytes(frameBytes, 0, frameBytes.length, screenWidth);
                    tiles = new Tile[1];
                    tiles[0] = new Tile(TileBoard.randomColor(), (short) levelTable[levelIndex][2]);
                    if (tiles[0].bonus == 0) {
                        tiles[0].flipped = true;
                    }
                }
                break;
            }
            case 6: {
                selectedRow = 0;
                selectedColumn = 0;

                // With a height of 220 and rowHeight 20, this is 110 - 80 + 6 = 36, the y of the
                // name box above the grid.
                listY = screenHeight / 2 - (rowHeight << 2) + 6;
                // A 5 by 6 grid holds the 26 characters and the delete cell. The buffer is fresh
                // on each entry.
                rowCount = 5;
                columnCount = 6;
                selectionBuffer = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1};
                selectionCount = 0;
                break;
            }
            case 7: {
                // Fits the ten entries with a line pitch of lineHeight + 2 below the two-row
                // header. listY is then centred a little below the screen middle.
                listY = 2 * rowHeight;
                scrollOffset = 0;
                rowCount = 10;
                visibleRows = Math.min(10, (screenHeight - rowHeight - listY) / (Banner.lineHeight() + 2));
                listY = (screenHeight / 2 + 2 + rowHeight) - visibleRows * (Banner.lineHeight() + 2) / 2;
                break;
            }
            case 8: {
                listY = rowHeight;
                // Preselects the highest level and scrolls so that it is the last visible row. For
                // example, maxLevel 9 with 7 visible rows gives scrollOffset 3.
                selectedRow = maxLevel;
                scrollOffset = 0;
                rowCount = maxLevel + 1;
                visibleRows = Math.min(rowCount, (screenHeight - rowHeight - listY) / (rowHeight + 3));
                listY = screenHeight / 2 - visibleRows * (rowHeight + 3) / 2;
                scrollOffset = rowCount - visibleRows;
                break;
            }
        }
        // Assigned last, so the checks above could still see the page being left.
        GameCanvas.stage = next;
    }

    // draw the active page or refresh the stage-specific game scene.
    private static void drawStage(Graphics graphics) {
        // Pages of non-negative type draw the background image over a fill. Other pages get a
        // plain fill, except stage 4, which is not cleared, so the splash drawn once stays under
        // the progress bar.
        if (backgroundImage != null && stageTable[stage][0] >= 0) {
            graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            graphics.setColor(10277598);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else if (stage != 4) {
            graphics.setClip(0, 0, screenWidth << 1, screenHeight << 1);
            graphics.setColor(926782);
            graphics.fillRect(0, 0, screenWidth << 1, screenHeight << 1);
        }
        if (stage == 14) {
            graphics.setClip(0, 0, screenWidth, rowHeight << 1);
            graphics.setColor(2577750);
            graphics.fillRect(0, 0, screenWidth, rowHeight << 1);
            graphics.setColor(2577750);
            graphics.drawRect(0, 0, screenWidth - 1, (rowHeight << 1) - 1);
            if (selectedColumn / 3 > 0) {
                Banner.drawTextId(graphics, 35, screenWidth / 2, 0, 1);
            } else {
                Banner.drawTextId(graphics, 34, screenWidth / 2, 0, 1);
            }

            switch (selectedColumn % 3) {
                case 0: {
                    Banner.drawTextId( graphics, 18, screenWidth / 2, rowHeight, 1);
                    break;
                }
                case 1: {
                    Banner.drawTextId( graphics, 19, screenWidth / 2, rowHeight, 1);
                    break;
                }
                case 2: {
                    Banner.drawTextId( graphics, 20, screenWidth / 2, rowHeight, 1);
                    break;
                }

            }
        } else if (titleTextId != -1) {
            graphics.setClip(0, 0, screenWidth, rowHeight);
            graphics.setColor(2577750);
            graphics.fillRect(0, 0, screenWidth, rowHeight);
            graphics.setColor(2577750);
            graphics.drawRect(0, 0, screenWidth - 1, rowHeight - 1);

            // The level intro title adds the level number levelIndex + 1 to its text.
            if (stage == 16) {
                Banner.drawText(graphics, Banner.join(Banner.getText(titleTextId, Banner.language), Banner.toBytes((levelIndex + 1) + ""), (byte) -1), screenWidth / 2, 0, 1);
            } else if (stage == 17) {
                // The bonus page title is text 43 + bonus - 1.
                Banner.drawTextId(graphics, 43 + levelTable[levelIndex][2] - 1, screenWidth / 2, 0, 1);
            } else {
                Banner.drawTextId(graphics, titleTextId, screenWidth / 2, 0, 1);
            }
        }
        // The soft-key bar is drawn whenever either label is used. The left label is anchored at x
        // 0 and the right label at screenWidth.
        if (leftKeyTextId != -1 || rightKeyTextId != -1) {
            graphics.setClip(0, screenHeight - rowHeight, screenWidth, screenHeight);
            graphics.setColor(2577750);
            graphics.fillRect(0, screenHeight - rowHeight, screenWidth, screenHeight);
            graphics.setColor(2577750);
            graphics.drawRect(0, screenHeight - rowHeight, screenWidth - 1, screenHeight - 1);
            if (leftKeyTextId != -1) {
                Banner.drawTextId(graphics, leftKeyTextId, 0, screenHeight, 8);
            }
            if (rightKeyTextId != -1) {
                Banner.drawTextId(graphics, rightKeyTextId, screenWidth, screenHeight, 10);
            }
        }
        switch (stageTable[stage][0]) {
            case -1: {
                // Draws the splash once, then releases it and asks for garbage collection to free
                // its memory.
                if (!splashShown) {
                    graphics.drawImage(backgroundImage, 0, 0, 20);
                    splashShown = true;
                    backgroundImage = null;
                    System.gc();
                }
                graphics.setColor(926782);
                // The bar width is screenWidth * selectedRow / (maxSteps + 2). With maxSteps 6 and
                // step 4: 176 * 4 / 8 = 88, half the width. The bar is full at step 8.
                graphics.fillRect(0, screenHeight - rowHeight / 2 + 6, screenWidth * selectedRow / (maxSteps + 2), 4);

                break;
            }
            case -2: {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 (HCENTER | VCENTER) centres the logo on a white page.
                graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);

                break;
            }
            case 0: {
                // Each visible cell takes its label from the even slot of the pair for row +
                // scrollOffset.
                for (int row = 0; row < visibleRows; row++) {
                    int cellX = screenWidth / 20;
                    int cellY = listY + row * (rowHeight + 3);
                    boolean selected = row + scrollOffset == selectedRow;
                    int cellWidth = screenWidth * 9 / 10;
                    int labelId = currentList[(row + scrollOffset) << 1];
                    graphics.setClip(cellX, cellY, cellWidth, rowHeight);
                    graphics.setColor(selected ? 15054348 : 3569272);
                    graphics.fillRect(cellX, cellY, cellWidth, rowHeight);
                    graphics.setColor(selected ? 16315019 : 4100027);
                    graphics.drawRect(cellX, cellY, cellWidth - 1, rowHeight - 1);
                    Banner.drawTextId(graphics, labelId, cellX + cellWidth / 2, cellY + rowHeight / 2, 5);
                }
                // The thumb sits within the track between the bars. Integer division comes first:
                // a track of 180 with 9 rows gives a step of 20, so scrollOffset 2 and 7 visible
                // rows place a 140 px thumb 40 px down.
                if (visibleRows < rowCount) {
                    int scrollbarArea = screenHeight - rowHeight - rowHeight;
                    graphics.setColor(3569272);
                    graphics.fillRect(screenWidth - 3, rowHeight, 3, scrollbarArea);
                    graphics.setColor(15054348);
                    graphics.fillRect(screenWidth - 3, rowHeight + scrollbarArea / rowCount * scrollOffset, 3,
                            scrollbarArea / rowCount * visibleRows);
                }
                break;
            }
            case 2: {
                // The returned offset becomes the next frame's starting scroll.
                frameOffset = Banner.drawWrapped(graphics, frames, frameOffset,
                        new int[]{0, rowHeight, screenWidth, screenHeight - rowHeight}, 5);
                break;
            }
            case 4: {
                break;
            }
            case 5: {

                long currentTime = System.currentTimeMillis();
                int tileRowY = screenHeight - rowHeight - 36;
                // advance the frame clock
                if (lastFrameTime + 90L < currentTime) {
                    FrameClock.frame = (++FrameClock.frame) % 1000;
                    lastFrameTime = currentTime;
                }
                // draw the text
                frameOffset = Banner.drawWrappedBytes(graphics, frameBytes, frames, frameOffset,
                        new int[]{0, rowHeight, screenWidth, screenHeight - rowHeight - 18}, 5);
                if (stage == 17) {

                    // show the target tile
                    tiles[0].drawHighlighted(graphics, screenWidth / 2, screenHeight - rowHeight - 18, true);
                } else {
                    // With n tiles, the first n - 1 sit at screenWidth / 2 - 18 * (i + 1) + 18 *
                    // (n / 2). The last one moves 3 px left each frame until it reaches
                    // screenWidth / 2 + 18 * (n / 2). For n = 3 on a 176 px screen, it stops at
                    // 106 after about 30 frames.
                    if (animState == 2) {
                        // slide the last tile in next to the others
                        for (int i = 0; i < levelTable[levelIndex][0] - 1; i++) {
                            tiles[levelTable[levelIndex][0] - 2 - i].drawHighlighted(graphics, screenWidth / 2 - 18 * (i + 1) +
                                    18 * (levelTable[levelIndex][0] / 2), tileRowY, true);
                        }
                        tiles[levelTable[levelIndex][0] - 1].drawHighlighted(graphics, animX, tileRowY, true);
                        animX -= 3;
                        if (animX <= screenWidth / 2 + 18 * (levelTable[levelIndex][0] / 2)) {
                            animState = 3;
                            // Resetting the clock makes the icon animation start from frame 0.
                            FrameClock.frame = 0;
                        }
                    } else if (animState == 3) {
                        // draw the tiles in place, then build the next set
                        boolean finished = true;
                        for (int i = 0; i < levelTable[levelIndex][0] - 1; i++) {
                            if (!tiles[levelTable[levelIndex][0] - 2 - i].
                                    drawColorIcon(graphics, screenWidth / 2 - 18 * (i + 1) + 18 * (levelTable[levelIndex][0] / 2),
                                            tileRowY)) {
                                finished = false;
                            }
                        }
                        if (!tiles[levelTable[levelIndex][0] - 1]
                                .drawColorIcon(graphics, screenWidth / 2 + 18 * (levelTable[levelIndex][0] / 2), tileRowY)) {
                            finished = false;

                        }
                        if (!finished) {
                            tiles = new Tile[levelTable[levelIndex][0]];
                            short tileKind = TileBoard.randomColor();
                            for (int i = 0; i < levelTable[levelIndex][0]; i++) {
                                tiles[i] = new Tile(tileKind, (short) 0);
                            }
                            animState = 2;
                            animX = screenWidth + 18;
                        }
                    }
                }
                break;
            }
            case 6: {
                // Draws the typed name in a box, with the character grid below it.
                graphics.setColor(8947848);
                graphics.fillRect(screenWidth / 20, listY, screenWidth * 9 / 10, rowHeight);
                graphics.setColor(926782);
                graphics.drawRect(screenWidth / 20, listY, screenWidth * 9 / 10, rowHeight);
                Banner.drawTextRange(graphics, selectionBuffer, 0, selectionCount, screenWidth / 2, listY + rowHeight / 2, 5);
                // The grid height is rowHeight * (rowCount + 1) = 120 for 5 rows, so drawGrid's 24
                // px row pitch leaves 4 px between 20 px cells.
                drawGrid(graphics, 2 + screenWidth / 20, listY + rowHeight + 4, screenWidth * 9 / 10, rowHeight * (rowCount + 1));
                break;
            }
            case 7: {
			
                // Each row shows its rank row + scrollOffset + 1 with the name on the left and the
                // score on the right. The arrows hint that left and right switch tables.
                int lS = Banner.lineHeight() + 2;
                for (int row = 0; row < visibleRows; row++) {
                    Banner.drawText( graphics, Banner.join(Banner.toBytes((row + scrollOffset + 1) + "."),
                            scoreTables[selectedColumn][row + scrollOffset].name, (byte) -1), screenWidth / 10, listY + lS * row, 0);
                    Banner.drawText( graphics, Banner.toBytes(scoreTables[selectedColumn][row + scrollOffset].score + ""),
                            screenWidth - screenWidth / 10, listY + lS * row, 2);
                }
                if (visibleRows < rowCount) {
                    // The scrollbar track starts below the two-row header.
                    int scrollbarArea = screenHeight - (rowHeight << 1) - rowHeight;
                    graphics.setColor(3569272);
                    graphics.fillRect(screenWidth - 3, rowHeight << 1, 3, scrollbarArea);
                    graphics.setColor(15054348);
                    graphics.fillRect(screenWidth - 3, (rowHeight << 1) + scrollbarArea / rowCount * scrollOffset, 3,
                            scrollbarArea / rowCount * visibleRows);
                }
                Banner.drawText( graphics, Banner.toBytes("<"), screenWidth / 10, rowHeight, 6);
                Banner.drawText( graphics, Banner.toBytes(">"), screenWidth - screenWidth / 10, rowHeight, 4);
                break;
            }
            case 8: {
                // Each level cell shows text 1 followed by the level number row + scrollOffset +
                // 1.
                for (int row = 0; row < visibleRows; row++) {
                    int cellX = screenWidth / 20;
                    int cellY = listY + row * (rowHeight + 3);
                    boolean selected = row + scrollOffset == selectedRow;
                    int cellWidth = screenWidth * 9 / 10;
                    int labelId = (row + scrollOffset + 1);

                    graphics.setClip(cellX, cellY, cellWidth, rowHeight);
                    graphics.setColor(selected ? 15054348 : 3569272);
                    graphics.fillRect(cellX, cellY, cellWidth, rowHeight);
                    graphics.setColor(selected ? 16315019 : 4100027);
                    graphics.drawRect(cellX, cellY, cellWidth - 1, rowHeight - 1);
                    Banner.drawText(graphics, Banner.join(Banner.getText(1, Banner.language), Banner.toBytes(labelId + ""), (byte) -1), cellX + cellWidth / 2, cellY + rowHeight / 2, 5);


                }
                if (visibleRows < rowCount) {
                    int scrollbarArea = screenHeight - rowHeight - rowHeight;
                    graphics.setColor(3569272);
                    graphics.fillRect(screenWidth - 3, rowHeight, 3, scrollbarArea);
                    graphics.setColor(15054348);
                    graphics.fillRect(screenWidth - 3, rowHeight + scrollbarArea / rowCount * scrollOffset, 3,
                            scrollbarArea / rowCount * visibleRows);
                }
                break;
            }

        }

    }

    /**
     * Soft right goes to the column 5 target, except on stage 3. Fire or soft left runs an action
     * for stages 3, 10, 6 and 7. Otherwise it goes to the column 6 target, or on a type 0 menu to
     * the selected pair's target.
     */
    private static void handleInput() {
        if (keyFlags[KEY_SOFT_RIGHT]) {
            if (stage == 3) {
                // The flag is not cleared here. gotoStage clears all flags on the switch.
                Settings.soundEnabled = false;

                gotoStage(0);
            } else {
                keyFlags[KEY_SOFT_RIGHT] = false;
                gotoStage(stageTable[stage][5]);
            }

        } else if (keyFlags[KEY_SOFT_LEFT] || keyFlags[KEY_FIRE]) {
            keyFlags[KEY_FIRE] = false;
            keyFlags[KEY_SOFT_LEFT] = false;

            if (stage == 3) {
                Settings.soundEnabled = true;
                gotoStage(0);
            } else if (stage == 10) {
                // The language index equals the selected row, because the language list is built
                // in language order.
                Banner.language = selectedRow;
                // A first run with no saved options asks about sound (stage 3) before the main
                // menu.
                if (recordExists("qmoney.save.opt")) {
                    gotoStage(0);
                } else {
                    gotoStage(3);
                }

            } else if (stage == 6) {
                // Rows 0 and 1 toggle in place. Any other row opens the language page. Options are
                // saved after each press.
                if (selectedRow == 0) {
                    Settings.soundEnabled = !Settings.soundEnabled;
                } else if (selectedRow == 1) {
                    Settings.vibrationEnabled = !Settings.vibrationEnabled;
                } else {
                    gotoStage(10);
                }
                saveOptions();
            } else if (stage == 7) {
                try {
                    Mid.ins.destroyApp(true);
                } catch (Exception pE) {
                    pE.printStackTrace();
                }

            } else {
                int next = stageTable[stage][6];
                if (stageTable[stage][0] == 0) {
                    // The target is the odd slot of the selected pair. For example, row 2 reads
                    // currentList[5].
                    next = currentList[(selectedRow << 1) + 1];
                }

                gotoStage(next);
            }
        }
    }

    /**
     * paint calls this in place of the input step and drawStage for type -3 stages.
     */
    public void drawScene(Graphics g) {
    }

    public static void setMaxSteps(int stepsCount) {
        // The argument is ignored. Loading always runs six loadStep steps.
        maxSteps = 6;
    }

    // load the saved game
    public static void loadGame() {

        // Reads the fields in exactly the order saveGame writes them. Any change to one method
        // must be matched in the other.
        DataInputStream is = openRecord("qmoney.save");

        try {

            // Builds a fresh 8 by 8 board before the tile fields are read into it.
            TileBoard.board = new Tile[8][8];
            for (short rows = 0; rows < 8; rows++) {
                for (short cols = 0; cols < 8; cols++) {
                    TileBoard.board[rows][cols] = new Tile((short) 0, (short) 0);
                }
            }

            FrameClock.frame = is.readInt();
            TileBoard.phase = is.readShort();
            // The two times were saved as elapsed durations. Subtracting them from the current
            // clock lets the timers resume at the same elapsed point.
            TileBoard.lastMinuteMark = System.currentTimeMillis() - is.readLong();
            TileBoard.lastTickTime = System.currentTimeMillis() - is.readLong();
            TileBoard.lives = is.readInt();
            TileBoard.resolving = is.readBoolean();
            TileBoard.timeLimit = is.readInt();
            TileBoard.streak = is.readInt();
            TileBoard.score = is.readLong();
            TileBoard.pendingPoints = is.readInt();
            TileBoard.maxDepth = is.readShort();
            TileBoard.dropRemaining = is.readShort();
            TileBoard.cursorColumn = is.readShort();
            TileBoard.rotateDown = is.readBoolean();
            TileBoard.offset = is.readInt();
            TileBoard.minGroupSize = is.readInt();
            TileBoard.pendingValue = is.readInt();
            TileBoard.targetScore = is.readInt();
            TileBoard.level = is.readInt();
            TileBoard.boardSettled = is.readBoolean();

            for (short i = 0; i < 8; i++) {
                for (short j = 0; j < 8; j++) {
                    TileBoard.board[i][j].color = is.readShort();
                    TileBoard.board[i][j].bonus = is.readShort();
                    TileBoard.board[i][j].rowsToFall = is.readShort();
                    TileBoard.board[i][j].coined = is.readShort();
                    TileBoard.board[i][j].consumed = is.readBoolean();
                    TileBoard.board[i][j].flipped = is.readBoolean();
                    TileBoard.board[i][j].active = is.readBoolean();
                }
            }
            // Each column stores its depth. The queued tiles follow only when maxDepth is 0, which
            // is the same condition saveGame writes them under.
            for (short col = 0; col < 8; col++) {
                TileBoard.columnDepth[col] = is.readShort();
                TileBoard.dropQueue[col] = new Tile[TileBoard.columnDepth[col]];
                if (TileBoard.maxDepth == 0) {
                    for (int k = 0; k < TileBoard.columnDepth[col]; k++) {
                        TileBoard.dropQueue[col][k] = new Tile((short) 0, (short) 0);
                        TileBoard.dropQueue[col][k].color = is.readShort();
                        TileBoard.dropQueue[col][k].bonus = is.readShort();
                        TileBoard.dropQueue[col][k].rowsToFall = is.readShort();
                        TileBoard.dropQueue[col][k].coined = is.readShort();
                        TileBoard.dropQueue[col][k].consumed = is.readBoolean();
                        TileBoard.dropQueue[col][k].flipped = is.readBoolean();
                        TileBoard.dropQueue[col][k].active = is.readBoolean();
                    }
                }

            }
            // Existing popups are dropped and refilled from the stored count.
            TileBoard.popups.removeAllElements();

            int amountTexts = is.readInt();

            for (int i = 0; i < amountTexts; i++) {
                // Java evaluates arguments left to right, so the five values are read in the same
                // order as they were written.
                TileBoard.popups.addElement(new LogEntry(is.readBoolean(), is.readBoolean(), is.readInt(), is.readInt(),
                        is.readInt()));
            }
            System.gc();

            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises the game state into memory and stores it as one record. The timer fields are
     * written as durations since their marks.
     */
    public static void saveGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {

            os.writeInt(FrameClock.frame);
            os.writeShort(TileBoard.phase);
            os.writeLong(System.currentTimeMillis() - TileBoard.lastMinuteMark);
            os.writeLong(System.currentTimeMillis() - TileBoard.lastTickTime);
            os.writeInt(TileBoard.lives);
            os.writeBoolean(TileBoard.resolving);
            os.writeInt(TileBoard.timeLimit);
            os.writeInt(TileBoard.streak);
            os.writeLong(TileBoard.score);
            os.writeInt(TileBoard.pendingPoints);
            os.writeShort(TileBoard.maxDepth);
            os.writeShort(TileBoard.dropRemaining);
            os.writeShort(TileBoard.cursorColumn);
            os.writeBoolean(TileBoard.rotateDown);
            os.writeInt(TileBoard.offset);
            os.writeInt(TileBoard.minGroupSize);
            os.writeInt(TileBoard.pendingValue);
            os.writeInt(TileBoard.targetScore);
            os.writeInt(TileBoard.level);
            os.writeBoolean(TileBoard.boardSettled);

            for (short i = 0; i < 8; i++) {
                for (short j = 0; j < 8; j++) {
                    os.writeShort(TileBoard.board[i][j].color);
                    os.writeShort(TileBoard.board[i][j].bonus);
                    os.writeShort(TileBoard.board[i][j].rowsToFall);
                    os.writeShort(TileBoard.board[i][j].coined);
                    os.writeBoolean(TileBoard.board[i][j].consumed);
                    os.writeBoolean(TileBoard.board[i][j].flipped);
                    os.writeBoolean(TileBoard.board[i][j].active);
                }
            }
            for (short col = 0; col < 8; col++) {
                os.writeShort(TileBoard.columnDepth[col]);
                if (TileBoard.maxDepth == 0) {
                    for (int i = 0; i < TileBoard.columnDepth[col]; i++) {
                        os.writeShort(TileBoard.dropQueue[col][i].color);
                        os.writeShort(TileBoard.dropQueue[col][i].bonus);
                        os.writeShort(TileBoard.dropQueue[col][i].rowsToFall);
                        os.writeShort(TileBoard.dropQueue[col][i].coined);
                        os.writeBoolean(TileBoard.dropQueue[col][i].consumed);
                        os.writeBoolean(TileBoard.dropQueue[col][i].flipped);
                        os.writeBoolean(TileBoard.dropQueue[col][i].active);
                    }
                }

            }
            os.writeInt(TileBoard.popups.size());

            for (int i = 0; i < TileBoard.popups.size(); i++) {
                os.writeBoolean(((LogEntry) TileBoard.popups.elementAt(i)).finished);
                os.writeBoolean(((LogEntry) TileBoard.popups.elementAt(i)).visible);
                os.writeInt(((LogEntry) TileBoard.popups.elementAt(i)).color);
                os.writeInt(((LogEntry) TileBoard.popups.elementAt(i)).x);
                os.writeInt(((LogEntry) TileBoard.popups.elementAt(i)).y);
            }
            // DataOutputStream writes straight into the byte stream, so the buffer is complete
            // before the record is written and the streams are closed.
            writeRecord(baos, "qmoney.save");

            os.close();

            baos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // settings and local high scores in their RMS record
    private static void loadOptions() {

        // Reads sound, vibration, a language byte, maxLevel, then 60 entries of an 8-byte name and
        // a long score: 2 + 1 + 4 + 60 * 16 = 967 bytes.
        DataInputStream is = openRecord("qmoney.save.opt");

        try {
            Settings.soundEnabled = is.readBoolean();
            Settings.vibrationEnabled = is.readBoolean();
            Banner.language = is.readByte();
            maxLevel = is.readInt();
            for (short i = 0; i < 6; i++) {
                for (short j = 0; j < 10; j++) {
                    for (short k = 0; k < 8; k++) {
                        // Reads into each record's existing name array, which must hold at least 8
                        // bytes.
                        scoreTables[i][j].name[k] = is.readByte();
                    }
                    scoreTables[i][j].score = is.readLong();
                }
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes the same layout that loadOptions reads, in the same order.
     */
    public static void saveOptions() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(baos);
        try {

            os.writeBoolean(Settings.soundEnabled);
            os.writeBoolean(Settings.vibrationEnabled);
            os.writeByte(Banner.language);
            os.writeInt(maxLevel);
            for (short i = 0; i < 6; i++) {
                for (short j = 0; j < 10; j++) {
                    for (short k = 0; k < 8; k++) {
                        os.writeByte(scoreTables[i][j].name[k]);
                    }
                    os.writeLong(scoreTables[i][j].score);
                }
            }
            writeRecord(baos, "qmoney.save.opt");

            os.close();

            baos.close();

        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Copies record 1 into a memory stream and closes the store before returning. On failure it
     * returns null. If opening failed, rms is still null, and the inner catch absorbs the
     * exception from closing it.
     */
    private static final DataInputStream openRecord(String storeName) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(storeName, false);

            byte[] data = rms.getRecord(1);
            rms.closeRecordStore();

            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream is = new DataInputStream(bais);
            return is;
        } catch (Exception e1) {
            e1.printStackTrace();
            try {
                rms.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
        return null;
    }

    /**
     * Opening with create set to false throws when the store does not exist, which yields false.
     */
    private static boolean recordExists(String name) {
        try {
            RecordStore rms;
            rms = RecordStore.openRecordStore(name, false);
            rms.closeRecordStore();
            return true;
        } catch (Exception e1) {
        }
        return false;
    }

    /**
     * Errors are ignored, for example when the store does not exist.
     */
    public static final void deleteRecord(String recordStoreName) {
        try {
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (Exception ex) {
        }
    }

    /**
     * setRecord replaces record 1. In a new store that record does not exist, so the exception
     * path adds it as the store's first record. Returns true only if the store was opened and
     * closed.
     */
    private static boolean writeRecord(ByteArrayOutputStream baos, String storeName) {
        RecordStore rms = null;
        boolean ok = false;
        try {
            rms = RecordStore.openRecordStore(storeName, true);
            try {
                rms.setRecord(1, baos.toByteArray(), 0, baos.size());
            } catch (Exception ex) {
                rms.addRecord(baos.toByteArray(), 0, baos.size());
                ex.printStackTrace();
            }
            rms.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                rms.closeRecordStore();
            } catch (Exception notOpen) {
            }
        }
        return ok;
    }

    /**
     * True only when the resource opens as a stream. The stream is closed right away.
     */
    public static boolean resourceExists(String path) {
        boolean ret = false;
        try {
            InputStream i;
            i = Mid.ins.getClass().getResourceAsStream(path);
            if (i != null) {
                ret = true;
                i.close();
            }
        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Stops the sound clips whenever the canvas is hidden.
     */
    protected void hideNotify() {
        if (TileBoard.running) {
            short type = stageTable[stage][0];
        }
        SoundEffects.stopClips();
    }

    /**
     * Returning to a game page (type -3) leads to the main menu.
     */
    protected void showNotify() {
        if (stageTable[stage][0] == -3) {
            gotoStage(0);
        }

    }
}
