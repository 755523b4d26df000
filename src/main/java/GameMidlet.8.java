import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;
    public static int[] angles;
    private static final byte[][] audioBackup;
    private static final Font[] fonts;
    private static final byte[] buffer;
    private static int bufferIndex;
    private static final short[][] shapeData;
    public static final int[] baseSpeeds = new int[] { 10, 2, 3, 1 };
    public static final int[] gearRatios = new int[] { 1, 2, 1, 13 };
    private static final int[] indexSeq;
    private static final int[] itemIds;
    private static final String[] difficultyNames;
    private static final int[] codes;
    private static int menuId;
    private static int menuIndex2;
    private static int activeSlot;
    private static int menuTimer;
    public static int frameTick;
    private static int pageIndex;
    private static int frameIndex;
    private static final int[] slotStates;
    public static final int[] scratch;
    private static final int[] slotFrames;
    public static int score;
    public static int timerA;
    public static int timerC;
    public static String[] names;
    public static int counter;
    public static boolean paused;
    public static boolean soundOn;
    public static final int[] colorTable;
    public static byte[] levelData2;
    public static final int[] cameraPosition;
    public static int angle;
    public static int cameraHeight;
    public static final int[] animationFrames;
    public static final int[] animationTimers;
    public static short[][] edgeMax;
    public static short[][] collisionMap;
    public static int[][] levelData;
    public static byte[] packedData;
    public static Unit currentScene;
    public static int actionCount;
    public static int bonus;
    public static boolean gameOver;
    public static Unit activeLevel;
    public static int[] bulletX;
    public static int[] depthBuffer;
    public static final int[] colorBuffer;
    public static final int[] alphaBuffer;
    public static Unit trackCar;
    public static Unit[] actors;
    public static int actorCount;
    public static int frame;
    public static int[] animIndexes;
    public static byte[] faceFlags;
    public static short[] levelHeights;
    public static short[] indexTable;
    private static Unit[] heapItems;
    private static int heapSize;
    private static int bufIndex;
    private static int objectMax;
    public static int menuCount;
    private static int[][] pathNodes;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathCost;
    private static byte[][] pathData;
    public static short[] nodeRight;
    public static byte[] colorIndices;
    public static byte[] edgeB;
    public static byte[] dataBytesA;
    public static byte[] dataBytesB;
    public static byte[] dataBytesC;
    public static byte[] bankData;
    public static int loadedCount;
    public static final int[] palette;
    public static short[] bgShorts;
    public static short[] faceLink;
    public static byte[] bgBytes;
    public static short[] cornerA;
    public static short[] cornerB;
    public static short[] bulletShapes;
    public static short[] allocHeap;
    public static byte[] byteB;
    public static byte[] absValue;
    public static byte[] bulletData;
    public static byte[] allocScanBuffers;
    public static byte[] drawActors;
    public static int effectCount;
    public static int rootNode;
    public static short[] effectShapes;
    public static byte[] effectFrames;
    public static short[] backgroundShapes;
    public static int clampLastRow;
    public static short[] nodeSize;
    public static byte[] invertColor;
    public static boolean[] enabledFlags;
    public static int buttonIndex;

    /**
     * For edge n, looks up the faces on both sides (levelHeights 2n and 2n+1, through bankData)
     * and returns the largest bulletShapes value. A side of -1 is skipped; with both missing,
     * Integer.MIN_VALUE is returned.
     */
    private static int maxDepth(final int n) {
        int maxInt = Integer.MIN_VALUE;
        if (GameMidlet.levelHeights[n << 1] != -1) {
            maxInt = maxInt(maxInt, GameMidlet.bulletShapes[GameMidlet.bankData[GameMidlet.levelHeights[n << 1]]]);
        }
        if (GameMidlet.levelHeights[(n << 1) + 1] != -1) {
            maxInt = maxInt(maxInt, GameMidlet.bulletShapes[GameMidlet.bankData[GameMidlet.levelHeights[(n << 1) + 1]]]);
        }
        return maxInt;
    }

    /**
     * Same as maxDepth but returns the smallest allocHeap value; Integer.MAX_VALUE when both sides
     * are missing.
     */
    private static int minDepth(final int n) {
        int minInt = Integer.MAX_VALUE;
        if (GameMidlet.levelHeights[n << 1] != -1) {
            minInt = minInt(minInt, GameMidlet.allocHeap[GameMidlet.bankData[GameMidlet.levelHeights[n << 1]]]);
        }
        if (GameMidlet.levelHeights[(n << 1) + 1] != -1) {
            minInt = minInt(minInt, GameMidlet.allocHeap[GameMidlet.bankData[GameMidlet.levelHeights[(n << 1) + 1]]]);
        }
        return minInt;
    }

    private static void initHeap() {
        GameMidlet.heapItems = new Unit[16];
    }

    private static void clearHeap() {
        GameMidlet.heapItems = null;
    }

    private static void resetHeapSize() {
        GameMidlet.heapSize = 0;
    }

    // Reorders the queued sprites by depth, then draws them from the last slot down.
    private static void drawSortedObjects() {
        // For each i, the inner loop leaves the smallest history[2] of slots i..end in slot i. The
        // work grows with the square of heapSize.
        for (int i = GameMidlet.heapSize; --i >= 0; ) {
            for (int j = GameMidlet.heapSize; --j >= i; ) {
                if (GameMidlet.heapItems[j].history[2] < GameMidlet.heapItems[i].history[2]) {
                    final Unit unit = GameMidlet.heapItems[i];
                    GameMidlet.heapItems[i] = GameMidlet.heapItems[j];
                    GameMidlet.heapItems[j] = unit;
                }
            }
        }
        // Drawing from the highest slot down paints larger history[2] values first, so sprites
        // with smaller values land on top.
        for (int i = GameMidlet.heapSize; --i >= 0; ) {
            drawSprite(GameMidlet.heapItems[i]);
        }
    }

    private static void heapPush(final Unit unit) {
        // The queue doubles when full, and initHeap must have run first.
        if (GameMidlet.heapSize >= GameMidlet.heapItems.length) {
            GameMidlet.heapItems = resizeUnitArray(GameMidlet.heapItems, GameMidlet.heapItems.length << 1);
        }
        unit.animate();
        GameMidlet.heapItems[GameMidlet.heapSize++] = unit;
    }

    private static final void drawSprite(final Unit unit) {
        // Only depths from 8388 up to 1 << 21 are projected, which keeps the divisions by
        // history[2] away from tiny values. drawActorsNow uses the same bounds before heapPush.
        if (unit.history[2] >= 8388 && unit.history[2] <= (1 << 16) << 5) {
            // 5767168 is 88 << 16 and 6422528 is 98 << 16, the screen center. With fixedMul and
            // fixedDiv as 16.16 products, history[0] of 0 lands on column 88, and a width of 1 <<
            // 16 at depth 2 << 16 spans 44 pixels.
            final int n = ((fixedDiv(fixedMul(5767168, unit.history[0]), unit.history[2]) + 5767168) >> 16);
            final int n2 = ((fixedDiv(fixedMul(-5767168, unit.history[1] + unit.height + unit.tileRow), unit.history[2]) + 6422528) >> 16);
            final int n3 = (fixedDiv(fixedMul(5767168, unit.width), unit.history[2]) >> 16);
            final int n4 = (fixedDiv(fixedMul(-5767168, unit.height), unit.history[2]) >> 16);
            final int n5 = unit.history[2];
            drawTexturedQuad(n - n3 / 2, n2, n + n3 / 2, n2 - n4, n5, 0, 0, (1 << 16) << 0, (1 << 16) << 0, unit.cellCode, getCachedShapeValue(unit.speedLimit, unit.getFrame()));
        }
    }

    // Draws a scaled sprite column by column, clipped to the screen and to each column's visible span.
    private static void drawTexturedQuad(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int n11) {
        final int[] animIndexes = GameMidlet.animIndexes;
        final int clampValue = clampValue(n, 0, 176);
        final int clampValue2 = clampValue(n3, 0, 176);
        // Returning on an empty span also keeps the divisions by clampValue2 - clampValue and
        // clampValue4 - clampValue3 away from zero. If the right edge lies left of the left edge,
        // the column loop runs zero times.
        if (clampValue2 == clampValue) {
            return;
        }
        final int clampValue3 = clampValue(n2, 0, 196);
        final int clampValue4 = clampValue(n4, 0, 196);
        if (clampValue4 == clampValue3) {
            return;
        }
        // Texture coordinates at the clamped left and top edges, interpolated from the unclipped
        // corners. Without clipping, n12 equals n6 and n13 equals n7.
        final int n12 = n8 - (n3 - clampValue) * (n8 - n6) / (n3 - n);
        final int n13 = n9 - (n4 - clampValue3) * (n9 - n7) / (n4 - n2);
        final int n14 = n6 + (clampValue2 - n) * (n8 - n6) / (n3 - n);
        final int n15 = n7 + (clampValue4 - n2) * (n9 - n7) / (n4 - n2);
        final int slotWidth = slotWidth(n10);
        final int slotHeight = slotHeight(n10);
        final int n16 = n12 * (slotWidth - 1);
        final int n17 = n14 * (slotWidth - 1);
        final int n18 = n13 * (slotHeight - 1);
        final int n19 = n15 * (slotHeight - 1);
        final int n20 = (n17 - n16) / (clampValue2 - clampValue);
        final int n21 = (n19 - n18) / (clampValue4 - clampValue3);
        final byte[] slotPixels = slotPixels(n10);
        final int[] applyPaletteFx = applyPaletteFx(n11);
        final byte[] packedData = GameMidlet.packedData;
        final short[][] collisionMap = GameMidlet.collisionMap;
        final short[][] edgeMax = GameMidlet.edgeMax;
        final int[][] levelData = GameMidlet.levelData;
        final int phase = getPhase(n5);
        int n22 = n16;
        int n23 = clampValue;
        for (int i = clampValue; i < clampValue2; ++i) {
            // Pixels are stored column by column, so texel (u, v) sits at u * slotHeight + v. The
            // index is kept shifted left 16 so n21 can step it by fractions of a row.
            int n24 = (n18 >> 16) + (n22 >> 16) * slotHeight << 16;
            int n25 = 0;
            int n26 = 196;
            final int n27 = i;
            // Scans this column's span entries while their levelData value exceeds the sprite's
            // phase. The last entry scanned gives the visible rows; if none is scanned, rows
            // 0..196 stay open.
            for (int j = 0; j <= packedData[n27] && phase < levelData[n27][j]; ++j) {
                n25 = collisionMap[n27][j];
                n26 = edgeMax[n27][j];
            }
            int top = clampValue3;
            int bottom = clampValue4;
            if (top < n25) {
                // Rows clipped off the top still advance the texture, so the visible part keeps
                // its place on the sprite.
                n24 += n21 * (n25 - top);
                top = n25;
            }
            if (bottom > n26) {
                bottom = n26;
            }
            // The framebuffer is 176 pixels wide, so each row step adds 176.
            int offset = n23 + top * 176;
            int rows = bottom - top;
            while (--rows >= 0) {
                final byte pixel;
                // Pixel value 0 is transparent and leaves the framebuffer untouched.
                if ((pixel = slotPixels[n24 >> 16]) != 0) {
                    animIndexes[offset] = applyPaletteFx[pixel];
                }
                n24 += n21;
                offset += 176;
            }
            ++n23;
            n22 += n20;
        }
    }

    private static void allocPathNodes() {
        GameMidlet.pathNodes = new int[2][128];
        // New buffers start in mode 0, with no palette effect.
        GameMidlet.objectMax = 0;
    }

    private static void setRenderMode(final int n, final int n2) {
        GameMidlet.objectMax = n;
        GameMidlet.menuCount = n2;
    }

    private static int tintColor(final int n) {
        // Alpha is forced to fully opaque.
        return blendColor(n, GameMidlet.menuCount, 32768) | 0xFF000000;
    }

    private static int[] applyPaletteFx(final int n) {
        final int[] shape = getShape(n);
        // Mode 0 returns the shape array itself. Mode 2 converts it to grayscale, mode 3 inverts
        // it, and any other nonzero mode blends each entry with menuCount, passing 32768.
        if (GameMidlet.objectMax == 0) {
            return shape;
        }
        // Two 128-entry buffers are used in turn, so the previous call's result stays intact while
        // the next one is built. A shape must not exceed 128 entries.
        final int[] array = GameMidlet.pathNodes[GameMidlet.bufIndex];
        GameMidlet.bufIndex = (GameMidlet.bufIndex + 1 & (0 + 1));
        if (GameMidlet.objectMax == 2) {
            for (int i = shape.length; --i >= 0; ) {
                array[i] = grayscaleColor(shape[i]);
            }
        }
        else if (GameMidlet.objectMax == 3) {
            for (int i = shape.length; --i >= 0; ) {
                array[i] = invertColor(shape[i]);
            }
        }
        else {
            for (int i = shape.length; --i >= 0; ) {
                array[i] = blendColor(shape[i], GameMidlet.menuCount, 32768);
            }
        }
        return array;
    }

    private static void drawActorsNow() {
        final Unit[] actors = GameMidlet.actors;
        final boolean[] enabledFlags = GameMidlet.enabledFlags;
        int actorCount = GameMidlet.actorCount;
        Unit unit;
        while (--actorCount >= 0) {
            // Kind 3 units are never queued. A unit is drawn only when its sector was marked
            // visible this frame.
            if ((unit = actors[actorCount]).kind != 3 && enabledFlags[unit.cellIndex]) {
                // drawSlot receives unit.history, which the depth test and the later sort read.
                drawSlot(unit.pos, GameMidlet.animationFrames, unit.history);
                if (((unit.history)[2] >= 8388 && (unit.history)[2] <= (1 << 16) << 5)) {
                    heapPush(unit);
                }
            }
        }
    }

    private static void readSlot(final int n, final DataInputStream dataInputStream, final int n2) throws IOException {
        dataInputStream.readInt();
        GameMidlet.pathX[n] = dataInputStream.readUnsignedShort();
        GameMidlet.pathY[n] = dataInputStream.readUnsignedShort();
        GameMidlet.pathData[n] = new byte[GameMidlet.pathX[n] * GameMidlet.pathY[n]];
        ensureShape(10 + n, dataInputStream);
        // With flag bit 1 << 16 set, the stream holds rows, which are transposed here into the
        // column order drawTexturedQuad reads. Otherwise the bytes are already in column order.
        if ((n2 & (1 << 16)) != 0x0) {
            for (int i = 0; i < GameMidlet.pathY[n]; ++i) {
                for (int j = 0; j < GameMidlet.pathX[n]; ++j) {
                    GameMidlet.pathData[n][j * GameMidlet.pathY[n] + i] = dataInputStream.readByte();
                }
            }
        }
        else {
            dataInputStream.readFully(GameMidlet.pathData[n]);
        }
    }

    private static void loadSlot(final int n, final int n2, final int n3) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(openResource(n2));
            // Bit 0 of the flags means the resource carries pixel data. Storing the flags in
            // pathCost marks the slot as taken, so ensureSlot will not load it again. If reading
            // throws before that store, the slot stays free and the next ensureSlot retries.
            if ((n3 & 1) != 0x0) {
                readSlot(n, dataInputStream, n3);
            }
            GameMidlet.pathCost[n] = n3;
            dataInputStream.close();
        }
        catch (Exception ex) {}
    }

    private static final int findFreeSlot() {
        int length;
        // Slots 0..35 belong to resources 10..45 through ensureSlot, so the search for a free slot
        // starts at 36.
        for (length = 36; length < GameMidlet.pathCost.length && GameMidlet.pathCost[length] != 0; ++length) {}
        if (length < GameMidlet.pathCost.length) {
            return length;
        }
        // All four parallel arrays double together, and the first new slot is the old length. For
        // example, with 36 slots full the arrays grow to 72 and 36 is returned.
        GameMidlet.pathCost = resizeIntArray(GameMidlet.pathCost, GameMidlet.pathCost.length << 1);
        GameMidlet.pathX = resizeIntArray(GameMidlet.pathX, GameMidlet.pathX.length << 1);
        GameMidlet.pathY = resizeIntArray(GameMidlet.pathY, GameMidlet.pathY.length << 1);
        GameMidlet.pathData = resizeByteMatrix(GameMidlet.pathData, GameMidlet.pathData.length << 1);
        return GameMidlet.pathCost.length / 2;
    }

    private static int createSlot(final int n, final int n2, final byte[] array) {
        final int freeSlot = findFreeSlot();
        GameMidlet.pathCost[freeSlot] = 1;
        GameMidlet.pathX[freeSlot] = n;
        GameMidlet.pathY[freeSlot] = n2;
        GameMidlet.pathData[freeSlot] = new byte[array.length];
        // Input is row-major (y * width + x) and is stored column-major. The array must hold at
        // least width * height bytes.
        for (int i = 0; i < GameMidlet.pathY[freeSlot]; ++i) {
            for (int j = 0; j < GameMidlet.pathX[freeSlot]; ++j) {
                GameMidlet.pathData[freeSlot][j * GameMidlet.pathY[freeSlot] + i] = array[i * GameMidlet.pathX[freeSlot] + j];
            }
        }
        return freeSlot;
    }

    private static byte[] slotPixels(final int n) {
        return GameMidlet.pathData[n];
    }

    public static final int slotWidth(final int n) {
        return GameMidlet.pathX[n];
    }

    public static final int slotHeight(final int n) {
        return GameMidlet.pathY[n];
    }

    private static void releaseSlot2(final int n) {
        GameMidlet.pathData[n] = null;
        // Only resource slots below 36 that were loaded with pixels own a shape under id 10 + n.
        if ((GameMidlet.pathCost[n] & 0x1) != 0x0 && n < 36) {
            releaseShapeById(10 + n);
        }
        GameMidlet.pathCost[n] = 0;
    }

    private static int ensureSlot(final int n, final int n2) {
        // Resource id n uses slot n - 10, so resource 12 lives in slot 2.
        final int n3 = n - 10;
        if (GameMidlet.pathCost[n3] == 0) {
            loadSlot(n3, n, n2);
        }
        return n3;
    }

    private static void releaseSlotAt(final int n) {
        releaseSlot2(n - 10);
    }

    private static void readVertices(final DataInputStream dataInputStream) throws IOException {
        // The count is of vertices; x goes to the even entries and y to the odd ones.
        GameMidlet.nodeRight = new short[dataInputStream.readUnsignedShort() << 1];
        for (int i = 0; i < GameMidlet.nodeRight.length; ++i) {
            GameMidlet.nodeRight[i] = dataInputStream.readShort();
        }
    }

    private static void readNodes(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.colorIndices = new byte[dataInputStream.readUnsignedShort()];
        GameMidlet.edgeB = new byte[GameMidlet.colorIndices.length];
        GameMidlet.dataBytesA = new byte[GameMidlet.colorIndices.length];
        GameMidlet.dataBytesB = new byte[GameMidlet.colorIndices.length];
        GameMidlet.dataBytesC = new byte[GameMidlet.colorIndices.length];
        GameMidlet.bankData = new byte[GameMidlet.colorIndices.length];
        for (int i = 0; i < GameMidlet.colorIndices.length; ++i) {
            final int unsignedByte = dataInputStream.readUnsignedByte();
            // The low five bits minus one are stored, so 0 becomes -1. Flag bits 0x80 and 0x40
            // each add one byte (-1 when absent), and 0x20 adds two.
            GameMidlet.dataBytesA[i] = (byte)((unsignedByte & 0x1F) - 1);
            GameMidlet.colorIndices[i] = ((unsignedByte & 0x80) != 0x0) ? dataInputStream.readByte() : -1;
            GameMidlet.edgeB[i] = ((unsignedByte & 0x40) != 0x0) ? dataInputStream.readByte() : -1;
            if ((unsignedByte & 0x20) != 0x0) {
                GameMidlet.dataBytesB[i] = dataInputStream.readByte();
                GameMidlet.dataBytesC[i] = (byte)(dataInputStream.readByte() / (0 + 1));
            }
        }
        // bankData follows all node records as one block, one byte per node.
        dataInputStream.readFully(GameMidlet.bankData);
    }

    private static void enqueueAllEvents() {
        for (int i = 0; i < 7; ++i) {
            enqueueEvent(458752 | i);
        }
    }

    private static void onMenuAction(final int n) {
        // Steps 0..6 match the seven events 458752 | i queued by enqueueAllEvents; 458752 is 7 <<
        // 16.
        switch (n) {
            case 0: {
                GameMidlet.loadedCount = 0;
                resetState();
                loadAllTables();
                return;
            }
            case 1: {
                loadSceneById(53);
                return;
            }
            case 2: {
                for (int i = GameMidlet.bulletX.length; --i >= 0; ) {
                    loadPaletteEntry(i);
                }
                break;
            }
            case 3: {
                buildShapeCaches();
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
                allocateScreenBuffer();
                break;
            }
        }
    }

    private static void resetGameData() {
        // Releases what onMenuAction steps 6 down to 1 acquired, in reverse order.
        loadLevelTables();
        freeScreenBuffer();
        releaseImage(3);
        releaseImage(5);
        releaseImage(4);
        releaseFontSlot(59);
        freeShapeCaches();
        for (int i = GameMidlet.bulletX.length; --i >= 0; ) {
            prefetchPaletteEntry(i);
        }
        unloadSceneById(53);
    }

    private static void toggleLoaded() {
        // Flips between 0 and 1; a starting value outside that pair would not return to it.
        GameMidlet.loadedCount = 0 + 1 - GameMidlet.loadedCount;
    }

    private static void drawScene(final Graphics graphics) {
        int n;
        int n2;
        // Only the first active timer picks the render mode, so a hit flash overrides the speed,
        // slow and damage effects.
        if (Unit.hitFlashTimer > 0) {
            n = 0 + 1;
            n2 = -65536;
        }
        else if (Unit.speedTimer > 0) {
            n = 3;
            n2 = 0;
        }
        else if (Unit.slowTimer > 0) {
            n = 0 + 1 + 1;
            n2 = 0;
        }
        else if (Unit.damageFlashTimer > 0) {
            n = 0 + 1;
            n2 = -13369549;
        }
        else {
            n = 0;
            n2 = 0;
        }
        // The mode must be set before any sprite is drawn, because applyPaletteFx reads it for
        // every sprite.
        setRenderMode(n, n2);
        loadEffectTables();
        // Visibility is rebuilt from the car's pos[0] and pos[2] before drawActorsNow tests actors
        // against enabledFlags.
        updateCamera(GameMidlet.trackCar.pos[(0 + 1) - 1], GameMidlet.trackCar.pos[(0 + 1) + 1]);
        drawActorsNow();
        loadMenuTables();
    }

    private static void drawFrame(final Graphics graphics) {
        if (GameMidlet.gameOver) {
            fillRectColor(graphics, 0, 0, 176, 196, 0);
            final int font = ensureFont(58);
            graphics.setColor(16777215);
            drawText(font, graphics, "Игра на паузе", 88, 110, 0x1 | 0x20);
            drawHud(graphics);
            return;
        }
        System.arraycopy(GameMidlet.trackCar.pos, 0, GameMidlet.cameraPosition, 0, 3);
        // The camera is offset on axis 1 by the car's speed.
        GameMidlet.cameraPosition[(0 + 1)] += GameMidlet.trackCar.getSpeed();
        GameMidlet.angle = GameMidlet.trackCar.angle;
        updateViewTransform();
        fillRectColor(graphics, 0, 0, 176, 196, 0);
        // The scene is drawn only on frames where frameTick is 0.
        if (GameMidlet.frameTick == 0) {
            drawScene(graphics);
            tickButtons();
            // loadedCount 1 adds the map overlay. loadedCount 0 instead shows image 5 at the
            // screen center unless the car is dying.
            if (GameMidlet.loadedCount == (0 + 1)) {
                drawCarMarkers();
            }
        }
        drawScreenBuffer(graphics, false);
        if (GameMidlet.loadedCount == 0 && !GameMidlet.trackCar.isDying()) {
            drawImage(ensureImageLoaded(5), graphics, 88, 98, 3);
        }
        drawHud(graphics);
    }

    private static void updateCamera(final int n, final int n2) {
        final boolean[] enabledFlags = GameMidlet.enabledFlags;
        int clampLastRow = GameMidlet.clampLastRow;
        // The first clampLastRow flags are cleared, so only sectors reached by this traversal stay
        // marked.
        while (--clampLastRow >= 0) {
            enabledFlags[clampLastRow] = false;
        }
        traverseBsp(GameMidlet.rootNode - (0 + 1), n, n2);
    }

    private static boolean visitNode(final int n) {
        // A culled sector stays unmarked and never ends the walk.
        if (isSectorCulled(GameMidlet.cameraHeight, n)) {
            return false;
        }
        GameMidlet.enabledFlags[n] = true;
        return blocksView(n);
    }

    // Walks the BSP tree near side first; leaves (bit 0x8000) mark their sector visible.
    private static final boolean traverseBsp(final int n, final int n2, final int n3) {
        if (n != -1) {
            if ((n & 32768) != 0x0) {
                return visitNode(n & 32767);
            }
            final int childSide = childSide(n, n2, n3);
            // The near child goes first; the far child is tried only if the near side did not end
            // the walk. Any visited leaf that blocks the view ends it.
            return (isChildVisible(n, childSide) && traverseBsp(GameMidlet.backgroundShapes[(n << 1) + childSide], n2, n3)) || (isChildVisible(n, 0 + 1 - childSide) && traverseBsp(GameMidlet.backgroundShapes[(n << 1) + (0 + 1 - childSide)], n2, n3));
        }
        return false;
    }

    private static void drawCarMarkers() {
        final Unit trackCar = GameMidlet.trackCar;
        final int n = trackCar.pos[0];
        final int n2 = trackCar.pos[(0 + 1) + 1];
        traverseFront(n, n2);
        // 81920 is 1.25 in 16.16. The three lines form a triangle with its tip toward the sin/cos
        // direction of the car's angle.
        final int fixedMul = fixedMul(81920, sin(trackCar.angle));
        final int fixedMul2 = fixedMul(81920, cos(trackCar.angle));
        drawLine3d(n - fixedMul - fixedMul2, n2 - fixedMul2 + fixedMul, n - fixedMul + fixedMul2, n2 - fixedMul2 - fixedMul, GameMidlet.palette[4]);
        drawLine3d(n + fixedMul, n2 + fixedMul2, n - fixedMul - fixedMul2, n2 - fixedMul2 + fixedMul, GameMidlet.palette[4]);
        drawLine3d(n + fixedMul, n2 + fixedMul2, n - fixedMul + fixedMul2, n2 - fixedMul2 - fixedMul, GameMidlet.palette[4]);
    }

    private static void drawLine3d(final int n, final int n2, final int n3, final int n4, final int n5) {
        // Only matrix entries 0, 2, 6, 8, 9 and 11 are used, so lines are transformed in the
        // ground plane and height is ignored.
        final int n6 = (n >> 12) * GameMidlet.animationFrames[0] + (n2 >> 12) * GameMidlet.animationFrames[6] >> 4;
        final int n7 = (n6 + GameMidlet.animationFrames[9]);
        final int n8 = (n >> 12) * GameMidlet.animationFrames[2] + (n2 >> 12) * GameMidlet.animationFrames[8] >> 4;
        final int n9 = (n8 + GameMidlet.animationFrames[11]);
        final int n10 = (n3 >> 12) * GameMidlet.animationFrames[0] + (n4 >> 12) * GameMidlet.animationFrames[6] >> 4;
        final int n11 = (n10 + GameMidlet.animationFrames[9]);
        final int n12 = (n3 >> 12) * GameMidlet.animationFrames[2] + (n4 >> 12) * GameMidlet.animationFrames[8] >> 4;
        final int n13 = (n12 + GameMidlet.animationFrames[11]);
        // 262144 is 4 << 16, so with fixedMul as a 16.16 product each transformed unit spans 4
        // pixels. Points are placed around (88, 98), with y flipped.
        final int x = (fixedMul(n7, 262144) >> 16) + 88;
        final int y = -(fixedMul(n9, 262144) >> 16) + 98;
        final int x2 = (fixedMul(n11, 262144) >> 16) + 88;
        final int y2 = -(fixedMul(n13, 262144) >> 16) + 98;
        drawClippedLine(x, y, x2, y2, n5);
    }

    /**
     * Returns a palette index for a map edge: 1 for flag 0x20 or a one-sided edge, 0 when both
     * faces match in allocHeap and bulletShapes (not drawn), 3 when only bulletShapes differ, and
     * 2 when allocHeap differs.
     */
    private static final int classifyEdge(final int n) {
        if ((GameMidlet.faceFlags[n] & 0x20) != 0x0) {
            return 0 + 1;
        }
        final short n2 = GameMidlet.levelHeights[n << 1];
        final short n3 = GameMidlet.levelHeights[(n << 1) + 1];
        if (n2 == -1 || n3 == -1) {
            return 0 + 1;
        }
        if (GameMidlet.allocHeap[GameMidlet.bankData[n2]] == GameMidlet.allocHeap[GameMidlet.bankData[n3]]) {
            if (GameMidlet.bulletShapes[GameMidlet.bankData[n2]] == GameMidlet.bulletShapes[GameMidlet.bankData[n3]]) {
                return 0;
            }
            return (0 + 1) + 1 + 1;
        }
        else {
            return (0 + 1) + 1;
        }
    }

    private static void drawEdgeSeg(final int n) {
        final short n2;
        // An edge is drawn only if it links to a face with flag 0x8 set and 0x10 clear.
        if ((n2 = GameMidlet.faceLink[n]) != -1 && (GameMidlet.faceFlags[n2] & 0x10) == 0x0 && (GameMidlet.faceFlags[n2] & 0x8) != 0x0) {
            final int classifyEdge;
            if ((classifyEdge = classifyEdge(n2)) == 0) {
                return;
            }
            final int n3 = GameMidlet.bgShorts[n << 1] << 1;
            final int n4 = GameMidlet.bgShorts[(n << 1) + 1] << 1;
            // drawLine3d drops the low 12 bits first, so vertex coordinates are shifted up 12 to
            // pass through intact.
            drawLine3d(GameMidlet.nodeRight[n3] << 12, GameMidlet.nodeRight[n3 + 1] << 12, GameMidlet.nodeRight[n4] << 12, GameMidlet.nodeRight[n4 + 1] << 12, GameMidlet.palette[classifyEdge]);
        }
    }

    private static void drawEdgeRange(final int n) {
        int n2 = GameMidlet.nodeSize[n];
        int i;
        for (i = GameMidlet.invertColor[n]; --i >= 0; ++n2) {
            drawEdgeSeg(n2);
        }
    }

    private static void traverseFront(final int n, final int n2) {
        traverseBack(GameMidlet.rootNode - (0 + 1), n, n2);
    }

    private static void traverseBack(final int n, final int n2, final int n3) {
        if (n != -1) {
            if ((n & 32768) != 0x0) {
                drawEdgeRange(n & 32767);
                return;
            }
            final int childSide = childSide(n, n2, n3);
            // Every leaf is visited with no culling, near side first.
            traverseBack(GameMidlet.backgroundShapes[(n << 1) + childSide], n2, n3);
            traverseBack(GameMidlet.backgroundShapes[(n << 1) + (0 + 1 - childSide)], n2, n3);
        }
    }

    // Each edge record: low 12 bits link a face, bit 0x8000 the side, bits 0x1000/0x4000/0x2000 where its end vertices come from.
    private static void readEdges(final DataInputStream dataInputStream) throws IOException {
        GameMidlet.bgShorts = new short[(GameMidlet.faceLink = new short[(GameMidlet.bgBytes = new byte[dataInputStream.readUnsignedShort()]).length]).length << 1];
        for (int i = 0; i < GameMidlet.faceLink.length; ++i) {
            final int unsignedShort = dataInputStream.readUnsignedShort();
            // Face numbers are stored plus one, so 0 becomes -1, meaning no face.
            GameMidlet.faceLink[i] = (short)((unsignedShort & 0xFFF) - 1);
            GameMidlet.bgBytes[i] = (byte)(((unsignedShort & 32768) != 0x0) ? 1 : 0);
            // With 0x1000 clear, the start vertex is the previous edge's end, so the first edge
            // must have that bit set. With 0x4000 set, the start is read from the stream;
            // otherwise it is the linked face's corner on this edge's side. The end vertex is that
            // face's other corner unless 0x2000 supplies it.
            GameMidlet.bgShorts[i << 1] = (((unsignedShort & 4096) == 0x0) ? GameMidlet.bgShorts[(i << 1) - 1] : (((unsignedShort & 16384) != 0x0) ? ((short)readInt32(dataInputStream)) : GameMidlet.indexTable[(GameMidlet.faceLink[i] << 1) + GameMidlet.bgBytes[i]]));
            GameMidlet.bgShorts[(i << 1) + 1] = (((unsignedShort & 8192) != 0x0) ? ((short)readInt32(dataInputStream)) : GameMidlet.indexTable[(GameMidlet.faceLink[i] << 1) + (0 + 1 - GameMidlet.bgBytes[i])]);
        }
        // These lengths need nodeRight and indexTable already filled, so readVertices must run
        // before readEdges.
        GameMidlet.cornerA = new short[GameMidlet.faceLink.length];
        GameMidlet.cornerB = new short[GameMidlet.faceLink.length];
        for (int i = 0; i < GameMidlet.faceLink.length; ++i) {
            GameMidlet.cornerA[i] = edgeLength(GameMidlet.bgShorts[i << 1], GameMidlet.bgShorts[(i << 1) + 1]);
            GameMidlet.cornerB[i] = edgeCost(i);
        }
    }

    private static short edgeLength(final int n, final int n2) {
        if (n == n2) {
            return 0;
        }
        final int n3 = GameMidlet.nodeRight[n << 1];
        final int n4 = GameMidlet.nodeRight[(n << 1) + 1];
        final int n5 = GameMidlet.nodeRight[n2 << 1];
        final int n6 = GameMidlet.nodeRight[(n2 << 1) + 1];
        final int n7 = n5 - n3;
        final int n8 = n6 - n4;
        // Euclidean distance between two vertices: (0,0) and (3,4) put 25 under the root and give
        // 5.
        return (short)integerSqrt(n7 * n7 + n8 * n8);
    }

    private static short edgeCost(final int n) {
        final short n2 = GameMidlet.faceLink[n];
        if (n2 == -1) {
            return 0;
        }
        // Distance from the edge's start to its face's corner on the same side; 0 when the edge
        // has no face.
        return edgeLength(GameMidlet.bgShorts[n << 1], GameMidlet.indexTable[(n2 << 1) + GameMidlet.bgBytes[n]]);
    }

    private static void readFaces(final DataInputStream dataInputStream) throws IOException {
        // One count sizes all six face arrays.
        GameMidlet.bulletShapes = new short[(GameMidlet.allocHeap = new short[(GameMidlet.byteB = new byte[(GameMidlet.absValue = new byte[(GameMidlet.bulletData = new byte[(GameMidlet.allocScanBuffers = new byte[dataInputStream.readUnsignedShort()]).length]).length]).length]).length]).length];
        GameMidlet.effectCount = 0;
        for (int i = 0; i < GameMidlet.bulletShapes.length; ++i) {
            GameMidlet.bulletShapes[i] = dataInputStream.readShort();
            GameMidlet.allocHeap[i] = dataInputStream.readShort();
        }
        dataInputStream.readFully(GameMidlet.byteB);
        dataInputStream.readFully(GameMidlet.absValue);
        dataInputStream.readFully(GameMidlet.bulletData);
        for (int i = 0; i < GameMidlet.bulletShapes.length; ++i) {
            // Faces of type 9 get bit 0 set in allocScanBuffers and are counted in effectCount.
            if (dataInputStream.readByte() == 9) {
                final byte[] allocScanBuffers = GameMidlet.allocScanBuffers;
                final int n = i;
                allocScanBuffers[n] |= (byte)(0 + 1);
                ++GameMidlet.effectCount;
            }
        }
        GameMidlet.drawActors = new byte[GameMidlet.bulletShapes.length];
        for (int i = GameMidlet.drawActors.length; --i >= 0; ) {
            GameMidlet.drawActors[i] = -1;
        }
    }

    static {
        GameMidlet.angles = new int[8];
        audioBackup = new byte[2][];
        fonts = new Font[2];
        buffer = new byte[20];
        shapeData = new short[4][];
        indexSeq = new int[] { 0 + 1 - 1, 0 + 1, 0 + 1 + 1, 0 + 1 + 1 + 1, 0 + 1 + 1 + 1 + 1, 0 + 1 + 1 + 1 + 1 + 1 };
        itemIds = new int[] { 16 + 25, 17 + 25, 18 + 25 };
        difficultyNames = new String[] { "Легко", "Сложно", "Тяжело" };
        codes = new int[] { 60 + 37, 60 + 38, 60 + 39 };
        slotStates = new int[8];
        scratch = new int[8];
        slotFrames = new int[] { 0, 0, 0 + 1, 0 + 1, 0 + 1 + 1, 0 + 1 + 1, 0 + 1, 0 + 1 };
        colorTable = new int[6];
        cameraPosition = new int[3];
        animationFrames = new int[12];
        animationTimers = new int[12];
        colorBuffer = new int[3];
        alphaBuffer = new int[3];
        // 36 slots are reserved for resources 10..45.
        pathX = new int[36];
        pathY = new int[36];
        pathCost = new int[36];
        pathData = new byte[36][];
        palette = new int[] { -16777216, -65536, -256, -891614, -16711936 };
    }
}
