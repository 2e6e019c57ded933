/*
 * Runs a complete tile-flipping puzzle game on one full-screen canvas. A game thread loops in run:
 * each pass first calls updateState to act on the latched key, then draws the screen for the
 * current integer state into a fixed 176x208 back buffer, which paint centres on the display.
 * keyPressed and keyReleased run on the event thread; they map digit keys to direction and action
 * codes and latch one key at a time in pressedKey, which updateState releases through consumeKey.
 * In play the player marks a path of cells, kept in the moves byte array, and confirming it runs
 * runSolveSequence, which flips the path tiles, recolours omni tiles, clears rows of one colour
 * and lets tiles fall. Levels come from packed resource files, and the unlocked count and
 * per-chapter solved bits are stored in one record of a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/** Main game canvas: splash, menus, level select and the tile board. */
class PuzzleCanvas extends FullCanvas implements Runnable {
  /**
   * Negative key codes that updateState switches on. keyPressed maps the digit keys 2, 8, 4 and 6
   * onto the first four, maps 1 and 5 onto FIRE, and maps 3 and 7 onto KEY_SOFT_RIGHT; any other
   * device code passes through unchanged.
   */
  static final byte UP = -1;
  static final byte DOWN = -2;
  static final byte LEFT = -3;
  static final byte RIGHT = -4;
  static final byte FIRE = -5;
  static final byte KEY_SOFT_LEFT = -6;
  static final byte KEY_SOFT_RIGHT = -7;

  /**
   * NONE in pressedKey means no key is waiting to be handled.
   */
  static final byte NONE = 0;
  /**
   * Character values: for the number keys MIDP reports the key's character as the key code, so
   * keyPressed can compare keyCode with these directly.
   */
  static final byte KEY_0 = '0';
  static final byte KEY_1 = '1';
  static final byte KEY_2 = '2';
  static final byte KEY_3 = '3';
  static final byte KEY_4 = '4';
  static final byte KEY_5 = '5';
  static final byte KEY_6 = '6';
  static final byte KEY_7 = '7';
  static final byte KEY_8 = '8';
  static final byte KEY_9 = '9';
  static final byte KEY_STAR = '*';
  static final byte KEY_POUND = '#';
  /**
   * Same value as UP, so any switch on key codes can hold only one of the two.
   */
  static final byte KEY_UP_ALT = -1;

  /**
   * These CELL values are not the codes that loadLevel writes into board. Board checks throughout
   * compare against the literal codes 10, 46, 30, 57, 47, 31 and 2, and against the transient
   * codes 32, 16 and 48.
   */
  static final byte CELL_EMPTY = 0;
  static final byte CELL_BLACK = 1;
  static final byte CELL_WHITE = 2;
  static final byte CELL_BLACK_CHAIN = 3;
  static final byte CELL_WHITE_CHAIN = 4;
  static final byte CELL_BALK = 5;
  static final byte CELL_WHITE_UP = 0x10;
  static final byte CELL_OMNI = 6;
  static final byte CELL_END = 10;
  static final byte CELL_BLACK_UP = 11;
  static final byte CELL_MARK = 12;
  static final byte CELL_SEED = 13;

  /**
   * Only these four states are named. The rest are literals: 0 logo, 1 splash, 2 main menu, 3 help
   * text, 4 exit, 5 chapter select, 6 in-game dialog, 10 cursor, 11 path drawing, 12 resolving, 16
   * credits.
   */
  static final byte STATE_RETRY_MENU = 14;
  static final byte STATE_LOAD_CHAPTER = 15;
  static final byte STATE_WIN = 70;
  static final byte STATE_LOSS = 71;

  /**
   * Starts at 0, so the first pass of run starts the image loader and plays the logo.
   */
  private int state = 0;
  private byte pendingKey = 0;
  /**
   * Chapter being played. The win handling in run advances it, and STATE_LOAD_CHAPTER loads it.
   */
  private int levelIndex = 0;
  private int screenWidth;
  private int screenHeight;
  /**
   * Logical resolution of the back buffer. All layout uses these values, not the real screen size,
   * and paint centres the buffer on whatever screen the device has.
   */
  private int canvasWidth = 176;
  private int canvasHeight = 208;
  /**
   * Top-left pixel of the board in the back buffer. STATE_LOAD_CHAPTER recomputes these defaults
   * from the chapter's size so the board is centred.
   */
  private int boardX = 40;
  private int boardY = 60;
  private int cellSize = 16;
  /**
   * Overwritten by loadLevel with the first two bytes of each chapter file. That includes the
   * miniature on the chapter screen, so they describe whichever chapter was loaded last.
   */
  private byte boardCols = 7;
  private byte boardRows = 7;
  /**
   * Every drawing call goes to backGraphics. paint only copies this image to the screen.
   */
  private Image backBuffer;
  Graphics backGraphics;
  /**
   * 20x20 copy of the back-buffer pixels under the cursor. restoreCursorBackdrop puts them back so
   * the cursor can move without redrawing the board.
   */
  private Image cursorImage;
  Graphics cursorGraphics;
  MainMid midlet;
  Image[] blackImages = new Image[6];
  Image[] whiteImages = new Image[6];
  Image[] blackChainImages = new Image[6];
  Image[] whiteChainImages = new Image[6];
  Image balkImage;
  Image[] omnipotentImages = new Image[3];
  Image[] blackUpImages = new Image[4];
  Image[] whiteUpImages = new Image[4];
  Image bgImage;
  Image[] askImages = new Image[6];
  Image winImage;
  Image lossImage;
  Image[] arrowImages = new Image[4];
  Image[] interrogationImages = new Image[3];
  Image[] starImages = new Image[2];
  Image[] blackNumImages = new Image[10];
  Image[] whiteNumImages = new Image[10];
  Image backImage;
  public boolean loading;
  /**
   * Key latched by keyPressed and read by updateState. NONE once it has been handled.
   */
  private int pressedKey;
  /**
   * keyDown is true while the latched key is held. keyFree is true once updateState has handled
   * it. keyPressed takes a new key only when both allow it.
   */
  boolean keyDown;
  boolean keyFree;
  /**
   * Starts at -1 so the first drawSplash call, which increments first, draws frame 0.
   */
  int frameCounter;
  boolean blinkFlag;
  boolean running;
  Image bgTitleImage;
  Image titleImage;
  Image pressImage;
  boolean infoPageFlag;
  boolean redrawFlag = true;
  /**
   * Set whenever the chapter cursor moves. drawLevelSelect then reloads that chapter's board once
   * for its miniature and clears the flag.
   */
  boolean mapDirty = true;
  private int chapterCursor = 0;
  /**
   * Chapters are read from /bin/chapter0.bin up to chapter98.bin. drawNumber shows them as 1 to
   * 99, which fits its two digits.
   */
  private int chapterCount = 99;
  private int mainMenuIndex = 0;
  Image[] menuImages = new Image[8];
  /**
   * Selected line, 0 or 1, of the two-line dialogs in states 6 and STATE_RETRY_MENU.
   */
  private int choiceIndex = 0;
  // one bit per cleared row, 0x8000 >> row
  int fillMask;
  /**
   * Indexed [row][col]. The outer ring of cells is drawn as a frame by drawGrid. runSolveSequence
   * and isBoardSolved only read and change the interior.
   */
  byte[][] board;
  private int cursorCol = 0;
  private int cursorRow = 0;
  private int savedCol = 0;
  private int savedRow = 0;
  int cursorSizeW;
  int cursorSizeH;
  /**
   * Colour sets. drawCursor takes row 0 in cursor mode and row 1 in path mode. drawPath uses row 2
   * for path edges, and drawDialogFrame uses row 5.
   */
  int[][] palette = new int[][] {
      new int[] {
          16253064, 16289960, 16304304
      }
      , new int[] {
          15773720, 15265832, 15268016
      }
      , new int[] {
          16252928, 16314392
      }
      , new int[] {
          16777215, 555256, 1059008
      }
      , new int[] {
          2105376, 16271424, 12103832
      }
      , new int[] {
          5263432, 7368800, 16777215, 0, 2105376
      }
  };
  // bytes 0-3: unlocked chapter count, from byte 4 on: one solved bit per chapter
  private byte[] saveData = new byte[50];
  /**
   * Chapters 0 to unlockedCount-1 can be played. It starts at 4 when there is no save, and each
   * first solve raises it by one, up to chapterCount.
   */
  private int unlockedCount = 4;
  // path as pairs of (col << 4 | row, open-border flags)
  private byte[] moves;
  String[] texts = new String[] {
      "分段这是一款玩法新颖别致的益智类游戏。游戏中每关都有两种造型精美的方块，玩家使用光标在游戏中实行各种操作。首先选好起始地点，按下5键或确认键，然后按方向键或数字键2、4、6、8移动光标，到终点时再按5键或确认键确认，则光标所经过地方的方块便会反转。当同一横列的方块都相同时便会消去，当一次操作将所有的方块都消去，就完成了关卡。"
      , "分段这是一款玩法新颖别致的益智类游戏。游戏中每关都有两种造型精美的方块，玩家使用光标在游戏中实行各种操作。首先选好起始地点，按下5键或确认键，然后按方向键或数字键2、4、6、8移动光标，到终点时再按5键或确认键确认，则光标所经过地方的方块便会反转。当同一横列的方块都相同时便会消去，当一次操作将所有的方块都消去，就完成了关卡。"
  };
  /**
   * Page number within the current text. One page holds charsPerLine * linesPerPage characters.
   */
  public int textOffset = 0;
  public int textPage = 0;
  byte textCharWidth = 16;
  byte lineHeight = 20;
  /**
   * Set in the constructor: 176/16-1 = 10 characters per line and (208-20)/20 = 9 lines, so a page
   * holds 90 characters.
   */
  byte charsPerLine;
  byte linesPerPage;

  /**
   * Sets loading before the thread starts, so the splash never sees a false value before the
   * images exist.
   */
  public void startLoading(){
    loading=true;
    new Thread(new ImageLoader()).start();
  }
  /**
   * Runs loadImages off the game thread so the logo animation plays while the images load. loading
   * is cleared only after the load ends, whether or not it failed.
   */
  private class ImageLoader implements Runnable {
    public void run() {

      loadImages();
      loading=false;

    }
  }

  /**
   * Allocates the back buffer and cursor buffer and loads only the three splash images. Every
   * other image waits for startLoading. Exceptions are swallowed, so a failed allocation leaves
   * backGraphics null.
   */
  public PuzzleCanvas(MainMid midlet) {
    this.backBuffer = null;
    this.cursorImage = null;
    this.loading = true;
    this.pressedKey = NONE;
    this.keyDown = false;
    this.keyFree = true;
    this.frameCounter = -1;
    this.blinkFlag = true;
    this.running = true;

    this.infoPageFlag = true;
    this.cursorSizeW = 19;
    this.cursorSizeH = 19;
    this.moves = null;
    // The layout values are computed from fields that are already set. With the defaults this
    // gives 10 characters and 9 lines.
    this.charsPerLine = (byte)(this.canvasWidth / this.textCharWidth - 1);
    this.linesPerPage = (byte)((this.canvasHeight - this.lineHeight) / this.lineHeight);

    this.midlet = midlet;
    this.screenWidth = this.getWidth();
    this.screenHeight = this.getHeight();

    try {
      this.backBuffer = Image.createImage(this.canvasWidth, this.canvasHeight);
      this.cursorImage = Image.createImage(20, 20);
      this.backGraphics = this.backBuffer.getGraphics();
      this.cursorGraphics = this.cursorImage.getGraphics();
    } catch (Exception e) {
      ;
    }

    this.levelIndex = 0;

    try {
      this.bgTitleImage = Image.createImage("/bg_t.png");
      this.titleImage = Image.createImage("/title.png");
      this.pressImage = Image.createImage("/press.png");
    } catch (Exception e) {
      ;
    }
  }

