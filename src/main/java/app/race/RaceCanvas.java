/*
 * Runs a full-screen racing game on a MIDP Canvas. run() is re-queued with Display.callSerially(),
 * keeps ticks at least 100 ms apart, calls update() for the logic and then repaints at once, so
 * paint() shows the state update() has just left. Both update() and drawCurrentScreen() dispatch
 * on the static phase value, and screen changes go through pendingState, which update() hands to
 * setState() at the start of the next tick. Key callbacks only record pendingKey or keyState, and
 * the per-phase input handlers read and clear them. During a race the track is a wrapping 1536 x
 * 3072 pixel tile map drawn into two offscreen images that are swapped every frame, and only the
 * strips uncovered by camera movement are redrawn. The loading phase must finish its sprite and
 * table loads before startRace() runs, and most state lives in static fields next to the static
 * state of Car and MainClass that this class reads and writes.
 */
package app.race;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game canvas: renders every screen, handles the user's input and
 * drives the game loop through Display.callSerially().
 */
public final class RaceCanvas extends Canvas implements Runnable, GameConstants {

  // Non-zero while the pause menu is shown:
  public static byte overlay;
  // Position of the player's rider in the last drawn result list:
  private byte playerRank;
  /**
   * Full-screen background behind the loading, menu and result screens; drawRaceResults() also
   * shows a clipped, shifted crop of it in the small window beside the list.
   */
  public static Sprite splashSprite;
  // Bitmap font used by drawText():
  public static Sprite fontSprite;
  /**
   * Counts the loading steps down from 5 to 0: each phase 2 tick runs loadSprites(), which loads
   * the group for stages 4 to 1 and decrements, and update() advances the state once it reads 0.
   */
  private byte loadStage;
  /**
   * 129 bytes read from tablas.bin after its first 598 bytes; cosSinTable follows them in the same
   * file.
   */
  public static byte[] asinTable;
  public static Sprite arrowSprite;
  /**
   * The value indexes arrowFlips for the transform, and value >> 2 picks the arrow frame, so four
   * consecutive values share one frame.
   */
  public static byte arrowFrame;
  /**
   * Bit 0 asks updateCornerWarning() to clear the warning, and that method clears the bit; a value
   * whose shift by one equals 1 arms the warning.
   */
  public static byte eventFlags;
  /**
   * The warning starts once the player's segmentProgress exceeds this value.
   */
  public static byte eventThreshold;
  /**
   * Non-zero makes the warning box change colour by frame: its green channel is 255 - 25 *
   * flashCounter, from 230 at the first frame down to 5 at the tenth.
   */
  public static byte colorMode;
  /**
   * backGfx/backImage and activeGfx/frontImage form the track double buffer exchanged by
   * swapBuffers(); tiles are drawn through activeGfx.
   */
  public static Graphics backGfx;
  public static Graphics spareBlitGfx;
  /**
   * 12 x 12 track tiles, indexed by the tile numbers decoded from tileMap.
   */
  public static Sprite tileSprite;
  public static Image backImage;
  /**
   * System time of the last tick, used by run() to keep ticks at least 100 ms apart.
   */
  private long lastTickTime;
  private int fontBaseline;
  /**
   * Racing line of the loaded level: trailData holds 4 shorts per point and trailControls 4 per
   * segment between points, with trailCount points in all.
   */
  public static short[] trailControls;
  public static short trailCount;
  public static short[] trailData;
  /**
   * 98 blocks of 8 x 8 tile entries; trackBytes picks the block for each 96 x 96 map cell, and
   * each entry packs a tile index and 3 rotation bits above its low 5 bits.
   */
  public static short[] tileMap;
  /**
   * Position inside the track view where the strip of new tiles starts; it is negative by up to 11
   * when the strip begins on a partly hidden tile.
   */
  private int tileOffsetX;
  private int tileOffsetY;
  // Time attack results page: 0 for the race results, 1 for the standings:
  public static byte resultsPage;
  /**
   * Holds one image buffer per level, so drawLevelSelect() picks the level's circuit through the
   * buffer argument of drawSpriteFrameAt().
   */
  public static Sprite circuitSprite;
  public static Sprite speedSprite;
  // The index at the pause menu (resume or quit):
  public static byte pauseSelection;
  /**
   * Resource names handed to playMidi(); setState() sets menuMidi and titleMidi to null once their
   * screens are left.
   */
  public static String congratsMidi;
  /**
   * Help page shown while menuMode is 1; the page's lines start after the pageItemCounts of the
   * pages before it.
   */
  private byte menuPage;
  /**
   * Unwrapped world coordinates of the track view's top-left corner; prevCameraX and prevCameraY
   * keep the last tick's values so updateDeltas() can tell how far the view moved.
   */
  public static int cameraX;
  public static int prevCameraX;
  /**
   * cameraX and cameraY wrapped by drawTrack() into the map range 0..1535 and 0..3071.
   */
  private int trackX;
  public static int cameraY;
  public static int prevCameraY;
  private int trackY;
  /**
   * Wrapped map coordinates of the first column or row of the strip that must be redrawn.
   */
  private int firstColumn;
  private int firstRow;
  /**
   * Filled rectangles drawn over the space around the 168 x 156 track view at (4, 44).
   */
  private Image topEdgeImg;
  private Image bottomEdgeImg;
  private Image leftEdgeImg;
  private Image rightEdgeImg;
  public static Sprite riderSprite;
  private long frameTime;
  public static Sprite hudSprite;
  // Cached digits of the HUD timer, so that only changed digits are redrawn:
  private byte tenthsDigit;
  private byte secondsDigit;
  /**
   * Where blitScroll() copies the previous frame: minus the camera movement, so the unchanged part
   * moves opposite to the camera.
   */
  private int drawX;
  private int drawY;
  /**
   * Camera movement since the last tick in pixels, set by updateDeltas().
   */
  private int deltaX;
  private int deltaY;
  /**
   * Gap or lap time kept between ticks for the HUD's gap display, in milliseconds.
   */
  public static int timeDisplay;
  /**
   * Ticks left in the current HUD display step; drawSpeedometer() counts it down, and each gap
   * step it starts lasts 12 ticks.
   */
  public static short bonusCountdown;
  public static Car[] cars;
  public static Sprite flagSprite;
  private Font font;
  public static Graphics screenGfx;
  /**
   * Current screen, as drawCurrentScreen() maps it: 7 title, 2 loading, 1 menu, 3 level selection,
   * 4 race, 9 race results, 8 end of a gameMode 2 series, 5 level-unlocked message.
   */
  public static byte phase;
  public static Sprite motoSprite;
  private int lineHeight;
  /**
   * x, y offsets of grid slots 1 to 5 from slot 0, before the 12 / 8 scaling of gridCoordinate().
   */
  private final short[] gridOffsets = {40, 17, 81, 32, 65, 65, 105, 81, 145, 96};
  /**
   * Set by startRace() so that the HUD background is drawn once, on the first race frame.
   */
  private boolean sceneDirty;
  /**
   * Set by startRace() to make drawTrack() draw every tile once; later frames only scroll and
   * patch.
   */
  public static boolean fullRedraw;
  /**
   * Base x, y of grid slot 0 for each of the 7 levels.
   */
  private final short[] gridOrigins = {2536, 1726, 2600, 1599, 1192, 1662, 2729, 1280, 1704, 1662,
      2793, 1728, 3431, 1151};
  public static RaceCanvas instance;
  // Used to store the registered key between repaints:
  public static byte pendingKey;
  /**
   * Last soft key or fire pressed at the menu; drawMenuList() highlights the matching box once and
   * then clears it.
   */
  private static int lastKeyCode;
  public static Sprite trafficSprite;
  /**
   * Pixel width of each item of the current menu level, including its '>' separator.
   */
  private short[] itemWidths;
  // Maps the 3 rotation bits of a tile to a drawRegion() transform:
  public static final short[] frameMap;
  /**
   * Rotation bits of the last tile looked up; tileInRow() and tileInColumn() set it, so callers
   * must read it before the next lookup.
   */
  private byte tileFlags;
  /**
   * Block numbers of the loaded level, 16 per row for 32 rows, one per 96 x 96 map cell, read as
   * unsigned values.
   */
  public static byte[] trackBytes = new byte[512];
  public static Sprite brakeSprite;
  public static String menuMidi;
  public static String recordMidi;
  public static String titleMidi;
  private byte minutesDigit;
  /**
   * Cubic Bezier weights for 20 parameter steps, 4 ints per step, filled by bezierWeightsInit().
   */
  public static int[] bezierWeights;
  /**
   * Part of the previous frame that stays visible after scrolling: 168 or 156 minus the camera
   * movement.
   */
  private int visibleWidth;
  private int visibleHeight;
  /**
   * Next state for update() to pass to setState(); 0 means none and 127 the state following the
   * current one.
   */
  public static byte pendingState;
  /**
   * Result of checkRecord() for the last race, read by the results screen and by setState().
   */
  private boolean newRecord;
  /**
   * Number of tile columns or rows in the newly uncovered strip.
   */
  private int visibleColumns;
  private int visibleRows;
  public static Sprite numbersSprite;
  /**
   * Lap and position last drawn on the HUD; startRace() sets them to -1 to force the first draw.
   */
  private byte shownLap;
  private byte shownPosition;
  /**
   * 0 while the corner warning is off; otherwise it counts from 1 to 10 while the warning shows
   * and then stays at 10.
   */
  public static byte flashCounter;
  /**
   * Level being raced; selectedLevel is the one highlighted in the selector and becomes
   * currentLevel in gameMode 0 and 1.
   */
  public static byte currentLevel;
  /**
   * Speed bar position from 0 to 50, moved at most 2 units per tick towards the target speed.
   */
  private byte needleAngle;
  // Set to true to request exit from the game:
  private boolean exitRequested = false;
  /**
   * Laps of the current race: lapCount, or 1 for the opening race of a gameMode 2 series.
   */
  public static byte totalLaps;
  /**
   * Set from the chosen item of the mode menu: 0 races the player alone and lists best laps, 1 and
   * 2 race six cars, and 2 chains the levels and adds points.
   */
  public static byte gameMode;
  public static Random random;
  public static Sprite dirtSprite;
  /**
   * Buffers restored by drawTrack() on a full redraw, so the swap order restarts from a known
   * pair.
   */
  public static Graphics initialBlitGfx;
  public static Graphics initialSpareBlitGfx;
  public static Graphics initialActiveGfx;
  public static Graphics initialBackGfx;
  public static Image initialFrontImage;
  public static Image initialBackImage;
  /**
   * Fixed at 205 x 176 through the overridden getHeight() and getWidth(); the layout constants in
   * this class assume this size.
   */
  public static int screenHeight;
  public static int screenWidth;
  private byte tenSecondsDigit;
  private byte menuIndex;
  /**
   * HUD gap display step: 0 shows the last lap time, 1 the gap to the rider ahead, 2 the gap to
   * the rider behind.
   */
  public static short gapMode;
  public static Sprite smokeSprite;
  /**
   * Total race time per level, stored while the first results page of a gameMode 2 race is drawn.
   */
  private static int[] raceTimes;
  private byte menuMode;
  /**
   * 512 shorts that follow asinTable in tablas.bin.
   */
  public static short[] cosSinTable;
  public static int[] sqrtSeeds;
  public static byte[] textBytes;
  private Thread gameThread;
  /**
   * activateMenuItem() sets it to 1 for gameMode 0 and 2 and to 0 for gameMode 1; in gameMode 2 it
   * marks the one-lap opener until setState() clears it, and races with it set give no points and
   * no record.
   */
  public static byte raceStartFlag;
  // Global counter, incremented at each loop and set to 0 at each screen change:
  public static int frameCounter;
  public static Sprite titleSprite;
  /**
   * All items of the current menu level joined and repeated three times.
   */
  private String menuLabel;
  /**
   * x position of the scrolling item strip.
   */
  private short menuX;
  public static byte selectedLevel;
  /**
   * Cleared on each directional press.
   */
  public static byte keyRepeat;
  public static Graphics activeGfx;
  public static Graphics blitGfx;
  static int vibrateLength;
  static long lastVibrateTime;
  public static Image frontImage;
  /**
   * 0 main menu, 1 options, 2 mode choice; it also selects the rows of text block 1 used for the
   * items.
   */
  private byte menuLevel;
  public static short[] headingFrames;
  /**
   * Raw soft-key code cast to a byte: -6 and -7 for the soft keys, -5 for fire, 0 when none waits.
   */
  public static byte keyState;
  /**
   * Shift of the player inside the view, set by setCameraOffset() from the shown heading.
   */
  private short cameraOffsetX;
  private short cameraOffsetY;

  static {
    // 224 shorts hold up to 56 points of 4 values each.
    trailData = new short[224];
    trailControls = new short[224];
    // 6272 entries are 98 blocks of 64 tiles.
    tileMap = new short[6272];
    // 20 steps of 4 weights.
    bezierWeights = new int[80];
    // Six slots, filled with new Car objects by init().
    cars = new Car[6];
    headingFrames = new short[]{4, 6, 3, 6, 2, 6, 1, 6, 0, 6, 1, 7, 2, 7, 3, 7, 4, 3, 3, 3, 2, 3, 1, 3, 0, 3, 1, 2, 2, 2, 3, 2,
        4, 5, 3, 5, 2, 5, 1, 5, 0, 5, 1, 7, 2, 7, 3, 7, 4, 0, 3, 0, 2, 0, 1, 0, 0, 0, 1, 1, 2, 1, 3, 1};
    sqrtSeeds = new int[22];
    // Indexed by the 3 rotation bits of a tile, giving one of 8 transform values.
    frameMap = new short[]{0, 2, 1, 3, 6, 7, 4, 5};
    // Nine entries, indexed by currentLevel.
    raceTimes = new int[9];
    lastVibrateTime = 0L;
    vibrateLength = 0;
  }

