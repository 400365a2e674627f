/*
 * Drives the game end to end in MicroEmulator's headless host with JUnit. Each test starts the
 * MIDlet and waits until the screen's timer has drawn. It then either lets the timer run or stops
 * it and steps frames by hand. Keys go straight to the screen's keyPressed and keyReleased.
 * Results are checked from back-buffer pixels, the record store or private RabbitGameScreen fields
 * reached by reflection. The frames and keys helpers stop the timer before they act, so after the
 * first call only the test advances the game.
 */
package Rabbit2;

import static Rabbit2.RabbitGameScreen.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Semaphore;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the host does: MicroEmulator's headless host starts GameAppBase, keys go to the
 * GameScreen, and results are read from the back buffer, the record store or, where nothing shows
 * them, the game's fields. Colours are those of the placeholder images.
 */
public class GameTest
{
    /**
     * rgb drops the alpha byte, so each colour is a 24-bit value naming which image or text covers
     * a sampled pixel.
     */
    static final int TITLE = 0x43216C, RABBIT = 0xCDE830, LOGO = 0xE83099, MENU = 0x3030E8,
        GAME_OVER = 0xCD30E8, WIN = 0xE830CD, FONT = 0xE6E6E6, FONT_LIT = 0xC8A000, WOLF = 0x64E830;
    /**
     * LEFT_SOFT and RIGHT_SOFT are raw negative codes passed straight to keyPressed, like the bare
     * -1, -2 and -4 some tests send.
     */
    static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
        RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR,
        HASH = Canvas.KEY_POUND, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * JUnit makes a new instance per test, so these start empty and start fills them; tests that
     * build a new RabbitGameScreen put it in game, and get and set then act on that object.
     */
    GameAppBase midlet;
    GameScreen screen;
    RabbitGameScreen game;

