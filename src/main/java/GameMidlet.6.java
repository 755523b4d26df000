import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
    private static int loadStep;
    private static int[] valueBuffer = new int[150];
    private static Image[] images = new Image[50];
    public static int[] keyStates = new int[8];
    private static final byte[][] textBlocks = new byte[2][];
    private static final byte[][] textOffsets = new byte[2][];
    private static final Font[] fonts = new Font[2];
    private static final byte[] cacheTypes = new byte[20];
    private static final Object[] cacheEntries = new Object[20];
    private static int cacheCount;
    public static final int[] defaultOptions = {10, 2, 3, 1};
    public static final int[] optionLimits = {1, 2, 1, 13};
    private static final int[] identityOrder = {0, 1, 2, 3, 4, 5};
    private static final int[] menuSoundIds = {41, 42, 43};
    private static final String[] difficultyNames = {"\u041b\u0435\u0433\u043a\u043e", "\u0421\u043b\u043e\u0436\u043d\u043e",
            "\u0422\u044f\u0436\u0435\u043b\u043e"};
    private static final int[] difficultyKeys = {97, 98, 99};
    private static int selectedItem;
    public static int gameMode;
    private static final int[] previousKeys = new int[8];
    public static final int[] pressedKeys = new int[8];
    public static int elapsedTime;
    public static int lastFrameTime;
    public static int frameCount;
    public static int animationTick;
    public static String[] menuLabels;
    public static int menuCount;
    public static boolean soundEnabled;
    public static final int[] levelStats = new int[6];
    public static byte[] levelBytes;
    public static byte[] mapBytes;
    public static int volume;
    public static int viewAngle;
    private static int phase;
    public static int actionCount;
    public static int bossY;
    public static int bulletCount;
    public static int bonus;
    public static int levelTimer;
    public static int filterMode;
    private static Unit activeObject;
    public static Unit activeLevel;
    public static int collisionMode;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] depthOrder;
    public static int[] allocateBuffers;
    public static int[] depthBuffer;
    public static final int[] cameraPos = new int[3];
    public static Unit player;
    public static Unit[] actors;
    public static int actorCount;
    public static int targetCount;
    public static int enemyCount;
    private static Unit[] actorSnapshot;
    public static int[][] animFrames = new int[38][];
    private static short[][] fadedShapes;
    private static int[][] fadedColors;
    public static int[] frameBuffer;
    private static int clipEnterNum;
    private static int clipEnterDen;
    private static int clipExitNum;
    private static int clipExitDen;
    private static int skyOffset;
    public static byte[] faceFlags;
    public static byte[] faceKind;
    public static short[] faceHeights;
    public static byte[] faceShapes;
    public static short[] faceMaterials;
    public static int faceCount;
    public static short[] vertexData;
    public static byte[] vertexFlags;
    public static byte[] faceStart;
    public static byte[] faceEnd;
    public static byte[] faceLight;
    public static byte[] faceSounds;
    public static byte[] faceTriggers;
    public static int cellCount;
    public static final int[] paletteColors = {-16777216, -65536, -256, -891614, -16711936};
    public static short[] cellHeights;
    public static short[] faceLink;
    public static byte[] bgBytes;
    public static short[] cellFloors;
    public static short[] cellCeilings;
    public static short[] cellTextures;
    public static short[] cellLights;
    public static byte[] cellFlags;
    public static byte[] cellMarks;
    public static byte[] cellTypes;
    public static byte[] cellItems;
    public static short[] cellSprites;
    public static boolean[] cellVisited;
    public static int visitedCount;

    public static final Unit findObjectAt(int x, int z, int radius) {
        // filterMode 0 disables the lookup entirely. matchesFilter would reject every unit in that
        // mode anyway.
        if(filterMode == 0) {
            return null;
        }
        Unit[] list = actors;

        // This scans from the end, so when several units overlap the point, the most recently
        // added one is returned.
        for(int index = actorCount; --index >= 0; ) {
            Unit unit;
            if(matchesFilter(unit = list[index])) {
                int unitX = unit.pos[0];
                int unitZ = unit.pos[2];
                int size = unit.halfSize;
                int dx = unitX - x;
                int dz = unitZ - z;
                // A cheap per-axis check rejects distant units before the squared-distance test. A
                // unit matches only when its centre is strictly closer than radius + halfSize.
                if(absValue(dx) <= size + radius && absValue(dz) <= size + radius && (fixedSquare(dx) + fixedSquare(dz) < fixedSquare(radius + size))) {
                    return unit;
                }
            }
        }

        return null;
    }

    private static String getLabel(int index) {
        return locationNames[index];
    }

    private static boolean isWithinLimit(int level) {
        return level < computeLimit()? true : false;
    }

    private static int computeLimit() {
        // With option 1 on, all 8 levels are open. Otherwise the limit is one past the saved
        // bulletCount, bounded to 1..8.
        if(isOptionOn(1)) {
            return 8;
        } else {
            return clampRange(bulletCount + 1, 1, 8);
        }
    }

    private static void enterLevel(boolean reset) {
        if(reset) {
            resetLevel();
        }

        actionCount = 0;
        setPhase(2);
        showDifficultyMenu(bonus, true);
    }

    private static void showLevelStart() {
        enterLevel(false);
    }

    private static void showLevelStartWithReset() {
        enterLevel(true);
    }

    private static void nextLevelOrFinish() {
        // bonus is incremented before the comparison, so finishing level index 7 opens the final
        // screen instead of the next level.
        if(++bonus == 8) {
            openScreen(14, 209);
        } else {
            openScreen(14, 200);
        }
    }

    private static boolean unlockNextLevel() {
        // The lower bound is the current bulletCount, so the unlocked level never drops when
        // replaying an earlier level. It is saved straight away.
        bulletCount = clampRange(bonus + 1, bulletCount, 8);
        saveProgress();
        openScreen(14, 201);
        return true;
    }

    private static void setMenuCursor(int value) {
        bossY = value;
        showLevelMenu();
    }

    private static void setSelectedLevel(int level) {
        bonus = level;
        resetLevel();
        openScreen(14, 200);
    }

    private static void showMainMenu() {
        setPhase(0);
        showIntroScreen2();
    }

    private static void selectCurrentLevel() {
        if(storyTexts[bonus] != null) {
            setPhase(1);
            playMusic(-1);
            showTextScreen(storyTexts[bonus]);
        } else {
            showLevelStart();
        }
    }

    private static void showResults() {
        setPhase(3);
        showStoryScreen();
    }

    private static void handleCurrentPhase() {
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

    private static boolean isPhaseActive() {
        return phase != 0? true : false;
    }

    private static void incrementActions() {
        ++actionCount;
    }

    /**
     * If the store does not exist, openRecordStore throws and bulletCount keeps its current value.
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
     * The whole store is deleted and recreated, so the single new record gets id 1 again, which is
     * the id loadProgress reads.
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
     * The saved record is exactly one int. readUnlockedLevel must read the same layout.
     */
    private static final void writeUnlockedLevel(DataOutputStream stream) throws IOException {
        stream.writeInt(bulletCount);
    }

    private static final void readUnlockedLevel(DataInputStream stream) throws IOException {
        bulletCount = stream.readInt();
    }

    /**
     * This also clears the excluded unit, so setExcluded has to be called after setFilter, not
     * before.
     */
    public static final void setFilter(int collision, int filter) {
        collisionMode = collision;
        filterMode = filter;
        activeObject = null;
    }

    public static final void setExcluded(Unit unit) {
        activeObject = unit;
    }

    /**
     * Modes 1, 2 and 3 select kinds 3, 2 and 1. Any other non-zero mode accepts kinds 1 and 3. The
     * excluded unit never matches, whatever the mode.
     */
    private static boolean matchesFilter(Unit unit) {
        if(unit == activeObject) {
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

    public static boolean isSolidAt(int cell) {
        short face;
        // A faceLink of -1 marks a cell with no face, and such a cell is never solid in any mode.
        if((face = faceLink[cell]) == -1) {
            return false;
        } else if(collisionMode == 0) {
            return false;
        } else if(collisionMode == 1) {
            // Mode 1 treats non-zero kinds without bit 7 as solid. Mode 2 treats only kinds with
            // bit 7 set as solid. Mode 3 and any unlisted mode fall through to the cached-value
            // test below.
            return faceKind[face] != 0 && (faceKind[face] & 128) == 0?true:false;
        } else if(collisionMode == 2) {
            return faceKind[face] != 0 && (faceKind[face] & 128) == 128?true:false;
        } else if(collisionMode == 4) {
            if(!activeLevel.canMoveTo(face, bgBytes[cell])) {
                return true;
            }

            return false;
        } else if(getCachedShapeValue(face) >= getTypeValue(face)) {
            return true;
        } else {
            return (faceFlags[face] & 1) != 0?true:false;
        }
    }

    /**
     * Each entry starts with a type byte. Types 0 and 1 carry an RGB int that is made opaque by
     * OR-ing in a full alpha byte. Types 2 and 3 carry one unsigned byte, and type 4 carries
     * three. Any other type consumes no further bytes.
     */
    private static void readShapes(DataInputStream stream) throws IOException {
        short count;
        bulletX = new int[count = stream.readShort()];
        bulletY = new int[count];
        depthOrder = new int[count];
        allocateBuffers = new int[count];
        depthBuffer = new int[count];

        for(int index = 0; index < count; ++index) {
            bulletX[index] = stream.readByte();
            int[] target;
            int slot;
            int value;
            if(bulletX[index] == 0) {
                target = bulletY;
                slot = index;
                value = -16777216 | stream.readInt();
            } else if(bulletX[index] == 1) {
                target = bulletY;
                slot = index;
                value = -16777216 | stream.readInt();
            } else if(bulletX[index] == 3) {
                target = depthOrder;
                slot = index;
                value = stream.readUnsignedByte();
            } else if(bulletX[index] == 2) {
                target = depthOrder;
                slot = index;
                value = stream.readUnsignedByte();
            } else {
                if(bulletX[index] != 4) {
                    continue;
                }

                depthOrder[index] = stream.readUnsignedByte();
                allocateBuffers[index] = stream.readUnsignedByte();
                target = depthBuffer;
                slot = index;
                value = stream.readUnsignedByte();
            }

            target[slot] = value;
        }

    }

    private static int lookupPaletteR(int index) {
        // Resource ids here are the stored byte plus 10, the same base that loadShapeResource
        // subtracts to find a shape slot.
        return ensureSlot(10 + depthOrder[index], 65537);
    }

    private static int lookupPaletteColor(int index, boolean alternate) {
        return ensureSlot(10 + (alternate?allocateBuffers:depthBuffer)[index], 65537);
    }

    private static void loadPaletteEntry(int index) {
        lookupPaletteR(index);
        lookupPaletteColor(index, false);
        lookupPaletteColor(index, true);
    }

    private static void prefetchPaletteEntry(int index) {
        releaseSlotAt(10 + depthOrder[index]);
        releaseSlotAt(10 + allocateBuffers[index]);
        releaseSlotAt(10 + depthBuffer[index]);
    }

    /**
     * Длина вектора sqrt(x*x + y*y) в формате 16.16.
     */
    public static final int distanceScaled(int x, int y) {
        // The squares are summed in long so large coordinates cannot overflow, then shifted back
        // to 16.16. For example, x = 3<<16 and y = 4<<16 give 25<<16 before the root.
        return fixedSqrt((int)((long)x*x + (long)y*y >> 16));
    }

    private static int sumOfSquares(int x, int y) {
        return (int)((long)x*x + (long)y*y >> 16);
    }

    /**
     * This divides by the length, so a zero-length vector would throw ArithmeticException;
     * angleBetween checks for that first.
     */
    private static void normalizeVector(int[] vector) {
        int length = distanceScaled(vector[0], vector[1]);
        vector[0] = (int)(((long)vector[0] << 16)/length);
        vector[1] = (int)(((long)vector[1] << 16)/length);
    }

    public static final int toFixedAngle(int angle) {
        return boundRange(angle, 0, 360 << 16);
    }

    public static final int angleBetween(int x, int y) {
        int[] vector;
        // Vectors whose squared length truncates to 0, including the zero vector, return angle 0
        // instead of being normalised.
        if((int)((long)(vector = new int[]{x, y})[0]*vector[0] + (long)vector[1]*vector[1] >> 16) == 0) {
            return 0;
        }
        normalizeVector(vector);
        return ((270 << 16) - inverseSinSigned(vector[1], vector[0])) % (360 << 16);
    }

    public static final int dotProduct(int ax, int ay, int bx, int by) {
        return fixedMul(ax, bx) + fixedMul(ay, by);
    }

    // 3x3 rotation about the Y axis followed by a zero translation (indices 9..11).
    private static void setRotationY(int[] matrix, int angle) {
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

    private static void transformPoint(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[1]*matrix[3] + (long)point[2]*matrix[6] >> 16) + matrix[9];
        result[1] = (int)((long)point[0]*matrix[1] + (long)point[1]*matrix[4] + (long)point[2]*matrix[7] >> 16) + matrix[10];
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[1]*matrix[5] + (long)point[2]*matrix[8] >> 16) + matrix[11];
    }

    private static void transformPointXZ(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[2]*matrix[6] >> 16) + matrix[9];
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[2]*matrix[8] >> 16) + matrix[11];
    }

    private static void rotatePointXZ(int[] point, int[] matrix, int[] result) {
        result[0] = (int)((long)point[0]*matrix[0] + (long)point[2]*matrix[6] >> 16);
        result[2] = (int)((long)point[0]*matrix[2] + (long)point[2]*matrix[8] >> 16);
    }

    private static void readObjects(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        enemyCount = 0;
        targetCount = 0;
        actorCount = 0;
        actors = new Unit[count];
        actorSnapshot = new Unit[count];
        int index = count;

        while(--index >= 0) {
            int type = stream.readUnsignedByte();
            // Map coordinates are stored as shorts, and each stored unit becomes 4096 in world
            // coordinates.
            int x = stream.readShort()*4096;
            int z = stream.readShort()*4096;
            int flags = stream.readUnsignedByte();
            // The low 3 bits pick the facing in 45-degree steps counting down from 90. For
            // example, 3 gives -45<<16, so the angle can be negative.
            int angle = (90 - 45*(flags & 7)) << 16;
            // the upper bits hold the set of difficulties the object appears in
            if(((flags >> 3) & (1 << bossY)) != 0) {
                spawnObject(type, x, z, angle);
            }
        }

    }

    private static void spawnObject(int type, int x, int z, int angle) {
        Unit unit = null;
        // The top 3 bits of the type are the category and the low 5 bits the variant. Categories 0
        // and 5–7 spawn nothing. If several category-3 records exist, player ends up as the last
        // one read.
        int category = type >> 5;
        int variant = type & 0x1f;
        if(category == 3) {
            Unit created = new Unit();
            player = created;
            unit = created;
            created.initPlayer(x, z, angle);
        } else if(category == 1) {
            (unit = new Unit()).initEnemy(x, z, angle, variant);
            enemyCount++;
        } else if(category == 2) {
            (unit = new Unit()).initItem(x, z, variant);
            if(unit.isTarget()) {
                targetCount++;
            }
        } else if(category == 4) {
            (unit = new Unit()).initDecoration(x, z, variant);
        }

        if(unit != null) {
            addObject(unit);
        }
    }

    /**
     * Updates run over a copy, so units added or removed during update() do not disturb this pass.
     * Units added now are first updated next frame.
     */
    private static void snapshotActors() {
        if(actorSnapshot == null || actorSnapshot.length < actorCount) {
            actorSnapshot = new Unit[actorCount];
        }

        int count = actorCount;
        System.arraycopy(actors, 0, actorSnapshot, 0, actorCount);
        Unit[] snapshot = actorSnapshot;
        int index = count;

        while(--index >= 0) {
            snapshot[index].update();
        }

    }

    public static final void addObject(Unit unit) {
        if(actorCount >= actors.length) {
            // Capacity doubles, with a minimum of 16, so an empty array from a level with no
            // objects can still grow.
            actors = resizeActors(actors, maxInt(2*actors.length, 16));
        }

        actors[actorCount++] = unit;
    }

    public static final void removeObject(Unit unit) {
        int index = actorCount;

        while(--index >= 0) {
            if(actors[index] == unit) {
                // The last unit is moved into the gap, so actor order is not preserved. Only the
                // first match is removed, and a unit that is not in the list is ignored.
                actors[index] = actors[--actorCount];
                break;
            }
        }

    }

    private static void destroyObjectsOfType(int type) {
        int index = actorCount;

        while(--index >= 0) {
            Unit unit;
            if((unit = actors[index]).spriteIndex == type) {
                unit.computeHeight();
            }
        }

    }

    private static void loadShape(int slot, DataInputStream stream) throws IOException {
        short[] data = readShortArray((InputStream)stream);
        animFrames[slot] = expandPalette(data);
    }

    /**
     * Load failures are swallowed and the slot stays null, so a later call will try again.
     */
    private static void tryLoadShape(int slot, DataInputStream stream) {
        try {
            loadShape(slot, stream);
        } catch(Exception e) {
            ;
        }
    }

    // Slots below 38 are reserved for shapes loaded from resources.
    private static final int findFreeShapeSlot() {
        int slot;
        for(slot = 38; slot < animFrames.length && animFrames[slot] != null; slot++) {
        }

        if(slot < animFrames.length) {
            return slot;
        }

        animFrames = resizeTable(animFrames, animFrames.length << 1);
        return animFrames.length / 2;
    }

    private static int storeShape(int[] shape) {
        int slot = findFreeShapeSlot();
        animFrames[slot] = shape;
        return slot;
    }

    private static int[] getShape(int slot) {
        return animFrames[slot];
    }

    private static void freeShape(int slot) {
        animFrames[slot] = null;
    }

    private static int loadShapeFrom(int resource, DataInputStream stream) {
        // Slot = resource - 10, so resources 10 to 47 map onto the reserved slots 0 to 37.
        int slot = resource - 10;
        if(animFrames[slot] == null) {
            tryLoadShape(slot, stream);
        }

        return slot;
    }

    public static final int loadShapeResource(int resource) {
        int slot = resource - 10;
        if(animFrames[slot] == null) {
            try {
                DataInputStream stream = new DataInputStream(openResource(resource));
                tryLoadShape(slot, stream);
                stream.close();
            } catch(Exception e) {
                ;
            }
        }

        return slot;
    }

    private static void unloadShapeResource(int resource) {
        freeShape(resource - 10);
    }

    // Precomputes 15 darker variants of every shape and animated colour; index 15 is the original.
    private static void buildFadeTables() {
        // The table is sized before any faded shapes are stored, so shapes created here do not get
        // fade ramps of their own.
        fadedShapes = new short[animFrames.length][];
        int shape = fadedShapes.length;

        while(--shape >= 0) {
            if(animFrames[shape] != null) {
                fadedShapes[shape] = new short[16];
                fadedShapes[shape][15] = (short)shape;
                int level = 15;

                while(--level >= 0) {
                    // amount runs from 65536 at level 0 down to 4370 at level 14 (65536 -
                    // 14*65536/15). Level 15 reuses the source shape itself.
                    fadedShapes[shape][level] = (short)createFadedShape(shape, 0, 65536 - level*65536/15);
                }
            }
        }

        fadedColors = new int[bulletY.length][];
        int material = bulletY.length;

        while(--material >= 0) {
            // Only type-1 materials get colour ramps. getFadedColor returns the plain colour for
            // every other type.
            if(bulletX[material] == 1) {
                fadedColors[material] = new int[16];
                fadedColors[material][15] = bulletY[material];
                int level = 15;

                while(--level >= 0) {
                    fadedColors[material][level] = fadeColor(bulletY[material], 0, 65536 - level*65536/15);
                }
            }
        }

    }

    private static void freeFadeTables() {
        if(fadedShapes != null) {
            int shape = fadedShapes.length;

            while(--shape >= 0) {
                if(fadedShapes[shape] != null) {
                    // Only levels 0 to 14 are freed. Level 15 is the original shape and must stay
                    // loaded.
                    int level = 15;

                    while(--level >= 0) {
                        if(fadedShapes[shape][level] != -1) {
                            freeShape(fadedShapes[shape][level]);
                            fadedShapes[shape][level] = -1;
                        }
                    }

                    fadedShapes[shape] = null;
                }
            }
        }

    }

    private static int getFadedShape(int shape, int light) {
        // light is expected in 0..255. Shifting by 4 gives the 16 fade levels, so 255 selects
        // level 15, the original.
        return fadedShapes[shape][light >> 4];
    }

    private static int getFadedColor(int material, int light) {
        if(bulletX[material] == 1) {
            return tintColor(fadedColors[material][light >> 4]);
        }

        return bulletY[material];
    }

    private static int createFadedShape(int shape, int target, int amount) {
        int[] source;
        int[] result = new int[(source = getShape(shape)).length];
        int index = source.length;

        while(--index >= 0) {
            int color;
            // A result whose top 8 bits are zero is forced to exactly 0.
            if(((color = fadeColor(source[index], target, amount)) & ~0xffffff) == 0) {
                color = 0;
            }

            result[index] = color;
        }

        return storeShape(result);
    }

    private static void allocateFrameBuffer() {
        // 34496 = 176 * 196, one int per screen pixel.
        frameBuffer = new int[34496];
    }

    private static void freeFrameBuffer() {
        frameBuffer = null;
    }

    private static void drawFrameBuffer(Graphics graphics, boolean processAlpha) {
        graphics.drawRGB(frameBuffer, 0, 176, 0, 0, 176, 196, processAlpha);
    }

    // Bresenham line into the 176-pixel-wide frame buffer.
    private static void drawLine(int x1, int y1, int x2, int y2, int color) {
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

        // There are no bounds checks here. Both endpoints must lie on the 176x196 screen, which
        // drawClippedLine ensures.
        int offset = x1*1 + y1*176;
        if(dy <= dx) {
            int doubleDx = dx + dx;
            int doubleDy = dy + dy;
            int error = -dx;
            int remaining = dx;

            // Exactly dx pixels are plotted, so the end point itself is skipped and a zero-length
            // line draws nothing.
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
     * Clip parameters are kept as fractions num/den to avoid division. The later
     * cross-multiplications assume the products fit in an int.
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
        // The +1 terms make 175 and 195 the last on-screen column and row.
        if(clipEnter(-x1, dx) && clipTest(x1 - 176 + 1, -dx) && clipTest(-y1, dy) && clipTest(y1 - 196 + 1, -dy)) {
            // The exit point must be computed before x1 and y1 are moved to the entry point,
            // because both are measured from the original start.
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
        // Only the right and bottom edges are clipped, so x and y must not be negative.
        int[] target = frameBuffer;
        byte[] pixels = slotPixels(slot);
        int width = slotWidth(slot);
        if(x + width > 176) {
            width = 176 - x;
        }

        int height;
        int visibleHeight = height = slotHeight(slot);
        if(y + visibleHeight > 196) {
            visibleHeight = 196 - y;
        }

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

            // This skips the clipped-off bottom rows of the current column in the source.
            source += height - visibleHeight;
            // This steps back up to the top row and one pixel right, to the next column.
            offset += 1 - 176*visibleHeight;
        }

    }

    private static void prepareFrame() {
        clearBuffers();
        updateCamera();
        sortObjects();
    }

    private static void renderFrame() {
        drawWalls();
        drawObjects();
    }

    private static void prepareSky() {
        setupSky();
        loadSkyPalette();
        skyOffset = fixedMul(128159, -viewAngle) >> 16;
    }

    private static void finishFrame() {
        drawOverlay();
    }

    private static final void drawTexturedColumn(int[] target, int x, int top, int bottom, byte[] texture, int[] palette) {
        int offset = x*1 + top*176;
        // The sky texture is 128x128 and stored by columns. The column is clamped to 0..127, while
        // the row wraps with & 0x7f, so row 130 reads row 2.
        int column = boundRange(x*1 - skyOffset, 0, 127)*128;
        int row = top*1;
        int count = bottom - top;

        while(--count >= 0) {
            target[offset] = palette[texture[column + (row & 0x7f)]];
            offset += 176;
            row++;
        }

    }
}
