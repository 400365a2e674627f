/*
 * Runs an arcade shooting game on the MIDP canvas API. A rabbit on the right moves up and down and
 * shoots arrows leftward at the balloons of wolves that walk in, float down and throw stones back.
 * update draws or advances one frame for currentState, and onKeyPressed both moves currentState
 * between screens and queues play input in pendingAction for runGameFrame to apply. Wolves, arrows
 * and stones live in fixed int arrays whose slots read 0 in column 0 when free, and runGameFrame
 * moves and draws them in a fixed order each frame. The five best scores, each with a six-byte
 * name, are loaded from and saved to a single record in a RecordStore.
 */
package Rabbit2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One state machine holds the whole game. currentState picks both what update draws and how
 * onKeyPressed reads keys, and the frame code and the key handlers are the only places that assign
 * it.
 */
class RabbitGameScreen extends GameState {
    /**
     * Values are only compared with currentState. STATE_SCORE_CHECK doubles as the game-over
     * screen: it is entered when lives drop below zero, and any key leaves it.
     */
    static final int STATE_TITLE = 1;
    static final int STATE_PLAYING = 2;
    static final int STATE_LEVEL_END = 3;
    static final int STATE_SCORE_CHECK = 4;
    static final int STATE_HIGH_SCORES = 5;
    static final int STATE_LEVEL_START = 6;
    static final int STATE_NAME_ENTRY = 7;
    static final int STATE_PAUSED = 8;
    static final int STATE_HELP = 9;
    /**
     * Title menu rows 0 to 3 are the values menuIndex takes while the menu is visible. Each row
     * also selects one quarter-height band of textImage in drawTitle.
     */
    static final int MENU_PLAY = 0;
    static final int MENU_NONE = 0;
    static final int MENU_HIGH_SCORES = 1;
    static final int MENU_HELP = 2;
    static final int MENU_EXIT = 3;
    static final int MENU_CONTINUE = 4;
    static final int MENU_STEP_5 = 5;
    static final int MENU_STEP_6 = 6;
    static final int MENU_STEP_7 = 7;
    static final int SCREEN_WIDTH_HALF = 17;
    static final int SCREEN_WIDTH_QUARTER = 17;
    static final int LANE_HEIGHT = 23;
    static final int LANE_COUNT = 15;
    static final int ROW_SPACING = 10;
    static final int MIN_SPEED = 1;
    static final int MAX_SPEED = 2;
    static final int SPEED_STEP = 3;
    static final int MAX_LEVEL_TIME = 20;
    static final int SPRITE_SIZE = 8;
    static final int SPRITE_HALF = 8;
    /**
     * Largest rabbitLift. The rabbit is drawn LIFT_STEP pixels lower per lift unit, so lift 16
     * puts it 64 pixels below rabbitY. The level start and end screens wind the lift between 1 and
     * this value.
     */
    static final int MAX_LIFT = 16;
    static final int LIFT_STEP = 4;
    static final byte TILE_ID_A = 7;
    static final byte TILE_ID_B = 10;
    static final byte TILE_ID_C = 11;
    static final byte TILE_ID_D = 60;
    static final byte TILE_ID_E = 10;
    static final byte TILE_ID_F = 32;
    static final byte TILE_ID_G = 83;
    static final byte TILE_ID_H = 25;
    static final byte TILE_ID_I = 90;
    static final short SCORE_MODULUS = 150;
    private int currentState;
    private GameScreen host;
    private Sprite cliffImage;
    private Sprite treeImage;
    private Sprite moonImage;
    private Sprite houseImage;
    private Sprite rabbitImage;
    private Sprite deadRabbitImage;
    private Sprite wolfImage;
    private Sprite balloonImage;
    private Sprite lineImage;
    private Sprite iconImage;
    private Sprite numberImage;
    private Sprite arrowImage;
    private Sprite arrowTwoImage;
    private Sprite stoneImage;
    private Sprite textImage;
    private Sprite titleLogoImage;
    private Sprite titleTextImage;
    private Sprite gameOverImage;
    private Sprite winImage;
    private Sprite logoImage;
    private Sprite fontImage;
    /**
     * Grid cell of the highlighted glyph on the name entry screen; drawNameEntry recomputes it
     * from charIndex on every draw.
     */
    private int selectedCellIndex;
    /**
     * Wolves still to spawn this level. It is shown in the HUD, decremented on each spawn, and
     * refunded for wolves still in play when a life is lost.
     */
    private int wolvesLeft;
    /**
     * Stack position, 0 to 4, of the waiting wolf whose turn it is to attack; runGameFrame
     * advances it every 1500 timer units.
     */
    private int currentLane;
    private int unusedCounter;
    private int waitTimer;
    private int score;
    /**
     * Rabbit origin. Drawing and hit tests put its top at rabbitY + rabbitLift × LIFT_STEP. Both
     * values change only while the rabbit falls after a hit, and every reset restores 90, 25.
     */
    private int rabbitY;
    private int rabbitX;
    private int moonY;
    private int moonX;
    /**
     * Queued player action: 1 raise, 2 lower, 3 fire, 4 from KEY_NUM6 or -4. Values 1 and 2 stay
     * set while the key is held, because only onKeyReleased clears them; 3 is cleared only when an
     * arrow actually fires.
     */
    private int pendingAction;
    private int rabbitLift;
    private int arrowCount;
    /**
     * Becomes 1 when a stone or a striking wolf reaches the rabbit. drawRabbit then plays the
     * fall, rabbitZone ignores further stones, and wolves stop starting throws.
     */
    private int rabbitHit;
    private int lives;
    private int level;
    private int menuIndex;
    /**
     * Runs 50, 100, 150, 200 in runGameFrame. The frame on which it equals 200 is when
     * updateEnemies toggles animation frames.
     */
    private int frameTimer;
    private int spawnTimer;
    private int laneCycleTimer;
    /**
     * Set to 1 once the current attacker's strike window has passed, ending its turn until
     * runGameFrame moves to the next lane and clears it.
     */
    private int shotFlag;
    /**
     * Set when a wolf reaches the bottom while five already wait. From then on every waiting wolf
     * acts as an attacker.
     */
    private int levelEndFlag;
    /**
     * Time since the attack turn last changed. Wolves wind up while it is 50 to 350 and strike
     * while it is 450 to 950, and checkRabbitHit only reports hits while it is between 0 and 1000.
     */
    private int laneTickTimer;
    private int moonFrame;
    private int[][] spriteFrameTable;
    private int[][] enemyStepTable;
    private int[][] laneTable;
    private int[][] laneBufferOne;
    private int[][] laneBufferTwo;
    private int[][] laneBufferThree;
    private int[][] laneBufferFour;
    /**
     * Wolf slots of nine ints. 0 is type 1 to 3 (0 means free), 1 is lane 1 to 4, 2 and 3 are x
     * and y, 4 is the phase, 5 is the animation frame 0 or 1, 6 is the balloon burst stage, and 8
     * counts floating frames.
     */
    private int[][] enemies;
    /**
     * Two arrow slots. Column 0 is 0 for free, 1 for flying left, or 2 for dropping after striking
     * a wolf body; columns 2 and 3 are x and y.
     */
    private int[][] arrows;
    /**
     * Stone slots. Column 0 is 0 for free, 1 for flying, or 2 for deflected and dropping; column 1
     * is the thrower's lane, which sets the arc; columns 2 and 3 are x and y.
     */
    private int[][] stones;
    static final String[] helpLines;
    static final byte MAX_LIFT_LIMIT = 16;
    /**
     * Pixels the help text has scrolled up so far; it is set to 0 each time help is opened from
     * the menu.
     */
    int helpOffset;
    /**
     * Five names of six bytes each, in rank order. Each byte holds a glyph index plus one, and a 0
     * byte ends the name early.
     */
    private byte[][] nameRecords;
    /**
     * Scores in descending order, so scores[4] is the lowest entry that a new score must beat.
     */
    private int[] scores;
    private byte[] nameBuffer;
    /**
     * Glyph under the cursor on the name entry screen, 0 to 42. Index 41 is delete and 42 is
     * finish.
     */
    private byte charIndex;
    /**
     * Letters entered so far, 0 to 6; it also indexes the next free place in nameBuffer.
     */
    private byte nameLength;
    String recordStoreName;

