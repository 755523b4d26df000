import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet
{
	private static int		menuSelection;
	
    public static int[] fontInfo = new int[8];
    public static final int[] weights = { 10, 2, 3, 1 };

    public static final int[] colDeltas = { 1, 2, 1, 13 };


    public static int currentLevel;

    public static final int[] counters = new int[8];
    public static int menuState;
    public static int labelCount;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean paused;
    public static final int[] colorTable = new int[6];
    public static byte[] resourceBytes;
    public static byte[] recordBytes;
    public static byte[] extraBytes;
    public static int posX;
    public static int posY;
    public static final int[] workZ = new int[12];
    // camera matrix
    public static final int[] animationTimers = new int[12];
    public static Unit currentScene;
    public static int lapCount;
    public static int raceMode;
    public static Unit targetUnit;
    public static int collisionMode;
    public static final int[] colorBuffer = new int[3];
    public static final int[] workA = new int[3];
    public static Unit trackCar;
    public static int viewAngle;
    public static int viewHeight;
    public static int viewDistance;
    public static int[][] spriteFrames = new int[38][];
    public static int[] spriteOffsets;

    // ---- level geometry ----
    public static byte[] faceFlags;
    public static short[] levelHeights;
    public static short[] segmentVertices;
    public static short[] indexTable;
    public static byte[] bankData;
    public static short[] bgShorts;
    public static short[] faceLink;
    public static byte[] bgBytes;
    public static short[] bulletShapes;
    public static short[] allocHeap;
    public static byte[] bulletData;

    // ---- BSP tree ----
    public static int rootNode;
    public static short[] nodeSize;
    public static byte[] nodeSideFlags;
    public static short[] nodeRight;
    public static short[] clampFirstRow;
    private static byte[] collisionBits;

    public static int clampLastRow;
    public static short[] sectorEdgeStart;
    public static byte[] invertColor;
    public static boolean[] enabledFlags;

    // ---- view frustum planes ----
    private static int frameStart;
    private static int frameEnd;
    private static int frameDelay;
    private static int frameTick;
    private static int frameTotal;
    private static int frameIndex2;
    private static int loopCount;
    private static int loopStart;
    private static int loopEnd;
    private static int speedScale;
    private static int lastTick;
    private static int deltaTick;

    // ---- per-stage tables (16.16 fixed point where large) ----
    private static final int[] stageSpeeds = { 1048576, 786432, 786432, 1048576 };
    private static final int[] stageDelays = { 786432, 524288, 262144, 917504 };
    private static final int[] stageCounts = { 10, 8, 50, 40 };
    private static final int[] stageRepeats = { 1, 2, 1, 4 };
    private static final int[] stageSteps = { 2, 5, 1, 3 };
    private static final int[] phaseLenB = { 2, 5, 1, 4 };
    private static final int[] stageLimits = { 5, 25, 7, 100 };
    private static final int[] stageBonuses = { 10, 50, 100, 20 };
    private static final int[] fixedShiftsA = { 32768, 52428, 32768, 13107 };
    private static final int[] fixedShiftsB = { 32768, 13108, 32768, 52429 };


    private static int[] buttonStates = new int[4];



	private static short lowerNeighbor(int whichX)
	{
		// This is the smallest neighbour value strictly above the sector's own. With no such
		// neighbour, the own value is returned.
		short minX=32767;
		for(int edge=faceFlags.length;--edge>=0;)
		{
			if(levelHeights[edge<<1] != -1 && levelHeights[(edge<<1)+1] != -1)
			{
				byte i0=bankData[levelHeights[(edge<<1)]];
				byte i1=bankData[levelHeights[(edge<<1)+1]];
				
				if(i0==whichX) 
					if(bulletShapes[i1]>bulletShapes[whichX]) 
						minX=(short)min(minX,bulletShapes[i1]);
				
				if(i1==whichX)
					if(bulletShapes[i0]>bulletShapes[whichX]) 
						minX=(short)min(minX,bulletShapes[i0]);
			}
		}
		if(minX==32767) return bulletShapes[whichX];
		
		return minX;
	}
	
	private static short upperNeighbor(int whichX)
	{
		// Returns -32768 when the sector has no neighbour.
		short resMax = -32768;
		
		for(int edge=faceFlags.length;--edge>=0;)
		{
			if(levelHeights[edge<<1] != -1 && levelHeights[(edge<<1)+1] != -1)
			{
				byte i0=bankData[levelHeights[(edge<<1)]];
				byte i1=bankData[levelHeights[(edge<<1)+1]];
				
				if(i0==whichX) resMax=(short)max(resMax,bulletShapes[i1]);
				if(i1==whichX) resMax=(short)max(resMax,bulletShapes[i0]);
			}
		}
		
		
		return resMax;
	}

	private static short minNeighbor(int whichX)
	{
		
		short resMin= 32767;
		for(int edge=faceFlags.length;--edge>=0;)
		{
			if(levelHeights[edge<<1] != -1 && levelHeights[(edge<<1)+1] != -1)
			{
				byte i0=bankData[levelHeights[(edge<<1)]];
				byte i1=bankData[levelHeights[(edge<<1)+1]];
				
				if(i0==whichX) 
					resMin=(short)min(resMin,bulletShapes[i1]);
					  
				if(i1==whichX) 
					resMin=(short)min(resMin,bulletShapes[i0]);
				
			}
		}
		
		return resMin;
	}
	
	private static short minNeighborX(int whichX)
	{
		
		short resMin = 32767;
		for(int edge=faceFlags.length;--edge>=0;)
		{
			if(levelHeights[edge<<1] != -1 && levelHeights[(edge<<1)+1] != -1)
			{
				byte i0=bankData[levelHeights[(edge<<1)]];
				byte i1=bankData[levelHeights[(edge<<1)+1]];
				
				if(i0==whichX) resMin=(short)min(resMin,allocHeap[i1]);
				if(i1==whichX) resMin=(short)min(resMin,allocHeap[i0]);
				
			}
		}
		
		return resMin;
		
	}
	

	
	private static boolean setBulletShape(int whichX,int parVal)
	{
		bulletShapes[whichX]=(short)parVal;
		destroyObjectsOfType(whichX);
		return false;
	}
	
	private static boolean trySetAllocHeap(int whichX,int parVal)
	{
		// A true result refuses the change for the car's sector when the new value would come
		// within 262144 of its bulletShapes value.
		if(whichX==trackCar.spriteIndex && parVal<=(bulletShapes[whichX]+262144)) return true;
		
		allocHeap[whichX]=(short)parVal;
		return false;
	}

	private static void readBspNodes(DataInputStream aDataInputStream) throws IOException
	{
		rootNode = aDataInputStream.readUnsignedShort();
		nodeSize = new short[rootNode];
		nodeSideFlags = new byte[rootNode];
		nodeRight = new short[rootNode << 1];

		for (int z = 0; z < rootNode; z++)
		{
			// The low 12 bits hold the node's segment. Bit 15 swaps that segment's two vertices,
			// which flips the side tests in edgeSideA and edgeSideB.
			int packed = aDataInputStream.readUnsignedShort();
			nodeSize[z] = (short) (packed & 0xFFF);
			nodeSideFlags[z] = (byte) ((packed & 0x8000) != 0 ? 1 : 0);
		}

		for (int z = 0; z < rootNode; z++)
		{
			nodeRight[z << 1] = aDataInputStream.readShort();
			nodeRight[(z << 1) + 1] = aDataInputStream.readShort();
		}
    	
		// Each node stores two 4-short boxes, one per child, laid out as maxY, minY, minX, maxX.
		// The root is the last node, so children are filled before their parent merges them.
		clampFirstRow = new short[rootNode<<2<<1];
		buildBboxTree(rootNode -1);
	}
	
	private static void buildBboxTree(int parNode)
	{
		final int src = (parNode<<2<<1);
		// a set high bit marks a leaf (sector) child
		if ((nodeRight[parNode<<1]&0x8000) != 0) computeBounds((nodeRight[parNode<<1]&0x7FFF),clampFirstRow,(parNode<<2<<1)+0); else
		{
			buildBboxTree(nodeRight[parNode<<1]);
			mergeBbox(nodeRight[parNode<<1],clampFirstRow,src+0);
		}

		if ((nodeRight[(parNode<<1)+1]&0x8000) != 0) computeBounds((nodeRight[(parNode<<1)+1]&0x7FFF),clampFirstRow,(parNode<<2<<1)+4); else
		{
			buildBboxTree(nodeRight[(parNode<<1)+1]);
			mergeBbox(nodeRight[(parNode<<1)+1],clampFirstRow,src+4);
		}
	}
	
	private static void mergeBbox(int parNode,short[] parArray,int parPos)
	{
		final int src1 = (parNode<<2<<1);
		final int src2 = (parNode<<2<<1)+4;

		//max y
		parArray[parPos + 0] = (short)max(clampFirstRow[src1+0],clampFirstRow[src2+0]);
		//min y
		parArray[parPos + 1] = (short)min(clampFirstRow[src1+1],clampFirstRow[src2+1]);
		//min x
		parArray[parPos + 2] = (short)min(clampFirstRow[src1+2],clampFirstRow[src2+2]);
		//max x
		parArray[parPos + 3] = (short)max(clampFirstRow[src1+3],clampFirstRow[src2+3]);
	}

	private static boolean isOutsideBbox(int parNode,int parNode2)
	{
		// parNode2 is 0 or 1 and picks the child box. Box values are shifted by 12 to match the
		// frustum coordinates. The result is true when rectOutside does not cull the box.
		final int index = (parNode<<2<<1)+(parNode2<<2);
		int maxY=clampFirstRow[index]<<12;
		int minY=clampFirstRow[index+1]<<12;
		int minX=clampFirstRow[index+2]<<12;
		int maxX=clampFirstRow[index+3]<<12;

		return !rectOutside(minX,minY,maxX,maxY); 
	}
    
	private static int edgeSideA(int parNode,int x,int y)
	{
		int v0=segmentVertices[(nodeSize[parNode]<<1) + nodeSideFlags[parNode]]<<1;
		int v1=segmentVertices[(nodeSize[parNode]<<1) + 1-nodeSideFlags[parNode]]<<1;
    	
		int x0=indexTable[v0]<<12;
		int y0=indexTable[v0+1]<<12;
		int x1=indexTable[v1]<<12;
		int y1=indexTable[v1+1]<<12;

		return sideOf(x,y,x0,y0,y1-y0,x0-x1);
	}
  
	private static int edgeSideB(int parNode,int x,int y)
	{

		int v0=segmentVertices[(nodeSize[parNode]<<1) + nodeSideFlags[parNode]]<<1;
		int v1=segmentVertices[(nodeSize[parNode]<<1) + 1-nodeSideFlags[parNode]]<<1;
		
		int x0=indexTable[v0]<<12;
		int y0=indexTable[v0+1]<<12;
		int x1=indexTable[v1]<<12;
		int y1=indexTable[v1+1]<<12;

		return sideOfLine(x,y,x0,y0,y1-y0,x0-x1);
	}
 
	private static void readTempBytes(DataInputStream aDataInputStream) throws IOException
    {
		int length=aDataInputStream.readUnsignedShort();


		if(length>0)
		{
			collisionBits=new byte[length];
			aDataInputStream.readFully(collisionBits);
		} else
		{
			collisionBits=null;
		}
    }	
    
    // bits form a lower-triangular matrix indexed by the pair (a, b)
    public final static boolean hasCollision(int a,int b)
    {
    		// An empty table in the stream is stored as null, so every pair is treated as free.
    		if(collisionBits==null) return false;
    	
		int o1,o2;
		// Triangular index, symmetric in a and b: (3,1) and (1,3) both give 3*4/2+1 = 7, which is
		// bit 7 of byte 0. When a equals b, the else branch gives a*(a+1)/2+a.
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
    	
    	
		// A clear bit means the pair collides. Pairs with a set bit, and every pair when no table
		// was loaded, report false.
		if((collisionBits[(index>>3)] & 1<<(index&7))==0) return true;
			return false;
    }

    // ---- sectors ----
    private static void readSectors(DataInputStream aDataInputStream) throws IOException
    {
		clampLastRow = aDataInputStream.readUnsignedShort();
		sectorEdgeStart = new short[clampLastRow];
		invertColor = new byte[clampLastRow];
		aDataInputStream.readFully(invertColor);
		enabledFlags = new boolean[clampLastRow];

		// Prefix sums of the per-sector edge counts give each sector's first edge. The counts are
		// signed bytes and the running total is a short, so a count above 127 or a total above
		// 32767 wraps.
		short offset = 0;
		for (int i = 0; i < clampLastRow; i++)
		{
			sectorEdgeStart[i] = offset;
			offset += invertColor[i];
		}
    }

    public final static int getSectorFace(int sector)
	{
		int edge = sectorEdgeStart[sector];
		int f = invertColor[sector];

		//starts edge
		while (--f >= 0)
		{
			// A link of -1, or a face slot of -1, means the edge has no face on that side. The
			// result is the first linked face mapped through bankData, or -1 if there is none.
			int vertex = faceLink[edge];
			if (vertex != -1)
			{
				vertex = levelHeights[(vertex << 1) + bgBytes[edge]];
				if (vertex != -1)
					return bankData[vertex];
			}
			edge++;
		}

		return -1;
	}
	
	private static int findHitEdge(int sector, int srcX, int srcY, int dstX, int dstY)
	{
		if ( collisionMode == 0 ) return -1;
		int edge = sectorEdgeStart[sector];
		int f = invertColor[sector];

		//starts edge
		while (--f >= 0)
		{
			int e0 = bgShorts[edge<<1];
			int e1 = bgShorts[(edge<<1)+1];
			//v2
			int x0 = indexTable[e0<<1]<<12;
			int y0 = indexTable[(e0<<1)+1]<<12;
			//v1
			int x1 = indexTable[e1<<1]<<12;
			int y1 = indexTable[(e1<<1)+1]<<12;

			// An edge is hit only when the path's end points lie on different sides of the edge
			// and the edge's end points lie on different sides of the path. A point exactly on a
			// line (result 2) counts as differing from either side. collisionMode 0 turns the test
			// off.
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
		int edge = sectorEdgeStart[index];
		int f = invertColor[index];

		// starts edge
		while (--f >= 0)
		{
			int e0 = bgShorts[edge<<1];
			int e1 = bgShorts[(edge<<1)+1];

			maxY = maxOfThree(maxY, indexTable[(e0<<1)+1], indexTable[(e1<<1)+1]);
			minY = minOfThree(minY, indexTable[(e0<<1)+1], indexTable[(e1<<1)+1]);
			minX = minOfThree(minX, indexTable[e0<<1], indexTable[e1<<1]);
			maxX = maxOfThree(maxX, indexTable[e0<<1], indexTable[e1<<1]);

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
		// The products are taken in long because coordinates shifted by 12 overflow int when
		// multiplied. The result is 0 for the positive side, 1 for the negative side and 2 on the
		// line.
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
		// Points exactly on the line count as side 1.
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
			int div = vectorLength(dir_x, dir_y);
			// A zero-length segment uses projection 0, so the point is measured against the start.
			// Otherwise the parameter is clamped to 0..65536, which is 0.0..1.0 in 16.16.
			if (div != 0)
				proj = clampValue(fixedDiv(addProjections(parX - start_X, parY - start_Y, dir_x, dir_y), div), 0,
								 65536);
			else
				proj = 0;
		}

		// Compute distance to the projected point
		return vectorLength(parX - (start_X + fixedMul(proj, dir_x)),
								parY - (start_Y + fixedMul(proj, dir_y)))
			   <= fixedSquare(dist);
	}

	// Intersection parameter of two segments, -65536 when parallel
	private static int intersectParam(int x0, int y0, int x1, int y1, int x0a, int y0a, int x1a, int y1a)
	{
		int delta = (fixedMul(y1a-y0a, x1-x0) - fixedMul(x1a-x0a, y1-y0));
		// Parallel segments return the -65536 sentinel, which intersectSegment treats as no
		// intersection.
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
	private static void setupFrustum(int screenX,int screenY)
	{
		// Builds three lines from the camera matrix. The first is the near line, at 8388 (about
		// 0.128 in 16.16) along z. The other two are side lines through the camera position in
		// slots 9 and 11, placed from screenX and screenY across the 176-pixel width.
		colorBuffer[0] = 0;
		colorBuffer[2] = 8388;
		multiplyMatrixVectorXZ(colorBuffer, animationTimers, workA);
		loopEnd = workA[0];
		speedScale = workA[2];
		lastTick = animationTimers[6];
		deltaTick = animationTimers[8];
		frameTotal = frameStart = animationTimers[9];
		frameIndex2 = frameEnd = animationTimers[11];
		
		colorBuffer[0] = 65536;
		colorBuffer[2] = lerp(65536, -65536, 65536 * screenX / 176);
		multiplyMatrixXZ(colorBuffer, animationTimers, workA);
		frameDelay = workA[0];
		frameTick = workA[2];
		
		colorBuffer[0] = -65536;
		colorBuffer[2] = lerp(65536, -65536, 65536 - 65536 * screenY / 176);
		multiplyMatrixXZ(colorBuffer, animationTimers, workA);
		loopCount = workA[0];
		loopStart = workA[2];
	}
	
	

	

	private static int sideX(int x, int y)
	{
		if (sideOfLine(x, y, loopEnd, speedScale, lastTick, deltaTick)
			 == 1) return 1;
		return 2;
	}
	
	private static int sideY(int x, int y)
	{
		if (sideOfLine(x, y, frameStart, frameEnd, frameDelay, frameTick)
			 == 1) return 8;
		if (sideOfLine(x, y, frameTotal, frameIndex2, loopCount, loopStart)
			 == 1) return 16;
		return 32;
	}
	
	private static boolean segmentOutside(int x0, int y0, int x1, int y1)
	{
		int axisY = sideY(x0, y0) | sideY(x1, y1);

		// Bits 8 and 16 come from different side lines. Only when every point is behind one and
		// the same line is the shape culled. A mix (0x18) is kept, since the shape may span the
		// view.
		if ((axisY & 0x38) == 0x08 || (axisY & 0x38) == 0x10) return true;

		// otherwise do x check
		int axisX = sideX(x0, y0) | sideX(x1, y1);

		// Culled only when every point is on side 1 of the near line.
		return (axisX & 3) == 1;
	}
	
	private static boolean rectOutside(int left, int top, int right, int bottom)
	{
		int axisY = sideY(left, top) | sideY(left, bottom) | sideY(right, top) | sideY(right, bottom);

		if ((axisY & 0x38) == 0x08 || (axisY & 0x38) == 0x10) return true;

		// otherwise do x check
		int axisX = sideX(left, top) | sideX(left, bottom) | sideX(right, top) | sideX(right, bottom);

		return (axisX & 3) == 1;
	}
    
    private static boolean changed;
	public final static void markDirty() { changed = true; }
    
    private static int errorCode;
    public final static void clearKeys() { errorCode = 0; }
	public final static boolean isKeyDown(int button) { return ((errorCode & button) != 0); }
    /**
     * errorCode is a key bitmask. Pressing marks the HUD dirty so the arrows redraw.
     */
    public final static void pressKey(int button) { errorCode |= button; markDirty(); }
    

     private static void drawHud(Graphics g)
    {

		// The HUD redraws only after markDirty. Values are zero-padded to 3 digits, so 7 shows as
		// 007.
		if (changed)
		{
			drawImage(ensureImageLoaded(3), g, 0, 196, 20);
			final int font = ensureFont(59);
			drawText(font, g, padLeft(Integer.toString(trackCar.health), 3, '0'), 20, 206, 20);
			drawText(font, g, padLeft(Integer.toString(currentStageValue()), 3, '0'), 122, 206, 20);
			
			final int arrowsImg = ensureImageLoaded(4);
			// The arrow image holds two frames side by side, hence width / 2.
			final int fw = getImageWidth(arrowsImg) / 2, fh = getImageHeight(arrowsImg);
			if (isKeyDown(1))
				drawImageFrame(arrowsImg, g, 0, 0, fw, fh, 77, 204, 20);
			if (isKeyDown(2))
				drawImageFrame(arrowsImg, g, fw, 0, fw, fh, 91, 204, 20);
			changed = false;
		}
		
    }
    

	private static void resetLevelState()
	{
		// gridWidth is the unlocked-stage bitmask. Only stage 0 is left unlocked and selected,
		// with gridColumns 2, the state in which beginMove may act.
		gridWidth = 0;
		fillIntArray(buttonStates, 0);		markDirty();
		buttonIndex = 0;
		gridY = 0;
		
			gridX = 0;
			gridColumns = 2;
			gridRows = 0;
			unlockStage(0);
		
	}

	private static void resetAllStages()
	{
		// (1<<4)-1 = 15 unlocks all four stages, and each value is filled to its cap.
		gridWidth = (1<<stageBonuses.length) - 1;
		System.arraycopy(stageBonuses, 0, buttonStates, 0, stageBonuses.length);
		markDirty();
	}

	public final static void unlockStage(int stage)
	{
		// The stage count is granted even when the stage is already unlocked. The selection
		// switches only to a higher stage than the current one.
		addStageValue(stage, stageCounts[stage]);
		if (!isStageUnlocked(stage)) {
			gridWidth |= (1<<stage);
			if (gridX < stage) setSelectedStage(stage);
		}
	}
	
	public final static boolean isStageUnlocked(int stage) { return ((gridWidth & (1<<stage)) != 0); }
	
	public final static void addStageValue(int stage, int value)
	{
		// Values stay within 0..stageBonuses[stage]. For stage 0, adding 10 to 5 stores 10.
		buttonStates[stage] = clampValue(buttonStates[stage] + value, 0, stageBonuses[stage]);
		markDirty();
	}
	
	public final static boolean hasStageRoom(int stage) { return (buttonStates[stage] < stageBonuses[stage]); }
	
	private static int currentStageValue() { return stageValue(gridX); }
	
	private static int stageValue(int stage) { return buttonStates[stage]; }
	
	public static int buttonIndex;
	
	public final static void advanceTimer()
	{
		// 1900544 is 29.0 in 16.16, added each call before toFixedAngle.
		buttonIndex = toFixedAngle(buttonIndex + 1900544);
	}
	
	private static int computeStageScore(int stage, int distance, int drift)
	{
		// Tables are read at gridX, but the limit at stage. For stage 0, the base is 0.5 +
		// 0.5*drift, so drift 0..1 gives 0.5..1.0.
		int baseScore = fixedShiftsA[gridX] + fixedMul(drift, fixedShiftsB[gridX]);
		int factor = 65536;
		// Past stageDelays the factor falls linearly, reaching 0 at stageSpeeds. Stage 0: delay
		// 12.0, end 16.0, distance 14.0 gives t 0.5 and factor 0.5. Farther targets get a negative
		// value, and the caller applies no hit.
		if (distance > stageDelays[gridX]) {
			final int t = fixedDiv(distance - stageDelays[gridX], stageSpeeds[gridX] - stageDelays[gridX]);
			factor -= t;
		}
		int value = (stageLimits[stage] * fixedMul(baseScore, factor)) >> 16;
		if (Unit.boost > 0) value <<= 1;
		return value;
	}

	
	private static int gridColumns, gridRows, gridX, gridY, gridWidth, gridHeight;
	
	public final static void updateStage()
	{
		
		// Stage 0 gains 1 every 7 ticks while in state 2 or while another stage is selected.
		if ((gridColumns == 2 || gridX != 0) && ++gridHeight > 6) {
			gridHeight = 0;
			addStageValue(0, +1);
		}
		// States: 0 leaves for 7 ticks and then adopts the pending stage gridY, 1 enters for 7
		// ticks, 2 is ready, 3 runs stageSteps+1 ticks and 4 runs phaseLenB+1 ticks before
		// returning to 2.
		switch (gridColumns)
		{
		case 0:
			if (++gridRows > 6) {
				gridColumns = 1;
				gridX = gridY;
				gridRows = 0;
			}
		break;
		case 1:
			if (++gridRows > 6) {
				gridColumns = 2;
				gridRows = 0;
			}
		break;
		case 2:
		
			break;
		case 3:
			if (--gridRows < 0) {
				gridColumns = 4;
				gridRows = phaseLenB[gridX];
			}
		break;
		case 4:
			if (--gridRows < 0) {
				gridColumns = 2;
				gridRows = 0;
			}
		break;
		}
		// Key bit 0x10 acts only in state 2.
		if (gridColumns == 2 && (GameCanvas.pressedKeys & 0x10) != 0 && Unit.isReady()) beginMove();
	}
	
	private static boolean canUnlockStage(int stage) { return (stageValue(stage) >= stageRepeats[stage]); }
	
	
	private static final void spawnStageShot()
	{
		final Unit car = trackCar;
		final int carx = car.pos[0], carz = car.pos[2];
		// The reach along the car heading is stageSpeeds[gridX] in 16.16.
		int destx = carx + fixedMul(stageSpeeds[gridX], sin(car.angle));
		int destz = carz + fixedMul(stageSpeeds[gridX], cos(car.angle));

		// check collisions
		setTraceFlags(3, 3);
		if (isInView(carx, carz, destx, destz) && currentScene != null)
		{
			Unit unit = currentScene;

    			int dx = carx-unit.pos[0];
    			int dz = carz-unit.pos[2];
			// The target's halfSize is subtracted, so the distance is measured to its edge.
			int dist = distanceScaled(dx, dz)-unit.halfSize;

			int sx, sz;
			transformPoint(unit.pos, workZ, unit.history);
			// projected screen x of the target and its projected width
			sx = fixedDiv(fixedMul(5767168, unit.history[0]), unit.history[2]) + 5767168 >> 16;
			sz = fixedDiv(fixedMul(5767168, unit.width), unit.history[2]) >> 16;

			// The weight is 1.0 at screen centre and falls to 0 at half the projected width off
			// centre. sz 20 and sx 93 give 65536 - 131072*5/20 = 32768.
			final int hfov = clampValue(65536 - 131072 * Math.abs(sx - 88) / sz, 0, 65536);
			int timedBonus;
			if ((timedBonus = computeStageScore(gridX, dist, hfov)) > 0)
				unit.hit(car, timedBonus);

		}
	}
	
	
	private static void beginMove()
	{
		if (gridColumns == 2)
		{
			// Without enough value for a shot, a nonzero stage steps to the previous usable stage.
			// Stage 0 stays.
			if (canUnlockStage(gridX))
			{
				playSound(74 + gridX);
				gridColumns = 3;
				gridRows = stageSteps[gridX];
				if (gridX == 0) gridHeight = 0;
				addStageValue(gridX, -stageRepeats[gridX]);
				spawnStageShot();
			}
			else if (gridX != 0) selectPrevStage();
		}
	}

	private static void drawStageMarker()
	{
		if (trackCar.isDying()) return;
		final byte[] spriteFrameData = bulletData;
		final boolean multiplied = (gridColumns == 3);
		final int palette = paletteIndex(53);
		final int img = lookupSprite(palette, (gridX<<1) + (multiplied ? 1 : 0)), shadeIndex = multiplied ? 256-1 : spriteFrameData[trackCar.spriteIndex] & 0xFF;
		int dx = (8 * (65536 + cos(buttonIndex)) >> 16);
		int dy = (8 * (65536 + sin((buttonIndex+buttonIndex)/3)) >> 16);
		// State 0 slides the marker out by gridRows/6 of its size, and state 1 slides it back.
		if (gridColumns == 0) {
			dx += gridRows * slotWidth(img) / 6;
			dy += gridRows * slotHeight(img) / 6;
		}
		else if (gridColumns == 1) {
			dx += slotWidth(img) - gridRows * slotWidth(img) / 6;
			dy += slotHeight(img) - gridRows * slotHeight(img) / 6;
		}
		drawSprite(176 - slotWidth(img) + dx, 196 - slotHeight(img) + dy + 0, img, getCachedShapeValue(colorTable[palette], shadeIndex));
	}
	
	
	
	public static final void selectNextStage()
	{
		int index = gridY;
		// This tries at most 4 stages. If none is unlocked with enough value, index wraps back to
		// gridY.
		for (int totalStages = 4; --totalStages >= 0;)
		{
			if (!isStageUnlocked(index = wrapIndex(index+1, 0, 4)) || !canUnlockStage(index)) continue;
			break;
		}
		setSelectedStage(index);
	}
	
	private static void selectPrevStage()
	{
		int index = gridY;
		for (int totalStages = 4; --totalStages >= 0;)
		{
			if (!isStageUnlocked(index = wrapIndex(index-1, 0, 4)) || !canUnlockStage(index)) continue;
			break;
		}
		setSelectedStage(index);
	}
	
	private static void setSelectedStage(int index)
	{
		// Only the pending stage gridY is set. gridX changes when state 0 ends, and an exit
		// already under way is not restarted.
		if (gridX != index) {
			gridY = index;
			if (gridColumns != 0) {
				gridColumns = 0; 
				gridRows = 0; 
			}
		}
	}
	
	
	
	private static String[][] slotLabels = new String[8][2];
	private static int[][] slotParams = new int[8][2];
	private static int[] slotCosts = new int[8];



	
	
	private static String titleText;
	private static String[] itemLabels;
	private static int[] itemIds2;
	private static int cursorIndex, listOffset;
	

	public static int cursor, cursorY;
	public static int blendColor;
	public static String[] labels;

	
	


	
    
	private static void drawMeter(Graphics g, int x, int value, int maxValue)
	{
		// Only x 0 draws. It closes interlaced lines from opposite edges in proportion
		// value/maxValue, which needs a nonzero maxValue.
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