  /**
   * All images load in one try block, so the first missing resource stops the rest and leaves
   * those array slots null. The splash only waits for loading to clear; it does not check which
   * images arrived.
   */
  private void loadImages() {
    try {
      this.backImage = Image.createImage("/back.png");

      for (int i = 0; i < 6; i++) {
        this.blackImages[i] = Image.createImage("/black" + i + ".png");
        this.whiteImages[i] = Image.createImage("/white" + i + ".png");
        this.blackChainImages[i] = Image.createImage("/blackChain" + i + ".png");
        this.whiteChainImages[i] = Image.createImage("/whiteChain" + i + ".png");
        this.askImages[i] = Image.createImage("/ask" + i + ".png");
      }

      for (int i = 0; i < 8; i++) {
        this.menuImages[i] = Image.createImage("/menu" + i + ".png");
      }

      for (int i = 0; i < 3; i++) {
        this.omnipotentImages[i] = Image.createImage("/Omnipotent" + i + ".png");
        this.interrogationImages[i] = Image.createImage("/interrogation" + i + ".png");
      }

      for (int i = 0; i < 4; i++) {
        this.blackUpImages[i] = Image.createImage("/blackUp" + i + ".png");
        this.whiteUpImages[i] = Image.createImage("/whiteUp" + i + ".png");
        this.arrowImages[i] = Image.createImage("/c" + i + ".png");
      }

      for (int i = 0; i < 2; i++) {
        this.starImages[i] = Image.createImage("/star" + i + ".png");
      }

      for (int i = 0; i < 10; i++) {
        this.blackNumImages[i] = Image.createImage("/num/b" + i + ".png");
        this.whiteNumImages[i] = Image.createImage("/num/w" + i + ".png");
      }

      this.bgImage = Image.createImage("/bg.png");
      this.balkImage = Image.createImage("/balk.png");
      this.winImage = Image.createImage("/win.png");
      this.lossImage = Image.createImage("/loss.png");
    } catch (Exception e) {
      System.out.println("loadImage");
    }

  }

  /**
   * Clears the whole display, then draws the back buffer centred (anchor 3 is HCENTER|VCENTER). A
   * screen larger than 176x208 shows a border around it.
   */
  public void paint(Graphics g) {
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.drawImage(this.backBuffer, this.getWidth() / 2, this.getHeight() / 2, 3);
  }

  /**
   * With repeatable true, a held key stays in pressedKey, so the next updateState acts on it again
   * and holding a direction keeps the cursor moving. With false, the key is dropped and keyDown is
   * cleared, so only a new press counts.
   */
  private void consumeKey(boolean repeatable) {
    if (repeatable) {
      this.keyFree = true;
      if (!this.keyDown) {
        this.pressedKey = NONE;
      }
    } else {
      this.keyFree = true;
      this.pressedKey = NONE;
      this.keyDown = false;
    }

  }

  /**
   * Runs once per pass of run, before drawing. It applies pressedKey to the current state and
   * always ends by calling consumeKey, so a key is never handled twice unless it is a held
   * repeatable key.
   */
  public void updateState() {
    switch(this.state) {
    case 1:
      if (!this.loading) {
        // Keys count only after loading ends. A press after frame 83 leaves the splash. A press
        // during the title reveal skips to frame 84 instead of leaving.
        if (this.pressedKey != NONE && this.frameCounter > 83) {
          // Drops the splash images and asks for a collection before the menu is drawn, which
          // frees memory for the images loadImages created.
          this.bgTitleImage = null;
          this.titleImage = null;
          this.pressImage = null;
          System.gc();
          Thread.yield();
          this.state = 2;
          this.onStateChange(0, -1);
        } else if (this.pressedKey != NONE && this.frameCounter < 83) {
          this.frameCounter = 84;
        }
      }

      this.consumeKey(false);
      break;
    case 2:
      switch(this.pressedKey) {
      case UP:
      case LEFT:
        // Wraps below 0 to 3, matching the modulo 4 going down, so the four menu items cycle both
        // ways.
        --this.mainMenuIndex;
        if (this.mainMenuIndex < 0) {
          this.mainMenuIndex = 3;
        }

        this.consumeKey(true);
        break;
      case DOWN:
      case RIGHT:
        this.mainMenuIndex = (this.mainMenuIndex + 1) % 4;
        this.consumeKey(true);
        break;
      default:
        this.consumeKey(false);
        break;
      case KEY_SOFT_LEFT:
      case FIRE:
        if (this.mainMenuIndex == 0) {
          try {
            // Loads the save only when the player enters chapter select. Java requires the
            // RecordStoreNotFoundException catch to come before its superclass
            // RecordStoreException.
            this.loadProgress();
            // Rebuilds the unlocked count from the big-endian bytes 0 to 3 that saveProgress
            // wrote. For example, bytes 0, 0, 0, 7 give 7 unlocked chapters.
            this.unlockedCount = ((this.saveData[0] & 255) << 24) + ((this.saveData[1] & 255) << 16) + ((this.saveData[2] & 255) << 8) + (this.saveData[3] & 255);
          }  catch (RecordStoreNotFoundException e) {
            // With no save yet, the default of 4 unlocked chapters applies.
            unlockedCount = 4;
          }catch (RecordStoreException e) {
            ;
          }

          this.state = 5;
          this.mapDirty = true;
          this.onStateChange(0, 0);
        } else if (this.mainMenuIndex == 1) {
          this.state = 3;
          this.onStateChange(-1, 0);
        } else if (this.mainMenuIndex == 2) {
          this.state = 16;
          this.onStateChange(-1, 0);
        } else if (this.mainMenuIndex == 3) {
          this.state = 4;
        }

        this.consumeKey(false);
      }
      break;
    case 3:
      switch(this.pressedKey) {
      case UP:
      case LEFT:
        // Paging back past the first page of one text jumps to the last page of the other. The
        // last page number is length / charsPerLine / linesPerPage: a 150-character text gives
        // 150/10/9 = 1, so pages 0 and 1.
        if (this.textOffset > 0) {
          --this.textOffset;
        } else if (this.textPage == 0) {
          this.textPage = 1;
          this.textOffset = this.texts[1].length() / this.charsPerLine / this.linesPerPage;
        } else {
          this.textPage = 0;
          this.textOffset = this.texts[0].length() / this.charsPerLine / this.linesPerPage;
        }

        this.consumeKey(false);
        break;
      default:
        this.consumeKey(false);
        break;
      case DOWN:
      case RIGHT:
        if (this.textPage == 0) {
          if (this.textOffset < this.texts[0].length() / this.charsPerLine / this.linesPerPage) {
            ++this.textOffset;
          } else {
            this.textOffset = 0;
            this.textPage = 1;
          }
        } else if (this.textOffset < this.texts[1].length() / this.charsPerLine / this.linesPerPage) {
          ++this.textOffset;
        } else {
          this.textOffset = 0;
          this.textPage = 0;
        }

        this.consumeKey(false);
        break;
      case KEY_SOFT_RIGHT:
        this.state = 2;
        this.textPage = 0;
        this.textOffset = 0;
        this.onStateChange(0, -1);
        this.consumeKey(false);
      }
      break;
    case 5:
      switch(this.pressedKey) {
      case UP:
      case LEFT:
        // The chapter cursor stops at 0 and at chapterCount-1 and does not wrap.
        if (this.chapterCursor > 0) {
          --this.chapterCursor;
          this.mapDirty = true;
        }

        this.consumeKey(true);
        break;
      case DOWN:
      case RIGHT:
        if (this.chapterCursor < this.chapterCount - 1) {
          ++this.chapterCursor;
          this.mapDirty = true;
        }

        this.consumeKey(true);
        break;
      default:
        this.consumeKey(false);
        break;
      case KEY_SOFT_LEFT:
      case FIRE:
        // Locked chapters cannot be opened; the key is consumed and nothing else happens.
        if (this.chapterCursor < this.unlockedCount) {
          this.levelIndex = this.chapterCursor;
          this.state = STATE_LOAD_CHAPTER;
          this.onStateChange(0, 1);
        }

        this.consumeKey(false);
        break;
      case KEY_SOFT_RIGHT:
        this.mainMenuIndex = 0;
        this.state = 2;
        this.onStateChange(0, -1);
        this.consumeKey(false);
      }
      break;
    case 6:
      switch(this.pressedKey) {
      case UP:
      case LEFT:
        // With only two lines, any direction toggles the choice.
        this.choiceIndex = (this.choiceIndex + 1) % 2;
        this.consumeKey(false);
        break;
      case DOWN:
      case RIGHT:
        this.choiceIndex = (this.choiceIndex + 1) % 2;
        this.consumeKey(false);
        break;
      case KEY_SOFT_LEFT:
      case FIRE:
        // Choice 0 reloads the same chapter through STATE_LOAD_CHAPTER. Choice 1 returns to
        // chapter select with a fresh miniature.
        if (this.choiceIndex == 0) {
          this.state = STATE_LOAD_CHAPTER;
          this.onStateChange(0, 1);
        } else {
          this.state = 5;
          this.mapDirty = true;
          this.onStateChange(0, 0);
        }

        this.consumeKey(false);
        break;
      default:
        this.consumeKey(false);
      }
      break;
    case 10:
      switch(this.pressedKey) {
      case LEFT:
        // Restores the old backdrop before moving and saves the new one after, so the next restore
        // puts back the right pixels.
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          --this.cursorCol;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case UP:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          --this.cursorRow;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case DOWN:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          ++this.cursorRow;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case RIGHT:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          ++this.cursorCol;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      default:
        this.consumeKey(false);
        break;
      // The pound key jumps straight to the win state without resolving the board.
      case KEY_POUND:
        this.state = STATE_WIN;
        this.onStateChange(-1, -1);
        this.consumeKey(false);
        break;
      case KEY_SOFT_RIGHT:
      case FIRE:
        // Fire records the start cell as the first path cell and enters path mode. KEY_SOFT_RIGHT,
        // which keys 3 and 7 also produce, does the same.
        this.savedCol = this.cursorCol;
        this.savedRow = this.cursorRow;
        this.addPathCell(this.savedCol, this.savedRow);
        this.state = 11;
        this.onStateChange(0, 2);
        this.consumeKey(false);
        break;
      case KEY_SOFT_LEFT:
        // Soft left opens the two-choice dialog of state 6 over the board.
        this.state = 6;
        this.onStateChange(0, -1);
        this.consumeKey(false);
      }
      break;
    case 11:
      switch(this.pressedKey) {
      case LEFT:
        // In path mode a move onto a free cell extends the path. A move back onto the previous
        // cell undoes the last step instead; canMove rejects it because that cell is already in
        // moves.
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          --this.cursorCol;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
          this.addPathCell(this.cursorCol, this.cursorRow);
        } else if (this.canStepBack(this.pressedKey)) {
          this.removeLastPathCell();
          --this.cursorCol;
          // The whole board is redrawn because the removed cell's path edges are already in the
          // back buffer. The backdrop is then saved again from the clean image.
          this.drawGrid();
          this.drawBoard(this.boardX, this.boardY, true);
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case UP:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          --this.cursorRow;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
          this.addPathCell(this.cursorCol, this.cursorRow);
        } else if (this.canStepBack(this.pressedKey)) {
          this.removeLastPathCell();
          --this.cursorRow;
          this.drawGrid();
          this.drawBoard(this.boardX, this.boardY, true);
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case DOWN:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          ++this.cursorRow;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
          this.addPathCell(this.cursorCol, this.cursorRow);
        } else if (this.canStepBack(this.pressedKey)) {
          this.removeLastPathCell();
          ++this.cursorRow;
          this.drawGrid();
          this.drawBoard(this.boardX, this.boardY, true);
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case RIGHT:
        if (this.canMove(this.cursorCol, this.cursorRow, this.pressedKey)) {
          this.restoreCursorBackdrop(this.cursorCol, this.cursorRow);
          ++this.cursorCol;
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
          this.addPathCell(this.cursorCol, this.cursorRow);
        } else if (this.canStepBack(this.pressedKey)) {
          this.removeLastPathCell();
          ++this.cursorCol;
          this.drawGrid();
          this.drawBoard(this.boardX, this.boardY, true);
          this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        }

        this.consumeKey(true);
        break;
      case KEY_SOFT_LEFT:
      case FIRE:
        // Confirming the path enters state 12, where run resolves the board.
        this.state = 12;
        this.onStateChange(-1, -1);
        this.consumeKey(false);
        break;
      case KEY_SOFT_RIGHT:
        // Discards the whole path and redraws the board without it. The cursor stays where it is,
        // and the state returns to cursor mode.
        this.moves = null;
        this.drawGrid();
        this.drawBoard(this.boardX, this.boardY, true);
        this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        this.consumeKey(false);
        this.state = 10;
        this.onStateChange(0, 1);
        return;
      default:
        this.consumeKey(false);
      }
      break;
    // Same two-choice handling as state 6. The choices are replay and back to chapter select; only
    // the drawn images differ.
    case STATE_RETRY_MENU:
      switch(this.pressedKey) {
      case UP:
      case LEFT:
        this.choiceIndex = (this.choiceIndex + 1) % 2;
        this.consumeKey(false);
        break;
      case DOWN:
      case RIGHT:
        this.choiceIndex = (this.choiceIndex + 1) % 2;
        this.consumeKey(false);
        break;
      case KEY_SOFT_LEFT:
      case FIRE:
        if (this.choiceIndex == 0) {
          this.state = STATE_LOAD_CHAPTER;
          this.onStateChange(0, 1);
        } else {
          this.state = 5;
          this.mapDirty = true;
          this.onStateChange(0, 0);
        }

        this.consumeKey(false);
        break;
      default:
        this.consumeKey(false);
      }
      break;
    case 16:
      switch(this.pressedKey) {
      case UP:
      case DOWN:
      case LEFT:
      case RIGHT:
        // Any direction flips between the two credit pages. redrawFlag makes drawCredits repaint
        // the static text once.
        this.infoPageFlag = !this.infoPageFlag;
        this.redrawFlag = true;
        break;
      default:
        break;
      case KEY_SOFT_RIGHT:
        this.state = 2;
        this.textPage = 0;
        this.textOffset = 0;
        this.infoPageFlag = true;
        this.redrawFlag = true;
        this.onStateChange(0, -1);
      }

      // Called once for every key in this state, including the return key.
      this.consumeKey(false);
      break;
    default:
      this.consumeKey(false);
    }

  }