  public RaceCanvas() {
    // Keep a static reference to this object, to be available through
    // the whole code:
    instance = this;
    setFullScreenMode(true);
    try {
      // Any exception thrown by init() is swallowed, leaving the fields it did not reach at their
      // defaults.
      init();
    } catch (Exception e) {
    }
  }

  /**
   * Draws a frame of a sprite, either from its sheet images or from a
   * separate image file per frame.
   */
  private static void drawSpriteFrame(Graphics g, Sprite spr, int frame, int buffer, int x, int y, int anchorPoint, int transform) {
    // Sprites flagged as looping keep one PNG per frame, named baseName followed by the frame
    // number; the garbage collector runs before and after the load so only one such image is held
    // at a time.
    if (spr.looping) {
      System.gc();
      Image img = null;
      try {
        img = Image.createImage("" + spr.baseName + frame + ".png");
      } catch (Exception e) {
      }
      g.drawImage(img, x, y, anchorPoint);
      System.gc();
      return;
    }
    short rw;
    short rh;
    int rx;
    int ry;
    // Two entries describe a uniform grid of w x h cells: frames run left to right and then down,
    // or top to bottom and then right when flipped. Example: 12 x 12 cells in a 192-pixel-wide
    // image give 16 columns, so frame 20 is at (48, 12). Longer arrays hold 4 shorts per frame:
    // width, height, x, y.
    if (spr.frameRects.length <= 2) {
      rw = spr.frameRects[0];
      rh = spr.frameRects[1];
      int row;
      if (!spr.flipped) {
        int columns = spr.frames[buffer].getWidth() / rw;
        rx = frame % columns * rw;
        row = frame / columns;
      } else {
        int rows = spr.frames[buffer].getHeight() / rh;
        rx = frame / rows * rw;
        row = frame % rows;
      }
      ry = row * rh;
    } else {
      rw = spr.frameRects[frame * 4 + 0];
      rh = spr.frameRects[frame * 4 + 1];
      rx = spr.frameRects[frame * 4 + 2];
      ry = spr.frameRects[frame * 4 + 3];
    }
    // Frames beyond the first image continue on the following ones:
    while (ry >= spr.frames[buffer].getHeight()) {
      ry -= spr.frames[buffer].getHeight();
      ++buffer;
    }
    // Exceptions from drawRegion(), such as a region outside the image, are swallowed, so that
    // frame is simply not drawn.
    try {
      g.drawRegion(spr.frames[buffer], rx, ry, rw, rh, transform, x, y, anchorPoint);
    } catch (Exception e) {
    }
  }

  /**
   * Returns a line of the text table: blocks are separated by '|', lines end
   * with CR and are separated by LF.
   */
  private static String readTextLine(byte line, byte block) {
    String result = "";
    char[] textBuffer = new char[1];
    int pos = 0;
    int blocks = 0;
    while (blocks != block) {
      if (textBytes[pos] == 124) {
        blocks++;
      }
      pos++;
    }
    int lines = 0;
    while (lines != line) {
      if (textBytes[pos] == 10) {
        lines++;
      }
      pos++;
    }
    for (; textBytes[pos] != 13; pos++) {
      textBuffer[0] = (char) (textBytes[pos] & 0xff);
      result = result + new String(textBuffer);
    }
    return result;
  }

  public static int wrapTrackSum(int a, int b) {
    // The map is 16 blocks of 96 pixels across (see blockAtRow()), so x wraps at 1536. Only one
    // wrap is undone, so a + b must stay below 3072.
    int sum = a + b;
    if (sum >= 1536) {
      sum -= 1536;
    }
    return sum;
  }

  public static int wrapAddY(int a, int b) {
    // Vertical counterpart of wrapTrackSum(): the map is 32 blocks of 96 pixels high, so y wraps
    // at 3072, and a + b must stay below 6144.
    int sum = a + b;
    if (sum >= 3072) {
      sum -= 3072;
    }
    return sum;
  }