    @Before
    public void start() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "Rabbit2.GameAppBase"});
        midlet = (GameAppBase) MIDletBridge.getCurrentMIDlet();
        // Polls up to 250 times at 20 ms, about five seconds, until startApp has made the
        // GameScreen current.
        for (int i = 0; i < 250 && screen == null; i++, Thread.sleep(20))
            screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        game = screen.game;
        // Returns only once the title has been drawn into the back buffer, so the first pixel
        // checks see a real frame.
        awaitFrames();
    }

    @After
    public void stop()
    {
        // Stops this test's frames; screen stays null if start failed before finding it.
        if (screen != null)
            screen.stopTimer();
    }

    /** Waits until the running timer has drawn a frame over a marked pixel. */
    void awaitFrames() throws Exception
    {
        // Waits up to about five seconds for the timer to exist.
        for (int i = 0; i < 250 && screen.timer == null; i++)
            Thread.sleep(20);
        // Marks pixel (0,0) with a colour the loop below waits to see painted over; only a frame
        // drawn after this point can replace it.
        screen.backGraphics.setColor(0x010203);
        screen.backGraphics.fillRect(0, 0, 1, 1);
        for (int i = 0; i < 250 && rgb(0, 0) == 0x010203; i++)
            Thread.sleep(20);
        assertNotEquals("frames run", 0x010203, rgb(0, 0));
    }

    /** Stops the timer and steps n frames by hand. */
    void frames(int n) throws Exception
    {
        if (screen.timer != null) {
            // The 100 ms pause gives a frame already under way time to end before the test ticks
            // by hand.
            screen.stopTimer();
            Thread.sleep(100);
        }
        for (int i = 0; i < n; i++) {
            screen.dirty = false;
            screen.tick();
        }
    }

    void keys(int... codes) throws Exception
    {
        // frames(0) only stops the timer, so the key effects checked next come before any new
        // frame runs.
        frames(0);
        for (int code : codes) {
            // Press and release come together, so no key stays held; holding is tested with
            // keyPressed alone.
            screen.keyPressed(code);
            screen.keyReleased(code);
        }
    }

    int rgb(int x, int y)
    {
        int[] pixel = new int[1];
        screen.backBuffer.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masks off alpha so results compare with the 0xRRGGBB constants.
        return pixel[0] & 0xFFFFFF;
    }

    Object get(String name) throws Exception
    {
        Field field = RabbitGameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // Primitive fields come back boxed: int fields as Integer and byte fields as Byte, so
        // asserts on byte fields cast the expected value to byte.
        return field.get(game);
    }

    void set(String name, Object value) throws Exception
    {
        Field field = RabbitGameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        // The value must match the field's type, so byte fields such as charIndex are set with a
        // byte cast.
        field.set(game, value);
    }

    int state() throws Exception
    {
        return (Integer) get("currentState");
    }

    int[][] table(String name) throws Exception
    {
        return (int[][]) get(name);
    }

    boolean exited()
    {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** From the title: shows the menu, picks Play and steps through the level intro. */
    void play() throws Exception
    {
        // The first FIRE only brings up the menu; the second picks entry 0, Play, and the 16
        // frames cover the level intro.
        keys(FIRE, FIRE);
        frames(16);
        assertEquals(STATE_PLAYING, state());
    }

    /** Puts a wolf of the given type, floating (phase 2), in slot 0 at x, y. */
    void wolf(int type, int x, int y) throws Exception
    {
        // Only indexes 0 to 4 and 6 are written; the rest keep what slot 0 held.
        int[] wolf = table("enemies")[0];
        wolf[0] = type;
        wolf[1] = 1;
        wolf[2] = x;
        wolf[3] = y;
        wolf[4] = 2;
        wolf[6] = 0;
    }

    /** Kills the rabbit with a stone in its inner box, then steps until it has fallen. */
    void killRabbit() throws Exception
    {
        // The rabbit's top is 25 plus 4 per lift step; at lift 1 that is 29, the top used in
        // hitBoxes.
        int top = 25 + (Integer) get("rabbitLift") * 4;
        int[] stone = table("stones")[0];
        stone[0] = 1;
        stone[1] = 4;
        // x is 94 and y is 10 below the top, so the stone strikes on the very next frame; the 20
        // further frames let the rabbit fall.
        stone[2] = 90 + 12 - 8;
        stone[3] = top + 10;
        frames(1);
        assertEquals(1, get("rabbitHit"));
        frames(20);
    }

    // Jobs

    @Test
    public void startShowsTheTitleAndRunsFrames() throws Exception
    {
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertNotNull(screen.timer);
        // Corner pixel is the title background and (64,115) shows the logo before any key.
        assertEquals(TITLE, rgb(0, 0));
        assertEquals(LOGO, rgb(64, 115));
    }

    @Test
    public void titleMenuShowsOnFirstKeyAndWraps() throws Exception
    {
        // The first key only swaps the logo for the menu; DOWN here does not move menuIndex.
        keys(DOWN);
        frames(1);
        assertEquals(MENU, rgb(64, 115));
        assertEquals(0, get("menuIndex"));
        // UP from entry 0 wraps to 3, so the menu has four entries.
        keys(UP);
        assertEquals(3, get("menuIndex"));
        // Each -1 moves up one entry here: 3 to 2 to 1, and DOWN then gives 2.
        keys(-1, -1, DOWN);
        assertEquals(2, get("menuIndex"));
        // -2 moves down one entry, from 2 to 3, and DOWN wraps 3 to 0.
        keys(-2, DOWN);
        assertEquals(0, get("menuIndex"));
    }

    @Test
    public void playRaisesTheBasketThenPlays() throws Exception
    {
        set("score", 7);
        keys(FIRE, FIRE);
        assertEquals(STATE_LEVEL_START, state());
        // Starting a game resets the score set to 7 above.
        assertEquals(0, get("score"));
        frames(1);
        // On the first intro frame the rabbit sits at lift 16, y 25 + 64 + 5 = 94; after 15 more
        // it has risen to lift 1, y 34.
        assertEquals(RABBIT, rgb(100, 25 + 16 * 4 + 5));
        frames(15);
        assertEquals(STATE_PLAYING, state());
        assertEquals(1, get("rabbitLift"));
        assertEquals(RABBIT, rgb(100, 25 + 4 + 5));
    }

    @Test
    public void arrowsPopBalloonsAndTheBasketMovesWhileHeld() throws Exception
    {
        play();
        wolf(2, 40, 40);
        keys(FIRE);
        // The arrow pops the type 2 wolf into phase 4 within three frames, adds 2 to the score and
        // is used up.
        frames(3);
        assertEquals(4, table("enemies")[0][4]);
        assertEquals(2, get("score"));
        assertEquals(0, get("arrowCount"));

        screen.keyPressed(DOWN);
        // Holding DOWN adds one lift step per frame, 1 to 4 over three frames, and releasing keeps
        // 4.
        frames(3);
        assertEquals(4, get("rabbitLift"));
        screen.keyReleased(DOWN);
        frames(2);
        assertEquals(4, get("rabbitLift"));
        screen.keyPressed(-1);
        // Ten frames of -1 would take lift 4 down by ten, but it stops at 1.
        frames(10);
        screen.keyReleased(-1);
        assertEquals(1, get("rabbitLift"));

        // STAR, LEFT_SOFT and LEFT each shoot, one frame apart; only two arrows count at once.
        keys(STAR);
        frames(1);
        keys(LEFT_SOFT);
        frames(1);
        keys(LEFT);
        frames(1);
        assertEquals(2, get("arrowCount"));
        // The first two fly off the left edge and the waiting third shot goes.
        frames(12);
        assertEquals(1, get("arrowCount"));
    }

    @Test
    public void wolvesSpawnFloatWaitThrowAndKill() throws Exception
    {
        play();
        // Seeding the screen's Random makes the spawn below repeatable.
        screen.random.setSeed(3);
        int[] wolf = table("enemies")[0];
        // With this seed, after 25 frames slot 0 holds a wolf in phase 1 at y 5 and wolvesLeft has
        // fallen to 21.
        frames(25);
        assertTrue(wolf[0] >= 1 && wolf[0] <= 3);
        assertEquals(1, wolf[4]);
        assertEquals(5, wolf[3]);
        assertEquals(21, get("wolvesLeft"));
        // Waits up to 100 frames for the wolf to leave phase 1.
        for (int i = 0; i < 100 && wolf[4] == 1; i++)
            frames(1);
        assertEquals(2, wolf[4]);

        // At level 0 no wolf throws, so this one floats down and walks to the waiting stack.
        set("level", 0);
        for (int i = 0; i < 300 && wolf[4] != 5; i++)
            frames(1);
        assertEquals(5, wolf[4]);
        // A waiting wolf is drawn at (113,105).
        assertEquals(WOLF, rgb(113, 105));

        set("level", 1);
        // Phase 3 with field 5 set to 1 is the throwing setup that eachThrowLaunchesOneStone also
        // uses, so one frame launches a stone.
        wolf[1] = 4;
        wolf[2] = 60;
        wolf[3] = 36;
        wolf[4] = 3;
        wolf[5] = 1;
        frames(1);
        assertEquals(1, table("stones")[0][0]);
        for (int i = 0; i < 10 && (Integer) get("rabbitHit") == 0; i++)
            frames(1);
        assertEquals(1, get("rabbitHit"));
        int wolves = 0, active = 0;
        // wolves and active hold the values from the last playing frame, before the level
        // restarts.
        while (state() == STATE_PLAYING) {
            wolves = (Integer) get("wolvesLeft");
            active = 0;
            for (int[] each : table("enemies"))
                active += each[0] == 0 ? 0 : 1;
            frames(1);
        }
        assertEquals(STATE_LEVEL_START, state());
        assertEquals(2, get("lives"));
        // Losing a life returns the wolves then on screen to wolvesLeft and empties the slots;
        // lives go from 3 to 2.
        assertEquals(wolves + active, get("wolvesLeft"));
        assertEquals(0, wolf[0]);

        set("lives", 0);
        // With no lives left, 16 frames finish the intro and the next death leads to the score
        // check and the game-over picture.
        frames(16);
        killRabbit();
        assertEquals(STATE_SCORE_CHECK, state());
        assertEquals(GAME_OVER, rgb(64, 64));
    }

    @Test
    public void levelEndsWhenEveryWolfIsGone() throws Exception
    {
        play();
        set("wolvesLeft", 1);
        set("score", 5);
        // With wolvesLeft 1 the level still runs after 25 frames; setting slot 0 to phase 5 ends
        // it on the next frame.
        frames(25);
        assertEquals(STATE_PLAYING, state());
        table("enemies")[0][4] = 5;
        frames(1);
        assertEquals(STATE_LEVEL_END, state());
        // FIRE is ignored during the level-end wait; the win picture first shows on the 16th frame
        // after it.
        keys(FIRE);
        frames(15);
        assertEquals(STATE_LEVEL_END, state());
        assertNotEquals(WIN, rgb(64, 64));
        frames(1);
        assertEquals(WIN, rgb(64, 64));
        keys(FIRE);
        // FIRE then opens level 2 with 25 wolves, keeps the score and clears the wolf slots.
        assertEquals(STATE_LEVEL_START, state());
        assertEquals(2, get("level"));
        assertEquals(25, get("wolvesLeft"));
        assertEquals(5, get("score"));
        assertEquals(0, table("enemies")[0][0]);
    }

    @Test
    public void pauseContinuesOrLeaves() throws Exception
    {
        play();
        keys(HASH);
        frames(1);
        assertEquals(STATE_PAUSED, state());
        assertEquals(0xFFFFFF, rgb(50, 115));
        // In play, both HASH and RIGHT_SOFT pause; in pause, both continue, as the next line's
        // pair shows, and STAR returns to the title.
        keys(RIGHT_SOFT);
        assertEquals(STATE_PLAYING, state());
        keys(RIGHT_SOFT, HASH);
        assertEquals(STATE_PLAYING, state());
        keys(HASH, STAR);
        assertEquals(STATE_TITLE, state());
        frames(1);
        assertEquals(TITLE, rgb(0, 0));
    }

    @Test
    public void gameOverLeadsToNameEntryOnlyForATopFiveScore() throws Exception
    {
        set("currentState", STATE_SCORE_CHECK);
        // The score here does not qualify, so FIRE goes straight to the high-score table.
        keys(FIRE);
        assertEquals(STATE_HIGH_SCORES, state());

        ((int[]) get("scores"))[4] = 9;
        set("score", 10);
        set("currentState", STATE_SCORE_CHECK);
        keys(FIRE);
        assertEquals(STATE_NAME_ENTRY, state());
        frames(1);
        assertEquals(0xFF7FC7, rgb(0, 0));
    }

    @Test
    public void nameEntryTypesDeletesAndSavesInOrder() throws Exception
    {
        int[] scores = (int[]) get("scores");
        scores[0] = 30;
        scores[1] = 20;
        set("score", 25);
        set("currentState", STATE_SCORE_CHECK);
        // After this sequence two letters are typed; the lit cell is column 2 of the first grid
        // row and the second typed letter shows at x 45.
        keys(FIRE, RIGHT, RIGHT, FIRE, -4, FIRE, RIGHT_SOFT, LEFT, FIRE);
        frames(1);
        assertEquals((byte) 2, get("nameLength"));
        assertEquals(FONT_LIT, rgb(15 + 2 * 10 + 3, 55 + 3));
        assertEquals(FONT, rgb(15 + 3 * 10 + 3, 55 + 3));
        assertEquals(FONT, rgb(35 + 10 + 3, 33));

        keys(DOWN, DOWN, DOWN, DOWN, -4, RIGHT, RIGHT, FIRE);
        // After this sequence nameLength is 1, and RIGHT, FIRE then saves; the one letter is
        // stored as 3 with zero padding.
        assertEquals((byte) 1, get("nameLength"));
        keys(RIGHT, FIRE);
        assertEquals(STATE_HIGH_SCORES, state());
        // 25 is inserted between 30 and 20, shifting the lower entries down.
        assertArrayEquals(new int[] {30, 25, 20, 0, 0}, scores);
        assertArrayEquals(new byte[] {3, 0, 0, 0, 0, 0}, ((byte[][]) get("nameRecords"))[1]);

        RecordStore store = RecordStore.openRecordStore(game.recordStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The store's record 1 holds five 10-byte entries; entry 1 spans bytes 10 to 19, with its
        // first letter at 10 and 25 in its last byte, 19.
        assertEquals(50, record.length);
        assertEquals(3, record[10]);
        assertEquals(25, record[19]);
    }

    @Test
    public void sixthLetterFinishesNameEntry() throws Exception
    {
        set("score", 1);
        set("currentState", STATE_SCORE_CHECK);
        // The first FIRE enters name entry and the next five type letter 0, stored as 1; the
        // seventh FIRE types the sixth and ends entry.
        keys(FIRE, FIRE, FIRE, FIRE, FIRE, FIRE);
        assertEquals(STATE_NAME_ENTRY, state());
        keys(FIRE);
        assertEquals(STATE_HIGH_SCORES, state());
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, ((byte[][]) get("nameRecords"))[0]);
    }

    @Test
    public void highScoresShowAndReturnToTitle() throws Exception
    {
        ((int[]) get("scores"))[0] = 12345;
        // FIRE, DOWN, FIRE picks menu entry 1, the high-score table.
        keys(FIRE, DOWN, FIRE);
        assertEquals(STATE_HIGH_SCORES, state());
        frames(1);
        assertEquals(TITLE, rgb(0, 0));
        assertEquals(FONT, rgb(12, 62));
        // The same column is lit in the first row, where 12345 sits, and background in the second.
        assertEquals(FONT, rgb(83 + 4 * 7 + 3, 71 + 3));
        assertEquals(TITLE, rgb(83 + 4 * 7 + 3, 82 + 3));
        keys(FIRE);
        assertEquals(STATE_TITLE, state());
    }

    @Test
    public void helpTextScrollsAndReturnsToTitle() throws Exception
    {
        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals(STATE_HELP, state());
        frames(1);
        // The help page is drawn on black.
        assertEquals(0, rgb(0, 0));
        frames(200);
        int white = 0;
        for (int y = 0; y < 128; y++)
            for (int x = 0; x < 128; x++)
                if (rgb(x, y) == 0xFFFFFF)
                    white++;
        assertTrue(white > 0);
        // helpOffset stops at 368 and stays there after five more frames.
        assertEquals(368, get("helpOffset"));
        frames(5);
        assertEquals(368, get("helpOffset"));
        keys(FIRE);
        assertEquals(STATE_TITLE, state());
    }

    @Test
    public void exitFromMenuEndsTheMidlet() throws Exception
    {
        // UP from Play wraps to entry 3, which ends the MIDlet only when FIRE picks it.
        keys(FIRE, UP);
        assertFalse(exited());
        keys(FIRE);
        assertTrue(exited());
    }

    @Test
    public void hashOnTitleEndsTheMidlet() throws Exception
    {
        keys(FIRE, HASH);
        assertTrue(exited());
    }

    @Test
    public void savedTableIsTheOneANewGameLoads() throws Exception
    {
        ((int[]) get("scores"))[2] = 77;
        ((byte[][]) get("nameRecords"))[2][0] = 5;
        // saveScores writes the table and the RabbitGameScreen constructor reads it back.
        game.saveScores();
        game = new RabbitGameScreen();
        assertEquals(77, ((int[]) get("scores"))[2]);
        assertEquals(5, ((byte[][]) get("nameRecords"))[2][0]);
    }

    @Test
    public void missingOrUnreadableStoreWritesAZeroedTable() throws Exception
    {
        // With no store, the constructor creates one holding 50 zero bytes.
        RecordStore.deleteRecordStore(game.recordStoreName);
        game = new RabbitGameScreen();
        RecordStore store = RecordStore.openRecordStore(game.recordStoreName, false);
        assertArrayEquals(new byte[50], store.getRecord(1));
        // A 3-byte record is replaced by a full 50-byte table on the next load.
        store.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        game = new RabbitGameScreen();
        store = RecordStore.openRecordStore(game.recordStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(50, record.length);
        // Bytes 0 and 6 to 9 of each entry must be zero; letters 2 to 6 are not checked.
        for (int entry = 0; entry < 50; entry += 10)
            assertArrayEquals(new byte[] {0, 0, 0, 0, 0}, new byte[] {record[entry],
                record[entry + 6], record[entry + 7], record[entry + 8], record[entry + 9]});
    }

    @Test
    public void hostPauseFreesSpritesAndResumeRestoresThem() throws Exception
    {
        play();
        set("rabbitLift", 5);
        // startApp on the current screen calls showNotify directly; lift 5 survives the pause and
        // resume below.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        awaitFrames();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertNull(screen.timer);
        assertNull(get("cliffImage"));
        MIDletBridge.getMIDletAccess(midlet).startApp();
        awaitFrames();
        assertNotNull(get("cliffImage"));
        assertEquals(STATE_PLAYING, state());
        assertEquals(5, get("rabbitLift"));
        assertEquals(RABBIT, rgb(100, 25 + 5 * 4 + 5));
        // A frame still running when the screen hides or the host pauses ends before its back
        // buffer or sprites are freed.
        frames(0);
        // The wrapper signals once the frame is inside update, then sleeps 300 ms so hiding or
        // pausing happens mid-frame.
        final GameState running = screen.state;
        final Semaphore inFrame = new Semaphore(0);
        screen.state = new GameState() {
            public void update() {
                inFrame.release();
                try { Thread.sleep(300); } catch (InterruptedException e) {}
                running.update();
            }
        };
        // Runs the mid-frame check once for hideNotify and once for pauseApp, restarting frames
        // with showNotify each time.
        for (Runnable hide : new Runnable[] {screen::hideNotify, MIDletBridge.getMIDletAccess(midlet)::pauseApp}) {
            screen.showNotify();
            final Throwable[] failure = new Throwable[1];
            // Any exception from the hand-ticked frame is kept and fails the assert after join.
            Thread frame = new Thread(() -> { try { screen.tick(); } catch (Throwable t) { failure[0] = t; } });
            frame.start();
            inFrame.acquire();
            hide.run();
            frame.join();
            assertNull(failure[0]);
        }
    }

    // Rules

    @Test
    public void hitBoxes() throws Exception
    {
        // Stops the timer so these direct calls see fixed state.
        frames(0);
        set("rabbitLift", 1);
        int top = 29;
        // At lift 1, (100,39) is zone 1, (92,45) zone 2, and (92,39) and (100,59) are outside.
        assertEquals(1, game.rabbitZone(100, top + 10));
        assertEquals(2, game.rabbitZone(92, top + 16));
        assertEquals(0, game.rabbitZone(92, top + 10));
        assertEquals(0, game.rabbitZone(100, top + 30));
        set("laneTickTimer", 500);
        assertEquals(1, game.checkRabbitHit(0, 0, 100, top + 5));
        assertEquals(0, game.checkRabbitHit(0, 0, 100, top + 14));
        set("laneTickTimer", 1000);
        assertEquals(0, game.checkRabbitHit(100, top + 5, 100, top + 5));
        set("rabbitHit", 1);
        // Once rabbitHit is set, a point that gave zone 1 gives 0.
        assertEquals(0, game.rabbitZone(100, top + 10));

        wolf(1, 40, 40);
        // For a type 1 wolf at (40,40): a far point gives 0, the point (41,45) gives 2, a segment
        // from (0,0) to (50,35) gives 1 and the point (50,35) alone gives 0.
        assertEquals(0, game.collideWithArrow(10, 10, 10, 10));
        assertEquals(2, game.collideWithArrow(41, 45, 41, 45));
        assertEquals(1, game.collideWithArrow(0, 0, 50, 35));
        assertEquals(0, game.collideWithArrow(50, 35, 50, 35));
    }

    @Test
    public void scoreByTypeAndAnExtraLifeAtEach150() throws Exception
    {
        set("score", 140);
        wolf(3, 40, 40);
        // A type 3 wolf adds 3: 140 to 143 keeps 3 lives, while 149 to 152 crosses 150 and gives a
        // fourth.
        game.collideWithArrow(50, 35, 50, 35);
        assertEquals(143, get("score"));
        assertEquals(3, get("lives"));
        set("score", 149);
        wolf(3, 40, 40);
        game.collideWithArrow(50, 35, 50, 35);
        assertEquals(152, get("score"));
        assertEquals(4, get("lives"));
    }

    @Test
    public void nameEntryCursorWrapsAndJumps() throws Exception
    {
        set("currentState", STATE_NAME_ENTRY);
        // Each row is {start cell, key, expected cell}; LEFT from 0 wraps to 42, so the grid has
        // 43 cells and UP and DOWN jump by row.
        int[][] moves = {
            {0, LEFT, 42}, {42, RIGHT, 0}, {5, DOWN, 15}, {17, DOWN, 25}, {20, DOWN, 26},
            {28, DOWN, 38}, {33, DOWN, 40}, {35, DOWN, 42}, {40, DOWN, 4}, {42, DOWN, 9},
            {41, UP, 34}, {36, UP, 26}, {33, UP, 25}, {31, UP, 25}, {15, UP, 5}, {8, UP, 41},
            {6, UP, 40}, {2, UP, 38}};
        for (int[] move : moves) {
            set("charIndex", (byte) move[0]);
            keys(move[1]);
            assertEquals("from " + move[0] + " by " + move[1], (byte) move[2], get("charIndex"));
        }
    }

    @Test
    public void equalScoreStaysBehindTheOlderEntry() throws Exception
    {
        int[] scores = (int[]) get("scores");
        System.arraycopy(new int[] {50, 40, 30, 20, 10}, 0, scores, 0, 5);
        ((byte[][]) get("nameRecords"))[1][0] = 9;
        set("score", 40);
        set("currentState", STATE_SCORE_CHECK);
        // FIRE, FIRE opens name entry and types one letter; FIRE on cell 42 then ends entry.
        keys(FIRE, FIRE);
        set("charIndex", (byte) 42);
        keys(FIRE);
        // The equal 40 goes below the older one, which keeps its letter 9 at index 1.
        assertArrayEquals(new int[] {50, 40, 40, 30, 20}, scores);
        assertEquals(9, ((byte[][]) get("nameRecords"))[1][0]);
        assertEquals(1, ((byte[][]) get("nameRecords"))[2][0]);
    }

    @Test
    public void eachThrowLaunchesOneStone() throws Exception
    {
        frames(0);
        int[][] enemies = table("enemies");
        for (int i = 0; i < 2; i++) {
            // Slots 0 and 1 get throwing wolves one at a time; each updateEnemies adds exactly one
            // stone, whose field 1 matches the wolf's field 1.
            enemies[i] = new int[] {1, i + 1, 20 + i * 20, 60, 3, 1, 0, 0, 0};
            game.updateEnemies();
            int flying = 0;
            for (int[] stone : table("stones"))
                flying += stone[0];
            assertEquals(i + 1, flying);
            assertEquals(i + 1, table("stones")[i][1]);
        }
    }
}