  /**
   * A key that updateState has not yet handled stays latched after release, so a short tap between
   * two frames is still seen once.
   */
  public void keyReleased(int keyCode) {
    this.keyDown = false;
    if (this.keyFree) {
      this.pressedKey = NONE;
    }

  }

  /**
   * Runs on the event thread. It maps digits to the direction and action codes, then latches the
   * result only when the previous key has been handled and released.
   */
  public void keyPressed(int keyCode) {
    if (keyCode == KEY_2) {
      keyCode = UP;
    } else if (keyCode == KEY_8) {
      keyCode = DOWN;
    } else if (keyCode == KEY_4) {
      keyCode = LEFT;
    } else if (keyCode == KEY_6) {
      keyCode = RIGHT;
    } else if (keyCode != KEY_5 && keyCode != KEY_1) {
      if (keyCode == KEY_3 || keyCode == KEY_7) {
        keyCode = KEY_SOFT_RIGHT;
      }
    } else {
      keyCode = FIRE;
    }

    // Claims the latch: keyFree stays false until updateState calls consumeKey, so later presses
    // are ignored until then.
    if (this.keyFree && !this.keyDown) {
      this.pressedKey = keyCode;
      this.keyDown = true;
      this.keyFree = false;
    }

  }

  /**
   * Called about every 10 ms from state 1. It first redraws the background, so each frame fully
   * replaces the last.
   */
  public void drawSplash() {
    ++this.frameCounter;
    this.backGraphics.drawImage(this.bgTitleImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);
    if (this.loading) {
      this.backGraphics.drawString("载入中...", this.canvasWidth / 2, this.canvasHeight * 4 / 5, 17);
    }

    if (this.frameCounter < 84) {
      // Reveals the title from the centre outward, 2*frameCounter pixels wide. At frame 40 the
      // clip runs from x 48 to x 128 on the 176-wide buffer.
      this.backGraphics.setClip(this.canvasWidth / 2 - this.frameCounter, 0, this.frameCounter * 2, 60);
      this.backGraphics.drawImage(this.titleImage, this.canvasWidth / 2, 0, 17);
      this.resetClip();
    } else {
      this.backGraphics.drawImage(this.titleImage, this.canvasWidth / 2, 0, 17);
      // Once past 84 the counter runs up to 100, toggles the prompt and resets to 84, so the
      // prompt changes state every 16 frames.
      if (this.frameCounter % 20 == 0) {
        this.blinkFlag = !this.blinkFlag;
        this.frameCounter = 84;
      }

      if (this.blinkFlag) {
        this.backGraphics.drawImage(this.pressImage, this.canvasWidth / 2, this.canvasHeight * 4 / 5, 17);
      }
    }

  }

  /**
   * The single game loop: handle input, then draw the current state. Most drawing states sleep for
   * a fixed time so the loop sets its own frame rate. It ends when state 4 clears running.
   */
  public void run() {
    this.fillScreen(0xFFFFFF, true);

    while(this.running) {
      this.updateState();
      switch(this.state) {
      case 0:
        // The loader thread starts before the logo animation, so the images load while the logo
        // plays.
        this.startLoading();
        this.showLogo();
        this.state = 1;
        this.consumeKey(false);
        break;
      case 1:
        this.drawSplash();
        this.repaint();
        pause(10L);
        break;
      case 2:
        this.drawMainMenu();
        this.repaint();
        pause(150L);
        break;
      case 3:
        this.drawTextPage();
        break;
      case 4:
        this.running = false;
        this.midlet.exitApp();
        break;
      case 5:
        this.drawLevelSelect();
        break;
      case 6:
        this.drawDialog(0);
        break;
      default:
        break;
      case 10:
        // Cursor mode redraws the cursor each pass over the board already in the back buffer.
        this.drawCursor(this.cursorCol, this.cursorRow, 0, true);
        this.repaint();
        pause(150L);
        break;
      case 11:
        // Redraws every path edge and the cursor on each pass. The backdrop saved before a move
        // does not contain the path, so redrawing each pass keeps the edges visible.
        this.drawPath();
        this.backGraphics.drawImage(this.backImage, this.canvasWidth - 3, this.canvasHeight - 3, 40);
        pause(150L);
        break;
      case 12:
        // Redraws a clean board first, so the path edges do not remain during the resolve
        // animations.
        this.drawGrid();
        this.drawBoard(this.boardX, this.boardY, true);
        this.runSolveSequence();
        pause(100L);
        // A chapter is won when one resolve leaves every interior cell empty. Otherwise it is a
        // loss and the retry dialog follows.
        if (this.isBoardSolved()) {
          this.state = STATE_WIN;
        } else {
          this.state = STATE_LOSS;
        }
        break;
      case STATE_RETRY_MENU:
        this.drawDialog(1);
        break;
      case STATE_LOAD_CHAPTER:
        // Loads the chapter, centres the board and places the cursor in the middle cell. For 7x7
        // that is col 3, row 3.
        this.loadLevel(this.levelIndex);
        // For a 7x7 board of 16-pixel cells: boardX = (176-112)/2 = 32 and boardY = (208-112)/2 =
        // 48.
        this.boardX = (this.canvasWidth - this.cellSize * this.boardCols) / 2;
        this.boardY = (this.canvasHeight - this.cellSize * this.boardRows) / 2;
        this.moves = null;
        this.cursorCol = this.boardCols / 2;
        this.cursorRow = this.boardRows / 2;
        this.state = 10;
        this.fillScreen(0xFFFFFF, true);
        this.drawGrid();
        this.drawBoard(this.boardX, this.boardY, true);
        this.saveCursorBackdrop(this.cursorCol, this.cursorRow);
        this.drawCursor(this.cursorCol, this.cursorRow, 0, true);
        break;
      case 16:
        this.drawCredits();
        break;
      case STATE_WIN:
        this.drawWin();
        // markChapterSolved returns true only on the first solve. Only then is the save written
        // and levelIndex advanced, so replaying a solved chapter leaves the selection on it.
        if (this.markChapterSolved(this.levelIndex)) {
          try {
            this.saveProgress();
          } catch (Exception e) {
            System.out.println("save error " + e);
          }

          // After the last chapter, the selection wraps to chapter 0.
          if (this.levelIndex < this.chapterCount - 1) {
            ++this.levelIndex;
          } else {
            this.levelIndex = 0;
          }
        }

        this.chapterCursor = this.levelIndex;
        this.mapDirty = true;
        this.state = 5;
        this.onStateChange(0, 0);
        break;
      case STATE_LOSS:
        // Shows the loss image for 500 ms, then hands over to the retry dialog.
        this.drawLoss();
        this.state = STATE_RETRY_MENU;
        this.onStateChange(0, -1);
      }
    }

  }