  /**
   * Changes the game state; 127 advances to the state following the current one.
   */
  private void setState(byte next) {
    // Collects garbage before the screen change and resets frameCounter, so each screen's timing
    // starts at 0. With 127 the next phase follows a fixed table: title to loading, loading to
    // menu, menu to selector, selector to race after startRace(), results by game mode, and the
    // series end and unlock screens back to the menu or standings.
    System.gc();
    frameCounter = 0;
    // An explicit state skips the table but still gets the entry actions at the end of this
    // method.
    if (next != 127) {
      phase = next;
    } else if (phase == 7) {
      phase = 2;
    } else if (phase == 2) {
      phase = 1;
      menuMode = 0;
    } else if (phase == 1) {
      if (menuMidi != null) {
        // Stops the menu tune, if still set, before the level selector.
        MainClass.stopSound();
        menuMidi = null;
      }
      phase = 3;
    } else if (phase == 3) {
      // startRace() loads the level and places the cars before the race phase begins.
      startRace();
      phase = 4;
    } else if (phase == 9) {
      keyState = 0;
      menuMode = 0;
      if (gameMode == 0) {
        phase = 1;
      } else if (gameMode == 1) {
        // gameMode 1: the row of bestTimes is (lapCount >> 1) - 1, so 3, 5 and 7 laps use rows 0,
        // 1 and 2. Only a 3-lap record on a level other than 6 is stored here and leads to
        // advanceLevel(); any other result goes back to the menu, checkRecord() having stored the
        // other records already.
        if (newRecord && totalLaps == 3 && currentLevel != 6) {
          if (cars[0].totalTime < MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel]) {
            MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel] = cars[0].totalTime;
            MainClass.instance.saveData((byte) 0);
          }
          advanceLevel();
        } else {
          phase = 1;
        }
      } else if (gameMode == 2) {
        // gameMode 2: after the one-lap opener the selector comes back for the full race on the
        // same level. After a full race, page 0 lists times; with a record the time is stored and
        // advanceLevel() runs, otherwise the standings (page 1) follow, and from there the series
        // moves to the next level or to the end screen (8) after level 5 or at a locked level.
        if (raceStartFlag == 1) {
          raceStartFlag = 0;
          resultsPage = 0;
          phase = 3;
        } else if (resultsPage == 0) {
          if (newRecord) {
            if (cars[0].totalTime < MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel]) {
              MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel] = cars[0].totalTime;
              MainClass.instance.saveData((byte) 0);
            }
            advanceLevel();
          } else {
            resultsPage = 1;
          }
        } else {
          ++currentLevel;
          if (currentLevel == 6 || !isLevelUnlocked(currentLevel)) {
            frameCounter = 0;
            phase = 8;
          } else {
            raceStartFlag = 1;
            phase = 3;
          }
        }
      }
    } else if (phase == 8) {
      MainClass.stopSound();
      phase = 1;
      menuMode = 0;
    } else if (phase == 5) {
      // Phase 5 comes from advanceLevel(); gameMode 2 continues at its standings page.
      frameCounter = 0;
      if (gameMode == 2) {
        resultsPage = 1;
        phase = 9;
      } else {
        phase = 1;
        menuMode = 0;
        buildMenuItems((byte) 0, defaultMenuItems[0]);
      }
    }
    if (phase == 2) {
      // Entering loading releases the title tune and sprite, loads the splash image and starts
      // loadStage at 5 for loadSprites().
      MainClass.stopSound();
      titleMidi = null;
      titleSprite = null;
      System.gc();
      splashSprite = new Sprite(null, "/f1/Resources/Pedrosa_scr.png", 1, 0, null, null, (byte) 0, null);
      // The number of load steps shown at the progress bar:
      loadStage = 5;
      return;
    }
    if (phase == 1 && menuMode == 0) {
      // Any change that lands on the main menu strip rebuilds its items, which also resets the
      // series through createBorders().
      buildMenuItems((byte) 0, defaultMenuItems[0]);
    }
  }

  /**
   * Draws the common frame of the menu screens: title bar and soft-key bar.
   */
  private void drawMenuFrame(Graphics g, byte title, byte leftLabel, byte rightLabel) {
    // Layout for the 205-pixel screen: title bar from 0 to 19, body, and soft-key bar from y 185;
    // labels sit at 185 + (205 - 185 - 12) / 2 + 12 = 201, the bottom line of the bitmap font.
    // variant[0] = 3 makes drawText() use the font's first image.
    drawSplash();
    g.setColor(0xCF555555);
    g.fillRect(0, 0, screenWidth, screenHeight);
    fontSprite.variant[0] = 3;
    g.setColor(0xFF001144);
    g.fillRect(0, 0, screenWidth, 20);
    drawText(readTextLine(title, (byte) 0), screenWidth / 2, 16, 33);
    g.setColor(0xFF555555);
    g.fillRect(0, 185, screenWidth, screenHeight - 185);
    g.setColor(0);
    g.fillRect(0, 185, screenWidth, 1);
    drawText(readTextLine(leftLabel, (byte) 0), 2, 185 + (screenHeight - 185 - 12) / 2 + 12, 36);
    drawText(readTextLine(rightLabel, (byte) 0), screenWidth - 2, 185 + (screenHeight - 185 - 12) / 2 + 12, 40);
  }

  private void blitScroll() {
    // Copies the previous frame (backImage) into the frame being built, offset by drawX and drawY,
    // which the strip offset methods must set first; anchor 20 is TOP | LEFT.
    blitGfx.drawImage(backImage, drawX, drawY, 20);
  }

  private static void loadTileMap() {
    // Reads 6272 big-endian shorts; an exception ends the loop quietly, keeping the entries read
    // so far and the old values after them.
    try {
      InputStream is = new Object().getClass().getResourceAsStream("/f1/Resources/BLOQUES.BIN");
      DataInputStream dis = new DataInputStream(is);
      for (int i = 0; i < 6272; ++i) {
        tileMap[i] = dis.readShort();
      }
      dis.close();
    } catch (Exception e) {
    }
  }

  private static void loadTileSprite() {
    short[] fr = {12, 12};
    tileSprite = new Sprite(null, "/f1/Resources/caracteres.png", 192, 0, null, null, (byte) 0, fr);
  }

  // Loads the map bits of the given level (16 x 32 bytes per level):
  private static void loadTrackData(byte level) {
    try {
      InputStream is = new Object().getClass().getResourceAsStream("/f1/Resources/tracks.bin");
      // Each level takes 16 * 32 = 512 bytes, so level 3 starts at byte 1536, and read() fills
      // trackBytes from there.
      is.skip(level * 32 * 16);
      is.read(trackBytes);
      is.close();
    } catch (Exception e) {
    }
  }

  /**
   * Overloaded method for drawSpriteFrame(), for sprites which only use one
   * image buffer.
   */
  public final void drawSprite(Graphics g, Sprite spr, int frame, int x, int y, int anchorPoint, int transform) {
    drawSpriteFrame(g, spr, frame, 0, x, y, anchorPoint, transform);
  }

  private void drawSpriteFrameAt(Graphics g, Sprite spr, int frame, int buffer, int x, int y, int anchorPoint, int transform) {
    // Lets callers choose the image buffer: drawText() picks the font variant and
    // drawLevelSelect() the level's circuit image this way.
    drawSpriteFrame(g, spr, frame, buffer, x, y, anchorPoint, transform);
  }

  private void bottomStripOffsets() {
    // Vertical counterpart of rightStripOffsets() for a downward move, measured against the
    // 156-pixel view height.
    drawY = -deltaY;
    // Example: trackY 100, deltaY 10 gives visibleHeight 146, start 12 - 4 = 8, tileOffsetY 8 +
    // 138 / 12 * 12 = 140, visibleRows (156 - 140 + 11) / 12 = 2 and firstRow 240. When trackY is
    // a multiple of 12, start is 12.
    int start = 12 - trackY % 12;
    tileOffsetY = start + (visibleHeight - start) / 12 * 12;
    visibleRows = (156 - tileOffsetY + 11) / 12;
    firstRow = wrapAddY(trackY, tileOffsetY);
  }

  private void drawNumber(byte num, short x, short y) {
    // numbersSprite frames 0 to 9 are digits; drawSpeedometer() also uses frames 10, 11 and 12,
    // where 12 blanks a field.
    drawSprite(screenGfx, numbersSprite, num, x, y, 20, 0);
  }

  private void drawHudBackground() {
    // The total laps and the car count do not change during a race, so drawGameFrame() calls this
    // only while sceneDirty is set.
    drawSprite(screenGfx, hudSprite, 0, 0, 0, 20, 0);
    drawNumber(totalLaps, (short) 164, (short) 4);
    drawNumber(Car.carCount, (short) 120, (short) 4);
  }

  /**
   * Draws the speed bar, the lap, the position and the timer (or the gap to
   * the cars ahead and behind) of the HUD.
   */
  private void drawSpeedometer(Graphics g) {
    // Speeds below 1536 count as 1536, and the target bar position is (speed - 1536) * 50 /
    // (speedCap - 1536): 0 at 1536, 50 at speedCap. Example: speed 3072, cap 4608 and needle 20
    // give target 25, step 5 clipped to 2, needle 22.
    int speed = cars[0].speed;
    if (speed < 1536) {
      speed = 1536;
    }
    byte step = (byte) ((speed - 1536) * 50 / (cars[0].speedCap - 1536) - needleAngle);
    int sign = 1;
    if (step < 0) {
      step = (byte) -step;
      sign = -1;
    }
    if (step > 2) {
      step = 2;
    }
    needleAngle += step * sign;
    // While the start lights show, during the first 34 ticks, the bar stays at zero.
    if (frameCounter < 34) {
      needleAngle = 0;
    }
    // The speed bar image sits right below the HUD image, whose frame height is frameRects[1]. The
    // red marker's x is needle * 2 * 136 / 100 + 32: 32 for 0 and 168 for 50.
    short barY = hudSprite.frameRects[1];
    drawSprite(screenGfx, speedSprite, 0, 0, barY, 20, 0);
    g.setColor(0xFFFF0000);
    g.fillRect((needleAngle << 1) * 136 / 100 + 32, barY, 3, 8);

    // Shows lap 1 before the first crossing and never more than totalLaps after the finish.
    byte lap = cars[0].lapCount == 0 ? (byte) 1 : cars[0].lapCount;
    if (lap > totalLaps) {
      lap = totalLaps;
    }
    if (lap != shownLap) {
      drawNumber(lap, (short) 151, (short) 4);
      shownLap = lap;
    }

    // The position is the index of car 0 in carOrder; it is drawn as position + 1, and only when
    // it changed.
    byte position = 0;
    while (position < Car.carCount && Car.carOrder[position] != 0) {
      position++;
    }
    if (position != shownPosition) {
      drawNumber((byte) (position + 1), (short) 107, (short) 4);
      shownPosition = position;
    }

    // Once the finish timer runs, the HUD keeps the last lap time instead of the running one.
    int time = cars[0].lapTime;
    if (Car.finishTimer != 0) {
      time = cars[0].lastLapTime;
    }
    // With bonusCountdown running in gameMode 1 or 2, the HUD steps through the last lap time
    // until the count ends, then the gap to the rider ahead for 12 ticks (skipped when leading),
    // then the gap to the rider behind for 12 ticks (only if that rider is on the same lap), and
    // finally frame 12 clears the marker.
    if (bonusCountdown != 0) {
      if (gameMode != 0) {
        if (gapMode == 0) {
          bonusCountdown--;
          timeDisplay = cars[0].lastLapTime;
          if (bonusCountdown == 0) {
            if (shownPosition != 0) {
              // Gap to the rider ahead:
              timeDisplay = cars[Car.carOrder[shownPosition - 1]].totalTime - cars[Car.carOrder[shownPosition]].totalTime;
              if (timeDisplay < 0) {
                timeDisplay = -timeDisplay;
              }
              drawNumber((byte) 11, (short) 116, (short) 18);
              gapMode = 1;
              bonusCountdown = 12;
            } else if (shownPosition != Car.carCount - 1
                && cars[Car.carOrder[shownPosition]].lapCount == cars[Car.carOrder[shownPosition + 1]].lapCount) {
              // Gap to the rider behind:
              timeDisplay = cars[Car.carOrder[shownPosition]].totalTime - cars[Car.carOrder[shownPosition + 1]].totalTime;
              if (timeDisplay < 0) {
                timeDisplay = -timeDisplay;
              }
              drawNumber((byte) 10, (short) 116, (short) 18);
              gapMode = 2;
              bonusCountdown = 12;
            }
          }
        } else if (gapMode == 1) {
          bonusCountdown--;
          if (bonusCountdown == 0) {
            if (shownPosition != Car.carCount - 1
                && cars[Car.carOrder[shownPosition]].lapCount == cars[Car.carOrder[shownPosition + 1]].lapCount) {
              timeDisplay = cars[Car.carOrder[shownPosition]].totalTime - cars[Car.carOrder[shownPosition + 1]].totalTime;
              if (timeDisplay < 0) {
                timeDisplay = -timeDisplay;
              }
              drawNumber((byte) 10, (short) 116, (short) 18);
              gapMode = 2;
              bonusCountdown = 12;
            } else {
              drawNumber((byte) 12, (short) 116, (short) 18);
            }
          }
        } else if (gapMode == 2) {
          bonusCountdown--;
          if (bonusCountdown == 0) {
            drawNumber((byte) 12, (short) 116, (short) 18);
          }
        }
        time = timeDisplay;
        // Blink the gap while it is fresh:
        if (gapMode != 0 && bonusCountdown > 6 && frameCounter % 2 == 0) {
          time = -1;
        }
      } else if (raceStartFlag != 0) {
        time = cars[0].lastLapTime;
        if (cars[0].finished == 0) {
          bonusCountdown--;
        }
      }
    }

    // A negative time blanks the timer digits:
    if (time < 0) {
      drawNumber((byte) 12, (short) 156, (short) 18);
      tenthsDigit = -1;
    } else {
      // A time in ms splits into digits: 83456 gives minutes 1, tens of seconds 2 (23456 / 10000),
      // seconds 3 and tenths 4, shown as 1'23''4. Each digit is redrawn only when it differs from
      // its cached value.
      byte digit = (byte) (time % 1000 / 100);
      if (digit != tenthsDigit) {
        drawNumber(digit, (short) 156, (short) 18);
      }
      tenthsDigit = digit;
    }
    if (time < 0) {
      drawNumber((byte) 12, (short) 124, (short) 18);
      minutesDigit = -1;
    } else {
      byte digit = (byte) (time / 60000);
      if (digit != minutesDigit) {
        drawNumber(digit, (short) 124, (short) 18);
      }
      minutesDigit = digit;
    }
    if (time < 0) {
      drawNumber((byte) 12, (short) 135, (short) 18);
      tenSecondsDigit = -1;
    } else {
      byte digit = (byte) (time % 60000 / 10000);
      if (digit != tenSecondsDigit) {
        drawNumber(digit, (short) 135, (short) 18);
      }
      tenSecondsDigit = digit;
    }
    if (time < 0) {
      drawNumber((byte) 12, (short) 143, (short) 18);
      secondsDigit = -1;
    } else {
      byte digit = (byte) (time % 60000 % 10000 / 1000);
      if (digit != secondsDigit) {
        drawNumber(digit, (short) 143, (short) 18);
      }
      secondsDigit = digit;
    }
  }

  /**
   * Draws a time as M'SS''T (format 0) or a plain number followed by a unit.
   */
  private void drawTime(short x, short y, int value, Graphics g, byte format, int anchor) {
    String text;
    if (format == 0) {
      String pad = value % 60000 < 10000 ? "0" : "";
      text = Integer.toString(value / 60000) + "'" + pad + Integer.toString(value % 60000 / 1000) + "''"
          + Integer.toString(value % 1000 / 100);
    } else {
      text = Integer.toString(value) + " " + readTextLine((byte) 37, (byte) 0);
    }
    g.drawString(text, x, y + 1, anchor);
  }

  /**
   * Unlocks the next level if it was still locked, or goes back to the menu.
   */
  private void advanceLevel() {
    frameCounter = 0;
    // Levels go from 0 to 6, so level 6 has no next one. A newly unlocked level is saved at once
    // and announced by phase 5; otherwise gameMode 2 goes to its standings and the other modes to
    // the main menu.
    if (currentLevel < 6 && MainClass.flags[currentLevel + 1] == 0) {
      MainClass.flags[currentLevel + 1] = 1;
      MainClass.instance.saveData((byte) 0);
      phase = 5;
      return;
    }
    if (gameMode == 2) {
      resultsPage = 1;
      phase = 9;
      return;
    }
    phase = 1;
    menuMode = 0;
    buildMenuItems((byte) 0, defaultMenuItems[0]);
  }

  private void loadTablas() {
    // Allocates both tables, then skips the first 598 bytes of tablas.bin and reads 129 bytes and
    // 512 big-endian shorts in that order; an IOException leaves the remaining entries at 0.
    asinTable = new byte[129];
    cosSinTable = new short[512];
    try {
      InputStream is = getClass().getResourceAsStream("/f1/Resources/tablas.bin");
      DataInputStream dis = new DataInputStream(is);
      dis.skip(598L);
      for (int i = 0; i < 129; i++) {
        asinTable[i] = dis.readByte();
      }
      for (int i = 0; i < 512; i++) {
        cosSinTable[i] = dis.readShort();
      }
      dis.close();
    } catch (IOException e) {
    }
  }

  // Returns the (unsigned) map byte of the 96x96 block at the given row:
  private static int blockAtRow(int x, int row) {
    // x is a wrapped pixel x from 0 to 1535, so x / 96 is the block column 0..15 and row selects
    // one of the 32 rows of 16 bytes. Java bytes are signed, so -1 becomes 255.
    int value = trackBytes[row * 16 + x / 96];
    if (value < 0) {
      value += 256;
    }
    return value;
  }

  // Returns the (unsigned) map byte of the 96x96 block at the given column:
  private static int blockAtColumn(int column, int y) {
    int value = trackBytes[y / 96 * 16 + column];
    if (value < 0) {
      value += 256;
    }
    return value;
  }

  /**
   * Returns the tile image index of a 12x12 block, storing its rotation bits
   * in tileFlags.
   */
  private int tileInRow(int x, int rowOffset, int block) {
    // The entry is tileMap[block * 64 + rowOffset + column], with rowOffset = row * 8 inside the
    // block. After dropping the low 5 bits, bits 0..2 are the rotation and the next 8 bits the
    // tile. Example: entry 0x0A60 gives 83, rotation 3 and tile 10.
    int column = x % 96 / 12;
    short value = (short) (tileMap[block * 8 * 8 + rowOffset + column] >> 5);
    tileFlags = (byte) (value & 7);
    return (value >> 3) & 0xff;
  }

  private int tileInColumn(int column, int y, int block) {
    // Same as tileInRow(), with the row taken from y and the column given directly.
    int rowOffset = y % 96 / 12 * 8;
    short value = (short) (tileMap[block * 8 * 8 + rowOffset + column] >> 5);
    tileFlags = (byte) (value & 7);
    return (value >> 3) & 0xff;
  }

  public final int getHeight() {
    // The canvas reports a fixed size, and the layout constants (185, 44, 156 and others) assume
    // 176 x 205.
    return 205;
  }

  // Start grid coordinate (axis 0: x, 1: y) of the given grid slot:
  private short gridCoordinate(byte level, int slot, byte axis) {
    // Slot 0 sits on the level's base point, and slots 1 to 5 add gridOffsets. The result is scaled
    // by 12 / 8: level 0, slot 0, x gives 2536 * 12 / 8 = 3804. gridOrigins covers 7 levels, and
    // gridOffsets covers 5 slots.
    short value = gridOrigins[level * 2 + axis];
    if (slot != 0) {
      value += gridOffsets[(slot - 1) * 2 + axis];
    }
    return (short) (value * 12 / 8);
  }

  /**
   * Turns the camera towards the player's heading and computes the screen
   * position of every rider.
   */
  private void updateCamera() {
    // Headings run from 0 to 319. The shown heading turns towards fineHeading by 6 units per tick
    // the shorter way round, and snaps when closer than 6. Example: fine 10, shown 300: the
    // difference 290 is over 160, so the short way is 30 upward and the shown heading becomes 306,
    // later wrapping past 319 to 4.
    int dif = cars[0].fineHeading - cars[0].displayHeading;
    byte forward = 0;
    if (dif < 0) {
      dif = -dif;
      forward = 1;
    }
    if (dif > 160) {
      dif = 320 - dif;
    } else {
      forward ^= 1;
    }
    if (dif < 6) {
      cars[0].displayHeading = cars[0].fineHeading;
    } else if (forward != 0) {
      cars[0].displayHeading += 6;
      if (cars[0].displayHeading >= 320) {
        cars[0].displayHeading -= 320;
      }
    } else {
      cars[0].displayHeading -= 6;
      if (cars[0].displayHeading < 0) {
        cars[0].displayHeading += 320;
      }
    }
    setCameraOffset(cars[0].displayHeading);
    // The player stays 48 pixels plus the heading offset from the view's top-left corner; world
    // positions are 16.16 fixed point, hence the shift by 16.
    int offsetX = 48 + cameraOffsetX;
    int offsetY = 48 + cameraOffsetY;
    cameraX = (cars[0].worldX >> 16) - offsetX;
    cameraY = (cars[0].worldY >> 16) - offsetY;
    for (int i = 0; i < Car.carCount; i++) {
      int wx = cars[i].worldX >> 16;
      int wy = cars[i].worldY >> 16;
      // Riders on the linked sector of the map are shifted by the map size:
      if (i != 0 && (cars[0].trackSector == trackPairs[currentLevel * 4 + 2] && cars[i].trackSector == trackPairs[currentLevel * 4 + 3]
          || cars[0].trackSector == trackPairs[currentLevel * 4 + 3] && cars[i].trackSector == trackPairs[currentLevel * 4 + 2])) {
        // trackPairs holds 4 values per level: x and y multiples of the map size, then the two
        // linked sectors. Seen from the first sector, a rider in the second is moved back by those
        // multiples; seen from the second, forward.
        if (cars[0].trackSector == trackPairs[currentLevel * 4 + 2]) {
          wx -= 1536 * trackPairs[currentLevel * 4];
          wy -= 3072 * trackPairs[currentLevel * 4 + 1];
        } else {
          wx += 1536 * trackPairs[currentLevel * 4];
          wy += 3072 * trackPairs[currentLevel * 4 + 1];
        }
      }
      // Positions are relative to the view's top-left corner, so they can be negative or beyond
      // the view when a rider is off screen.
      cars[i].screenX = (short) (wx - cameraX);
      cars[i].screenY = (short) (wy - cameraY);
    }
  }

  /**
   * Sets the camera offset, which depends on the heading quadrant.
   */
  private void setCameraOffset(short angle) {
    // The quadrant is angle / 80 for angles 0..319. Within it the offset moves around the view:
    // quadrant 0 moves x from 72 to 0 with y 0, quadrant 1 y from 0 to 59 with x 0, quadrant 2 x
    // from 0 to 71 with y 59, and quadrant 3 y from 60 to 0 with x 71. Example: angle 100 is
    // quadrant 1, offset 20, giving y 15.
    int quadrant;
    for (quadrant = 0; quadrant < 4 && angle >= (quadrant + 1) * 80; quadrant++) {
    }
    short offset = (short) (angle % 80);
    if (quadrant == 0) {
      cameraOffsetX = (short) ((80 - offset) * 90 / 100);
      cameraOffsetY = 0;
    } else if (quadrant == 1) {
      cameraOffsetX = 0;
      cameraOffsetY = (short) (offset * 75 / 100);
    } else if (quadrant == 2) {
      cameraOffsetX = (short) (offset * 90 / 100);
      cameraOffsetY = 59;
    } else {
      cameraOffsetX = 71;
      cameraOffsetY = (short) ((80 - offset) * 75 / 100);
    }
  }

  public final int getWidth() {
    return 176;
  }

  /**
   * Checks whether the player beat the stored best time, storing it when
   * it counts as a record.
   */
  private static boolean checkRecord() {
    // gameMode 1 always qualifies; otherwise raceStartFlag must be 0, which only a full gameMode 2
    // race has, since gameMode 0 keeps the 1 set by activateMenuItem().
    boolean record = false;
    if ((gameMode == 1 || raceStartFlag == 0)
        && cars[0].totalTime < MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel]) {
      record = true;
      // A 3-lap record on levels 0 to 5 is not stored here but by setState() when the results are
      // left; other lap counts and level 6 are stored at once.
      if (MainClass.instance.lapCount != 3 || currentLevel == 6) {
        MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][currentLevel] = cars[0].totalTime;
        MainClass.instance.saveData((byte) 0);
      }
    }
    return record;
  }

  protected final void hideNotify() {
    // Hiding the canvas mid-race opens the pause menu with the first item selected, and
    // updateRace() does not run while it is open.
    if (phase == 4) {
      overlay = 127;
      pauseSelection = 0;
    }
  }

  // Loads the racing line of the given level, skipping the previous ones:
  private static void loadTrailData(byte level) {
    try {
      InputStream is = new Object().getClass().getResourceAsStream("/f1/Resources/trazadas.bin");
      DataInputStream dis = new DataInputStream(is);
      // Layout per level: a short count n, then 4n shorts of points and 4(n - 1) shorts of control points.
      // Skipping a level takes 8n + 8(n - 1) bytes, so n = 10 skips 152. The arrays hold 224
      // shorts, so n must be at most 56.
      for (byte b = 0; b < level; ++b) {
        trailCount = dis.readShort();
        dis.skip(trailCount * 4 * 2 + (trailCount - 1) * 2 * 2 * 2);
      }
      trailCount = dis.readShort();
      for (int i = 0; i < trailCount * 4; ++i) {
        trailData[i] = dis.readShort();
      }
      for (int i = 0; i < (trailCount - 1) * 2 * 2; ++i) {
        trailControls[i] = dis.readShort();
      }
      dis.close();
    } catch (Exception e) {
    }
  }

  // Cubic Bezier weights in 2.14 fixed point, for 20 steps:
  private static void bezierWeightsInit() {
    // t goes from 0 in steps of 819, about 1/20 of 16384, giving the weights (1 - t)^3, 3t(1 -
    // t)^2, 3t^2(1 - t) and t^3, which sum to about 16384. Example: step 10 has t = 8190, near
    // 0.5, and the first weight 2049, near 0.125. The last step has t = 15561, so t = 1 is not
    // sampled.
    for (int i = 0, t = 0; i < 80; i += 4, t += 819) {
      bezierWeights[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
      bezierWeights[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
      bezierWeights[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
      bezierWeights[i + 3] = (t * t >> 14) * t >> 14;
    }
  }

  private void loadLevelAssets(byte level) {
    // Loads the racing line and block map of the level and the tile map, which is the same for
    // every level.
    System.gc();
    loadTrailData(level);
    loadTrackData(level);
    loadTileMap();
  }

  private void enterSubmenu() {
    // menuMode 1 switches drawMenu() and handleMenuInput() to the help pages, starting at page 0.
    menuMode = 1;
    frameCounter = 0;
    menuPage = 0;
  }

  /**
   * Creates the border images drawn around the track view.
   */
  private void createBorders() {
    // The side images are 4 wide and screenHeight - 49 = 156 high, matching the track view at (4,
    // 44); the fills use the whole canvas size and are cut to each image.
    leftEdgeImg = Image.createImage(4, screenHeight - 44 - 5);
    rightEdgeImg = Image.createImage(4, screenHeight - 44 - 5);
    topEdgeImg = Image.createImage(screenWidth, 4);
    bottomEdgeImg = Image.createImage(screenWidth, 5);
    Graphics borderGraphics = leftEdgeImg.getGraphics();
    borderGraphics.setColor(0xFF000088);
    borderGraphics.fillRect(0, 0, getWidth(), getHeight());
    borderGraphics = rightEdgeImg.getGraphics();
    borderGraphics.setColor(0xFF000088);
    borderGraphics.fillRect(0, 0, getWidth(), getHeight());
    borderGraphics = topEdgeImg.getGraphics();
    borderGraphics.setColor(0xFF000088);
    borderGraphics.fillRect(0, 0, getWidth(), getHeight());
    borderGraphics = bottomEdgeImg.getGraphics();
    borderGraphics.setColor(0xFF000088);
    borderGraphics.fillRect(0, 0, getWidth(), getHeight());
    // Since the main menu is built through here, returning to it restarts a series at level 0 with
    // no points.
    currentLevel = 0;
    for (int i = 0; i < 6; ++i) {
      cars[i].score = 0;
    }
  }

  private void measureFont() {
    lineHeight = font.getHeight();
    lineHeight += 1;
    fontBaseline = font.getBaselinePosition();
    fontBaseline += 2;
  }

  // Builds a single string with the items of the menu, repeated three times
  // so that it can be scrolled horizontally:
  private void buildMenuItems(byte menuLvl, byte highlight) {
    // highlight 127 keeps the current selection; level 0 also goes through createBorders(), which
    // resets the series.
    if (highlight != 127) {
      this.menuIndex = highlight;
    }
    this.menuLevel = menuLvl;
    if (this.menuLevel == 0) {
      createBorders();
    }
    menuMode = 0;
    menuLabel = "";
    this.itemWidths = new short[menuItemCounts[this.menuLevel]];
    int total = 0;
    for (int i = 0; i < menuItemCounts.length; i++) {
      total += menuItemCounts[i];
    }
    // Item texts start in text block 1 after the items of the lower menu levels. Option items 0
    // and 1 get an on/off text taken from the lines right after all menu items (total + setting),
    // and item 2 the lap count.
    for (int item = 0; item < menuItemCounts[this.menuLevel]; ++item) {
      int first = 0;
      for (int level = 0; level < this.menuLevel; ++level) {
        first += menuItemCounts[level];
      }
      String text = readTextLine((byte) (first + item), (byte) 1);
      if (this.menuLevel == 1) {
        if (item == 1) {
          text = text + readTextLine((byte) (total + MainClass.instance.vibrationEnabled), (byte) 1);
        } else if (item == 0) {
          text = text + readTextLine((byte) (total + MainClass.instance.soundEnabled), (byte) 1);
        } else if (item == 2) {
          text = text + " " + Integer.toString(MainClass.instance.lapCount);
        }
      }
      String label = text + ">";
      menuLabel = menuLabel + label;
      this.itemWidths[item] = (short) measureText(label);
    }
    // Three copies let drawMenuList() start from the middle one, so items on both sides of the
    // selection show even at the ends of the list.
    menuLabel = menuLabel + menuLabel + menuLabel;
  }

  /**
   * Initializes the class.
   */
  private void init() {
    // The cars must exist before anything reads cars[], and the font must be measured before
    // layout uses lineHeight; setState(7) only sets the phase and resets frameCounter.
    System.gc();
    lastTickTime = System.currentTimeMillis();
    frameTime = lastTickTime;
    random = new Random();
    for (int i = 0; i < 6; i++) {
      cars[i] = new Car();
    }
    pendingKey = 0;
    lastKeyCode = 0;
    keyState = 0;
    frameCounter = 0;
    overlay = 0;
    screenWidth = getWidth();
    screenHeight = getHeight();
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    measureFont();
    // Start the game with the title screen:
    setState((byte) 7);
    pendingState = 0;
    selectedLevel = 0;
  }

  /**
   * Handles keyboard input. Soft keys (and fire outside the race) are stored
   * in keyState, the rest in pendingKey.
   */
  protected final void keyPressed(int keyCode) {
    int action = 0;
    try {
      // getGameAction() can throw for codes that have no game action, leaving action 0 so only the
      // number-key tests apply.
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    // Soft keys (-6, -7) always take the else branch, and fire (-5) does so except in a running,
    // unpaused race; direction keys and digits are stored as the matching number key in
    // pendingKey.
    if (keyCode != -6 && keyCode != -7 && (keyCode != -5 || phase == 4 && overlay == 0)) {
      if (action == UP || keyCode == KEY_NUM2) {
        pendingKey = KEY_NUM2;
      } else if (action == DOWN || keyCode == KEY_NUM8) {
        pendingKey = KEY_NUM8;
      } else if (action == LEFT || keyCode == KEY_NUM4) {
        pendingKey = KEY_NUM4;
        keyRepeat = 0;
      } else if (action == RIGHT || keyCode == KEY_NUM6) {
        pendingKey = KEY_NUM6;
        keyRepeat = 0;
      } else if (keyCode == KEY_NUM5 || keyCode == -5) {
        pendingKey = KEY_NUM5;
      } else if (keyCode == KEY_NUM7) {
        pendingKey = KEY_NUM7;
        keyRepeat = 0;
      } else if (keyCode == KEY_NUM9) {
        pendingKey = KEY_NUM9;
        keyRepeat = 0;
      }
      // Any key skips the title and message screens:
      if (frameCounter > 3 && (phase == 7 || phase == 8 || phase == 5)) {
        pendingState = 127;
      }
    } else {
      // At the menu the code is kept for the box highlight; the title, series end and unlock
      // screens only use it to advance after 3 ticks, while the race, menu, selector and results
      // read it through keyState.
      if (phase == 1) {
        lastKeyCode = keyCode;
      }
      if (phase != 1 && phase != 3 && phase != 9) {
        if (overlay == 0 && phase != 4) {
          if ((phase == 8 || phase == 5 || phase == 7) && frameCounter > 3) {
            pendingState = 127;
          }
          return;
        }
        keyState = (byte) keyCode;
      } else {
        keyState = (byte) keyCode;
      }
    }
  }

  protected final void keyReleased(int keyCode) {
    // While the main menu strip is shown, releases are ignored and pendingKey waits for
    // handleMenuInput() to consume it.
    if (phase == 1 && menuMode == 0) {
      return;
    }
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    // pendingKey is cleared only when the released key is the one it holds, so releasing another
    // key does not cancel a held direction.
    if (action == RIGHT && pendingKey == KEY_NUM6 || action == LEFT && pendingKey == KEY_NUM4
        || keyCode == -5 && pendingKey == KEY_NUM5 || keyCode == KEY_NUM7 && pendingKey == KEY_NUM7
        || keyCode == KEY_NUM9 && pendingKey == KEY_NUM9 || keyCode == pendingKey) {
      pendingKey = 0;
    }
  }

  private void leftStripOffsets() {
    // For a leftward move the new tiles are at the left edge. Example: trackX 100, deltaX -10
    // gives tileOffsetX -4, visibleColumns (4 + 10 + 11) / 12 = 2 and firstColumn 96, the
    // tile-aligned x of that column. With no horizontal move this still gives 1 column unless
    // trackX is a multiple of 12.
    drawX = -deltaX;
    tileOffsetX = -trackX % 12;
    visibleColumns = (-tileOffsetX - deltaX + 11) / 12;
    firstColumn = wrapTrackDiff(trackX, -tileOffsetX);
  }

  /**
   * Loads one group of sprites per call, so that the progress bar can be
   * updated between the steps.
   */
  private void loadSprites() {
    // Stage 5, the first call, loads nothing and only counts down; stages 4 to 1 load the tiles,
    // the flags and circuits, the race sprites, and finally the rider, effect and HUD sprites
    // together with the math tables.
    if (loadStage == 4) {
      loadTileSprite();
    } else if (loadStage == 3) {
      flagSprite = new Sprite(null, "/f1/Resources/Banderas.png", 6, 0, null, null, (byte) 0, null);
      circuitSprite = new Sprite(null, "/f1/Resources/Cir+", 1792, 0, null, null, (byte) 0, null);
    } else if (loadStage == 2) {
      motoSprite = new Sprite(null, "/f1/Resources/Moto.png", 0, 0,
          null, null, (byte) 0, motoFrames);
      arrowSprite = new Sprite(null, "/f1/Resources/Flechas.png", 0, 0,
          null, null, (byte) 0, arrowFrames, true);
      trafficSprite = new Sprite(null, "/f1/Resources/semaforo.png", 2, 0,
          null, null, (byte) 0, null);
    } else if (loadStage == 1) {
      riderSprite = new Sprite(null, "/f1/Resources/Rossi.png", 0, 0,
          null, null, (byte) 0, motoFrames);
      smokeSprite = new Sprite(null, "/f1/Resources/humo.png", 4, 0,
          null, null, (byte) 0, null);
      dirtSprite = new Sprite(null, "/f1/Resources/tierra.png", 4, 0,
          null, null, (byte) 0, null);
      brakeSprite = new Sprite(null, "/f1/Resources/frenada.png", 5, 0,
          null, null, (byte) 0, null);
      hudSprite = new Sprite(null, "/f1/Resources/Marcador.png", 1, 0,
          null, null, (byte) 0, null);
      numbersSprite = new Sprite(null, "/f1/Resources/numeros.png", 13, 0,
          null, null, (byte) 0, null);
      speedSprite = new Sprite(null, "/f1/Resources/Velocidad.png", 1, 0,
          null, null, (byte) 0, null);
      bezierWeightsInit();
      loadTablas();
    }
    --loadStage;
  }

  private void updateDeltas() {
    // Runs after the cars moved, so the deltas describe this tick's camera motion; drawTrack()
    // uses them on the following paint.
    this.updateCamera();
    this.deltaX = cameraX - prevCameraX;
    this.deltaY = cameraY - prevCameraY;
    prevCameraX = cameraX;
    prevCameraY = cameraY;
  }

  public final void paint(Graphics g) {
    drawCurrentScreen(g);
  }

  /**
   * Draws the flashing arrow indicator while the race is running.
   */
  private void drawCornerWarning(Graphics g) {
    // Hidden during the finish and while car 0 has a penalty. Once shown the count climbs to 10
    // and stays, so the box remains until updateCornerWarning() clears flashCounter.
    if (Car.finishTimer == 0 && cars[0].penaltyTimer == 0) {
      if (flashCounter != 0) {
        int color = 0xFF0088FF;
        if (colorMode != 0) {
          color = 0xFFFF0000 | (255 - 25 * flashCounter) << 8;
        }
        g.setColor(color);
        g.fillRect(81, 117, 14, 14);
        drawSprite(screenGfx, arrowSprite, arrowFrame >> 2, 80, 116, 20, arrowFlips[arrowFrame]);
        flashCounter++;
        if (flashCounter > 10) {
          flashCounter = 10;
        }
      }
    }
  }

  /**
   * Draws a block of tiles column by column.
   */
  private void drawTileColumns(int px, int py, int blocksX, int blocksY, int screenX, int screenY) {
    // The block column and the tile column inside it are fixed for each column, while y moves down
    // 12 pixels per tile and wraps at 3072; each column restarts from the same map y and screen y.
    int fx = px;
    int fy = py;
    int dx = screenX;
    int dy = screenY;
    for (int col = 0; col < blocksX; col++) {
      int columnStartY = fy;
      int columnStartDy = dy;
      int blockColumn = fx / 96;
      int columnInBlock = fx % 96 / 12;
      for (int row = 0; row < blocksY; row++) {
        int idx = tileInColumn(columnInBlock, fy, blockAtColumn(blockColumn, fy));
        drawSprite(activeGfx, tileSprite, idx, dx, dy, 0, frameMap[tileFlags]);
        dy += 12;
        fy = wrapAddY(fy, 12);
      }
      dx += 12;
      fx = wrapTrackSum(fx, 12);
      dy = columnStartDy;
      fy = columnStartY;
    }
  }

  /**
   * Draws a block of tiles row by row.
   */
  private void drawTileRows(int px, int py, int blocksX, int blocksY, int screenX, int screenY) {
    // The block row and the row offset (row * 8) are fixed for each row, while x moves right 12
    // pixels per tile and wraps at 1536.
    int fx = px;
    int fy = py;
    int dx = screenX;
    int dy = screenY;
    for (int row = 0; row < blocksY; row++) {
      int rowStartX = fx;
      int rowStartDx = dx;
      int blockRow = fy / 96;
      int rowInBlock = fy % 96 / 12 * 8;
      for (int col = 0; col < blocksX; col++) {
        int idx = tileInRow(fx, rowInBlock, blockAtRow(fx, blockRow));
        drawSprite(activeGfx, tileSprite, idx, dx, dy, 0, frameMap[tileFlags]);
        dx += 12;
        fx = wrapTrackSum(fx, 12);
      }
      dy += 12;
      fy = wrapAddY(fy, 12);
      dx = rowStartDx;
      fx = rowStartX;
    }
  }

  /**
   * Draws the screen shown after the last level of a championship.
   */
  private void drawResultScreen(Graphics g) {
    drawResultPanel(g, readTextLine((byte) 39, (byte) 0), readTextLine((byte) 10, (byte) 0), readTextLine((byte) 40, (byte) 0),
        readTextLine((byte) 41, (byte) 0) + " " + Integer.toString(playerRank + 1), readTextLine((byte) 42, (byte) 0),
        readTextLine(playerRank == 0 ? (byte) 45 : (byte) 44, (byte) 0), readTextLine((byte) 43, (byte) 0));
  }

  /**
   * Draws the race: track, cars, HUD and start lights, or the pause menu.
   */
  private void drawGameFrame(Graphics g) {
    // While paused only the pause box is drawn, over whatever the screen showed last.
    if (overlay != 0) {
      drawPauseMenu(g);
      return;
    }
    if (sceneDirty) {
      drawHudBackground();
      sceneDirty = false;
    }
    // Order matters: track, riders clipped to the view, HUD, warning and border images over the
    // edges, then the start lights or finish messages on top.
    drawTrack(g);
    // Riders are only drawn inside the track view:
    g.setClip(4, 44, 168, 156);
    for (int i = 0; i < Car.carCount; ++i) {
      cars[i].drawCar();
      cars[i].drawSkidMarks();
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawSpeedometer(g);
    drawCornerWarning(g);
    g.drawImage(leftEdgeImg, 0, 44, 20);
    g.drawImage(rightEdgeImg, screenWidth - 4, 44, 20);
    g.drawImage(topEdgeImg, 0, 40, 20);
    g.drawImage(bottomEdgeImg, 0, screenHeight - 5, 20);
    if (frameCounter < 34) {
      drawStartLights();
      return;
    }
    drawFinishMessages(g);
  }

  private void drawSplash() {
    drawSprite(screenGfx, splashSprite, 0, 0, 0, 20, 0);
  }

  /**
   * Draws the title screen: a scrolling tile pattern, scan lines and the
   * two shaking title images.
   */
  private void drawTitleBackground(Graphics g) {
    // Covers the screen with title frames 2 to 5 in a pattern that shifts by frameCounter % 4, odd
    // rows offset by 2. shake is 0 or 1: with period 7, tick 10 gives 3 * 2 / 7 = 0 and tick 12
    // gives 1.
    int tileShift = frameCounter % 4;
    int period = randomBelow(15) + 1;
    int shake = frameCounter % period * 2 / period;
    int row = 0;
    int py = 0;
    // The cell size is the shared grid size, or frame 2's width and height (entries 8 and 9) when
    // the sprite has per-frame rects.
    while (row < getHeight() / (titleSprite.frameRects.length == 2 ? titleSprite.frameRects[1] : titleSprite.frameRects[9]) + 1) {
      int tilePos = tileShift + row % 2 * 2;
      if (tilePos >= 4) {
        tilePos = 0;
      }
      int column = 0;
      int px = 0;
      while (column < getWidth() / (titleSprite.frameRects.length == 2 ? titleSprite.frameRects[0] : titleSprite.frameRects[8]) + 1) {
        drawSprite(screenGfx, titleSprite, 2 + tilePos, px, py, 20, 0);
        if (++tilePos >= 4) {
          tilePos = 0;
        }
        column++;
        px += titleSprite.frameRects.length == 2 ? titleSprite.frameRects[0] : titleSprite.frameRects[8];
      }
      row++;
      py += titleSprite.frameRects.length == 2 ? titleSprite.frameRects[1] : titleSprite.frameRects[9];
    }

    // Horizontal lines on every other pixel row.
    g.setColor(0x99AA00);
    for (int i = 0; i < screenHeight / 2; ++i) {
      g.fillRect(0, i * 2, screenWidth, 1);
    }

    // The first title image is skipped on ticks that are multiples of 30 to 34, so it flickers;
    // the second image likewise on multiples of 20 to 25.
    if (frameCounter % (30 + randomBelow(5)) != 0) {
      // The shift binds after the subtraction: (screenWidth - width) >> 1 centres the image.
      int x = screenWidth - titleSprite.frameRects[0] >> 1;
      int y = (screenHeight >> 1) - (titleSprite.frameRects[1] >> 1);
      drawSprite(screenGfx, titleSprite, 0, x + randomBelow(4) * shake, y + randomBelow(3) * shake, 20, 0);
    }

    if (frameCounter % (20 + randomBelow(6)) != 0) {
      int x = screenWidth - (titleSprite.frameRects.length == 2 ? titleSprite.frameRects[0] : titleSprite.frameRects[4]) - screenWidth / 10;
      int y = (screenHeight >> 1) + (titleSprite.frameRects.length == 2 ? titleSprite.frameRects[1] : titleSprite.frameRects[5]);
      drawSprite(screenGfx, titleSprite, 1, x + randomBelow(2) * shake, y + randomBelow(1) * shake, 20, 0);
    }
  }

  private void drawLoadingScreen(Graphics g) {
    drawSplash();
    // The step is 6 - loadStage: 1 of 6 at stage 5, full at stage 0.
    drawProgressBar(g, readTextLine((byte) 2, (byte) 0), 5 - loadStage + 1, 6);
  }

  private void drawProgressBar(Graphics g, String label, int step, int steps) {
    g.setColor(0xFF555555);
    g.fillRect(0, 185, screenWidth, screenHeight - 185);
    g.setColor(0);
    g.fillRect(0, 185, screenWidth, 1);
    fontSprite.variant[0] = 3;
    drawText(label, 2, 185 + (screenHeight - 185 - 12) / 2 + 12, 36);
    // Example: a label 40 pixels wide puts the bar at x 44, 130 wide, at y 185 + 7 = 192; step 3
    // of 6 fills 65, drawn as a 63-pixel red bar inside the 1-pixel border.
    int barX = 2 + measureText(label) + 2;
    int barY = 185 + (screenHeight - 185 - 6 >> 1);
    int barWidth = screenWidth - 2 - barX;
    int filled = step * barWidth / steps;
    g.setColor(0);
    g.fillRect(barX, barY, barWidth, 6);
    g.setColor(0xFFFF0000);
    g.fillRect(barX + 1, barY + 1, filled - 2, 4);
  }

  private void drawMenu(Graphics g) {
    if (menuMode == 0) {
      drawMenuList(g);
    } else if (menuMode == 1) {
      drawHelp(g);
    }
  }

  private void drawHelp(Graphics g) {
    // The first line of a page is centred as its title and the rest follow at 24-pixel steps; the
    // marks at top and bottom show that earlier or later pages exist.
    byte first = 0;
    for (int i = 0; i < menuPage; ++i) {
      first += pageItemCounts[i];
    }
    drawMenuFrame(g, (byte) 7, (byte) 4, (byte) 8);
    drawText(readTextLine(first, (byte) 2), screenWidth / 2, 40, 1);
    for (int i = 0; i < pageItemCounts[menuPage] - 1; ++i) {
      drawText(readTextLine((byte) (first + i + 1), (byte) 2), 4, 40 + 24 * (i + 1), 4);
    }
    if (menuPage > 0) {
      drawText("^", screenWidth / 2, 185, 1);
    }
    if (menuPage < pageItemCounts.length - 1) {
      drawText("_", screenWidth / 2, screenHeight - 1, 33);
    }
  }

  /**
   * Draws the menu as a horizontally scrolling strip with the selected item
   * centered between two soft-key boxes.
   */
  private void drawMenuList(Graphics g) {
    drawSplash();
    // The strip is redrawn only while no soft key waits, so the tick a soft key is pressed keeps
    // the old strip.
    if (keyState == 0) {
      // Start x is the centre minus one full copy of the items, so the middle copy is used, minus
      // the items before the selection, then moved so the selected item is centred; that item is
      // drawn again over it with the other font image and a '<' prefix.
      menuX = (short) (screenWidth / 2);
      for (int i = 0; i < menuItemCounts[menuLevel]; ++i) {
        menuX -= itemWidths[i];
      }
      for (int i = 0; i < menuIndex; ++i) {
        menuX -= itemWidths[i];
      }
      menuX -= itemWidths[menuIndex] / 2 - measureText(">") / 2;
      g.setColor(0x1144);
      g.fillRect(0, 185, screenWidth, screenHeight - 185);
      fontSprite.variant[0] = 4;
      drawText(menuLabel, menuX, 185 + (screenHeight - 185 - 12) / 2 + 12, 36);
      fontSprite.variant[0] = 3;
      int first = 0;
      for (int i = 0; i < menuLevel; ++i) {
        first += menuItemCounts[i];
      }
      int total = 0;
      for (int i = 0; i < menuItemCounts.length; ++i) {
        total += menuItemCounts[i];
      }
      String text = "<" + readTextLine((byte) (first + menuIndex), (byte) 1);
      if (menuLevel == 1) {
        if (menuIndex == 1) {
          text = text + readTextLine((byte) (total + MainClass.instance.vibrationEnabled), (byte) 1);
        } else if (menuIndex == 0) {
          text = text + readTextLine((byte) (total + MainClass.instance.soundEnabled), (byte) 1);
        } else if (menuIndex == 2) {
          text = text + " " + Integer.toString(MainClass.instance.lapCount);
        }
      }
      String label = text + ">";
      int labelX = screenWidth / 2 - (itemWidths[menuIndex] + measureText(">")) / 2;
      g.setColor(0x1144);
      g.fillRect(labelX - 1, 185, measureText(label) + 1, screenHeight - 185);
      drawText(label, labelX, 185 + (screenHeight - 185 - 12) / 2 + 12, 36);
    }

    // Soft-key boxes:
    g.setColor(0);
    g.fillRect(0, 185, screenWidth, 1);
    g.fillRect(0, 185, 20, screenHeight - 185);
    // The box of the pressed key is highlighted for one frame, since lastKeyCode is cleared after
    // drawing.
    if (lastKeyCode == -6 || lastKeyCode == -5) {
      g.setColor(0xFF001144);
      g.fillRect(1, 186, 18, screenHeight - 185 - 2);
    }
    g.setColor(0);
    g.fillRect(screenWidth - 20, 185, 20, screenHeight - 185);
    if (lastKeyCode == -7 || lastKeyCode == -5) {
      g.setColor(0xFF001144);
      g.fillRect(screenWidth - 19, 186, 18, screenHeight - 185 - 2);
    }
    lastKeyCode = 0;
    drawText(readTextLine((byte) 9, (byte) 0), 10, 185 + (screenHeight - 185 - 12) / 2 + 12, 33);
    drawText(readTextLine((byte) 9, (byte) 0), screenWidth - 10, 185 + (screenHeight - 185 - 12) / 2 + 12, 33);
  }

  /**
   * Draws a message panel: an optional title, a blinking header, up to four
   * lines of text and a footer. The static part is only drawn on the first frame.
   */
  private void drawResultPanel(Graphics g, String title, String footer, String header, String line1, String line2, String line3, String line4) {
    g.setFont(font);
    // Example with lineHeight 16: footer 24, area 161, body from y 52 and 129 high, rows 32 apart,
    // first text at y 61. The static part is drawn only at frameCounter 0, and later ticks touch
    // only the header band.
    int footerHeight = lineHeight + 8;
    int area = screenHeight - footerHeight - 20;
    int bodyTop = 20 + area / 5;
    int bodyHeight = area - area / 5;
    int rowHeight = bodyHeight / 4;
    int firstRowY = bodyTop + (rowHeight - lineHeight) / 2 + 1;
    if (frameCounter == 0) {
      g.setColor(0xFF001144);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(0xFFEE9900);
      g.fillRect(0, bodyTop, screenWidth, bodyHeight);
      g.setColor(0xFFEE9900);
      g.drawString(footer, screenWidth / 2, screenHeight - footerHeight + (footerHeight - lineHeight) / 2 + 1, 17);
      if (title != null) {
        drawText(title, screenWidth / 2, 16, 33);
      }
      g.setColor(0);
      if (line1 != null) {
        g.drawString(line1, screenWidth / 2, firstRowY, 17);
      }
      g.drawString(line2, screenWidth / 2, firstRowY + rowHeight, 17);
      g.drawString(line3, screenWidth / 2, firstRowY + rowHeight * 2, 17);
      if (line4 != null) {
        g.drawString(line4, screenWidth / 2, firstRowY + rowHeight * 3, 17);
      }
    }
    // The tune starts at tick 5, after the panel is on screen.
    if (frameCounter == 5) {
      playMidi(congratsMidi);
    }
    // The header blinks:
    if (frameCounter % 8 > 4) {
      // Ticks 5 to 7 of every 8 draw the header; the others repaint its band.
      g.setColor(0xFFFFFFFF);
      g.drawString(header, screenWidth / 2, 20 + (area / 5 - lineHeight) / 2 + 1, 17);
      return;
    }
    g.setColor(0xFF001144);
    g.fillRect(0, 20, screenWidth, area / 5);
  }

  private void drawPauseMenu(Graphics g) {
    // The box holds two rows of lineHeight + 4 centred on y 122, the middle of the track view (44
    // + 156 / 2), and is as wide as the longer item plus 8; pauseSelection picks the highlighted
    // row.
    int top = 122 - lineHeight - 4;
    int resumeWidth = font.stringWidth(readTextLine((byte) 0, (byte) 0));
    int quitWidth = font.stringWidth(readTextLine((byte) 1, (byte) 0));
    int width = resumeWidth > quitWidth ? resumeWidth : quitWidth;
    width += 8;
    int left = (screenWidth - width) / 2;
    if (overlay != 0) {
      g.setColor(0);
      g.fillRect(left - 1, top - 1, width + 2, (lineHeight + 4) * 2 + 2);
      g.setColor(0xFF555555);
      g.fillRect(left, top, width, (lineHeight + 4) * 2);
      g.setColor(0xFF001144);
      g.fillRect(left, top + pauseSelection * (lineHeight + 4), width, lineHeight + 4);
      g.setFont(font);
      g.setColor(0xFFFFFFFF);
      g.drawString(readTextLine((byte) 0, (byte) 0), screenWidth / 2, top + 2 + 1, 17);
      g.drawString(readTextLine((byte) 1, (byte) 0), screenWidth / 2, top + 2 + (lineHeight + 4) + 1, 17);
    }
  }

  /**
   * Draws a list of up to 6 cars.
   *
   * @param mode
   *      0 for the race order with times, 1 for the standings with points.
   * @param startY
   *      The y position of the first row.
   * @param showAll
   *      1 to draw every rider, 0 to highlight and draw only the player.
   */
  private void drawRiderList(Graphics g, byte mode, short startY, byte showAll) {
    // Rows are (205 - 100) / 6 = 17 pixels high. Mode 0 follows carOrder and shows best laps in
    // gameMode 0 and total times otherwise; mode 1 follows sortOrder and shows points.
    int rowHeight = (screenHeight - 66 - 14 - 20) / 6;
    for (byte i = 0; i < Car.carCount; ++i) {
      byte rider;
      int value;
      if (mode == 0) {
        rider = Car.carOrder[i];
        value = gameMode == 0 ? cars[rider].bestLap : cars[rider].totalTime;
      } else {
        rider = Car.sortOrder[i];
        value = cars[rider].score;
      }
      // Meeting car 0 also sets playerRank, which drawResultScreen() reads.
      if (rider == 0) {
        if (showAll == 0) {
          g.setColor(0xFFEE9900);
          g.fillRect(8, startY + i * rowHeight, screenWidth - 50 - 4 - 6 - 8, rowHeight);
        }
        g.setColor(0xFFFF0000);
        playerRank = i;
      } else {
        g.setColor(0);
      }
      String prefix = Integer.toString(i + 1) + "  ";
      if (gameMode == 0) {
        prefix = "";
      }
      int textY = startY + i * rowHeight + (rowHeight - lineHeight) / 2 + 3;
      // The new-record text replaces the player's row on ticks 0 to 3 of every 8. Names come from
      // text block 3 at the car's index, and values are right-aligned at x 116 (anchor 24, TOP |
      // RIGHT).
      if (rider == 0 && newRecord && frameCounter % 8 < 4 && mode == 0) {
        g.drawString(prefix + readTextLine((byte) 11, (byte) 0), 8, textY + 1, 20);
      } else if (showAll == 1 || rider == 0) {
        g.drawString(prefix + readTextLine(rider, (byte) 3), 8, textY + 1, 20);
        drawTime((short) (screenWidth - 50 - 4 - 6), (short) textY, value, g, mode, 24);
      }
    }
  }

  /**
   * Draws the screen shown after a race, with the results list.
   */
  private void drawRaceResults(Graphics g) {
    g.setFont(font);
    // Example: the list is 105 high from y 80 with its header from y 66, and listY is 80 + 3 = 83,
    // so the six 17-pixel rows end at the list's bottom.
    int listHeight = screenHeight - 66 - 14 - 20;
    int listTop = screenHeight - 20 - listHeight;
    int headerTop = listTop - 14;
    // The splash fills only the area above the header.
    g.setClip(0, 0, screenWidth, headerTop);
    g.clipRect(0, 0, screenWidth, headerTop);
    drawSprite(screenGfx, splashSprite, 0, 0, 0, 20, 0);
    g.setColor(0xFF001144);
    g.fillRect(0, 65, 176, 1);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xFF001144);
    g.fillRect(0, headerTop, screenWidth, screenHeight - headerTop);
    int color = 0xFFEE9900;
    // The standings page of a full gameMode 2 race uses a white list.
    if (gameMode == 2 && raceStartFlag == 0 && resultsPage == 1) {
      color = 0xFFFFFFFF;
    }
    g.setColor(color);
    g.fillRect(0, listTop, screenWidth, listHeight);
    short listY = (short) (listTop + (listHeight - listHeight / 6 * 6));
    int title;
    if (gameMode == 0) {
      title = 65;
      drawRiderList(g, (byte) 0, (short) 88, (byte) 1);
    } else if (gameMode == 1) {
      title = 33;
      drawRiderList(g, (byte) 0, listY, (byte) 1);
    } else if (raceStartFlag == 1) {
      title = 32;
      drawRiderList(g, (byte) 0, listY, (byte) 1);
    } else if (resultsPage == 0) {
      title = 33;
      drawRiderList(g, (byte) 0, listY, (byte) 1);
      raceTimes[currentLevel] = cars[0].totalTime;
    } else {
      title = 34;
      drawRiderList(g, (byte) 1, listY, (byte) 1);
    }
    drawText(readTextLine((byte) title, (byte) 0), 8, headerTop + 1 + 12, 36);
    g.setColor(0xFF0000);
    g.setClip(screenWidth - 50 - 4, listTop + 4, 50, listHeight - 8);
    g.clipRect(screenWidth - 50 - 4, listTop + 4, 50, listHeight - 8);
    // Places the splash so its point (126, 133) lands on the centre (147, 132) of the 50-pixel
    // window right of the list.
    int imageX = -(126 - (screenWidth - 50 - 4 + 25));
    int imageY = -(133 - (listTop + 4 + (listHeight - 8) / 2));
    drawSprite(screenGfx, splashSprite, 0, imageX, imageY, 20, 0);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    g.fillRect(screenWidth - 29, screenHeight - 20, 29, screenHeight - (screenHeight - 20));
    if (keyState == -7) {
      g.setColor(0xFF001144);
      g.fillRect(screenWidth - 28, screenHeight - 20 + 1, 27, screenHeight - 1 - (screenHeight - 20 + 1));
    }
    drawText(readTextLine((byte) 9, (byte) 0), screenWidth - 14, screenHeight - 20 + 4 + 12, 33);
    // A record redraws the player's row highlighted over the list and plays the record tune at
    // tick 3.
    if (newRecord && (gameMode == 1 || gameMode == 2 && resultsPage == 0)) {
      drawRiderList(g, (byte) 0, listY, (byte) 0);
      if (frameCounter == 3) {
        playMidi(recordMidi);
      }
    }
  }

  /**
   * Draws the current scene to the screen.
   */
  private void drawCurrentScreen(Graphics g) {
    // Sprite and text helpers draw through screenGfx, so it must point at this paint's Graphics
    // before any of them run.
    screenGfx = g;
    if (phase == 7) {
      drawTitleBackground(g);
      return;
    }
    if (phase == 2) {
      drawLoadingScreen(g);
      return;
    }
    if (phase == 1) {
      drawMenu(g);
      return;
    }
    if (phase == 3) {
      drawLevelSelect(g);
      return;
    }
    if (phase == 9) {
      drawRaceResults(g);
      return;
    }
    if (phase == 8) {
      drawResultScreen(g);
      return;
    }
    if (phase == 5) {
      drawLevelIntro(g);
      return;
    }
    if (phase == 4) {
      drawGameFrame(g);
    }
  }

  /**
   * Draws the level selection screen, showing the circuit of the selected
   * level and its best time.
   */
  private void drawLevelSelect(Graphics g) {
    g.setColor(0xFF001144);
    g.fillRect(0, 0, screenWidth, screenHeight);
    byte title;
    if (gameMode < 2) {
      title = 14;
    } else if (raceStartFlag == 1) {
      title = 30;
    } else {
      title = 29;
    }
    drawText(readTextLine(title, (byte) 0), 2, 16, 36);
    // Example: listTop is (205 - 172) / 2 + 20 = 36; rows are 22 high, six shown, and the circuit
    // box is 118 wide from x 48.
    int listTop = (screenHeight - 20 - 20 - 132) / 2 + 20;
    int circuitY = listTop + (88 - circuitSprite.frameRects[1]) / 2;
    int boxWidth = screenWidth - 10 - 48;
    int circuitX = 48 + (boxWidth - circuitSprite.frameRects[0]) / 2;
    g.setFont(font);
    // gameMode 2 shows the series' current level, and handleLevelSelectInput() ignores up and down
    // there.
    byte level = gameMode < 2 ? selectedLevel : currentLevel;
    // The list scrolls by one row to show the seventh level:
    int scroll = 0;
    if (level == 6) {
      scroll = 1;
    }
    g.setColor(0xFFEE9900);
    g.fillRect(0, 21, screenWidth, screenHeight - 20 - 21);
    g.setColor(0);
    for (int i = 0; i < 6; ++i) {
      g.fillRect(17, listTop + 3 + i * 22, 29, 16);
    }
    g.setColor(0xFFFFFFFF);
    g.fillRect(48, listTop, boxWidth, 132);
    g.fillRect(2, listTop + (level - scroll) * 22, 46, 22);
    short flagHeight = flagSprite.frameRects[1];
    drawSprite(screenGfx, flagSprite, bannerFrames[level], 3, listTop + (22 - flagHeight) / 2 + (level - scroll) * 22, 20, 0);
    fontSprite.variant[0] = 4;
    for (int i = scroll; i < 6 + scroll; ++i) {
      if (level != i) {
        drawText(readTextLine((byte) (52 + i), (byte) 0), 20, listTop + 17 + (i - scroll) * 22, 36);
      }
    }
    fontSprite.variant[0] = 3;
    drawText(readTextLine((byte) (52 + level), (byte) 0), 20, listTop + 17 + (level - scroll) * 22, 36);
    drawText(readTextLine((byte) 31, (byte) 0), 48 + boxWidth * 3 / 8, listTop + 132 - lineHeight - 4 - 4, 33);
    // A locked level shows dashes and a blinking notice instead of its circuit and best time; the
    // best time row follows lapCount as in setState().
    if (isLevelUnlocked(level)) {
      drawSpriteFrameAt(screenGfx, circuitSprite, 0, level, circuitX, circuitY, 20, 0);
      g.setColor(0xFF000000);
      drawTime((short) (48 + boxWidth * 3 / 8), (short) (listTop + 132 - lineHeight - 4),
          MainClass.bestTimes[(MainClass.instance.lapCount >> 1) - 1][level], g, (byte) 0, 17);
    } else {
      g.setColor(0xFF000000);
      g.drawString("-----", 48 + boxWidth * 3 / 8, listTop + 132 - lineHeight - 4 + 1, 17);
    }
    // The bottom mark appears only when level 6 is unlocked and not selected, the top mark when it
    // is selected.
    if (level != 6 && isLevelUnlocked((byte) 6)) {
      drawText("_", 50, listTop + 132 - 2, 36);
    } else if (level == 6) {
      drawText("^", 50, listTop + 2 - 4, 20);
    }
    if (!isLevelUnlocked(level)) {
      int lockTop = listTop + 66 - lineHeight - lineHeight;
      g.setColor(0xFFEE6600);
      g.fillRect(48, lockTop, boxWidth, listTop + 66 - lineHeight + lineHeight - lockTop);
      if (frameCounter % 6 < 3) {
        g.setColor(0xFFFFFFFF);
        g.drawString(readTextLine((byte) 3, (byte) 0), 48 + boxWidth / 2, lockTop + 1, 17);
        g.drawString(readTextLine((byte) 5, (byte) 0), 48 + boxWidth / 2, listTop + 66 - lineHeight + 1, 17);
      }
    }
    g.setColor(0);
    g.fillRect(0, screenHeight - 20, 20, 20);
    if (keyState == -6) {
      g.setColor(0xFF001199);
      g.fillRect(1, screenHeight - 19, 18, 18);
    }
    drawText(readTextLine((byte) 4, (byte) 0), 7, screenHeight - 4, 36);
    g.setColor(0);
    g.fillRect(screenWidth - 21, screenHeight - 20, 21, 20);
    if (keyState == -7 || keyState == -5) {
      g.setColor(0xFF001144);
      g.fillRect(screenWidth - 20, screenHeight - 19, 19, 18);
    }
    drawText(readTextLine((byte) 9, (byte) 0), screenWidth - 10, screenHeight - 4, 33);
  }

  /**
   * Draws the start lights, which go out one by one before the start.
   */
  private void drawStartLights() {
    // Ticks 4 to 9 show 3 lit lights, 10 to 15 two, 16 to 21 one and 22 to 27 none; outside that
    // window all 4 are lit, and drawGameFrame() stops calling this at tick 34. Lit lights start at
    // x 72, unlit ones fill from x 96 leftwards.
    byte litCount = frameCounter >= 4 && frameCounter <= 27 ? (byte) (4 - ((frameCounter - 4) / 6 + 1)) : (byte) 4;
    for (byte i = 0; i < litCount; ++i) {
      drawSprite(screenGfx, trafficSprite, 0, 72 + i * 8, 44, 20, 0);
    }
    byte offCount = (byte) (4 - litCount);
    for (byte i = 0; i < offCount; ++i) {
      drawSprite(screenGfx, trafficSprite, 1, 96 - i * 8, 44, 20, 0);
    }
  }

  /**
   * Draws the screen announcing a newly unlocked level.
   */
  private void drawLevelIntro(Graphics g) {
    String line2;
    byte line3Id;
    // Unlocking level 6 gets its own pair of lines.
    if (currentLevel + 1 == 6) {
      line2 = readTextLine((byte) 20, (byte) 0);
      line3Id = 21;
    } else {
      line2 = readTextLine((byte) 18, (byte) 0);
      line3Id = 19;
    }
    String line3 = readTextLine(line3Id, (byte) 0);
    drawResultPanel(g, null, readTextLine((byte) 10, (byte) 0), readTextLine((byte) 40, (byte) 0), null, line2, line3, null);
  }

  private static void playMidi(String midi) {
    // Silent while paused or with sound off.
    if (MainClass.instance.soundEnabled == 1 && overlay == 0) {
      MainClass.playSound(midi);
    }
  }

  /**
   * Starts the vibrator; checkVibrate() stops it after the given time.
   *
   * @param duration
   *      Milliseconds, at least 20.
   */
  public static void vibrate(int duration) {
    if (MainClass.instance.vibrationEnabled == 1 && overlay == 0) {
      // A request within the previous vibration's length plus 50 ms is dropped; the device is
      // asked for 1000 ms and checkVibrate() stops it after duration, which is at least 20 ms.
      if (System.currentTimeMillis() - lastVibrateTime < vibrateLength + 50) {
        return;
      }
      if (duration < 20) {
        duration = 20;
      }
      try {
        lastVibrateTime = System.currentTimeMillis();
        vibrateLength = duration;
        Display.getDisplay(MainClass.instance).vibrate(1000);
      } catch (IllegalStateException e) {
        vibrateLength = 0;
        Display.getDisplay(MainClass.instance).vibrate(0);
      }
    }
  }

  /**
   * Draws the given text with the bitmap font, using the given anchor bits.
   */
  private void drawText(String text, int x, int y, int anchor) {
    // Anchor bits follow Graphics: 8 (RIGHT) and 1 (HCENTER) shift x by the measured width, and
    // without 32 (BOTTOM) y is taken as the top and moved down by the glyph height; glyphs are
    // then drawn 12 pixels above y - 1.
    byte[] bytes = text.getBytes();
    int textWidth = measureText(text);
    if ((anchor & 8) == 8) {
      x -= textWidth;
    } else if ((anchor & 1) == 1) {
      x -= textWidth / 2;
    }
    if ((anchor & 0x20) != 32) {
      y += fontSprite.frameRects[1];
    }
    y--;
    for (int i = 0; i < text.length(); ++i) {
      // ASCII bytes map to glyph code - 32, so 'A' (65) is glyph 33; negative bytes, 161 and up as
      // unsigned values, go through charIndex.
      short code = bytes[i];
      // Bytes above 127 are accented characters:
      short charId = code < 0 ? charIndex[code + 256 - 161] : (short) (code - 32);
      if (x > -10 || x < screenWidth) {
        // variant[0] 3 picks the font's first image and any other value the second.
        drawSpriteFrameAt(screenGfx, fontSprite, charId, fontSprite.variant[0] == 3 ? 0 : 1, x, y - 12, 20, 0);
      }
      x += charWidths[charId];
    }
  }

  private static void updateCornerWarning() {
    // The clear request is handled first, so the warning can restart in the same tick; eventFlags
    // >> 1 == 1 needs bit 1 set and no higher bits.
    if ((eventFlags & 1) == 1) {
      flashCounter = 0;
      eventFlags &= 0xfe;
    }
    if (eventFlags >> 1 == 1 && flashCounter == 0 && cars[0].segmentProgress > eventThreshold) {
      flashCounter = 1;
    }
  }

  /**
   * Handles the key presses on the help pages.
   */
  private void handleHelpInput() {
    // The left soft key returns to the main menu; 2 and 8 turn pages within range, and only a
    // handled key resets frameCounter.
    if (keyState == -6) {
      buildMenuItems((byte) 0, defaultMenuItems[0]);
      keyState = 0;
    } else {
      if (pendingKey == KEY_NUM2 && menuPage != 0) {
        --menuPage;
      } else if (pendingKey == KEY_NUM8 && menuPage < pageItemCounts.length - 1) {
        ++menuPage;
      } else {
        return;
      }
      pendingKey = 0;
    }
    frameCounter = 0;
  }

  /**
   * Advances the race by one step.
   */
  private void updateRace() {
    // Order: cars move, the corner warning updates, cars are ordered, collisions run, then the
    // finish countdown, and last the camera deltas for the next paint.
    for (int i = 0; i < Car.carCount; i++) {
      cars[i].stepCar();
    }
    updateCornerWarning();
    Car.sortByLap((byte) 1);
    Car.checkCollisions();
    if (Car.finishTimer != 0) {
      --Car.finishTimer;
      // When the end timer reaches 1, results are settled once. Unfinished cars get their lap
      // time plus 0 to 4.9 s at random (randomBelow(50) * 100 ms) before the final sort.
      if (Car.finishTimer == 1) {
        // Riders that did not finish get an estimated time:
        for (byte i = 0; i < Car.carCount; ++i) {
          if (cars[i].finished == 0) {
            cars[i].totalTime += cars[i].lapTime + randomBelow(50) * 100;
          }
        }
        // Final order after the estimated times; in a full gameMode 2 race the winner gets a win,
        // each car gets pointsTable by position, and the standings order follows.
        Car.sortByLap((byte) 0);
        if (gameMode == 2 && raceStartFlag == 0) {
          cars[Car.carOrder[0]].wins++;
          for (byte i = 0; i < Car.carCount; ++i) {
            cars[Car.carOrder[i]].score += pointsTable[i];
          }
          Car.sortByScore();
        }
        // checkRecord() may store the time, so it is asked once, when the results are settled.
        newRecord = checkRecord();
        pendingState = 9;
      }
    }
    updateDeltas();
  }

  /**
   * Activates the selected menu item.
   */
  private void activateMenuItem() {
    // Main menu: 0 help, 1 mode list, 2 options, 3 exit. Options: 0 and 1 toggle sound and
    // vibration (~x & 1 turns 1 into 0 and 0 into 1), 2 steps the laps 3, 5, 7, 3, and any other
    // item saves and goes back. Mode list: item 3 goes back, the others set gameMode and advance
    // to the selector.
    if (menuLevel == 0) {
      if (menuIndex == 0) {
        enterSubmenu();
      } else if (menuIndex == 1) {
        buildMenuItems((byte) 2, defaultMenuItems[2]);
      } else if (menuIndex == 2) {
        buildMenuItems((byte) 1, defaultMenuItems[1]);
      } else if (menuIndex == 3) {
        exitRequested = true;
      }
    } else if (menuLevel == 1) {
      if (menuIndex == 1) {
        MainClass.instance.vibrationEnabled = (byte) (~MainClass.instance.vibrationEnabled & 1);
        buildMenuItems((byte) 1, (byte) 127);
      } else if (menuIndex == 0) {
        MainClass.instance.soundEnabled = (byte) (~MainClass.instance.soundEnabled & 1);
        buildMenuItems((byte) 1, (byte) 127);
      } else if (menuIndex == 2) {
        MainClass.instance.lapCount += 2;
        if (MainClass.instance.lapCount > 7) {
          MainClass.instance.lapCount = 3;
        }
        buildMenuItems((byte) 1, (byte) 127);
      } else {
        buildMenuItems((byte) 0, defaultMenuItems[0]);
        MainClass.instance.saveData((byte) 0);
      }
    } else if (menuLevel == 2) {
      gameMode = menuIndex;
      raceStartFlag = gameMode == 1 ? (byte) 0 : (byte) 1;
      if (menuIndex == 3) {
        buildMenuItems((byte) 0, defaultMenuItems[0]);
        return;
      }
      pendingState = 127;
    }
  }

  /**
   * Handles the input at the menu.
   */
  private void handleMenuInput() {
    // With no soft key waiting, 4 or 2 and 6 or 8 move the selection, wrapping at both ends, and
    // reaching the default item rebuilds the strip; a waiting soft key or fire activates the
    // selected item.
    if (menuMode == 0) {
      if (keyState == 0) {
        if (pendingKey == KEY_NUM4 || pendingKey == KEY_NUM2) {
          menuIndex--;
          if (menuIndex < 0) {
            menuIndex = (byte) (menuItemCounts[menuLevel] - 1);
          }
          menuX += itemWidths[menuIndex] + measureText(">");
          if (defaultMenuItems[menuLevel] == menuIndex) {
            buildMenuItems(menuLevel, defaultMenuItems[menuLevel]);
          }
          pendingKey = 0;
        } else if (pendingKey == KEY_NUM6 || pendingKey == KEY_NUM8) {
          menuX -= itemWidths[menuIndex] + measureText(">");
          menuIndex++;
          if (menuIndex > menuItemCounts[menuLevel] - 1) {
            menuIndex = 0;
          }
          if (defaultMenuItems[menuLevel] == menuIndex) {
            buildMenuItems(menuLevel, defaultMenuItems[menuLevel]);
          }
          pendingKey = 0;
        }
        return;
      }
      activateMenuItem();
      keyState = 0;
    } else if (menuMode == 1) {
      handleHelpInput();
    }
  }

  /**
   * Handles the key presses at the pause menu.
   */
  private void handlePauseInput() {
    // A soft key opens the pause menu during a race or closes it: with item 1 selected it builds
    // the main menu and asks for phase 1, with item 0 the race goes on.
    if (keyState != 0) {
      if (overlay == 0) {
        overlay = -1;
        pauseSelection = 0;
      } else {
        if (pauseSelection != 0) {
          buildMenuItems((byte) 0, defaultMenuItems[0]);
          pendingState = 1;
        }
        overlay = 0;
      }
      keyState = 0;
      return;
    }
    if (pendingKey == KEY_NUM2 && overlay != 0 && pauseSelection != 0) {
      pauseSelection = 0;
    } else if (pendingKey == KEY_NUM8 && overlay != 0 && pauseSelection != 1) {
      pauseSelection = 1;
    } else {
      return;
    }
    pendingKey = 0;
  }

  /**
   * Runs one step of the current state.
   */
  private void update() {
    checkVibrate();
    // A pending state change uses the whole tick; the next tick starts the new screen at
    // frameCounter 1.
    if (pendingState != 0) {
      setState(pendingState);
      pendingState = 0;
      return;
    }
    if (overlay == 0) {
      // frameCounter stops while paused; if it overflows to 0 it restarts at 5000, so it never
      // returns to the small values that start timed effects.
      ++frameCounter;
      if (frameCounter == 0) {
        frameCounter = 5000;
      }
    }
    if (phase == 7) {
      if (frameCounter == 5) {
        playMidi(titleMidi);
      }
      // The title advances by itself after 100 ticks, at least 10 seconds at 100 ms per tick.
      if (frameCounter > 100) {
        pendingState = 127;
      }
      return;
    }
    if (phase == 2) {
      if (frameCounter == 1) {
        playMidi(menuMidi);
      }
      if (loadStage == 0) {
        pendingState = 127;
        return;
      }
      loadSprites();
    } else if (phase == 1) {
      handleMenuInput();
    } else if (phase == 4) {
      // Race input and movement wait 30 ticks, while the start lights show.
      if (frameCounter > 30) {
        handlePauseInput();
        if (overlay == 0) {
          updateRace();
        }
      }
    } else if (phase == 9) {
      if (keyState == -7) {
        MainClass.stopSound();
        pendingState = 127;
      }
    } else if (phase == 3) {
      handleLevelSelectInput();
    }
  }

  /**
   * Handles the input at the level selector.
   */
  private void handleLevelSelectInput() {
    // In gameMode 0 and 1, 8 and 2 cycle through levels 0 to 5, plus 6 when unlocked. Example:
    // from 5 with level 6 locked, 8 gives 6 and wraps to 0; 2 from 0 goes to 6 or 5.
    if (pendingKey == KEY_NUM8 && gameMode < 2) {
      pendingKey = 0;
      ++selectedLevel;
      if (selectedLevel == 6 && !isLevelUnlocked(selectedLevel) || selectedLevel == 7) {
        selectedLevel = 0;
      }
      return;
    }
    if (pendingKey == KEY_NUM2 && gameMode < 2) {
      pendingKey = 0;
      --selectedLevel;
      if (selectedLevel == -1) {
        selectedLevel = isLevelUnlocked((byte) 6) ? (byte) 6 : (byte) 5;
      }
      return;
    }
    // The left soft key goes back, resetting a locked selection to level 0. The right soft key or
    // fire copies the choice to currentLevel in gameMode 0 and 1 and starts only if selectedLevel
    // is unlocked; setState(127) from phase 3 runs startRace().
    if (keyState != -7 && keyState != -5) {
      if (keyState == -6) {
        keyState = 0;
        if (!isLevelUnlocked(selectedLevel)) {
          selectedLevel = 0;
          currentLevel = 0;
        }
        buildMenuItems((byte) 0, defaultMenuItems[0]);
        pendingState = 1;
      }
      return;
    }
    keyState = 0;
    if (gameMode < 2) {
      currentLevel = selectedLevel;
    }
    if (isLevelUnlocked(selectedLevel)) {
      setState((byte) 127);
    }
  }

  /**
   * Stops the vibrator once its time is over. Called at each update().
   */
  private static void checkVibrate() {
    if (MainClass.instance.vibrationEnabled == 1 && vibrateLength > 0
        && System.currentTimeMillis() - lastVibrateTime >= vibrateLength) {
      Display.getDisplay(MainClass.instance).vibrate(0);
      vibrateLength = 0;
    }
  }

  private void rightStripOffsets() {
    // Example: trackX 100, deltaX 10 gives visibleWidth 158, start 8, tileOffsetX 8 + 150 / 12 *
    // 12 = 152, visibleColumns (168 - 152 + 11) / 12 = 2 and firstColumn 252.
    drawX = -deltaX;
    int start = 12 - trackX % 12;
    tileOffsetX = start + (visibleWidth - start) / 12 * 12;
    visibleColumns = (168 - tileOffsetX + 11) / 12;
    firstColumn = wrapTrackSum(trackX, tileOffsetX);
  }

  public static int randomBelow(int n) {
    // Maps 0..99 onto 0..n by dividing by 101 / (n + 1): n 4 divides by 20, giving 0..4 evenly,
    // while n 50 divides by 1, so 50..99 all become 50. n must stay between 0 and 100.
    int x = (Math.abs(random.nextInt()) % 100) / (101 / (n + 1));
    return x > n ? n : x;
  }

  public final void run() {
    // One tick per call: sleeps the rest of 100 ms since the last tick, updates, then paints at
    // once with serviceRepaints() so the frame matches the update. Re-queuing through
    // callSerially() runs the next tick on the display thread after pending events, and
    // exitRequested ends the chain and exits.
    Thread.yield();
    frameTime = System.currentTimeMillis();
    if (frameTime - lastTickTime < 100L) {
      try {
        Thread.sleep(100L - (frameTime - lastTickTime));
      } catch (Exception e) {
      }
    }
    frameTime = System.currentTimeMillis();
    lastTickTime = frameTime;
    update();
    repaint();
    serviceRepaints();
    if (!exitRequested && MainClass.instance != null) {
      Display.getDisplay(MainClass.instance).callSerially(this);
    }
    if (exitRequested) {
      MainClass.exitGame();
    }
  }

  /**
   * Draws the track view. After the first frame, the previous frame is
   * scrolled and only the uncovered tiles are drawn.
   */
  private void drawTrack(Graphics g) {
    // trackX and trackY wrap the camera into the map: positive values by modulo, negative ones by
    // one map size.
    trackX = cameraX;
    trackY = cameraY;
    if (trackX >= 1536) {
      trackX -= 1536 * (trackX / 1536);
    } else if (trackX < 0) {
      trackX += 1536;
    }
    if (trackY >= 3072) {
      trackY -= 3072 * (trackY / 3072);
    } else if (trackY < 0) {
      trackY += 3072;
    }
    // A full redraw restores the first buffer pair and draws 15 x 14 tiles (180 x 168 pixels),
    // enough for the 168 x 156 view with partial tiles at its top-left.
    if (fullRedraw) {
      blitGfx = initialBlitGfx;
      spareBlitGfx = initialSpareBlitGfx;
      activeGfx = initialActiveGfx;
      backGfx = initialBackGfx;
      frontImage = initialFrontImage;
      backImage = initialBackImage;
      activeGfx.setClip(0, 0, frontImage.getWidth(), frontImage.getHeight());
      backGfx.setClip(0, 0, backImage.getWidth(), frontImage.getHeight());
      drawTileRows(trackX - trackX % 12, trackY - trackY % 12, 15, 14, -trackX % 12, -trackY % 12);
      g.setClip(4, 44, 168, 156);
      g.drawImage(frontImage, 4, 44, 20);
      swapBuffers();
      fullRedraw = false;
    } else {
      // Otherwise the previous frame is shifted by blitScroll() and only uncovered tiles are
      // drawn: full-height columns on the side the camera moved to, then rows for the remaining
      // columns at the top or bottom, with track marks drawn after the tiles.
      visibleHeight = 156 - Math.abs(deltaY);
      visibleWidth = 168 - Math.abs(deltaX);
      if (deltaX <= 0) {
        leftStripOffsets();
        if (deltaY <= 0) {
          topStripOffsets();
          blitScroll();
          drawTileColumns(firstColumn, firstRow, visibleColumns, 14, tileOffsetX, tileOffsetY);
          drawTileRows(wrapTrackSum(firstColumn, visibleColumns * 12), firstRow, 15 - visibleColumns, visibleRows,
              tileOffsetX + visibleColumns * 12, tileOffsetY);
        } else if (deltaY > 0) {
          bottomStripOffsets();
          blitScroll();
          drawTileColumns(firstColumn, trackY - trackY % 12, visibleColumns, 14, tileOffsetX, -trackY % 12);
          drawTileRows(wrapTrackSum(firstColumn, visibleColumns * 12), firstRow, 15 - visibleColumns, visibleRows,
              tileOffsetX + visibleColumns * 12, tileOffsetY);
        } else {
          drawY = 0;
          blitScroll();
          drawTileColumns(firstColumn, trackY - trackY % 12, visibleColumns, 14, tileOffsetX, -trackY % 12);
        }
        Car.drawTrackMarks(activeGfx);
      } else if (deltaX > 0) {
        rightStripOffsets();
        if (deltaY < 0) {
          topStripOffsets();
          blitScroll();
          drawTileColumns(firstColumn, firstRow, visibleColumns, 14, tileOffsetX, tileOffsetY);
          drawTileRows(trackX - trackX % 12, firstRow, 15 - visibleColumns, visibleRows, -trackX % 12, tileOffsetY);
        } else if (deltaY > 0) {
          bottomStripOffsets();
          blitScroll();
          drawTileColumns(firstColumn, trackY - trackY % 12, visibleColumns, 14, tileOffsetX, -trackY % 12);
          drawTileRows(trackX - trackX % 12, firstRow, 15 - visibleColumns, visibleRows, -trackX % 12, tileOffsetY);
        } else {
          drawY = 0;
          blitScroll();
          drawTileColumns(firstColumn, trackY - trackY % 12, visibleColumns, 14, tileOffsetX, -trackY % 12);
        }
        Car.drawTrackMarks(activeGfx);
      } else {
        if (deltaY < 0) {
          topStripOffsets();
        } else if (deltaY > 0) {
          bottomStripOffsets();
        }
        if (deltaY != 0) {
          drawX = 0;
          blitScroll();
          drawTileRows(trackX - trackX % 12, firstRow, 15, visibleRows, -trackX % 12, tileOffsetY);
          Car.drawTrackMarks(activeGfx);
        }
      }
      // The finished frame is shown in the view, then the buffers swap so it becomes the back
      // image the next tick scrolls.
      g.setClip(4, 44, 168, 156);
      g.drawImage(frontImage, 4, 44, 20);
      swapBuffers();
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    activeGfx.setClip(0, 0, frontImage.getWidth(), frontImage.getHeight());
  }

  /**
   * Prepares a race: loads the level, places the cars on the grid and
   * resets the camera and the HUD.
   */
  private void startRace() {
    loadLevelAssets(currentLevel);
    // The first round of the championship mode is a single lap:
    totalLaps = gameMode == 2 && raceStartFlag == 1 ? (byte) 1 : MainClass.instance.lapCount;
    // sizeDivisor is 8 for 1 or 3 laps, 4 for 5 and 2 for 7.
    Car.sizeDivisor = 8;
    if (totalLaps == 5) {
      Car.sizeDivisor = 4;
    } else if (totalLaps == 7) {
      Car.sizeDivisor = 2;
    }
    // A single racer mode means only the user's rider:
    Car.carCount = gameMode == 0 ? (byte) 1 : (byte) 6;
    fullRedraw = true;
    sceneDirty = true;
    for (byte i = 0; i < Car.carCount; ++i) {
      // Time attack puts cars 1..5 in slots 0..4 and the player in slot 5. Later championship
      // races keep carOrder from the previous result, so the grid follows it.
      if (gameMode == 1) {
        Car.carOrder[i] = (byte) (i == 5 ? 0 : i + 1);
      } else if (gameMode != 2 || raceStartFlag == 1) {
        Car.carOrder[i] = i;
      }
      // Full gameMode 1 and 2 races place each car on its grid slot through carOrder; gameMode 0
      // and the one-lap opener put every car on slot 5's coordinates.
      if (gameMode != 0 && (gameMode != 2 || raceStartFlag != 1)) {
        cars[Car.carOrder[i]].initCar(gridCoordinate(currentLevel, i, (byte) 0), gridCoordinate(currentLevel, i, (byte) 1),
            Car.carOrder[i], (byte) 24, i);
      } else {
        cars[i].initCar(gridCoordinate(currentLevel, 5, (byte) 0), gridCoordinate(currentLevel, 5, (byte) 1), i, (byte) 24, (byte) 0);
      }
    }
    updateCamera();
    prevCameraX = cameraX;
    prevCameraY = cameraY;
    deltaX = 0;
    deltaY = 0;
    // Cached HUD values go to -1 so the first race frame draws each field.
    tenthsDigit = -1;
    tenSecondsDigit = -1;
    secondsDigit = -1;
    minutesDigit = -1;
    shownLap = -1;
    shownPosition = -1;
    bonusCountdown = 0;
    Car.finishTimer = 0;
    needleAngle = 0;
    Car.difficulty = 31;
    flashCounter = 0;
    eventFlags = 0;
  }

  /**
   * Draws the messages shown at the end of the race.
   */
  private void drawFinishMessages(Graphics g) {
    // Car.finishTimer counts down in updateRace(): above 50 the finish text shows, and from 31 to
    // 50 the player's best lap in drawTime()'s format, except in races with raceStartFlag set;
    // both are centred around y 122.
    if (Car.finishTimer > 50) {
      String text;
      if (raceStartFlag == 1) {
        text = readTextLine((byte) 38, (byte) 0);
      } else {
        text = readTextLine((byte) 13, (byte) 0) + " " + readTextLine((byte) 16, (byte) 0);
      }
      drawCenteredText(text, g, 0xFFFFDD00, (short) (122 - lineHeight / 2));
      return;
    }
    if (Car.finishTimer > 30 && Car.finishTimer <= 50 && raceStartFlag == 0) {
      drawCenteredText(readTextLine((byte) 47, (byte) 0), g, 0xFFFFDD00, (short) (102 - lineHeight / 2));
      String pad = cars[0].bestLap % 60000 < 10000 ? "0" : "";
      drawCenteredText(Integer.toString(cars[0].bestLap / 60000) + "'" + pad
          + Integer.toString(cars[0].bestLap % 60000 / 1000) + "''"
          + Integer.toString(cars[0].bestLap % 1000 / 100), g, 0xFFFFFFFF, (short) (141 - lineHeight / 2));
    }
  }

  /**
   * Draws a centered text with a drop shadow.
   */
  private void drawCenteredText(String text, Graphics g, int color, short y) {
    g.setFont(font);
    g.setColor(0xFF000000);
    // The black copy is 2 pixels right and 2 down; anchor 17 is TOP | HCENTER.
    g.drawString(text, screenWidth / 2 + 2, y + 9 + 1, 17);
    g.setColor(color);
    g.drawString(text, screenWidth / 2, y + 7 + 1, 17);
  }

  /**
   * Starts the game loop in its own thread.
   */
  public final synchronized void startThread() {
    // The thread runs only the first tick; run() keeps the loop going through callSerially().
    gameThread = new Thread(this);
    gameThread.start();
  }

  private static int measureText(String text) {
    // Uses the same glyph mapping as drawText(); the width is the sum of charWidths.
    byte[] bytes = text.getBytes();
    int length = text.length();
    int width = 0;
    for (int i = 0; i < length; i++) {
      short code = bytes[i];
      short charId = code < 0 ? charIndex[code + 256 - 161] : (short) (code - 32);
      width += charWidths[charId];
    }
    return width;
  }

  public static int wrapTrackDiff(int a, int b) {
    // Undoes one wrap, so a - b must not be below -1536.
    int d = a - b;
    if (d < 0) {
      d += 1536;
    }
    return d;
  }

  public static int wrapSubY(int a, int b) {
    // Undoes one wrap, so a - b must not be below -3072.
    int d = a - b;
    if (d < 0) {
      d += 3072;
    }
    return d;
  }

  // Swaps the front and back track buffers:
  private static void swapBuffers() {
    // All three pairs swap in the same call, keeping their relation to each other after the swap.
    Graphics blit = blitGfx;
    blitGfx = spareBlitGfx;
    spareBlitGfx = blit;
    Image image = frontImage;
    frontImage = backImage;
    backImage = image;
    Graphics active = activeGfx;
    activeGfx = backGfx;
    backGfx = active;
  }

  private static boolean isLevelUnlocked(byte level) {
    return MainClass.flags[level] != 0;
  }

  private void topStripOffsets() {
    // Vertical counterpart of leftStripOffsets(), for an upward move.
    drawY = -deltaY;
    // Example: trackY 100, deltaY -10 gives tileOffsetY -4, visibleRows (4 + 10 + 11) / 12 = 2 and
    // firstRow 96.
    tileOffsetY = -trackY % 12;
    visibleRows = (-tileOffsetY - deltaY + 11) / 12;
    firstRow = wrapAddY(trackY, tileOffsetY);
  }
}
