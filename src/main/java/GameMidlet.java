/*
 * Runs a first-person game as one MIDlet whose state is all static: a stack of menu, page and
 * dialog screens held in eight slots, a queued resource loader, a software renderer that walks a
 * BSP tree front to back into a 176x196 int frame buffer, and the rules for sector movers, hit
 * tests and weapons. The public entry points update, render, onKeyPressed and onSoftKey act on
 * screenId: 1 pumps one queued load event per update and draws a progress bar, 2 ticks, draws and
 * feeds keys to the active screen slot. Choices reach handleMenuAction as a screen id and an item
 * id, usually after a 12-frame fade started by openScreen. A level's data must be read by load
 * steps 0 to 11 in order, followed by setup steps 0 to 6, before the game screen can draw.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static; the single instance exists so static code can reach the MIDlet for
 * Display, vibration and notifyDestroyed. Most screens keep their state in shared fields rather
 * than per slot, so only one list, one panel title, one page set and one laid-out text are alive
 * at a time.
 */
public final class GameMidlet extends MIDlet {
    /**
     * Set by the constructor; exitGame and vibrate reach the lifecycle and Display through it, so
     * no static code may need it before the platform constructs the MIDlet.
     */
    public static GameMidlet instance;
    /**
     * Created once in startApp; a non-null value tells later startApp calls that they are resumes,
     * not first starts.
     */
    public static GameCanvas canvas;
    /**
     * 1 while queued load events remain and 2 once the queue is empty; enqueueEvent and
     * dequeueEvent are the only writers besides setScreenState callers.
     */
    private static int screenId;
    // [0..49] image header word, [50..99] image widths, [100..149] image heights
    private static int[] imageInfo = new int[150];
    /**
     * Indexed by image slot, which equals the resource id, so only ids 0 to 49 have a place here.
     */
    private static Image[] images = new Image[50];
    // Per font slot (two slots): [0 + slot] mode, [2 + slot] char spacing,
    // [4 + slot] baseline offset, [6 + slot] sprite slot of the glyphs
    public static int[] fontData = new int[8];
    /**
     * Per font slot, the pixel width of each glyph, indexed by the glyph index from getGlyphIndex;
     * null means every glyph is as wide as the sprite frame.
     */
    private static final byte[][] fontCharWidths = new byte[2][];
    /**
     * Per font slot, maps a character's code minus 32 to its glyph index; a null map uses the code
     * minus 32 directly.
     */
    private static final byte[][] charmap = new byte[2][];
    /**
     * Platform fonts for slots whose mode is FONT_NATIVE; cleared by unloadFont.
     */
    private static final Font[] nativeFonts = new Font[2];
    // Quarter sine wave in 16.16 fixed point
    private static final int[] sinTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
            20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
            41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
            57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
            64826, 65043, 65220, 65358, 65457, 65516, 65536};
    /**
     * Format code per sound index as found by getSoundType (1 MIDI, 6 AMR); 0 means not loaded,
     * which makes ensureSound try again.
     */
    private static final byte[] soundTypes = new byte[20];
    /**
     * Player objects per sound index, where the index is the resource id minus 68; stored as
     * Object and cast to Player at each use.
     */
    private static final Object[] sound = new Object[20];
    /**
     * Index of the sound started last, or -1 once stopSound has stopped it.
     */
    private static int playingSound;
    /**
     * Per animation table, two shorts per row: the frame count and the row's start offset in
     * animFrames.
     */
    private static final short[][] animRows = new short[4][];
    /**
     * Per animation table, the bank of frame numbers that rows point into.
     */
    private static final byte[][] animFrames = new byte[4][];
    /**
     * Rows per sprite slot. registerFont overwrites the entry for slot 0 with the glyph count
     * before loading, so the font sheet becomes one column holding one glyph per row.
     */
    public static final int[] spriteRows = {10, 2, 3, 1};
    /**
     * Columns per sprite slot; setupSprite divides the image width by it. Slot 3 has 13 frames in
     * one row, matching the icon numbers 0 to 12 that getMenuItemIcon returns.
     */
    public static final int[] spriteColumns = {1, 2, 1, 13};
    // Per sprite slot (four slots): [0 + slot] header (0 = not loaded), [4 + slot] columns,
    // [8 + slot] rows, [12 + slot] frame width, [16 + slot] frame height, [20 + slot] image
    private static final int[] spriteData = new int[24];
    /**
     * The labels pair by index with mainMenuIds, so both arrays must keep the same length and
     * order.
     */
    private static final String[] mainMenuLabels = {"\u0412\u043e\u0437\u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c",
            "\u041d\u043e\u0432\u0430\u044f \u0418\u0433\u0440\u0430",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c",
            "\u0410\u0432\u0442\u043e\u0440\u044b", "\u0412\u044b\u0445\u043e\u0434"};
    /**
     * buildMainMenuItems drops the entry with id 0 when no game is in progress and shortens the
     * arrays by exactly one, so exactly one entry here may be 0.
     */
    private static final int[] mainMenuIds = {0, 1, 2, 3, 4, 5};
    /**
     * settingsMenuIds, DIFFICULTY_LABELS and DIFFICULTY_IDS are parallel, with one entry per
     * difficulty at the same index.
     */
    private static final int[] settingsMenuIds = {41, 42, 43};
    // "Easy", "Hard", "Tough"
    private static final String[] DIFFICULTY_LABELS = {"\u041b\u0435\u0433\u043a\u043e", "\u0421\u043b\u043e\u0436\u043d\u043e",
            "\u0422\u044f\u0436\u0435\u043b\u043e"};
    /**
     * An item id minus 97 is the difficulty, so 98 selects difficulty 1; readObjects then keeps
     * only objects whose flags have bit 3 + difficulty set.
     */
    private static final int[] DIFFICULTY_IDS = {97, 98, 99};
    /**
     * Slot of the main menu's list; after returning from a sub-menu, selectItemById marks the
     * entry the user came from.
     */
    private static int mainMenuList;
    /**
     * Slot of the settings list, kept for the lifetime of that screen.
     */
    private static int settingsList;
    /**
     * Slot that is drawn, ticked and given keys, or -1 for none; showScreen frees whatever slot
     * was here before taking a new one.
     */
    private static int activeSlot;
    /**
     * Overlay style for the running transition; drawFadeOverlay only paints style 0.
     */
    private static int transitionStyle;
    /**
     * Frames left in the current screen transition, 0 when none is running. While it is above 0,
     * keys and slot ticks are skipped.
     */
    // when 0 the soft key labels are drawn
    public static int transitionFrames;
    /**
     * Screen id handed to handleMenuAction when the transition's last frame passes.
     */
    private static int pendingScreen;
    /**
     * Item id handed to handleMenuAction together with pendingScreen.
     */
    private static int pendingItem;
    // Type of the screen held in each slot, 0 when the slot is free.
    private static final int[] slotStates = new int[8];
    /**
     * Screen id each slot reports when it dispatches an item; allocateSlot sets -1 and the open
     * methods fill in the real id.
     */
    public static final int[] slotScreens = new int[8];
    /**
     * Selector sprite frame for each of the 8 ticks of its animation, read at selectorTick % 8.
     */
    private static final int[] selectorFrames = {0, 0, 1, 1, 2, 2, 1, 1};
    /**
     * Title drawn above the list, or null for none; allocList clears it.
     */
    private static String titleText;
    /**
     * Labels of the one live list; allocList clears them and setMenuItems must run before the list
     * is drawn.
     */
    private static String[] itemLabels;
    /**
     * Item ids of the live list, parallel to itemLabels; drawList and selectCurrent index them
     * with wrapped positions.
     */
    private static int[] itemIds;
    /**
     * Item the selector scrolls toward. It is not bounded here, and readers pass it through
     * wrapValue.
     */
    private static int cursorIndex;
    /**
     * Counts list ticks; drawList reads selectorFrames at selectorTick % 8 to animate the
     * selector.
     */
    private static int selectorTick;
    /**
     * Selector position in 16.16 fixed point; selectorPosition >> 16 is the item under the selector.
     */
    public static int selectorPosition;
    /**
     * Per panel slot, labels for soft key 0 (drawn bottom-left) and soft key 1 (drawn
     * bottom-right); null hides that label.
     */
    private static String[][] slotLabels = new String[8][2];
    /**
     * Per panel slot, the item id each soft key dispatches, or -1 when the key does nothing at
     * panel level.
     */
    private static int[][] slotKeyIds = new int[8][2];
    /**
     * Sub-screen slot owned by each panel, or -1; freeing the panel frees this slot too.
     */
    private static int[] slotChildren = new int[8];
    /**
     * Title bar text of the current panel, or null; shared by all panels, so allocPanel resets it.
     */
    private static String panelTitle;
    /**
     * Ticks since the current panel opened or started its fade; below 12 the fade covers it and
     * keys are swallowed.
     */
    private static int slotDelay;
    /**
     * Header text per page, or null when there is only one page.
     */
    private static String[] pageTitles;
    /**
     * Body text per page; showPage lays out one entry at a time into the shared text fields.
     */
    private static String[] pageTexts;
    /**
     * Page currently laid out.
     */
    private static int pageIndex;
    /**
     * Scroll target in 16.16 lines, moved by keys in whole lines; pageScroll eases toward it.
     */
    private static int pageScrollTarget;
    /**
     * Scroll offset actually drawn, in 16.16 lines.
     */
    private static int pageScroll;
    /**
     * True when the page has more lines than fit, which also narrows the text by 6 pixels for the
     * scroll bar.
     */
    private static boolean pageScrollable;
    /**
     * Ticks since the pages opened; the first 12 brighten the text from the dim colour.
     */
    private static int fadeStep;
    /**
     * Ticks since the dialog opened; the first 12 run the fade-in before scrolling starts.
     */
    private static int dialogTimer;
    /**
     * Scroll position of the dialog text in 16.16 lines; it starts negative so the text rises in
     * from the bottom.
     */
    private static int dialogOffset;
    /**
     * Ticks since the timed page opened; 12 or more means it is ready and the label blinks.
     */
    private static int timedPageTicks;
    /**
     * Stage of the results animation, 0 to 9, or 11 after a key press jumped to the end.
     */
    private static int statsState;
    /**
     * Counts ticks inside the fade and pause stages of the results screen; reset to 0 at each
     * stage change.
     */
    private static int statsTimer;
    /**
     * Kills shown so far on the results screen, counted up toward killCount.
     */
    private static int shownKills;
    /**
     * Items shown so far, counted up toward itemCount.
     */
    private static int shownItems;
    /**
     * Secrets shown so far, counted up toward secretCount.
     */
    private static int shownSecrets;
    /**
     * Time shown so far, counted up toward levelTime in ticks.
     */
    private static int shownTime;
    // font used for the laid out text
    public static int textFont;
    // width of the laid out text
    public static int textWidth;
    // height of the laid out text
    public static int textHeight;
    // lines of the laid out text
    public static String[] textLines;
    // scroll offset of the laid out text, 16.16 fixed point
    public static int textScroll;
    /**
     * cheatCodes, achievementNames and cheatProgress are parallel, with one entry per code. lastCheatIndex
     * starts at -1, which is outside every index.
     */
    private static final String[] cheatCodes = {"JUDGEDREDD", "TELEPORTER", "KEYMASTER", "GERONIMO", "WARPNOW"};
    /**
     * Notice text per code, in the same order as cheatCodes; drawCheatNotice shows the entry at
     * lastCheatIndex.
     */
    private static final String[] achievementNames = {"\u041d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u043e\u0441\u0442\u044c",
            "\u0412\u0441\u0435 \u0443\u0440\u043e\u0432\u043d\u0438",
            "\u0412\u0441\u0435 \u043a\u043b\u044e\u0447\u0438",
            "\u041f\u043e\u043b\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435",
            "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d"};
    /**
     * On/off state of the two toggle codes, indices 0 and 1; isCheatOn reads it, and index 1 opens
     * all levels in openLevelCount.
     */
    private static final boolean[] cheatFlags = new boolean[2];
    /**
     * Number of letters of each code already typed; matchCheat compares the next letter's key with
     * each incoming key.
     */
    private static final int[] cheatProgress = new int[5];
    /**
     * Code whose notice drawCheatNotice shows; only read while cheatNoticeTimer is above 0, which
     * happens only after it is set.
     */
    private static int lastCheatIndex = -1;
    /**
     * Frames left for the full-screen code notice.
     */
    private static int cheatNoticeTimer;
    /**
     * 1 while the startup events run and 0 during level loads; drawQueueBar picks the white or
     * black loading look from it.
     */
    private static int gameStarted;
    /**
     * Title shown over the loading bar, the level name during level loads and null otherwise.
     */
    private static String loadingTitle;
    /**
     * Circular queue of load events. With 32 entries it can hold at most 31 pending events, since
     * a full wrap makes eventHead equal eventTail, which reads as empty.
     */
    private static int[] eventQueue = new int[32];
    /**
     * Next event to run.
     */
    private static int eventHead;
    /**
     * Where the next event is stored.
     */
    private static int eventTail;
    /**
     * Events run since the last enqueue; drives the loading bar.
     */
    private static int eventsDone;
    /**
     * Pending count measured at the latest enqueue; the loading bar's full length.
     */
    private static int eventTotal;
    /**
     * Indexed by resource id. A path with a colon names a numbered entry inside a pack file, read
     * by readPackedEntry; any other path is a whole resource opened directly.
     */
    private static final String[] resourcePaths = {"/a:9", "/a:16", "/b", "/a:12", "/a:13", "/a:2", "/a:7", "/a:8", "/a:10",
            "/a:11", "/c:0", "/c:1", "/c:2", "/d", "/e:3", "/e:4", "/e:5", "/e:6", "/f", "/g:0", "/g:1", "/g:2", "/g:3",
            "/g:4", "/h:3", "/h:4", "/h:5", "/h:6", "/h:7", "/i", "/e:0", "/e:1", "/e:2", "/j:2", "/j:3", "/j:0",
            "/j:1", "/k", "/j:4", "/j:5", "/j:6", "/j:7", "/h:0", "/l", "/h:1", "/h:2", "/a:14", "/a:3", "/m", "/n",
            "/o:0", "/o:1", "/p", "/q", "/a:15", "/a:4", "/a:0", "/a:1", "", "", "/r:0", "/r:1", "/r:2", "/s", "/t:0",
            "/t:1", "/t:2", "/u", "/v:17", "/v:1", "/v:10", "/v:11", "/v:12", "/v:0", "/v:16", "/v:13", "/v:15",
            "/v:14", "", "/v:4", "/v:5", "/v:3", "/v:2", "", "/v:8", "/v:9", "/v:7", "/v:6", "/a:6", "/a:5"};
    /**
     * Resource id of the looping track, or -1 for none; effects are only queued while it is -1 or
     * music is off.
     */
    private static int currentMusic = -1;
    /**
     * Resource id of the effect flushPendingSound will play at the end of this update, or -1.
     */
    private static int pendingSound = -1;
    /**
     * Effects on or off; saved with the settings.
     */
    public static boolean soundEnabled;
    /**
     * Music on or off; saved with the settings.
     */
    public static boolean musicEnabled;
    /**
     * Vibration on or off; saved with the settings, off by default.
     */
    public static boolean vibrationEnabled;
    private static Random random = new Random();
    /**
     * Three groups of six: [index] is nonzero once table index is loaded, [6 + index] and [12 +
     * index] hold two header values that loadTable reads.
     */
    private static final int[] tableSizes = new int[24];
    /**
     * Per table, four shorts per frame: width, height, an unread value, and at [+3] the value
     * getFrameYOffset returns.
     */
    private static final short[][] shortTables = new short[6][];
    /**
     * Per table, the texture slot created for each frame.
     */
    private static final int[][] intTables = new int[6][];
    /**
     * Per table, the run-time palette slot from storePalette, or -1 after releaseTable.
     */
    public static final int[] tablePalettes = new int[6];
    /**
     * Size of the mover arrays, so at most 8 sectors can move at the same time.
     */
    private static int moverCount = 8;
    /**
     * Line type that started each mover slot, 0 for a free slot.
     */
    public static byte[] moverKinds;
    /**
     * Sector each mover slot moves, stored as a byte.
     */
    public static byte[] moverSectors;
    /**
     * State of each mover slot as described in stepMover.
     */
    public static byte[] moverPhases;
    /**
     * Ticks left in the waiting states 1 and 4.
     */
    public static int[] moverWaits;
    /**
     * Upper target height per mover slot, in map height units.
     */
    private static short[] moverTops;
    /**
     * Lower target height per mover slot, in map height units.
     */
    private static short[] moverBottoms;
    /**
     * Level index whose data the load steps read, from resource 60 + loadingLevel.
     */
    public static int loadingLevel;
    /**
     * Kept open from load step 0 to load step 10 so each step continues reading where the previous
     * one stopped.
     */
    private static DataInputStream archiveStream;
    // Viewer position; [1] is the eye height.
    public static final int[] cameraPosition = new int[3];
    /**
     * View angle copied from the player each frame, in 16.16 degrees.
     */
    public static int angle;
    /**
     * Leaf under the camera; visitSubsector tests every other leaf against it in the sight table.
     */
    public static int cameraLeaf;
    // View transform: [0], [6], [9] give the screen x term; [2], [8], [11] give the depth.
    public static final int[] viewMatrix = new int[12];
    // camera matrix
    public static final int[] cameraMatrix = new int[12];
    // Still open span per screen column and depth layer: bottom row (spanBottom) and top row (spanTop).
    public static short[][] spanBottom;
    /**
     * Top row of the open span per column and layer; rows above it are already covered.
     */
    public static short[][] spanTop;
    /**
     * Per column and layer, the 1/depth scale of the wall that narrowed that layer;
     * drawScaledSprite compares a sprite's 1/depth against it to find the walls in front.
     */
    public static int[][] spanScale;
    /**
     * Index of the current, innermost span layer of each column, 0 to 15.
     */
    public static byte[] spanLayer;
    /**
     * First column that is still open; columns left of it are fully covered.
     */
    public static int clipLeft;
    /**
     * One past the last open column; columns from it on are fully covered.
     */
    public static int clipRight;
    /**
     * Scratch output of intersectSegment for traceNode.
     */
    private static int[] hitPoint = new int[2];
    /**
     * The whole ray given to isBlocked; leaves test against these, not against the clipped pieces.
     */
    private static int rayStartX;
    private static int rayStartZ;
    private static int rayEndX;
    private static int rayEndZ;
    /**
     * Seg index hit by the last isBlocked, or -1.
     */
    public static int hitWall;
    /**
     * Unit hit by the last isBlocked, or null.
     */
    public static Unit hitActor;
    /**
     * There is one name per level, 8 in all, matching the 8 rows of showLevelMenu, which
     * reads getLevelName.
     */
    private static final String[] locationNames = {"UFSS \"\u041d\u041e\u0412\u0410\"", "\u0420\u044f\u0434 A.R.M.E.",
            "\u0426\u0435\u043d\u0442\u0440 \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f",
            "\u0411\u043e\u043b\u044c\u043d\u0438\u0447\u043d\u044b\u0439 \u0411\u043b\u043e\u043a",
            "\u041c\u0443\u043b\u044c\u0442\u0438 \u0420\u0435\u0430\u043a\u0442\u043e\u0440",
            "\u042f\u0434\u0440\u043e",
            "\u0421\u0435\u043a\u0442\u043e\u0440 \u0417\u0430\u0434\u0435\u0440\u0436\u043a\u0438",
            "\u041e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0421\u0442\u0430\u043d\u0446\u0438\u044f"};
    /**
     * One briefing per level index; a null entry makes showBriefingOrStart go straight to the
     * level.
     */
    private static final String[] storyTexts = {"\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442\u044c \u0441\u043f\u0430\u0441\u0435\u043d\u043d\u043e\u0439 \u043a\u0430\u043f\u0441\u0443\u043b\u044b \u0438 \u0441\u044d\u043a\u043e\u043d\u043e\u043c\u0438\u0442\u044c \u0441\u0435\u0431\u044f. \n\u0415\u0434\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0441\u043f\u043e\u0441\u043e\u0431 \u0434\u043e\u0431\u0440\u0430\u0442\u044c\u0441\u044f \u0434\u043e \u044d\u0442\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u043d\u0447\u0438\u0432\u0430\u0435\u0442 \u0432\u044b\u0441\u043e\u043a\u043e{\u0447\u0440\u0435\u0437\u0432\u044b\u0447\u0430\u0439\u043d\u043e} \u043e\u0441\u0442\u043e\u0440\u043e\u0436\u043d\u043e\u0435 \u0438 \u043e\u043f\u0430\u0441\u043d\u043e\u0435 \u0440\u0435\u0430\u043a\u0442\u043e\u0440\u043d\u043e\u0435 \u0437\u0434\u0430\u043d\u0438\u0435.\n",
            "\u0412\u044b \u0435\u0449\u0435 \u0432\u0435\u0440\u043d\u0435\u0442\u0435\u0441\u044c \u043d\u0430 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044c Ferrinox 9. \u041f\u0440\u0438\u0448\u043b\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u043e\u0441\u0435\u0442\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0430\u043d\u0434\u043d\u044b\u0439 \u0446\u0435\u043d\u0442\u0440, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u0447\u0430\u0441\u0442\u0438 \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u0430.\n\n\u041e\u0434\u043d\u0430\u043a\u043e \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0432\u044b\u0436\u0438\u0442\u044c \u0432 \u0441\u0442\u0435\u043d\u0430\u0445 \u0440\u044f\u0434\u0430 A.R.M.E.\n",
            null, null, null,
            "\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043a\u0440\u0443\u0436\u043a\u0438 \u0432\u0441\u0435\u0445 3 \u044f\u0434\u0435\u0440, \u0447\u0442\u043e\u0431\u044b \u0434\u0435\u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u0438\u043b\u043e\u0432\u043e\u0435 \u043f\u043e\u043b\u0435 \u0438 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f  \u043a \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u0443 \u0418\u0422\u041a.",
            "\u041d\u0430\u0439\u0434\u0438\u0442\u0435 \u043f\u043e\u0447\u0442\u043e\u0432\u044b\u0439 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u0438 \u043f\u0435\u0440\u0435\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0440\u0443\u0439\u0442\u0435 \u0442\u044e\u0440\u0435\u043c\u043d\u044b\u0439 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0435\u0440 . \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f \u0435\u0433\u043e, \u043f\u0440\u043e\u0431\u0438\u0432\u0430\u0439\u0442\u0435\u0441\u044c \u043a \u043e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u0430\u043d\u0446\u0438\u0438 Ferrinox 9.",
            "\u041f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0430\u0447\u0438\u0441\u0442\u043a\u0443 \u0434\u043b\u044f \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u0438\u044f \u0434\u043e\u0440\u043e\u0433\u0438, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u0435 \u0441\u043c\u043e\u0433\u043b\u043e \u043f\u0440\u0438\u0437\u0435\u043c\u043b\u0438\u0442\u044c\u0441\u044f \u0438 \u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0430\u0442\u044c \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u0430\u043d\u0433\u0430\u0440."};
    /**
     * 0 no game, 1 briefing shown, 2 in a level, 3 results shown; resumeGame, the menu's resume
     * entry and the codes branch on it.
     */
    private static int phase;
    /**
     * Ticks spent in the current level; formatTime counts 83 ms per tick.
     */
    public static int levelTime;
    /**
     * 0, 1 or 2, chosen in the difficulty menu; readObjects uses it to pick which objects appear.
     */
    public static int difficulty;
    /**
     * Highest level index saved as reached; openLevelCount opens every level up to it.
     */
    public static int lastUnlockedLevel;
    /**
     * Index of the level being played or about to be loaded, 0 to 7; 8 after the last level is
     * finished.
     */
    public static int currentLevel;
    /**
     * Kills this level, shown on the results screen.
     */
    public static int killCount;
    public static int itemCount;
    public static int secretCount;
    /**
     * True while the game screen shows the pause text; the next key or soft key clears it instead
     * of acting.
     */
    public static boolean paused;
    /**
     * Which unit kinds matchesFilter accepts; 0 turns unit hits off entirely.
     */
    public static int filterMode;
    /**
     * Unit that matchesFilter always rejects; setFilter resets it to null.
     */
    private static Unit excludedUnit;
    /**
     * Unit asked through canMoveTo when collisionMode is 4, so it must be set before such a test.
     */
    public static Unit movingUnit;
    /**
     * Chooses which lines isSolidAt treats as solid.
     */
    public static int collisionMode;
    /**
     * Material kind: 0 fixed colour, 1 colour darkened by sector light, 2 texture anchored to the
     * screen and shifted by skyOffset, 3 texture, 4 texture with an overlay texture on top.
     */
    public static int[] textureKinds;
    /**
     * Opaque colour for kinds 0 and 1.
     */
    public static int[] textureColors;
    /**
     * Texture resource id minus 10 for kinds 2, 3 and 4.
     */
    public static int[] textureImages;
    /**
     * Overlay texture resource id minus 10 used when isBlendable is true for the line.
     */
    public static int[] altOverlayImages;
    /**
     * Overlay texture resource id minus 10 used otherwise.
     */
    public static int[] overlayImages;
    /**
     * Scratch input of setupFrustum's transforms.
     */
    public static final int[] vectorIn = new int[3];
    /**
     * Scratch output of setupFrustum's transforms.
     */
    public static final int[] vectorOut = new int[3];
    /**
     * The unit made from category 3 in readObjects; the camera, HUD and hitscan all read it.
     */
    public static Unit player;
    /**
     * Live units in the first actorCount entries; removeObject swaps the last one into the gap, so
     * order is not kept.
     */
    public static Unit[] actors;
    /**
     * Number of live entries in actors.
     */
    public static int actorCount;
    /**
     * Items counted in readObjects, the denominator of the results percentage.
     */
    public static int totalItems;
    /**
     * Enemies counted in readObjects, the denominator of the kill percentage.
     */
    public static int totalEnemies;
    /**
     * Copy of actors taken at the start of each update pass.
     */
    private static Unit[] actorSnapshot;
    /**
     * Slots 0 to 37 hold palettes tied to resource ids 10 to 47; slots from 38 hold palettes made
     * at run time, and the array doubles when those run out.
     */
    public static int[][] palettes = new int[38][];
    /**
     * Per palette, 16 palette slots from darkest (0) to the original (15).
     */
    private static short[][] fadedPalettes;
    /**
     * Per material of kind 1, 16 colours from black (0) to the original (15).
     */
    private static int[][] fadedColors;
    /**
     * 176 x 196 ARGB pixels in rows; the HUD strip under row 196 is drawn straight to the Graphics
     * instead.
     */
    public static int[] frameBuffer;
    /**
     * Liang-Barsky entry parameter as a fraction, kept as numerator and denominator so no division
     * happens until the line is cut.
     */
    private static int clipEnterNum;
    /**
     * Denominator of the entry parameter.
     */
    private static int clipEnterDen;
    /**
     * Liang-Barsky exit parameter numerator.
     */
    private static int clipExitNum;
    /**
     * Denominator of the exit parameter.
     */
    private static int clipExitDen;
    /**
     * Horizontal shift in pixels applied to kind-2 textures, set from the view angle each frame.
     */
    private static int skyOffset;
    /**
     * Set by drawWallPiece when it paints a column; drawSeg resets it per seg and turns it into
     * lineFlags bit 8.
     */
    private static boolean columnDrawn;
    // ---- level geometry ----
    public static byte[] lineFlags;
    /**
     * Bits 0 and 1 key, bit 2 keep after use, bits 3 to 6 type, bit 7 selects whether collision
     * mode 1 or mode 2 treats the line as solid.
     */
    public static byte[] lineSpecials;
    /**
     * Two side indices per line, -1 when that side is missing.
     */
    public static short[] lineSides;
    /**
     * Target sector per line, -1 for the sector behind side 1.
     */
    public static byte[] lineTags;
    /**
     * Two vertex indices per line.
     */
    public static short[] lineVertices;
    /**
     * Units to draw this frame, filled by queueSprite and sorted by drawSortedObjects.
     */
    private static Unit[] spriteQueue;
    /**
     * Number of queued units.
     */
    private static int spriteCount;
    /**
     * Which of the two paletteBuffers applyPaletteFx fills next.
     */
    private static int bufIndex;
    /**
     * 0 normal, 2 grey, 3 inverted, any other value blends with paletteTint.
     */
    private static int paletteMode;
    /**
     * Colour applyPaletteFx and tintColor blend halfway toward.
     */
    public static int paletteTint;
    /**
     * Two 128-entry buffers applyPaletteFx writes into by turns.
     */
    private static int[][] paletteBuffers;
    /**
     * Slots 0 to 35 belong to texture resources 10 to 45; slots from 36 are made at run time by
     * createSlot, and all four texture arrays double together when full.
     */
    private static int[] textureWidths = new int[36];
    /**
     * Height in texels per texture slot.
     */
    private static int[] textureHeights = new int[36];
    /**
     * 0 for a free slot; otherwise the load flags, bit 0 meaning the slot has pixels.
     */
    private static int[] textureFlags = new int[36];
    /**
     * Palette indices stored column by column, so texel (u, v) is at u * height + v.
     */
    private static byte[][] texturePixels = new byte[36][];
    /**
     * x and z per vertex in map units; shifting left 12 gives the 16.16 world scale used by
     * positions.
     */
    public static short[] vertices;
    /**
     * Upper texture (material index) per side, -1 when absent.
     */
    public static byte[] sideUpper;
    /**
     * Lower texture per side, -1 when absent.
     */
    public static byte[] sideLower;
    /**
     * Middle texture per side, -1 when absent.
     */
    public static byte[] sideMiddle;
    /**
     * Horizontal texture offset per side, added to the seg offset for u.
     */
    public static byte[] sideOffsetX;
    /**
     * Vertical texture offset per side, in texels.
     */
    public static byte[] sideOffsetY;
    /**
     * Sector each side faces.
     */
    public static byte[] sideSectors;
    /**
     * 0 or 1; 1 draws the map over the view.
     */
    public static int automap;
    /**
     * Automap colours indexed by classifyEdge's result; entry 4 is the player arrow.
     */
    public static final int[] mapColors = {-16777216, -65536, -256, -891614, -16711936};
    /**
     * Two vertex indices per seg.
     */
    public static short[] segVertices;
    /**
     * Line of each seg, -1 when the seg has none.
     */
    public static short[] segLines;
    /**
     * Side of the line each seg lies on, 0 or 1.
     */
    public static byte[] segSides;
    /**
     * Seg length in map units from edgeLength.
     */
    public static short[] segLengths;
    /**
     * Distance from the line's start to the seg's start, used as the first texture u.
     */
    public static short[] segOffsets;
    /**
     * Floor height per sector in map units; shifted left 12 for world 16.16.
     */
    public static short[] floorHeights;
    /**
     * Ceiling height per sector in map units.
     */
    public static short[] ceilingHeights;
    /**
     * Floor material per sector.
     */
    public static byte[] floorTextures;
    /**
     * Ceiling material per sector.
     */
    public static byte[] ceilingTextures;
    /**
     * Light per sector, read unsigned 0 to 255; the top four bits choose the fade level.
     */
    public static byte[] sectorLights;
    /**
     * Bit 0 marks a sector of type 9, counted in totalSecrets.
     */
    public static byte[] sectorSpecials;
    /**
     * Mover slot working on each sector, -1 when none.
     */
    public static byte[] sectorMovers;
    /**
     * Sectors of type 9 in the level.
     */
    public static int totalSecrets;
    // ---- BSP tree ----
    public static int nodeCount;
    /**
     * Line that splits each node.
     */
    public static short[] nodeLines;
    /**
     * 1 swaps the line's two ends for the side tests of that node.
     */
    public static byte[] nodeSideFlags;
    /**
     * Two child ids per node; bit 15 marks a leaf (subsector) and -1 means no child.
     */
    public static short[] nodeChildren;
    /**
     * Eight shorts per node: one box per child as maxY, minY, minX, maxX, where Y is a vertex's
     * second coordinate.
     */
    public static short[] nodeBoxes;
    /**
     * Sight table read by cannotSee, or null when the level has none.
     */
    private static byte[] sightBits;
    /**
     * Number of subsectors (leaves).
     */
    public static int subsectorCount;
    /**
     * First seg of each subsector.
     */
    public static short[] subsectorFirstSegs;
    /**
     * Seg count of each subsector.
     */
    public static byte[] subsectorSegCounts;
    /**
     * Set for each subsector drawn this frame; queueVisibleActors only queues units standing in
     * one.
     */
    public static boolean[] subsectorVisible;
    // ---- view frustum planes ----
    private static int leftX;
    /**
     * Point on the left frustum line, the camera position.
     */
    private static int leftZ;
    /**
     * Normal of the left frustum line; points on the positive side are inside.
     */
    private static int leftNormalX;
    private static int leftNormalZ;
    /**
     * Point on the right frustum line, the camera position.
     */
    private static int rightX;
    private static int rightZ;
    /**
     * Normal of the right frustum line.
     */
    private static int rightNormalX;
    private static int rightNormalZ;
    /**
     * Point on the near line, 8388 in front of the camera.
     */
    private static int nearX;
    private static int nearZ;
    /**
     * Normal of the near line, the view direction.
     */
    private static int nearNormalX;
    private static int nearNormalZ;
    /**
     * Set whenever the HUD values change; drawHud repaints the strip only while it is set.
     */
    private static boolean hudDirty;
    /**
     * Bit mask of keys held; bits 1 and 2 have HUD icons.
     */
    private static int collectedKeys;
    // ---- per-weapon tables (16.16 fixed point where large) ----
    private static final int[] weaponRange = {1048576, 786432, 786432, 1048576};
    /**
     * Distance, in 16.16 world units, at which each weapon's damage starts falling: 12.0, 8.0, 4.0
     * and 14.0.
     */
    private static final int[] weaponFalloff = {786432, 524288, 262144, 917504};
    /**
     * Ammo added by giveWeapon.
     */
    private static final int[] weaponAmmoGrant = {10, 8, 50, 40};
    /**
     * Ammo taken per shot.
     */
    private static final int[] weaponAmmoPerShot = {1, 2, 1, 4};
    /**
     * Ticks spent in the firing state, plus one.
     */
    private static final int[] weaponFireTicks = {2, 5, 1, 3};
    /**
     * Ticks spent recovering after firing, plus one.
     */
    private static final int[] weaponRecoverTicks = {2, 5, 1, 4};
    /**
     * Damage at full score.
     */
    private static final int[] weaponDamage = {5, 25, 7, 100};
    /**
     * Ammo cap per weapon; addAmmo clamps to it.
     */
    private static final int[] weaponMaxAmmo = {10, 50, 100, 20};
    /**
     * Score of a shot at the edge of the target: 0.5, 0.8, 0.5, 0.2 in 16.16.
     */
    private static final int[] weaponBaseFactor = {32768, 52428, 32768, 13107};
    /**
     * Extra score for a centred shot; each pair with weaponBaseFactor adds up to about 1.0, so a
     * dead-centre hit scores full.
     */
    private static final int[] weaponSpreadFactor = {32768, 13108, 32768, 52429};
    /**
     * 0 putting away, 1 bringing up, 2 ready, 3 firing, 4 recovering.
     */
    private static int weaponState;
    /**
     * Tick counter for the current weaponState.
     */
    private static int weaponTicks;
    /**
     * Weapon drawn and fired.
     */
    private static int currentWeapon;
    /**
     * Weapon that becomes current when the putting-away state ends.
     */
    private static int pendingWeapon;
    /**
     * Bit n set when weapon n is unlocked.
     */
    private static int ownedWeapons;
    /**
     * Ticks toward the next free round of weapon 0.
     */
    private static int ammoRegen;
    /**
     * Sway phase in 16.16 degrees, advanced by advanceWeaponBob.
     */
    public static int weaponBob;
    /**
     * Ammo per weapon.
     */
    private static int[] ammo = new int[4];
	// ── Font ──
	private static final int FONT_IMAGE = -2;
	/**
	 * Mode value for a platform font; getStringWidth and drawText hand such slots to the Font and
	 * Graphics APIs.
	 */
	private static final int FONT_NATIVE = -1;
	/**
	 * Mode value for an empty slot; ensureFont loads a slot only while it holds this.
	 */
	private static final int FONT_NONE = 0;


    /**
     * The platform constructs the MIDlet once; instance must be set before any static code needs
     * the Display.
     */
    public GameMidlet() {
        instance = this;
    }


    /**
     * The first call builds the canvas and queues the startup events; later calls, after a pause,
     * only put the canvas back on screen and resume it.
     */
    public final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            clearCurrentScreen();
            queueStartup();

            // enqueueEvent inside queueStartup has already set screenId to 1, so the first frames
            // show the loading view.
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);

            canvas.resume();
        }
    }


    /**
     * Without a canvas there is nothing running to pause.
     */
    public final void pauseApp() {
        if (canvas != null) {
            GameCanvas.pause();
        }
    }


    /**
     * notifyDestroyed does not make the platform call destroyApp, so the canvas thread is stopped
     * by calling destroyApp first.
     */
    private static void exitGame() {
        stopAllSounds();

        instance.destroyApp(false);
        instance.notifyDestroyed();
    }


    /**
     * Only the canvas thread needs stopping; sounds are stopped by exitGame before this.
     */
    public final void destroyApp(boolean flag) {
        if (canvas != null) {
            canvas.stopThread();
        }
    }


    private static void setScreenState(int screenStateID) {
        screenId = screenStateID;
    }


    /**
     * drawCheatNotice runs after the screen so its notice covers whatever the screen drew.
     */
    public static final void render(Graphics g) {
        renderScreen(g, screenId);
        drawCheatNotice(g);
    }


    /**
     * Screen 1 draws only the loading bar, screen 2 the active slot; any other id leaves the
     * canvas untouched.
     */
    private static void renderScreen(Graphics g, int screenId) {
        switch (screenId) {
            case 1:
                drawQueueBar(g);
                break;
            case 2:
                drawCurrentScreen(g);
                break;
            default:
                break;
        }
    }


    /**
     * Keys go both to the code matcher and to the active screen, so typing a code also acts as
     * ordinary input. While loading (screenId 1) keys are ignored.
     */
    public static final void onKeyPressed(int keyCode) {
        if (screenId == 2) {
            matchCheat(keyCode);

            dispatchKey(keyCode);
        }
    }


    public static final void update() {
        // Screen 1 only pumps events. Screen 2 runs a full update followed by flushPendingSound, and
        // any other id does nothing.
        switch (screenId) {
            case 1:
                pumpEvents();
                break;
            case 2:
                updateScreen();
                flushPendingSound();
                break;
            default:
                break;
        }
    }


    /**
     * Soft keys are ignored while loading.
     */
    public static final void onSoftKey(int softKey) {
        if (screenId == 2) {
            dispatchSoftKey(softKey);
        }
    }


    /**
     * Copies the shorter of the two lengths, so growing pads with 0 and shrinking drops the tail.
     */
    private static int[] resizeIntArray(int[] data, int newSize) {
        int[] array = new int[newSize];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }


    /**
     * Only the row references are copied; the rows stay shared with the old matrix.
     */
    private static int[][] resizeIntMatrix(int[][] data, int newSize) {
        int[][] array = new int[newSize][];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }


    /**
     * Same as resizeIntMatrix for byte rows, used when the texture arrays double.
     */
    private static byte[][] resizeByteMatrix(byte[][] data, int newSize) {
        byte[][] array = new byte[newSize][];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }


    /**
     * Fills every element in place and returns the same array.
     */
    private static int[] fillIntArray(int[] data, int value) {
        int i = data.length;

        while (--i >= 0) {
            data[i] = value;
        }
        return data;
    }


    private static void drawImageRegion(Graphics g, Image image, int xSrc, int ySrc, int width, int height, int type, int xDest, int yDest, int anchor) {
        g.drawRegion(image, xSrc, ySrc, width, height, type, xDest, yDest, anchor);
    }


    private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }


    /**
     * Width and height are cached in imageInfo so later reads need no Image call.
     */
    private static final void loadImage(int imageSlot, byte[] imageData, int offset, int length) {
        images[imageSlot] = createImage(imageData, offset, length);
        imageInfo[50 + imageSlot] = images[imageSlot].getWidth();
        imageInfo[100 + imageSlot] = images[imageSlot].getHeight();
    }


    /**
     * The header word is read separately and kept in imageInfo so drawImage can tell the format
     * from it.
     */
    private static final void loadImageStream(int imageSlot, InputStream inputStream) throws IOException {
        imageInfo[ 0 + imageSlot] = readInt(inputStream);
        byte[] imageData = readAll(inputStream);

        // Put the 4-byte header word back in front of the image data
        byte[] extendedData = new byte[4 + imageData.length];
        System.arraycopy(imageData, 0, extendedData, 4, imageData.length);
        // Each cast keeps the low 8 bits, so these four lines store the word high byte first, the
        // reverse of readInt.
        extendedData[0] = (byte) ((imageInfo[0 + imageSlot] & ~0xffffff) >> 24);
        extendedData[1] =  (byte) ((imageInfo[0 + imageSlot] & 0xff0000) >> 16);
        extendedData[2] =  (byte)((imageInfo[0 + imageSlot] & 0xff00) >> 8);
        extendedData[3] =  (byte)((imageInfo[0 + imageSlot] & 0xff) >> 0);

        loadImage(imageSlot, extendedData, 0, extendedData.length);
    }


    /**
     * Any error is swallowed and the slot keeps whatever state it reached.
     */
    private static final void loadImageAt(int imageSlot, int resourceID) {
        try {
            InputStream inputStream = openResource(resourceID);
            loadImageStream(imageSlot, inputStream);
            inputStream.close();
        } catch (Exception ex) {
        }
    }


    /**
     * Kept separate from ensureImageLoaded: this one always reloads.
     */
    private static int loadImageById(int resourceID) {
        // The slot index equals the resource ID. Only IDs below 50 fit the images array and the
        // three 50-wide sections of imageInfo.
        int imageSlot = resourceID - 0;
        loadImageAt(imageSlot, resourceID);

        return imageSlot;
    }


    /**
     * Clears the header, the marker ensureImageLoaded checks, and drops the Image; the cached
     * width and height keep their old values.
     */
    private static void unloadImage(int imageSlot) {
        if (imageSlot != -1) {
            imageInfo[0 + imageSlot] = 0;
            images[imageSlot] = null;
        }
    }


    private static int getImageWidth(int imageSlot) {
        return imageInfo[50 + imageSlot];
    }


    private static int getImageHeight(int imageSlot) {
        return imageInfo[100 + imageSlot];
    }


    private static Image getImage(int imageSlot) {
        return images[imageSlot];
    }


    /**
     * Formats other than the three listed go through drawRegion over the whole image.
     */
    private static void drawImage(int imageSlot, Graphics g, int x, int y, int anchor) {
        // PNG (0x89504E47), JPEG (0xFFD8FFE0) and -1 headers are drawn directly, others through drawRegion
        if (imageInfo[0 + imageSlot] != -1991225785 && imageInfo[0 + imageSlot] != -2555936 && imageInfo[0 + imageSlot] != -1) {
            drawImageFrame(imageSlot, g, 0, 0, imageInfo[50 + imageSlot], imageInfo[100 + imageSlot], x, y, anchor);
        } else {
            g.drawImage(getImage(imageSlot), x, y, anchor);
        }
    }


    private static void drawImageFrame(int imageSlot, Graphics g, int x, int y, int width, int height, int dx, int dy, int anchor) {
        drawImageRegionById(imageSlot, g, x, y, width, height, 0, dx, dy, anchor);
    }


    private static void drawImageRegionById(int imageSlot, Graphics g, int x, int y, int width, int height, int type, int dx, int dy, int anchor) {
        drawImageRegion(g, getImage(imageSlot), x, y, width, height, type, dx, dy, anchor);
    }


    /**
     * Loads only while the header is 0, so drawing code can call it every frame for the cost of
     * one array read.
     */
    private static int ensureImageLoaded(int resourceID) {
        int imageSlot = resourceID - 0;
        if (imageInfo[0 + imageSlot] == 0) {
            loadImageAt(imageSlot, resourceID);
        }

        return imageSlot;
    }


    /**
     * Image slot equals resource id, so the id is used directly.
     */
    private static void releaseImage(int resourceID) {
        unloadImage(resourceID - 0);
    }


    /**
     * Slot is 0 or 1; size and style are the platform's Font constants.
     */
    private static void loadNativeFont(int fontSlot, int face, int style, int size) {
        nativeFonts[fontSlot] = Font.getFont(face, style, size);
        // The spacing is what two spaces take beyond twice one space, which is 0 for fonts that
        // add nothing between glyphs.
        fontData[2 + fontSlot] = nativeFonts[fontSlot].stringWidth("  ") - 2 * nativeFonts[fontSlot].charWidth(' ');
        // fontData holds one pair per font slot (0 or 1): [0+slot] is set to -1, [2+slot] is the
        // spacing above, and [4+slot] is the baseline.
        fontData[0 + fontSlot] = FONT_NATIVE;
        fontData[4 + fontSlot] = nativeFonts[fontSlot].getBaselinePosition();
    }

	/**
	 * spriteRows must be written before loadSprite, because setupSprite divides the image height
	 * by it to get each glyph's height.
	 */
	private static void registerFont(int slot, int resId, int charSpacing, int baseline,
			byte[] charWidths, byte[] charIndexMap) {
		fontData[2 + slot] = charSpacing;
		fontData[4 + slot] = baseline;
		fontCharWidths[slot] = charWidths;
		charmap[slot] = charIndexMap;
		spriteRows[resId - 6] = charWidths.length;
		fontData[6 + slot] = loadSprite(resId);
		fontData[slot] = FONT_IMAGE;
	}

	/**
	 * Errors while opening or building the font are swallowed, leaving the slot's mode at
	 * FONT_NONE so the next ensureFont tries again.
	 */
	private static final void loadFont(int slot, int resId) {
		try {
			InputStream is;
			// A stream that opens is only closed again: loadFontEntry builds the font either way.
			if ((is = openResource(resId)) != null) {
				is.close();
			}
			loadFontEntry(slot, resId);
		} catch (Exception ex) {
		}
	}

	/**
	 * The mode is read before clearing because only image fonts own a sprite slot to release.
	 */
	private static void unloadFont(int slot) {
		int mode = fontData[slot];
		fontData[slot] = FONT_NONE;
		nativeFonts[slot] = null;
		if (mode == FONT_IMAGE) unloadSprite(fontData[6 + slot]);
	}

	/**
	 * Platform fonts report 0 here; their sizes come from the Font object instead.
	 */
	private static final int getCharWidth(int slot) {
		if (fontData[slot] == FONT_IMAGE) return getFrameWidth(fontData[6 + slot]);
		return 0;
	}

	private static final int getCharHeight(int slot) {
		if (fontData[slot] == FONT_IMAGE) return getFrameHeight(fontData[6 + slot]);
		return 0;
	}

	/**
	 * Image fonts add the spacing between glyphs but not after the last: two glyphs of widths 5
	 * and 6 with spacing 1 measure 12.
	 */
	private static int getStringWidth(int slot, String str) {
		if (fontData[slot] == FONT_NATIVE) return nativeFonts[slot].stringWidth(str);
		if (fontCharWidths[slot] == null) return str.length() * getCharWidth(slot);
		int w = (str.length() - 1) * fontData[2 + slot];
		int i = str.length();
		while (--i >= 0)
			w += getCharacterWidth(slot, str.charAt(i));
		return w;
	}

	/**
	 * A character without a glyph has width 0.
	 */
	private static int getCharacterWidth(int slot, char c) {
		if (fontData[slot] == FONT_NATIVE) return nativeFonts[slot].charWidth(c);
		if (fontCharWidths[slot] == null) return getCharWidth(slot);
		int index;
		if ((index = getGlyphIndex(slot, c)) != -1) return fontCharWidths[slot][index];
		return 0;
	}

	/**
	 * Image fonts use the glyph frame height for every character.
	 */
	private static int getFontHeight(int slot) {
		if (fontData[slot] == FONT_NATIVE) return nativeFonts[slot].getHeight();
		return getCharHeight(slot);
	}

	private static int getFontSpace(int slot) {
		return fontData[2 + slot];
	}

	private static int getFontBaseline(int slot) {
		return fontData[4 + slot];
	}

	/**
	 * Without a map every character from space upward is its own glyph index, even past the end of
	 * the sheet; with a map, characters outside it give -1 and are skipped.
	 */
	private static final int getGlyphIndex(int slot, char c) {
		int ci = c - 32;
		if (charmap[slot] != null) {
			if (ci >= 0 && ci < charmap[slot].length) return charmap[slot][ci];
			return -1;
		}
		if (ci >= 0) return ci;
		return -1;
	}

	/**
	 * Anchor bits follow Graphics: 1 horizontal centre, 2 vertical centre, 8 right, 32 bottom, 64
	 * baseline; left and top need no shift.
	 */
	private static void drawText(int slot, Graphics g, String str, int x, int y,
			int anchor) {
		if (fontData[slot] == FONT_NATIVE) {
			// Graphics.drawString does not accept the vertical-centre anchor, so the text is
			// raised by half its height and drawn from the top instead.
			if ((anchor & 2) != 0) {
				y -= getFontHeight(slot) >> 1;
				anchor = (anchor & ~2) | 16;
			}
			g.setFont(nativeFonts[slot]);
			g.drawString(str, x, y, anchor);
			return;
		}
		// Image fonts do their own alignment by moving the start point, then always draw glyphs
		// from their top-left corner.
		if ((anchor & 8) != 0) x -= getStringWidth(slot, str);
		else if ((anchor & 1) != 0) x -= getStringWidth(slot, str) >> 1;
		if ((anchor & 32) != 0) y -= getFontHeight(slot);
		else if ((anchor & 64) != 0) y -= getFontBaseline(slot);
		else if ((anchor & 2) != 0) y -= getFontHeight(slot) >> 1;
		// Characters without a glyph are skipped and do not advance x.
		for (int i = 0, len = str.length(); i < len; i++) {
			char c = str.charAt(i);
			int index;
			if ((index = getGlyphIndex(slot, c)) != -1 && fontData[slot] == FONT_IMAGE) {
				drawSpriteFrame(fontData[6 + slot], g, index, x, y);
				x += getCharacterWidth(slot, c) + fontData[2 + slot];
			}
		}
	}

	/**
	 * Resource 58 is font slot 0 and resource 59 is slot 1.
	 */
	private static int ensureFont(int resId) {
		int slot = resId - 58;
		if (fontData[slot] == FONT_NONE) loadFont(slot, resId);
		return slot;
	}

	/**
	 * Mirrors ensureFont's id to slot mapping.
	 */
	private static void freeFontSlot(int resId) {
		unloadFont(resId - 58);
	}

	/**
	 * Big-endian: bytes 0x00 0x00 0x01 0x02 give 258. End of stream yields -1 bytes, which mask to
	 * 0xFF.
	 */
	private static int readInt(InputStream inputstream)
			throws IOException {
		return ((inputstream.read() & 0xff) << 24
				| (inputstream.read() & 0xff) << 16
				| (inputstream.read() & 0xff) << 8 | inputstream.read() & 0xff);
	}

	/**
	 * Thin wrapper so image creation has one call site.
	 */
	private static Image createImage(byte[] data, int offset, int length) {
		return Image.createImage(data, offset, length);
	}

	/**
	 * The element count is an unsigned 16-bit prefix, followed by that many signed shorts.
	 */
	private static short[] readShortArray(InputStream inputstream)
			throws IOException {
		DataInputStream in = new DataInputStream(inputstream);
		short[] values = new short[in.readUnsignedShort()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readShort();

		return values;
	}

	// Expands 4-bit-per-channel colors to 8 bits per channel
	private static int[] expandPalette(short[] packed) {
		int[] colors = new int[packed.length];
		int i = colors.length;
		while (--i >= 0) {
			int color = packed[i] & 65535;
			// The four nibbles (alpha, red, green, blue) land in the low half of their bytes and
			// the next line copies each into the high half, so 0xF800 becomes 0xFF880000.
			colors[i] = ((color & 61440) << 12 | (color & 3840) << 8 | (color & 240) << 4 | ((color & 15) << 0));
			colors[i] |= (colors[i] << 4);
		}
		return colors;
	}

	// ── 16.16 fixed point ──
	private static int fixedFloor(int i) {
		// Drops the fraction, rounding toward minus infinity: -0.5 (0xFFFF8000) becomes -1.0.
		return i & ~0xffff;
	}

	/**
	 * The long product keeps the high bits before the shift: 2.0 times 1.5 (131072 and 98304)
	 * gives 196608, 3.0.
	 */
	public static final int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 16);
	}

	/**
	 * fixedMul(i, i); used for squared distances.
	 */
	private static int fixedSquare(int i) {
		return (int) ((long) i * i >> 16);
	}

	/**
	 * Throws ArithmeticException when b is 0; 1.0 / 4.0 gives 16384, 0.25.
	 */
	public static final int fixedDiv(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	/**
	 * Computes 2^32 / i in a form whose numerator fits an int: 2.0 (131072) gives 32768, 0.5.
	 * Values below 4 divide by 0.
	 */
	private static int reciprocal(int i) {
		return 1073741824 / (i >> 2);
	}

	/**
	 * t runs from 0 (from) to 65536 (to); interpolate(10, 20, 32768) gives 15.
	 */
	private static int interpolate(int from, int to, int t) {
		return from + (int) ((long) (to - from) * t >> 16);
	}

	// Newton iteration until the step is below 1/16
	private static int sqrt(int i) {
		// Zero returns at once because the loop divides by root.
		if (i == 0) return 0;
		int root = i;
		int previous;
		// Each step averages root and value/root in 16.16; for 4.0 the root goes 4.0, 2.5, 2.05,
		// 2.0006 and stops once a step is smaller than 1/16.
		do {
			previous = root;
		} while ((root = (int) (root + ((long) i << 16) / root >> 1)) - previous > 4096 || root - previous < -4096);
		return root;
	}

	// Angles are fixed point degrees; 5898240 is 90 degrees
	public static final int sin(int angle) {
		// 64 * angle must fit an int, so angles must stay within about ±512 degrees.
		int index;
		// The table covers one quarter in 64 steps of 90/64 degrees, and 256 steps make a full
		// turn: 45 degrees gives index 32 and 46340, about 0.7071.
		if ((index = wrapValue(64 * angle / 5898240, 0, 256)) <= 64) return sinTable[index];
		// Second quarter mirrors the first: index 96 reads sinTable[32].
		if (index <= 128) return sinTable[128 - index];
		// Third quarter is the first quarter negated.
		if (index <= 192) return -sinTable[index - 128];
		return -sinTable[256 - index];
	}

	public static final int cos(int angle) {
		return sin(angle + 5898240);
	}

	/**
	 * Returns the angle whose cosine is value, to within one table step of 90/64 degrees: 0.5
	 * stops at index 22 and gives 42 * 90/64 = 59.06 degrees, and -0.5 gives 120.94.
	 */
	private static int acos(int value) {
		boolean negative = value < 0;
		int abs = Math.abs(clampValue(value, -65536, 65536));
		int index;
		for (index = 0; sinTable[index] < abs; index++) {}
		if (negative) return (64 + index) * 5898240 / 64;
		return (64 - index) * 5898240 / 64;
	}

	/**
	 * The sign picks the half of the circle, since acos alone only covers 0 to 180 degrees.
	 */
	private static int acosSigned(int sign, int value) {
		if (sign >= 0) return acos(value);
		return -acos(value);
	}

	// ── Sound ──
	private static final void createSound(int idx, int id, String type) {
		// The type string must match the sniffed format or Manager.createPlayer fails and the slot
		// stays null.
		try {
			// A fresh stream is opened here because reading the type in getSoundType consumed the
			// first four bytes.
			sound[idx] = Manager.createPlayer(openResource(id), type);
		} catch (Exception ex) {
		}
	}

	// 1 for MIDI ("MThd"), 6 for AMR ("#!AM"), 0 otherwise
	private static byte getSoundType(InputStream is) throws IOException {
		// readInt consumes the first four bytes, which is why the caller closes this stream.
		int value = new DataInputStream(is).readInt();
		if (value == 0x4d546864) return 1;
		else if (value == 0x2321414d) return 6;
		return 0;
	}

	/**
	 * Index is the sound slot and id the resource; ensureSound supplies both.
	 */
	private static void loadSound(int idx, int id) {
		try {
			InputStream is = openResource(id);
			byte type = getSoundType(is);
			is.close();
			if (type == 1) createSound(idx, id, "audio/midi");
			else if (type == 6) createSound(idx, id, "audio/amr");
			// Unrecognised types are stored as 0, so ensureSound retries loading on every call. An
			// exception here also leaves the type at 0.
			soundTypes[idx] = type;
		} catch (Exception ex) {
		}
	}

	private static final void playSound(int idx, int loop) {
		try {
			// playingSound is cleared when a different sound takes over so the slot it held is no
			// longer marked as playing.
			if (playingSound >= 0 && sound[playingSound] != null && idx != playingSound) playingSound = -1;

			// Player.setLoopCount throws IllegalStateException on a started player, so the player
			// is stopped first; a loop of -1 repeats until stopped.
			try {
				((Player) sound[idx]).stop();
			} catch (Exception ex) {
			}
			// Each step has its own catch so a failure to stop or set the loop count does not stop
			// the start below.
			try {
				((Player) sound[idx]).setLoopCount(loop);
			} catch (Exception ex) {
			}
			((Player) sound[idx]).start();
			playingSound = idx;
		} catch (Exception ex) {
		}
	}

	private static void playSoundLoop(int idx, int loop) {
		playSound(idx, loop);
	}

	private static void playSoundOnce(int idx) {
		playSoundLoop(idx, 1);
	}

	/**
	 * A slot without a player only has its playing mark cleared.
	 */
	private static void stopSound(int idx) {
		if (sound[idx] != null) try {
			((Player) sound[idx]).stop();
		} catch (Exception ex) {
		}
		if (playingSound == idx) playingSound = -1;
	}

	/**
	 * Covers all 20 slots.
	 */
	public static final void stopAllSounds() {
		int i = 20;
		while (--i >= 0)
			stopSound(i);
	}

	/**
	 * Resource ids 68 to 87 map to sound slots 0 to 19.
	 */
	private static int ensureSound(int resId) {
		int idx = resId - 68;
		if (soundTypes[idx] == 0) loadSound(idx, resId);
		return idx;
	}

	// ── Animations ──
	private static final void readAnimTable(int animIndex, InputStream is) throws IOException {
		// The DataInputStream wraps the caller's stream, which the caller still closes.
		DataInputStream dis = new DataInputStream(is);

		// The layout is row count (u16), bank size (u16), then two u16 values per row, then
		// the bank bytes. Values above 32767 read back negative from the short array.
		animRows[animIndex] = new short[dis.readUnsignedShort() << 1];
		animFrames[animIndex] = new byte[dis.readUnsignedShort()];
		for (int i = 0; i < animRows[animIndex].length; i++)
			animRows[animIndex][i] = (short) dis.readUnsignedShort();

		dis.readFully(animFrames[animIndex]);
	}

	/**
	 * Errors are swallowed and animRows stays null, which makes loadAnimation try again.
	 */
	private static final void loadAnimTable(int animIndex, int resId) {
		try {
			InputStream is = openResource(resId);

			readAnimTable(animIndex, is);

			is.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Row r's frame count is the first short of the pair.
	 */
	public static final int getFrameCount(int animIndex, int row) {
		return animRows[animIndex][row << 1];
	}

	public static final int getAnimFrame(int animIndex, int row, int offset) {
		// The second short of a row is its starting offset into the bank.
		return animFrames[animIndex][animRows[animIndex][(row << 1) + 1] + offset];
	}

	/**
	 * Resource ids 54 to 57 map to tables 0 to 3.
	 */
	public static final int loadAnimation(int resId) {
		int animIndex = resId - 54;
		// A failed load leaves animRows null, so the next call tries again.
		if (animRows[animIndex] == null) loadAnimTable(animIndex, resId);
		return animIndex;
	}

	// ── Text ──
	private static String[] split(String s, char c) {
		// The part count is the separator count plus one; a trailing separator leaves the last
		// element null, because the loop ends as soon as the input is used up. drawTextBlock and
		// drawTextScrolled skip null lines for this reason.
		int splitCount = 1;
		int i = s.length();

		while (--i >= 0) {
			if (s.charAt(i) == c) {
				splitCount++;
			}
		}

		String[] parts = new String[splitCount];
		int currentChar = 0;
		i = 0;
		while (currentChar < s.length()) {
			int tmp;
			if ((tmp = s.indexOf(c, currentChar)) == (-1)) {
				parts[i] = s
						.substring(currentChar, s.length());

				break;
			}

			parts[i] = s.substring(currentChar, tmp);
			currentChar = tmp + 1;
			i++;
		}

		return parts;
	}

	// Word-wraps one line of text to the given width
	private static final String wrapLine(String s, int slot, int maxWidth) {
		// Words are rebuilt with single spaces between them and newlines where a line would exceed
		// maxWidth.
		StringBuffer sbuffer = new StringBuffer(s.length());
		int lineWidth = 0;
		int end = 0;
		int spacing = getFontSpace(slot);
		for (int start = 0; start < s.length();) {
			// Whitespace before each word is skipped; a word is then trimmed from its end until it
			// fits maxWidth, and the cut-off remainder is taken up as the next word.
			for (; start < s.length() && " \t\n\r".indexOf(s.charAt(start)) != -1; start++);
			if ((end = indexOfAny(s, " \t\n\r", start)) == -1)
				end = s.length();
			while (getStringWidth(slot,
					s.substring(start, end)) > maxWidth)
				end--;

			// The gap before a word is one space plus spacing on both sides: space 4 and spacing 1
			// give 6. The first word of a line gets no gap.
			int gap = (lineWidth <= 0) ? 0 : (getCharacterWidth(slot, ' ') + spacing * 2);
			int wordWidth;
			if (lineWidth + gap + (wordWidth = getStringWidth(slot,
					s.substring(start, end))) > maxWidth) {
				sbuffer.append('\n');
				lineWidth = 0;
			}
			if (lineWidth > 0) {
				sbuffer.append(' ');
				lineWidth += gap;
			}
			sbuffer.append(s.substring(start, end));
			lineWidth += wordWidth;
			start = end;
		}

		return sbuffer.toString();
	}

	/**
	 * Each existing newline is kept and each piece between them wrapped on its own.
	 */
	private static String wrapText(String s, int slot, int maxWidth) {
		StringBuffer sbuffer = new StringBuffer(s.length());
		int start = 0;
		// The <= bound also handles the empty piece after a trailing newline, so the output keeps
		// it.
		while (start <= s.length()) {
			int end;
			if ((end = s.indexOf('\n', start)) == -1)
				end = s.length();
			sbuffer.append(wrapLine(
					s.substring(start, end), slot, maxWidth));
			if (end < s.length())
				sbuffer.append(s.charAt(end));
			start = end + 1;
		}

		return sbuffer.toString();
	}

	/**
	 * Returns the earliest position of any of the characters at or after from, or -1.
	 */
	private static int indexOfAny(String s, String chars, int from) {
		int first = s.length();
		for (int k = chars.length(); --k >= 0;) {
			int found;
			if ((found = s.indexOf(chars.charAt(k), from)) > 0)
				first = Math.min(found, first);
		}

		return (first < s.length()) ? first : -1;
	}

	/**
	 * Recurses on the text after each match, so a replacement that contains target is never
	 * replaced again.
	 */
	private static String replace(String s, String target, String replacement) {
		int index;
		if ((index = s.indexOf(target)) < 0)
			return s;
		else
			return new StringBuffer().append(s.substring(0, index))
					.append(replacement).append(replace(s.substring(index + target.length()), target, replacement))
					.toString();
	}

	/**
	 * padLeft("7", 3, '0') gives "007"; a string already width long or longer is returned with
	 * nothing added.
	 */
	private static String padLeft(String s, int width, char c) {
		StringBuffer sbuffer = new StringBuffer(width);
		int count = width - s.length();
		while (--count >= 0)
			sbuffer.append(c);

		return sbuffer.append(s).toString();
	}

	/**
	 * %% becomes % first, then %1 becomes s1.
	 */
	private static String inject(String s, String s1) {
		return replace(
				replace(s, "%%",
						"%"),
				"%1", s1);
	}

	// ── Sprites ──
	private static final void setupSprite(int slot, int image, int columns,
			int rows) {
		// The image slot, column and row counts and frame size are kept per sprite slot in
		// spriteData.
		spriteData[20 + slot] = image;
		spriteData[4 + slot] = columns;
		spriteData[8 + slot] = rows;
		// Frames split the image evenly: an image 64 wide with 2 columns gives frames 32 wide.
		spriteData[12 + slot] = getImageWidth(image) / columns;
		spriteData[16 + slot] = getImageHeight(image) / rows;
	}

	/**
	 * The resource is read twice: once here for the header, then again by loadImageById for the
	 * image itself.
	 */
	private static final void loadSpriteSlot(int slot, int resId) {
		try {
			InputStream is = openResource(resId);
			// The header comes from the first four bytes. A nonzero value marks the slot as loaded
			// for ensureSpriteSlot.
			spriteData[slot] = readInt(is);
			is.close();
			setupSprite(slot, loadImageById(resId), spriteColumns[slot], spriteRows[slot]);
		} catch (Exception ex) {
		}
	}

	/**
	 * Sprite resources 6 to 9 map to sprite slots 0 to 3, and their images use image slots 6 to 9.
	 */
	private static int loadSprite(int resId) {
		int slot;
		loadSpriteSlot(slot = resId - 6, resId);
		return slot;
	}

	/**
	 * The image slot was recorded by setupSprite.
	 */
	private static void unloadSprite(int slot) {
		// Clearing the header makes ensureSpriteSlot load the slot again.
		spriteData[slot] = 0;
		unloadImage(spriteData[20 + slot]);
	}

	private static int getFrameWidth(int slot) {
		return spriteData[12 + slot];
	}

	private static int getFrameHeight(int slot) {
		return spriteData[16 + slot];
	}

	/**
	 * Frames are numbered row by row: with 13 columns, frame 14 is column 1 of row 1. Anchor 20
	 * places the frame by its top-left corner.
	 */
	private static void drawSpriteFrame(int slot, Graphics g, int frameIndex, int x, int y) {
		int frameX = frameIndex % spriteData[4 + slot] * spriteData[12 + slot];
		int frameY = frameIndex / spriteData[4 + slot] * spriteData[16 + slot];
		drawImageFrame(spriteData[20 + slot], g, frameX, frameY,
				spriteData[12 + slot], spriteData[16 + slot], x, y, 20);
	}

	/**
	 * Loads only while the header is 0.
	 */
	private static int ensureSpriteSlot(int resId) {
		int slot = resId - 6;
		if (spriteData[slot] == 0) loadSpriteSlot(slot, resId);
		return slot;
	}

	private static void releaseSpriteSlot(int resId) {
		unloadSprite(resId - 6);
	}

	/**
	 * Duration in milliseconds.
	 */
	private static void vibrate(int time) {
		Display.getDisplay(instance).vibrate(time);
	}

	// ── Menus ──
	private static void showGameScreen() {
		// A resumed level runs at once instead of showing the pause text.
		paused = false;
		showScreen(allocGameScreen());
	}

	/**
	 * playMusic does nothing when track 68 already plays, so menu screens call it freely. With
	 * fadeIn false the page is ready at once.
	 */
	private static void showTitlePage(boolean fadeIn) {
		playMusic(68);
		showScreen(openTimedPage(2, fadeIn));
	}

	/**
	 * Screen 0: when the text has scrolled away or a key is pressed, handleMenuAction opens the
	 * next story screen through a transition.
	 */
	private static void showPrologue() {
		playMusic(68);
		showScreen(openDialog(0, "\u0412\u0441\u0442\u0440\u0435\u0447\u043d\u043e\u0435 \u043d\u0430\u0441\u0442\u0443\u043f\u0430\u0442\u0435\u043b\u044c\u043d\u043e\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435 \u0431\u044b\u043b\u043e \u043f\u043e\u043b\u043d\u044b\u043c \u043f\u0440\u043e\u0432\u0430\u043b\u043e\u043c. \u0411\u043e\u043b\u044c\u0448\u0438\u043d\u0441\u0442\u0432\u043e \u0431\u043e\u0435\u0432\u044b\u0445 \u043a\u0440\u0435\u0439\u0441\u0435\u0440\u043e\u0432 \u043f\u043e\u043f\u0430\u043b\u0438 \u0432 \u0440\u0443\u043a\u0438 \u0432\u0440\u0430\u0433\u043e\u0432, \u0432 \u0442\u043e \u0432\u0440\u0435\u043c\u044f \u043a\u0430\u043a \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u044b\u0435 \u043e\u0442\u0441\u0442\u0443\u043f\u0430\u043b\u0438, \u0447\u0442\u043e\u0431\u044b \u043f\u0435\u0440\u0435\u0433\u0440\u0443\u043f\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c\u0441\u044f. "));
	}

	/**
	 * Screen 1: when it closes, handleMenuAction shows the title page directly.
	 */
	private static void showIntroScreen() {
		showScreen(openDialog(1, "\u041a\u0440\u0435\u0439\u0441\u0435\u0440 UFSS \"\u041d\u041e\u0412\u0410\", \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u043e\u043c \u0432\u044b \u0441\u043b\u0443\u0436\u0438\u0442\u0435, \u0431\u044b\u043b \u0437\u0430\u0445\u0432\u0430\u0447\u0435\u043d \u0432\u0440\u0430\u0436\u0435\u0441\u043a\u0438\u043c\u0438 \u0441\u0438\u043b\u0430\u043c\u0438. \u0412\u0430\u0448 \u0435\u0434\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0432\u044b\u0445\u043e\u0434 - \u043d\u0430\u0439\u0442\u0438 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044e\u044e \u044d\u0432\u0430\u043a\u0443\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u043a\u0430\u043f\u0441\u0443\u043b\u0443 \u0438 \u043f\u0440\u0438\u0437\u0435\u043c\u043b\u0438\u0442\u044c\u0441\u044f \u0432 \u0441\u0442\u0430\u0440\u043e\u0439 \u043a\u043e\u043b\u043e\u043d\u0438\u0438."));
	}

	// The entry with id 0 is shown only when a saved game exists
	private static final void buildMainMenuItems() {
		int length = mainMenuIds.length;
		// This assumes exactly one entry has id 0.
		if (!isGameInProgress()) length--;
		String[] items = new String[length];
		int[] ids = new int[length];
		int k = 0;
		for (int i = 0; i < mainMenuLabels.length; i++) {
			if (mainMenuIds[i] != 0 || isGameInProgress()) {
				items[k] = mainMenuLabels[i];
				ids[k] = mainMenuIds[i];
				k++;
			}
		}
		setMenuItems(items, ids);
	}

	/**
	 * The panel and list are allocated before showScreen frees the old screen, so both must find
	 * free slots while the old one still holds its own.
	 */
	private static void showMainMenu(boolean fadeIn) {
		playMusic(68);
		// Screen 3 is both the panel's and the list's id, so a list selection and the back key
		// reach the same case of handleMenuAction.
		int s = allocPanel(3);
		if (fadeIn) startPanelFade();
		mainMenuList = allocList(3);
		buildMainMenuItems();
		attachSubScreen(s, mainMenuList);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	/**
	 * Rebuilt after each toggle so the labels show the new state; the ids stay 41, 42 and 43.
	 */
	private static final void refreshMenu() {
		setMenuItems(new String[] {
				inject("\u0417\u0432\u0443\u043a: %1",
						soundEnabled ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b."),
				inject("\u041c\u0443\u0437\u044b\u043a\u0430: %1",
						musicEnabled ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b."),
				inject("\u0412\u0438\u0431\u0440\u0430: %1",
						vibrationEnabled ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b.") },
				settingsMenuIds);
	}

	/**
	 * Screen 5: ids 41 to 43 toggle, and the back key's 10 saves and returns.
	 */
	private static void showSettingsMenu() {
		int s = allocPanel(5);
		settingsList = allocList(5);

		refreshMenu();

		attachSubScreen(s, settingsList);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	/**
	 * Screen 8; selected is the difficulty item id to highlight, 97 to 99.
	 */
	private static void showDifficultyChoice(int selected) {
		int s = allocPanel(8);
		int list = allocList(8);
		setTitle("\u0412\u044b\u0431\u043e\u0440 \u0441\u043b\u043e\u0436\u043d\u043e\u0441\u0442\u0438");
		setMenuItems(DIFFICULTY_LABELS, DIFFICULTY_IDS);
		// selectItemById searches the itemIds just set; the panel slot passed in does not pick the
		// list.
		selectItemById(s, selected);
		attachSubScreen(s, list);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

	/**
	 * Screen 4; ids are 100 + level index, which isMenuItemLocked and handleMenuAction decode
	 * again.
	 */
	private static void showLevelMenu() {
		int s = allocPanel(4);
		int list = allocList(4);
		setTitle("\u0412\u044b\u0431\u043e\u0440 \u0443\u0440\u043e\u0432\u043d\u044f");

		String[] items = new String[8];
		int[] ids = new int[8];
		int i = 8;
		while (--i >= 0) {
			// Labels are numbered from 1 while ids start at level 0.
			items[i] = (i + 1) + ". " + getLevelName(i);
			ids[i] = 100 + i;
		}
		setMenuItems(items, ids);

		attachSubScreen(s, list);
		addCommand(s, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
		showScreen(s);
	}

   /**
    * Screen 6; any selection returns to the main menu with Help selected.
    */
   private static void showHelp() {
      int screen = allocPanel(6);
      setPanelTitle("\u041f\u043e\u043c\u043e\u0449\u044c");
      String[] titles = new String[]{"\u0427\u0443\u0436\u043e\u0439 \u0421\u0435\u043a\u0442\u043e\u0440 1/2", "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 2/2"};
      String[] pages = new String[]{"Firrinox 9 \u0431\u044b\u043b \u043a\u043e\u0433\u0434\u0430-\u0442\u043e \u043e\u0434\u043d\u0438\u043c \u0438\u0437 \u0441\u0430\u043c\u044b\u0445 \u0443\u0441\u043f\u0435\u0448\u043d\u044b\u0445 \u0447\u0435\u043b\u043e\u0432\u0435\u0447\u0435\u0441\u043a\u0438\u0445 \u0437\u0430\u0441\u0442\u0430\u0432. \u0422\u0435\u043f\u0435\u0440\u044c, \u043d\u0430\u0432\u043e\u0434\u043d\u0435\u043d\u043d\u044b\u0439 \u0437\u0430\u0445\u0432\u0430\u0442\u0447\u0438\u043a\u0430\u043c\u0438, \u043e\u043d \u043d\u0430\u0445\u043e\u0434\u0438\u0442\u0441\u044f \u043d\u0430 \u0433\u0440\u0430\u043d\u0438 \u0440\u0430\u0437\u0440\u0443\u0448\u0435\u043d\u0438\u044f. \n\n\u0412 \u0441\u043e\u0441\u0435\u0434\u043d\u0435\u043c \u0441\u0435\u043a\u0442\u043e\u0440\u0435 \u0421\u0438\u043b\u044b \u0410\u043b\u044c\u044f\u043d\u0441\u0430 \u0433\u043e\u0442\u043e\u0432\u0438\u0442\u0441\u044f \u0432\u0441\u0442\u0440\u0435\u0447\u043d\u043e\u0435 \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u0435, \u0432\u0435\u0440\u043d\u0438\u0442\u0435\u0441\u044c \u043d\u0430\u0437\u0430\u0434 \u0438 \u0441\u043f\u0430\u0441\u0438\u0442\u0435 \u043a\u043e\u043b\u043e\u043d\u0438\u044e.", "2 (\u0432\u0432\u0435\u0440\u0445) - \u0438\u0434\u0442\u0438 \u0432\u043f\u0435\u0440\u0435\u0434;\n8 (\u0432\u043d\u0438\u0437) - \u0448\u0430\u0433 \u043d\u0430\u0437\u0430\u0434;\n4 (\u0432\u043b\u0435\u0432\u043e), 6 (\u0432\u043f\u0440\u0430\u0432\u043e) - \u043f\u043e\u0432\u043e\u0440\u043e\u0442;\n1, 3 - \u0431\u044b\u0441\u0442\u0440\u044b\u0439 \u043f\u043e\u0432\u043e\u0440\u043e\u0442;\n7, 9 - \u043e\u0431\u0441\u0442\u0440\u0435\u043b\u044f\u0442\u044c;\n5 (\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435) - \u043e\u0433\u043e\u043d\u044c, \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0434\u0432\u0435\u0440\u0435\u0439;\n0 - \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0434\u0432\u0435\u0440\u0435\u0439;\n* - \u043a\u0430\u0440\u0442\u0430;\n* - \u0432\u044b\u0431\u043e\u0440 \u043e\u0440\u0443\u0436\u0438\u044f;\n\u0441\u043e\u0444\u0442 \u043a\u043d\u043e\u043f\u043a\u0438 - \u0433\u043b\u0430\u0432\u043d\u043e\u0435 \u043c\u0435\u043d\u044e"};
      attachSubScreen(screen, openPages(titles, pages));
      addCommand(screen, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
      showScreen(screen);
   }

   /**
    * Screen 7; any selection returns to the main menu with Credits selected.
    */
   private static void showCredits() {
      int screen = allocPanel(7);
      setPanelTitle("\u0410\u0432\u0442\u043e\u0440\u044b");
      String[] titles = new String[]{"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 1/2", "\u041a\u043e\u043c\u0430\u043d\u0434\u0430 2/2"};
      String[] pages = new String[]{"\u041f\u0435\u0440\u0435\u0432\u043e\u0434 Vesper\nvesper.example\n\u041a\u041e\u0414\u042b:\n(\u0431\u0443\u043a\u0432\u0430=\u0446\u0438\u0444\u0440\u0430)\nJUDGEDREDD - \u043d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u043e\u0441\u0442\u044c\nGERONIMO - \u0432\u0441\u0435 \u043f\u0430\u0442\u0440\u043e\u043d\u044b \u0438 \u043e\u0440\u0443\u0436\u0438\u0435\nKEYMASTER - \u0432\u0441\u0435 \u043a\u043b\u044e\u0447\u0438\nWARPNOW - \u0441\u043b\u0435\u0434. \u0443\u0440\u043e\u0432\u0435\u043d\u044c\nTELEPORTER - \u0432\u0441\u0435 \u0443\u0440\u043e\u0432\u043d\u0438 \u043e\u0442\u043a\u0440\u044b\u0442\u044b\n\n\u0427\u0443\u0436\u043e\u0439 \u0421\u0435\u043a\u0442\u043e\u0440 1.0.3\n\n\u0418\u0437\u0434\u0430\u0442\u0435\u043b\u044c:\nNorthbay\nwww.northbay.example\n\n\u0420\u0430\u0437\u0440\u0430\u0431\u043e\u0442\u0430\u043d\u043e:\nQuillfern\nwww.quillfern.example\n\n\u0421\u0434\u0435\u043b\u0430\u043d\u043e \u043d\u0430 GEM Xenotime 3D \u0434\u0432\u0438\u0436\u043a\u0435.\n\n(C) Quillfern Sp. z o. o. 2005, 2006. \u0412\u0441\u0435 \u043f\u0440\u0430\u0432\u0430 \u0437\u0430\u0449\u0438\u0449\u0435\u043d\u044b.", "\u0414\u0438\u0437\u0430\u0439\u043d:\nAdam Torvel\n\n\u0414\u0438\u0437\u0430\u0439\u043d \u0443\u0440\u043e\u0432\u043d\u0435\u0439:\nAdam Torvel\nBruno Selk\n\n\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435:\nCyril Manth\nDario Fenn\n\n2D \u0413\u0440\u0430\u0444\u0438\u043a\u0430:\nEmil Rask\n\n3D \u0413\u0440\u0430\u0444\u0438\u043a\u0430:\nFelix Orne\n\n\u0417\u0432\u0443\u043a:\nGerd Holm\n\n\u0411\u043b\u0430\u0433\u043e\u0434\u0430\u0440\u043d\u043e\u0441\u0442\u0438:\nHugo Lind\nIvo Brandt\nJonas Veld\nKai Morrow\nLeon Quist"};
      attachSubScreen(screen, openPages(titles, pages));
      addCommand(screen, 1, "\u041d\u0430\u0437\u0430\u0434", 10);
      showScreen(screen);
   }

   /**
    * Screen 10 closes into openScreen(14, 203), which starts the level.
    */
   private static void showStoryText(String message) {
      showScreen(openDialog(10, message));
   }

   /**
    * Screen 11: item 11 goes on to the next level, any other id returns to the menu.
    */
   private static void showStats() {
      showScreen(openStats(11));
   }

   /**
    * The pages sub-screen does not use soft keys, so the panel's own commands handle both: key 0
    * sends 12 and exits, key 1 sends 10 and returns with Exit selected.
    */
   private static void showQuitConfirm() {
      int screen = allocPanel(13);
      attachSubScreen(screen, openPages(null, new String[]{"\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0438\u0433\u0440\u044b?"}));
      addCommand(screen, 0, "\u0414\u0430", 12);
      addCommand(screen, 1, "\u041d\u0435\u0442", 10);
      showScreen(screen);
   }

   /**
    * Screen 12 returns to the title page with a fade.
    */
   private static void showEnding() {
      showScreen(openDialog(12, "\u041e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0442\u0430\u043d\u0446\u0438\u044f \u0431\u044b\u043b\u0430 \u0432\u044b\u0431\u0438\u0442\u0430 \u0438\u0437 \u0432\u0440\u0430\u0436\u0435\u0441\u043a\u0438\u0445 \u0440\u0443\u043a.\n\u041e\u043d\u0430 \u0431\u0443\u0434\u0435\u0442 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0430 \u0438\u0441\u0445\u043e\u0434\u043d\u043e\u0439 \u0431\u0430\u0437\u043e\u0439 \u0434\u043b\u044f \u043d\u0430\u043f\u0430\u0434\u0435\u043d\u0438\u044f, \u0447\u0442\u043e\u0431\u044b \u0432\u0435\u0440\u043d\u0443\u0442\u044c Ferrinox 9 \u043e\u0431\u0440\u0430\u0442\u043d\u043e.\n\n\u0411\u043b\u0438\u0437\u043e\u043a \u0434\u0435\u043d\u044c, \u043a\u043e\u0433\u0434\u0430 \u043f\u043b\u0430\u043d\u0435\u0442\u0430 \u043e\u043a\u0430\u0436\u0435\u0442\u0441\u044f \u0441\u043d\u043e\u0432\u0430 \u043d\u0430\u0448\u0435\u0439.\n\n\u041f\u0440\u0438\u0432\u0435\u0442\u0441\u0442\u0432\u0443\u0439\u0442\u0435 \u0432\u0441\u0435\u0445 \u0433\u0435\u0440\u043e\u0435\u0432!"));
   }

   // Runs the action chosen on a screen: the screen id and the id of the chosen item.
   private static void handleMenuAction(int screenId, int itemId) {
      // Screen ids are those given to allocPanel, allocList, openDialog, openTimedPage and
      // openStats; screen 14 is only reached through openScreen transitions, whose item ids name
      // the next step.
      switch(screenId) {
      case 0:
         // Closing the first story dialog chains into the second one through a transition.
         openScreen(14, 208);
         break;
      case 1:
         showTitlePage(true);
         break;
      case 2:
         showMainMenu(false);
         break;
      case 3:
         // Item 10 opens the title page without the flag. Every id not listed, including 5,
         // falls to the quit prompt.
         switch(itemId) {
         case 0:
            resumeGame();
            break;
         case 1:
            // 98 preselects the middle difficulty for a new game.
            showDifficultyChoice(98);
            break;
         case 2:
            showSettingsMenu();
            break;
         case 10:
            showTitlePage(false);
            break;
         case 3:
            showHelp();
            break;
         case 4:
            showCredits();
            break;
         default:
            showQuitConfirm();
         }
         break;
      case 4:
         // Ids from 100 up carry a level index, so item 103 selects level 3. Lower ids reopen the
         // difficulty choice with 97 + difficulty marked.
         if(itemId >= 100) {
            // Picking a level resets weapons and starts the level's briefing through a transition.
            setSelectedLevel(itemId - 100);
         } else {
            // The back key returns to the difficulty choice with the current difficulty
            // highlighted.
            showDifficultyChoice(97 + difficulty);
         }
         break;
      case 5:
         if(itemId == 41) {
            // Each toggle rebuilds the labels so the list shows the new state at once.
            toggleSoundEnabled();
            refreshMenu();
         } else if(itemId == 42) {
            toggleMusic();
            refreshMenu();
         } else if(itemId == 43) {
            toggleVibration();
            refreshMenu();
            // Turning vibration on gives one short buzz as feedback; turning it off gives none,
            // since vibrateIfEnabled checks the new value.
            vibrateIfEnabled();
         } else {
            // Any other id, such as 10 from the back key, saves the three settings and returns
            // with Settings selected.
            saveSettings();
            showMainMenu(false);
            selectItemById(mainMenuList, 2);
         }
         break;
      case 6:
         showMainMenu(false);
         selectItemById(mainMenuList, 3);
         break;
      case 7:
         showMainMenu(false);
         selectItemById(mainMenuList, 4);
         break;
      case 8:
         // Ids 97 and up are difficulties; lower ids, such as 10 from the back key, return to the
         // main menu with New Game selected.
         if(itemId >= 97) {
            selectDifficulty(itemId - 97);
         } else {
            showMainMenu(false);
            selectItemById(mainMenuList, 1);
         }
         break;
      case 9:
      default:
         break;
      case 10:
         // The story dialog's close starts the level through a transition.
         openScreen(14, 203);
         break;
      case 11:
         // Only the soft key and select key send 11; the panel-less stats screen has no other id
         // to send.
         if(itemId == 11) {
            nextLevelOrFinish();
         } else {
            showMainMenu(false);
         }
         break;
      case 12:
         showTitlePage(true);
         break;
      case 13:
         if(itemId == 12) {
            exitGame();
         } else {
            showMainMenu(false);
            selectItemById(mainMenuList, 5);
         }
         break;
      case 14:
         switch(itemId) {
         case 200:
            showBriefingOrStart();
            return;
         case 201:
            // Render buffers, textures and fonts are freed before the results screen, while the
            // level geometry stays loaded.
            releaseGameResources();
            showResults();
            return;
         case 202:
            showTitlePage(true);
            return;
         case 203:
            startLevel();
            return;
         case 204:
            showPrologue();
            return;
         case 205:
            releaseGameResources();
            // The main menu comes back with its fade because the view just left a level.
            showMainMenu(true);
            return;
         case 206:
            resumeLevel();
            // resumeLevel reloads only what releaseGameResources freed.
            return;
         case 207:
            releaseGameResources();
            restartLevel();
            return;
         case 208:
            showIntroScreen();
            return;
         default:
            // Item 209 from nextLevelOrFinish, and any other id, ends the game.
            finishGame();
         }
      }

   }

   /**
    * Only level items (id 100 and up) can be locked, and only when isLevelUnlocked rejects their
    * level index.
    */
   private static boolean isMenuItemLocked(int itemId) {
      // Non-level items are never locked, so selectCurrent always dispatches them.
      if(itemId >= 100) {
         if(!isLevelUnlocked(itemId - 100)) {
            return true;
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Returns a frame of sprite slot 3, 0 to 12; 12 is the locked-level icon.
    */
   private static int getMenuItemIcon(int itemId) {
      // Items 0 and 1 swap icons (0 gives 1, 1 gives 0). The toggles 41, 42 and 43 give an on/off
      // pair each: 6/7, 8/9 and 10/11.
      switch(itemId) {
      case 0:
         return 1;
      case 1:
         return 0;
      case 2:
         return 2;
      case 3:
         return 3;
      case 4:
         return 4;
      case 5:
         return 5;
      default:
         if(itemId == 41) {
            if(soundEnabled) {
               return 6;
            } else {
               return 7;
            }
         } else if(itemId == 42) {
            if(musicEnabled) {
               return 8;
            } else {
               return 9;
            }
         } else if(itemId == 43) {
            if(vibrationEnabled) {
               return 10;
            } else {
               return 11;
            }
         } else if(itemId >= 100) {
            if(isLevelUnlocked(itemId - 100)) {
               return 0;
            } else {
               return 12;
            }
         } else {
            // Ids 97 to 99 (difficulty items) are icon 0. Any other unlisted id below 97 is icon
            // 3.
            return itemId >= 97?0:3;
         }
      }
   }

   private static void clearCurrentScreen() {
      // -1 means no screen, so showScreen frees nothing on its first call.
      activeSlot = -1;
   }

   /**
    * Freeing a panel also frees its sub-screen; passing -1 leaves no screen at all.
    */
   private static void showScreen(int slot) {
      if(activeSlot != -1) {
         freeSlot(activeSlot);
      }

      activeSlot = slot;
   }

   private static void drawCurrentScreen(Graphics graphics) {
      // The active slot is drawn first so the fade lies on top of it.
      if(activeSlot != -1) {
         drawSlotScreen(activeSlot, graphics);
      }

      if(transitionFrames > 0) {
         // The step counts up as transitionFrames falls: 1 on the first frame (tick 12) and 12 on the
         // last (tick 1).
         drawFadeOverlay(graphics, transitionStyle, 13 - transitionFrames, 12);
      }

   }

   private static void dispatchSoftKey(int softKey) {
      // Keys are dropped while a transition runs, so a screen cannot act twice before the next one
      // replaces it.
      if(transitionFrames <= 0 && activeSlot != -1) {
         sendSoftKeyToSlot(activeSlot, softKey);
      }

   }

   private static void dispatchKey(int key) {
      // Same rule as dispatchSoftKey for ordinary keys.
      if(transitionFrames <= 0 && activeSlot != -1) {
         sendKeyToSlot(activeSlot, key);
      }

   }

   // Counts down a running transition and fires its action when it ends.
   private static void updateScreen() {
      // While transitionFrames is above 0 the active slot is frozen: no tick, no keys.
      if(transitionFrames > 0) {
         --transitionFrames;
         if(transitionFrames == 0) {
            // The action usually builds the next screen, which showScreen swaps in, freeing the
            // old one.
            dispatchAction(pendingScreen, pendingItem);
         }
      } else if(activeSlot != -1) {
         tickSlot(activeSlot);
      }

   }

   private static void dispatchAction(int screenId, int itemId) {
      handleMenuAction(screenId, itemId);
   }

   /**
    * 12 frames of fade; the action runs when the count reaches 0.
    */
   private static void startTransition(int screenId, int itemId, int style) {
      transitionStyle = style;
      pendingScreen = screenId;
      pendingItem = itemId;
      transitionFrames = 12;
   }

   /**
    * Public so code outside these menus can request the same step-by-step transitions.
    */
   public static final void openScreen(int screenId, int itemId) {
      // The style comes from randomInt(0, 1). It is stored in transitionStyle and passed on to
      // drawFadeOverlay.
      startTransition(screenId, itemId, randomInt(0, 1));
   }

   /**
    * Labels sit 5 pixels in from the side they are anchored to; text is then drawn bottom-left,
    * since x has already been moved for right-aligned labels.
    */
   private static final void drawLabel(Graphics graphics, String text, int x, int y, int anchor) {
      int font = ensureFont(58);
      int width = getStringWidth(font, text);
      if((anchor & 8) != 0) {
         x -= 5 + width;
      } else {
         x += 5;
      }

      if((anchor & 32) != 0) {
         y -= 1;
      }

      // Soft key labels are light grey.
      graphics.setColor(11184810);
      drawText(font, graphics, text, x, y, 36);
   }

   /**
    * Anchor 8 puts the label at the bottom-right corner, 4 at the bottom-left; any other anchor
    * draws nothing.
    */
   private static void drawButton(Graphics graphics, int index, String text, int anchor) {
      if(anchor == 8) {
         drawLabel(graphics, text, 176, 220, 40);
      } else if(anchor == 4) {
         drawLabel(graphics, text, 0, 220, 36);
      }

   }

   /**
    * The border lies outside the rectangle: four rings from the inside out in black, mid grey,
    * dark grey and light grey, then the four corner frames of sprite slot 1 overlap it 6 pixels
    * out. The bottom corners use the frame width for their vertical offset as well.
    */
   private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(3355443);
      graphics.fillRect(x, y, width, height);
      int[] borderColors = new int[]{0, 6710886, 3355443, 11184810};

      for(int line = 0; line < borderColors.length; ++line) {
         graphics.setColor(borderColors[line]);
         graphics.drawLine(x, y - line - 1, x + width - 1, y - line - 1);
         graphics.drawLine(x, y + height + line, x + width - 1, y + height + line);
         graphics.drawLine(x - line - 1, y, x - line - 1, y + height - 1);
         graphics.drawLine(x + width + line, y, x + width + line, y + height - 1);
      }

      int sprite = ensureSpriteSlot(7);
      int spriteWidth = getFrameWidth(sprite);
      drawSpriteFrame(sprite, graphics, 0, x - 6, y - 6);
      drawSpriteFrame(sprite, graphics, 1, x + width - spriteWidth + 6, y - 6);
      drawSpriteFrame(sprite, graphics, 2, x - 6, y + height - spriteWidth + 6);
      drawSpriteFrame(sprite, graphics, 3, x + width - spriteWidth + 6, y + height - spriteWidth + 6);
   }

   /**
    * A frame 164 wide at x 6 and as tall as one line of font slot 0, with white centred text.
    */
   private static void drawTitleBar(Graphics graphics, String text, int y) {
      int font = ensureFont(58);
      drawFrame(graphics, 6, y, 164, getFontHeight(font));
      graphics.setColor(16777215);
      drawText(font, graphics, text, 88, y, 17);
   }

   /**
    * Image 1 centred at the top of the screen.
    */
   private static void drawLogo(Graphics graphics) {
      drawImage(ensureImageLoaded(1), graphics, 88, 0, 17);
   }

   /**
    * Draws a bar: backColor over the whole width, fillColor over the first fillWidth pixels, light
    * edges two pixels thick above and to the left, and a one-pixel shadow below and to the right.
    */
   private static void drawBevelBox(Graphics graphics, int x, int y, int width, int height, int fillWidth, int lightColor, int shadowColor, int fillColor, int backColor) {
      graphics.setColor(backColor);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, fillWidth, height);
      --height;
      --width;
      graphics.setColor(lightColor);
      graphics.drawLine(x, y - 2, x + width, y - 2);
      graphics.drawLine(x, y - 1, x + width + 1, y - 1);
      graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
      graphics.drawLine(x - 1, y - 1, x - 1, y + height);
      graphics.drawLine(x - 2, y, x - 2, y + height - 1);
      graphics.drawLine(x + width + 2, y, x + width + 2, y + height);
      graphics.setColor(shadowColor);
      graphics.drawLine(x, y + height, x + width, y + height);
      graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
   }

   // Takes a free slot for a screen of the given type; returns -1 when none is free.
   private static int allocateSlot(int type) {
      // Slots are searched from 7 down. Callers index arrays with the result at once, so a free
      // slot must exist.
      int slot = 8;

      while(--slot >= 0) {
         if(slotStates[slot] == 0) {
            slotStates[slot] = type;
            slotScreens[slot] = -1;
            break;
         }
      }

      return slot;
   }

   /**
    * A panel frees its child before its own type is cleared, so nothing stays allocated under a
    * free slot.
    */
   private static void freeSlot(int slot) {
      if(slotStates[slot] == 3) {
         releasePanel(slot);
      }

      slotStates[slot] = 0;
   }

   /**
    * Slot types: 1 game, 2 list, 3 panel, 4 pages, 5 timed page, 6 dialog, 7 results.
    */
   private static void drawSlotScreen(int slot, Graphics graphics) {
      switch(slotStates[slot]) {
      case 1:
         drawGameScreen(graphics);
         break;
      case 2:
         drawList(slot, graphics);
         break;
      case 3:
         drawPanel(slot, graphics);
         break;
      case 4:
         drawPages(graphics);
         break;
      case 5:
         drawTimedPage(graphics);
         break;
      case 6:
         drawDialog(graphics);
         break;
      case 7:
         drawStats(graphics);
      }

   }

   /**
    * The results screen treats any key as "skip or leave".
    */
   private static void sendKeyToSlot(int slot, int key) {
      switch(slotStates[slot]) {
      case 1:
         handleGameKey(key);
         break;
      case 2:
         handleListKey(slot, key);
         break;
      case 3:
         handlePanelKey(slot, key);
         break;
      case 4:
         handlePagesKey(slot, key);
         break;
      case 5:
         handleTimedKey(slot, key);
         break;
      case 6:
         handleDialogKey(slot, key);
         break;
      case 7:
         advanceStats(slot);
      }

   }

   /**
    * Returns true when the screen used the key; panels fall back to their own commands on false.
    * Pages never use soft keys.
    */
   private static boolean sendSoftKeyToSlot(int slot, int softKey) {
      switch(slotStates[slot]) {
      case 1:
         return handleGameSoftKey();
      case 2:
         return selectCurrent(slot, softKey);
      case 3:
         return handlePanelSoftKey(slot, softKey);
      case 4:
      default:
         break;
      case 5:
         return dismissTimedPage(slot);
      case 6:
         return closeDialog(slot);
      case 7:
         return finishStats(slot);
      }

      return false;
   }

   /**
    * Called once per update for the active slot only; panels pass the tick on to their child.
    */
   private static void tickSlot(int slot) {
      switch(slotStates[slot]) {
      case 1:
         tickGameScreen();
         break;
      case 2:
         scrollStep();
         break;
      case 3:
         tickPanel(slot);
         break;
      case 4:
         tickPages();
         break;
      case 5:
         tickTimedPage();
         break;
      case 6:
         tickDialog(slot);
         break;
      case 7:
         updateStats();
      }

   }

   private static void dispatchSlotEvent(int slot, int itemId) {
      // The slot's screen id is what handleMenuAction switches on.
      dispatchAction(slotScreens[slot], itemId);
   }

   private static int allocGameScreen() {
      // The game screen keeps no slot state of its own.
      return allocateSlot(1);
   }

   private static void drawGameScreen(Graphics graphics) {
      drawGameView(graphics);
   }

   private static void tickGameScreen() {
      // While paused, movers, units and the level clock all stand still.
      if(!paused) {
         stepMovers();
         updateActors();
         tickLevelTime();
      }
   }

   /**
    * While paused, the first key only unpauses and does nothing else.
    */
   private static void handleGameKey(int key) {
      if(paused) {
         paused = false;
         return;
      }

      // Key bit 0x200 toggles the automap view instead of reaching player. Every other key goes to
      // player, which must be set.
      if((GameCanvas.getKeyMask(key) & 0x200) != 0) {
         toggleAutomap();
         return;
      }

      player.onKey(key);
   }

   /**
    * Always reports the key as used. Unless paused, it requests screen 14 item 205, which releases
    * resources and shows the menu.
    */
   private static boolean handleGameSoftKey() {
      // While paused, the soft key only unpauses.
      if(paused) {
         paused = false;
         return true;
      }

      openScreen(14, 205);
      return true;
   }

   /**
    * Resets the shared list fields, because all list screens share them.
    */
   private static int allocList(int screenId) {
      titleText = null;
      itemLabels = null;
      itemIds = null;
      cursorIndex = 0;
      selectorPosition = 0;
      selectorTick = 0;
      int slot = allocateSlot(2);
      // The list reports selections under this screen id.
      slotScreens[slot] = screenId;
      return slot;
   }

   private static void setTitle(String title) {
      titleText = title;
   }

   private static void setMenuItems(String[] labels, int[] ids) {
      // The arrays are kept by reference, not copied.
      itemLabels = labels;
      itemIds = ids;
   }

   /**
    * Also moves selectorPosition to the item at once, with no scroll animation.
    */
   private static void selectOptionValue(int index) {
      // setMenuItems must run first. The index is clamped to 0..length-1, so 9 with 4 options
      // becomes 3.
      cursorIndex = clampValue(index, 0, itemIds.length - 1);
      selectorPosition = cursorIndex << 16;
   }

    /**
     * The slot argument does not matter; the search runs over the shared itemIds.
     */
    private static void selectItemById(int slot, int itemId) {
        // Searches from the end, so the last entry equal to itemId is the one selected.
        for (int i = itemIds.length; --i >= 0;) {
            if (itemIds[i] == itemId) {
                selectOptionValue(i);
                return;
            }
        }
    }

    private static final void drawListItem(Graphics graphics, int index, int position) {

        // Items lie on an arc: t is (position - selectorPosition + 1.0) / 2, mapped to -30 to +30
        // degrees. The item one before the selector sits at -30 degrees, the selected one at 0 and
        // the next at +30.
        int angle = interpolate(-1966080, 1966080, (position - selectorPosition + 65536) / 2);
        // The arc has radius 118 around (88, 270): 0 degrees gives (88, 152), the selector's spot,
        // and 30 degrees gives about (147, 168).
        int pointerX = 88 + ((118 * sin(angle)) >> 16);
        int pointerY = 270 - ((118 * cos(angle)) >> 16);
        int i = ensureSpriteSlot(9);
        // The item's icon frame is centred on the arc point; the index wraps so the arc continues
        // past either end of the list.
        drawSpriteFrame(i, graphics, getMenuItemIcon(itemIds[wrapValue(index, 0, itemIds.length)]), pointerX - getFrameWidth(i) / 2, pointerY - getFrameHeight(i) / 2);
    }

    /**
     * Draws the title, the animated selector, four icons on the arc, the centred label, and the
     * left soft key label once no transition runs.
     */
    private static void drawList(int slot, Graphics g) {
        if (titleText != null) {
            drawTitleBar(g, titleText, 73);
        }

        // print selector's top-middle sprite
        int centerIndex = wrapValue(selectorPosition >> 16, 0, itemIds.length);

        // The selector sits at (88, 152), the arc point at 0 degrees.
        int spr = ensureSpriteSlot(8);
        drawSpriteFrame(spr, g, selectorFrames[selectorTick % 8], 88 - getFrameWidth(spr) / 2, 152 - getFrameHeight(spr) / 2);

        // One icon before the centre item and two after, each at a whole position, so they slide
        // along the arc as selectorPosition moves between items.
        drawListItem(g, centerIndex - 1, fixedFloor(selectorPosition - 65536));
        drawListItem(g, centerIndex, fixedFloor(selectorPosition));
        drawListItem(g, centerIndex + 1, fixedFloor(selectorPosition + 65536));
        drawListItem(g, centerIndex + 2, fixedFloor(selectorPosition + 131072));

        int font = ensureFont(58);
        //select color of text. 
        g.setColor(scrollDirection() == 0 ? isMenuItemLocked(itemIds[centerIndex]) ? 16711680 : 16777215 : 11184793);
        // The label is drawn for the item under the selector, not cursorIndex, so it changes as
        // the selector passes items.
        drawText(font, g, itemLabels[centerIndex], 88, 110, 17);

        if (transitionFrames == 0) {
            drawButton(g, 12, "Выбрать", 4);
        }

    }

    /**
     * Mask 16 selects only after the selector has settled. Masks 4 and 8 move cursorIndex without
     * bounds; readers wrap it, so moving past the last item keeps scrolling forward instead of
     * rewinding.
     */
    private static void handleListKey(int slot, int keyCode) {
        int btn;

        // A select press while scrolling is dropped.
        if ((btn = GameCanvas.getKeyMask(keyCode)) == 16) {
		if (scrollDirection() == 0) {
                	selectCurrent(slot, 0);
			return;
            	}
        } else {
            if (btn == 4) {
                cursorIndex--;
            } else {
                if (btn == 8) {
                    cursorIndex++;
                }
            }
        }


    }

    /**
     * Only soft key 0 selects. A locked item queues sound 70 and reports the key unused, so a
     * panel then tries its own command for that key.
     */
    private static boolean selectCurrent(int slot, int softKey) {
        if (softKey == 0) {
            int itemId;

            // cursorIndex may be out of range, so it is wrapped to find the item.
            if (!isMenuItemLocked(itemId = itemIds[wrapValue(cursorIndex, 0, itemIds.length)])) {
                queueSound(74);

                dispatchSlotEvent(slot, itemId);
                return true;
            }
            queueSound(70);
        }
        return false;

    }

    /**
     * 1 when the selector still has to move forward, -1 backward, 0 when it sits exactly on
     * cursorIndex.
     */
    private static int scrollDirection() {
        int p = selectorPosition - (cursorIndex << 16);

        if (p < 0) {
            return 1;
        }
        if (p > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Eases selectorPosition, the 16.16 selector position, toward cursorIndex << 16 by 10878 per tick, about
     * six ticks per item. Once the step lands within one step of the target it snaps exactly, so
     * scrollDirection reaches 0 and selection is allowed again.
     */
    private static void scrollStep() {
        // The tick counts even when the selector is still, so the selector sprite keeps animating.
        selectorTick++;
        if (scrollDirection() == 0) {
            return;
        }

        boolean inRange = false;
        if (scrollDirection() == 1) {
            selectorPosition += 10878;

            inRange = isBetween(selectorPosition, cursorIndex << 16, (cursorIndex << 16) + 10878);
        } else {
            if (scrollDirection() == -1) {

                selectorPosition -= 10878;

                inRange = isBetween(selectorPosition, (cursorIndex << 16) - 10878, cursorIndex << 16);
            }
        }

        if (inRange) {
            selectorPosition = cursorIndex << 16;
        }
    }

    /**
     * Panels share panelTitle and slotDelay, so only one panel can be live at a time.
     */
    private static int allocPanel(int screenId) {
        int s = allocateSlot(3);
        // Both soft keys start unlabelled and unbound.
        slotLabels[s][0] = slotLabels[s][1] = null;
        slotKeyIds[s][0] = slotKeyIds[s][1] = -1;
        slotChildren[s] = -1;
        panelTitle = null;
        // 12 means the fade is already complete. startPanelFade sets it to 0 to replay the fade over
        // 12 ticks.
        slotDelay = 12;
        // The id soft key commands are dispatched under.
        slotScreens[s] = screenId;
        return s;
    }

    private static void startPanelFade() {
        // Reopens the 12-tick fade that allocPanel marked as done.
        slotDelay = 0;
    }

    private static void setPanelTitle(String value) {
        panelTitle = value;
    }

    /**
     * Called from freeSlot for type 3 only.
     */
    private static void releasePanel(int slot) {
        if (slotChildren[slot] != -1) {
            freeSlot(slotChildren[slot]);
            slotChildren[slot] = -1;
        }
    }

    private static void drawPanel(int slot, Graphics g) {

        // Background image 2 at the top-left, then the logo and title.
        drawImage(ensureImageLoaded(2), g, 0, 0, 20);

        drawLogo(g);

        if (panelTitle != null) {
            drawTitleBar(g, panelTitle, 6);
        }

        // A slotChildren entry of -1 means no sub-screen is attached to that slot.
        if (slotChildren[slot] != -1) {
            drawSlotScreen(slotChildren[slot], g);
        }

        // While fading, the labels stay hidden.
        if (slotDelay < 12) {
            drawFadeOverlay(g, 0, 12 - slotDelay, 12);
            return;
        }

        if (transitionFrames == 0){
            if (slotLabels[slot][0] != null) {
                drawButton(g, slotKeyIds[slot][0], slotLabels[slot][0], 4);
            }

            if (slotLabels[slot][1] != null) {
                drawButton(g, slotKeyIds[slot][1], slotLabels[slot][1], 8);
            }
        }
    }

    private static void handlePanelKey(int slot, int keyCode) {
        // Keys wait until the fade ends, then go to the child.
        if (slotDelay >= 12) {
            if (slotChildren[slot] != -1) {
                sendKeyToSlot(slotChildren[slot], keyCode);
            }
        }
    }

    private static void tickPanel(int slot) {
        // The child ticks even during the fade, so a list's selector keeps animating.
        if (slotChildren[slot] != -1) {
            tickSlot(slotChildren[slot]);
        }

        // slotDelay keeps counting past 12; only the threshold matters.
        slotDelay++;
    }

    private static boolean handlePanelSoftKey(int slot, int softKey) {
        // During the fade every key is consumed. After it the sub-screen gets the key first, then
        // the soft key bound to index softKey is dispatched.
        if (slotDelay < 12) {
            return true;
        }

        // The child gets the key first; only if it reports the key unused does the panel's own
        // command run.
        if (slotChildren[slot] != -1) {
            if (sendSoftKeyToSlot(slotChildren[slot], softKey)) {
                return true;
            }
        }

        if (slotKeyIds[slot][softKey] != -1) {
            dispatchSlotEvent(slot, slotKeyIds[slot][softKey]);
        }
        return true;
    }

    
    /**
     * softKey 0 is drawn bottom-left, 1 bottom-right.
     */
    private static void addCommand(int slot, int softKey, String label, int itemId) {
        slotLabels[slot][softKey] = label;
        slotKeyIds[slot][softKey] = itemId;
    }

    /**
     * Any child already attached is freed first, so reattaching never leaks a slot.
     */
    private static void attachSubScreen(int panel, int child) {
        if (slotChildren[panel] != -1) {

            freeSlot(slotChildren[panel]);
                
            slotChildren[panel] = -1;
        }
        slotChildren[panel] = child;
    }

    /**
     * Titles may be null only with a single page, since a header is drawn, and page keys act, only
     * when there are several pages.
     */
    private static int openPages(String[] data, String[] data2) {
        int menu = allocateSlot(4);

        pageTitles = data;
        pageTexts = data2;

        // The text brightens over the next 12 ticks.
        fadeStep = 0;

        showPage(0);

        return menu;
    }

    /**
     * Each page change restarts scrolling at the top.
     */
    private static void showPage(int page) {
        pageIndex = page;
        pageScroll = 0;
        pageScrollTarget = 0;
        // The text area loses one font height, room for the header drawn for multi-page sets.
        int m = getFontHeight(textFont);
        setupText(pageTexts[page], 156, 154 - m);

        // Lays out once at full width to learn whether it overflows, then again 6 pixels narrower
        // if it does.
        pageScrollable = (visibleLines() < lineCount());

        // leave room for the scroll bar
        if (pageScrollable) {
            setupText(pageTexts[page], 156 - 6, 154 - m);
        }
    }

    private static void drawPages(Graphics g) {

        // The frame is centred in the band from y 35 to 197: with no header and textHeight 100 its
        // top is 35 + (162 - 100 - 8) / 2 = 62.
        int menuOffsetTop = (35 + (162 - (pageTexts.length > 1 ? getFontHeight(textFont) : 0) - textHeight - 8) / 2);
        int headerHeight = pageTexts.length > 1 ? getFontHeight(textFont) : 0;
        drawFrame(g, 6, menuOffsetTop, textWidth + 8 + (pageScrollable ? 6 : 0), textHeight + 8 + headerHeight);
        menuOffsetTop += 4;

        if (pageTexts.length > 1) {
            // The header fades from dim green to white over the first 12 ticks of fadeStep.
            g.setColor(blendColor(3359778, 16777215, clampValue(fadeStep * 65536 / 12, 0, 65536)));
            drawText(textFont, g, new StringBuffer().append("< ").append(pageTitles[pageIndex]).append(" >").toString(), 10, menuOffsetTop, 20);
            menuOffsetTop += headerHeight;
        }

        g.setColor(blendColor(3359778, 11184793, clampValue(fadeStep * 65536 / 12, 0, 65536)));
        // The text is drawn at pageScroll, the eased position, while the thumb below uses the
        // target.
        setScrollOffset(pageScroll);
        drawTextBlock(g, 10, menuOffsetTop);

        if (pageScrollable) {
            // The thumb spans a share of the track equal to the visible share of the text. With 10
            // lines, 5 visible, textHeight 50 and pageScrollTarget 2 << 16 it runs from 10 to 35.
            int thumbTop = pageScrollTarget * textHeight / lineCountFixed();
            int thumbBottom = (pageScrollTarget + visibleLinesFixed()) * textHeight / lineCountFixed();

            g.setColor(11184793);
            g.fillRoundRect(10 + textWidth + 2, menuOffsetTop, 4, textHeight, 4, 4);

            g.setColor(16777215);
            g.fillRoundRect(10 + textWidth + 2, menuOffsetTop + thumbTop, 4, thumbBottom - thumbTop, 4, 4);
        }
    }

    /**
     * fadeStep keeps counting; the blend clamps at 12.
     */
    private static void tickPages() {
        fadeStep++;
        if (pageScroll < pageScrollTarget) {
            // pageScroll is the shown offset and follows pageScrollTarget a quarter line (16384)
            // per tick, so a key press scrolls smoothly.
            pageScroll = minValue(pageScroll + 16384, pageScrollTarget);
        } else {
            if (pageScroll > pageScrollTarget) {
                pageScroll = maxOf(pageScroll - 16384, pageScrollTarget);
            }
        }

    }

    /**
     * Masks 1 and 2 scroll one line, clamped to 0 through the number of lines minus the visible
     * lines. Masks 4 and 8 turn pages with wrap-around when there are titles for more than one
     * page.
     */
    private static void handlePagesKey(int slot, int keyCode) {
        int btn = GameCanvas.getKeyMask(keyCode);
        
        if (pageScrollable) {
            // In 16.16 lines; partly visible last lines count by their fraction.
            int maxScroll = lineCountFixed() - visibleLinesFixed();

            if (btn == 1) {
                pageScrollTarget -= 65536;
                pageScrollTarget = clampValue(pageScrollTarget, 0, maxScroll);
            }
            else if (btn == 2) {
                pageScrollTarget += 65536;
                pageScrollTarget = clampValue(pageScrollTarget, 0, maxScroll);
            }
        }
        
        if (pageTitles != null) {
            if (pageTitles.length > 1) {
                if (btn == 4) {
                    showPage(wrapValue(pageIndex - 1, 0, pageTexts.length));
                }
                else if (btn == 8) {
                    showPage(wrapValue(pageIndex + 1, 0, pageTexts.length));
                }
            }
        }
    }

    //Open dialog window
    private static int openDialog(int screenId, String str) {

        // Dialogs use the shared text fields, so a dialog and a page set cannot be live together.
        int dial = allocateSlot(6);

        int nw = 156;
        int nh = 107;

        setupText(str, nw, nh);

        // Starting one window of lines above the first, the text rises in from the bottom: with
        // 107 pixels and a 12-pixel font that is 8 lines, -524288.
        dialogOffset = -((visibleLines()) << 16);

        dialogTimer = 0;

        slotScreens[dial] = screenId;

        return dial;
    }

    /**
     * Black full screen, logo, scrolling text, then the fade or the soft key label.
     */
    private static void drawDialog(Graphics g) {

        fillRectColor(g, 0, 0, 176, 220, 0);

        drawLogo(g);

        setScrollOffset(dialogOffset);
        // Text area starts at y 90, below the logo.
        drawTextScrolled(g, 10, 90);

        if (dialogTimer < 12) {
            drawFadeOverlay(g, 0, 12 - dialogTimer, 12);
            return;
        }

        if (transitionFrames == 0) {
            drawButton(g, 11, "Далее", 4);
        }
    }

    /**
     * Mask 16 closes the dialog early.
     */
    private static void handleDialogKey(int x, int keyCode) {
        if ((GameCanvas.getKeyMask(keyCode) & 16) != 0) {
            closeDialog(x);
        }
    }

    /**
     * The text only starts moving once the 12-tick fade is over.
     */
    private static void tickDialog(int x) {
        dialogTimer++;
        if (dialogTimer >= 12) {
            // 5461 is about 1/12 of a line, so the text rises one line every 12 ticks and the
            // dialog closes by itself once every line has passed the top.
            dialogOffset += 5461;
            if (dialogOffset >= lineCount() << 16) {
                closeDialog(x);
            }
        }
    }

    /**
     * Item 11 goes to the dialog's screen id in handleMenuAction.
     */
    private static boolean closeDialog(int x) {
        dispatchSlotEvent(x, 11);
        return true;
    }

    /**
     * With fadeIn false the ticks start at 12, already past the fade and ready.
     */
    private static int openTimedPage(int screenId, boolean fadeIn) {
        int page = allocateSlot(5);
        slotScreens[page] = screenId;
        timedPageTicks = fadeIn ? 0 : 12;
        return page;
    }

    /**
     * Background, fade, logo, then the blinking label.
     */
    private static void drawTimedPage(Graphics g) {

        drawImage(ensureImageLoaded(2), g, 0, 0, 20);

        if (timedPageTicks < 12) {
            drawFadeOverlay(g, 0, 12 - timedPageTicks, 12);
        }

        drawLogo(g);
        // Makes sure font slot 0 is present for the label.
        ensureFont(58);
        // Once ready the label blinks, shown for 4 ticks and hidden for 4.
        if (isTimedPageReady() && (timedPageTicks / 4 % 2 != 0)) {
            drawButton(g, 11, "Далее", 4);
        }
    }

    private static void handleTimedKey(int x, int keyCode) {
        // The select key works only once the page is ready.
        if ((isTimedPageReady()) && ((GameCanvas.getKeyMask(keyCode) & 16) != 0)) {
            dispatchSlotEvent(x, 11);
        }
    }

    private static void tickTimedPage() {
        timedPageTicks++;
    }

    /**
     * A soft key leaves even during the fade, unlike the select key.
     */
    private static boolean dismissTimedPage(int x) {
        dispatchSlotEvent(x, 11);
        return true;
    }

    private static boolean isTimedPageReady() {
        return timedPageTicks >= 12;
    }

    
    /**
     * Everything shown starts at 0 and counts up from the first stage after the fade.
     */
    private static int openStats(int screenId) {
        int slot = allocateSlot(7);
        slotScreens[slot] = screenId;
        statsState = 0;
        statsTimer = 0;
        shownTime = 0;
        shownSecrets = 0;
        shownItems = 0;
        shownKills = 0;
        return slot;
    }

    /**
     * Rows appear as statsState passes each stage; bars are 146 pixels at 100%.
     */
    private static void drawStats(Graphics g) {
        fillRectColor(g, 0, 0, 176, 220, 0);
        drawTitleBar(g, "\u0410\u043d\u0430\u043b\u0438\u0437...", 6);

        int font = ensureFont(58);
        // With 30 of 40 enemies the bar is 30 * 146 / 40 = 109 pixels and the text reads 75%; a
        // level with no enemies shows 0.
        int killBar = (totalEnemies > 0 ? shownKills * 146 / totalEnemies : 0);
        int killPercent = (totalEnemies > 0 ? shownKills * 100 / totalEnemies : 0);
        int itemBar = (totalItems > 0 ? shownItems * 146 / totalItems : 0);
        int itemPercent = (totalItems > 0 ? shownItems * 100 / totalItems : 0);
        int secretBar = (totalSecrets > 0 ? shownSecrets * 146 / totalSecrets : 0);
        int secretPercent = (totalSecrets > 0 ? shownSecrets * 100 / totalSecrets : 0);
        int rowY = 40;
        int lineHeight = getFontHeight(font);
        drawFrame(g, 6, 35, 164, 162);
        // Rows appear one by one as statsState passes each state, each 19 pixels below the last.
        if (statsState >= 1) {
            drawBevelBox(g, 15, rowY + 0, 146, lineHeight, killBar, 5657671, 11054486, 16711680, 0);
            rowY += 0;
            g.setColor(14078658);
            drawText(font, g, "\u0423\u0431\u0438\u0442\u043e", 15, rowY, 20);
        }
        if (statsState >= 2) {
            g.setColor(14078658);
            drawText(font, g, new StringBuffer().append(Integer.toString(killPercent)).append("%").toString(), 161, rowY, 24);
            rowY += 19;
        }
        if (statsState >= 3) {
            drawBevelBox(g, 15, rowY + 0, 146, lineHeight, itemBar, 5657671, 11054486, 16711680, 0);
            rowY += 0;
            g.setColor(14078658);
            drawText(font, g, "\u041f\u0443\u043d\u043a\u0442\u044b", 15, rowY, 20);
        }
        if (statsState >= 4) {
            g.setColor(14078658);
            drawText(font, g, new StringBuffer().append(Integer.toString(itemPercent)).append("%").toString(), 161, rowY, 24);
            rowY += 19;
        }
        if (statsState >= 5) {
            drawBevelBox(g, 15, rowY + 0, 146, lineHeight, secretBar, 5657671, 11054486, 16711680, 0);
            rowY += 0;
            g.setColor(14078658);
            drawText(font, g, "\u0421\u0435\u043A\u0440\u0435\u0442\u044b", 15, rowY, 20);
        }
        if (statsState >= 6) {
            g.setColor(14078658);
            drawText(font, g, new StringBuffer().append(Integer.toString(secretPercent)).append("%").toString(), 161, rowY, 24);
            rowY += 19;
        }
        if (statsState >= 7) {
            g.setColor(14078658);
            drawText(font, g, "\u0412\u0440\u0435\u043C\u044F", 15, rowY, 20);
            drawText(font, g, formatTime(shownTime), 161, rowY, 24);
        }
        // While statsState is 0 the screen fades in and the soft key stays hidden.
        if (statsState == 0) {
            drawFadeOverlay(g, 0, 12 - statsTimer, 12);
            return;
        }
        if (transitionFrames == 0) {
            drawButton(g, 11, "\u0414\u0430\u043B\u0435\u0435", 4);
        }
    }

    /**
     * The first key shows the final values at once; a second key leaves.
     */
    private static void advanceStats(int slot) {
        // first press shows the final values, the second one leaves the screen
        if (statsState != 11) {
            shownKills = killCount;
            shownItems = itemCount;
            shownSecrets = secretCount;
            shownTime = levelTime;
            statsState = 11;
        } else {
            finishStats(slot);
        }
    }

    /**
     * Odd states count a value up and even states pause 12 ticks before the next row. Each step is
     * 5% of that row's total with a minimum of 1, so with totalEnemies 200 shownKills rises by 10 per
     * tick. After state 9 nothing changes.
     */
    private static void updateStats() {
        // statsState only moves forward; stage 9 and above do nothing.
        switch (statsState) {
            case 0:
                statsTimer++;
                if (statsTimer >= 12) {
                    statsState = 1;
                }
                break;
            case 1:
                // Counting stops at killCount, never past it.
                shownKills = minValue(shownKills + maxOf(5 * totalEnemies / 100, 1), killCount);
                if (shownKills >= killCount) {
                    queueSound(74);
                    statsTimer = 0;
                    statsState = 2;
                }
                break;
            case 2:
                statsTimer++;
                if (statsTimer >= 12) {
                    statsState++;
                }
                break;
            case 3:
                shownItems = minValue(shownItems + maxOf(5 * totalItems / 100, 1), itemCount);
                if (shownItems >= itemCount) {
                    queueSound(74);
                    statsTimer = 0;
                    statsState = 4;
                }
                break;
            case 4:
                statsTimer++;
                if (statsTimer >= 12) {
                    statsState++;
                }
                break;
            case 5:
                shownSecrets = minValue(shownSecrets + maxOf(5 * totalSecrets / 100, 1), secretCount);
                if (shownSecrets >= secretCount) {
                    queueSound(74);
                    statsTimer = 0;
                    statsState = 6;
                }
                break;
            case 6:
                statsTimer++;
                if (statsTimer >= 12) {
                    statsState++;
                }
                break;
            case 7:
                shownTime = minValue(shownTime + maxOf(5 * levelTime / 100, 1), levelTime);
                if (shownTime >= levelTime) {
                    queueSound(74);
                    statsTimer = 0;
                    statsState = 8;
                }
                break;
            case 8:
                statsTimer++;
                if (statsTimer >= 12) {
                    statsState++;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Final values are filled in before leaving so a last redraw would show the totals.
     */
    private static boolean finishStats(int slot) {
        shownKills = killCount;
        shownItems = itemCount;
        shownSecrets = secretCount;
        shownTime = levelTime;

        dispatchSlotEvent(slot, 11);
        return true;
    }

    /**
     * Lays out text into the shared fields used by pages and dialogs: wraps to w pixels with font
     * slot 0, splits into lines and caps the height at h.
     */
    private static void setupText(String str, int w, int h) {
        textWidth = w;

        textFont = ensureFont(58);
        
        textLines = split(wrapText(str, textFont, w), '\n');
        
        // 20 lines of 12 pixels with h 140 give 140; a short text gets only the height it needs.
        textHeight = minValue(h, textLines.length * getFontHeight(textFont));
    }

    /**
     * Draws lines from textScroll inside a clip of the text area, then restores the full-screen
     * clip.
     */
    private static void drawTextBlock(Graphics g, int x, int y) {
        
        g.setClip(x, y, textWidth, textHeight);
		
        int ycord = y - (textScroll & 0xffff) * getFontHeight(textFont) / 65536;
        
        int line = textScroll >> 16;
		
        while (line < textLines.length && ycord < y + textHeight) {
            // Negative line numbers are blank rows, which is how a scroll position below 0 shows
            // empty space above the text.
            if(line>=0){
                if (textLines[line] != null) {
                    drawText(textFont, g, textLines[line], x, ycord, 20);
                }
            }
            ycord += getFontHeight(textFont);
            line++;
        }
        g.setClip(0, 0, 176, 220);
    }

    // lines fade out towards the top and bottom edges of the text area
    private static void drawTextScrolled(Graphics g, int x, int y) {
	// Same walk as drawTextBlock, with a colour per line.
	g.setClip(x, y, textWidth, textHeight);
	
        int yOfs = y - (textScroll & 0xffff) * getFontHeight(textFont) / 65536;
        int line = textScroll >> 16;
        while (line < textLines.length && yOfs < y + textHeight) {
            if (line >= 0 && textLines[line] != null) {
                // White at the middle of the area and black at both edges: with textHeight 100, a
                // line at the top edge gets mix 65536, black, and one 50 pixels down gets 0,
                // white.
                g.setColor(
                        blendColor(16777215, 0,
                        minValue(
                            absValue(yOfs - y - (textHeight / 2))
                                * 65536 / (textHeight / 2), 65536)));
                
                drawText(textFont, g, textLines[line], x, yOfs, 20);
                
            }
            yOfs += getFontHeight(textFont);
            line++;
        }
	g.setClip(0, 0, 176, 220);
    }

    /**
     * Counts every line, blank or null ones included.
     */
    private static int lineCount() {
        return textLines.length;
    }

    /**
     * lineCount in 16.16.
     */
    private static int lineCountFixed() {
        return textLines.length << 16;
    }

    /**
     * Whole lines only: 107 / 12 gives 8.
     */
    private static int visibleLines() {
        return textHeight / getFontHeight(textFont);
    }

    
    /**
     * Fractional count in 16.16, used for the scroll limit and the thumb size.
     */
    private static int visibleLinesFixed() {
        return (textHeight << 16) / getFontHeight(textFont);
    }

    
    private static void setScrollOffset(int offset) {
	// Read by drawTextBlock and drawTextScrolled.
	textScroll = offset;
    }

    
    // key code of the keypad digit that carries the given letter
    private static final int keyForLetter(char ch) {
	// Key codes are the ASCII digits: A to C give 50 ('2'), P to S give 55 ('7'), T to V give 56
	// and W to Z give 57 ('9').
	if (ch >= 87) {
            return 57;
	}
	if (ch >= 80) {
            return 55 + (ch - 80) / 4;
	}
	return 50 + (ch - 65) / 3;
    }

    
    /**
     * Each code keeps its own progress, so one key can advance several codes at once; a wrong key
     * sends that code back to its start.
     */
    private static void matchCheat(int keyCode) {
	for (int i = 5; --i >= 0;) {
            if (keyForLetter(cheatCodes[i].charAt(cheatProgress[i])) == keyCode) {
                if (++cheatProgress[i] == cheatCodes[i].length()) {
                    cheatProgress[i] = 0;
                    // Codes 0 and 1 toggle, the rest run once; a code that is refused (false)
                    // shows no notice.
                    if ((i < 2) ? toggleCheat(i) : runCheat(i)
                    ) {

                        lastCheatIndex = i;
                        cheatNoticeTimer = 12;
                    }
                }
            } else {
                cheatProgress[i] = 0;
            }
        }
    }

    /**
     * Counts down once per render and blacks out the whole screen, the HUD strip included, so it
     * marks the HUD dirty for the next repaint.
     */
    private static void drawCheatNotice(Graphics g) {
        if (cheatNoticeTimer > 0) {
            cheatNoticeTimer--;
            markDirty();
            fillRectColor(g, 0, 0, 176, 220, 0);

            StringBuffer s = new StringBuffer(achievementNames[lastCheatIndex]);

            // Toggle codes also show their new state.
            if (lastCheatIndex < 2) {
                s.append(' ').append(cheatFlags[lastCheatIndex] ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b.");
            }

            g.setColor(16777215);
            drawText(ensureFont(58), g, s.toString(), 88, 110, 65);
        }
    }

    /**
     * i is 0 or 1.
     */
    public static final boolean isCheatOn(int i) {
        return cheatFlags[i];
    }

    private static final boolean runCheat(int i) {
        // Index 2 gives both keys and index 3 fills all weapons. Any other index unlocks the next
        // level, and all of these work only in phase 2.
        if (getPhase() == 2) {
            if (i == 2) {
                giveKeys(3);
                return true;
            }
            if (i == 3) {
                giveAllWeapons();
                return true;
            }
            unlockNextLevel();
            return true;
        }
        return false;
    }

    /**
     * Code 1 toggles anywhere, code 0 only during a level (phase 2).
     */
    private static final boolean toggleCheat(int i) {
        if (i == 1) {
            cheatFlags[i] = !cheatFlags[i];
            return true;
        }
        if (getPhase() == 2) {
            cheatFlags[i] = !cheatFlags[i];
            return true;
        }
        return false;
    }

    /**
     * Empty events do nothing but take one update each, so the loading view stays up for count
     * updates.
     */
    private static void queueBlanks(int count) {
        while (--count >= 0) {
            enqueueEvent(0);
        }
    }

    /**
     * Each enqueue resets the progress bar to the current pending count and switches to the
     * loading view.
     */
    private static void enqueueEvent(int event) {
        eventQueue[eventTail] = event;
        eventTail = (eventTail + 1) % 32;
        eventsDone = 0;
        eventTotal = wrapValue(eventTail - eventHead, 0, 32);
        setScreenState(1);
    }

    /**
     * One event per update.
     */
    private static void pumpEvents() {
        dequeueEvent();
    }

    /**
     * The emptiness check runs after the dispatch, so an event that queues more events keeps the
     * loading view up.
     */
    private static final void dequeueEvent() {
        if (eventHead != eventTail) {
            dispatchEvent(eventQueue[eventHead]);
            eventsDone++;
            eventHead = (eventHead + 1) % 32;
        }
        if (eventHead == eventTail) {
            setScreenState(2);
        }
    }

    /**
     * The bar counts the running event: with 20 events and 4 done it is 5 * 146 / 20 = 36 pixels
     * wide.
     */
    private static void drawQueueBar(Graphics g) {
        int fillWidth = (eventTotal > 0) ? (eventsDone + 1) * 146 / eventTotal : 0;
        if (gameStarted == 0) {
            fillRectColor(g, 0, 0, 176, 220, 0);
            drawBevelBox(g, 15, 199, 146, 6, fillWidth, 5657671, 11054486, 7697252, 0);
        } else {
            fillRectColor(g, 0, 0, 176, 220, 16777215);
            drawImage(ensureImageLoaded(0), g, 88, 110, 3);
            drawBevelBox(g, 15, 199, 146, 6, fillWidth, 491968, 7785976, 173033, 16777215);
        }

        if (loadingTitle != null) {
            drawTitleBar(g, loadingTitle, 110);
        }
    }

    // the high 16 bits select the kind of event, the low 16 bits carry its argument
    private static final void dispatchEvent(int event) {
        if (event == 0) {
            return;
        }
        // Kinds in the high half: 1 images, 2 sounds, 3 animations, 4 fonts, 5 sprites, 6 level
        // load steps, 7 setup steps. Plain values: 1 reads saved settings and progress, 2 ends
        // startup, and any other nonzero value, such as 3, opens the game screen.
        if ((event & 0xffff0000) == 65536) {
            ensureImageLoaded(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 131072) {
            ensureSound(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 196608) {
            loadAnimation(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 262144) {
            ensureFont(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 393216) {
            runLoadStep(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 458752) {
            runGameSetupStep(event & 0xffff);
			return;
        }
        if ((event & 0xffff0000) == 327680) {
            ensureSpriteSlot(event & 0xffff);
			return;
        }
        if (event == 1) {
            loadSettings();
            loadProgress();
			return;
        }
        if (event == 2) {
            // Image 0 is the startup picture, no longer needed.
            releaseImage(0);
            openScreen(14, 204);
			return;
        } 
		{
			showGameScreen();
		}
    }

    /**
     * Frees the menu screen and its images before a level takes the memory.
     */
    private static final void freeMenuGraphics() {
        // showScreen(-1) frees the active slot and leaves none.
        showScreen(-1);
        releaseImage(1);
        releaseImage(2);
        releaseSpriteSlot(7);
        releaseSpriteSlot(8);
        releaseSpriteSlot(9);
    }

    /**
     * 12 blank events keep the startup picture up, then settings and progress load, then event 2
     * opens the first story screen.
     */
    private static void queueStartup() {
        gameStarted = 1;
        loadingTitle = null;
        queueBlanks(12);
        enqueueEvent(1);
        enqueueEvent(2);
    }

    /**
     * Events run in queue order: 12 load steps, 7 setup steps when loadResources is set, then
     * event 3 shows the game. That is 20 events, within the queue's 31.
     */
    private static void loadLevel(int index,boolean loadResources) {
        freeMenuGraphics();
        // Asks for garbage collection between freeing the menu and loading the level.
        System.gc();
        gameStarted=0;
        loadingTitle=getLevelName(index);
        setupLevel(index);
        if(loadResources) queueGameSetup();
        enqueueEvent(3);
        return;
    }

    /**
     * Level data from the last load is still in memory, so only the render resources that
     * releaseGameResources freed are set up again.
     */
    private static void resumeLevel() {
        freeMenuGraphics();
        System.gc();
        gameStarted=0;
        loadingTitle=null;
        queueGameSetup();
        enqueueEvent(3);
        return;
    }

    /**
     * Reads in 256-byte chunks until read returns 0 or -1.
     */
    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        byte[] chunk=new byte[256];
        int read;
        while((read=stream.read(chunk,0,chunk.length))>0)
            buffer.write(chunk,0,read);
        return buffer.toByteArray();
    }

    /**
     * Names beginning with "/" are absolute, found from the root of the application's resources.
     */
    private static final InputStream openResourceStream(String name) {
        return resourcePaths.getClass().getResourceAsStream(name);
    }

    // The pack starts with a table of (offset, length) pairs, four bytes per entry.
    private static final byte[] readPackedEntry(String source,int index) throws IOException {
        // The pack starts with one 4-byte entry per index: an unsigned 16-bit start offset and an
        // unsigned 16-bit length.
        DataInputStream input=new DataInputStream(openResourceStream(source));
        input.skip(index<<2);
        int start=input.readUnsignedShort();
        byte[] data=new byte[input.readUnsignedShort()];
        // After the 4 entry bytes the stream stands at index * 4 + 4, so skipping start minus that
        // reaches the data; start counts from the pack's first byte. For index 3 the stream is at
        // 16 and skips start - 16.
        input.skip(start-(index<<2)-4);
        input.readFully(data);
        input.close();
        return data;
    }

    /**
     * Pack entries are read fully into memory and served from a byte stream.
     */
    private static InputStream openResource(int index) {
        String path=resourcePaths[index];
        if(path.indexOf(':')!=-1)
            return new ByteArrayInputStream(readEntryBytes(index));
        return openResourceStream(path);
    }

    /**
     * Returns null on any error.
     */
    private static byte[] readEntryBytes(int index) {
        try {
            String path=resourcePaths[index];
            // A path of the form name:number names an entry inside the pack file name. It is
            // handled here before openResource is called, so the two methods never call each
            // other in a loop.
            if(path.indexOf(':')!=-1)
                return readPackedEntry(path.substring(0,path.indexOf(':')),Integer.parseInt(path.substring(path.indexOf(':')+1)));
            InputStream stream=openResource(index);
            byte[] data=readAll(stream);
            stream.close();
            return data;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Resource 58 is the platform's proportional bold small font (face 64, style 1, size 8). Any
     * other id builds an image font on sprite resource 6, with resource 88 as the glyph map and 89
     * as the widths, spacing 0 and baseline 0.
     */
    private static void loadFontEntry(int slot,int resId) {
        if(resId==58) {
            loadNativeFont(slot,64,1,8);
            return;
        }
        byte[] data=readEntryBytes(0x58);
        registerFont(slot,6,0,0,readEntryBytes(0x59),data);
        return;
    }

    /**
     * An effect plays only when no track is set or music is off, and only when sound is on; either
     * way the pending id is dropped.
     */
    private static void flushPendingSound() {
        if(pendingSound!=-1) {
            if(currentMusic==-1 || !musicEnabled) {
                if(soundEnabled)
                    playSoundOnce(ensureSound(pendingSound));
            }
            pendingSound=-1;
        }
    }

    /**
     * Brings the player state in line with the flags: the track stops when music is off and loops
     * when it is on.
     */
    public static final void refreshSound() {
        if(currentMusic==-1 || !musicEnabled) {
            if(currentMusic!=-1)
                stopSound(ensureSound(currentMusic));
        } else
            playSound(ensureSound(currentMusic),-1);
        return;
    }

    /**
     * 200 ms.
     */
    public static final void vibrateIfEnabled() {
        if(vibrationEnabled)
            vibrate(200);
        return;
    }

    /**
     * Only the last sound is kept, and nothing is queued while a music track plays. A sound from 74 to
     * 77 followed by 78 or 83 merges into one sound: pending 76 then 78 gives 81.
     */
    public static final void queueSound(int soundId) {
        if(currentMusic==-1 || !musicEnabled) {
            if(pendingSound>=74 && pendingSound<=77 && (soundId==78 || soundId==83))
                soundId+=1+(pendingSound-74);
            pendingSound=soundId;
        }
    }

    /**
     * Switching to another track stops the old one, and -1 stops music. Asking for the track
     * already set does nothing, so it does not restart.
     */
    private static void playMusic(int index) {
        if(currentMusic!=-1 && index!=currentMusic)
            stopSound(ensureSound(currentMusic));
        if(currentMusic!=index) {
            currentMusic=index;
            if(currentMusic!=-1 && musicEnabled)
                playSound(ensureSound(currentMusic),-1);
        }
    }

    private static void toggleSoundEnabled() {
        soundEnabled=!soundEnabled;
        return;
    }

    /**
     * Stops everything, then restarts the track if music is now on.
     */
    private static void toggleMusic() {
        musicEnabled=!musicEnabled;
        stopAllSounds();
        refreshSound();
        return;
    }

    private static void toggleVibration() {
        vibrationEnabled=!vibrationEnabled;
        return;
    }

    /**
     * Defaults apply first and stay when the store is missing or its record is short. store may be
     * null in the catch; the inner catch swallows that.
     */
    private static void loadSettings() {
        soundEnabled=true;
        musicEnabled=true;
        vibrationEnabled=false;

        RecordStore store=null;
        try {
            store=RecordStore.openRecordStore("SettingsStore",false);
            byte[] data=store.getRecord(1);
            store.closeRecordStore();
            DataInputStream input=new DataInputStream(new ByteArrayInputStream(data));
            soundEnabled=input.readBoolean();
            musicEnabled=input.readBoolean();
            vibrationEnabled=input.readBoolean();
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception cleanup) {
            }
        }
        return;
    }

    /**
     * Three booleans in the order loadSettings reads them.
     */
    private static void saveSettings() {
        RecordStore store=null;
        try {
            ByteArrayOutputStream buffer=new ByteArrayOutputStream();
            DataOutputStream output=new DataOutputStream(buffer);
            output.writeBoolean(soundEnabled);
            output.writeBoolean(musicEnabled);
            output.writeBoolean(vibrationEnabled);
            output.close();
            byte[] data=buffer.toByteArray();

            store=RecordStore.openRecordStore("SettingsStore",true);
            // Record 1 is rewritten when present; otherwise the record is added, and the first
            // record of a new store gets id 1.
            if(store.getNumRecords()>=1)
                store.setRecord(1,data,0,data.length);
            else
                store.addRecord(data,0,data.length);
            store.closeRecordStore();
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception cleanup) {
            }
        }
        return;
    }

    private static int absValue(int value) {
        return value<0?-value:value;
    }

    public static final int minValue(int a,int b) {
        return a<b?a:b;
    }

    private static int minOfThree(int a,int b,int c) {
        return minValue(minValue(a,b),c);
    }

    public static final int maxOf(int a,int b) {
        return a>b?a:b;
    }

    private static int maxOfThree(int a,int b,int c) {
        return maxOf(maxOf(a,b),c);
    }

    /**
     * Maps value into start..end-1 for negative values too: wrapValue(-1, 0, 4) gives 3 and
     * wrapValue(9, 0, 4) gives 1.
     */
    private static int wrapValue(int value,int start,int end) {
        int result=start+(value-start)%(end-start);
        if(result<start) result+=end-start;
        return result;
    }

    /**
     * Bounds are inclusive.
     */
    public static final int clampValue(int value,int min,int max) {
        return value<min?min:value>max?max:value;
    }

    private static boolean isBetween(int value,int min,int max) {
        return value>=min && value<=max;
    }

    /**
     * Returns min to max - 1; randomInt(0, 1) is always 0, since any int % 1 is 0.
     */
    public static final int randomInt(int min,int max) {
        return min+absValue(random.nextInt()%(max-min));
    }

    // Integer square root, found one bit at a time from the top.
    private static int isqrt(int value) {
        // Sets each bit from 2^15 down and keeps it when the square still fits: isqrt(10) gives 3.
        int result=0;
        int bit=32768;
        do {
            result^=bit;
            if(result*result>value)
                result^=bit;
        } while((bit>>=1)!=0);
        return result;
    }

    // Variable-length integer, seven bits per byte, high bit set on all but the last byte.
    private static int readVarInt(DataInputStream stream) throws IOException {
        // Big-endian groups: bytes 0x81 0x05 give (1 << 7) | 5 = 133.
        int value=0;
        int b;
        do {
            b=stream.read();
            value=(value<<7)|(b&127);
        } while((b&128)!=0);
        return value;
    }

    /**
     * Same copy rule as resizeIntArray.
     */
    private static Unit[] resizeUnits(Unit[] values,int length) {
        Unit[] result=new Unit[length];
        System.arraycopy(values,0,result,0,minValue(values.length,length));
        return result;
    }

    /**
     * Ticks count as 83 ms: 720 ticks are 59760 ms, shown as 00:59.
     */
    private static String formatTime(int value) {
        int total=value*83;
        int minutes=total/1000/60;
        int seconds=total/1000%60;
        return new StringBuffer().append(padLeft(Integer.toString(minutes),2,'0')).append(":").append(padLeft(Integer.toString(seconds),2,'0')).toString();
    }

    private static int blendByte(int a,int b,int mix) {
        return a+(((b-a)>>8)*(mix>>8));
    }

    /**
     * Layout: frame count, two header values, a palette, four shorts per frame, one int per frame,
     * one more int, then width * height pixel bytes per frame in rows. Each frame becomes a
     * run-time texture slot.
     */
    private static final void loadTable(int index,InputStream stream) throws IOException {
        DataInputStream input=new DataInputStream(stream);
        int count=input.readUnsignedShort();

        // Stored for the table but not read in this code path.
        tableSizes[6+index]=input.readUnsignedShort();
        tableSizes[12+index]=input.readUnsignedShort();

        shortTables[index]=new short[count<<2];
        int[] offsets=new int[count];

        // The palette goes to a run-time slot; releaseTable frees it.
        short[] packedPalette=readShortArray(input);
        tablePalettes[index]=storePalette(expandPalette(packedPalette));

        for(int i=0;i<shortTables[index].length;i++)
            shortTables[index][i]=input.readShort();

        for(int i=0;i<count;i++)
            offsets[i]=input.readInt();

        // Skips one int between the offsets and the pixels.
        input.readInt();
        intTables[index]=new int[count];

        for(int i=0;i<count;i++) {
            short width=shortTables[index][(i<<2)+0];
            short height=shortTables[index][(i<<2)+1];
            byte[] data=new byte[width*height];
            input.readFully(data);
            intTables[index][i]=createSlot(width,height,data);
        }
        return;
    }

    /**
     * Reads the fourth short of frame value in table index.
     */
    public static final int getFrameYOffset(int index,int value) {
        return shortTables[index][(value<<2)+3];
    }

    /**
     * The leading varint is stored as the loaded marker; errors are swallowed and leave the table
     * unloaded.
     */
    private static final void loadTableEntry(int index,int entry) {
        try {
            InputStream stream=openResource(entry);
            tableSizes[0+index]=readVarInt(new DataInputStream(stream));
            loadTable(index,stream);
            stream.close();
        } catch(Exception e) {
        }
        return;
    }

    /**
     * A table that is not loaded is left alone. Setting the size to 0 makes tableSlotFor load it
     * again.
     */
    private static void releaseTable(int index) {
        // A table not loaded is left alone.
        if(tableSizes[0+index]==0) return;
        tableSizes[0+index]=0;
        shortTables[index]=null;
        freePalette(tablePalettes[index]);
        tablePalettes[index]=-1;

        for(int i=0;i<intTables[index].length;i++)
            freeTextureSlot(intTables[index][i]);

        intTables[index]=null;
        return;
    }

    /**
     * Texture slot of one frame.
     */
    public static final int getFrameSlot(int index,int value) {
        return intTables[index][value];
    }

    /**
     * Resource ids 48 to 53 map to tables 0 to 5.
     */
    public static final int tableSlotFor(int key) {
        int index=key-48;
        if(tableSizes[0+index]==0)
            loadTableEntry(index,key);
        return index;
    }

    private static void releaseTableSlot(int key) {
        releaseTable(key-48);
        return;
    }

    /**
     * All slots start free (kind 0), matching readSectors filling sectorMovers with -1.
     */
    private static void allocateMovers() {
        moverKinds=new byte[moverCount];
        moverSectors=new byte[moverCount];
        moverPhases=new byte[moverCount];
        moverWaits=new int[moverCount];
        moverTops=new short[moverCount];
        moverBottoms=new short[moverCount];
        return;
    }

    private static void stepMovers() {
        // Busy slots only; free slots have kind 0.
        int i=moverCount;
        while(--i>=0)
            if(moverKinds[i]!=0)
                stepMover(i);
        return;
    }

    /**
     * A zero in moverKinds marks a free slot, so kind must be nonzero. Slots are searched from the
     * top down. sectorMovers links each target to at most one slot, and the start methods check
     * that link before acquiring.
     */
    private static int acquireMover(int kind,int sector) {
        // Returns -1 when all 8 slots are busy.
        int i=moverCount;
        while(--i>=0) {
            if(moverKinds[i]==0) {
                moverKinds[i]=(byte)kind;
                moverSectors[i]=(byte)sector;
                sectorMovers[sector]=(byte)i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Both links are cleared so the sector can start a new mover.
     */
    private static void releaseMoverSlot(int slot) {
        moverKinds[slot]=0;
        sectorMovers[moverSectors[slot]]=-1;
        return;
    }

    // States 0-2 rise to the moverTops value, wait and sink back; states 3-5 sink to the moverBottoms value, wait and rise back.
    private static void stepMover(int slot) {
        int value;
        switch(moverPhases[slot]) {
        case 0:
            // Heights move 8 map units per tick, stopping exactly at the target.
            value=minValue(ceilingHeights[moverSectors[slot]]+8,moverTops[slot]);
            setCeilingHeight(moverSectors[slot],value);
            if(value==moverTops[slot]) {
                // Kind 3 stays at the top and frees its slot; other kinds wait 40 ticks and come
                // back down.
                if(moverKinds[slot]==3) {
                    releaseMoverSlot(slot);
                    return;
                }
                moverPhases[slot]=1;
                moverWaits[slot]=40;
            }
            return;

        case 1:
            if(--moverWaits[slot]<0)
                moverPhases[slot]=2;
            return;

        case 2:
            value=maxOf(ceilingHeights[moverSectors[slot]]-8,floorHeights[moverSectors[slot]]);
            // A true result from setCeilingHeight turns the slot back to rising.
            if(setCeilingHeight(moverSectors[slot],value)) {
                moverPhases[slot]=0;
                return;
            }
            if(value==floorHeights[moverSectors[slot]]) {
                releaseMoverSlot(slot);
                return;
            }
            return;

        case 3:
            value=maxOf(floorHeights[moverSectors[slot]]-8,moverBottoms[slot]);
            setFloorHeight(moverSectors[slot],value);
            if(value==moverBottoms[slot]) {
                // Kind 5 holds for 40 steps and then rises back to moverTops, which
                // startFloorMover set to the target's height before it moved.
                if(moverKinds[slot]==5) {
                    moverPhases[slot]=4;
                    moverWaits[slot]=40;
                    return;
                }
                releaseMoverSlot(slot);
            }
            return;

        case 4:
            if(--moverWaits[slot]<0)
                moverPhases[slot]=5;
            return;

        case 5:
            value=minValue(floorHeights[moverSectors[slot]]+8,moverTops[slot]);
            if(setFloorHeight(moverSectors[slot],value)) {
                moverPhases[slot]=3;
                return;
            }
            if(value==moverTops[slot])
                releaseMoverSlot(slot);
            return;

        default:
            return;
        }
    }

    /**
     * Kind 4 starts by lowering (phase 2); kinds 2 and 3 rise first, to the lowest neighbouring
     * ceiling. Refused when the sector already has a mover or no slot is free.
     */
    private static boolean startCeilingMover(int line,int kind) {
        int index=getTargetSector(line);
        if(sectorMovers[index]!=-1) return false;
        int slot=acquireMover(kind,index);
        if(slot==-1) return false;
        // Top target is set for every kind, so a kind-4 mover that gets turned back rises to the
        // lowest neighbour ceiling.
        moverPhases[slot]=kind==4?(byte)2:(byte)0;
        moverTops[slot]=lowestNeighborCeiling(index);
        // The first step runs at once. If it already finished and freed the slot, false is
        // returned and no sound is queued.
        stepMover(slot);
        if(moverKinds[slot]!=0) {
            queueSound(69);
            return true;
        }
        return false;
    }

    /**
     * Kind 8 rises, kind 7 sinks to the highest neighbour floor, and kinds 5 and 6 sink to the
     * lowest neighbour floor.
     */
    private static boolean startFloorMover(int line,int kind) {
        int index=getTargetSector(line);
        if(sectorMovers[index]!=-1) return false;
        int slot=acquireMover(kind,index);
        if(slot==-1) return false;
        if(kind==8) {
            // Kind 8 only rises, to nextHigherFloor. Kind 7 only sinks and frees the slot at the end,
            // so its moverTops value is never read.
            moverPhases[slot]=5;
            moverTops[slot]=nextHigherFloor(index);
        } else if(kind==7) {
            moverPhases[slot]=3;
            moverBottoms[slot]=highestNeighborFloor(index);
        } else {
            moverPhases[slot]=3;
            moverTops[slot]=floorHeights[index];
            moverBottoms[slot]=lowestNeighborFloor(index);
        }
        stepMover(slot);
        if(moverKinds[slot]!=0) {
            queueSound(69);
            return true;
        }
        return false;
    }

    /**
     * Returns true when the line did something or a key was missing, so the caller knows the use
     * was handled.
     */
    public static final boolean useLine(int index) {
        // When the key isn't held, sound 70 is queued and true is returned without consuming the
        // special.
        if(!Unit.hasKey(lineSpecials[index]&3)) {
            queueSound(70);
            return true;
        }

        // lineSpecials bits 0-1 hold the key checked above, bit 2 keeps the special after use, and bits
        // 3-6 hold the type. For example, 29 gives key 1, the keep bit set, and type (29&120)>>3 =
        // 3.
        int type=(lineSpecials[index]&120)>>3;
        boolean used=false;
        if(type==1)
            used=unlockNextLevel();
        else if(type>=2 && type<=4)
            used=startCeilingMover(index,type);
        else if(type>=5 && type<=8)
            used=startFloorMover(index,type);

        // Only a line that acted and lacks the keep bit is cleared; a refused mover keeps the line
        // usable.
        boolean repeatable=(lineSpecials[index]&4)!=0;
        if(used && !repeatable)
            lineSpecials[index]=0;
        return used;
    }

    /**
     * Twelve events of kind 6 run runLoadStep 0 to 11 in order, one per update.
     */
    private static void setupLevel(int level) {
        loadingLevel=level;
        int i=0;
        while(i<12) {
            int event=393216|i;
            enqueueEvent(event);
            i++;
        }
        return;
    }

    /**
     * Steps must run in order. Step 0 opens the archive, steps 1 to 10 read its sections in
     * sequence from one stream, step 10 closes it, and step 11 allocates the mover arrays. Errors
     * are swallowed, so a failed step does not stop the later ones.
     */
    private static void runLoadStep(int step) {
        // loadingLevel must be set before step 0, and the steps must not be interleaved with
        // another level's.
        try {
            switch(step) {
            case 0:
                archiveStream=new DataInputStream(openResource(60+loadingLevel));
                break;
            case 1:
                readMaterials(archiveStream);
                break;
            case 2:
                readVertices(archiveStream);
                break;
            case 3:
                readSides(archiveStream);
                break;
            case 4:
                readLines(archiveStream);
                break;
            case 5:
                readSectors(archiveStream);
                break;
            case 6:
                readEdges(archiveStream);
                break;
            case 7:
                readSubsectors(archiveStream);
                break;
            case 8:
                readBspNodes(archiveStream);
                break;
            case 9:
                readSightTable(archiveStream);
                break;
            case 10:
                readObjects(archiveStream);
                archiveStream.close();
                archiveStream=null;
                break;
            case 11:
                allocateMovers();
                break;
            default:
                break;
            }
        } catch(Exception e) {
        }
    }

    // Walks the tree from the root down to the leaf that holds (x, z).
    public static final int findLeafIndex(int x,int z) {
        short[] children=nodeChildren;
        int cur=nodeCount-1;
        // Ids with bit 15 set are leaves, and the low 15 bits give the leaf index. Each inner node
        // has its two child ids at 2*node and 2*node+1. nodeCount holds the root id plus one.
        while((cur&32768)==0)
            cur=children[(cur<<1)+childSide(cur,x,z)];
        return cur&32767;
    }

    /**
     * Floor of the sector under (x, z), in world 16.16.
     */
    public static final int floorHeightAt(int x,int z) {
        return floorHeights[sectorOfSubsector(findLeafIndex(x,z))]<<12;
    }

    /**
     * viewMatrix turns world points into camera space by rotating by -angle and translating so the
     * camera sits at the origin; cameraMatrix is the reverse, used to place the frustum in world
     * space.
     */
    private static final void updateMatrices() {
        setRotationY(viewMatrix,-angle);
        viewMatrix[9]=fixedMul(-cameraPosition[0],viewMatrix[0])-fixedMul(cameraPosition[2],viewMatrix[6]);
        viewMatrix[10]=-cameraPosition[1];
        viewMatrix[11]=fixedMul(-cameraPosition[0],viewMatrix[2])-fixedMul(cameraPosition[2],viewMatrix[8]);
        setRotationY(cameraMatrix,angle);
        cameraMatrix[9]=cameraPosition[0];
        cameraMatrix[10]=cameraPosition[1];
        cameraMatrix[11]=cameraPosition[2];
        return;
    }

    /**
     * Must run before drawing, since drawSeg, setupFrustum and visitSubsector all read what it
     * sets.
     */
    private static void updateViewTransform() {
        // cameraLeaf receives the leaf index under the camera, not a height.
        cameraLeaf=findLeafIndex(cameraPosition[0],cameraPosition[2]);
        updateMatrices();
        setupFrustum(0,176);
        return;
    }

    /**
     * Sign of a cross product between the line's direction and the camera's offset from its first
     * end, computed in long so large coordinates cannot overflow.
     */
    private static boolean isLeftOf(int x1,int z1,int x2,int z2) {
        return (long)(cameraPosition[0]-x1)*(z1-z2)>(long)(z1-cameraPosition[2])*(x2-x1);
    }

    /**
     * 16 layers per column, the cap narrowSpans keeps.
     */
    private static void allocateEdgeTables() {
        spanScale=new int[176][16];
        spanTop=new short[176][16];
        spanBottom=new short[176][16];
        spanLayer=new byte[176];
        return;
    }

    private static void freeEdgeTables() {
        spanScale=null;
        spanTop=null;
        spanBottom=null;
        spanLayer=null;
        return;
    }

    /**
     * Each of the 176 columns restarts with one open span from 0 to 196 and a sentinel scale of
     * Integer.MAX_VALUE.
     */
    private static void resetEdges() {
        // 196 is one past the last frame buffer row.
        byte[] packed=spanLayer;
        short[][] minBuffer=spanTop;
        short[][] maxBuffer=spanBottom;
        int[][] depths=spanScale;
        int i=176;
        while(--i>=0) {
            depths[i][0]=Integer.MAX_VALUE;
            minBuffer[i][0]=0;
            maxBuffer[i][0]=196;
            packed[i]=0;
        }
        clipLeft=0;
        clipRight=176;
        return;
    }

    /**
     * A column is closed when its current span's min is at or above its max. The open range narrows
     * from both ends past closed columns, and true is returned only if either bound moved.
     */
    private static boolean advanceEdges() {
        // Columns close only from the outside in; a closed column in the middle does not move the
        // bounds.
        byte[] packed=spanLayer;
        short[][] minBuffer=spanTop;
        short[][] maxBuffer=spanBottom;
        int oldLeft=clipLeft;
        int oldRight=clipRight;
        int i=clipLeft;

        while(i<176 && minBuffer[i][packed[i]]>=maxBuffer[i][packed[i]]) {
            i++;
        }
        clipLeft=i;
        i=clipRight;

        while(i>0 && minBuffer[i-1][packed[i-1]]>=maxBuffer[i-1][packed[i-1]]) {
            i--;
        }
        clipRight=i;

        if(clipLeft!=oldLeft || clipRight!=oldRight)
            return true;
        return false;
    }

    /**
     * Left clip of a column range to the open columns.
     */
    private static int clampFirst(int value) {
        return maxOf(value,clipLeft);
    }

    /**
     * Right clip of a column range to the open columns.
     */
    private static int clampLast(int value) {
        return minValue(value,clipRight);
    }

    /**
     * mix 0 keeps dst, 65536 gives src and 32768 the midpoint; dst's alpha is kept.
     */
    private static int blendColor(int dst,int src,int mix) {
        return dst&-16777216
        |interpolate((dst&16711680)>>16,(src&16711680)>>16,mix)<<16
        |interpolate((dst&65280)>>8,(src&65280)>>8,mix)<<8
        |interpolate(dst&255,src&255,mix);
    }

    /**
     * Plain average of the three channels, made opaque.
     */
    private static int toGrayscale(int pixel) {
        int value=(((pixel&16711680)>>16)+((pixel&65280)>>8)+(pixel&255))/3;
        return -16777216|value<<16|value<<8|value;
    }

    /**
     * Each channel becomes 255 minus itself, made opaque.
     */
    private static int invertPixel(int pixel) {
        int r=(pixel&16711680)>>16;
        int g=(pixel&65280)>>8;
        int b=pixel&255;
        return -16777216|(255-r)<<16|(255-g)<<8|255-b;
    }

    /**
     * endX and endZ are used as the ray's end point, not a direction, since traceNode receives
     * them as x2 and y2.
     */
    public static final boolean isBlocked(int x,int z,int endX,int endZ) {
        // Results are reset so a miss leaves hitWall -1 and hitActor null.
        hitWall=-1;
        hitActor=null;
        rayStartX=x;
        rayStartZ=z;
        rayEndX=endX;
        rayEndZ=endZ;
        // Units are tested before walls in each leaf, so a unit in the same leaf as a wall wins.
        return traceNode(nodeCount-1,x,z,endX,endZ);
    }

    /**
     * Splits the segment at each inner node's line and searches the start point's side first, so
     * the first hit returned lies on the piece nearest the start. Leaves always test the whole ray
     * stored by isBlocked, not the clipped piece.
     */
    private static final boolean traceNode(int node,int x1,int y1,int x2,int y2) {
        // -1 is an empty child.
        if(node==-1)
            return false;

        if((node&32768)!=0) {
            hitActor=findHitObject(node&32767,rayStartX,rayStartZ,rayEndX,rayEndZ);
            if(hitActor!=null)
                return true;
            hitWall=findHitEdge(node&32767,rayStartX,rayStartZ,rayEndX,rayEndZ);
            if(hitWall!=-1)
                return true;
            return false;
        }

        int sideStart=classifySide(node,x1,y1);
        int sideEnd=classifySide(node,x2,y2);
        // An end point on the line takes the start's side, so the segment is not split there.
        if(sideEnd==2)
            sideEnd=sideStart;

        int splitX;
        int splitY;
        if(sideStart==2) {
            splitX=x1;
            splitY=y1;
        } else if(sideStart!=sideEnd) {
            // The segment crosses the splitting line: cut it where it meets the line.
            int pointA=lineVertices[(nodeLines[node]<<1)+nodeSideFlags[node]]<<1;
            int pointB=lineVertices[(nodeLines[node]<<1)+(1-nodeSideFlags[node])]<<1;
            // Vertex coordinates are stored unscaled, and shifting by 12 brings them into the
            // ray's fixed-point scale. nodeSideFlags picks which stored end of the line comes first.
            intersectSegment(x1,y1,x2,y2,vertices[pointA]<<12,vertices[pointA+1]<<12,vertices[pointB]<<12,vertices[pointB+1]<<12,hitPoint);
            splitX=hitPoint[0];
            splitY=hitPoint[1];
        } else {
            splitX=x2;
            splitY=y2;
        }

        // A start on the line skips the first child and searches only the end's side.
        if(sideStart!=2 && traceNode(nodeChildren[(node<<1)+sideStart],x1,y1,splitX,splitY))
            return true;
        // The far piece runs from the split point to the end.
        if(sideEnd!=sideStart && traceNode(nodeChildren[(node<<1)+(sideEnd==0?sideEnd:1)],splitX,splitY,x2,y2))
            return true;
        return false;
    }

    /**
     * Only actors in the given leaf count. Among those whose box the segment touches, the smallest
     * distance wins; on a tie the higher index, scanned first, is kept. A filterMode of 0 disables
     * actor hits.
     */
    private static final Unit findHitObject(int leaf,int x1,int y1,int x2,int y2) {
        // With filterMode 0 no unit is tested.
        if(filterMode==0)
            return null;

        int bestDistance=Integer.MAX_VALUE;
        Unit best=null;
        Unit[] list=actors;
        int index=actorCount;
        while(--index>=0) {
            Unit object;
            if((object=list[index]).leaf!=leaf || !matchesFilter(object))
                continue;

            int centerX=object.pos[0];
            int centerY=object.pos[2];
            int radius=object.halfSize;
            if(!segmentNearPoint(centerX,centerY,radius,x1,y1,x2,y2))
                continue;

            // Squared distance from the ray's start to the unit's centre.
            int distance=fixedSquare(centerX-x1)+fixedSquare(centerY-y1);
            if(distance<bestDistance) {
                bestDistance=distance;
                best=object;
            }
        }
        return best;
    }

    /**
     * Returns the first matching unit whose circle overlaps the query circle, scanning from the
     * end, not the nearest; the box test rejects far units before any squaring.
     */
    public static final Unit findObjectAt(int x, int z, int radius) {
        if(filterMode == 0) {
            return null;
        }
        Unit[] list = actors;

        for(int index = actorCount; --index >= 0; ) {
            Unit unit;
            if(matchesFilter(unit = list[index])) {
                int unitX = unit.pos[0];
                int unitZ = unit.pos[2];
                int size = unit.halfSize;
                int dx = unitX - x;
                int dz = unitZ - z;
                // The squared test is strict, so circles that only touch do not count.
                if(absValue(dx) <= size + radius && absValue(dz) <= size + radius && (fixedSquare(dx) + fixedSquare(dz) < fixedSquare(radius + size))) {
                    return unit;
                }
            }
        }

        return null;
    }

    /**
     * index must be 0 to 7.
     */
    private static String getLevelName(int index) {
        return locationNames[index];
    }

    /**
     * Levels below openLevelCount are open.
     */
    private static boolean isLevelUnlocked(int level) {
        return level < openLevelCount()? true : false;
    }

    private static int openLevelCount() {
        // With cheat 1 on, all 8 levels are open. Otherwise the limit is one past the saved
        // lastUnlockedLevel, bounded to 1..8.
        if(isCheatOn(1)) {
            return 8;
        } else {
            return clampValue(lastUnlockedLevel + 1, 1, 8);
        }
    }

    /**
     * The level clock restarts and phase becomes 2 before loading.
     */
    private static void enterLevel(boolean reset) {
        if(reset) {
            resetWeapons();
        }

        // The clock counts ticks of the game screen only.
        levelTime = 0;
        setPhase(2);
        loadLevel(currentLevel, true);
    }

    /**
     * Keeps the weapons carried over from the last level.
     */
    private static void startLevel() {
        enterLevel(false);
    }

    /**
     * Starts the level again with only the starting weapon.
     */
    private static void restartLevel() {
        enterLevel(true);
    }

    /**
     * Called after the results screen.
     */
    private static void nextLevelOrFinish() {
        // currentLevel is incremented before the comparison, so finishing level index 7 opens the final
        // screen instead of the next level.
        if(++currentLevel == 8) {
            openScreen(14, 209);
        } else {
            openScreen(14, 200);
        }
    }

    /**
     * Always returns true, which useLine takes as the line having acted.
     */
    private static boolean unlockNextLevel() {
        // The lower bound is the current lastUnlockedLevel, so the unlocked level never drops when
        // replaying an earlier level. It is saved straight away.
        lastUnlockedLevel = clampValue(currentLevel + 1, lastUnlockedLevel, 8);
        saveProgress();
        // Screen 14 item 201 frees the level resources and shows the results.
        openScreen(14, 201);
        return true;
    }

    /**
     * Chosen difficulty applies to the next level load.
     */
    private static void selectDifficulty(int value) {
        difficulty = value;
        showLevelMenu();
    }

    /**
     * Picking a level from the menu resets weapons and starts its briefing.
     */
    private static void setSelectedLevel(int level) {
        currentLevel = level;
        resetWeapons();
        openScreen(14, 200);
    }

    private static void finishGame() {
        // Phase 0 hides the resume entry in the main menu.
        setPhase(0);
        showEnding();
    }

    /**
     * Levels without a story text start at once; the others show the text with music stopped.
     */
    private static void showBriefingOrStart() {
        if(storyTexts[currentLevel] != null) {
            setPhase(1);
            playMusic(-1);
            showStoryText(storyTexts[currentLevel]);
        } else {
            startLevel();
        }
    }

    private static void showResults() {
        setPhase(3);
        showStats();
    }

    /**
     * Phase 1 shows the briefing again, phase 3 the results, anything else reloads the level
     * resources and returns to play.
     */
    private static void resumeGame() {
        if(phase == 1) {
            openScreen(14, 200);
        } else if(phase == 3) {
            showResults();
        } else {
            openScreen(14, 206);
        }
    }

    private static int getPhase() {
        return phase;
    }

    private static final void setPhase(int newPhase) {
        phase = newPhase;
    }

    /**
     * Decides whether the main menu offers the resume entry.
     */
    private static boolean isGameInProgress() {
        return phase != 0? true : false;
    }

    private static void tickLevelTime() {
        ++levelTime;
    }

    /**
     * If the store does not exist, openRecordStore throws and lastUnlockedLevel keeps its current value.
     * store may still be null in the catch; the exception from closing it is swallowed by the
     * inner catch.
     */
    private static void loadProgress() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("GameStore", false);
            byte[] record = store.getRecord(1);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record));
            readUnlockedLevel(stream);
            stream.close();
            store.closeRecordStore();
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception e1) {
                ;
            }
        }

    }

    /**
     * Deleting the store and creating a new one means addRecord gives id 1, the record
     * loadProgress reads.
     */
    private static void saveProgress() {
        try {
            RecordStore oldStore = null;

            try {
                oldStore = RecordStore.openRecordStore("GameStore", false);
                oldStore.deleteRecord(1);
                oldStore.closeRecordStore();
            } catch(Exception e) {
                try {
                    oldStore.closeRecordStore();
                } catch(Exception e1) {
                    ;
                }
            }

            // Errors here are swallowed, so a missing store is not a problem.
            RecordStore.deleteRecordStore("GameStore");
        } catch(Exception e) {
            ;
        }

        RecordStore store = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            writeUnlockedLevel(stream);
            stream.close();
            byte[] data = bytes.toByteArray();
            // A failure leaves no saved progress; the next save tries again.
            store = RecordStore.openRecordStore("GameStore", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch(Exception e) {
            try {
                store.closeRecordStore();
            } catch(Exception e1) {
                ;
            }
        }

    }

    /**
     * One int, read back by readUnlockedLevel.
     */
    private static final void writeUnlockedLevel(DataOutputStream stream) throws IOException {
        stream.writeInt(lastUnlockedLevel);
    }

    private static final void readUnlockedLevel(DataInputStream stream) throws IOException {
        lastUnlockedLevel = stream.readInt();
    }

    /**
     * Clears excludedUnit, so setExcluded must be called after it.
     */
    public static final void setFilter(int collision, int filter) {
        collisionMode = collision;
        filterMode = filter;
        excludedUnit = null;
    }

    public static final void setExcluded(Unit unit) {
        excludedUnit = unit;
    }

    /**
     * Mode 1 accepts kind 3, 2 kind 2, 3 kind 1, and 4 or more both kinds 1 and 3; mode 0 and the
     * excluded unit are always rejected.
     */
    private static boolean matchesFilter(Unit unit) {
        if(unit == excludedUnit) {
            return false;
        } else if(filterMode == 0) {
            return false;
        } else if(filterMode == 1) {
            return unit.kind == 3?true:false;
        } else if(filterMode == 2) {
            return unit.kind == 2?true:false;
        } else if(filterMode == 3) {
            return unit.kind == 1?true:false;
        } else {
            return unit.kind == 1 || unit.kind == 3;
        }
    }

    /**
     * Modes: 0 nothing, 1 lines with a special and bit 7 clear, 2 lines with bit 7 set, 4 whatever
     * movingUnit.canMoveTo refuses, any other mode the geometry test below.
     */
    public static boolean isSolidAt(int seg) {
        short line;
        // A segLines of -1 marks a seg with no line, and such a seg is never solid in any mode.
        if((line = segLines[seg]) == -1) {
            return false;
        } else if(collisionMode == 0) {
            return false;
        } else if(collisionMode == 1) {
            return lineSpecials[line] != 0 && (lineSpecials[line] & 128) == 0?true:false;
        } else if(collisionMode == 2) {
            return lineSpecials[line] != 0 && (lineSpecials[line] & 128) == 128?true:false;
        } else if(collisionMode == 4) {
            if(!movingUnit.canMoveTo(line, segSides[seg])) {
                return true;
            }

            return false;
        } else if(maxFloorHeight(line) >= minCeilingHeight(line)) {
            return true;
        } else {
            return (lineFlags[line] & 1) != 0?true:false;
        }
    }

    /**
     * Each entry is a kind byte then kind-specific data: kinds 0 and 1 a colour made opaque, kinds
     * 2 and 3 one texture byte, kind 4 three bytes (texture, alternate overlay, overlay). Any
     * other kind reads nothing more.
     */
    private static void readMaterials(DataInputStream stream) throws IOException {
        short count;
        textureKinds = new int[count = stream.readShort()];
        textureColors = new int[count];
        textureImages = new int[count];
        altOverlayImages = new int[count];
        overlayImages = new int[count];

        for(int index = 0; index < count; ++index) {
            textureKinds[index] = stream.readByte();
            int[] target;
            int slot;
            int value;
            if(textureKinds[index] == 0) {
                target = textureColors;
                slot = index;
                value = -16777216 | stream.readInt();
            } else if(textureKinds[index] == 1) {
                target = textureColors;
                slot = index;
                value = -16777216 | stream.readInt();
            } else if(textureKinds[index] == 3) {
                target = textureImages;
                slot = index;
                value = stream.readUnsignedByte();
            } else if(textureKinds[index] == 2) {
                target = textureImages;
                slot = index;
                value = stream.readUnsignedByte();
            } else {
                // Kind 4 stores two values directly and the third through the shared store below.
                if(textureKinds[index] != 4) {
                    continue;
                }

                textureImages[index] = stream.readUnsignedByte();
                altOverlayImages[index] = stream.readUnsignedByte();
                target = overlayImages;
                slot = index;
                value = stream.readUnsignedByte();
            }

            target[slot] = value;
        }

    }

    /**
     * Flags 65537 ask loadSlot to read pixels (bit 0) stored in rows (bit 16).
     */
    private static int ensureMaterialTexture(int index) {
        // Resource ids here are the stored byte plus 10, the same base that loadPaletteResource
        // subtracts to find a palette slot.
        return ensureSlot(10 + textureImages[index], 65537);
    }

    /**
     * The alternate overlay is used when the caller passes true.
     */
    private static int ensureOverlayTexture(int index, boolean alternate) {
        return ensureSlot(10 + (alternate?altOverlayImages:overlayImages)[index], 65537);
    }

    /**
     * Three slots are loaded for every material; entries a kind does not set are 0 and point at
     * resource 10.
     */
    private static void loadMaterialTextures(int index) {
        ensureMaterialTexture(index);
        ensureOverlayTexture(index, false);
        ensureOverlayTexture(index, true);
    }

    /**
     * Mirrors loadMaterialTextures, including its entries that are 0.
     */
    private static void releaseMaterialTextures(int index) {
        releaseTextureResource(10 + textureImages[index]);
        releaseTextureResource(10 + altOverlayImages[index]);
        releaseTextureResource(10 + overlayImages[index]);
    }

    /**
     * Длина вектора sqrt(x*x + y*y) в формате 16.16.
     */
    public static final int distanceScaled(int x, int y) {
        // Squares are summed in long, so components up to about ±32768.0 do not overflow before
        // the square root.
        return sqrt((int)((long)x*x + (long)y*y >> 16));
    }

    /**
     * Squared length in 16.16: (3.0, 4.0) gives 25.0.
     */
    private static int lengthSquared(int x, int y) {
        return (int)((long)x*x + (long)y*y >> 16);
    }

    /**
     * This divides by the length, so a zero-length vector would throw ArithmeticException;
     * vectorAngle checks for that first.
     */
    private static void normalizeVector(int[] vector) {
        // Length in 16.16; dividing each component by it gives a unit vector.
        int length = distanceScaled(vector[0], vector[1]);
        vector[0] = (int)(((long)vector[0] << 16)/length);
        vector[1] = (int)(((long)vector[1] << 16)/length);
    }

    /**
     * Keeps angles in 0 to 360 degrees, 16.16.
     */
    public static final int wrapAngle(int angle) {
        return wrapValue(angle, 0, 360 << 16);
    }

    /**
     * Returns a heading in 0 to 360 degrees: (1.0, 0) gives 270, (0, 1.0) gives 180, (-1.0, 0)
     * gives 90 and (0, -1.0) gives 0.
     */
    public static final int vectorAngle(int x, int y) {
        int[] vector;
        // Vectors so short that their squared length rounds to 0 in 16.16 return 0 instead of
        // dividing by zero.
        if((int)((long)(vector = new int[]{x, y})[0]*vector[0] + (long)vector[1]*vector[1] >> 16) == 0) {
            return 0;
        }
        normalizeVector(vector);
        return ((270 << 16) - acosSigned(vector[1], vector[0])) % (360 << 16);
    }

    /**
     * 16.16 dot product of (ax, ay) and (bx, by).
     */
    public static final int dotProduct(int ax, int ay, int bx, int by) {
        return fixedMul(ax, bx) + fixedMul(ay, by);
    }

    // 3x3 rotation about the Y axis followed by a zero translation (indices 9..11).
    private static void setRotationY(int[] matrix, int angle) {
        // Only the XZ terms depend on the angle; Y stays fixed.
        int sine = sin(angle);
        int cosine = cos(angle);
        matrix[8] = cosine;
        matrix[0] = cosine;
        matrix[2] = -sine;
        matrix[4] = 65536;
        matrix[6] = sine;
        matrix[11] = 0;
        matrix[10] = 0;
        matrix[9] = 0;
        matrix[7] = 0;
        matrix[5] = 0;
        matrix[3] = 0;
        matrix[1] = 0;
    }

    /**
     * result = point times the 3x3 part, read with matrix[3k] to matrix[3k + 2] as row k, plus the
     * translation in [9] to [11].
     */
    private static void transformPoint(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[1]*matrix[3] + (long)point[2]*matrix[6] >> 16) + matrix[9];
        result[1] = (int)((long)point[0]*matrix[1] + (long)point[1]*matrix[4] + (long)point[2]*matrix[7] >> 16) + matrix[10];
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[1]*matrix[5] + (long)point[2]*matrix[8] >> 16) + matrix[11];
    }

    /**
     * Leaves result[1] untouched; used for ground-plane points.
     */
    private static void transformPointXZ(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[2]*matrix[6] >> 16) + matrix[9];
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[2]*matrix[8] >> 16) + matrix[11];
    }

    /**
     * No translation, so it turns directions rather than positions.
     */
    private static void multiplyMatrixXZ(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[2]*matrix[6] >> 16);
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[2]*matrix[8] >> 16);
    }

    private static void readObjects(DataInputStream stream) throws IOException {
        // Counts and the actor arrays restart for each level.
        int count = stream.readUnsignedShort();
        totalEnemies = 0;
        totalItems = 0;
        actorCount = 0;
        actors = new Unit[count];
        actorSnapshot = new Unit[count];
        int index = count;

        while(--index >= 0) {
            int type = stream.readUnsignedByte();
            // Map units times 4096 reach world 16.16, the same as vertex << 12.
            int x = stream.readShort()*4096;
            int z = stream.readShort()*4096;
            int flags = stream.readUnsignedByte();
            // Facing 0 gives 90 degrees and each step turns 45 less: facing 2 gives 0 and facing 3
            // gives -45.
            int angle = (90 - 45*(flags & 7)) << 16;
            // the upper bits hold the set of difficulties the object appears in
            if(((flags >> 3) & (1 << difficulty)) != 0) {
                spawnObject(type, x, z, angle);
            }
        }

    }

    /**
     * The top three bits of type choose the category and the low five the variant: type 0x45 is
     * category 2, variant 5. Category 3 also becomes player, and unknown categories add nothing.
     */
    private static void spawnObject(int type, int x, int z, int angle) {
        Unit unit = null;
        int category = type >> 5;
        int variant = type & 0x1f;
        if(category == 3) {
            Unit created = new Unit();
            player = created;
            unit = created;
            created.spawnPlayer(x, z, angle);
        } else if(category == 1) {
            (unit = new Unit()).spawn(x, z, angle, variant);
            totalEnemies++;
        } else if(category == 2) {
            (unit = new Unit()).spawnItem(x, z, variant);
            if(unit.countsAsItem()) {
                totalItems++;
            }
        } else if(category == 4) {
            (unit = new Unit()).spawnCorpse(x, z, variant);
        }

        if(unit != null) {
            addObject(unit);
        }
    }

    private static void updateActors() {
        // The snapshot only grows, so its tail may hold stale references past actorCount.
        if(actorSnapshot == null || actorSnapshot.length < actorCount) {
            actorSnapshot = new Unit[actorCount];
        }

        int count = actorCount;
        // Updating from a copy lets units add or remove themselves during the pass: removed units
        // still get this tick's update and new ones wait for the next.
        System.arraycopy(actors, 0, actorSnapshot, 0, actorCount);
        Unit[] snapshot = actorSnapshot;
        int index = count;

        while(--index >= 0) {
            snapshot[index].update();
        }

    }

    /**
     * Grows by doubling, with at least 16 entries.
     */
    public static final void addObject(Unit unit) {
        if(actorCount >= actors.length) {
            actors = resizeUnits(actors, maxOf(2*actors.length, 16));
        }

        actors[actorCount++] = unit;
    }

    public static final void removeObject(Unit unit) {
        int index = actorCount;

        while(--index >= 0) {
            if(actors[index] == unit) {
                // The last unit fills the gap, so order is not preserved.
                actors[index] = actors[--actorCount];
                break;
            }
        }

    }

    /**
     * Asks each unit in the moved sector to recompute its height.
     */
    private static void refreshUnitHeights(int sector) {
        int index = actorCount;

        while(--index >= 0) {
            Unit unit;
            if((unit = actors[index]).sector == sector) {
                unit.computeHeight();
            }
        }

    }

    /**
     * The resource stream holds a packed 4-bit-per-channel palette.
     */
    private static void loadPalette(int slot, DataInputStream stream) throws IOException {
        palettes[slot] = expandPalette(readShortArray(stream));
    }

    /**
     * Errors are swallowed and leave the slot empty.
     */
    private static void tryLoadPalette(int slot, DataInputStream stream) {
        try {
            loadPalette(slot, stream);
        } catch(Exception e) {
            ;
        }
    }

    // Slots below 38 are reserved for palettes loaded from resources.
    private static final int findFreePaletteSlot() {
        int slot;
        for(slot = 38; slot < palettes.length && palettes[slot] != null; slot++) {
        }

        if(slot < palettes.length) {
            return slot;
        }

        // Doubles the array and returns the first new slot, the old length.
        palettes = resizeIntMatrix(palettes, palettes.length << 1);
        return palettes.length / 2;
    }

    /**
     * Returns the run-time slot, which freePalette releases.
     */
    private static int storePalette(int[] shape) {
        int slot = findFreePaletteSlot();
        palettes[slot] = shape;
        return slot;
    }

    private static int[] getPalette(int slot) {
        return palettes[slot];
    }

    private static void freePalette(int slot) {
        palettes[slot] = null;
    }

    /**
     * Reads from a stream already positioned at a palette, only when the slot is empty.
     */
    private static int loadPaletteFrom(int resource, DataInputStream stream) {
        int slot = resource - 10;
        if(palettes[slot] == null) {
            tryLoadPalette(slot, stream);
        }

        return slot;
    }

    /**
     * Resource ids 10 to 47 map to palette slots 0 to 37.
     */
    public static final int loadPaletteResource(int resource) {
        int slot = resource - 10;
        if(palettes[slot] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(resource));
                tryLoadPalette(slot, stream);
                stream.close();
            } catch(Exception e) {
                ;
            }
        }

        return slot;
    }

    private static void unloadPaletteResource(int resource) {
        freePalette(resource - 10);
    }

    // Precomputes 15 darker variants of every palette and animated colour; index 15 is the original.
    private static void buildFadeTables() {
        // The table is sized before any faded palettes are stored, so palettes created here do not get
        // fade ramps of their own.
        fadedPalettes = new short[palettes.length][];
        // Fade ramps are built only for palettes loaded at this point, so runGameSetupStep loads
        // textures before calling this.
        int shape = fadedPalettes.length;

        while(--shape >= 0) {
            if(palettes[shape] != null) {
                fadedPalettes[shape] = new short[16];
                fadedPalettes[shape][15] = (short)shape;
                int level = 15;

                while(--level >= 0) {
                    // amount runs from 65536 at level 0 down to 4370 at level 14 (65536 -
                    // 14*65536/15). Level 15 reuses the source palette itself.
                    fadedPalettes[shape][level] = (short)createFadedPalette(shape, 0, 65536 - level*65536/15);
                }
            }
        }

        // Kind 1 materials fade with light; kind 0 colours never do.
        fadedColors = new int[textureColors.length][];
        int material = textureColors.length;

        while(--material >= 0) {
            if(textureKinds[material] == 1) {
                fadedColors[material] = new int[16];
                fadedColors[material][15] = textureColors[material];
                int level = 15;

                while(--level >= 0) {
                    fadedColors[material][level] = blendColor(textureColors[material], 0, 65536 - level*65536/15);
                }
            }
        }

    }

    /**
     * Safe to call twice: ramps already freed are skipped.
     */
    private static void freeFadeTables() {
        if(fadedPalettes != null) {
            int shape = fadedPalettes.length;

            while(--shape >= 0) {
                if(fadedPalettes[shape] != null) {
                    // Only levels 0 to 14 are freed. Level 15 is the original palette and must stay
                    // loaded.
                    int level = 15;

                    while(--level >= 0) {
                        if(fadedPalettes[shape][level] != -1) {
                            freePalette(fadedPalettes[shape][level]);
                            fadedPalettes[shape][level] = -1;
                        }
                    }

                    fadedPalettes[shape] = null;
                }
            }
        }

    }

    /**
     * light is 0 to 255 and its top four bits pick the level: light 200 gives level 12.
     */
    private static int getFadedPalette(int shape, int light) {
        return fadedPalettes[shape][light >> 4];
    }

    /**
     * Kind-1 colours fade and then get the current tint; other colours are returned as stored,
     * untinted.
     */
    private static int getFadedColor(int material, int light) {
        if(textureKinds[material] == 1) {
            return tintColor(fadedColors[material][light >> 4]);
        }

        return textureColors[material];
    }

    /**
     * Blends every entry toward target by amount and stores the result in a new run-time slot.
     */
    private static int createFadedPalette(int shape, int target, int amount) {
        int[] source;
        int[] result = new int[(source = getPalette(shape)).length];
        int index = source.length;

        while(--index >= 0) {
            int color;
            // Entries whose alpha is 0 become 0.
            if(((color = blendColor(source[index], target, amount)) & ~0xffffff) == 0) {
                color = 0;
            }

            result[index] = color;
        }

        return storePalette(result);
    }

    /**
     * 176 * 196 = 34496.
     */
    private static void allocateFrameBuffer() {
        frameBuffer = new int[34496];
    }

    private static void freeFrameBuffer() {
        frameBuffer = null;
    }

    /**
     * Scan length 176: one frame buffer row per screen row.
     */
    private static void drawFrameBuffer(Graphics graphics, boolean processAlpha) {
        graphics.drawRGB(frameBuffer, 0, 176, 0, 0, 176, 196, processAlpha);
    }

    // Bresenham line into the 176-pixel-wide frame buffer.
    private static void drawLine(int x1, int y1, int x2, int y2, int color) {
        // No bounds checks; drawClippedLine keeps both ends inside the buffer first.
        int dx = x2 - x1;
        int dy = y2 - y1;
        int stepX;
        if(dx < 0) {
            dx = -dx;
            stepX = -1;
        } else {
            stepX = 1;
        }

        int stepY;
        if(dy < 0) {
            dy = -dy;
            stepY = -176;
        } else {
            stepY = 176;
        }

        // The offset steps 1 per x and 176 per y. The loop draws the larger delta's count of
        // pixels starting at the first end, so the last end is not drawn.
        int offset = x1*1 + y1*176;
        if(dy <= dx) {
            int doubleDx = dx + dx;
            int doubleDy = dy + dy;
            int error = -dx;
            int remaining = dx;

            while(remaining-- > 0) {
                frameBuffer[offset] = color;
                offset += stepX;
                if((error += doubleDy) > 0) {
                    offset += stepY;
                    error -= doubleDx;
                }
            }

            return;
        }

        int doubleDy = dy + dy;
        int doubleDx = dx + dx;
        int error = -dy;
        int remaining = dy;

        while(remaining-- > 0) {
            frameBuffer[offset] = color;
            offset += stepY;
            if((error += doubleDx) > 0) {
                offset += stepX;
                error -= doubleDy;
            }
        }

    }

    /**
     * Liang-Barsky test with the starting bounds entry 0 and exit 1: a denominator of 0 means
     * parallel, kept only when the line is inside (numerator <= 0).
     */
    private static final boolean clipEnter(int numerator, int denominator) {
        if(denominator == 0) {
            return numerator <= 0? true : false;
        }

        if(denominator > 0) {
            if(numerator > denominator) {
                return false;
            }

            if(numerator > 0) {
                clipEnterNum = numerator;
                clipEnterDen = denominator;
            }
        } else {
            if(numerator > 0) {
                return false;
            }

            if(numerator > denominator) {
                clipExitNum = -numerator;
                clipExitDen = -denominator;
            }
        }

        return true;
    }

    /**
     * Same test against the current fractions, comparing by cross-multiplication instead of
     * dividing.
     */
    private static final boolean clipTest(int numerator, int denominator) {
        if(denominator == 0) {
            return numerator <= 0? true : false;
        }

        if(denominator > 0) {
            if(numerator*clipExitDen > clipExitNum*denominator) {
                return false;
            }

            if(numerator*clipEnterDen > clipEnterNum*denominator) {
                clipEnterNum = numerator;
                clipEnterDen = denominator;
            }
        } else {
            if(numerator*clipEnterDen > clipEnterNum*denominator) {
                return false;
            }

            if(numerator*clipExitDen > clipExitNum*denominator) {
                clipExitNum = -numerator;
                clipExitDen = -denominator;
            }
        }

        return true;
    }

    // Clips the line against the 176x196 screen (Liang-Barsky) before drawing it.
    private static void drawClippedLine(int x1, int y1, int x2, int y2, int color) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        clipEnterNum = 0;
        clipEnterDen = 1;
        clipExitNum = 1;
        clipExitDen = 1;
        // The four tests are x >= 0, x <= 175, y >= 0 and y <= 195.
        if(clipEnter(-x1, dx) && clipTest(x1 - 176 + 1, -dx) && clipTest(-y1, dy) && clipTest(y1 - 196 + 1, -dy)) {
            // Exit is applied before entry, since entry moves x1 and y1 that the exit cut is
            // measured from.
            if(clipExitNum < clipExitDen) {
                x2 = x1 + clipExitNum*dx/clipExitDen;
                y2 = y1 + clipExitNum*dy/clipExitDen;
            }

            if(clipEnterNum > 0) {
                x1 += clipEnterNum*dx/clipEnterDen;
                y1 += clipEnterNum*dy/clipEnterDen;
            }

            drawLine(x1, y1, x2, y2, color);
        }

    }

    // Sprite pixels are stored column by column; index 0 is transparent.
    private static void drawSprite(int x, int y, int slot, int palette) {
        int[] target = frameBuffer;
        byte[] pixels = slotPixels(slot);
        int width = slotWidth(slot);
        // Only the right and bottom edges are clipped, so x and y must not be negative.
        if(x + width > 176) {
            width = 176 - x;
        }

        int height;
        int visibleHeight = height = slotHeight(slot);
        if(y + visibleHeight > 196) {
            visibleHeight = 196 - y;
        }

        // Palette effects of the current render mode apply here too.
        int[] colors = applyPaletteFx(palette);
        int offset = x*1 + y*176;
        int source = 0;
        int column = width;

        while(--column >= 0) {
            int row = visibleHeight;

            while(--row >= 0) {
                byte pixel;
                if((pixel = pixels[source++]) != 0) {
                    target[offset] = colors[pixel];
                }

                offset += 176;
            }

            // Skips the rows cut off at the bottom so the next column starts at its first texel.
            source += height - visibleHeight;
            offset += 1 - 176*visibleHeight;
        }

    }

    /**
     * Sets up span tables, sprite queue and palette buffers; the frame buffer is a separate setup
     * step.
     */
    private static void allocateRenderBuffers() {
        allocateEdgeTables();
        allocSpriteQueue();
        allocPaletteBuffers();
    }

    /**
     * Palette buffers stay allocated.
     */
    private static void freeRenderBuffers() {
        freeEdgeTables();
        freeSpriteQueue();
    }

    /**
     * Clears the spans and sprite queue for a new frame and sets the kind-2 texture shift.
     */
    private static void beginScene() {
        resetEdges();
        clearSpriteQueue();
        // 128159 is about 1.9556 in 16.16, so one full turn shifts the texture about 704 pixels.
        skyOffset = fixedMul(128159, -angle) >> 16;
    }

    /**
     * Sprites are drawn after all walls and flats, clipped by the spans recorded while walls were
     * drawn.
     */
    private static void finishFrame() {
        drawSortedObjects();
    }

    /**
     * Used for kind-2 materials on walls and ceilings; the texture position depends only on the
     * screen, not on depth.
     */
    private static final void drawTexturedColumn(int[] target, int x, int top, int bottom, byte[] texture, int[] palette) {
        int offset = x*1 + top*176;
        // The sky texture is 128x128 and stored by columns. The column is wrapped into 0..127, while
        // the row wraps with & 0x7f, so row 130 reads row 2.
        int column = wrapValue(x*1 - skyOffset, 0, 127)*128;
        int row = top*1;
        int count = bottom - top;

        while(--count >= 0) {
            target[offset] = palette[texture[column + (row & 0x7f)]];
            offset += 176;
            row++;
        }

    }

    /**
     * Perspective flat fill for one column: depth changes by depthStep per row and u and v are
     * divided by it. Textures here are 64 x 64 in rows.
     */
    private static final void fillTextureRows(int[] screen, int i, int yStart, int yEnd, int depth,
            byte[] texture, int[] palette,
            int depthStep, int u, int v, int uOffset, int vOffset) {
        int index = i * 1 + yStart * 176;
        int uScaled = u << 10;
        int vScaled = v << 10;
        try {
            int count = yEnd - yStart;
            while (--count >= 0) {
                // If depth >> 6 reaches 0 the division throws and the catch leaves the rest of the
                // column unpainted.
                int scale = depth >> 6;
                screen[index] = palette[texture[(vScaled / scale + vOffset >> 10 & 0xFC0) + (uScaled / scale + uOffset >> 16 & 0x3F)]];
                index += 176;
                depth += depthStep;
            }
            return;
        } catch (ArithmeticException e) {
            return;
        }
    }

    /**
     * One wall column: v advances by vStep per row, shifted left 9 so its integer part lands in
     * the top 7 bits.
     */
    private static final void fillShadedRows(int[] screen, int i, int vStart, int vStep, int top, int bottom, int u, byte[] texture, int[] palette) {
        int index = i * 1 + top * 176;
        int texColumn = u >> 16 << 7;
        int v = vStart << 9;
        int dv = vStep << 9;
        int count = bottom - top;
        while (--count >= 0) {
            // v >>> 25 is the integer part of a 16.16 value modulo 128; for example, x = 130 <<
            // 16 gives texel 2. texColumn selects a run of 128 texels, so these textures are laid
            // out as 128-texel columns.
            screen[index] = palette[texture[texColumn + (v >>> 25)]];
            index += 176;
            v += dv;
        }
        return;
    }

    /**
     * Texel 0 is transparent, so this draws the overlay over what fillShadedRows painted.
     */
    private static final void fillShadedRowsSkipZero(int[] screen, int i, int vStart, int vStep, int top, int bottom, int u, byte[] texture, int[] palette) {
        int index = i * 1 + top * 176;
        int texColumn = u >> 16 << 7;
        int v = vStart << 9;
        int dv = vStep << 9;
        byte texel;
        int count = bottom - top;
        while (--count >= 0) {
            if ((texel = texture[texColumn + (v >>> 25)]) != 0) {
                screen[index] = palette[texel];
            }
            index += 176;
            v += dv;
        }
        return;
    }

    /**
     * Fills rows from to to - 1 in one column with a single colour.
     */
    private static final void fillSolidRows(int[] screen, int i, int color, int from, int to) {
        int index = i * 1 + from * 176;
        int count = (to - from) * 1;
        while (--count >= 0) {
            screen[index] = color;
            index += 176;
        }
        return;
    }

    /**
     * For the columns a seg covers, fills the ceiling from the open top down to the ceiling edge
     * and the floor from the floor edge to the open bottom. Rows use 24.8 fixed point, and u, v
     * and scale are stored divided by depth so they change linearly across the screen.
     */
    private static final void drawFlats(int x, int scaleStart, int xEnd, int scaleEnd, int floorHeight,
            int ceilingHeight, int worldXStart, int worldXEnd, int worldZStart, int worldZEnd, int floorTexture,
            int ceilingTexture, int light) {
        int eyeHeight = cameraPosition[1];
        // -22528 is -88 * 256 and 25088 is 98 * 256, so a row >> 8 is 98 - 88 * (height - eye) /
        // depth: a floor 1.0 below the eye at depth 2.0 lands on row 142.
        int floorRow = fixedMul(-22528, fixedMul(floorHeight - eyeHeight, scaleStart)) + 25088;
        int floorRowEnd = fixedMul(-22528, fixedMul(floorHeight - eyeHeight, scaleEnd)) + 25088;
        int ceilingRow = fixedMul(-22528, fixedMul(ceilingHeight - eyeHeight, scaleStart)) + 25088;
        int ceilingRowEnd = fixedMul(-22528, fixedMul(ceilingHeight - eyeHeight, scaleEnd)) + 25088;
        // World x and z times 16 are the flat texture coordinates, 16 texels per world unit.
        int shA = 16 * cameraPosition[0];
        int uStart = fixedMul(16 * worldXStart - shA, scaleStart);
        int uEnd = fixedMul(16 * worldXEnd - shA, scaleEnd);
        int shB = 16 * cameraPosition[2];
        int vStart = fixedMul(16 * worldZStart - shB, scaleStart);
        int vEnd = fixedMul(16 * worldZEnd - shB, scaleEnd);
        int firstColumn;
        // Columns before clipLeft are cut off by moving the start forward and interpolating every
        // per-column value by the same fraction of the span.
        if ((firstColumn = maxOf(x, clipLeft)) != x) {
            // Columns before clipLeft are cut by moving the start forward and interpolating every
            // per-column value by the same fraction.
            int frac = fixedDiv((firstColumn - x), (xEnd - x));
            floorRow = interpolate(floorRow, floorRowEnd, frac);
            ceilingRow = interpolate(ceilingRow, ceilingRowEnd, frac);
            scaleStart = interpolate(scaleStart, scaleEnd, frac);
            uStart = interpolate(uStart, uEnd, frac);
            vStart = interpolate(vStart, vEnd, frac);
            x = firstColumn;
        }
        if (x >= xEnd || x == xEnd) {
            return;
        }
        int lastColumn;
        // The far end is cut at clipRight the same way, interpolating back from the end values.
        if ((lastColumn = minValue(xEnd, clipRight)) != xEnd) {
            int frac = fixedDiv((xEnd - lastColumn), (xEnd - x));
            floorRowEnd = interpolate(floorRowEnd, floorRow, frac);
            ceilingRowEnd = interpolate(ceilingRowEnd, ceilingRow, frac);
            scaleEnd = interpolate(scaleEnd, scaleStart, frac);
            uEnd = interpolate(uEnd, uStart, frac);
            vEnd = interpolate(vEnd, vStart, frac);
            xEnd = lastColumn;
        }
        if (xEnd < x || x == xEnd) {
            return;
        }
        // Steps are whole-division per column, so long spans lose the remainder.
        int columns = xEnd - x;
        // columns is at least 1 here because of the returns above.
        int dxl = (floorRowEnd - floorRow) / columns;
        int dxr = (ceilingRowEnd - ceilingRow) / columns;
        int dScale = (scaleEnd - scaleStart) / columns;
        int du = (uEnd - uStart) / columns;
        int dv = (vEnd - vStart) / columns;
        // Per-row depth steps of the two flats; a flat at eye height gets 0 and is never textured.
        int mA = (floorHeight - eyeHeight) != 0 ? reciprocal(fixedMul(-5767168, (floorHeight - eyeHeight))) : 0;
        int mB = (ceilingHeight - eyeHeight) != 0 ? reciprocal(fixedMul(-5767168, (ceilingHeight - eyeHeight))) : 0;
        int paletteA;
        byte[] texA = slotPixels((paletteA = ensureMaterialTexture(floorTexture)));
        int floorType = textureKinds[floorTexture];
        int shadeA = getFadedPalette(paletteA, light);
        int paletteB;
        byte[] texB = slotPixels((paletteB = ensureMaterialTexture(ceilingTexture)));
        int ceilingType = textureKinds[ceilingTexture];
        // Kind-2 ceilings ignore sector light.
        int shadeB = getFadedPalette(paletteB, ceilingType == 2 ? 255 : light);
        int[] screen = frameBuffer;
        int[] palA = applyPaletteFx(shadeA);
        int[] palB = applyPaletteFx(shadeB);
        int floorColor = getFadedColor(floorTexture, light);
        int ceilingColor = getFadedColor(ceilingTexture, light);
        byte[] packed = spanLayer;
        short[][] edgesA = spanTop;
        short[][] edgesB = spanBottom;
        while (--columns >= 0) {
            short sA = edgesA[x][packed[x]];
            short sB = edgesB[x][packed[x]];
            int yA;
            int ceilingEnd;
            // The ceiling covers rows from the open top to its edge, clamped inside the open span.
            if ((ceilingEnd = clampValue((yA = ceilingRow >> 8), sA, sB)) > sA) {
                if (ceilingType == 3) {
                    fillTextureRows(screen, x, sA, ceilingEnd, scaleStart - mB * (yA - sA), texB, palB, mB, uStart, vStart, shA, shB);
                } else if (ceilingType == 2) {
                    drawTexturedColumn(screen, x, sA, ceilingEnd, texB, palB);
                } else {
                    fillSolidRows(screen, x, ceilingColor, sA, ceilingEnd);
                }
            }
            int yB;
            int floorStart;
            // The floor starts no higher than where the ceiling ended, so the two never overlap.
            if ((floorStart = clampValue((yB = floorRow >> 8), ceilingEnd, sB)) < sB) {
                if (floorType == 3) {
                    fillTextureRows(screen, x, floorStart, sB, scaleStart + (mA * (floorStart - yB)), texA, palA, mA, uStart, vStart, shA, shB);
                } else {
                    fillSolidRows(screen, x, floorColor, floorStart, sB);
                }
            }
            floorRow += dxl;
            ceilingRow += dxr;
            scaleStart += dScale;
            uStart += du;
            vStart += dv;
            x++;
        }
        return;
    }

    private static final void narrowSpans(int x, int scaleStart, int xEnd, int scaleEnd, int topHeight, int bottomHeight) {
        int eyeHeight = cameraPosition[1];
        int topRow = fixedMul(-22528, fixedMul(topHeight - eyeHeight, scaleStart)) + 25088;
        int bottomRow = fixedMul(-22528, fixedMul(bottomHeight - eyeHeight, scaleStart)) + 25088;
        int topRowEnd = fixedMul(-22528, fixedMul(topHeight - eyeHeight, scaleEnd)) + 25088;
        int bottomRowEnd = fixedMul(-22528, fixedMul(bottomHeight - eyeHeight, scaleEnd)) + 25088;
        int firstColumn;
        if ((firstColumn = clampFirst(x)) != x) {
            int frac = fixedDiv((firstColumn - x), (xEnd - x));
            topRow = interpolate(topRow, topRowEnd, frac);
            bottomRow = interpolate(bottomRow, bottomRowEnd, frac);
            scaleStart = interpolate(scaleStart, scaleEnd, frac);
            x = firstColumn;
        }
        if (x >= xEnd || x == xEnd) {
            return;
        }
        int lastColumn;
        if ((lastColumn = clampLast(xEnd)) != xEnd) {
            int frac = fixedDiv((xEnd - lastColumn), (xEnd - x));
            topRowEnd = interpolate(topRowEnd, topRow, frac);
            bottomRowEnd = interpolate(bottomRowEnd, bottomRow, frac);
            scaleEnd = interpolate(scaleEnd, scaleStart, frac);
            xEnd = lastColumn;
        }
        if (xEnd < x || x == xEnd) {
            return;
        }
        int columns = xEnd - x;
        int dxl = (topRowEnd - topRow) / columns;
        int dxr = (bottomRowEnd - bottomRow) / columns;
        int dScale = (scaleEnd - scaleStart) / columns;
        byte[] packed = spanLayer;
        short[][] edgesA = spanTop;
        short[][] edgesB = spanBottom;
        int[][] levels = spanScale;
        while (--columns >= 0) {
            int newTop = clampValue(topRow >> 8, 0, 196);
            int newBottom = clampValue(bottomRow >> 8, 0, 196);
            if (levels[x][packed[x]] != scaleStart && packed[x] < 15) {
                packed[x]++;
                edgesA[x][packed[x]] = edgesA[x][packed[x] - 1];
                edgesB[x][packed[x]] = edgesB[x][packed[x] - 1];
            }
            byte slot = packed[x];
            if (newTop > edgesA[x][slot]) {
                edgesA[x][slot] = (short) newTop;
            }
            if (newBottom < edgesB[x][slot]) {
                edgesB[x][slot] = (short) newBottom;
            }
            levels[x][slot] = scaleStart;
            topRow += dxl;
            bottomRow += dxr;
            scaleStart += dScale;
            x++;
        }
        if (advanceEdges()) {
            setupFrustum(clipLeft, clipRight);
        }
        return;
    }

    private static final void drawWallPiece(int x, int scaleStart, int xEnd, int scaleEnd, int topHeight,
            int bottomHeight, int texUStart, int texUEnd, int texture, int light, int anchorHeight, int texVOffset,
            int line) {
        if (topHeight > bottomHeight) {
            int eyeHeight = cameraPosition[1];
            int topRow = fixedMul(-22528, fixedMul(topHeight - eyeHeight, scaleStart)) + 25088;
            int bottomRow = fixedMul(-22528, fixedMul(bottomHeight - eyeHeight, scaleStart)) + 25088;
            int topRowEnd = fixedMul(-22528, fixedMul(topHeight - eyeHeight, scaleEnd)) + 25088;
            int bottomRowEnd = fixedMul(-22528, fixedMul(bottomHeight - eyeHeight, scaleEnd)) + 25088;
            int u0 = fixedMul(texUStart, scaleStart);
            int u1 = fixedMul(texUEnd, scaleEnd);
            int firstColumn;
            if ((firstColumn = clampFirst(x)) != x) {
                int frac = fixedDiv((firstColumn - x), (xEnd - x));
                topRow = interpolate(topRow, topRowEnd, frac);
                bottomRow = interpolate(bottomRow, bottomRowEnd, frac);
                u0 = interpolate(u0, u1, frac);
                scaleStart = interpolate(scaleStart, scaleEnd, frac);
                x = firstColumn;
            }
            if (x >= xEnd || x == xEnd) {
                return;
            }
            int lastColumn;
            if ((lastColumn = clampLast(xEnd)) != xEnd) {
                int frac = fixedDiv((xEnd - lastColumn), (xEnd - x));
                topRowEnd = interpolate(topRowEnd, topRow, frac);
                bottomRowEnd = interpolate(bottomRowEnd, bottomRow, frac);
                u1 = interpolate(u1, u0, frac);
                scaleEnd = interpolate(scaleEnd, scaleStart, frac);
                xEnd = lastColumn;
            }
            if (xEnd < x || x == xEnd) {
                return;
            }
            int columns = xEnd - x;
            int dxl = (topRowEnd - topRow) / columns;
            int dxr = (bottomRowEnd - bottomRow) / columns;
            int du = (u1 - u0) / columns;
            int dScale = (scaleEnd - scaleStart) / columns;
            int paletteA;
            // This mask wraps the horizontal texture coordinate, which works only when
            // slotWidth is a power of two; for example, 64 gives 63 << 16.
            int uMaskA = (slotWidth((paletteA = ensureMaterialTexture(texture))) - 1) << 16;
            byte[] texA = slotPixels(paletteA);
            int materialType = textureKinds[texture];
            int shadeA = getFadedPalette(paletteA, materialType == 2 ? 255 : light);
            int paletteB;
            int uMaskB = (slotWidth((paletteB = ensureOverlayTexture(texture, isBlendable(line)))) - 1) << 16;
            byte[] texB = slotPixels(paletteB);
            int shadeB = getFadedPalette(paletteB, 255);
            int[] palA = applyPaletteFx(shadeA);
            int[] palB = applyPaletteFx(shadeB);
            int[] screen = frameBuffer;
            int solidColor = getFadedColor(texture, light);
            byte[] packed = spanLayer;
            short[][] edgesA = spanTop;
            short[][] edgesB = spanBottom;
            int baseOffset = texVOffset + -16 * (eyeHeight - anchorHeight);
            while (--columns >= 0) {
                short sA = edgesA[x][packed[x]];
                short sB = edgesB[x][packed[x]];
                int mid = clampValue((topRow >> 8), sA, sB);
                int yB;
                if ((yB = clampValue((bottomRow >> 8), mid, sB)) > mid) {
                    if (materialType == 3 || materialType == 4) {
                        int recip = reciprocal(scaleStart);
                        int u = fixedMul(u0, recip) & uMaskA;
                        int vStep = fixedDiv(recip, 360448);
                        int vStart = baseOffset + vStep * (mid - 98);
                        fillShadedRows(screen, x, vStart, vStep, mid, yB, u, texA, palA);
                        if (materialType == 4) {
                            fillShadedRowsSkipZero(screen, x, vStart, vStep, mid, yB, fixedMul(u0, recip) & uMaskB, texB, palB);
                        }
                    } else if (materialType == 2) {
                        drawTexturedColumn(screen, x, mid, yB, texA, palA);
                    } else {
                        fillSolidRows(screen, x, solidColor, mid, yB);
                    }
                    // Records that this wall drew at least one column. drawSeg turns this
                    // into flag 8 of lineFlags.
                    columnDrawn = true;
                }
                topRow += dxl;
                bottomRow += dxr;
                u0 += du;
                scaleStart += dScale;
                x++;
            }
        }
        return;
    }

    private static boolean drawSubsector(int subsector) {
        int first = subsectorFirstSegs[subsector];
        int count = subsectorSegCounts[subsector];
        while (--count >= 0) {
            drawSeg(subsector, first);
            first++;
        }
        // When clipLeft has met clipRight, no column is left open.
        if (clipLeft >= clipRight) {
            return true;
        }
        return false;
    }

    private static final void drawSeg(int subsector, int seg) {
        short line;
        if ((line = segLines[seg]) == -1) {
            return;
        }
        int vertexA = segVertices[seg << 1] << 1;
        int vertexB = segVertices[(seg << 1) + 1] << 1;
        int x0 = vertices[vertexA] << 12;
        int y0 = vertices[vertexA + 1] << 12;
        int x1 = vertices[vertexB] << 12;
        int y1 = vertices[vertexB + 1] << 12;
        if (segmentOutside(x0, y0, x1, y1)) {
            return;
        }
        byte side = segSides[seg];
        short sideIndex = line == -1 ? -1 : lineSides[(line << 1) + side];
        int d0 = (((x0 >> 12) * viewMatrix[2] + (y0 >> 12) * viewMatrix[8]) >> 4) + viewMatrix[11];
        int d1 = (((x1 >> 12) * viewMatrix[2] + (y1 >> 12) * viewMatrix[8]) >> 4) + viewMatrix[11];
        if (d0 >= 8388 || d1 >= 8388) {
            int p0 = (((x0 >> 12) * viewMatrix[0] + (y0 >> 12) * viewMatrix[6]) >> 4) + viewMatrix[9];
            int p1 = (((x1 >> 12) * viewMatrix[0] + (y1 >> 12) * viewMatrix[6]) >> 4) + viewMatrix[9];
            int uEnd;
            int uStart;
            int sx0 = x0;
            int sx1 = x1;
            int sy0 = y0;
            int sy1 = y1;
            if (sideIndex == -1) {
                uEnd = (uStart = 0);
            } else {
                // uStart is the texture u at the first end and uEnd the u at the second; they differ by
                // segLengths.
                uEnd = (uStart = (segOffsets[seg] + sideOffsetX[sideIndex]) * 65536) + segLengths[seg] * 65536;
            }
            if (d0 < 8388) {
                int frac = fixedDiv((8388 - d0), (d1 - d0));
                d0 = 8388;
                p0 = interpolate(p0, p1, frac);
                sx0 = interpolate(sx0, sx1, frac);
                sy0 = interpolate(sy0, sy1, frac);
                uStart = interpolate(uStart, uEnd, frac);
            }
            if (d1 < 8388) {
                int frac = fixedDiv((8388 - d1), (d0 - d1));
                d1 = 8388;
                p1 = interpolate(p1, p0, frac);
                sx1 = interpolate(sx1, sx0, frac);
                sy1 = interpolate(sy1, sy0, frac);
                uEnd = interpolate(uEnd, uStart, frac);
            }
            int xa;
            int xb;
            if ((xa = fixedMul(88, fixedDiv(p0, d0)) + 88) >= clipRight || (xb = fixedMul(88, fixedDiv(p1, d1)) + 88) <= clipLeft || xa >= xb || xa == xb) {
                return;
            }
            int ra = reciprocal(d0);
            int rb = reciprocal(d1);
            // frontSector is the sector on the drawn side of the line.
            int frontSector = sideIndex == -1 ? sectorOfSubsector(subsector) : sideSectors[sideIndex];
            int light = sectorLights[frontSector] & 0xFF;
            int ceilingHeight = ceilingHeights[frontSector] << 12;
            int floorHeight = floorHeights[frontSector] << 12;
            byte absVal = ceilingTextures[frontSector];
            drawFlats(xa, ra, xb, rb, floorHeight, ceilingHeight, sx0, sx1, sy0, sy1, floorTextures[frontSector], absVal, light);
            // A line with no side here, or one that isLeftOf rejects, only narrows the columns to
            // between the front ceiling and floor rows; no wall texture is drawn.
            if (sideIndex == -1 || isLeftOf(x0, y0, x1, y1)) {
                narrowSpans(xa, ra, xb, rb, ceilingHeight, floorHeight);
                return;
            }
            columnDrawn = false;
            int gapFloor = floorHeight;
            int gapCeiling = ceilingHeight;
            short backSideIndex;
            // This is the other side of the line. When it exists, its ceiling (backCeilingHeight) and floor
            // (backFloorHeight) shape the upper and lower pieces and the opening left for later walls.
            if ((backSideIndex = lineSides[(line << 1) + 1 - side]) != -1) {
                byte backSector = sideSectors[backSideIndex];
                int backCeilingHeight = ceilingHeights[backSector] << 12;
                int backFloorHeight = floorHeights[backSector] << 12;
                gapFloor = maxOf(gapFloor, backFloorHeight);
                gapCeiling = minValue(gapCeiling, backCeilingHeight);
                byte upperTexture;
                if ((upperTexture = sideUpper[sideIndex]) != -1) {
                    int offA = sideOffsetY[sideIndex] << 16;
                    if ((lineFlags[line] & 2) != 0) {
                        drawWallPiece(xa, ra, xb, rb, ceilingHeight, maxOf(backCeilingHeight, floorHeight), uStart, uEnd, upperTexture, light, ceilingHeight, offA, line);
                    } else {
                        drawWallPiece(xa, ra, xb, rb, ceilingHeight, maxOf(backCeilingHeight, floorHeight), uStart, uEnd, upperTexture, light, backCeilingHeight, offA, line);
                    }
                }
                byte lowerTexture;
                if ((lowerTexture = sideLower[sideIndex]) != -1) {
                    int offB = sideOffsetY[sideIndex] << 16;
                    if ((lineFlags[line] & 4) != 0) {
                        drawWallPiece(xa, ra, xb, rb, minValue(backFloorHeight, ceilingHeight), floorHeight, uStart, uEnd, lowerTexture, light, ceilingHeight, offB, line);
                    } else {
                        drawWallPiece(xa, ra, xb, rb, minValue(backFloorHeight, ceilingHeight), floorHeight, uStart, uEnd, lowerTexture, light, backFloorHeight, offB, line);
                    }
                }
            }
            byte middleTexture;
            if ((middleTexture = sideMiddle[sideIndex]) != -1) {
                int offC = sideOffsetY[sideIndex] << 16;
                if ((lineFlags[line] & 4) != 0) {
                    drawWallPiece(xa, ra, xb, rb, ceilingHeight, floorHeight, uStart, uEnd, middleTexture, light, floorHeight, offC, line);
                } else {
                    drawWallPiece(xa, ra, xb, rb, ceilingHeight, floorHeight, uStart, uEnd, middleTexture, light, ceilingHeight, offC, line);
                }
            }
            if (columnDrawn) {
                lineFlags[line] |= 8;
            }
            if (middleTexture != -1) {
                narrowSpans(xa, ra, xb, rb, floorHeight, ceilingHeight);
                return;
            }
            narrowSpans(xa, ra, xb, rb, gapCeiling, gapFloor);
        }
        return;
    }

    private static void readLines(DataInputStream stream) throws IOException {
        int count;
        // count is read as an unsigned 16-bit value. lineSides and lineVertices hold two entries
        // per face. The read order here must match the stream.
        lineFlags = new byte[(count = stream.readUnsignedShort())];
        lineSpecials = new byte[count];
        lineSides = new short[count << 1];
        lineTags = new byte[count];
        lineVertices = new short[count << 1];
        stream.readFully(lineFlags);
        int i;
        for (i = 0; i < lineSides.length; i++) {
            lineSides[i] = (short) (readVarInt(stream) - 1);
        }
        for (i = 0; i < count; i++) {
            lineSpecials[i] = stream.readByte();
            if (lineSpecials[i] != 0) {
                // lineTags is read only for non-zero kinds and stays 0 otherwise.
                lineTags[i] = stream.readByte();
            }
        }
        for (i = 0; i < lineVertices.length; i++) {
            lineVertices[i] = (short) readVarInt(stream);
        }
    }

    private static int getSideSector(int line, int side) {
        short sideIndex;
        if ((sideIndex = lineSides[(line << 1) + side]) == -1) {
            return -1;
        }
        return sideSectors[sideIndex];
    }

    private static int getTargetSector(int line) {
        // -1 in lineTags means the sector is taken from side 1 of the line.
        if (lineTags[line] == -1) {
            return getSideSector(line, 1);
        }
        return lineTags[line];
    }

    private static boolean isBlendable(int line) {
        int kind;
        // kind is bits 3 to 6 of lineSpecials, giving 0..15; for example, 0x10 gives 2.
        if ((kind = (lineSpecials[line] & 0x78) >> 3) == 0) {
            return true;
        }
        if (kind == 2) {
            int face = getTargetSector(line);
            byte tag;
            if ((tag = sectorMovers[face]) != -1) {
                // Returns true only when the tag's moverPhases entry is 0 or 1.
                if (moverPhases[tag] != 0 && moverPhases[tag] != 1) {
                    return false;
                }
                return true;
            }
            return false;
        } else if (kind == 3) {
            int face = getTargetSector(line);
            if (ceilingHeights[face] != floorHeights[face]) {
                return true;
            }
            return false;
        } else if (kind == 8 || kind == 6 || kind == 5 || kind == 7) {
            int face = getTargetSector(line);
            if (sectorMovers[face] != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * For edge n, looks up the faces on both sides (lineSides 2n and 2n+1, through sideSectors)
     * and returns the largest floorHeights value. A side of -1 is skipped; with both missing,
     * Integer.MIN_VALUE is returned.
     */
    private static int maxFloorHeight(final int line) {
        int maxInt = Integer.MIN_VALUE;
        if (GameMidlet.lineSides[line << 1] != -1) {
            maxInt = maxOf(maxInt, GameMidlet.floorHeights[GameMidlet.sideSectors[GameMidlet.lineSides[line << 1]]]);
        }
        if (GameMidlet.lineSides[(line << 1) + 1] != -1) {
            maxInt = maxOf(maxInt, GameMidlet.floorHeights[GameMidlet.sideSectors[GameMidlet.lineSides[(line << 1) + 1]]]);
        }
        return maxInt;
    }

    /**
     * Same as maxFloorHeight but returns the smallest ceilingHeights value; Integer.MAX_VALUE when both sides
     * are missing.
     */
    private static int minCeilingHeight(final int line) {
        int minInt = Integer.MAX_VALUE;
        if (GameMidlet.lineSides[line << 1] != -1) {
            minInt = minValue(minInt, GameMidlet.ceilingHeights[GameMidlet.sideSectors[GameMidlet.lineSides[line << 1]]]);
        }
        if (GameMidlet.lineSides[(line << 1) + 1] != -1) {
            minInt = minValue(minInt, GameMidlet.ceilingHeights[GameMidlet.sideSectors[GameMidlet.lineSides[(line << 1) + 1]]]);
        }
        return minInt;
    }

    private static void allocSpriteQueue() {
        GameMidlet.spriteQueue = new Unit[16];
    }

    private static void freeSpriteQueue() {
        GameMidlet.spriteQueue = null;
    }

    private static void clearSpriteQueue() {
        GameMidlet.spriteCount = 0;
    }

    // Reorders the queued sprites by depth, then draws them from the last slot down.
    private static void drawSortedObjects() {
        // For each i, the inner loop leaves the smallest viewPos[2] of slots i..end in slot i. The
        // work grows with the square of spriteCount.
        for (int i = GameMidlet.spriteCount; --i >= 0; ) {
            for (int j = GameMidlet.spriteCount; --j >= i; ) {
                if (GameMidlet.spriteQueue[j].viewPos[2] < GameMidlet.spriteQueue[i].viewPos[2]) {
                    final Unit unit = GameMidlet.spriteQueue[i];
                    GameMidlet.spriteQueue[i] = GameMidlet.spriteQueue[j];
                    GameMidlet.spriteQueue[j] = unit;
                }
            }
        }
        // Drawing from the highest slot down paints larger viewPos[2] values first, so sprites
        // with smaller values land on top.
        for (int i = GameMidlet.spriteCount; --i >= 0; ) {
            drawSprite(GameMidlet.spriteQueue[i]);
        }
    }

    private static void queueSprite(final Unit unit) {
        // The queue doubles when full, and allocSpriteQueue must have run first.
        if (GameMidlet.spriteCount >= GameMidlet.spriteQueue.length) {
            GameMidlet.spriteQueue = resizeUnits(GameMidlet.spriteQueue, GameMidlet.spriteQueue.length << 1);
        }
        unit.animate();
        GameMidlet.spriteQueue[GameMidlet.spriteCount++] = unit;
    }

    private static final void drawSprite(final Unit unit) {
        // Only depths from 8388 up to 1 << 21 are projected, which keeps the divisions by
        // viewPos[2] away from tiny values. queueVisibleActors uses the same bounds before queueSprite.
        if (unit.viewPos[2] >= 8388 && unit.viewPos[2] <= (1 << 16) << 5) {
            // 5767168 is 88 << 16 and 6422528 is 98 << 16, the screen center. With fixedMul and
            // fixedDiv as 16.16 products, viewPos[0] of 0 lands on column 88, and a width of 1 <<
            // 16 at depth 2 << 16 spans 44 pixels.
            final int centerX = ((fixedDiv(fixedMul(5767168, unit.viewPos[0]), unit.viewPos[2]) + 5767168) >> 16);
            final int top = ((fixedDiv(fixedMul(-5767168, unit.viewPos[1] + unit.height + unit.yOffset), unit.viewPos[2]) + 6422528) >> 16);
            final int width = (fixedDiv(fixedMul(5767168, unit.width), unit.viewPos[2]) >> 16);
            final int negHeight = (fixedDiv(fixedMul(-5767168, unit.height), unit.viewPos[2]) >> 16);
            final int depth = unit.viewPos[2];
            drawScaledSprite(centerX - width / 2, top, centerX + width / 2, top - negHeight, depth, 0, 0, (1 << 16) << 0, (1 << 16) << 0, unit.frameImage, getFadedPalette(unit.palette, unit.getLight()));
        }
    }

    // Draws a scaled sprite column by column, clipped to the screen and to each column's visible span.
    private static void drawScaledSprite(final int x1, final int y1, final int x2, final int y2, final int depth, final int u1, final int v1, final int u2, final int v2, final int slot, final int palette) {
        final int[] pixels = GameMidlet.frameBuffer;
        final int startX = clampValue(x1, 0, 176);
        final int endX = clampValue(x2, 0, 176);
        // Returning on an empty span also keeps the divisions by endX - startX and
        // endY - startY away from zero. If the right edge lies left of the left edge,
        // the column loop runs zero times.
        if (endX == startX) {
            return;
        }
        final int startY = clampValue(y1, 0, 196);
        final int endY = clampValue(y2, 0, 196);
        if (endY == startY) {
            return;
        }
        // Texture coordinates at the clamped left and top edges, interpolated from the unclipped
        // corners. Without clipping, uStart equals u1 and vStart equals v1.
        final int uStart = u2 - (x2 - startX) * (u2 - u1) / (x2 - x1);
        final int vStart = v2 - (y2 - startY) * (v2 - v1) / (y2 - y1);
        final int uEnd = u1 + (endX - x1) * (u2 - u1) / (x2 - x1);
        final int vEnd = v1 + (endY - y1) * (v2 - v1) / (y2 - y1);
        final int texWidth = slotWidth(slot);
        final int texHeight = slotHeight(slot);
        final int texUStart = uStart * (texWidth - 1);
        final int texUEnd = uEnd * (texWidth - 1);
        final int texVStart = vStart * (texHeight - 1);
        final int texVEnd = vEnd * (texHeight - 1);
        final int uStep = (texUEnd - texUStart) / (endX - startX);
        final int vStep = (texVEnd - texVStart) / (endY - startY);
        final byte[] texture = slotPixels(slot);
        final int[] colors = applyPaletteFx(palette);
        final byte[] counts = GameMidlet.spanLayer;
        final short[][] tops = GameMidlet.spanTop;
        final short[][] bottoms = GameMidlet.spanBottom;
        final int[][] depths = GameMidlet.spanScale;
        final int invDepth = reciprocal(depth);
        int texU = texUStart;
        int x = startX;
        for (int i = startX; i < endX; ++i) {
            // Pixels are stored column by column, so texel (u, v) sits at u * texHeight + v. The
            // index is kept shifted left 16 so vStep can step it by fractions of a row.
            int texIndex = (texVStart >> 16) + (texU >> 16) * texHeight << 16;
            int visibleTop = 0;
            int visibleBottom = 196;
            final int column = i;
            // Scans this column's span entries while their spanScale value exceeds the sprite's
            // invDepth. The last entry scanned gives the visible rows; if none is scanned, rows
            // 0..196 stay open.
            for (int j = 0; j <= counts[column] && invDepth < depths[column][j]; ++j) {
                visibleTop = tops[column][j];
                visibleBottom = bottoms[column][j];
            }
            int top = startY;
            int bottom = endY;
            if (top < visibleTop) {
                texIndex += vStep * (visibleTop - top);
                top = visibleTop;
            }
            if (bottom > visibleBottom) {
                bottom = visibleBottom;
            }
            int offset = x + top * 176;
            int rows = bottom - top;
            while (--rows >= 0) {
                final byte pixel;
                if ((pixel = texture[texIndex >> 16]) != 0) {
                    pixels[offset] = colors[pixel];
                }
                texIndex += vStep;
                offset += 176;
            }
            ++x;
            texU += uStep;
        }
    }

    private static void allocPaletteBuffers() {
        GameMidlet.paletteBuffers = new int[2][128];
        GameMidlet.paletteMode = 0;
    }

    private static void setRenderMode(final int mode, final int tint) {
        GameMidlet.paletteMode = mode;
        GameMidlet.paletteTint = tint;
    }

    private static int tintColor(final int color) {
        return blendColor(color, GameMidlet.paletteTint, 32768) | 0xFF000000;
    }

    private static int[] applyPaletteFx(final int palette) {
        final int[] source = getPalette(palette);
        // Mode 0 returns the palette array itself. Mode 2 converts it to grayscale, mode 3 inverts
        // it, and any other nonzero mode blends each entry with paletteTint, passing 32768.
        if (GameMidlet.paletteMode == 0) {
            return source;
        }
        // Two 128-entry buffers are used in turn, so the previous call's result stays intact while
        // the next one is built. A palette must not exceed 128 entries.
        final int[] buffer = GameMidlet.paletteBuffers[GameMidlet.bufIndex];
        GameMidlet.bufIndex = (GameMidlet.bufIndex + 1 & (0 + 1));
        if (GameMidlet.paletteMode == 2) {
            for (int i = source.length; --i >= 0; ) {
                buffer[i] = toGrayscale(source[i]);
            }
        }
        else if (GameMidlet.paletteMode == 3) {
            for (int i = source.length; --i >= 0; ) {
                buffer[i] = invertPixel(source[i]);
            }
        }
        else {
            for (int i = source.length; --i >= 0; ) {
                buffer[i] = blendColor(source[i], GameMidlet.paletteTint, 32768);
            }
        }
        return buffer;
    }

    private static void queueVisibleActors() {
        final Unit[] actors = GameMidlet.actors;
        final boolean[] visible = GameMidlet.subsectorVisible;
        int actorCount = GameMidlet.actorCount;
        Unit unit;
        while (--actorCount >= 0) {
            if ((unit = actors[actorCount]).kind != 3 && visible[unit.leaf]) {
                // transformPoint receives unit.viewPos, which the depth test and the later sort read.
                transformPoint(unit.pos, GameMidlet.viewMatrix, unit.viewPos);
                if (((unit.viewPos)[2] >= 8388 && (unit.viewPos)[2] <= (1 << 16) << 5)) {
                    queueSprite(unit);
                }
            }
        }
    }

    private static void readSlot(final int slot, final DataInputStream dataInputStream, final int flags) throws IOException {
        dataInputStream.readInt();
        GameMidlet.textureWidths[slot] = dataInputStream.readUnsignedShort();
        GameMidlet.textureHeights[slot] = dataInputStream.readUnsignedShort();
        GameMidlet.texturePixels[slot] = new byte[GameMidlet.textureWidths[slot] * GameMidlet.textureHeights[slot]];
        loadPaletteFrom(10 + slot, dataInputStream);
        // With flag bit 1 << 16 set, the stream holds rows, which are transposed here into the
        // column order drawWallPiece reads. Otherwise the bytes are already in column order.
        if ((flags & (1 << 16)) != 0x0) {
            for (int i = 0; i < GameMidlet.textureHeights[slot]; ++i) {
                for (int j = 0; j < GameMidlet.textureWidths[slot]; ++j) {
                    GameMidlet.texturePixels[slot][j * GameMidlet.textureHeights[slot] + i] = dataInputStream.readByte();
                }
            }
        }
        else {
            dataInputStream.readFully(GameMidlet.texturePixels[slot]);
        }
    }

    private static void loadSlot(final int slot, final int resId, final int flags) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(openResource(resId));
            // Bit 0 of the flags means the resource carries pixel data. Storing the flags in
            // textureFlags marks the slot as taken, so ensureSlot will not load it again. If reading
            // throws before that store, the slot stays free and the next ensureSlot retries.
            if ((flags & 1) != 0x0) {
                readSlot(slot, dataInputStream, flags);
            }
            GameMidlet.textureFlags[slot] = flags;
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    private static final int findFreeSlot() {
        int slot;
        for (slot = 36; slot < GameMidlet.textureFlags.length && GameMidlet.textureFlags[slot] != 0; ++slot) {}
        if (slot < GameMidlet.textureFlags.length) {
            return slot;
        }
        GameMidlet.textureFlags = resizeIntArray(GameMidlet.textureFlags, GameMidlet.textureFlags.length << 1);
        GameMidlet.textureWidths = resizeIntArray(GameMidlet.textureWidths, GameMidlet.textureWidths.length << 1);
        GameMidlet.textureHeights = resizeIntArray(GameMidlet.textureHeights, GameMidlet.textureHeights.length << 1);
        GameMidlet.texturePixels = resizeByteMatrix(GameMidlet.texturePixels, GameMidlet.texturePixels.length << 1);
        return GameMidlet.textureFlags.length / 2;
    }

    private static int createSlot(final int width, final int height, final byte[] pixels) {
        final int slot = findFreeSlot();
        GameMidlet.textureFlags[slot] = 1;
        GameMidlet.textureWidths[slot] = width;
        GameMidlet.textureHeights[slot] = height;
        GameMidlet.texturePixels[slot] = new byte[pixels.length];
        for (int i = 0; i < GameMidlet.textureHeights[slot]; ++i) {
            for (int j = 0; j < GameMidlet.textureWidths[slot]; ++j) {
                GameMidlet.texturePixels[slot][j * GameMidlet.textureHeights[slot] + i] = pixels[i * GameMidlet.textureWidths[slot] + j];
            }
        }
        return slot;
    }

    private static byte[] slotPixels(final int slot) {
        return GameMidlet.texturePixels[slot];
    }

    public static final int slotWidth(final int slot) {
        return GameMidlet.textureWidths[slot];
    }

    public static final int slotHeight(final int slot) {
        return GameMidlet.textureHeights[slot];
    }

    private static void freeTextureSlot(final int slot) {
        GameMidlet.texturePixels[slot] = null;
        // Only resource slots below 36 that were loaded with pixels own a palette under id 10 + slot.
        if ((GameMidlet.textureFlags[slot] & 0x1) != 0x0 && slot < 36) {
            unloadPaletteResource(10 + slot);
        }
        GameMidlet.textureFlags[slot] = 0;
    }

    private static int ensureSlot(final int resId, final int flags) {
        // Resource id resId uses slot resId - 10, so resource 12 lives in slot 2.
        final int slot = resId - 10;
        if (GameMidlet.textureFlags[slot] == 0) {
            loadSlot(slot, resId, flags);
        }
        return slot;
    }

    private static void releaseTextureResource(final int resId) {
        freeTextureSlot(resId - 10);
    }

    private static void readVertices(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.vertices = new short[dataInputStream.readUnsignedShort() << 1];
        for (int i = 0; i < GameMidlet.vertices.length; ++i) {
            GameMidlet.vertices[i] = dataInputStream.readShort();
        }
    }

    private static void readSides(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.sideUpper = new byte[dataInputStream.readUnsignedShort()];
        GameMidlet.sideLower = new byte[GameMidlet.sideUpper.length];
        GameMidlet.sideMiddle = new byte[GameMidlet.sideUpper.length];
        GameMidlet.sideOffsetX = new byte[GameMidlet.sideUpper.length];
        GameMidlet.sideOffsetY = new byte[GameMidlet.sideUpper.length];
        GameMidlet.sideSectors = new byte[GameMidlet.sideUpper.length];
        for (int i = 0; i < GameMidlet.sideUpper.length; ++i) {
            final int flags = dataInputStream.readUnsignedByte();
            GameMidlet.sideMiddle[i] = (byte)((flags & 0x1F) - 1);
            GameMidlet.sideUpper[i] = ((flags & 0x80) != 0x0) ? dataInputStream.readByte() : -1;
            GameMidlet.sideLower[i] = ((flags & 0x40) != 0x0) ? dataInputStream.readByte() : -1;
            if ((flags & 0x20) != 0x0) {
                GameMidlet.sideOffsetX[i] = dataInputStream.readByte();
                GameMidlet.sideOffsetY[i] = (byte)(dataInputStream.readByte() / (0 + 1));
            }
        }
        // sideSectors follows all side records as one block, one byte per side.
        dataInputStream.readFully(GameMidlet.sideSectors);
    }

    private static void queueGameSetup() {
        for (int i = 0; i < 7; ++i) {
            enqueueEvent(458752 | i);
        }
    }

    private static void runGameSetupStep(final int step) {
        // Steps 0..6 match the seven events 458752 | i queued by queueGameSetup; 458752 is 7 <<
        // 16.
        switch (step) {
            case 0: {
                GameMidlet.automap = 0;
                markDirty();
                allocateRenderBuffers();
                return;
            }
            case 1: {
                tableSlotFor(53);
                return;
            }
            case 2: {
                for (int i = GameMidlet.textureKinds.length; --i >= 0; ) {
                    loadMaterialTextures(i);
                }
                break;
            }
            case 3: {
                buildFadeTables();
                return;
            }
            case 4: {
                ensureImageLoaded(3);
                ensureImageLoaded(5);
                ensureImageLoaded(4);
                return;
            }
            case 5: {
                ensureFont(59);
                return;
            }
            case 6: {
                allocateFrameBuffer();
                break;
            }
        }
    }

    private static void releaseGameResources() {
        // Releases what runGameSetupStep steps 6 down to 1 acquired, in reverse order.
        freeRenderBuffers();
        freeFrameBuffer();
        releaseImage(3);
        releaseImage(5);
        releaseImage(4);
        freeFontSlot(59);
        freeFadeTables();
        for (int i = GameMidlet.textureKinds.length; --i >= 0; ) {
            releaseMaterialTextures(i);
        }
        releaseTableSlot(53);
    }

    private static void toggleAutomap() {
        GameMidlet.automap = 0 + 1 - GameMidlet.automap;
    }

    private static void drawScene(final Graphics graphics) {
        int mode;
        int tint;
        // Only the first active timer picks the render mode, so a damage flash overrides the boost,
        // shield and pickup effects.
        if (Unit.damageFlash > 0) {
            mode = 0 + 1;
            tint = -65536;
        }
        else if (Unit.boostTimer > 0) {
            mode = 3;
            tint = 0;
        }
        else if (Unit.shieldTimer > 0) {
            mode = 0 + 1 + 1;
            tint = 0;
        }
        else if (Unit.pickupFlash > 0) {
            mode = 0 + 1;
            tint = -13369549;
        }
        else {
            mode = 0;
            tint = 0;
        }
        setRenderMode(mode, tint);
        beginScene();
        // Visibility is rebuilt from the player's pos[0] and pos[2] before queueVisibleActors tests actors
        // against subsectorVisible.
        drawVisibleSubsectors(GameMidlet.player.pos[(0 + 1) - 1], GameMidlet.player.pos[(0 + 1) + 1]);
        queueVisibleActors();
        finishFrame();
    }

    private static void drawGameView(final Graphics graphics) {
        if (GameMidlet.paused) {
            fillRectColor(graphics, 0, 0, 176, 196, 0);
            final int font = ensureFont(58);
            graphics.setColor(16777215);
            drawText(font, graphics, "Игра на паузе", 88, 110, 0x1 | 0x20);
            drawHud(graphics);
            return;
        }
        System.arraycopy(GameMidlet.player.pos, 0, GameMidlet.cameraPosition, 0, 3);
        // The camera is offset on axis 1 by the player's height.
        GameMidlet.cameraPosition[(0 + 1)] += GameMidlet.player.getEyeHeight();
        GameMidlet.angle = GameMidlet.player.angle;
        updateViewTransform();
        fillRectColor(graphics, 0, 0, 176, 196, 0);
        // The scene is drawn only on frames where transitionFrames is 0.
        if (GameMidlet.transitionFrames == 0) {
            drawScene(graphics);
            drawWeapon();
            // automap 1 adds the map overlay. automap 0 instead shows image 5 at the
            // screen center unless the player is dying.
            if (GameMidlet.automap == (0 + 1)) {
                drawAutomap();
            }
        }
        drawFrameBuffer(graphics, false);
        if (GameMidlet.automap == 0 && !GameMidlet.player.dying()) {
            drawImage(ensureImageLoaded(5), graphics, 88, 98, 3);
        }
        drawHud(graphics);
    }

    private static void drawVisibleSubsectors(final int x, final int z) {
        final boolean[] visible = GameMidlet.subsectorVisible;
        int i = GameMidlet.subsectorCount;
        // The first subsectorCount flags are cleared, so only sectors reached by this traversal stay
        // marked.
        while (--i >= 0) {
            visible[i] = false;
        }
        traverseBsp(GameMidlet.nodeCount - (0 + 1), x, z);
    }

    private static boolean visitSubsector(final int subsector) {
        if (cannotSee(GameMidlet.cameraLeaf, subsector)) {
            return false;
        }
        GameMidlet.subsectorVisible[subsector] = true;
        return drawSubsector(subsector);
    }

    // Walks the BSP tree near side first; leaves (bit 0x8000) mark their sector visible.
    private static final boolean traverseBsp(final int node, final int x, final int z) {
        if (node != -1) {
            if ((node & 32768) != 0x0) {
                return visitSubsector(node & 32767);
            }
            final int childSide = childSide(node, x, z);
            return (isChildVisible(node, childSide) && traverseBsp(GameMidlet.nodeChildren[(node << 1) + childSide], x, z)) || (isChildVisible(node, 0 + 1 - childSide) && traverseBsp(GameMidlet.nodeChildren[(node << 1) + (0 + 1 - childSide)], x, z));
        }
        return false;
    }

    private static void drawAutomap() {
        final Unit viewer = GameMidlet.player;
        final int x = viewer.pos[0];
        final int z = viewer.pos[(0 + 1) + 1];
        drawMapSegs(x, z);
        // 81920 is 1.25 in 16.16. The three lines form a triangle with its tip toward the sin/cos
        // direction of the player's angle.
        final int dx = fixedMul(81920, sin(viewer.angle));
        final int dz = fixedMul(81920, cos(viewer.angle));
        drawMapLine(x - dx - dz, z - dz + dx, x - dx + dz, z - dz - dx, GameMidlet.mapColors[4]);
        drawMapLine(x + dx, z + dz, x - dx - dz, z - dz + dx, GameMidlet.mapColors[4]);
        drawMapLine(x + dx, z + dz, x - dx + dz, z - dz - dx, GameMidlet.mapColors[4]);
    }

    private static void drawMapLine(final int startX, final int startZ, final int endX, final int endZ, final int color) {
        final int startRotX = (startX >> 12) * GameMidlet.viewMatrix[0] + (startZ >> 12) * GameMidlet.viewMatrix[6] >> 4;
        final int startViewX = (startRotX + GameMidlet.viewMatrix[9]);
        final int startRotZ = (startX >> 12) * GameMidlet.viewMatrix[2] + (startZ >> 12) * GameMidlet.viewMatrix[8] >> 4;
        final int startViewZ = (startRotZ + GameMidlet.viewMatrix[11]);
        final int endRotX = (endX >> 12) * GameMidlet.viewMatrix[0] + (endZ >> 12) * GameMidlet.viewMatrix[6] >> 4;
        final int endViewX = (endRotX + GameMidlet.viewMatrix[9]);
        final int endRotZ = (endX >> 12) * GameMidlet.viewMatrix[2] + (endZ >> 12) * GameMidlet.viewMatrix[8] >> 4;
        final int endViewZ = (endRotZ + GameMidlet.viewMatrix[11]);
        final int x = (fixedMul(startViewX, 262144) >> 16) + 88;
        final int y = -(fixedMul(startViewZ, 262144) >> 16) + 98;
        final int x2 = (fixedMul(endViewX, 262144) >> 16) + 88;
        final int y2 = -(fixedMul(endViewZ, 262144) >> 16) + 98;
        drawClippedLine(x, y, x2, y2, color);
    }

    /**
     * Returns a mapColors index for a map edge: 1 for flag 0x20 or a one-sided edge, 0 when both
     * faces match in ceilingHeights and floorHeights (not drawn), 3 when only floorHeights differ, and
     * 2 when ceilingHeights differs.
     */
    private static final int classifyEdge(final int line) {
        if ((GameMidlet.lineFlags[line] & 0x20) != 0x0) {
            return 0 + 1;
        }
        final short frontSide = GameMidlet.lineSides[line << 1];
        final short backSide = GameMidlet.lineSides[(line << 1) + 1];
        if (frontSide == -1 || backSide == -1) {
            return 0 + 1;
        }
        if (GameMidlet.ceilingHeights[GameMidlet.sideSectors[frontSide]] == GameMidlet.ceilingHeights[GameMidlet.sideSectors[backSide]]) {
            if (GameMidlet.floorHeights[GameMidlet.sideSectors[frontSide]] == GameMidlet.floorHeights[GameMidlet.sideSectors[backSide]]) {
                return 0;
            }
            return (0 + 1) + 1 + 1;
        }
        else {
            return (0 + 1) + 1;
        }
    }

    private static void drawEdgeSeg(final int seg) {
        final short line;
        if ((line = GameMidlet.segLines[seg]) != -1 && (GameMidlet.lineFlags[line] & 0x10) == 0x0 && (GameMidlet.lineFlags[line] & 0x8) != 0x0) {
            final int colorIndex;
            if ((colorIndex = classifyEdge(line)) == 0) {
                return;
            }
            final int vertexA = GameMidlet.segVertices[seg << 1] << 1;
            final int vertexB = GameMidlet.segVertices[(seg << 1) + 1] << 1;
            // drawMapLine drops the low 12 bits first, so vertex coordinates are shifted up 12 to
            // pass through intact.
            drawMapLine(GameMidlet.vertices[vertexA] << 12, GameMidlet.vertices[vertexA + 1] << 12, GameMidlet.vertices[vertexB] << 12, GameMidlet.vertices[vertexB + 1] << 12, GameMidlet.mapColors[colorIndex]);
        }
    }

    private static void drawEdgeRange(final int subsector) {
        int seg = GameMidlet.subsectorFirstSegs[subsector];
        int i;
        for (i = GameMidlet.subsectorSegCounts[subsector]; --i >= 0; ++seg) {
            drawEdgeSeg(seg);
        }
    }

    private static void drawMapSegs(final int x, final int z) {
        drawMapNode(GameMidlet.nodeCount - (0 + 1), x, z);
    }

    private static void drawMapNode(final int node, final int x, final int z) {
        if (node != -1) {
            if ((node & 32768) != 0x0) {
                drawEdgeRange(node & 32767);
                return;
            }
            final int childSide = childSide(node, x, z);
            drawMapNode(GameMidlet.nodeChildren[(node << 1) + childSide], x, z);
            drawMapNode(GameMidlet.nodeChildren[(node << 1) + (0 + 1 - childSide)], x, z);
        }
    }

    // Each edge record: low 12 bits link a face, bit 0x8000 the side, bits 0x1000/0x4000/0x2000 where its end vertices come from.
    private static void readEdges(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.segVertices = new short[(GameMidlet.segLines = new short[(GameMidlet.segSides = new byte[dataInputStream.readUnsignedShort()]).length]).length << 1];
        for (int i = 0; i < GameMidlet.segLines.length; ++i) {
            final int packed = dataInputStream.readUnsignedShort();
            GameMidlet.segLines[i] = (short)((packed & 0xFFF) - 1);
            GameMidlet.segSides[i] = (byte)(((packed & 32768) != 0x0) ? 1 : 0);
            GameMidlet.segVertices[i << 1] = (((packed & 4096) == 0x0) ? GameMidlet.segVertices[(i << 1) - 1] : (((packed & 16384) != 0x0) ? ((short)readVarInt(dataInputStream)) : GameMidlet.lineVertices[(GameMidlet.segLines[i] << 1) + GameMidlet.segSides[i]]));
            GameMidlet.segVertices[(i << 1) + 1] = (((packed & 8192) != 0x0) ? ((short)readVarInt(dataInputStream)) : GameMidlet.lineVertices[(GameMidlet.segLines[i] << 1) + (0 + 1 - GameMidlet.segSides[i])]);
        }
        // These lengths need vertices and lineVertices already filled, so readVertices must run
        // before readEdges.
        GameMidlet.segLengths = new short[GameMidlet.segLines.length];
        GameMidlet.segOffsets = new short[GameMidlet.segLines.length];
        for (int i = 0; i < GameMidlet.segLines.length; ++i) {
            GameMidlet.segLengths[i] = edgeLength(GameMidlet.segVertices[i << 1], GameMidlet.segVertices[(i << 1) + 1]);
            GameMidlet.segOffsets[i] = segOffset(i);
        }
    }

    private static short edgeLength(final int vertexA, final int vertexB) {
        if (vertexA == vertexB) {
            return 0;
        }
        final int x0 = GameMidlet.vertices[vertexA << 1];
        final int z0 = GameMidlet.vertices[(vertexA << 1) + 1];
        final int x1 = GameMidlet.vertices[vertexB << 1];
        final int z1 = GameMidlet.vertices[(vertexB << 1) + 1];
        final int dx = x1 - x0;
        final int dz = z1 - z0;
        return (short)isqrt(dx * dx + dz * dz);
    }

    private static short segOffset(final int seg) {
        final short line = GameMidlet.segLines[seg];
        if (line == -1) {
            return 0;
        }
        return edgeLength(GameMidlet.segVertices[seg << 1], GameMidlet.lineVertices[(line << 1) + GameMidlet.segSides[seg]]);
    }

    private static void readSectors(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.floorHeights = new short[(GameMidlet.ceilingHeights = new short[(GameMidlet.floorTextures = new byte[(GameMidlet.ceilingTextures = new byte[(GameMidlet.sectorLights = new byte[(GameMidlet.sectorSpecials = new byte[dataInputStream.readUnsignedShort()]).length]).length]).length]).length]).length];
        GameMidlet.totalSecrets = 0;
        for (int i = 0; i < GameMidlet.floorHeights.length; ++i) {
            GameMidlet.floorHeights[i] = dataInputStream.readShort();
            GameMidlet.ceilingHeights[i] = dataInputStream.readShort();
        }
        dataInputStream.readFully(GameMidlet.floorTextures);
        dataInputStream.readFully(GameMidlet.ceilingTextures);
        dataInputStream.readFully(GameMidlet.sectorLights);
        for (int i = 0; i < GameMidlet.floorHeights.length; ++i) {
            // Faces of type 9 get bit 0 set in sectorSpecials and are counted in totalSecrets.
            if (dataInputStream.readByte() == 9) {
                GameMidlet.sectorSpecials[i] |= 1;
                ++GameMidlet.totalSecrets;
            }
        }
        GameMidlet.sectorMovers = new byte[GameMidlet.floorHeights.length];
        for (int i = GameMidlet.sectorMovers.length; --i >= 0; ) {
            GameMidlet.sectorMovers[i] = -1;
        }
    }

	private static short nextHigherFloor(int sector)
	{
		short nextFloor=32767;
		for(int edge=lineFlags.length;--edge>=0;)
		{
			if(lineSides[edge<<1] != -1 && lineSides[(edge<<1)+1] != -1)
			{
				byte i0=sideSectors[lineSides[(edge<<1)]];
				byte i1=sideSectors[lineSides[(edge<<1)+1]];
				
				if(i0==sector) 
					if(floorHeights[i1]>floorHeights[sector]) 
						nextFloor=(short)minValue(nextFloor,floorHeights[i1]);
				
				if(i1==sector)
					if(floorHeights[i0]>floorHeights[sector]) 
						nextFloor=(short)minValue(nextFloor,floorHeights[i0]);
			}
		}
		if(nextFloor==32767) return floorHeights[sector];
		
		return nextFloor;
	}

	
	private static short highestNeighborFloor(int sector)
	{
		short resMax = -32768;
		
		for(int edge=lineFlags.length;--edge>=0;)
		{
			if(lineSides[edge<<1] != -1 && lineSides[(edge<<1)+1] != -1)
			{
				byte i0=sideSectors[lineSides[(edge<<1)]];
				byte i1=sideSectors[lineSides[(edge<<1)+1]];
				
				if(i0==sector) resMax=(short)maxOf(resMax,floorHeights[i1]);
				if(i1==sector) resMax=(short)maxOf(resMax,floorHeights[i0]);
			}
		}
		
		
		return resMax;
	}

	private static short lowestNeighborFloor(int sector)
	{
		
		short resMin= 32767;
		for(int edge=lineFlags.length;--edge>=0;)
		{
			if(lineSides[edge<<1] != -1 && lineSides[(edge<<1)+1] != -1)
			{
				byte i0=sideSectors[lineSides[(edge<<1)]];
				byte i1=sideSectors[lineSides[(edge<<1)+1]];
				
				if(i0==sector) 
					resMin=(short)minValue(resMin,floorHeights[i1]);
					  
				if(i1==sector) 
					resMin=(short)minValue(resMin,floorHeights[i0]);
				
			}
		}
		
		return resMin;
	}

	
	private static short lowestNeighborCeiling(int sector)
	{
		
		short resMin = 32767;
		for(int edge=lineFlags.length;--edge>=0;)
		{
			if(lineSides[edge<<1] != -1 && lineSides[(edge<<1)+1] != -1)
			{
				byte i0=sideSectors[lineSides[(edge<<1)]];
				byte i1=sideSectors[lineSides[(edge<<1)+1]];
				
				if(i0==sector) resMin=(short)minValue(resMin,ceilingHeights[i1]);
				if(i1==sector) resMin=(short)minValue(resMin,ceilingHeights[i0]);
				
			}
		}
		
		return resMin;
		
	}

	

	
	private static boolean setFloorHeight(int sector,int height)
	{
		floorHeights[sector]=(short)height;
		refreshUnitHeights(sector);
		return false;
	}

	
	private static boolean setCeilingHeight(int sector,int height)
	{
		// A true result refuses the change for the player's sector when the new value would come
		// within 262144 of its floorHeights value.
		if(sector==player.sector && height<=(floorHeights[sector]+262144)) return true;
		
		ceilingHeights[sector]=(short)height;
		return false;
	}

	private static void readBspNodes(DataInputStream aDataInputStream) throws IOException
	{
		nodeCount = aDataInputStream.readUnsignedShort();
		nodeLines = new short[nodeCount];
		nodeSideFlags = new byte[nodeCount];
		nodeChildren = new short[nodeCount << 1];

		for (int z = 0; z < nodeCount; z++)
		{
			// The low 12 bits hold the node's segment. Bit 15 swaps that segment's two vertices,
			// which flips the side tests in classifySide and childSide.
			int packed = aDataInputStream.readUnsignedShort();
			nodeLines[z] = (short) (packed & 0xFFF);
			nodeSideFlags[z] = (byte) ((packed & 0x8000) != 0 ? 1 : 0);
		}

		for (int z = 0; z < nodeCount; z++)
		{
			nodeChildren[z << 1] = aDataInputStream.readShort();
			nodeChildren[(z << 1) + 1] = aDataInputStream.readShort();
		}
    	
		nodeBoxes = new short[nodeCount<<2<<1];
		buildBboxTree(nodeCount -1);
	}

	
	private static void buildBboxTree(int parNode)
	{
		final int src = (parNode<<2<<1);
		// a set high bit marks a leaf (sector) child
		if ((nodeChildren[parNode<<1]&0x8000) != 0) computeBounds((nodeChildren[parNode<<1]&0x7FFF),nodeBoxes,(parNode<<2<<1)+0); else
		{
			buildBboxTree(nodeChildren[parNode<<1]);
			mergeBbox(nodeChildren[parNode<<1],nodeBoxes,src+0);
		}

		if ((nodeChildren[(parNode<<1)+1]&0x8000) != 0) computeBounds((nodeChildren[(parNode<<1)+1]&0x7FFF),nodeBoxes,(parNode<<2<<1)+4); else
		{
			buildBboxTree(nodeChildren[(parNode<<1)+1]);
			mergeBbox(nodeChildren[(parNode<<1)+1],nodeBoxes,src+4);
		}
	}

	
	private static void mergeBbox(int parNode,short[] parArray,int parPos)
	{
		final int src1 = (parNode<<2<<1);
		final int src2 = (parNode<<2<<1)+4;

		//max y
		parArray[parPos + 0] = (short)maxOf(nodeBoxes[src1+0],nodeBoxes[src2+0]);
		//min y
		parArray[parPos + 1] = (short)minValue(nodeBoxes[src1+1],nodeBoxes[src2+1]);
		//min x
		parArray[parPos + 2] = (short)minValue(nodeBoxes[src1+2],nodeBoxes[src2+2]);
		//max x
		parArray[parPos + 3] = (short)maxOf(nodeBoxes[src1+3],nodeBoxes[src2+3]);
	}

	private static boolean isChildVisible(int parNode,int parNode2)
	{
		final int index = (parNode<<2<<1)+(parNode2<<2);
		int maxY=nodeBoxes[index]<<12;
		int minY=nodeBoxes[index+1]<<12;
		int minX=nodeBoxes[index+2]<<12;
		int maxX=nodeBoxes[index+3]<<12;

		return !rectOutside(minX,minY,maxX,maxY); 
	}

    
	private static int classifySide(int parNode,int x,int y)
	{
		int v0=lineVertices[(nodeLines[parNode]<<1) + nodeSideFlags[parNode]]<<1;
		int v1=lineVertices[(nodeLines[parNode]<<1) + 1-nodeSideFlags[parNode]]<<1;
    	
		int x0=vertices[v0]<<12;
		int y0=vertices[v0+1]<<12;
		int x1=vertices[v1]<<12;
		int y1=vertices[v1+1]<<12;

		return sideOf(x,y,x0,y0,y1-y0,x0-x1);
	}

  
	private static int childSide(int parNode,int x,int y)
	{

		int v0=lineVertices[(nodeLines[parNode]<<1) + nodeSideFlags[parNode]]<<1;
		int v1=lineVertices[(nodeLines[parNode]<<1) + 1-nodeSideFlags[parNode]]<<1;
		
		int x0=vertices[v0]<<12;
		int y0=vertices[v0+1]<<12;
		int x1=vertices[v1]<<12;
		int y1=vertices[v1+1]<<12;

		return sideOfLine(x,y,x0,y0,y1-y0,x0-x1);
	}

 
	private static void readSightTable(DataInputStream aDataInputStream) throws IOException
    {
		int length=aDataInputStream.readUnsignedShort();


		if(length>0)
		{
			sightBits=new byte[length];
			aDataInputStream.readFully(sightBits);
		} else
		{
			sightBits=null;
		}
    }

	
    
    // bits form a lower-triangular matrix indexed by the pair (a, b)
    public final static boolean cannotSee(int a,int b)
    {
    		if(sightBits==null) return false;
    	
		int o1,o2;
		if(a>b)
		{
			o1=a*(a+1)/2;
			o2=b;
		} else
		{
			o1=b*(b+1)/2;
			o2=a;
		}
		int index=o1+o2;
    	
    	
		// A clear bit means the pair cannotSee. Pairs with a set bit, and every pair when no table
		// was loaded, report false.
		if((sightBits[(index>>3)] & 1<<(index&7))==0) return true;
			return false;
    }

    // ---- subsectors ----
    private static void readSubsectors(DataInputStream aDataInputStream) throws IOException
    {
		subsectorCount = aDataInputStream.readUnsignedShort();
		subsectorFirstSegs = new short[subsectorCount];
		subsectorSegCounts = new byte[subsectorCount];
		aDataInputStream.readFully(subsectorSegCounts);
		subsectorVisible = new boolean[subsectorCount];

		// Prefix sums of the per-subsector seg counts give each subsector's first seg. The counts are
		// signed bytes and the running total is a short, so a count above 127 or a total above
		// 32767 wraps.
		short offset = 0;
		for (int i = 0; i < subsectorCount; i++)
		{
			subsectorFirstSegs[i] = offset;
			offset += subsectorSegCounts[i];
		}
    }

    public final static int sectorOfSubsector(int subsector)
	{
		int edge = subsectorFirstSegs[subsector];
		int f = subsectorSegCounts[subsector];

		//starts edge
		while (--f >= 0)
		{
			// A link of -1, or a face slot of -1, means the edge has no face on that side. The
			// result is the first linked face mapped through sideSectors, or -1 if there is none.
			int line = segLines[edge];
			if (line != -1)
			{
				line = lineSides[(line << 1) + segSides[edge]];
				if (line != -1)
					return sideSectors[line];
			}
			edge++;
		}

		return -1;
	}

	
	private static int findHitEdge(int subsector, int srcX, int srcY, int dstX, int dstY)
	{
		if ( collisionMode == 0 ) return -1;
		int edge = subsectorFirstSegs[subsector];
		int f = subsectorSegCounts[subsector];

		//starts edge
		while (--f >= 0)
		{
			int e0 = segVertices[edge<<1];
			int e1 = segVertices[(edge<<1)+1];
			//v2
			int x0 = vertices[e0<<1]<<12;
			int y0 = vertices[(e0<<1)+1]<<12;
			//v1
			int x1 = vertices[e1<<1]<<12;
			int y1 = vertices[(e1<<1)+1]<<12;

			int side0 = sideOf(srcX, srcY, x0, y0, y1-y0, x0-x1);
			int side1 = sideOf(dstX, dstY, x0, y0, y1-y0, x0-x1);
			int side2 = sideOf(x0, y0, srcX, srcY, dstY-srcY, srcX-dstX);
			int side3 = sideOf(x1, y1, srcX, srcY, dstY-srcY, srcX-dstX);

			if (side0 != side1 && side2 != side3 && isSolidAt(edge))
				return edge;

			edge++;
		}


		return -1;
	}

	private static void computeBounds(int index,short[]parArray,int parPos)
	{
		// computes bounds for SECTOR
		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;
		int minX = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int edge = subsectorFirstSegs[index];
		int f = subsectorSegCounts[index];

		// starts edge
		while (--f >= 0)
		{
			int e0 = segVertices[edge<<1];
			int e1 = segVertices[(edge<<1)+1];

			maxY = maxOfThree(maxY, vertices[(e0<<1)+1], vertices[(e1<<1)+1]);
			minY = minOfThree(minY, vertices[(e0<<1)+1], vertices[(e1<<1)+1]);
			minX = minOfThree(minX, vertices[e0<<1], vertices[e1<<1]);
			maxX = maxOfThree(maxX, vertices[e0<<1], vertices[e1<<1]);

			edge++;
		}

		// bbox
		parArray[parPos+0] = (short)maxY;
		parArray[parPos+1] = (short)minY;
		parArray[parPos+2] = (short)minX;
		parArray[parPos+3] = (short)maxX;
	}

	
	private static int sideOf(int x, int y, int lineX, int lineY, int normalX, int normalY)
	{
		long res;
		res = ((long)(x-lineX)*normalX + (long)(y-lineY)*normalY);
		if (res>0) return 0; else
			if (res<0) return 1;

		return 2;
	}

	
	private static int sideOfLine(int x, int y, int lineX, int lineY, int normalX, int normalY)
	{
		long l0 = (long)normalX*(long)(x-lineX);
		long r0 = (long)normalY*(long)(lineY-y);
		if (l0>r0) return 0; 

		return 1;
	}

	
	// Checks whether the point lies within dist of the segment
	private static boolean segmentNearPoint(int parX, int parY, int dist, int start_X, int start_Y, int end_X, int end_Y)
	{
		int dir_x = end_X - start_X;
		int dir_y = end_Y - start_Y;
		int proj;

		// Find projection param, cropped to [0, 1]
		{
			int div = lengthSquared(dir_x, dir_y);
			if (div != 0)
				proj = clampValue(fixedDiv(dotProduct(parX - start_X, parY - start_Y, dir_x, dir_y), div), 0,
								 65536);
			else
				proj = 0;
		}

		// Compute distance to the projected point
		return lengthSquared(parX - (start_X + fixedMul(proj, dir_x)),
								parY - (start_Y + fixedMul(proj, dir_y)))
			   <= fixedSquare(dist);
	}

	// Intersection parameter of two segments, -65536 when parallel
	private static int intersectParam(int x0, int y0, int x1, int y1, int x0a, int y0a, int x1a, int y1a)
	{
		int delta = (fixedMul(y1a-y0a, x1-x0) - fixedMul(x1a-x0a, y1-y0));
		if (delta == 0)
			return -65536;
		return
			fixedDiv(fixedMul(x1a-x0a, y0-y0a) - fixedMul(y1a-y0a, x0-x0a), delta);
	}

	private static boolean intersectSegment(int x0, int y0, int x1, int y1, int x0a, int y0a, int x1a, int y1a, int[] res)
	{
		int t = intersectParam(x0, y0, x1, y1, x0a, y0a, x1a, y1a);
		if (t == -65536)
			return false;
		res[0] = x0 + fixedMul(t, x1-x0);
		res[1] = y0 + fixedMul(t, y1-y0);
		return true;
	}

	private static void setupFrustum(int firstColumn,int lastColumn)
	{
		// Builds three lines from the camera matrix. The first is the near line, at 8388 (about
		// 0.128 in 16.16) along z. The other two are side lines through the camera position in
		// slots 9 and 11, placed from firstColumn and lastColumn across the 176-pixel width.
		vectorIn[0] = 0;
		vectorIn[2] = 8388;
		transformPointXZ(vectorIn, cameraMatrix, vectorOut);
		nearX = vectorOut[0];
		nearZ = vectorOut[2];
		nearNormalX = cameraMatrix[6];
		nearNormalZ = cameraMatrix[8];
		rightX = leftX = cameraMatrix[9];
		rightZ = leftZ = cameraMatrix[11];
		
		vectorIn[0] = 65536;
		vectorIn[2] = interpolate(65536, -65536, 65536 * firstColumn / 176);
		multiplyMatrixXZ(vectorIn, cameraMatrix, vectorOut);
		leftNormalX = vectorOut[0];
		leftNormalZ = vectorOut[2];
		
		vectorIn[0] = -65536;
		vectorIn[2] = interpolate(65536, -65536, 65536 - 65536 * lastColumn / 176);
		multiplyMatrixXZ(vectorIn, cameraMatrix, vectorOut);
		rightNormalX = vectorOut[0];
		rightNormalZ = vectorOut[2];
	}

	
	

	

	private static int nearOutcode(int x, int y)
	{
		if (sideOfLine(x, y, nearX, nearZ, nearNormalX, nearNormalZ)
			 == 1) return 1;
		return 2;
	}

	
	private static int sideOutcode(int x, int y)
	{
		if (sideOfLine(x, y, leftX, leftZ, leftNormalX, leftNormalZ)
			 == 1) return 8;
		if (sideOfLine(x, y, rightX, rightZ, rightNormalX, rightNormalZ)
			 == 1) return 16;
		return 32;
	}

	
	private static boolean segmentOutside(int x0, int y0, int x1, int y1)
	{
		int sideBits = sideOutcode(x0, y0) | sideOutcode(x1, y1);

		if ((sideBits & 0x38) == 0x08 || (sideBits & 0x38) == 0x10) return true;

		// otherwise do x check
		int nearBits = nearOutcode(x0, y0) | nearOutcode(x1, y1);

		return (nearBits & 3) == 1;
	}

	
	private static boolean rectOutside(int left, int top, int right, int bottom)
	{
		int sideBits = sideOutcode(left, top) | sideOutcode(left, bottom) | sideOutcode(right, top) | sideOutcode(right, bottom);

		if ((sideBits & 0x38) == 0x08 || (sideBits & 0x38) == 0x10) return true;

		// otherwise do x check
		int nearBits = nearOutcode(left, top) | nearOutcode(left, bottom) | nearOutcode(right, top) | nearOutcode(right, bottom);

		return (nearBits & 3) == 1;
	}

	public final static void markDirty() { hudDirty = true; }

    public final static void clearKeys() { collectedKeys = 0; }

	public final static boolean hasKey(int key) { return ((collectedKeys & key) != 0); }

    /**
     * collectedKeys is a key bitmask. giveKeys marks the HUD dirty so the icons redraw.
     */
    public final static void giveKeys(int keys) { collectedKeys |= keys; markDirty(); }

    

     private static void drawHud(Graphics g)
    {

		if (hudDirty)
		{
			drawImage(ensureImageLoaded(3), g, 0, 196, 20);
			final int font = ensureFont(59);
			drawText(font, g, padLeft(Integer.toString(player.health), 3, '0'), 20, 206, 20);
			drawText(font, g, padLeft(Integer.toString(currentAmmo()), 3, '0'), 122, 206, 20);
			
			final int keyIcons = ensureImageLoaded(4);
			// The key image holds two frames side by side, hence width / 2.
			final int fw = getImageWidth(keyIcons) / 2, fh = getImageHeight(keyIcons);
			if (hasKey(1))
				drawImageFrame(keyIcons, g, 0, 0, fw, fh, 77, 204, 20);
			if (hasKey(2))
				drawImageFrame(keyIcons, g, fw, 0, fw, fh, 91, 204, 20);
			hudDirty = false;
		}
		
    }

    

	private static void resetWeapons()
	{
		// ownedWeapons is the unlocked-weapon bitmask. Only weapon 0 is left unlocked and selected,
		// with weaponState 2, the state in which tryFireWeapon may act.
		ownedWeapons = 0;
		fillIntArray(ammo, 0);		markDirty();
		weaponBob = 0;
		pendingWeapon = 0;
		
			currentWeapon = 0;
			weaponState = 2;
			weaponTicks = 0;
			giveWeapon(0);
		
	}

	private static void giveAllWeapons()
	{
		// (1<<4)-1 = 15 unlocks all four weapons, and each value is filled to its cap.
		ownedWeapons = (1<<weaponMaxAmmo.length) - 1;
		System.arraycopy(weaponMaxAmmo, 0, ammo, 0, weaponMaxAmmo.length);
		markDirty();
	}

	public final static void giveWeapon(int weapon)
	{
		// The starting ammo is granted even when the weapon is already unlocked. The selection
		// switches only to a higher weapon than the current one.
		addAmmo(weapon, weaponAmmoGrant[weapon]);
		if (!hasWeapon(weapon)) {
			ownedWeapons |= (1<<weapon);
			if (currentWeapon < weapon) switchWeapon(weapon);
		}
	}

	
	public final static boolean hasWeapon(int weapon) { return ((ownedWeapons & (1<<weapon)) != 0); }

	
	public final static void addAmmo(int weapon, int value)
	{
		// Values stay within 0..weaponMaxAmmo[weapon]. For weapon 0, adding 10 to 5 stores 10.
		ammo[weapon] = clampValue(ammo[weapon] + value, 0, weaponMaxAmmo[weapon]);
		markDirty();
	}

	
	public final static boolean canTakeAmmo(int weapon) { return (ammo[weapon] < weaponMaxAmmo[weapon]); }

	
	private static int currentAmmo() { return ammoOf(currentWeapon); }

	
	private static int ammoOf(int weapon) { return ammo[weapon]; }

	
	public final static void advanceWeaponBob()
	{
		// 1900544 is 29.0 in 16.16, added each call before wrapAngle.
		weaponBob = wrapAngle(weaponBob + 1900544);
	}

	
	private static int shotDamage(int weapon, int distance, int centerWeight)
	{
		// Tables are read at currentWeapon, but the damage at weapon. For weapon 0, the base is 0.5 +
		// 0.5*centerWeight, so centerWeight 0..1 gives 0.5..1.0.
		int baseScore = weaponBaseFactor[currentWeapon] + fixedMul(centerWeight, weaponSpreadFactor[currentWeapon]);
		int factor = 65536;
		// Past weaponFalloff the factor falls linearly, reaching 0 at weaponRange. Weapon 0: falloff
		// 12.0, range 16.0, distance 14.0 gives t 0.5 and factor 0.5. Farther targets get a negative
		// value, and the caller applies no hit.
		if (distance > weaponFalloff[currentWeapon]) {
			final int t = fixedDiv(distance - weaponFalloff[currentWeapon], weaponRange[currentWeapon] - weaponFalloff[currentWeapon]);
			factor -= t;
		}
		int value = (weaponDamage[weapon] * fixedMul(baseScore, factor)) >> 16;
		if (Unit.boostTimer > 0) value <<= 1;
		return value;
	}

	
	public final static void updateWeapon()
	{
		
		// Weapon 0 gains 1 every 7 ticks while in state 2 or while another weapon is selected.
		if ((weaponState == 2 || currentWeapon != 0) && ++ammoRegen > 6) {
			ammoRegen = 0;
			addAmmo(0, +1);
		}
		// States: 0 leaves for 7 ticks and then adopts the pending weapon pendingWeapon, 1 enters for 7
		// ticks, 2 is ready, 3 runs weaponFireTicks+1 ticks and 4 runs weaponRecoverTicks+1 ticks before
		// returning to 2.
		switch (weaponState)
		{
		case 0:
			if (++weaponTicks > 6) {
				weaponState = 1;
				currentWeapon = pendingWeapon;
				weaponTicks = 0;
			}
		break;
		case 1:
			if (++weaponTicks > 6) {
				weaponState = 2;
				weaponTicks = 0;
			}
		break;
		case 2:
		
			break;
		case 3:
			if (--weaponTicks < 0) {
				weaponState = 4;
				weaponTicks = weaponRecoverTicks[currentWeapon];
			}
		break;
		case 4:
			if (--weaponTicks < 0) {
				weaponState = 2;
				weaponTicks = 0;
			}
		break;
		}
		if (weaponState == 2 && (GameCanvas.keyState & 0x10) != 0 && Unit.canFire()) tryFireWeapon();
	}

	
	private static boolean hasShotAmmo(int weapon) { return (ammoOf(weapon) >= weaponAmmoPerShot[weapon]); }

	
	
	private static final void fireHitscan()
	{
		final Unit shooter = player;
		final int carx = shooter.pos[0], carz = shooter.pos[2];
		// The reach along the player heading is weaponRange[currentWeapon] in 16.16.
		int destx = carx + fixedMul(weaponRange[currentWeapon], sin(shooter.angle));
		int destz = carz + fixedMul(weaponRange[currentWeapon], cos(shooter.angle));

		// check collisions
		setFilter(3, 3);
		if (isBlocked(carx, carz, destx, destz) && hitActor != null)
		{
			Unit unit = hitActor;

    			int dx = carx-unit.pos[0];
    			int dz = carz-unit.pos[2];
			int dist = distanceScaled(dx, dz)-unit.halfSize;

			int sx, projWidth;
			transformPoint(unit.pos, viewMatrix, unit.viewPos);
			// projected screen x of the target and its projected width, at least one pixel
			sx = fixedDiv(fixedMul(5767168, unit.viewPos[0]), unit.viewPos[2]) + 5767168 >> 16;
			projWidth = maxOf(fixedDiv(fixedMul(5767168, unit.width), unit.viewPos[2]) >> 16, 1);

			// The weight is 1.0 at screen centre and falls to 0 at half the projected width off
			// centre. projWidth 20 and sx 93 give 65536 - 131072*5/20 = 32768.
			final int centerWeight = clampValue(65536 - 131072 * Math.abs(sx - 88) / projWidth, 0, 65536);
			int damage;
			if ((damage = shotDamage(currentWeapon, dist, centerWeight)) > 0)
				unit.hit(shooter, damage);

		}
	}

	
	
	private static void tryFireWeapon()
	{
		if (weaponState == 2)
		{
			// Without enough value for a shot, a nonzero weapon steps to the previous usable weapon.
			// Weapon 0 stays.
			if (hasShotAmmo(currentWeapon))
			{
				queueSound(74 + currentWeapon);
				weaponState = 3;
				weaponTicks = weaponFireTicks[currentWeapon];
				if (currentWeapon == 0) ammoRegen = 0;
				addAmmo(currentWeapon, -weaponAmmoPerShot[currentWeapon]);
				fireHitscan();
			}
			else if (currentWeapon != 0) selectPrevWeapon();
		}
	}

	private static void drawWeapon()
	{
		if (player.dying()) return;
		final boolean firing = (weaponState == 3);
		final int sheet = tableSlotFor(53);
		final int img = getFrameSlot(sheet, (currentWeapon<<1) + (firing ? 1 : 0)), shadeIndex = firing ? 256-1 : sectorLights[player.sector] & 0xFF;
		int dx = (8 * (65536 + cos(weaponBob)) >> 16);
		int dy = (8 * (65536 + sin((weaponBob+weaponBob)/3)) >> 16);
		// State 0 slides the weapon out by weaponTicks/6 of its size, and state 1 slides it back.
		if (weaponState == 0) {
			dx += weaponTicks * slotWidth(img) / 6;
			dy += weaponTicks * slotHeight(img) / 6;
		}
		else if (weaponState == 1) {
			dx += slotWidth(img) - weaponTicks * slotWidth(img) / 6;
			dy += slotHeight(img) - weaponTicks * slotHeight(img) / 6;
		}
		drawSprite(176 - slotWidth(img) + dx, 196 - slotHeight(img) + dy + 0, img, getFadedPalette(tablePalettes[sheet], shadeIndex));
	}

	
	
	
	public static final void selectNextWeapon()
	{
		int index = pendingWeapon;
		// This tries at most 4 weapons. If none is unlocked with enough value, index wraps back to
		// pendingWeapon.
		for (int totalStages = 4; --totalStages >= 0;)
		{
			if (!hasWeapon(index = wrapValue(index+1, 0, 4)) || !hasShotAmmo(index)) continue;
			break;
		}
		switchWeapon(index);
	}

	
	private static void selectPrevWeapon()
	{
		int index = pendingWeapon;
		for (int totalStages = 4; --totalStages >= 0;)
		{
			if (!hasWeapon(index = wrapValue(index-1, 0, 4)) || !hasShotAmmo(index)) continue;
			break;
		}
		switchWeapon(index);
	}

	
	private static void switchWeapon(int index)
	{
		// Only the pending weapon pendingWeapon is set. currentWeapon changes when state 0 ends, and an exit
		// already under way is not restarted.
		if (currentWeapon != index) {
			pendingWeapon = index;
			if (weaponState != 0) {
				weaponState = 0; 
				weaponTicks = 0; 
			}
		}
	}

	
	


	
    
	private static void drawFadeOverlay(Graphics g, int x, int value, int maxValue)
	{
		if (x == 0)
		{
			g.setColor(0x000000);
			int y = value * 220 / maxValue;
			for (int col = 0; col < 176; col += 2)
			{
				g.drawLine(col, 0, col, y);
				g.drawLine(col + 1, 220 - y, col + 1, 220);
			}
			int w = value * 176 / maxValue;
			for (int row = 0; row < 220; row += 2)
			{
				g.drawLine(0, row, w, row);
				g.drawLine(176 - w, row + 1, 176, row + 1);
			}
		}

	}
}