  /**
   * Draws the static text only when redrawFlag is set. The blinking arrows are redrawn on every
   * pass, and each pass erases the arrows' previous position with white boxes first.
   */
  public void drawCredits() {
    if (this.redrawFlag) {
      this.fillScreen(0xFFFFFF, false);
      this.backGraphics.setColor(0);
      if (this.infoPageFlag) {
        this.backGraphics.drawString("公司介绍", this.canvasWidth / 2, 5, 17);
        this.backGraphics.drawString("示例软件", this.canvasWidth / 2, 30, 17);
        this.backGraphics.drawString("演示工作室", this.canvasWidth / 2, 50, 17);
        this.backGraphics.drawString("TEL:000-00000000", this.canvasWidth / 2, 70, 17);
        this.backGraphics.drawString("Email:support@studio.example", this.canvasWidth / 2, 90, 17);
      } else {
        this.backGraphics.drawString("开发团队", this.canvasWidth / 2, 5, 17);
        this.backGraphics.drawString("策划:", this.canvasWidth / 4, 30, 17);
        this.backGraphics.drawString("甲某", this.canvasWidth / 2, 30, 0);
        this.backGraphics.drawString("美工:", this.canvasWidth / 4, 60, 17);
        this.backGraphics.drawString("乙某,丙某", this.canvasWidth / 2, 60, 0);
        this.backGraphics.drawString("程序:", this.canvasWidth / 4, 90, 17);
        this.backGraphics.drawString("丁某", this.canvasWidth / 2, 90, 0);
      }

      this.backGraphics.drawImage(this.backImage, this.canvasWidth - 3, this.canvasHeight - 3, 40);
      this.redrawFlag = false;
    }

    // Every 500 ms the arrows swap frames and shift one pixel. The white rectangles cover the spot
    // the other phase used.
    if (this.blinkPhase(500) == 1) {
      this.backGraphics.setColor(0xFFFFFF);
      this.backGraphics.fillRect(4, 3, 8, 14);
      this.backGraphics.fillRect(this.canvasWidth - 12, 3, 8, 14);
      this.backGraphics.drawImage(this.arrowImages[2], 3, 3, 0);
      this.backGraphics.drawImage(this.arrowImages[0], this.canvasWidth - 3, 3, 24);
      this.repaint();
      this.serviceRepaints();
    } else {
      this.backGraphics.setColor(0xFFFFFF);
      this.backGraphics.fillRect(3, 3, 8, 14);
      this.backGraphics.fillRect(this.canvasWidth - 11, 3, 8, 14);
      this.backGraphics.drawImage(this.arrowImages[3], 4, 3, 0);
      this.backGraphics.drawImage(this.arrowImages[1], this.canvasWidth - 4, 3, 24);
      this.repaint();
      this.serviceRepaints();
    }

  }