    /**
     * Starts on the title screen with the logo showing (menuIndex -1) and sets up a new game.
     * Images stay null until onShow loads them, so update must not run before onShow.
     */
    public RabbitGameScreen() {
        this.cliffImage = null;
        this.treeImage = null;
        this.moonImage = null;
        this.houseImage = null;
        this.rabbitImage = null;
        this.deadRabbitImage = null;
        this.wolfImage = null;
        this.balloonImage = null;
        this.lineImage = null;
        this.iconImage = null;
        this.numberImage = null;
        this.arrowImage = null;
        this.arrowTwoImage = null;
        this.stoneImage = null;
        this.textImage = null;
        this.titleLogoImage = null;
        this.titleTextImage = null;
        this.gameOverImage = null;
        this.winImage = null;
        this.logoImage = null;
        this.fontImage = null;
        this.arrowCount = 0;
        this.rabbitHit = 0;
        this.menuIndex = -1;
        this.shotFlag = 0;
        this.levelEndFlag = 0;
        this.laneTickTimer = 0;
        this.moonFrame = 0;
        this.spriteFrameTable = new int[][] { { 0, 1 }, { 0, 0 }, { 4, 5 }, { 6, 7 }, { 8, 9 }, { 10, 11 }, { 2, 3 } };
        // One row per wolf type 1 to 3, indexed by type - 1. Column 2 is the points for bursting
        // that type's balloon and column 3 is its descent per frame, so a type 3 wolf falls 3
        // pixels a frame and scores 3.
        this.enemyStepTable = new int[][] { { 1, 1, 1, 1 }, { 2, 2, 2, 2 }, { 3, 3, 3, 3 } };
        // The first column is the x at which a wolf in lanes 1 to 4 stops walking along the top
        // row and starts to float.
        this.laneTable = new int[][] { { 15, 5 }, { 30, 5 }, { 45, 5 }, { 60, 5 } };
        this.laneBufferOne = new int[][] { new int[0], new int[0], new int[0], new int[0] };
        this.laneBufferTwo = new int[][] { new int[0], new int[0], new int[0], new int[0] };
        this.laneBufferThree = new int[][] { new int[0], new int[0], new int[0], new int[0] };
        this.laneBufferFour = new int[][] { new int[0], new int[0], new int[0], new int[0] };
        // Sizes match the 20 × 9 and 2 × 5 loops in resetGame, nextLevel and loseLife, and the
        // 20-slot scans in the update methods.
        this.enemies = new int[20][9];
        this.arrows = new int[2][5];
        this.stones = new int[20][5];
        this.helpOffset = 0;
        this.recordStoreName = "Rabbit2RankAndOptions";
        this.currentState = STATE_TITLE;
        // Five 6-byte names and five ints, serialised by saveScores as 5 × (6 + 4) = 50 bytes.
        this.nameRecords = new byte[5][6];
        this.nameBuffer = new byte[6];
        this.scores = new int[5];
        // loadScores writes into nameRecords and scores, so they must be allocated before this
        // call.
        this.loadScores();
        this.resetGame();
        // This call only raises spawnTimer to 50, well below the 1200 needed to spawn, so the game
        // starts with no wolf in play.
        this.spawnEnemy();
        this.frameTimer = 0;
    }

    /**
     * Drops eleven image references so that onShow reloads them. The house, dead-rabbit, both
     * arrow, title, game-over, win, font and logo images are kept. onShow must run again before
     * the next update draws.
     */
    public void releaseImages() {
        this.cliffImage = null;
        this.treeImage = null;
        this.moonImage = null;
        this.rabbitImage = null;
        this.wolfImage = null;
        this.balloonImage = null;
        this.textImage = null;
        this.lineImage = null;
        this.iconImage = null;
        this.numberImage = null;
        this.stoneImage = null;
    }

