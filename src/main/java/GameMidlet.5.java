import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {

    public static int[] fontInfo=new int[8];
    private static final Object[] objectCache=new Object[20];
    public static final int[] weights={10,2,3,1};
    public static final int[] colDeltas={1,2,1,13};
    private static int menuId;
    public static int currentLevel;

    private static final int[] slotStates = new int[8];
    public static final int[] auxValues = new int[8];

    private static String titleText;
    private static String[] itemLabels;
    private static int[] itemIds2;
    private static int cursorIndex;
    public static int score;
    public static int cursor;
    public static int cursorY;
    public static int blendColor;
    public static String[] labels;
    private static int gameStarted;
    private static String currentScreenName;
    private static int resourceIndex=-1;
    private static int pendingKey=-1;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static boolean vibrationEnabled;
    private static Random random=new Random();
    private static final int[] tableSizes=new int[24];
    private static final short[][] shortTables=new short[6][];
    private static final int[][] intTables=new int[6][];
    public static final int[] colorTable=new int[6];
    private static int maxSlots=8;
    public static byte[] mapData;
    public static byte[] levelData2;
    public static byte[] colorData;
    public static int[] lookupTable;
    private static short[] slotStartValues;
    private static short[] slotEndValues;
    public static int currentLevel2;
    private static DataInputStream archiveStream;

    private static void enterScreen(int index,boolean reset) {
        resetAll();
        System.gc();
        gameStarted=0;
        currentScreenName=getLabel(index);
        setupLevel(index);
        if(reset) resetLevel();
        enqueueEvent(3);
        return;
    }

    private static void clearScreen() {
        resetAll();
        System.gc();
        gameStarted=0;
        currentScreenName=null;
        resetLevel();
        enqueueEvent(3);
        return;
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer=new ByteArrayOutputStream();
        byte[] chunk=new byte[256];
        int read;
        // With a 256-byte buffer, read never returns 0, so the loop ends only at end of stream,
        // where read returns -1.
        while((read=stream.read(chunk,0,chunk.length))>0)
            buffer.write(chunk,0,read);
        return buffer.toByteArray();
    }

    private static final InputStream openResourceStream(String name) {
        return resourcePaths.getClass().getResourceAsStream(name);
    }

    // The pack starts with a table of (offset, length) pairs, four bytes per entry.
    private static final byte[] readPackedEntry(String source,int index) throws IOException {
        DataInputStream input=new DataInputStream(openResourceStream(source));
        input.skip(index<<2);
        int start=input.readUnsignedShort();
        byte[] data=new byte[input.readUnsignedShort()];
        // After the two shorts the stream sits at index*4+4, so this skip lands on the absolute
        // offset start. For index 3 and start 100: skip 12, read 4 bytes, skip 84.
        input.skip(start-(index<<2)-4);
        input.readFully(data);
        input.close();
        return data;
    }

    private static InputStream openEntryStream(int index) {
        String path=resourcePaths[index];
        if(path.indexOf(':')!=-1)
            return new ByteArrayInputStream(readEntryBytes(index));
        return openResourceStream(path);
    }

    private static byte[] readEntryBytes(int index) {
        try {
            String path=resourcePaths[index];
            // A path of the form name:number names an entry inside the pack file name. It is
            // handled here before openEntryStream is called, so the two methods never call each
            // other in a loop.
            if(path.indexOf(':')!=-1)
                return readPackedEntry(path.substring(0,path.indexOf(':')),Integer.parseInt(path.substring(path.indexOf(':')+1)));
            InputStream stream=openEntryStream(index);
            byte[] data=readAll(stream);
            stream.close();
            return data;
        } catch(Exception e) {
            // Any failure, including a missing resource, yields null rather than an exception.
            return null;
        }
    }

    private static void loadFontEntry(int slot,int kind) {
        if(kind==58) {
            loadFont(slot,64,1,8);
            return;
        }
        byte[] data=readEntryBytes(0x58);
        setFontData(slot,6,0,0,readEntryBytes(0x59),data);
        return;
    }

    private static void flushPendingKey() {
        if(pendingKey!=-1) {
            // The queued sound is played only when no music track is set or music is off.
            if(resourceIndex==-1 || !musicEnabled) {
                if(soundEnabled)
                    playOnce(toSoundId(pendingKey));
            }
            pendingKey=-1;
        }
    }

    public static final void refreshSound() {
        if(resourceIndex==-1 || !musicEnabled) {
            if(resourceIndex!=-1)
                stopSound(toSoundId(resourceIndex));
        } else
            playSound(toSoundId(resourceIndex),-1);
        return;
    }

    public static final void vibrateIfEnabled() {
        if(vibrationEnabled)
            vibrate2(200);
        return;
    }

    /**
     * Only the last key is kept, and nothing is queued while a music track plays. A key from 74 to
     * 77 followed by 78 or 83 merges into one key: pending 76 then 78 gives 81.
     */
    public static final void setPendingKey(int key) {
        if(resourceIndex==-1 || !musicEnabled) {
            if(pendingKey>=74 && pendingKey<=77 && (key==78 || key==83))
                key+=1+(pendingKey-74);
            pendingKey=key;
        }
    }

    /**
     * Switching stops the old track first. Asking for the current index again does nothing, so a
     * playing track isn't restarted.
     */
    private static void setCurrentResource(int index) {
        if(resourceIndex!=-1 && index!=resourceIndex)
            stopSound(toSoundId(resourceIndex));
        if(resourceIndex!=index) {
            resourceIndex=index;
            if(resourceIndex!=-1 && musicEnabled)
                playSound(toSoundId(resourceIndex),-1);
        }
    }

    private static void toggleSoundEnabled() {
        soundEnabled=!soundEnabled;
        return;
    }

    /**
     * Everything stops first, then refreshSound restarts the current track only if music is now
     * on.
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
     * Defaults are set first, so a missing store or unreadable record keeps them. A read that
     * fails partway keeps the flags already read.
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
            // This is also reached with a null store when opening failed, or after the store was
            // already closed; the inner catch absorbs both.
            try {
                store.closeRecordStore();
            } catch(Exception cleanup) {
            }
        }
        return;
    }

    private static void saveSettings() {
        RecordStore store=null;
        try {
            ByteArrayOutputStream buffer=new ByteArrayOutputStream();
            DataOutputStream output=new DataOutputStream(buffer);
            // The field order must match loadSettings: sound, music, vibration.
            output.writeBoolean(soundEnabled);
            output.writeBoolean(musicEnabled);
            output.writeBoolean(vibrationEnabled);
            output.close();
            byte[] data=buffer.toByteArray();

            store=RecordStore.openRecordStore("SettingsStore",true);
            // Record 1 is the only one used. In a new store the first added record gets id 1.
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

    private static int absInt(int value) {
        return value<0?-value:value;
    }

    public static final int minOf(int a,int b) {
        return a<b?a:b;
    }

    private static int minOfThree(int a,int b,int c) {
        return minOf(minOf(a,b),c);
    }

    public static final int maxOf(int a,int b) {
        return a>b?a:b;
    }

    private static int maxOfThree(int a,int b,int c) {
        return maxOf(maxOf(a,b),c);
    }

    /**
     * Maps into [start, end). Java's % keeps the dividend's sign, so negative remainders are
     * shifted up: -1 in [0, 10) becomes 9. end must differ from start.
     */
    private static int wrapValue(int value,int start,int end) {
        int result=start+(value-start)%(end-start);
        if(result<start) result+=end-start;
        return result;
    }

    public static final int clampValue(int value,int min,int max) {
        return value<min?min:value>max?max:value;
    }

    private static boolean inRange(int value,int min,int max) {
        return value>=min && value<=max;
    }

    /**
     * For max above min, the result lies in [min, max). Equal bounds divide by zero.
     */
    public static final int randomRange(int min,int max) {
        return min+absInt(random.nextInt()%(max-min));
    }

    // Integer square root, found one bit at a time from the top.
    private static int isqrt(int value) {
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
        int value=0;
        int b;
        do {
            b=stream.read();
            value=(value<<7)|(b&127);
        } while((b&128)!=0);
        return value;
    }

    /**
     * Shrinking drops the tail; growing leaves the new entries null.
     */
    private static Unit[] resizeUnits(Unit[] values,int length) {
        Unit[] result=new Unit[length];
        System.arraycopy(values,0,result,0,minOf(values.length,length));
        return result;
    }

    /**
     * The value times 83 is read as milliseconds, so 1000 gives 83000, shown as 01:23. Minutes are
     * not capped.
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
     * Reads must keep this order, since each advances the shared stream: counts, image, four
     * shorts per entry, offsets, one further int, then width*height bytes per entry. Entry i's
     * width and height are shorts 4i and 4i+1.
     */
    private static final void loadTable(int index,InputStream stream) throws IOException {
        DataInputStream input=new DataInputStream(stream);
        int count=input.readUnsignedShort();

        tableSizes[6+index]=input.readUnsignedShort();
        tableSizes[12+index]=input.readUnsignedShort();

        shortTables[index]=new short[count<<2];
        int[] offsets=new int[count];

        short[] image=readShortArray(input);
        colorTable[index]=addShape(expandPalette(image));

        for(int i=0;i<shortTables[index].length;i++)
            shortTables[index][i]=input.readShort();

        for(int i=0;i<count;i++)
            offsets[i]=input.readInt();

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

    public static final int getShortValue(int index,int value) {
        return shortTables[index][(value<<2)+3];
    }

    private static final void loadTableEntry(int index,int entry) {
        try {
            InputStream stream=openEntryStream(entry);
            tableSizes[0+index]=readVarInt(new DataInputStream(stream));
            loadTable(index,stream);
            stream.close();
        } catch(Exception e) {
        }
        return;
    }

    /**
     * Requires a loaded table. Setting the size to 0 makes tableSlotFor load it again.
     */
    private static void releaseTable(int index) {
        tableSizes[0+index]=0;
        shortTables[index]=null;
        releaseShape(colorTable[index]);
        colorTable[index]=-1;

        for(int i=0;i<intTables[index].length;i++)
            releaseSlot2(intTables[index][i]);

        intTables[index]=null;
        return;
    }

    public static final int getIntValue(int index,int value) {
        return intTables[index][value];
    }

    /**
     * Keys 48 to 53 map to tables 0 to 5 and double as the entry index to load. A table counts as
     * loaded while its header size is nonzero, so a header of 0 or a failed header read means a
     * reload on every call.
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

    private static void allocateTables() {
        mapData=new byte[maxSlots];
        levelData2=new byte[maxSlots];
        colorData=new byte[maxSlots];
        lookupTable=new int[maxSlots];
        slotStartValues=new short[maxSlots];
        slotEndValues=new short[maxSlots];
        return;
    }

    /**
     * Advances every busy slot by one step, highest slot first.
     */
    private static void clearActiveSlots() {
        int i=maxSlots;
        while(--i>=0)
            if(mapData[i]!=0)
                stepSlot(i);
        return;
    }

    /**
     * A zero in mapData marks a free slot, so state must be nonzero. Slots are searched from the
     * top down. targetSlots links each target to at most one slot, and the start methods check
     * that link before acquiring.
     */
    private static int acquireSlot(int state,int tableIndex) {
        int i=maxSlots;
        while(--i>=0) {
            if(mapData[i]==0) {
                mapData[i]=(byte)state;
                levelData2[i]=(byte)tableIndex;
                targetSlots[tableIndex]=(byte)i;
                return i;
            }
        }
        return -1;
    }

    /**
     * Must run on a busy slot. It clears both the slot and the target's back-link.
     */
    private static void releaseSlotAt(int slot) {
        mapData[slot]=0;
        targetSlots[levelData2[slot]]=-1;
        return;
    }

    // States 0-2 rise to the start value, wait and sink back; states 3-5 sink to the end value, wait and rise back.
    private static void stepSlot(int slot) {
        int value;
        switch(colorData[slot]) {
        case 0:
            value=minOf(allocHeap[levelData2[slot]]+8,slotStartValues[slot]);
            setSlotText(levelData2[slot],value);
            if(value==slotStartValues[slot]) {
                // Kind 3 stops at the top and frees the slot; other kinds hold for 40 steps and
                // then sink.
                if(mapData[slot]==3) {
                    releaseSlotAt(slot);
                    return;
                }
                colorData[slot]=1;
                lookupTable[slot]=40;
            }
            return;

        case 1:
            if(--lookupTable[slot]<0)
                colorData[slot]=2;
            return;

        case 2:
            value=maxOf(allocHeap[levelData2[slot]]-8,bulletShapes[levelData2[slot]]);
            // A true result from setSlotText turns the slot back to rising.
            if(setSlotText(levelData2[slot],value)) {
                colorData[slot]=0;
                return;
            }
            if(value==bulletShapes[levelData2[slot]]) {
                releaseSlotAt(slot);
                return;
            }
            return;

        case 3:
            value=maxOf(bulletShapes[levelData2[slot]]-8,slotEndValues[slot]);
            setSlotTextC(levelData2[slot],value);
            if(value==slotEndValues[slot]) {
                // Kind 5 holds for 40 steps and then rises back to slotStartValues, which
                // tryStartSlotB set to the target's height before it moved.
                if(mapData[slot]==5) {
                    colorData[slot]=4;
                    lookupTable[slot]=40;
                    return;
                }
                releaseSlotAt(slot);
            }
            return;

        case 4:
            if(--lookupTable[slot]<0)
                colorData[slot]=5;
            return;

        case 5:
            value=minOf(bulletShapes[levelData2[slot]]+8,slotStartValues[slot]);
            if(setSlotTextC(levelData2[slot],value)) {
                colorData[slot]=3;
                return;
            }
            if(value==slotStartValues[slot])
                releaseSlotAt(slot);
            return;

        default:
            return;
        }
    }

    private static boolean tryStartSlot(int key,int kind) {
        int index=resolveFaceSide(key);
        if(targetSlots[index]!=-1) return false;
        int slot=acquireSlot(kind,index);
        if(slot==-1) return false;
        // Kind 4 starts by sinking; other kinds start by rising.
        colorData[slot]=kind==4?(byte)2:(byte)0;
        slotStartValues[slot]=getSlotStart(index);
        // The first step runs at once. If it already finished and freed the slot, false is
        // returned and no key is queued.
        stepSlot(slot);
        if(mapData[slot]!=0) {
            setPendingKey(69);
            return true;
        }
        return false;
    }

    private static boolean tryStartSlotB(int key,int kind) {
        int index=resolveFaceSide(key);
        if(targetSlots[index]!=-1) return false;
        int slot=acquireSlot(kind,index);
        if(slot==-1) return false;
        if(kind==8) {
            // Kind 8 only rises, to getSlotEnd. Kind 7 only sinks and frees the slot at the end,
            // so its start value is never read.
            colorData[slot]=5;
            slotStartValues[slot]=getSlotEnd(index);
        } else if(kind==7) {
            colorData[slot]=3;
            slotEndValues[slot]=getSlotEndB(index);
        } else {
            colorData[slot]=3;
            slotStartValues[slot]=bulletShapes[index];
            slotEndValues[slot]=getSlotEndC(index);
        }
        stepSlot(slot);
        if(mapData[slot]!=0) {
            setPendingKey(69);
            return true;
        }
        return false;
    }

    public static final boolean tryUseItem(int index) {
        // When the key isn't held, key 70 is queued and true is returned without consuming the
        // item.
        if(!Unit.isKeyHeld(faceKind[index]&3)) {
            setPendingKey(70);
            return true;
        }

        // faceKind bits 0-1 hold the key checked above, bit 2 keeps the item after use, and bits
        // 3-6 hold the type. For example, 29 gives key 1, the keep bit set, and type (29&120)>>3 =
        // 3.
        int type=(faceKind[index]&120)>>3;
        boolean used=false;
        // Types 0 and 9 to 15 do nothing and return false.
        if(type==1)
            used=unlockNextLevel();
        else if(type>=2 && type<=4)
            used=tryStartSlot(index,type);
        else if(type>=5 && type<=8)
            used=tryStartSlotB(index,type);

        boolean keepLocked=(faceKind[index]&4)!=0;
        if(used && !keepLocked)
            faceKind[index]=0;
        return used;
    }

    private static void setupLevel(int level) {
        currentLevel2=level;
        int i=0;
        while(i<12) {
            // The low bits of each event carry a step number from 0 to 11, the range runLoadStep
            // handles.
            int event=393216|i;
            enqueueEvent(event);
            i++;
        }
        return;
    }

    /**
     * Steps must run in order. Step 0 opens the archive, steps 1 to 10 read its sections in
     * sequence from one stream, step 10 closes it, and step 11 allocates the slot arrays. Errors
     * are swallowed, so a failed step does not stop the later ones.
     */
    private static void runLoadStep(int step) {
        try {
            switch(step) {
            case 0:
                // Level archives start at entry 60.
                archiveStream=new DataInputStream(openEntryStream(60+currentLevel2));
                break;
            case 1:
                readShapes(archiveStream);
                break;
            case 2:
                readVertices(archiveStream);
                break;
            case 3:
                readNodes(archiveStream);
                break;
            case 4:
                readMeshData(archiveStream);
                break;
            case 5:
                readFaces(archiveStream);
                break;
            case 6:
                readEdges(archiveStream);
                break;
            case 7:
                readSectionSeven(archiveStream);
                break;
            case 8:
                readSectionEight(archiveStream);
                break;
            case 9:
                readSectionNine(archiveStream);
                break;
            case 10:
                readObjects(archiveStream);
                archiveStream.close();
                archiveStream=null;
                break;
            case 11:
                allocateTables();
                break;
            default:
                break;
            }
        } catch(Exception e) {
        }
    }

    public static final int cameraPosition[]=new int[3];
    public static int angle;
    public static int cameraHeight;
    public static final int viewMatrix[]=new int[12];
    public static final int cameraMatrix[]=new int[12];
    public static short[][] edgeMax;
    public static short[][] collisionMap;
    public static int[][] levelData;
    public static byte[] packedData;
    public static int clipTop;
    public static int clipBottom;
    private static int[] hitPoint=new int[2];
    private static int hitX;
    private static int hitY;
    private static int hitZ;
    private static int hitW;

    // Walks the tree from the root down to the leaf that holds (x, z).
    public static final int findLeafIndex(int x,int z) {
        short[] children=backgroundShapes;
        int cur=rootNode-1;
        // Ids with bit 15 set are leaves, and the low 15 bits give the leaf index. Each inner node
        // has its two child ids at 2*node and 2*node+1. rootNode holds the root id plus one.
        while((cur&32768)==0)
            cur=children[(cur<<1)+childIndexFor(cur,x,z)];
        return cur&32767;
    }

    public static final int getScaledShape(int x,int z) {
        // Shifted left by 12 into the positions' fixed-point scale, so 3 becomes 12288.
        return bulletShapes[resolveIndex(findLeafIndex(x,z))]<<12;
    }

    private static final void updateMatrices() {
        rotateX(viewMatrix,-angle);
        // The view translation is minus the position turned the other way. Only elements 0, 2, 6
        // and 8 mix x and z, so y is just negated.
        viewMatrix[9]=multiplyFixed(-cameraPosition[0],viewMatrix[0])-multiplyFixed(cameraPosition[2],viewMatrix[6]);
        viewMatrix[10]=-cameraPosition[1];
        viewMatrix[11]=multiplyFixed(-cameraPosition[0],viewMatrix[2])-multiplyFixed(cameraPosition[2],viewMatrix[8]);
        rotateX(cameraMatrix,angle);
        cameraMatrix[9]=cameraPosition[0];
        cameraMatrix[10]=cameraPosition[1];
        cameraMatrix[11]=cameraPosition[2];
        return;
    }

    private static void updateCamera() {
        // cameraHeight receives the leaf index under the camera, not a height.
        cameraHeight=findLeafIndex(cameraPosition[0],cameraPosition[2]);
        updateMatrices();
        prepareEdges(0,176);
        return;
    }

    private static boolean isLeftOf(int x1,int z1,int x2,int z2) {
        // Products are taken in long so that large coordinate differences can't overflow int.
        return (long)(cameraPosition[0]-x1)*(z1-z2)>(long)(z1-cameraPosition[2])*(x2-x1);
    }

    private static void allocateEdgeTables() {
        levelData=new int[176][16];
        collisionMap=new short[176][16];
        edgeMax=new short[176][16];
        packedData=new byte[176];
        return;
    }

    private static void freeEdgeTables() {
        levelData=(int[][])null;
        collisionMap=(short[][])null;
        edgeMax=(short[][])null;
        packedData=null;
        return;
    }

    /**
     * Each of the 176 rows restarts with one open span from 0 to 196 and a sentinel index of
     * Integer.MAX_VALUE.
     */
    private static void resetEdges() {
        byte[] packed=packedData;
        short[][] minBuffer=collisionMap;
        short[][] maxBuffer=edgeMax;
        int[][] index=levelData;
        int i=176;
        while(--i>=0) {
            index[i][0]=Integer.MAX_VALUE;
            minBuffer[i][0]=0;
            maxBuffer[i][0]=196;
            packed[i]=0;
        }
        clipTop=0;
        clipBottom=176;
        return;
    }

    /**
     * A row is closed when its current span's min is at or above its max. The open range narrows
     * from both ends past closed rows, and true is returned only if either bound moved.
     */
    private static boolean advanceEdges() {
        byte[] packed=packedData;
        short[][] minBuffer=collisionMap;
        short[][] maxBuffer=edgeMax;
        int last=clipTop;
        int first=clipBottom;
        int i=clipTop;

        while(i<176 && minBuffer[i][packed[i]]>=maxBuffer[i][packed[i]]) {
            i++;
        }
        clipTop=i;
        i=clipBottom;

        while(i>0 && minBuffer[i-1][packed[i-1]]>=maxBuffer[i-1][packed[i-1]]) {
            i--;
        }
        clipBottom=i;

        if(clipTop!=last || clipBottom!=first)
            return true;
        return false;
    }

    private static int clampToFirstRow(int value) {
        return maxOf(value,clipTop);
    }

    private static int clampToLastRow(int value) {
        return minOf(value,clipBottom);
    }

    /**
     * Alpha is taken from dst unchanged; only the colour channels are mixed.
     */
    private static int blendPixel(int dst,int src,int mix) {
        return dst&-16777216
        |mixChannel((dst&16711680)>>16,(src&16711680)>>16,mix)<<16
        |mixChannel((dst&65280)>>8,(src&65280)>>8,mix)<<8
        |mixChannel(dst&255,src&255,mix);
    }

    /**
     * A plain average of the three channels with alpha forced opaque: 0x306090 gives (48+96+144)/3
     * = 96 per channel.
     */
    private static int toGrayscale(int pixel) {
        int value=(((pixel&16711680)>>16)+((pixel&65280)>>8)+(pixel&255))/3;
        return -16777216|value<<16|value<<8|value;
    }

    private static int invertPixel(int pixel) {
        int r=(pixel&16711680)>>16;
        int b=pixel&255;
        return -16777216|(255-r)<<16|(255-b)<<8|255-b;
    }

    /**
     * dirX and dirZ are used as the ray's end point, not a direction, since traceNode receives
     * them as x2 and y2.
     */
    public static final boolean castRay(int x,int z,int dirX,int dirZ) {
        hitWall=-1;
        hitActor=null;
        hitX=x;
        hitY=z;
        hitZ=dirX;
        hitW=dirZ;
        return traceNode(rootNode-1,x,z,dirX,dirZ);
    }

    /**
     * Splits the segment at each inner node's line and searches the start point's side first, so
     * the first hit returned lies on the piece nearest the start. Leaves always test the whole ray
     * stored by castRay, not the clipped piece.
     */
    private static final boolean traceNode(int node,int x1,int y1,int x2,int y2) {
        if(node==-1)
            return false;

        if((node&32768)!=0) {
            hitActor=findHitObject(node&32767,hitX,hitY,hitZ,hitW);
            if(hitActor!=null)
                return true;
            hitWall=createObject(node&32767,hitX,hitY,hitZ,hitW);
            if(hitWall!=-1)
                return true;
            return false;
        }

        int sideStart=classifySide(node,x1,y1);
        int sideEnd=classifySide(node,x2,y2);
        // A classifySide result of 2 means on the line. An end on the line follows the start's
        // side, so only one child is searched.
        if(sideEnd==2)
            sideEnd=sideStart;

        int splitX;
        int splitY;
        if(sideStart==2) {
            splitX=x1;
            splitY=y1;
        } else if(sideStart!=sideEnd) {
            // The segment crosses the splitting line: cut it where it meets the line.
            int pointA=indexTable[(nodeLines[node]<<1)+nodeFlip[node]]<<1;
            int pointB=indexTable[(nodeLines[node]<<1)+(1-nodeFlip[node])]<<1;
            // Vertex coordinates are stored unscaled, and shifting by 12 brings them into the
            // ray's fixed-point scale. nodeFlip picks which stored end of the line comes first.
            intersectSegment(x1,y1,x2,y2,vertexCoords[pointA]<<12,vertexCoords[pointA+1]<<12,vertexCoords[pointB]<<12,vertexCoords[pointB+1]<<12,hitPoint);
            splitX=hitPoint[0];
            splitY=hitPoint[1];
        } else {
            splitX=x2;
            splitY=y2;
        }

        if(sideStart!=2 && traceNode(backgroundShapes[(node<<1)+sideStart],x1,y1,splitX,splitY))
            return true;
        if(sideEnd!=sideStart && traceNode(backgroundShapes[(node<<1)+(sideEnd==0?sideEnd:1)],splitX,splitY,x2,y2))
            return true;
        return false;
    }

    /**
     * Only actors in the given leaf count. Among those whose box the segment touches, the smallest
     * distance wins; on a tie the higher index, scanned first, is kept. A hitEnabled of 0 disables
     * actor hits.
     */
    private static final Unit findHitObject(int leaf,int x1,int y1,int x2,int y2) {
        if(hitEnabled==0)
            return null;

        int bestDistance=Integer.MAX_VALUE;
        Unit best=null;
        Unit[] list=actors;
        int index=actorCount;
        while(--index>=0) {
            Unit object;
            if((object=list[index]).cellIndex!=leaf || !matchesFilter(object))
                continue;

            int centerX=object.pos[0];
            int centerY=object.pos[2];
            int radius=object.halfSize;
            if(!intersectBox(centerX,centerY,radius,x1,y1,x2,y2))
                continue;

            int distance=visibleLinesFixed(centerX-x1)+visibleLinesFixed(centerY-y1);
            if(distance<bestDistance) {
                bestDistance=distance;
                best=object;
            }
        }
        return best;
    }

    public static int hitWall;
    public static Unit hitActor;
    public static int bulletCount;
    public static int bonus;
    public static int enemyCount;
    public static int allocateSlot;
    public static int cameraY;
    public static boolean gameOver;
    public static int hitEnabled;
    public static Unit activeLevel;
    public static int collisionMode;
    public static int[] bulletX;
    public static int[] bulletY;
    public static int[] depthOrder;
    public static int[] allocateBuffers;
    public static int[] depthBuffer;
    public static final int[] colorBuffer=new int[3];
    public static final int[] alphaBuffer=new int[3];
    public static Unit trackCar;
    public static Unit[] actors;
    public static int actorCount;
    public static int segB;
    public static int[][] animFrames=new int[38][];
    public static byte[] faceKind;
    public static short[] indexTable;
    public static short[] vertexCoords;
    public static short[] cornerA;
    public static short[] bulletShapes;
    public static short[] allocHeap;
    public static byte[] byteB;
    public static byte[] absValue;
    public static byte[] bulletData;
    public static byte[] allocScanBuffers;
    public static byte[] targetSlots;
    public static int effectCount;
    public static int rootNode;
    public static short[] nodeLines;
    public static byte[] nodeFlip;
    public static short[] backgroundShapes;
    public static short[] clampFirstRow;
    public static int clampLastRow;
    public static short[] nodeSize;
    public static byte[] invertColor;
    public static boolean[] enabledFlags;
}