  /**
   * Redraws the whole chapter screen on every pass: five chapter slots, a miniature of the
   * selected board (or a locked placeholder), and blinking arrows.
   */
  private void drawLevelSelect() {
    this.backGraphics.drawImage(this.bgImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);

    // Slots for the two chapters on each side of the cursor. Slot x is 10 + (offset+2)*33, so
    // offsets -2 to 2 start at 10, 43, 76, 109 and 142. The centre slot is drawn separately.
    for (int offset = -2; offset <= 2; ++offset) {
      if (offset != 0 && this.chapterCursor + offset >= 0 && this.chapterCursor + offset < this.chapterCount) {
        this.fillRectAligned(0, 10 + (offset + 2) * 33, 10, 24, 24, 0);
        if (this.chapterCursor + offset < this.unlockedCount) {
          this.drawNumber(this.chapterCursor + offset + 1, 10 + (offset + 2) * 33 + 12, 32, true);
          // Solved bits are stored most significant bit first from byte 4. For example, chapter 10
          // is byte 10/8+4 = 5, bit 7-2 = 5.
          int byteIndex = (this.chapterCursor + offset) / 8 + 4;
          int bitIndex = (this.chapterCursor + offset) % 8;
          if ((this.saveData[byteIndex] >> 7 - bitIndex & 1) == 1) {
            this.drawImageAligned(this.starImages[1], 10 + (offset + 2) * 33 + 12, 10, 1);
          }
        } else {
          this.drawImageAligned(this.interrogationImages[1], 10 + (offset + 2) * 33 + 12, 22, 4);
        }
      }
    }

    // The selected chapter gets a larger white box centred on x 88, with its number in black.
    this.fillRectAligned(0xFFFFFF, 73, 4, 30, 30, 0);
    if (this.chapterCursor < this.unlockedCount) {
      this.drawNumber(this.chapterCursor + 1, 88, 32, false);
      int byteIndex = this.chapterCursor / 8 + 4;
      int bitIndex = this.chapterCursor % 8;
      if ((this.saveData[byteIndex] >> 7 - bitIndex & 1) == 1) {
        this.drawImageAligned(this.starImages[0], 88, 4, 1);
      }
    } else {
      this.drawImageAligned(this.interrogationImages[2], 88, 19, 4);
    }

    // Loading the chapter overwrites board, boardCols and boardRows, so the miniature shows the
    // selected chapter's real layout.
    if (this.mapDirty) {
      this.loadLevel(this.chapterCursor);
      this.mapDirty = false;
    }

    if (this.chapterCursor < this.unlockedCount) {
      // miniature of the chapter's board, 8 pixels per cell
      for (int row = 0; row < this.boardRows; ++row) {
        for (int col = 0; col < this.boardCols; ++col) {
          // Each cell is 8 pixels, centred on x 88 and y (176+44)/2 = 110. A 7-column board starts
          // at x 88-28 = 60.
          int x = 88 - this.boardCols * 4 + col * 8;
          int y = (this.canvasWidth + 44) / 2 - this.boardRows * 4 + row * 8;
          switch(this.board[row][col]) {
          case 2:
            this.fillRectAligned(8158332, x, y, 8, 8, 0);
            this.drawLineColor(8310516, x + 1, y, x + 7, y + 6);
            this.drawLineColor(8310516, x, y, x + 7, y + 7);
            this.drawLineColor(8310516, x, y + 1, x + 6, y + 7);
            this.drawLineColor(8310516, x + 6, y, x, y + 6);
            this.drawLineColor(8310516, x + 7, y, x, y + 7);
            this.drawLineColor(8310516, x + 7, y + 1, x + 1, y + 7);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 10:
            // Empty cells are drawn only on the outer ring, so the miniature shows the frame.
            // Empty interior cells are left blank.
            if (row != 0 && col != 0 && row != this.boardRows - 1 && col != this.boardCols - 1) {
              break;
            }
            this.fillRectAligned(8158332, x, y, 8, 8, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 30:
            this.fillRectAligned(14060866, x, y, 8, 8, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 31:
            this.fillRectAligned(16708310, x, y, 8, 8, 0);
            this.fillRectAligned(6350984, x, y + 2, 8, 4, 0);
            this.fillRectAligned(16708310, x + 2, y, 4, 8, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 46:
            this.fillRectAligned(16708310, x, y, 8, 8, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 47:
            this.fillRectAligned(14060866, x, y, 8, 8, 0);
            this.fillRectAligned(6350984, x, y + 2, 8, 4, 0);
            this.fillRectAligned(14060866, x + 2, y, 4, 8, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          case 57:
            this.fillRectAligned(16708310, x + 2, y + 2, 4, 4, 0);
            this.fillRectAligned(14060866, x + 4, y + 4, 2, 2, 0);
            this.fillRectAligned(14060866, x + 2, y + 2, 2, 2, 0);
            this.drawRectAligned(10000536, x, y, 9, 9, 0);
            break;
          default:
            break;
          }
        }
      }

      // Outline around the whole miniature, placed with the same origin as the cells.
      this.drawRectAligned(4605510, 88 - this.boardCols * 4, (this.canvasWidth + 44) / 2 - this.boardRows * 4, this.boardCols * 8, this.boardRows * 8, 0);
    } else {
      this.fillRectAligned(0, 44, (this.canvasWidth + 44) / 2 - 24, 88, 48, 0);
      this.drawImageAligned(this.interrogationImages[0], 88, (this.canvasWidth + 44) / 2, 4);
    }

    // The left arrow shows only when there is an earlier chapter, and the right arrow only when
    // there is a later one. phase moves each by one pixel and picks its frame.
    byte phase = this.blinkPhase(300);
    if (this.chapterCursor > 0) {
      this.drawImageAligned(this.arrowImages[phase + 2], 22 + phase, (this.canvasWidth + 44) / 2, 5);
    }

    if (this.chapterCursor < this.chapterCount - 1) {
      this.drawImageAligned(this.arrowImages[phase], 154 - phase, (this.canvasWidth + 44) / 2, 3);
    }

    this.backGraphics.drawImage(this.backImage, this.canvasWidth - 3, this.canvasHeight - 3, 40);
    this.repaint();
    pause(100L);
  }

  /**
   * Draws the offset shadow first so the box drawn afterwards covers all but its lower-right edge.
   */
  private void drawShadowBox(int x, int y, int width, int height) {
    this.fillRectAligned(9998472, x + 2, y + 2, width, height, 0);
    this.fillRectAligned(7895152, x, y, width, height, 0);
  }

  /**
   * Items sit at canvasHeight*(item+1)/5, which is y 41, 83, 124 and 166 on the 208-pixel buffer.
   * Menu images come in pairs: item*2 plain and item*2+1 selected.
   */
  private void drawMainMenu() {
    this.backGraphics.drawImage(this.bgImage, this.canvasWidth / 2, this.canvasHeight / 2, 3);

    for (int item = 0; item < 4; ++item) {
      int itemWidth = 122;
      int left = (this.canvasWidth - itemWidth) / 2;
      int y = this.canvasHeight * (item + 1) / 5;
      if (item == this.mainMenuIndex) {
        this.backGraphics.drawImage(this.menuImages[item * 2 + 1], left + itemWidth / 2, y, 3);
        byte phase = this.blinkPhase(300);
        this.drawImageAligned(this.arrowImages[phase + 2], left + phase - 5, y, 5);
        this.drawImageAligned(this.arrowImages[phase], left + itemWidth - phase + 5, y, 3);
      } else {
        this.backGraphics.drawImage(this.menuImages[item * 2], left + itemWidth / 2, y, 3);
        this.blinkPhase(300);
      }
    }

  }

  /**
   * A 160x80 frame centred at (8, 64). Five outlines offset -2 to +2 in three colours give the
   * edge depth, and the inside is filled three pixels in.
   */
  private void drawDialogFrame() {
    int left = (this.canvasWidth - 160) / 2;
    int top = (this.canvasHeight - 80) / 2;
    int width = 160;
    int height = 80;
    this.drawRectAligned(this.palette[5][0], left + 2, top + 2, width, height, 0);
    this.drawRectAligned(this.palette[5][0], left + 1, top + 1, width, height, 0);
    this.drawRectAligned(this.palette[5][1], left, top, width, height, 0);
    this.drawRectAligned(this.palette[5][2], left - 1, top - 1, width, height, 0);
    this.drawRectAligned(this.palette[5][2], left - 2, top - 2, width, height, 0);
    this.fillRectAligned(this.palette[5][3], left + 3, top + 3, width - 6, height - 6, 0);
  }

  /**
   * Kind 0 puts askImages[4+choice] on the upper line; kind 1 puts askImages[2+choice] there. Both
   * put askImages[choice] on the lower line, so each line's image depends on the selection.
   */
  private void drawDialog(int kind) {
    this.drawDialogFrame();
    switch(kind) {
    case 0:
      this.drawImageAligned(this.askImages[this.choiceIndex + 4], this.canvasWidth / 2, this.canvasHeight / 2 - 20, 4);
      this.drawImageAligned(this.askImages[this.choiceIndex], this.canvasWidth / 2, this.canvasHeight / 2 + 20, 4);
      break;
    case 1:
      this.drawImageAligned(this.askImages[this.choiceIndex + 2], this.canvasWidth / 2, this.canvasHeight / 2 - 20, 4);
      this.drawImageAligned(this.askImages[this.choiceIndex], this.canvasWidth / 2, this.canvasHeight / 2 + 20, 4);
    }

    byte phase = this.blinkPhase(300);
    // The arrows bracket the selected line: y is centre-20 for choice 0 and centre+20 for choice
    // 1. phase moves them one pixel inward and outward.
    this.drawImageAligned(this.arrowImages[phase + 2], this.canvasWidth / 2 - 61 + phase - 5, this.canvasHeight / 2 - 20 + 40 * this.choiceIndex, 5);
    this.drawImageAligned(this.arrowImages[phase], this.canvasWidth / 2 + 61 - phase + 5, this.canvasHeight / 2 - 20 + 40 * this.choiceIndex, 3);
    this.repaint();
    pause(100L);
  }

  private void drawLoss() {
    this.drawImageAligned(this.lossImage, this.canvasWidth / 2, this.canvasHeight / 2, 4);
    this.repaint();
    pause(500L);
  }

  private void drawWin() {
    this.drawImageAligned(this.winImage, this.canvasWidth / 2, this.canvasHeight / 2, 4);
    this.repaint();
    pause(500L);
  }

  /**
   * Only the interior is tested. Ring cells do not count, whatever they hold.
   */
  private boolean isBoardSolved() {
    for (int row = 1; row < this.boardRows - 1; ++row) {
      for (int col = 1; col < this.boardCols - 1; ++col) {
        if (this.board[row][col] != 10) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Limits drawing to one cell, repaints the background there from bgImage at the origin, then
   * draws the frame. The previous frame is erased this way even where the new one is transparent.
   */
  private void drawTileImage(Image[] frames, int col, int row, int frame) {
    this.backGraphics.setClip(this.boardX + col * this.cellSize, this.boardY + row * this.cellSize, this.cellSize, this.cellSize);
    this.backGraphics.drawImage(this.bgImage, 0, 0, 0);
    this.backGraphics.drawImage(frames[frame], this.boardX + col * this.cellSize, this.boardY + row * this.cellSize, 0);
    this.resetClip();
  }

  /**
   * Same clipped background repaint as drawTileImage without a tile, leaving the cell looking
   * empty.
   */
  private void clearCell(int col, int row) {
    this.backGraphics.setClip(this.boardX + col * this.cellSize, this.boardY + row * this.cellSize, this.cellSize, this.cellSize);
    this.backGraphics.drawImage(this.bgImage, 0, 0, 0);
    this.resetClip();
  }

  /**
   * Plays six frames on each path cell that will flip, using the images of the tile's current
   * colour and kind. runSolveSequence calls it before the flip changes the codes.
   */
  private void animateChains() {
    int frameCount = 6;

    for (int frame = 0; frame < frameCount; ++frame) {
      for (int i = 0; i < this.moves.length; i += 2) {
        byte cell = this.moves[i];
        int col = cell >> 4 & 15;
        int row = cell & 15;
        // Bit value 4 is set only in codes 46, 30, 47 and 31, so blocks, omni tiles and empty
        // cells on the path get no animation.
        if ((this.board[row][col] & 4) != 0) {
          if (this.board[row][col] == 46) {
            this.drawTileImage(this.blackImages, col, row, frame);
          } else if (this.board[row][col] == 30) {
            this.drawTileImage(this.whiteImages, col, row, frame);
          } else if (this.board[row][col] == 47) {
            this.drawTileImage(this.blackChainImages, col, row, frame);
          } else if (this.board[row][col] == 31) {
            this.drawTileImage(this.whiteChainImages, col, row, frame);
          }
        }
      }

      this.repaint();
      pause(100L);
    }

  }

  /**
   * Frames 0..2 play the omni animation on cells with a low nibble of 0, i.e. those just
   * recoloured to 32, 16 or 48. Frames 3..6 play the rising animation of the 32 and 16 cells by
   * colour.
   */
  private void animateTiles() {
    int frameCount = 7;

    for (int frame = 0; frame < frameCount; ++frame) {
      for (int row = 1; row < this.boardRows - 1; ++row) {
        for (int col = 1; col < this.boardCols - 1; ++col) {
          if (frame < 3) {
            if ((this.board[row][col] & 15) == 0) {
              this.drawTileImage(this.omnipotentImages, col, row, frame);
            }
          } else if (this.board[row][col] == 32) {
            this.drawTileImage(this.blackUpImages, col, row, frame - 3);
          } else if (this.board[row][col] == 16) {
            this.drawTileImage(this.whiteUpImages, col, row, frame - 3);
          }
        }
      }

      this.repaint();
      pause(100L);
    }

  }

  /**
   * For rows in fillMask: shows plain tiles, runs the rising frames backwards, then sets the cells
   * to empty (10) and repaints the background. Cleared tiles must already be 32, 16 or 48, the
   * last an omni tile, which is emptied without the frames.
   */
  private void animateRowClear() {
    for (int row = 1; row < this.boardRows - 1; ++row) {
      // Row r uses bit 0x8000 >> r. For example, row 3 is 0x1000.
      if ((this.fillMask & 0x8000 >> row) != 0) {
        for (int col = 1; col < this.boardCols - 1; ++col) {
          if (this.board[row][col] == 32) {
            this.drawTileImage(this.blackImages, col, row, 0);
          } else if (this.board[row][col] == 16) {
            this.drawTileImage(this.whiteImages, col, row, 0);
          }
        }
      }
    }

    this.repaint();
    pause(100L);
    int frameCount = 4;

    for (int frame = 0; frame < frameCount; ++frame) {
      for (int row = 1; row < this.boardRows - 1; ++row) {
        if ((this.fillMask & 0x8000 >> row) != 0) {
          for (int col = 1; col < this.boardCols - 1; ++col) {
            if (this.board[row][col] == 32) {
              this.drawTileImage(this.blackUpImages, col, row, 3 - frame);
            } else if (this.board[row][col] == 16) {
              this.drawTileImage(this.whiteUpImages, col, row, 3 - frame);
            }
          }
        }
      }

      this.repaint();
      pause(100L);
    }
    for (int row = 1; row < this.boardRows - 1; ++row) {
      if ((this.fillMask & 0x8000 >> row) != 0) {
        for (int col = 1; col < this.boardCols - 1; ++col) {
          if (this.board[row][col] == 32 || this.board[row][col] == 16 || this.board[row][col] == 48) {
            this.board[row][col] = 10;
            this.clearCell(col, row);
          }
        }
      }
    }

    this.repaint();
    pause(100L);
  }

  /**
   * Board codes share one bit layout. The high nibble is the colour: 0x20 black, 0x10 white, 0x30
   * omni (which matches both), and 0 for empty (10) and balk (2). The low nibble is the kind: 0xE
   * plain, 0xF chain, 0x9 omni. Codes 32, 16 and 48 have a low nibble of 0 and exist only while
   * tiles are being recoloured or cleared. Order of work: flip the path tiles, recolour the omni
   * tiles of uniform rows, then clear rows and drop columns until a pass clears nothing. Only the
   * interior is read or changed here, never the outer ring. moves must hold at least one cell.
   */
  private void runSolveSequence() {
    // Must run before the flip loop, because it picks each tile's images from the code it has
    // before flipping.
    this.animateChains();

    // flip the colour of every flippable tile on the path
    for (int i = 0; i < this.moves.length; i += 2) {
      byte cell = this.moves[i];
      int col = cell >> 4 & 15;
      int row = cell & 15;
      if ((this.board[row][col] & 4) != 0) {
        // Inverts only the colour bits and keeps the kind. For 46 (0x2E): 0x20 ^ 0x30 = 0x10, ORed
        // with 0x0E gives 30. Likewise 47 becomes 31, and 30 becomes 46.
        this.board[row][col] = (byte)(this.board[row][col] & 48 ^ 48 | this.board[row][col] & 15);
      }
    }

    this.drawBoard(this.boardX, this.boardY, true);
    this.repaint();
    pause(100L);
    this.fillMask = 0;

    for (int row = 1; row < this.boardRows - 1; ++row) {
      byte sameColor = 48;
      byte rowColor = 10;

      for (int col = 1; col < this.boardCols - 1; ++col) {
        // The AND keeps only the colour bits every cell shares. For a row of 46, 57, 47: 0x20 &
        // 0x30 & 0x20 = 0x20, so the row counts as black. One empty cell (colour 0) stops the row
        // from matching.
        sameColor &= this.board[row][col] & 48;
        // Keeps the last plain tile in the row. Its colour becomes the colour of the row's omni
        // tiles.
        if (this.board[row][col] == 46 || this.board[row][col] == 30) {
          rowColor = this.board[row][col];
        }
      }

      if (sameColor != 0) {
        this.fillMask |= 0x8000 >> row;
        // With no plain tile the row's shared colour stands in: its chain tiles' colour, or 48 in
        // a row of omni tiles alone, which the clearing loop empties as a uniform row.
        if (rowColor == 10) {
          rowColor = sameColor;
        }

        // omnipotent tiles take the colour of their row
        for (int col = 1; col < this.boardCols - 1; ++col) {
          if (this.board[row][col] == 57) {
            // Keeps only the colour nibble: 46 becomes 32 and 30 becomes 16. The low nibble of 0
            // marks these cells for the omni frames of animateTiles.
            rowColor = (byte)(rowColor & 240);
            this.board[row][col] = rowColor;
          }
        }
      }
    }

    this.animateTiles();

    // Turns the recoloured omni tiles into ordinary tiles so the clearing loop treats them like
    // any other. 48 stays, and its row of omni tiles alone clears as uniform.
    for (int row = 1; row < this.boardRows - 1; ++row) {
      for (int col = 1; col < this.boardCols - 1; ++col) {
        if (this.board[row][col] == 32) {
          this.board[row][col] = 46;
        } else if (this.board[row][col] == 16) {
          this.board[row][col] = 30;
        }
      }
    }

    this.drawBoard(this.boardX, this.boardY, true);
    this.repaint();
    pause(200L);
    boolean checkRows = true;
    boolean dropColumns = false;

    // clear uniform rows and let tiles fall until nothing changes
    while(checkRows || dropColumns) {
      if (checkRows) {
        checkRows = false;
        this.fillMask = 0;

        for (int row = 1; row < this.boardRows - 1; ++row) {
          byte sameColor = 48;

          for (int col = 1; col < this.boardCols - 1; ++col) {
            sameColor &= this.board[row][col] & 48;
          }

          if (sameColor != 0) {
            this.fillMask |= 0x8000 >> row;
          }
        }

        for (int row = 1; row < this.boardRows - 1; ++row) {
          if ((this.fillMask & 0x8000 >> row) != 0) {
            dropColumns = true;

            for (int col = 1; col < this.boardCols - 1; ++col) {
              // & 240 keeps only the colour bits: 46 and 47 become 32, 30 and 31 become 16, and an
              // omni tile that a drop brought into the row becomes 48. animateRowClear then turns
              // these into empty cells.
              this.board[row][col] = (byte)(this.board[row][col] & 240);
            }
          }
        }

        this.animateRowClear();
        this.fillMask = 0;
        this.drawBoard(this.boardX, this.boardY, true);
        this.repaint();
        pause(100L);
      }

      if (dropColumns) {
        dropColumns = false;

        for (int col = 1; col < this.boardCols - 1; ++col) {
          // Each empty interior cell pulls the part of its column above it down by one, and row 1
          // becomes empty. For a column reading 46, 30, 10, 47, 31 from row 1 down, the empty cell
          // at row 3 gives 10, 46, 30, 47, 31. The ring row 0 never moves.
          for (int row = 1; row < this.boardRows - 2; ++row) {
            if (this.board[row + 1][col] == 10) {
              checkRows = true;

              for (int above = row; above > 0; --above) {
                this.board[above + 1][col] = this.board[above][col];
                this.board[above][col] = 10;
              }
            }
          }
        }

        // The moved-out cells are still drawn in the back buffer, so every empty interior cell
        // gets its background repainted before drawBoard adds the tiles.
        for (int col = 1; col < this.boardCols - 1; ++col) {
          for (int row = 1; row < this.boardRows - 1; ++row) {
            if (this.board[row][col] == 10) {
              this.clearCell(col, row);
            }
          }
        }

        this.drawBoard(this.boardX, this.boardY, true);
        this.repaint();
        pause(100L);
      }
    }
  }

  /**
   * True when the key points back at the previous path cell. The last cell always has exactly one
   * open side, the one toward the cell before it. Always false with no path.
   */
  private boolean canStepBack(int key) {
    if (this.moves == null) {
      return false;
    } else {
      // The last byte of moves is the last cell's side flags. The side values are 8 top, 4 bottom,
      // 2 left and 1 right: 13 means only the left side is open, 14 only the right, 7 only the
      // top, and 11 only the bottom.
      byte borders = (byte)(this.moves[this.moves.length - 1] & 15);
      switch(key) {
      case LEFT:
        if (borders == 13) {
          return true;
        }
        break;
      case RIGHT:
        if (borders == 14) {
          return true;
        }
        break;
      case UP:
        if (borders == 7) {
          return true;
        }
        break;
      case DOWN:
        if (borders == 11) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * A cell is blocked if it holds a block (code 2) or is already on the path, so the path can
   * never cross itself.
   */
  private boolean isCellBlocked(int col, int row) {
    if (this.board[row][col] == 2) {
      return true;
    } else if (this.moves == null) {
      return false;
    } else {
      // Packs the cell the same way as addPathCell: col in the high nibble, row in the low one.
      // Col 9, row 2 gives 0x92, a negative byte, which equals the stored byte. The loop checks
      // only even indices, so side-flag bytes are never compared.
      byte cell = (byte)((col << 4 & 240) + (row & 15));

      for (int i = 0; i < this.moves.length; i += 2) {
        if (this.moves[i] == cell) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * The board edge is the bound, not the interior, so the cursor and path can enter the ring
   * cells. Any key that is not a direction returns false.
   */
  private boolean canMove(int col, int row, int key) {
    switch(key) {
    case LEFT:
      return col - 1 >= 0 && !this.isCellBlocked(col - 1, row);
    case RIGHT:
      return col + 1 < this.boardCols && !this.isCellBlocked(col + 1, row);
    case UP:
      return row - 1 >= 0 && !this.isCellBlocked(col, row - 1);
    case DOWN:
      return row + 1 < this.boardRows && !this.isCellBlocked(col, row + 1);
    default:
      return false;
    }
  }

  /**
   * Draws a thick edge on every closed side of every path cell, so together the edges trace the
   * outline of the whole path. Requires a non-empty path, which state 11 always has.
   */
  private void drawPath() {
    int length = this.moves.length;

    for (int i = 0; i < length; i += 2) {
      byte cell = this.moves[i];
      int col = (cell & 240) >> 4;
      int row = cell & 15;
      byte borders = (byte)(this.moves[i + 1] & 15);
      this.backGraphics.setColor(16711935);
      // The side flags match the drawing: 8 top, 4 bottom, 2 left, 1 right. Each closed side gets
      // a 3-pixel band in one colour with a 1-pixel line of a second colour along the cell's edge.
      if ((borders & 8) != 0) {
        this.fillRectAligned(this.palette[2][0], this.boardX + col * this.cellSize, this.boardY + row * this.cellSize - 1, this.cellSize, 3, 0);
        this.fillRectAligned(this.palette[2][1], this.boardX + col * this.cellSize, this.boardY + row * this.cellSize, this.cellSize, 1, 0);
      }

      if ((borders & 4) != 0) {
        this.fillRectAligned(this.palette[2][0], this.boardX + col * this.cellSize, this.boardY + (row + 1) * this.cellSize - 2 - 1, this.cellSize, 3, 0);
        this.fillRectAligned(this.palette[2][1], this.boardX + col * this.cellSize, this.boardY + (row + 1) * this.cellSize - 2, this.cellSize, 1, 0);
      }

      if ((borders & 2) != 0) {
        this.fillRectAligned(this.palette[2][0], this.boardX + col * this.cellSize - 1, this.boardY + row * this.cellSize, 3, this.cellSize, 0);
        this.fillRectAligned(this.palette[2][1], this.boardX + col * this.cellSize, this.boardY + row * this.cellSize, 1, this.cellSize, 0);
      }

      if ((borders & 1) != 0) {
        this.fillRectAligned(this.palette[2][0], this.boardX + (col + 1) * this.cellSize - 2 - 1, this.boardY + row * this.cellSize, 3, this.cellSize, 0);
        this.fillRectAligned(this.palette[2][1], this.boardX + (col + 1) * this.cellSize - 2, this.boardY + row * this.cellSize, 1, this.cellSize, 0);
      }
    }

    this.drawCursor(this.cursorCol, this.cursorRow, 1, false);
    this.repaint();
    this.serviceRepaints();
  }

  /**
   * Draws every cell whose code is a plain, chain, omni or block tile. Empty cells (10) and the
   * transient codes 32, 16 and 48 are skipped, so whatever is under them stays.
   */
  private void drawBoard(int left, int top, boolean refresh) {
    for (int row = 0; row < this.boardRows; ++row) {
      for (int col = 0; col < this.boardCols; ++col) {
        if (this.board[row][col] != 10) {
          if (this.board[row][col] == 30) {
            this.drawWhiteCell(left + col * this.cellSize, top + row * this.cellSize, false);
          } else if (this.board[row][col] == 46) {
            this.drawBlackCell(left + col * this.cellSize, top + row * this.cellSize, false);
          } else if (this.board[row][col] == 57) {
            this.drawOmniCell(left + col * this.cellSize, top + row * this.cellSize, false);
          } else if (this.board[row][col] == 2) {
            this.drawBalkCell(left + col * this.cellSize, top + row * this.cellSize, false);
          } else if (this.board[row][col] == 31) {
            this.drawWhiteChainCell(left + col * this.cellSize, top + row * this.cellSize, false);
          } else if (this.board[row][col] == 47) {
            this.drawBlackChainCell(left + col * this.cellSize, top + row * this.cellSize, false);
          }
        }
      }
    }

  }

  /**
   * Appends the cell and its side flags to moves. A new cell starts with all four sides closed
   * (15). If it borders the previous cell, the shared side is opened on both, and the previous
   * cell's flags are rewritten in place.
   */
  private void addPathCell(int col, int row) {
    byte borders = 15;
    byte cell = (byte)((col << 4 & 240) + (row & 15));
    if (this.moves != null) {
      // open the shared side between the previous cell and the new one
      byte prevBorders = this.popPathByte();
      byte prevCell = this.moves[this.moves.length - 1];
      if (row == (prevCell & 15)) {
        // The new cell is one column right of the previous one. The previous cell's right side (1)
        // opens with & 14, and the new cell's left side (2) opens with & 13.
        if ((col << 4 & 240) == (prevCell & 240) + 16) {
          prevBorders = (byte)(prevBorders & 14);
          borders = (byte)(borders & 13);
        } else if ((col << 4 & 240) == (prevCell & 240) - 16) {
          prevBorders = (byte)(prevBorders & 13);
          borders = (byte)(borders & 14);
        }
      } else if ((col << 4 & 240) == (prevCell & 240)) {
        if (row == (prevCell & 15) - 1) {
          prevBorders = (byte)(prevBorders & 7);
          borders = (byte)(borders & 11);
        } else if (row == (prevCell & 15) + 1) {
          prevBorders = (byte)(prevBorders & 11);
          borders = (byte)(borders & 7);
        }
      }

      this.pushPathByte(prevBorders);
    }

    this.pushPathByte(cell);
    this.pushPathByte(borders);
  }

  /** Removes the last path cell and closes the side of the cell before it again. */
  private void removeLastPathCell() {
    // Needs at least two cells (four bytes): it pops the last cell's borders and cell, then the
    // borders of the cell before so they can be changed. canStepBack allows this only when the
    // last cell has an open side, which a lone cell never has.
    this.popPathByte();
    byte removedCell = this.popPathByte();
    byte prevBorders = this.popPathByte();
    byte prevCell = this.moves[this.moves.length - 1];
    // Closes the side that faced the removed cell. If the previous cell is one row below it, that
    // is its top side (8); one row above, its bottom (4); one column right, its left (2); one
    // column left, its right (1).
    if ((prevCell & 240) == (removedCell & 240)) {
      if ((prevCell & 15) == (removedCell & 15) + 1) {
        prevBorders = (byte)(prevBorders | 8);
      } else if ((prevCell & 15) == (removedCell & 15) - 1) {
        prevBorders = (byte)(prevBorders | 4);
      }
    } else if ((prevCell & 15) == (removedCell & 15)) {
      if ((prevCell & 240) == (removedCell & 240) + 16) {
        prevBorders = (byte)(prevBorders | 2);
      } else if ((prevCell & 240) == (removedCell & 240) - 16) {
        prevBorders = (byte)(prevBorders | 1);
      }
    }

    this.pushPathByte(prevBorders);
  }

  /**
   * Four nested outlines, 19, 17, 15 and 13 pixels wide, starting two pixels above and left of the
   * cell. The 19-pixel outer box covers the 16-pixel cell with a margin of two pixels before it
   * and one after.
   */
  private void drawCursor(int col, int row, int colorSet, boolean refresh) {
    this.drawRectAligned(this.palette[colorSet][0], this.boardX + col * this.cellSize - 2, this.boardY - 2 + row * this.cellSize, this.cursorSizeW, this.cursorSizeH, 0);
    this.drawRectAligned(this.palette[colorSet][1], this.boardX - 2 + col * this.cellSize + 1, this.boardY - 2 + row * this.cellSize + 1, this.cursorSizeW - 2, this.cursorSizeH - 2, 0);
    this.drawRectAligned(this.palette[colorSet][2], this.boardX - 2 + col * this.cellSize + 2, this.boardY - 2 + row * this.cellSize + 2, this.cursorSizeW - 4, this.cursorSizeH - 4, 0);
    this.drawRectAligned(this.palette[colorSet][0], this.boardX - 2 + col * this.cellSize + 3, this.boardY - 2 + row * this.cellSize + 3, this.cursorSizeW - 6, this.cursorSizeH - 6, 0);
  }

  /**
   * Row-major index: on a 7-column board, col 2, row 3 gives 23, and columnOf and rowOf give 2 and
   * 3 back.
   */
  private int cellIndex(int col, int row) {
    return row * this.boardCols + col;
  }

  private int columnOf(int index) {
    return index % this.boardCols;
  }

  private int rowOf(int index) {
    return index / this.boardCols;
  }

  /**
   * Copies the 20x20 back-buffer area that starts two pixels before the cell into cursorImage.
   * With boardX 32 and col 1 that is from x 46, which covers the whole cursor outline.
   */
  private void saveCursorBackdrop(int col, int row) {
    this.cursorGraphics.drawImage(this.backBuffer, -(this.boardX + col * this.cellSize) + 2, -(this.boardY + row * this.cellSize) + 2, 0);
  }

  /**
   * Draws the saved pixels back at the same place, erasing the cursor outline that drawCursor drew
   * there.
   */
  private void restoreCursorBackdrop(int col, int row) {
    this.backGraphics.drawImage(this.cursorImage, this.boardX + col * this.cellSize - 2, this.boardY + row * this.cellSize - 2, 0);
  }

  /**
   * Repaints the full background, then draws only the outer ring of cells as filled squares, with
   * an outline around the whole board. Interior cells show bgImage until drawBoard draws their
   * tiles.
   */
  private void drawGrid() {
    this.drawImageAligned(this.bgImage, 0, 0, 0);

    for (int col = 0; col < this.boardCols; ++col) {
      this.drawCell(col * this.cellSize, 0, false);
      this.drawCell(col * this.cellSize, (this.boardRows - 1) * this.cellSize, false);
    }

    for (int row = 0; row < this.boardRows; ++row) {
      this.drawCell(0, row * this.cellSize, false);
      this.drawCell((this.boardCols - 1) * this.cellSize, row * this.cellSize, false);
    }

    this.drawRectAligned(4605510, this.boardX + 1, this.boardY + 1, this.boardCols * this.cellSize - 1, this.boardRows * this.cellSize - 1, 0);

    for (int col = 0; col < this.boardCols; ++col) {
      this.drawRectAligned(10000536, this.boardX + col * this.cellSize, this.boardY, this.cellSize + 1, this.cellSize + 1, 0);
      this.drawRectAligned(10000536, this.boardX + col * this.cellSize, this.boardY + (this.boardRows - 1) * this.cellSize, this.cellSize + 1, this.cellSize + 1, 0);
    }

    for (int row = 0; row < this.boardRows; ++row) {
      this.drawRectAligned(10000536, this.boardX, this.boardY + row * this.cellSize, this.cellSize + 1, this.cellSize + 1, 0);
      this.drawRectAligned(10000536, this.boardX + (this.boardCols - 1) * this.cellSize, this.boardY + row * this.cellSize, this.cellSize + 1, this.cellSize + 1, 0);
    }

  }

  /**
   * x and y are relative to the board origin, unlike the other cell drawing methods, which take
   * back-buffer coordinates.
   */
  private void drawCell(int x, int y, boolean refresh) {
    this.fillRectAligned(8158332, this.boardX + x, this.boardY + y, this.cellSize, this.cellSize, 0);
    this.drawRectAligned(10000536, this.boardX + x, this.boardY + y, this.cellSize + 1, this.cellSize + 1, 0);
    if (refresh) {
      this.repaintRect(this.boardX + x, this.boardY + y, this.cellSize, this.cellSize);
    }

  }

  private void drawBlackCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.blackImages[0], x, y, 0);
  }

  private void drawWhiteCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.whiteImages[0], x, y, 0);
  }

  private void drawOmniCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.omnipotentImages[0], x, y, 0);
  }

  /**
   * The block image is drawn one pixel in from the cell corner.
   */
  private void drawBalkCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.balkImage, x + 1, y + 1, 0);
  }

  private void drawBlackChainCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.blackChainImages[0], x, y, 0);
  }

  private void drawWhiteChainCell(int x, int y, boolean refresh) {
    this.drawImageAligned(this.whiteChainImages[0], x, y, 0);
  }

  /**
   * Plays two intro animations on the back buffer, then drops their images and asks for a
   * collection before the splash. Missing images are swallowed, so the screen stays white for
   * those frames.
   */
  private void showLogo() {
    Image logo = null;

    try {
      logo = Image.createImage("/logo0.png");
    } catch (Exception e) {
      ;
    }

    this.backGraphics.setColor(0xFFFFFF);
    this.backGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    this.backGraphics.setColor(0xFFFFFF);

    // A 92-pixel white bar moves right two pixels per frame over the logo, revealing it from the
    // left over 46 frames.
    for (int i = 0; i < 92; i += 2) {
      this.backGraphics.drawImage(logo, this.canvasWidth / 2, this.canvasHeight / 2, 3);
      this.backGraphics.setColor(0xFFFFFF);
      this.backGraphics.fillRect((this.canvasWidth - 92) / 2 + i, (this.canvasHeight + 67) / 2 - 12, 92, 20);
      this.repaint();
      pause(0L);
    }

    pause(250L);
    logo = null;
    System.gc();
    Image bannerImage = null;
    Image boxImage = null;

    try {
      boxImage = Image.createImage("/bbox50.png");
      bannerImage = Image.createImage("/logo_m.png");
    } catch (Exception e) {
      ;
    }


    this.backGraphics.setColor(0xFFFFFF);
    this.backGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    this.backGraphics.drawImage(boxImage, this.canvasWidth / 4, this.canvasHeight / 4, 3);
    // The clip keeps each full-screen white fill inside a 30-pixel band. The box image drawn above
    // stays visible while the banner slides in from the right, two pixels per frame for 158
    // pixels.
    this.setClipRect(0, this.canvasHeight / 2, this.canvasWidth, 30);

    for (int i = 0; i < (this.canvasWidth + 140) / 2; i += 2) {
      this.backGraphics.setColor(0xFFFFFF);
      this.backGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      this.backGraphics.drawImage(bannerImage, this.canvasWidth - i, this.canvasHeight / 2, 0);
      this.repaint();
      pause(0L);
    }

    pause(500L);
    bannerImage = null;
    boxImage = null;
    System.gc();
    this.resetClip();
  }

  /**
   * Reads a chapter file: columns, rows, then two cell nibbles per byte. It then replaces each
   * nibble with the game's cell code. Any failure, such as a missing file, is printed and can
   * leave board partly filled or unchanged.
   */
  private void loadLevel(int chapter) {
    try {
      InputStream in = this.getClass().getResourceAsStream("/bin/chapter" + chapter + ".bin");
      this.boardCols = (byte)in.read();
      this.boardRows = (byte)in.read();
      this.board = new byte[this.boardRows][this.boardCols];
      int col = 0;
      int row = 0;

      // each byte packs two cells, high nibble first
      for (int i = 0; i < this.boardCols * this.boardRows; i += 2) {
        int packed = in.read();
        this.board[row][col] = (byte)(packed >> 4 & 15);
        ++col;
        if (col == this.boardCols) {
          col = 0;
          ++row;
          // With an odd cell count the last byte has only one cell. For example, 7x7 = 49 cells
          // take 25 bytes, and this break skips the unused low nibble.
          if (row == this.boardRows) {
            break;
          }
        }

        this.board[row][col] = (byte)(packed & 15);
        ++col;
        if (col == this.boardCols) {
          col = 0;
          ++row;
        }
      }

      in.close();

      // The nibble indexes this table: 0 empty (10), 1 code 46, 2 code 30, 3 omni 57, 4 code 47, 5
      // code 31, 6 block 2. A nibble above 6 throws, and the catch below reports it.
      byte[] cellCodes = new byte[]{
        10,
        46,
        30,
        57,
        47,
        31,
        2
      };

      for(row = 0; row < this.boardRows; ++row) {
        for(col = 0; col < this.boardCols; ++col) {
          this.board[row][col] = cellCodes[this.board[row][col]];
        }
      }
    } catch (Exception e) {
      // The catch covers both the reading and the mapping, so a bad nibble leaves the cells after
      // it unmapped.
      System.out.println("Error " + e);
    }

  }

  /**
   * Sets the chapter's solved bit, using the same layout drawLevelSelect reads. It returns true
   * only when the bit was clear, and only then unlocks one more chapter. For example, with 4
   * unlocked, solving chapter 0 for the first time gives 5.
   */
  private boolean markChapterSolved(int chapter) {
    int byteIndex = chapter / 8 + 4;
    int bitIndex = chapter % 8;
    if ((this.saveData[byteIndex] >> 7 - bitIndex & 1) == 0) {
      this.saveData[byteIndex] = (byte)(this.saveData[byteIndex] | 1 << 7 - bitIndex);
      if (this.unlockedCount < this.chapterCount) {
        ++this.unlockedCount;
      }

      return true;
    } else {
      return false;
    }
  }

    /**
     * Writes the unlocked count big-endian into bytes 0 to 3 first, so the record always holds the
     * current count and the solved bits together.
     */
    public void saveProgress()
     throws RecordStoreException {
      RecordStore rs = RecordStore.openRecordStore("brushstorke", true);
      saveData[0] = (byte)(unlockedCount >> 24 & 0xFF);
      saveData[1] = (byte)(unlockedCount >> 16 & 0xFF);
      saveData[2] = (byte)(unlockedCount >> 8 & 0xFF);
      saveData[3] = (byte)(unlockedCount & 0xFF);
      try {
        // A new store has no records, so one is added first; MIDP gives the first record ID 1.
        // Record 1 is then overwritten with all 50 bytes, and the finally block closes the store
        // even when a write throws.
        if(rs.getNumRecords() == 0) {
          rs.addRecord(saveData, 0, saveData.length);
        }
        rs.setRecord(1, saveData, 0, 50);
      } finally {
        rs.closeRecordStore();
      }
    }

 /**
  * Opens without creating, so with no save it throws RecordStoreNotFoundException, which the main
  * menu turns into the default unlock count. On success saveData becomes the stored record.
  */
 public void loadProgress()
     throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore("brushstorke", false);
        try {
          saveData = rs.getRecord(1);
        } finally {
          rs.closeRecordStore();
        }

    }

  /**
   * Draws value as two digits that meet at x, with y as their bottom edge: the tens digit is
   * anchored bottom-right and the units bottom-left. Chapter 7 shows as 07. value must be 0 to 99.
   */
  public void drawNumber(int value, int x, int y, boolean white) {
    if (white) {
      this.backGraphics.drawImage(this.whiteNumImages[value / 10], x, y, 40);
      this.backGraphics.drawImage(this.whiteNumImages[value % 10], x, y, 36);
    } else {
      this.backGraphics.drawImage(this.blackNumImages[value / 10], x, y, 40);
      this.backGraphics.drawImage(this.blackNumImages[value % 10], x, y, 36);
    }

  }

  /**
   * Returns 0 or 1 from the wall clock, switching every period ms. With 300, it is 0 for 300 ms
   * and then 1 for 300 ms.
   */
  private byte blinkPhase(int period) {
    return (byte)(System.currentTimeMillis() / period % 2);
  }

  /**
   * Grows moves by one byte with a full copy, so the array length is always the exact number of
   * bytes. A null array starts a new one-byte path.
   */
  private void pushPathByte(byte value) {
    int length = 0;
    byte[] copy;
    if (this.moves != null) {
      length = this.moves.length;
      copy = new byte[length];

      for (int i = 0; i < length; ++i) {
        copy[i] = this.moves[i];
      }

      this.moves = new byte[length + 1];

      for (int i = 0; i < length; ++i) {
        this.moves[i] = copy[i];
      }
    } else {
      this.moves = new byte[1];
    }

    this.moves[length] = value;
    System.gc();
  }

  /**
   * Returns the last byte and shrinks moves by one. moves must be non-null and non-empty; popping
   * the only byte leaves an empty array, not null.
   */
  private byte popPathByte() {
    byte last = this.moves[this.moves.length - 1];
    byte[] copy = new byte[this.moves.length - 1];

    for (int i = 0; i < copy.length; ++i) {
      copy[i] = this.moves[i];
    }

    this.moves = new byte[copy.length];

    for (int i = 0; i < this.moves.length; ++i) {
      this.moves[i] = copy[i];
    }

    System.gc();
    return last;
  }

  /**
   * Sleeps on the game thread; an interrupt just ends the pause early.
   */
  private void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
      ;
    }

  }

  /**
   * Fills the whole back buffer. With flush it also asks for a repaint of that area, without
   * waiting for it.
   */
  private void fillScreen(int color, boolean flush) {
    this.backGraphics.setColor(color);
    this.backGraphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
    if (flush) {
      this.repaint(0, 0, this.canvasWidth, this.canvasHeight);
    }

  }

  private void setClipRect(int x, int y, int width, int height) {
    this.backGraphics.setClip(x, y, width, height);
  }

  /**
   * Anchor codes 0 to 8 form a 3x3 grid read row by row: 0 to 2 are top left, top centre and top
   * right, 3 to 5 vertical centre, and 6 to 8 bottom. The same codes work in the other aligned
   * methods.
   */
  private void setClipAligned(int x, int y, int width, int height, int anchor) {
    switch(anchor) {
    case 0:
      this.backGraphics.setClip(x, y, width, height);
      break;
    case 1:
      this.backGraphics.setClip(x - width / 2, y, width, height);
      break;
    case 2:
      this.backGraphics.setClip(x - width, y, width, height);
      break;
    case 3:
      this.backGraphics.setClip(x, y - height / 2, width, height);
      break;
    case 4:
      this.backGraphics.setClip(x - width / 2, y - height / 2, width, height);
      break;
    case 5:
      this.backGraphics.setClip(x - width, y - height / 2, width, height);
      break;
    case 6:
      this.backGraphics.setClip(x, y - height, width, height);
      break;
    case 7:
      this.backGraphics.setClip(x - width / 2, y - height, width, height);
      break;
    case 8:
      this.backGraphics.setClip(x - width, y - height, width, height);
    }

  }

  private void resetClip() {
    this.backGraphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
  }

  private void drawLineColor(int color, int x1, int y1, int x2, int y2) {
    this.backGraphics.setColor(color);
    this.backGraphics.drawLine(x1, y1, x2, y2);
  }

  /**
   * drawRect covers width+1 pixels, so subtracting 1 makes the outline exactly width by height
   * pixels, matching fillRectAligned.
   */
  private void drawRectAligned(int color, int x, int y, int width, int height, int anchor) {
    this.backGraphics.setColor(color);
    switch(anchor) {
    case 0:
      this.backGraphics.drawRect(x, y, width - 1, height - 1);
      break;
    case 1:
      this.backGraphics.drawRect(x - width / 2, y, width - 1, height - 1);
      break;
    case 2:
      this.backGraphics.drawRect(x - width, y, width - 1, height - 1);
      break;
    case 3:
      this.backGraphics.drawRect(x, y - height / 2, width - 1, height - 1);
      break;
    case 4:
      this.backGraphics.drawRect(x - width / 2, y - height / 2, width - 1, height - 1);
      break;
    case 5:
      this.backGraphics.drawRect(x - width, y - height / 2, width - 1, height - 1);
      break;
    case 6:
      this.backGraphics.drawRect(x, y - height, width - 1, height - 1);
      break;
    case 7:
      this.backGraphics.drawRect(x - width / 2, y - height, width - 1, height - 1);
      break;
    case 8:
      this.backGraphics.drawRect(x - width, y - height, width - 1, height - 1);
    }

  }

  private void fillRectAligned(int color, int x, int y, int width, int height, int anchor) {
    this.backGraphics.setColor(color);
    switch(anchor) {
    case 0:
      this.backGraphics.fillRect(x, y, width, height);
      break;
    case 1:
      this.backGraphics.fillRect(x - width / 2, y, width, height);
      break;
    case 2:
      this.backGraphics.fillRect(x - width, y, width, height);
      break;
    case 3:
      this.backGraphics.fillRect(x, y - height / 2, width, height);
      break;
    case 4:
      this.backGraphics.fillRect(x - width / 2, y - height / 2, width, height);
      break;
    case 5:
      this.backGraphics.fillRect(x - width, y - height / 2, width, height);
      break;
    case 6:
      this.backGraphics.fillRect(x, y - height, width, height);
      break;
    case 7:
      this.backGraphics.fillRect(x - width / 2, y - height, width, height);
      break;
    case 8:
      this.backGraphics.fillRect(x - width, y - height, width, height);
    }

  }

  /**
   * Maps the 3x3 codes onto MIDP anchors. For example, 4 is HCENTER|VCENTER (3), 5 is
   * VCENTER|RIGHT (10), and 8 is BOTTOM|RIGHT (40).
   */
  private void drawImageAligned(Image image, int x, int y, int anchor) {
    switch(anchor) {
    case 0:
      this.backGraphics.drawImage(image, x, y, 0);
      break;
    case 1:
      this.backGraphics.drawImage(image, x, y, 17);
      break;
    case 2:
      this.backGraphics.drawImage(image, x, y, 24);
      break;
    case 3:
      this.backGraphics.drawImage(image, x, y, 6);
      break;
    case 4:
      this.backGraphics.drawImage(image, x, y, 3);
      break;
    case 5:
      this.backGraphics.drawImage(image, x, y, 10);
      break;
    case 6:
      this.backGraphics.drawImage(image, x, y, 36);
      break;
    case 7:
      this.backGraphics.drawImage(image, x, y, 33);
      break;
    case 8:
      this.backGraphics.drawImage(image, x, y, 40);
    }

  }

  /**
   * MIDP does not allow VCENTER for drawString, so codes 3 to 5 instead move the top edge up by
   * half a line height and keep the horizontal part of the anchor.
   */
  private void drawTextAligned(String text, int color, int x, int y, int anchor) {
    this.backGraphics.setColor(color);
    switch(anchor) {
    case 0:
      this.backGraphics.drawString(text, x, y, 0);
      break;
    case 1:
      this.backGraphics.drawString(text, x, y, 17);
      break;
    case 2:
      this.backGraphics.drawString(text, x, y, 24);
      break;
    case 3:
      this.backGraphics.drawString(text, x, y - this.lineHeight / 2, 0);
      break;
    case 4:
      this.backGraphics.drawString(text, x, y - this.lineHeight / 2, 17);
      break;
    case 5:
      this.backGraphics.drawString(text, x, y - this.lineHeight / 2, 24);
      break;
    case 6:
      this.backGraphics.drawString(text, x, y, 36);
      break;
    case 7:
      this.backGraphics.drawString(text, x, y, 33);
      break;
    case 8:
      this.backGraphics.drawString(text, x, y, 40);
    }

  }

  /**
   * Repaints only the given area and waits until it has been painted.
   */
  private void repaintRect(int x, int y, int width, int height) {
    this.repaint(x, y, width, height);
    this.serviceRepaints();
  }

  private void repaintAligned(int x, int y, int width, int height, int anchor) {
    switch(anchor) {
    case 0:
       this.repaint(x, y, width, height);
      break;
    case 1:
       this.repaint(x - width / 2, y, width, height);
      break;
    case 2:
       this.repaint(x - width, y, width, height);
      break;
    case 3:
       this.repaint(x, y - height / 2, width, height);
      break;
    case 4:
       this.repaint(x - width / 2, y - height / 2, width, height);
      break;
    case 5:
       this.repaint(x - width, y - height / 2, width, height);
      break;
    case 6:
       this.repaint(x, y - height, width, height);
      break;
    case 7:
       this.repaint(x - width / 2, y - height, width, height);
      break;
    case 8:
       this.repaint(x - width, y - height, width, height);
    }

  }

  /**
   * Draws one page of the current text, one character per fixed 16-pixel slot, with 10 per line
   * and 9 lines. It stops at the end of the text.
   */
  public void drawTextPage() {
    char[] chars = this.texts[this.textPage].toCharArray();
    // The first character of the page. On page 2 of a text it is 2*10*9 = 180.
    int start = this.textOffset * this.charsPerLine * this.linesPerPage;
    this.fillScreen(0xFFFFFF, false);
    this.backGraphics.setColor(0);
    if (this.textPage == 0) {
      this.backGraphics.drawString("游戏介绍", this.canvasWidth / 2, 0, 17);
    } else {
      this.backGraphics.drawString("游戏介绍", this.canvasWidth / 2, 0, 17);
    }

    if (this.blinkPhase(500) == 1) {
      this.backGraphics.drawImage(this.arrowImages[2], 3, 3, 0);
      this.backGraphics.drawImage(this.arrowImages[0], this.canvasWidth - 3, 3, 24);
    } else {
      this.backGraphics.drawImage(this.arrowImages[3], 4, 3, 0);
      this.backGraphics.drawImage(this.arrowImages[1], this.canvasWidth - 4, 3, 24);
    }

    // the first two characters of the first page are skipped
    for (int line = 0; line < this.linesPerPage; ++line) {
      for (int column = 0; column < this.charsPerLine; ++column) {
        if (this.textOffset != 0 || line != 0 || column >= 2) {
          if (start + line * this.charsPerLine + column >= chars.length) {
            // Moving line past the last line also ends the outer loop once the text runs out.
            line = this.linesPerPage;
            break;
          }

          this.backGraphics.setColor(0);
          // x starts at (16 + 176 % 16)/2 = 8 and steps 16 per column. y starts one line height
          // down, leaving the top line for the heading.
          this.backGraphics.drawChar(chars[start + line * this.charsPerLine + column], (this.textCharWidth + this.canvasWidth % this.textCharWidth) / 2 + column * this.textCharWidth, line * this.lineHeight + this.lineHeight, 0);
        }
      }
    }

    this.backGraphics.drawImage(this.backImage, this.canvasWidth - 3, this.canvasHeight - 3, 40);
    this.repaint();
    pause(50L);
  }

  private void onStateChange(int transitionX, int transitionY) {
  }
}