    /**
     * Restores a new game with level 1, three spare lives, score 0 and the rabbit at its lowest
     * lift, and empties the wolf and arrow slots.
     */
    private void resetGame() {
        // Starts the moon one 17-pixel frame left of the screen, so it slides in from the left.
        this.moonX = -17;
        this.moonY = 3;
        this.levelEndFlag = 0;
        this.waitTimer = 0;
        this.score = 0;
        this.rabbitX = 90;
        this.rabbitY = 25;
        // Lift 16 is the lowest drawn position; the level intro then raises the rabbit to lift 1
        // before play begins.
        this.rabbitLift = MAX_LIFT;
        this.pendingAction = 0;
        this.level = 1;
        this.arrowCount = 0;
        this.rabbitHit = 0;
        this.lives = 3;
        // Integer division: level 1 gives 20 + 5 / 2 = 22 wolves, level 2 gives 25, and level 3
        // gives 27.
        this.wolvesLeft = 20 + this.level * 5 / 2;
        this.currentLane = 0;
        this.laneCycleTimer = 0;
        this.spawnTimer = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 9; ++j) {
                this.enemies[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.arrows[i][j] = 0;
            }
        }
    }

    /**
     * Runs after the win screen. Unlike resetGame, it keeps score, lives and rabbitLift, which is
     * already MAX_LIFT because onKeyPressed calls this only at that lift.
     */
    private void nextLevel() {
        this.levelEndFlag = 0;
        this.level++;
        this.wolvesLeft = 20 + this.level * 5 / 2;
        this.frameTimer = 0;
        this.rabbitHit = 0;
        this.waitTimer = 0;
        this.rabbitX = 90;
        this.rabbitY = 25;
        this.arrowCount = 0;
        this.wolvesLeft = 20 + this.level * 5 / 2;
        this.currentLane = 0;
        this.laneCycleTimer = 0;
        this.spawnTimer = 0;
        for (int i = 0; i < 20; ++i) {
            for (int j = 0; j < 9; ++j) {
                this.enemies[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 5; ++j) {
                this.arrows[i][j] = 0;
            }
        }
    }

    private void loseLife() {
        this.levelEndFlag = 0;
        --this.lives;
        // lives counts spare lives. Starting from 3, the game continues after three losses and
        // ends on the fourth, when lives reaches -1.
        if (this.lives < 0) {
            this.currentState = STATE_SCORE_CHECK;
        }
        else {
            this.rabbitHit = 0;
            this.rabbitX = 90;
            this.rabbitY = 25;
            this.rabbitLift = MAX_LIFT;
            this.currentLane = 0;
            this.arrowCount = 0;
            this.frameTimer = 0;
            this.laneCycleTimer = 0;
            this.spawnTimer = 0;
            // Each wolf still in play is refunded to wolvesLeft before its slot is cleared, so it
            // spawns again after the restart.
            for (int i = 0; i < 20; ++i) {
                if (this.enemies[i][0] != 0) {
                    ++this.wolvesLeft;
                }
                for (int j = 0; j < 9; ++j) {
                    this.enemies[i][j] = 0;
                }
            }
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.arrows[i][j] = 0;
                }
            }
            this.currentState = STATE_LEVEL_START;
        }
    }

    /**
     * Only raises the level, sets its wolf quota and restarts frameTimer. Positions and slots are
     * left as they are.
     */
    private void advanceLevel() {
        ++this.level;
        this.wolvesLeft = 20 + this.level * 5 / 2;
        this.frameTimer = 0;
    }

    /**
     * Loads each image only when its field is null, so after releaseImages only the dropped images
     * are reloaded. It then starts the host timer with 50, the same step every game timer adds per
     * frame.
     */
    public void onShow(final GameScreen host) {
        this.host = host;
        if (this.cliffImage == null) {
            this.cliffImage = new Sprite("/cliff.png");
        }
        if (this.treeImage == null) {
            this.treeImage = new Sprite("/tree.png");
        }
        if (this.moonImage == null) {
            this.moonImage = new Sprite("/moon.png");
        }
        if (this.houseImage == null) {
            this.houseImage = new Sprite("/house.png");
        }
        if (this.rabbitImage == null) {
            this.rabbitImage = new Sprite("/rabbit.png");
        }
        if (this.deadRabbitImage == null) {
            this.deadRabbitImage = new Sprite("/rabdie.png");
        }
        if (this.wolfImage == null) {
            this.wolfImage = new Sprite("/wolf.png");
        }
        if (this.balloonImage == null) {
            this.balloonImage = new Sprite("/balloon.png");
        }
        if (this.lineImage == null) {
            this.lineImage = new Sprite("/line.png");
        }
        if (this.iconImage == null) {
            this.iconImage = new Sprite("/icon.png");
        }
        if (this.numberImage == null) {
            this.numberImage = new Sprite("/num.png");
        }
        if (this.arrowImage == null) {
            this.arrowImage = new Sprite("/arrow.png");
        }
        if (this.arrowTwoImage == null) {
            this.arrowTwoImage = new Sprite("/arrow1.png");
        }
        if (this.stoneImage == null) {
            this.stoneImage = new Sprite("/stone.png");
        }
        if (this.textImage == null) {
            this.textImage = new Sprite("/text.png");
        }
        if (this.titleLogoImage == null) {
            this.titleLogoImage = new Sprite("/title_logo.png");
        }
        if (this.titleTextImage == null) {
            this.titleTextImage = new Sprite("/title_text.png");
        }
        if (this.gameOverImage == null) {
            this.gameOverImage = new Sprite("/gameover.png");
        }
        if (this.winImage == null) {
            this.winImage = new Sprite("/win.png");
        }
        if (this.fontImage == null) {
            this.fontImage = new Sprite("/font7.png");
        }
        if (this.logoImage == null) {
            this.logoImage = new Sprite("/logo.png");
        }
        this.host.startTimer(50);
    }

    public void onHide() {
        this.host.stopTimer();
    }

    /**
     * Reads the key according to currentState. During play it never moves the rabbit or shoots
     * directly; it only records pendingAction, which runGameFrame applies on its next frame.
     */
    public void onKeyPressed(final int keyCode) {
        switch (this.currentState) {
            case STATE_TITLE: {
                // The first key on the title screen only reveals the menu at row 0; the key is
                // otherwise ignored.
                if (this.menuIndex == -1) {
                    this.menuIndex = 0;
                    break;
                }
                // The negative codes are device key codes handled alongside the keypad keys. The
                // menu selection wraps between 0 and 3.
                switch (keyCode) {
                    case -1:
                    case Canvas.KEY_NUM2: {
                        if (this.menuIndex > 0) {
                            --this.menuIndex;
                            break;
                        }
                        this.menuIndex = 3;
                        break;
                    }
                    case Canvas.KEY_NUM8:
                    case -2: {
                        if (this.menuIndex < 3) {
                            ++this.menuIndex;
                            break;
                        }
                        this.menuIndex = 0;
                        break;
                    }
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM5:
                    case -6: {
                        switch (this.menuIndex) {
                            case MENU_PLAY: {
                                // Set back to -1 so that the title shows the logo again after the
                                // game, and needs one key press before the menu appears.
                                this.menuIndex = -1;
                                this.resetGame();
                                this.currentState = STATE_LEVEL_START;
                                break;
                            }
                            case MENU_HIGH_SCORES: {
                                this.currentState = STATE_HIGH_SCORES;
                                break;
                            }
                            case MENU_HELP: {
                                this.helpOffset = 0;
                                this.currentState = STATE_HELP;
                                break;
                            }
                            case MENU_EXIT: {
                                this.host.app.notifyDestroyed();
                                break;
                            }
                        }
                        break;
                    }
                    case Canvas.KEY_POUND:
                    case -7: {
                        this.host.app.notifyDestroyed();
                        break;
                    }
                }
                break;
            }
            case STATE_PLAYING: {
                switch (keyCode) {
                    case -1:
                    case Canvas.KEY_NUM2: {
                        // A held key keeps lifting the rabbit every frame until onKeyReleased
                        // clears the action.
                        this.pendingAction = 1;
                        break;
                    }
                    case Canvas.KEY_NUM8:
                    case -2: {
                        this.pendingAction = 2;
                        break;
                    }
                    case Canvas.KEY_NUM4:
                    case -3:
                    case Canvas.KEY_NUM5:
                    case Canvas.KEY_STAR:
                    case -6: {
                        this.pendingAction = 3;
                        break;
                    }
                    case Canvas.KEY_NUM6:
                    case -4: {
                        this.pendingAction = 4;
                        break;
                    }
                    case Canvas.KEY_POUND:
                    case -7: {
                        // Pausing only stops runGameFrame; update then redraws just the soft-key
                        // bar over the last frame.
                        this.currentState = STATE_PAUSED;
                        break;
                    }
                }
                break;
            }
            case STATE_LEVEL_END: {
                // Keys are ignored until drawWinScreen has lowered the rabbit to MAX_LIFT and
                // shown the win image.
                if (this.rabbitLift == MAX_LIFT) {
                    this.nextLevel();
                    this.currentState = STATE_LEVEL_START;
                    break;
                }
                break;
            }
            case STATE_SCORE_CHECK: {
                // Because scores is descending, beating the fifth entry is enough to enter a name;
                // a tie does not qualify.
                if (this.score > this.scores[4]) {
                    this.nameLength = 0;
                    this.currentState = STATE_NAME_ENTRY;
                    break;
                }
                this.currentState = STATE_HIGH_SCORES;
                break;
            }
            case STATE_HIGH_SCORES:
            case STATE_HELP: {
                this.currentState = STATE_TITLE;
                break;
            }
            case STATE_NAME_ENTRY: {
                this.selectedCellIndex = 0;
                this.handleNameInput(keyCode);
                break;
            }
            case STATE_PAUSED: {
                switch (keyCode) {
                    case Canvas.KEY_STAR:
                    case -6: {
                        // Returns to the title without resetting the game; choosing MENU_PLAY
                        // later calls resetGame.
                        this.currentState = STATE_TITLE;
                        break;
                    }
                    case Canvas.KEY_POUND:
                    case -7: {
                        this.currentState = STATE_PLAYING;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Releasing any key ends a held move. A queued shot (3) stays until it fires, so a tap between
     * two frames still shoots.
     */
    public void onKeyReleased(final int keyCode) {
        if (this.pendingAction == 1 || this.pendingAction == 2) {
            this.pendingAction = 0;
        }
    }

    /**
     * Draws 6 + rabbitLift segments at x 101, 4 pixels apart from y 6, so the line reaches further
     * down as the lift grows. Lift 16 gives 22 segments, the last at y 90.
     */
    protected void drawLines() {
        for (int i = 0; i < 6 + this.rabbitLift; ++i) {
            this.host.drawSprite(101, 6 + i * 4, this.lineImage.getWidth(), this.lineImage.getHeight(), 0, 0, this.lineImage);
        }
    }

    /**
     * Draws one left half of the icon image per spare life, each further left from x 120, and the
     * right half as a fixed mark at the top left. The wolf count and level use 5-pixel digit cells
     * of numberImage, with digit d taken from source x 5 × d.
     */
    protected void drawHud() {
        for (int i = 0; i < this.lives; ++i) {
            this.host.drawSprite(120 - i * this.iconImage.getWidth() / 2, 3, this.iconImage.getWidth() / 2, this.iconImage.getHeight(), 0, 0, this.iconImage);
        }
        this.host.drawSprite(2, 0, this.iconImage.getWidth() / 2, this.iconImage.getHeight(), this.iconImage.getWidth() / 2, 0, this.iconImage);
        this.host.drawSprite(2, 10, 10, this.numberImage.getHeight(), this.numberImage.getWidth() - 10, 0, this.numberImage);
        // Prints only as many digits as the count needs: 22 draws 2 at x 12 and 2 at x 17.
        if (this.wolvesLeft >= 100) {
            final int hundreds = this.wolvesLeft / 100;
            this.host.drawSprite(12, 0, 5, this.numberImage.getHeight(), hundreds * 5, 0, this.numberImage);
            final int tens = this.wolvesLeft % 100 / 10;
            this.host.drawSprite(17, 0, 5, this.numberImage.getHeight(), tens * 5, 0, this.numberImage);
            final int ones = this.wolvesLeft % 10;
            this.host.drawSprite(22, 0, 5, this.numberImage.getHeight(), ones * 5, 0, this.numberImage);
        }
        else if (this.wolvesLeft >= 10) {
            final int tens = this.wolvesLeft / 10;
            this.host.drawSprite(12, 0, 5, this.numberImage.getHeight(), tens * 5, 0, this.numberImage);
            final int ones = this.wolvesLeft % 10;
            this.host.drawSprite(17, 0, 5, this.numberImage.getHeight(), ones * 5, 0, this.numberImage);
        }
        else {
            final int ones = this.wolvesLeft;
            this.host.drawSprite(12, 0, 5, this.numberImage.getHeight(), ones * 5, 0, this.numberImage);
        }
        // The level's tens digit is drawn only from level 10 on, at x 12; the ones digit is always
        // drawn at x 17.
        if (this.level > 0) {
            final int levelTens = this.level / 10;
            if (levelTens > 0) {
                this.host.drawSprite(12, 10, 5, this.numberImage.getHeight(), levelTens * 5, 0, this.numberImage);
            }
            final int levelOnes = this.level % 10;
            this.host.drawSprite(17, 10, 5, this.numberImage.getHeight(), levelOnes * 5, 0, this.numberImage);
        }
        // Score digits are drawn right to left
        int remaining = this.score;
        int digitIndex = 0;
        // The digit is drawn before the zero test, so a score of 0 still prints one 0. A score of
        // 305 prints 5 at x 70, 0 at x 63 and 3 at x 56.
        while (true) {
            final int digit = remaining % 10;
            this.host.drawSprite(70 - digitIndex * 7, 3, 5, this.numberImage.getHeight(), digit * 5, 0, this.numberImage);
            remaining /= 10;
            if (remaining == 0) {
                break;
            }
            ++digitIndex;
        }
    }

    /**
     * Fills the first free wolf slot with a new walker: phase 1 at x 0, y 5, in a lane from
     * randomInt(1, 4). laneTable has four rows indexed by lane - 1, so the lane must be 1 to 4.
     */
    protected void spawnEnemy() {
        this.spawnTimer += 50;
        // spawnTimer gains 50 per call, so a wolf appears at most once every 25 frames (25 × 50 =
        // 1250 > 1200). The timer resets even when all 20 slots are busy, and spawning stops once
        // wolvesLeft reaches 0.
        if (this.spawnTimer > 1200 && this.wolvesLeft > 0) {
            for (int i = 0; i < 20; ++i) {
                if (this.enemies[i][0] == 0) {
                    this.enemies[i][0] = this.host.randomInt(1, 3);
                    int raised = 0;
                    // The type drawn from randomInt(1, 3) is raised by one when randomInt(0, 20)
                    // is below the level. If it was not raised, it may instead be lowered when
                    // another draw exceeds the level, so higher levels favour stronger types.
                    if (this.enemies[i][0] < 3 && this.host.randomInt(0, 20) < this.level) {
                        ++this.enemies[i][0];
                        raised = 1;
                    }
                    if (this.enemies[i][0] > 1 && raised == 0 && this.host.randomInt(0, 20) > this.level) {
                        --this.enemies[i][0];
                    }
                    this.enemies[i][1] = this.host.randomInt(1, 4);
                    this.enemies[i][2] = 0;
                    this.enemies[i][3] = 5;
                    this.enemies[i][4] = 1;
                    this.enemies[i][5] = 0;
                    this.enemies[i][6] = 0;
                    this.enemies[i][7] = 0;
                    this.enemies[i][8] = 0;
                    --this.wolvesLeft;
                    break;
                }
            }
            this.spawnTimer = 0;
        }
    }

    /**
     * Moves and draws every live wolf according to the phase in column 4. Phase 1 walks right, 2
     * floats down under a balloon, 3 floats while throwing, 4 falls after its balloon bursts, and
     * 5 waits at the bottom and may attack; phases 6 and 7 are only drawn. The level is won once
     * no wolf is in phases 1 to 4 and none remain to spawn.
     */
    protected void updateEnemies() {
        // Number of wolves already drawn waiting at the bottom this frame
        int waitingCount = 0;
        // Cleared by any wolf in phases 1 to 4; waiting wolves do not keep the level going.
        int noActiveEnemies = 1;
        for (int i = 0; i < 20; ++i) {
            if (this.enemies[i][0] != 0) {
                // Because frameTimer equals 200 on every fourth frame, wolves toggle their
                // animation frame and a burst balloon steps from stage 1 to 2 to 3 at that rate.
                if (this.frameTimer == 200) {
                    this.enemies[i][5] = 1 - this.enemies[i][5];
                    if (this.enemies[i][6] == 1) {
                        this.enemies[i][6] = 2;
                    }
                    else if (this.enemies[i][6] == 2) {
                        this.enemies[i][6] = 3;
                    }
                }
                switch (this.enemies[i][4]) {
                    case 5: {
                        // At most five waiting wolves are drawn; any later ones in slot order are
                        // skipped this frame.
                        if (waitingCount >= 5) {
                            continue;
                        }
                        // Stack position k is drawn k wolf heights above the stored y, plus half a
                        // height, so position 2 sits 2.5 heights up.
                        final int wolfY = this.enemies[i][3] - waitingCount * this.wolfImage.getHeight() - this.wolfImage.getHeight() / 2;
                        // The attacker is the waiting wolf whose stack position equals
                        // currentLane, until shotFlag ends its turn. Once levelEndFlag is set,
                        // every waiting wolf attacks.
                        if (this.currentLane == waitingCount && this.shotFlag == 0 || this.levelEndFlag == 1) {
                            if (this.laneTickTimer > 0 && this.laneTickTimer < 400) {
                                this.enemies[i][5] = 0;
                            }
                            if (this.laneTickTimer > 400 && this.laneTickTimer < 1000) {
                                // The strike tests two points 5 pixels left of the wolf, at its
                                // top and at half its height; a hit sets rabbitHit, and drawRabbit
                                // plays the fall from the next frame.
                                if (this.checkRabbitHit(this.enemies[i][2] - 5, wolfY, this.enemies[i][2] - 5, wolfY + this.wolfImage.getHeight() / 2) == 1) {
                                    this.rabbitHit = 1;
                                }
                                this.enemies[i][5] = 1;
                            }
                            // From 1050 on, the attack is over until runGameFrame moves to the
                            // next lane and clears shotFlag at 1500.
                            if (this.laneTickTimer > 1000) {
                                this.shotFlag = 1;
                            }
                            this.host.drawSprite(this.enemies[i][2] - 5, wolfY, 17, this.wolfImage.getHeight(), (10 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        }
                        else {
                            this.host.drawSprite(this.enemies[i][2], wolfY, 17, this.wolfImage.getHeight(), (8 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        }
                        ++waitingCount;
                        continue;
                    }
                    case 1: {
                        noActiveEnemies = 0;
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), this.enemies[i][5] * 17, 0, this.wolfImage);
                        // A y of exactly 5 marks a wolf still on the top row; any other y means it
                        // has landed.
                        if (this.enemies[i][3] == 5) {
                            // The wolf steps 2 pixels a frame until it passes its lane's x, then
                            // snaps back to that x. A lane 2 wolf walks 0, 2, …, 32 and is set to
                            // 30 as it starts to float.
                            if (this.enemies[i][2] <= this.laneTable[this.enemies[i][1] - 1][0]) {
                                this.enemies[i][2] += 2;
                                continue;
                            }
                            this.enemies[i][2] = this.laneTable[this.enemies[i][1] - 1][0];
                            this.enemies[i][4] = 2;
                            continue;
                        }
                        else {
                            // A landed wolf walks right to host.width - 17, the last x at which
                            // its 17-pixel frame fits.
                            if (this.enemies[i][2] <= this.host.width - 17) {
                                this.enemies[i][2] += 2;
                                continue;
                            }
                            this.enemies[i][2] = this.host.width - 17;
                            // If five wolves have already waited earlier in this scan, this one
                            // gets no place. Fields 1 to 7 are cleared and levelEndFlag is raised.
                            // Column 0 stays set, so the slot remains taken, but phase 0 matches
                            // no case and the wolf is no longer drawn.
                            if (waitingCount == 5) {
                                for (int j = 1; j < 8; ++j) {
                                    this.enemies[i][j] = 0;
                                }
                                this.levelEndFlag = 1;
                                continue;
                            }
                            this.enemies[i][4] = 5;
                            continue;
                        }
                    }
                    case 2: {
                        noActiveEnemies = 0;
                        // Column 8 counts floating frames, so the frame flips on every eleventh
                        // frame.
                        ++this.enemies[i][8];
                        if (this.enemies[i][8] > 10) {
                            this.enemies[i][5] = 1 - this.enemies[i][5];
                            this.enemies[i][8] = 0;
                        }
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), (12 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        // The balloon is a 15-pixel cell drawn 3 pixels right of and 10 above the
                        // wolf, from the balloonImage row given by the wolf's type;
                        // collideWithArrow tests this same box.
                        this.host.drawSprite(this.enemies[i][2] + 3, this.enemies[i][3] - 10, 15, 15, 0, (this.enemies[i][0] - 1) * 15, this.balloonImage);
                        // The wolf drops by its type's step. Passing the floor snaps it there and
                        // it walks again in phase 1, now with a y other than 5.
                        if (this.enemies[i][3] <= this.host.height - this.wolfImage.getHeight()) {
                            this.enemies[i][3] += this.enemyStepTable[this.enemies[i][0] - 1][3];
                        }
                        else {
                            this.enemies[i][3] = this.host.height - this.wolfImage.getHeight();
                            this.enemies[i][4] = 1;
                        }
                        // A throw starts only while the rabbit is unhit, the wolf's y lies between
                        // rabbitY + lift × 3 - 10 and rabbitY + lift × 4 + 10, and randomInt(0, 60
                        // + level) is below the level. With lift 10 the band is y 45 to 75.
                        if (this.rabbitHit != 0 || this.enemies[i][3] > this.rabbitY + this.rabbitLift * LIFT_STEP + 10 || this.enemies[i][3] < this.rabbitY + this.rabbitLift * 3 - 10 || this.host.randomInt(0, 60 + this.level) >= this.level) {
                            continue;
                        }
                        this.enemies[i][4] = 3;
                        this.enemies[i][5] = 0;
                        continue;
                    }
                    case 3: {
                        noActiveEnemies = 0;
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), (4 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        this.host.drawSprite(this.enemies[i][2] + 3, this.enemies[i][3] - 10, 15, 15, 0, (this.enemies[i][0] - 1) * 15, this.balloonImage);
                        // The throw frame is reached on the next frameTimer toggle. One stone is
                        // launched then, into the first free slot, and the wolf returns to
                        // floating.
                        if (this.enemies[i][5] == 1) {
                            this.enemies[i][4] = 2;
                            // The stone carries the wolf's lane, which picks its arc in
                            // updateStones. If all 20 stone slots are busy, no stone is thrown,
                            // but the wolf still returns to floating.
                            for (int j = 0; j < 20; ++j) {
                                if (this.stones[j][0] == 0) {
                                    this.stones[j][0] = 1;
                                    this.stones[j][1] = this.enemies[i][1];
                                    this.stones[j][2] = this.enemies[i][2];
                                    this.stones[j][3] = this.enemies[i][3];
                                    this.stones[j][4] = 0;
                                    break;
                                }
                            }
                        }
                        // The wolf keeps descending while it throws; reaching the floor ends the
                        // throw and it walks again.
                        if (this.enemies[i][3] <= this.host.height - this.wolfImage.getHeight()) {
                            this.enemies[i][3] += this.enemyStepTable[this.enemies[i][0] - 1][3];
                            continue;
                        }
                        this.enemies[i][3] = this.host.height - this.wolfImage.getHeight();
                        this.enemies[i][4] = 1;
                        continue;
                    }
                    case 4: {
                        noActiveEnemies = 0;
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), (6 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        // Burst stages 1 and 2 draw from balloon columns 15 and 30; stage 3 draws
                        // no balloon.
                        if (this.enemies[i][6] == 1 || this.enemies[i][6] == 2) {
                            this.host.drawSprite(this.enemies[i][2] + 3, this.enemies[i][3] - 10, 15, 15, this.enemies[i][6] * 15, (this.enemies[i][0] - 1) * 15, this.balloonImage);
                        }
                        if (this.enemies[i][3] <= this.host.height - this.wolfImage.getHeight()) {
                            // A falling wolf drops 5 pixels a frame whatever its type, and its
                            // slot is freed once it passes the floor, which makes room for a new
                            // spawn.
                            this.enemies[i][3] += 5;
                            continue;
                        }
                        this.enemies[i][0] = 0;
                        this.enemies[i][1] = 0;
                        this.enemies[i][2] = 0;
                        this.enemies[i][3] = 0;
                        this.enemies[i][4] = 0;
                        this.enemies[i][5] = 0;
                        this.enemies[i][6] = 0;
                        continue;
                    }
                    case 6: {
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), (10 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        continue;
                    }
                    case 7: {
                        this.host.drawSprite(this.enemies[i][2], this.enemies[i][3], 17, this.wolfImage.getHeight(), (2 + this.enemies[i][5]) * 17, 0, this.wolfImage);
                        continue;
                    }
                }
            }
        }
        // The level ends even while wolves still wait at the bottom, provided none is walking,
        // floating, throwing or falling.
        if (noActiveEnemies == 1 && this.wolvesLeft == 0) {
            this.currentState = STATE_LEVEL_END;
        }
    }

    /**
     * Returns 1 if either point lies strictly inside the rabbit box: 23 pixels wide from rabbitX,
     * and from the drawn top down to 10 pixels above the image bottom. It tests only while
     * laneTickTimer is between 0 and 1000, and its one caller uses it only in the strike window.
     */
    protected int checkRabbitHit(final int x1, final int y1, final int x2, final int y2) {
        if (this.laneTickTimer > 0 && this.laneTickTimer < 1000) {
            final int left = this.rabbitX;
            final int top = this.rabbitY + this.rabbitLift * LIFT_STEP;
            final int right = left + 23;
            final int bottom = top + this.rabbitImage.getHeight() - 10;
            if ((left < x1 && right > x1 && top < y1 && bottom > y1) || (left < x2 && right > x2 && top < y2 && bottom > y2)) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Tests the arrow's two points against each wolf that is floating or throwing and whose
     * balloon is not at burst stage 1. A balloon hit returns 1 at once, bursts the balloon, sets
     * the wolf falling and adds points. A point inside a 17-pixel wolf body returns 2, so the
     * arrow drops. Slots are scanned in order, so a body hit on an earlier slot wins over a
     * balloon on a later one.
     */
    protected int collideWithArrow(final int x1, final int y1, final int x2, final int y2) {
        for (int i = 0; i < 20; ++i) {
            if (this.enemies[i][0] != 0 && this.enemies[i][6] != 1 && (this.enemies[i][4] == 2 || this.enemies[i][4] == 3)) {
                final int balloonLeft = this.enemies[i][2] + 3;
                final int balloonTop = this.enemies[i][3] - 10;
                final int balloonRight = balloonLeft + 15;
                final int balloonBottom = balloonTop + 15;
                if ((balloonLeft < x1 && balloonRight > x1 && balloonTop < y1 && balloonBottom > y1) || (balloonLeft < x2 && balloonRight > x2 && balloonTop < y2 && balloonBottom > y2)) {
                    this.enemies[i][6] = 1;
                    this.enemies[i][4] = 4;
                    // Example: at score 148, bursting a type 3 balloon gives 151, and 151 % 150 =
                    // 1 is below 3, so a life is added. At 145, a type 2 balloon gives 147, which
                    // is not below 2.
                    this.score += this.enemyStepTable[this.enemies[i][0] - 1][2];
                    // Extra life each time the score passes a multiple of 150
                    if (this.score % SCORE_MODULUS < this.enemyStepTable[this.enemies[i][0] - 1][2]) {
                        ++this.lives;
                    }
                    return 1;
                }
                final int wolfLeft = this.enemies[i][2];
                final int wolfTop = this.enemies[i][3];
                final int wolfRight = wolfLeft + 17;
                final int wolfBottom = wolfTop + this.wolfImage.getHeight();
                if (wolfLeft < x1 && wolfRight > x1 && wolfTop < y1 && wolfBottom > y1) {
                    return 2;
                }
                if (wolfLeft < x2 && wolfRight > x2 && wolfTop < y2 && wolfBottom > y2) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Each arrow is drawn, then moved, then tested at its new position. A flying arrow moves 8
     * pixels left; one that struck a wolf body falls 8 pixels a frame and can still burst balloons
     * on the way. Each arrow freed lowers arrowCount, so runGameFrame can fire again.
     */
    protected void updateArrows() {
        for (int i = 0; i < 2; ++i) {
            if (this.arrows[i][0] == 1) {
                this.host.drawSprite(this.arrows[i][2], this.arrows[i][3], this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, this.arrowImage);
                this.arrows[i][2] -= 8;
                // The two test points are 3 pixels inside the arrow's left end at its top, and its
                // left end at its bottom.
                final int hit = this.collideWithArrow(this.arrows[i][2] + 3, this.arrows[i][3], this.arrows[i][2], this.arrows[i][3] + this.arrowImage.getHeight());
                // The arrow is gone once its right end has passed x 0, or as soon as it bursts a
                // balloon.
                if (this.arrows[i][2] + this.arrowImage.getWidth() < 0 || hit == 1) {
                    this.arrows[i][0] = 0;
                    --this.arrowCount;
                }
                // A body hit turns the arrow into the dropping kind; it keeps its slot and still
                // counts in arrowCount.
                if (hit == 2) {
                    this.arrows[i][0] = 2;
                }
            }
            else if (this.arrows[i][0] == 2) {
                this.host.drawSprite(this.arrows[i][2], this.arrows[i][3], this.arrowTwoImage.getWidth(), this.arrowTwoImage.getHeight(), 0, 0, this.arrowTwoImage);
                this.arrows[i][3] += 8;
                final int hit = this.collideWithArrow(this.arrows[i][2] + 3, this.arrows[i][3], this.arrows[i][2], this.arrows[i][3] + this.arrowImage.getHeight());
                if (this.arrows[i][3] > this.host.height || hit == 1) {
                    this.arrows[i][0] = 0;
                    --this.arrowCount;
                }
            }
        }
    }

    /**
     * Classifies a stone point against the rabbit. Zone 1 is the upper box from rabbitX + 9 to
     * rabbitX + 19, between 6 below the top and 10 above the bottom. Zone 2 is the full 23-pixel
     * width from 14 below the top to the bottom. Otherwise, or if the rabbit is already hit, it
     * returns 0. Zone 1 is tested first, so overlapping points count as zone 1.
     */
    protected int rabbitZone(final int x, final int y) {
        int zone = 0;
        if (this.rabbitHit == 1) {
            return zone;
        }
        final int left = this.rabbitX;
        final int top = this.rabbitY + this.rabbitLift * LIFT_STEP;
        final int right = left + 23;
        final int bottom = top + this.rabbitImage.getHeight();
        final int bodyTop = top + 6;
        final int headLeft = left + 9;
        final int headRight = right - 4;
        final int headBottom = bottom - 10;
        if (headLeft < x && headRight > x && bodyTop < y && headBottom > y) {
            zone = 1;
        }
        else if (left < x && right > x && bodyTop + 8 < y && bottom > y) {
            zone = 2;
        }
        return zone;
    }

    /**
     * Stones fly right 8 pixels a frame. They rise 1 pixel a frame until they pass their lane's x
     * (52, 60, 67 or 75 for lanes 1 to 4) and sink 1 a frame after that. Zone 1 knocks the rabbit
     * out. Zone 2 deflects the stone into state 2, which drifts 1 pixel left and 8 down each frame
     * until it leaves the bottom.
     */
    protected void updateStones() {
        for (int i = 0; i < 20; ++i) {
            if (this.stones[i][0] == 1) {
                this.host.drawSprite(this.stones[i][2], this.stones[i][3], this.stoneImage.getWidth(), this.stoneImage.getHeight(), 0, 0, this.stoneImage);
                this.stones[i][2] += 8;
                switch (this.stones[i][1]) {
                    case 1: {
                        if (this.stones[i][2] > 52) {
                            ++this.stones[i][3];
                            break;
                        }
                        --this.stones[i][3];
                        break;
                    }
                    case 2: {
                        if (this.stones[i][2] > 60) {
                            ++this.stones[i][3];
                            break;
                        }
                        --this.stones[i][3];
                        break;
                    }
                    case 3: {
                        if (this.stones[i][2] > 67) {
                            ++this.stones[i][3];
                            break;
                        }
                        --this.stones[i][3];
                        break;
                    }
                    case 4: {
                        if (this.stones[i][2] > 75) {
                            ++this.stones[i][3];
                            break;
                        }
                        --this.stones[i][3];
                        break;
                    }
                }
                // The zone test uses only the stone's top-left corner.
                final int zone = this.rabbitZone(this.stones[i][2], this.stones[i][3]);
                if (zone == 1) {
                    this.stones[i][0] = 0;
                    this.rabbitHit = 1;
                }
                else if (zone == 2) {
                    this.stones[i][0] = 2;
                }
                // This check runs after the zone test, so a stone that has just passed the right
                // edge is still tested once.
                if (this.stones[i][2] > this.host.width) {
                    this.stones[i][0] = 0;
                }
            }
            else if (this.stones[i][0] == 2) {
                this.host.drawSprite(this.stones[i][2], this.stones[i][3], this.stoneImage.getWidth(), this.stoneImage.getHeight(), 0, 0, this.stoneImage);
                --this.stones[i][2];
                this.stones[i][3] += 8;
                if (this.stones[i][3] > this.host.height) {
                    this.stones[i][0] = 0;
                }
            }
        }
    }

    /**
     * frame picks a 23-pixel column of rabbitImage: 0 when idle, 1 on the frame an arrow fires.
     * After a hit it draws column 2 at x 90 on the current lift, then the top third of
     * deadRabbitImage at the falling position. That position moves 3 left and 8 down each frame,
     * and once it leaves the bottom loseLife is called.
     */
    protected void drawRabbit(final int frame) {
        if (this.rabbitHit == 0) {
            this.host.drawSprite(this.rabbitX, this.rabbitY + this.rabbitLift * LIFT_STEP, 23, this.rabbitImage.getHeight(), frame * 23, 0, this.rabbitImage);
        }
        else {
            this.host.drawSprite(90, 25 + this.rabbitLift * LIFT_STEP, 23, this.rabbitImage.getHeight(), 46, 0, this.rabbitImage);
            this.host.drawSprite(this.rabbitX, this.rabbitY + this.rabbitLift * LIFT_STEP, this.deadRabbitImage.getWidth(), this.deadRabbitImage.getHeight() / 3, 0, 0, this.deadRabbitImage);
            this.rabbitX -= 3;
            this.rabbitY += 8;
            if (this.rabbitY > this.host.height) {
                this.loseLife();
            }
        }
    }

    /**
     * One playing frame: advance the timers, apply the queued action, then draw the background,
     * HUD, line and rabbit before moving wolves, arrows, new spawns and stones. The rabbit is
     * drawn first, so a hit found later in this frame shows from the next frame.
     */
    protected void runGameFrame() {
        // The reset comes before the add, so frameTimer runs 50, 100, 150, 200, and updateEnemies
        // sees 200 on every fourth frame.
        if (this.frameTimer == 200) {
            this.frameTimer = 0;
        }
        // Every 30 frames (1500 / 50) the attack turn moves to the next stack position, cycling 0
        // to 4, and the strike timer restarts.
        if (this.laneCycleTimer == 1500) {
            this.shotFlag = 0;
            this.laneTickTimer = 0;
            ++this.currentLane;
            if (this.currentLane == 5) {
                this.currentLane = 0;
            }
            this.laneCycleTimer = 0;
        }
        this.laneTickTimer += 50;
        this.laneCycleTimer += 50;
        this.frameTimer += 50;
        int rabbitFrame = 0;
        // Lift 1 is the top limit and MAX_LIFT the bottom; each held frame moves one unit, which
        // is 4 pixels on screen.
        if (this.pendingAction == 1) {
            if (this.rabbitLift > 1) {
                --this.rabbitLift;
            }
        }
        else if (this.pendingAction == 2) {
            if (this.rabbitLift < MAX_LIFT) {
                ++this.rabbitLift;
            }
        }
        else if (this.pendingAction == 3 && this.arrowCount < 2) {
            rabbitFrame = 1;
            this.pendingAction = 0;
            ++this.arrowCount;
            // Slot 0 is used if free, else slot 1; since arrowCount tracks live slots and is below
            // 2 here, one of them is free.
            if (this.arrows[0][0] == 0) {
                this.arrows[0][0] = 1;
                this.arrows[0][2] = this.rabbitX - 10;
                // The arrow starts 10 pixels left of the rabbit, at the middle of its drawn
                // height.
                this.arrows[0][3] = this.rabbitY + this.rabbitImage.getHeight() / 2 + this.rabbitLift * LIFT_STEP;
            }
            else if (this.arrows[1][0] == 0) {
                this.arrows[1][0] = 1;
                this.arrows[1][2] = this.rabbitX - 10;
                this.arrows[1][3] = this.rabbitY + this.rabbitImage.getHeight() / 2 + this.rabbitLift * LIFT_STEP;
            }
        }
        this.host.fillScreen(0, 0, 0);
        this.drawMoon();
        this.host.drawSprite(10, 90, this.houseImage.getWidth(), this.houseImage.getHeight(), 0, 0, this.houseImage);
        this.host.drawSprite(0, 20, this.cliffImage.getWidth(), this.cliffImage.getHeight(), 0, 0, this.cliffImage);
        this.host.drawSprite(82, 0, this.treeImage.getWidth(), this.treeImage.getHeight(), 0, 0, this.treeImage);
        this.drawHud();
        this.drawLines();
        this.drawRabbit(rabbitFrame);
        this.updateEnemies();
        this.updateArrows();
        this.spawnEnemy();
        this.updateStones();
    }

    /**
     * Shows column 0 for four calls and column 17 for four, then moves one pixel right; once past
     * the right edge it restarts at x 0. Every night scene calls it, so the moon keeps moving
     * across screen changes.
     */
    protected void drawMoon() {
        if (this.moonFrame < 4) {
            this.host.drawSprite(this.moonX, this.moonY, 17, this.moonImage.getHeight(), 0, 0, this.moonImage);
            ++this.moonFrame;
        }
        else {
            this.host.drawSprite(this.moonX, this.moonY, 17, this.moonImage.getHeight(), 17, 0, this.moonImage);
            ++this.moonFrame;
        }
        if (this.moonFrame == 8) {
            this.moonFrame = 0;
            ++this.moonX;
            if (this.moonX > this.host.width) {
                this.moonX = 0;
            }
        }
    }

    /**
     * With menuIndex -1 the logo is shown. Otherwise textImage is split into four equal bands and
     * band menuIndex is drawn; row 2, for example, starts at half the image height.
     */
    protected void drawTitle() {
        this.host.fillScreen(67, 33, 108);
        this.host.drawSprite((this.host.width - this.titleLogoImage.getWidth()) / 2, 23, this.titleLogoImage.getWidth(), this.titleLogoImage.getHeight(), 0, 0, this.titleLogoImage);
        this.host.drawSprite((this.host.width - this.titleTextImage.getWidth()) / 2, 5, this.titleTextImage.getWidth(), this.titleTextImage.getHeight(), 0, 0, this.titleTextImage);
        if (this.menuIndex == -1) {
            this.host.drawSprite((this.host.width - this.logoImage.getWidth()) / 2, 110, this.logoImage.getWidth(), this.logoImage.getHeight(), 0, 0, this.logoImage);
        }
        else {
            this.host.drawSprite((this.host.width - this.textImage.getWidth()) / 2, 110, this.textImage.getWidth(), this.textImage.getHeight() / 4, 0, this.textImage.getHeight() * this.menuIndex / 4, this.textImage);
        }
    }

    /**
     * Static night background with the game-over image centred. No rabbit or wolves are drawn, and
     * the screen only waits for a key.
     */
    protected void drawGameOver() {
        this.host.fillScreen(0, 0, 0);
        this.drawMoon();
        this.host.drawSprite(10, 90, this.houseImage.getWidth(), this.houseImage.getHeight(), 0, 0, this.houseImage);
        this.host.drawSprite(0, 20, this.cliffImage.getWidth(), this.cliffImage.getHeight(), 0, 0, this.cliffImage);
        this.host.drawSprite(82, 0, this.treeImage.getWidth(), this.treeImage.getHeight(), 0, 0, this.treeImage);
        this.host.drawSprite((this.host.width - this.gameOverImage.getWidth()) / 2, (this.host.height - this.gameOverImage.getHeight()) / 2, this.gameOverImage.getWidth(), this.gameOverImage.getHeight(), 0, 0, this.gameOverImage);
    }

    /**
     * Lowers the rabbit one lift unit per frame until MAX_LIFT, then overlays the win image.
     * onKeyPressed ignores keys until that point.
     */
    protected void drawWinScreen() {
        this.host.fillScreen(0, 0, 0);
        this.drawMoon();
        this.host.drawSprite(10, 90, this.houseImage.getWidth(), this.houseImage.getHeight(), 0, 0, this.houseImage);
        this.host.drawSprite(0, 20, this.cliffImage.getWidth(), this.cliffImage.getHeight(), 0, 0, this.cliffImage);
        this.host.drawSprite(82, 0, this.treeImage.getWidth(), this.treeImage.getHeight(), 0, 0, this.treeImage);
        this.drawRabbit(0);
        this.host.repaint(0, 0, this.host.width, this.host.width);
        if (this.rabbitLift < MAX_LIFT) {
            ++this.rabbitLift;
        }
        else {
            this.host.drawSprite((this.host.width - this.winImage.getWidth()) / 2, (this.host.height - this.winImage.getHeight()) / 2, this.winImage.getWidth(), this.winImage.getHeight(), 0, 0, this.winImage);
        }
    }

    /**
     * Raises the rabbit one lift unit per frame down to lift 1, then starts play; from MAX_LIFT
     * this takes 15 frames.
     */
    public void drawLevelIntro() {
        this.host.fillScreen(0, 0, 0);
        this.drawMoon();
        this.host.drawSprite(10, 90, this.houseImage.getWidth(), this.houseImage.getHeight(), 0, 0, this.houseImage);
        this.host.drawSprite(0, 20, this.cliffImage.getWidth(), this.cliffImage.getHeight(), 0, 0, this.cliffImage);
        this.host.drawSprite(82, 0, this.treeImage.getWidth(), this.treeImage.getHeight(), 0, 0, this.treeImage);
        this.drawRabbit(0);
        this.host.repaint(0, 0, this.host.width, this.host.width);
        if (this.rabbitLift > 1) {
            --this.rabbitLift;
        }
        else {
            this.currentState = STATE_PLAYING;
        }
    }

    /**
     * Paints only a 15-pixel bar at the bottom of the back buffer, over whatever was drawn last.
     * Its left label matches KEY_STAR or -6 (to the title) and its right label matches KEY_POUND
     * or -7 (resume) in onKeyPressed.
     */
    public void drawSoftKeys() {
        this.host.backGraphics.setColor(255, 255, 255);
        this.host.backGraphics.fillRect(0, this.host.height - 15, this.host.width, 15);
        this.host.backGraphics.setColor(0, 0, 0);
        this.host.backGraphics.drawString(" Exit", 0, this.host.height - 15, Graphics.TOP | Graphics.LEFT);
        this.host.backGraphics.drawString("Continue ", this.host.width, this.host.height - 15, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws or advances one frame for currentState; a state with no case here draws nothing.
     */
    public void update() {
        switch (this.currentState) {
            case STATE_TITLE: {
                this.drawTitle();
                break;
            }
            case STATE_PLAYING: {
                this.runGameFrame();
                break;
            }
            case STATE_LEVEL_END: {
                this.drawWinScreen();
                break;
            }
            case STATE_SCORE_CHECK: {
                this.drawGameOver();
                break;
            }
            case STATE_HIGH_SCORES: {
                this.drawHighScores();
                break;
            }
            case STATE_LEVEL_START: {
                this.drawLevelIntro();
                break;
            }
            case STATE_NAME_ENTRY: {
                this.drawNameEntry();
                break;
            }
            case STATE_PAUSED: {
                this.drawSoftKeys();
                break;
            }
            case STATE_HELP: {
                this.drawHelp();
                break;
            }
        }
    }

    /**
     * Scrolls the help text up 2 pixels per call. Lines are 16 pixels apart, starting at the
     * bottom edge, and a line is drawn only when its top is below -16. Scrolling stops when
     * helpOffset reaches 23 × 16 = 368, which leaves the last line's top at height - 16.
     */
    public void drawHelp() {
        int lineIndex = 0;
        int y = this.host.height - this.helpOffset;
        this.host.backGraphics.setClip(0, 0, this.host.width, this.host.height);
        this.host.backGraphics.setColor(0, 0, 0);
        this.host.backGraphics.fillRect(0, 0, this.host.width, this.host.height);
        this.host.backGraphics.setColor(255, 255, 255);
        // The loop stops at the first line that would start at or below the bottom, so lineIndex
        // never goes past the lines scrolled in so far.
        while (y < this.host.height) {
            if (y > -16) {
                this.host.backGraphics.drawString(RabbitGameScreen.helpLines[lineIndex], 1, y, 0);
            }
            ++lineIndex;
            y += 16;
        }
        if (this.helpOffset < RabbitGameScreen.helpLines.length * 16) {
            this.helpOffset += 2;
        }
    }

    /**
     * Reads five entries from record 1, each 6 name bytes followed by a 4-byte int, 50 bytes in
     * all. Opening with create set to false fails when the store does not exist. That failure, an
     * empty store, or a record too short to read all reset the table to zero scores with empty
     * names and write it back through saveScores.
     */
    public void loadScores() {
        byte[] record;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(this.recordStoreName, false);
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                this.nameRecords[0][0] = 0;
                this.scores[0] = 0;
                this.nameRecords[1][0] = 0;
                this.scores[1] = 0;
                this.nameRecords[2][0] = 0;
                this.scores[2] = 0;
                this.nameRecords[3][0] = 0;
                this.scores[3] = 0;
                this.nameRecords[4][0] = 0;
                this.scores[4] = 0;
                this.saveScores();
                return;
            }
            // Record 1 is the one saveScores adds to a newly created store.
            record = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            try {
                // The store is closed even when reading fails; a failure to close is ignored,
                // since defaults are written next anyway.
                if (store != null) store.closeRecordStore();
            }
            catch (RecordStoreException closeEx) {}
            this.nameRecords[0][0] = 0;
            this.scores[0] = 0;
            this.nameRecords[1][0] = 0;
            this.scores[1] = 0;
            this.nameRecords[2][0] = 0;
            this.scores[2] = 0;
            this.nameRecords[3][0] = 0;
            this.scores[3] = 0;
            this.nameRecords[4][0] = 0;
            this.scores[4] = 0;
            this.saveScores();
            return;
        }
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
        try {
            for (int i = 0; i < 5; ++i) {
                dataInputStream.read(this.nameRecords[i], 0, 6);
                this.scores[i] = dataInputStream.readInt();
            }
        }
        catch (IOException ex) {
            this.nameRecords[0][0] = 0;
            this.scores[0] = 0;
            this.nameRecords[1][0] = 0;
            this.scores[1] = 0;
            this.nameRecords[2][0] = 0;
            this.scores[2] = 0;
            this.nameRecords[3][0] = 0;
            this.scores[3] = 0;
            this.nameRecords[4][0] = 0;
            this.scores[4] = 0;
            this.saveScores();
            return;
        }
    }

    /**
     * Serialises the table in the same layout loadScores reads. It then deletes the whole store
     * and recreates it with one record, so the data sits in record 1. A failure to delete is
     * ignored, and any other failure returns without saving.
     */
    public void saveScores() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            for (int i = 0; i < 5; ++i) {
                dataOutputStream.write(this.nameRecords[i], 0, 6);
                dataOutputStream.writeInt(this.scores[i]);
            }
        }
        catch (IOException ex) {
            return;
        }
        final byte[] byteArray = byteArrayOutputStream.toByteArray();
        try {
            RecordStore.deleteRecordStore(this.recordStoreName);
        }
        catch (RecordStoreException ex) {}
        try {
            final RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            store.addRecord(byteArray, 0, byteArray.length);
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            return;
        }
    }

    /**
     * Lays out the 43 selectable glyphs on a 10-column grid of 10-pixel cells starting at (15,
     * 55). Glyphs 0 to 25 fill cells 0 to 25, glyphs 26 to 40 start at cell 30, and glyphs 41 and
     * 42 sit at cells 48 and 49. Glyph n comes from source x 7 × n; the font's second row, at y 7,
     * draws the highlighted glyph.
     */
    private void drawNameEntry() {
        this.host.fillScreen(255, 127, 199);
        for (int i = 0; i < 26; ++i) {
            this.host.drawSprite(15 + i % 10 * 10, 55 + i / 10 * 10, 7, 7, 7 * i, 0, this.fontImage);
        }
        for (int j = 26; j < 41; ++j) {
            this.host.drawSprite(15 + (j + 4) % 10 * 10, 55 + (j + 4) / 10 * 10, 7, 7, 7 * j, 0, this.fontImage);
        }
        for (int k = 41; k < 43; ++k) {
            this.host.drawSprite(15 + (k + 7) % 10 * 10, 55 + (k + 7) / 10 * 10, 7, 7, 7 * k, 0, this.fontImage);
        }
        // Maps charIndex to its cell. Glyph 30 goes to cell 34, which is column 4 of row 3 and is
        // drawn at x 55, y 85.
        this.selectedCellIndex = this.charIndex;
        if (this.selectedCellIndex >= 41) {
            this.selectedCellIndex += 7;
        }
        else if (this.selectedCellIndex >= 26) {
            this.selectedCellIndex += 4;
        }
        this.host.drawSprite(15 + this.selectedCellIndex % 10 * 10, 55 + this.selectedCellIndex / 10 * 10, 7, 7, 7 * this.charIndex, 7, this.fontImage);
        for (int l = 0; l < this.nameLength; ++l) {
            // nameBuffer holds glyph + 1, so 1 is subtracted to find the font column.
            this.host.drawSprite(35 + l * 10, 30, 7, 7, 7 * (this.nameBuffer[l] - 1), 0, this.fontImage);
        }
        // Source x 301 is glyph 43, one past the selectable range; it marks the next free place,
        // and 1-pixel slices of it mark the places after that.
        this.host.drawSprite(35 + this.nameLength * 10, 30, 7, 7, 301, 0, this.fontImage);
        for (int slot = this.nameLength + 1; slot < 6; ++slot) {
            this.host.drawSprite(35 + slot * 10, 36, 7, 1, 301, 0, this.fontImage);
        }
    }

    /**
     * Select (KEY_NUM5 or -6) acts on charIndex: 41 deletes the last letter, 42 finishes, and
     * anything else appends that glyph; -7 also deletes. Left and right step through 0 to 42 with
     * wraparound. Up and down move one grid row, keeping the column where the target row has a
     * cell and jumping to the nearest filled cell where it does not.
     */
    private void handleNameInput(final int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM5:
            case -6: {
                if (this.charIndex == 41) {
                    if (this.nameLength > 0) {
                        this.nameBuffer[this.nameLength - 1] = 0;
                        --this.nameLength;
                        break;
                    }
                    break;
                }
                else if (this.charIndex == 42) {
                    this.insertScore();
                    break;
                }
                else {
                    // Stored as charIndex + 1, so that a 0 byte can end the name in nameRecords.
                    this.nameBuffer[this.nameLength] = this.charIndex;
                    ++this.nameBuffer[this.nameLength];
                    ++this.nameLength;
                    // The sixth letter submits the name at once, since nameBuffer has no room for
                    // a seventh.
                    if (this.nameLength == 6) {
                        this.insertScore();
                        break;
                    }
                    break;
                }
            }
            case Canvas.KEY_NUM4:
            case -3: {
                if (this.charIndex == 0) {
                    this.charIndex = 42;
                    break;
                }
                --this.charIndex;
                break;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                ++this.charIndex;
                if (this.charIndex > 42) {
                    this.charIndex = 0;
                    break;
                }
                break;
            }
            case Canvas.KEY_NUM8:
            // Example: glyph 20 (cell 20) moves to 26 (cell 30), straight below, while 17 has only
            // empty cells below and goes to 25. The lowest rows wrap to the top: 36 becomes 0 and
            // 41 becomes 8.
            case -2: {
                if (this.charIndex < 16) {
                    this.charIndex += 10;
                    break;
                }
                if (this.charIndex < 20) {
                    this.charIndex = 25;
                    break;
                }
                if (this.charIndex < 26) {
                    this.charIndex += 6;
                    break;
                }
                if (this.charIndex < 31) {
                    this.charIndex += 10;
                    break;
                }
                if (this.charIndex < 34) {
                    this.charIndex = 40;
                    break;
                }
                if (this.charIndex < 36) {
                    this.charIndex += 7;
                    break;
                }
                if (this.charIndex < 41) {
                    this.charIndex -= 36;
                    break;
                }
                this.charIndex -= 33;
                break;
            }
            case Canvas.KEY_NUM2:
            // Mirrors the down mapping: 26 returns to 20, 8 and 9 wrap to 41 and 42, and 0 to 4
            // wrap to 36 to 40 in the same columns.
            case -1: {
                if (this.charIndex > 40) {
                    this.charIndex -= 7;
                    break;
                }
                if (this.charIndex > 35) {
                    this.charIndex -= 10;
                    break;
                }
                if (this.charIndex > 31) {
                    this.charIndex = 25;
                    break;
                }
                if (this.charIndex > 25) {
                    this.charIndex -= 6;
                    break;
                }
                if (this.charIndex > 9) {
                    this.charIndex -= 10;
                    break;
                }
                if (this.charIndex > 7) {
                    this.charIndex += 33;
                    break;
                }
                if (this.charIndex > 4) {
                    this.charIndex = 40;
                    break;
                }
                this.charIndex += 36;
                break;
            }
            case -7: {
                if (this.nameLength > 0) {
                    this.nameBuffer[this.nameLength - 1] = 0;
                    --this.nameLength;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Finds the first rank the score beats, shifts that rank and those below it down by one
     * (dropping the old fifth), writes the score and the name padded with zero bytes, and saves.
     * With scores 50, 40, 30, 20, 10 and a new 35, the table becomes 50, 40, 35, 30, 20. A tie
     * ranks below the existing entry.
     */
    private void insertScore() {
        for (int i = 0; i < 5; ++i) {
            if (this.score > this.scores[i]) {
                for (int j = 4; j > i; --j) {
                    this.scores[j] = this.scores[j - 1];
                    for (int k = 0; k < 6; ++k) {
                        this.nameRecords[j][k] = this.nameRecords[j - 1][k];
                    }
                }
                this.scores[i] = this.score;
                for (int l = 0; l < this.nameLength; ++l) {
                    this.nameRecords[i][l] = this.nameBuffer[l];
                }
                for (int slot = this.nameLength; slot < 6; ++slot) {
                    this.nameRecords[i][slot] = 0;
                }
                this.saveScores();
                break;
            }
        }
        // Moves to the high-score screen even when no rank was beaten.
        this.currentState = STATE_HIGH_SCORES;
    }

    /**
     * Draws a fixed header of font glyphs at y 60, then one row per rank every 11 pixels. Digits
     * are glyphs 26 + d, as the score printing shows.
     */
    private void drawHighScores() {
        this.host.fillScreen(67, 33, 108);
        this.host.drawSprite((this.host.width - this.titleTextImage.getWidth()) / 2, 2, this.titleTextImage.getWidth(), this.titleTextImage.getHeight(), 0, 0, this.titleTextImage);
        this.host.drawSprite(10, 60, 7, 7, 91, 0, this.fontImage);
        this.host.drawSprite(17, 60, 7, 7, 98, 0, this.fontImage);
        this.host.drawSprite(32, 60, 7, 7, 91, 0, this.fontImage);
        this.host.drawSprite(39, 60, 7, 7, 0, 0, this.fontImage);
        this.host.drawSprite(46, 60, 7, 7, 84, 0, this.fontImage);
        this.host.drawSprite(53, 60, 7, 7, 28, 0, this.fontImage);
        this.host.drawSprite(83, 60, 7, 7, 126, 0, this.fontImage);
        this.host.drawSprite(90, 60, 7, 7, 14, 0, this.fontImage);
        this.host.drawSprite(97, 60, 7, 7, 98, 0, this.fontImage);
        this.host.drawSprite(104, 60, 7, 7, 119, 0, this.fontImage);
        this.host.drawSprite(111, 60, 7, 7, 28, 0, this.fontImage);
        for (int i = 0; i < 5; ++i) {
            this.host.drawSprite(10, 60 + (i + 1) * 11, 7, 7, 182, 0, this.fontImage);
            this.host.drawSprite(17, 60 + (i + 1) * 11, 7, 7, 7 * (i + 26), 0, this.fontImage);
            int x = 83;
            int value = this.scores[i];
            // Leading zeros are dropped by testing each place in turn; 1234 prints 1, 2, 3 and 4
            // at x 83, 90, 97 and 104.
            if (value > 9999) {
                this.host.drawSprite(x, 60 + (i + 1) * 11, 7, 7, (value / 10000 + 26) * 7, 0, this.fontImage);
                x += 7;
                value %= 10000;
            }
            if (value > 999) {
                this.host.drawSprite(x, 60 + (i + 1) * 11, 7, 7, (value / 1000 + 26) * 7, 0, this.fontImage);
                x += 7;
                value %= 1000;
            }
            if (value > 99) {
                this.host.drawSprite(x, 60 + (i + 1) * 11, 7, 7, (value / 100 + 26) * 7, 0, this.fontImage);
                x += 7;
                value %= 100;
            }
            if (value > 9) {
                this.host.drawSprite(x, 60 + (i + 1) * 11, 7, 7, (value / 10 + 26) * 7, 0, this.fontImage);
                x += 7;
                value %= 10;
            }
            this.host.drawSprite(x, 60 + (i + 1) * 11, 7, 7, (value + 26) * 7, 0, this.fontImage);
            // The name is drawn from x 32 until a zero byte or six letters have been drawn.
            for (int j = 0; j < 6 && this.nameRecords[i][j] != 0; ++j) {
                this.host.drawSprite(32 + 7 * j, 60 + (i + 1) * 11, 7, 7, (this.nameRecords[i][j] - 1) * 7, 0, this.fontImage);
            }
        }
    }

    static {
        // One string per 16-pixel line of the help scroll; drawHelp indexes the array directly and
        // stops scrolling at its length × 16.
        helpLines = new String[] { "Rabbiter II,", "Counter Attack", "", "second edition of ", "Rabbiter Series.", "game\u2019s scene is", "cliff and old trees.", "Cliff the place", "where the starving", "wolves coming, while", "the old trees is the", "rabbit\u2019s home.", "", "The operation is", "simple. You can", "control the basket", "up and down by \u2191", "and \u2193; 2 and", "8 has the same", "function. The left", "function key and 3", "can be used to", "shoot." };
    }
}
