import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static GameCanvas canvas;
    private static int screenId;
    // [0..49] image header word, [50..99] image widths, [100..149] image heights
    private static int[] cellValues = new int[150];
    private static Image[] images = new Image[50];
    public static int[] fontInfo = new int[8];
    private static final byte[][] fontCharMaps = new byte[2][];
    private static final byte[][] fontCharWidths = new byte[2][];
    private static final Font[] fonts = new Font[2];
    // Quarter sine wave in 16.16 fixed point
    private static final int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024,
            20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319,
            41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212,
            57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571,
            64826, 65043, 65220, 65358, 65457, 65516, 65536};
    private static final byte[] cacheTypes = new byte[20];
    private static final Object[] cacheObjects = new Object[20];
    private static int cacheCount;
    private static final short[][] animFrames = new short[4][];
    private static final byte[][] animFlags = new byte[4][];
    /**
     * animFrameCounts and animFrameDelays are index-aligned with the 4 rows of animFrames and
     * animFlags.
     */
    public static final int[] animFrameCounts = {10, 2, 3, 1};
    public static final int[] animFrameDelays = {1, 2, 1, 13};
    private static final int[] menuLayout = new int[24];
    /**
     * The labels pair by index with menuItemIds, so both arrays must keep the same length and
     * order.
     */
    private static final String[] menuLabels = {"\u0412\u043e\u0437\u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c",
            "\u041d\u043e\u0432\u0430\u044f \u0418\u0433\u0440\u0430",
            "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", "\u041f\u043e\u043c\u043e\u0449\u044c",
            "\u0410\u0432\u0442\u043e\u0440\u044b", "\u0412\u044b\u0445\u043e\u0434"};
    private static final int[] menuItemIds = {0, 1, 2, 3, 4, 5};
    /**
     * difficultyIconIds, difficultyNames and difficultyCodes are parallel, with one entry per
     * difficulty at the same index.
     */
    private static final int[] difficultyIconIds = {41, 42, 43};
    private static final String[] difficultyNames = {"\u041b\u0435\u0433\u043a\u043e", "\u0421\u043b\u043e\u0436\u043d\u043e",
            "\u0422\u044f\u0436\u0435\u043b\u043e"};
    private static final int[] difficultyCodes = {97, 98, 99};
    private static int menuIndex;
    private static int menuItemCount;
    private static int menuScroll;
    private static int menuTimer;
    public static int difficulty;
    private static int settingsIndex;
    private static int settingsCount;
    private static final int[] settingItemIds = new int[8];
    public static final int[] settingValues = new int[8];
    /**
     * There is one type per setting, index-aligned with settingItemIds and settingValues (8 each).
     */
    private static final int[] settingTypes = {0, 0, 1, 1, 2, 2, 1, 1};
    private static String helpText;
    private static String[] helpLines;
    private static int[] helpLineWidths;
    private static int helpScroll;
    private static int helpLineCount;
    public static int lineHeight;
    private static String[][] levelStatLabels = new String[8][2];
    private static int[][] levelStats = new int[8][2];
    private static int[] levelFlags = new int[8];
    private static String messageText;
    private static int messageTimer;
    private static String[] messageLines;
    private static String[] briefingLines;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static boolean dialogVisible;
    private static int dialogHeight;
    private static int dialogScroll;
    private static int dialogLineCount;
    private static int transitionTimer;
    private static int transitionType;
    private static int nextScreen;
    private static int loadStep;
    private static int loadTotal;
    private static int frameCounter;
    private static int tickCounter;
    public static int screenWidth;
    public static int screenHeight;
    public static int currentLevel;
    public static String[] textLines;
    public static int unlockedLevels;
    /**
     * cheatCodes, cheatNames and cheatMatchPos are parallel, with one entry per code. activeCheat
     * starts at -1, which is outside every index.
     */
    private static final String[] cheatCodes = {"JUDGEDREDD", "TELEPORTER", "KEYMASTER", "GERONIMO", "WARPNOW"};
    private static final String[] cheatNames = {"\u041d\u0435\u0443\u044f\u0437\u0432\u0438\u043c\u043e\u0441\u0442\u044c",
            "\u0412\u0441\u0435 \u0443\u0440\u043e\u0432\u043d\u0438",
            "\u0412\u0441\u0435 \u043a\u043b\u044e\u0447\u0438",
            "\u041f\u043e\u043b\u043d\u043e\u0435 \u043e\u0440\u0443\u0436\u0438\u0435",
            "\u0423\u0440\u043e\u0432\u0435\u043d\u044c \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d"};
    private static final boolean[] cheatFlags = new boolean[2];
    private static final int[] cheatMatchPos = new int[5];
    private static int activeCheat = -1;
    private static int cheatTimer;
    private static int cheatInputLength;
    private static String cheatMessage;
    private static int[] keyBuffer = new int[32];
    private static int keyBufferHead;
    private static int keyBufferTail;
    private static int keyStates;
    private static int keyPressedStates;
    private static final String[] resourcePaths = {"/a:9", "/a:16", "/b", "/a:12", "/a:13", "/a:2", "/a:7", "/a:8", "/a:10",
            "/a:11", "/c:0", "/c:1", "/c:2", "/d", "/e:3", "/e:4", "/e:5", "/e:6", "/f", "/g:0", "/g:1", "/g:2", "/g:3",
            "/g:4", "/h:3", "/h:4", "/h:5", "/h:6", "/h:7", "/i", "/e:0", "/e:1", "/e:2", "/j:2", "/j:3", "/j:0",
            "/j:1", "/k", "/j:4", "/j:5", "/j:6", "/j:7", "/h:0", "/l", "/h:1", "/h:2", "/a:14", "/a:3", "/m", "/n",
            "/o:0", "/o:1", "/p", "/q", "/a:15", "/a:4", "/a:0", "/a:1", "", "", "/r:0", "/r:1", "/r:2", "/s", "/t:0",
            "/t:1", "/t:2", "/u", "/v:17", "/v:1", "/v:10", "/v:11", "/v:12", "/v:0", "/v:16", "/v:13", "/v:15",
            "/v:14", "", "/v:4", "/v:5", "/v:3", "/v:2", "", "/v:8", "/v:9", "/v:7", "/v:6", "/a:6", "/a:5"};
    private static int currentMusic = -1;
    private static int pendingMusic = -1;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    private static Random random = new Random();
    private static final int[] effectSlots = new int[24];
    private static final short[][] layerTiles = new short[6][];
    private static final int[][] layerParams = new int[6][];
    public static final int[] layerOffsets = new int[6];
    private static int tileSize = 8;
    public static byte[] mapTiles;
    public static byte[] mapFlags;
    public static byte[] mapHeights;
    public static int[] mapColors;
    private static short[] tileIndices;
    private static short[] tileOffsets;
    public static int mapWidth;
    private static DataInputStream levelStream;
    public static final int[] spawnPoint = new int[3];
    public static int cameraX;
    public static int cameraY;
    public static final int[] viewBoundsX = new int[12];
    public static final int[] viewBoundsY = new int[12];
    public static short[][] wallSegments;
    public static short[][] floorSegments;
    public static int[][] triggerZones;
    public static byte[] sectorFlags;
    public static int sectorCount;
    public static int wallCount;
    private static int[] playerStart = new int[2];
    private static int viewAngle;
    private static int viewDistance;
    private static int viewCenterX;
    private static int viewCenterY;
    public static int gameState;
    public static Entity player;
    /**
     * There is one name per level, 8 in all, matching the 8 rows of levelStatLabels, levelStats
     * and levelFlags.
     */
    private static final String[] levelNames = {"UFSS \"\u041d\u041e\u0412\u0410\"", "\u0420\u044f\u0434 A.R.M.E.",
            "\u0426\u0435\u043d\u0442\u0440 \u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f",
            "\u0411\u043e\u043b\u044c\u043d\u0438\u0447\u043d\u044b\u0439 \u0411\u043b\u043e\u043a",
            "\u041c\u0443\u043b\u044c\u0442\u0438 \u0420\u0435\u0430\u043a\u0442\u043e\u0440",
            "\u042f\u0434\u0440\u043e",
            "\u0421\u0435\u043a\u0442\u043e\u0440 \u0417\u0430\u0434\u0435\u0440\u0436\u043a\u0438",
            "\u041e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u0430\u044f \u0421\u0442\u0430\u043d\u0446\u0438\u044f"};
    /**
     * Entries 2 to 4 are null, so any code that reads a briefing has to check for null first.
     */
    private static final String[] levelBriefings = {"\u0412\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0434\u043e\u0441\u0442\u0438\u0433\u043d\u0443\u0442\u044c \u0441\u043f\u0430\u0441\u0435\u043d\u043d\u043e\u0439 \u043a\u0430\u043f\u0441\u0443\u043b\u044b \u0438 \u0441\u044d\u043a\u043e\u043d\u043e\u043c\u0438\u0442\u044c \u0441\u0435\u0431\u044f. \n\u0415\u0434\u0438\u043d\u0441\u0442\u0432\u0435\u043d\u043d\u044b\u0439 \u0441\u043f\u043e\u0441\u043e\u0431 \u0434\u043e\u0431\u0440\u0430\u0442\u044c\u0441\u044f \u0434\u043e \u044d\u0442\u043e\u0433\u043e \u0437\u0430\u043a\u0430\u043d\u0447\u0438\u0432\u0430\u0435\u0442 \u0432\u044b\u0441\u043e\u043a\u043e{\u0447\u0440\u0435\u0437\u0432\u044b\u0447\u0430\u0439\u043d\u043e} \u043e\u0441\u0442\u043e\u0440\u043e\u0436\u043d\u043e\u0435 \u0438 \u043e\u043f\u0430\u0441\u043d\u043e\u0435 \u0440\u0435\u0430\u043a\u0442\u043e\u0440\u043d\u043e\u0435 \u0437\u0434\u0430\u043d\u0438\u0435.\n",
            "\u0412\u044b \u0435\u0449\u0435 \u0432\u0435\u0440\u043d\u0435\u0442\u0435\u0441\u044c \u043d\u0430 \u043f\u043e\u0432\u0435\u0440\u0445\u043d\u043e\u0441\u0442\u044c Ferrinox 9. \u041f\u0440\u0438\u0448\u043b\u043e \u0432\u0440\u0435\u043c\u044f \u043f\u043e\u0441\u0435\u0442\u0438\u0442\u044c \u043a\u043e\u043c\u043c\u0430\u043d\u0434\u043d\u044b\u0439 \u0446\u0435\u043d\u0442\u0440, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u043e\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u0447\u0430\u0441\u0442\u0438 \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u0430.\n\n\u041e\u0434\u043d\u0430\u043a\u043e \u0441\u043d\u0430\u0447\u0430\u043b\u0430 \u0432\u044b \u0434\u043e\u043b\u0436\u043d\u044b \u0432\u044b\u0436\u0438\u0442\u044c \u0432 \u0441\u0442\u0435\u043d\u0430\u0445 \u0440\u044f\u0434\u0430 A.R.M.E.\n",
            null, null, null,
            "\u0412\u044b\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u043a\u0440\u0443\u0436\u043a\u0438 \u0432\u0441\u0435\u0445 3 \u044f\u0434\u0435\u0440, \u0447\u0442\u043e\u0431\u044b \u0434\u0435\u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0441\u0438\u043b\u043e\u0432\u043e\u0435 \u043f\u043e\u043b\u0435 \u0438 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u0434\u043e\u0441\u0442\u0443\u043f  \u043a \u043a\u043e\u043c\u043f\u043b\u0435\u043a\u0441\u0443 \u0418\u0422\u041a.",
            "\u041d\u0430\u0439\u0434\u0438\u0442\u0435 \u043f\u043e\u0447\u0442\u043e\u0432\u044b\u0439 \u043a\u043e\u043c\u043f\u044c\u044e\u0442\u0435\u0440 \u0438 \u043f\u0435\u0440\u0435\u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u0438\u0440\u0443\u0439\u0442\u0435 \u0442\u044e\u0440\u0435\u043c\u043d\u044b\u0439 \u0442\u0440\u0430\u043d\u0441\u043f\u043e\u0440\u0442\u0435\u0440 . \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u044f \u0435\u0433\u043e, \u043f\u0440\u043e\u0431\u0438\u0432\u0430\u0439\u0442\u0435\u0441\u044c \u043a \u043e\u0440\u0431\u0438\u0442\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u0430\u043d\u0446\u0438\u0438 Ferrinox 9.",
            "\u041f\u0440\u043e\u0432\u0435\u0434\u0438\u0442\u0435 \u0437\u0430\u0447\u0438\u0441\u0442\u043a\u0443 \u0434\u043b\u044f \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u0438\u044f \u0434\u043e\u0440\u043e\u0433\u0438, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u0434\u043a\u0440\u0435\u043f\u043b\u0435\u043d\u0438\u0435 \u0441\u043c\u043e\u0433\u043b\u043e \u043f\u0440\u0438\u0437\u0435\u043c\u043b\u0438\u0442\u044c\u0441\u044f \u0438 \u0448\u0442\u0443\u0440\u043c\u043e\u0432\u0430\u0442\u044c \u0433\u043b\u0430\u0432\u043d\u044b\u0439 \u0430\u043d\u0433\u0430\u0440."};
    private static int briefingScroll;
    public static int health;
    public static int armor;
    public static int score;
    public static int keysCollected;
    public static int currentWeapon;
    public static int shotTimer;
    public static int hurtTimer;
    public static boolean levelComplete;
    public static int lives;
    private static Entity targetEntity;
    public static Entity focusEntity;
    public static int entityCount;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityAngles;
    public static int[] entityTypes;
    public static int[] entityStates;
    public static final int[] ammo = new int[3];
    public static final int[] maxAmmo = new int[3];
    public static Entity exitEntity;
    public static Entity[] entities;
    public static int doorCount;
    public static int itemCount;
    public static int enemyCount;
    private static Entity[] enemyPool;
    public static int[][] spriteFrames = new int[38][];
    private static short[][] spriteOffsets;
    private static int[][] spriteBounds;
    public static int[] spriteIds;
    private static int renderLeft;
    private static int renderTop;
    private static int renderWidth;
    private static int renderHeight;
    private static int renderScale;
    private static boolean renderDirty;
    public static byte[] doorStates;
    public static byte[] doorTimers;
    public static short[] doorCells;
    public static byte[] switchStates;
    public static short[] switchCells;
    private static Entity[] projectiles;
    private static int projectileCount;
    private static int particleCount;
    private static int effectCount;
    public static int textureCount;
    private static int[][] textureData;
    private static int[] textureWidths = new int[36];
    private static int[] textureHeights = new int[36];
    private static int[] textureIds = new int[36];
    private static byte[][] texturePixels = new byte[36][];
    public static short[] columnDepths;
    public static byte[] columnTextures;
    public static byte[] columnOffsets;
    public static byte[] columnHeights;
    public static byte[] columnShades;
    public static byte[] columnSides;
    public static byte[] columnFlags;
    public static int columnCount;
    public static final int[] statusColors = {-16777216, -65536, -256, -891614, -16711936};
    public static short[] pathNodesX;
    public static short[] pathNodesY;
    public static byte[] pathLinks;
    public static short[] lightX;
    public static short[] lightY;
    public static short[] lightRadius;
    public static short[] lightLevels;
    public static byte[] enemyTypes;
    public static byte[] enemyHealth;
    public static byte[] enemyStates;
    public static byte[] enemyTimers;
    public static byte[] enemyFlags;
    public static int enemyFrame;
    public static int enemyTarget;
    public static short[] pickupCells;
    public static byte[] pickupTypes;
    public static short[] decalX;
    public static short[] decalY;
    private static byte[] visitedCells;
    public static int objectiveCount;
    public static short[] objectiveCells;
    public static byte[] objectiveTypes;
    public static boolean[] objectiveDone;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int flashTimer;
    private static int flashColor;
    private static int bobPhase;
    private static int bobOffset;
    private static int moveSpeed;
    private static int turnSpeed;
    private static int strafeSpeed;
    private static int velocityX;
    private static int velocityY;
    private static int turnVelocity;
    private static boolean firing;
    private static int fireDelay;
    private static final int[] weaponSpeeds = {1048576, 786432, 786432, 1048576};
    private static final int[] weaponRanges = {786432, 524288, 262144, 917504};
    private static final int[] weaponDamages = {10, 8, 50, 40};
    private static final int[] weaponShots = {1, 2, 1, 4};
    private static final int[] weaponFireDelays = {2, 5, 1, 3};
    private static final int[] weaponReloadTimes = {2, 5, 1, 4};
    private static final int[] weaponAmmoPickups = {5, 25, 7, 100};
    private static final int[] weaponMaxAmmo = {10, 50, 100, 20};
    /**
     * For each weapon, the primary and secondary mix values add up to 65536, for example 52428 +
     * 13108. Keep the two tables in step when changing either.
     */
    private static final int[] weaponPrimaryMix = {32768, 52428, 32768, 13107};
    private static final int[] weaponSecondaryMix = {32768, 13108, 32768, 52429};
    private static int levelTime;
    private static int killCount;
    private static int totalEnemies;
    private static int secretsFound;
    private static int totalSecrets;
    private static int itemsFound;
    public static int endingTimer;
    private static int[] levelResults = new int[4];

    public GameMidlet() {
        instance = this;
    }

    public final void startApp() {
        // The first call builds the canvas and sets up the game state before the canvas is shown
        // and its thread started, so the first update sees a prepared state. Later calls come
        // after pauseApp and only re-show and resume the canvas.
        if (canvas == null) {
            canvas = new GameCanvas();
            clearCurrentScreen();
            startGame();

            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);

            canvas.resume();
        }
    }

    public final void pauseApp() {
        // pauseApp can arrive before startApp has created the canvas, so the null check avoids
        // touching a canvas that does not exist yet.
        if (canvas != null) {
            GameCanvas.pause();
        }
    }

    private static void exitGame() {
        // Sound is stopped before shutdown. destroyApp is called explicitly because the MIDlet
        // manager does not call it after notifyDestroyed.
        stopAllSounds();

        instance.destroyApp(false);
        instance.notifyDestroyed();
    }

    public final void destroyApp(boolean flag) {
        // The canvas may not exist if the app is destroyed before its first startApp.
        if (canvas != null) {
            canvas.stopThread();
        }
    }

    private static void setScreenState(int screenStateID) {
        screenId = screenStateID;
    }

    public static final void render(Graphics g) {
        // The cheat notice is drawn after the screen so that it overlays whatever the screen
        // painted.
        renderScreen(g, screenId);
        drawCheatNotice(g);
    }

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

    public static final void handleKey(int keyCode) {
        // Keys only reach the game on screen 2. Cheat matching sees every key before the normal
        // handler does.
        if (screenId == 2) {
            matchCheat(keyCode);

            dispatchKeyReleased(keyCode);
        }
    }

    public static final void update() {
        // Screen 1 only pumps events. Screen 2 runs a full update followed by finishUpdate, and
        // any other id does nothing.
        switch (screenId) {
            case 1:
                pumpEvents();
                break;
            case 2:
                updateScreen();
                finishUpdate();
                break;
            default:
                break;
        }
    }

    public static final void handleTouch(int keyCode) {
        if (screenId == 2) {
            dispatchKeyPressed(keyCode);
        }
    }

    /**
     * The result is truncated or zero-padded to newSize, and the source array is left unchanged.
     */
    private static int[] resizeIntArray(int[] data, int newSize) {
        int[] array = new int[newSize];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }

    /**
     * Only row references are copied, so the rows are shared with the source and extra rows stay
     * null.
     */
    private static int[][] resizeIntMatrix(int[][] data, int newSize) {
        int[][] array = new int[newSize][];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }

    private static byte[][] resizeByteMatrix(byte[][] data, int newSize) {
        byte[][] array = new byte[newSize][];
        System.arraycopy(data, 0, array, 0, Math.min(data.length, newSize));

        return array;
    }

    /**
     * Fills in place and returns the same array so the call can be chained. An empty array is
     * returned untouched.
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
        // Leaves the Graphics color set to color for the drawing that follows.
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    private static final void loadImage(int resourceID, byte[] imageData, int offset, int length) {
        images[resourceID] = createImage(imageData, offset, length);
        // The width and height are cached at 50+slot and 100+slot, so getImageWidth and
        // getImageHeight never touch the Image itself.
        cellValues[50 + resourceID] = images[resourceID].getWidth();
        cellValues[100 + resourceID] = images[resourceID].getHeight();
    }

    private static final void loadImageStream(int resourceID, InputStream inputStream) throws IOException {
        // Storing a non-zero header word here marks the slot as loaded. ensureImageLoaded reloads
        // any slot whose header word is still 0.
        cellValues[ 0 + resourceID] = readInt32(inputStream);
        byte[] compressedData = readByteArray(inputStream);

        // Put the 4-byte header word back in front of the image data
        byte[] extendedData = new byte[4 + compressedData.length];
        System.arraycopy(compressedData, 0, extendedData, 4, compressedData.length);
        // The header word is written back big-endian, most significant byte first. For example,
        // 0x89504E47 becomes the bytes 0x89, 0x50, 0x4E, 0x47. The mask and shift may sign-extend,
        // but the cast to byte keeps only the low eight bits, so the sign does not matter.
        extendedData[0] = (byte) ((cellValues[0 + resourceID] & ~0xffffff) >> 24);
        extendedData[1] =  (byte) ((cellValues[0 + resourceID] & 0xff0000) >> 16);
        extendedData[2] =  (byte)((cellValues[0 + resourceID] & 0xff00) >> 8);
        extendedData[3] =  (byte)((cellValues[0 + resourceID] & 0xff) >> 0);

        loadImage(resourceID, extendedData, 0, extendedData.length);
    }

    private static final void loadImageAt(int imageSlot, int resourceID) {
        // Any exception during open, read or decode is swallowed here. The caller gets no signal,
        // and a slot whose header was never read keeps header word 0.
        try {
            InputStream inputStream = openResource(resourceID);
            loadImageStream(imageSlot, inputStream);
            inputStream.close();
        } catch (Exception ex) {
        }
    }

    private static int loadImageById(int resourceID) {
        // The slot index equals the resource ID. Only IDs below 50 fit the images array and the
        // three 50-wide sections of cellValues.
        int imageSlot = resourceID - 0;
        loadImageAt(imageSlot, resourceID);

        return imageSlot;
    }

    /**
     * A slot of -1 is ignored. The cached width and height are kept, and only the header word and
     * the image are cleared, which lets ensureImageLoaded reload the slot.
     */
    private static void unloadImage(int imageSlot) {
        if (imageSlot != -1) {
            cellValues[0 + imageSlot] = 0;
            images[imageSlot] = null;
        }
    }

    private static int getImageWidth(int imageSlot) {
        return cellValues[50 + imageSlot];
    }

    private static int getImageHeight(int imageSlot) {
        return cellValues[100 + imageSlot];
    }

    private static Image getImage(int imageSlot) {
        return images[imageSlot];
    }

    private static void drawImage(int imageSlot, Graphics g, int x, int y, int anchor) {
        // PNG (0x89504E47), JPEG (0xFFD8FFE0) and -1 headers are drawn directly, others through drawRegion
        if (cellValues[0 + imageSlot] != -1991225785 && cellValues[0 + imageSlot] != -2555936 && cellValues[0 + imageSlot] != -1) {
            // These headers draw the full cached size through drawRegion with no transform (type
            // 0).
            drawImageFrame(imageSlot, g, 0, 0, cellValues[50 + imageSlot], cellValues[100 + imageSlot], x, y, anchor);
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

    private static int ensureImageLoaded(int resourceID) {
        int imageSlot = resourceID - 0;
        // Loads only when the header word is 0, which is the state before the first load and after
        // unloadImage. Repeated calls for a loaded slot reuse the cached image.
        if (cellValues[0 + imageSlot] == 0) {
            loadImageAt(imageSlot, resourceID);
        }

        return imageSlot;
    }

    private static void releaseImage(int resourceID) {
        unloadImage(resourceID - 0);
    }

    private static void loadFont(int fontSlot, int face, int style, int size) {
        fonts[fontSlot] = Font.getFont(face, style, size);
        // Extra spacing is measured as the width of two spaces minus twice the width of one. For a
        // font whose widths simply add up, this is 0.
        fontInfo[2 + fontSlot] = fonts[fontSlot].stringWidth("  ") - 2 * fonts[fontSlot].charWidth(' ');
        // fontInfo holds one pair per font slot (0 or 1): [0+slot] is set to -1, [2+slot] is the
        // spacing above, and [4+slot] is the baseline.
        fontInfo[0 + fontSlot] = -1;
        fontInfo[4 + fontSlot] = fonts[fontSlot].getBaselinePosition();
    }
}
