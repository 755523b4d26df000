import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.midlet.MIDlet;

/**
 * Renderer state and drawing routines. The frame buffer is 176 pixels wide, and each fill routine
 * writes one column from top to bottom with a stride of 176.
 */
public final class GameMidlet extends MIDlet {
    public static int[] angles = new int[8];
    private static final byte[][] audioData = new byte[2][];
    private static final short[][] shapeData = new short[4][];
    private static final byte[][] byteBanks = new byte[4][];
    public static final int[] gearRatios = {1, 2, 1, 13};
    private static final int[] pointBuffer = new int[24];
    // "Easy", "Hard", "Tough"
    private static final String[] difficultyNames = {"\u041b\u0435\u0433\u043a\u043e", "\u0421\u043b\u043e\u0436\u043d\u043e", "\u0422\u044f\u0436\u0435\u043b\u043e"};
    private static final int[] codes = {97, 98, 99};
    public static int frameTick;
    private static final int[] slotStates = new int[8];
    public static int score;
    public static int timerA;
    public static int timerB;
    public static int menuIndex3;
    public static boolean musicEnabled;
    public static byte[] dataS;
    public static byte[] dataT;
    // Viewer position; [1] is the eye height.
    public static final int[] cameraPosition = new int[3];
    // View transform: [0], [6], [9] give the screen x term; [2], [8], [11] give the depth.
    public static final int[] bufZ = new int[12];
    // Still open span per screen column and depth layer: lower bound (edgeMax) and upper bound (collisionMap).
    public static short[][] edgeMax;
    public static short[][] collisionMap;
    public static int[][] levelData;
    public static byte[] packedData;
    public static int clipTop;
    public static int clipBottom;
    public static int bonus;
    public static Level activeLevel;
    public static int collisionMode;
    public static int[] bulletX;
    public static int[] depthOrder;
    public static int[] allocateBuffers;
    public static int segB;
    public static int[][] animFrames = new int[38][];
    public static int[] animIndexes;
    private static boolean animLooping;
    public static byte[] faceFlags;
    public static byte[] faceKind;
    public static short[] levelHeights;
    public static byte[] heights;
    public static short[] indexTable;
    public static short[] nodeRight;
    public static byte[] colorIndices;
    public static byte[] edgeB;
    public static byte[] dataBytesA;
    public static byte[] dataBytesB;
    public static byte[] dataBytesC;
    public static byte[] bankData;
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
    public static byte[] drawActors;
    public static short[] clampFirstRow;
    public static int clampLastRow;
    public static short[] nodeSize;
    public static byte[] invertColor;

    private static final void fillTextureRows(int[] screen, int i, int yStart, int yEnd, int depth,
            byte[] texture, int[] palette,
            int depthStep, int u, int v, int uOffset, int vOffset) {
        int index = i * 1 + yStart * 176;
        int uScaled = u << 10;
        int vScaled = v << 10;
        try {
            int count = yEnd - yStart;
            while (--count >= 0) {
                int scale = depth >> 6;
                // The texture is 64 by 64. The v term keeps bits 6 to 11 (0xFC0 is 63 << 6) as the
                // row offset and the u term keeps 0..63 as the column, so the texture must hold at
                // least 4096 entries.
                screen[index] = palette[texture[(vScaled / scale + vOffset >> 10 & 0xFC0) + (uScaled / scale + uOffset >> 16 & 0x3F)]];
                index += 176;
                depth += depthStep;
            }
            return;
        } catch (ArithmeticException e) {
            return;
        }
    }

    private static final void fillShadedRows(int[] screen, int i, int x, int y, int tex, int step, int shade, byte[] texture, int[] palette) {
        int index = i * 1 + tex * 176;
        int rowShade = shade >> 16 << 7;
        int uAcc = x << 9;
        int uStep = y << 9;
        int count = step - tex;
        while (--count >= 0) {
            // uAcc >>> 25 is the integer part of a 16.16 value modulo 128; for example, x = 130 <<
            // 16 gives texel 2. rowShade selects a run of 128 texels, so these textures are laid
            // out as 128-texel columns.
            screen[index] = palette[texture[rowShade + (uAcc >>> 25)]];
            index += 176;
            uAcc += uStep;
        }
        return;
    }

    private static final void fillShadedRowsSkipZero(int[] screen, int i, int x, int y, int tex, int step, int shade, byte[] texture, int[] palette) {
        int index = i * 1 + tex * 176;
        int rowShade = shade >> 16 << 7;
        int uAcc = x << 9;
        int uStep = y << 9;
        byte texel;
        int count = step - tex;
        while (--count >= 0) {
            // A texel value of 0 is transparent and leaves the pixel already there.
            if ((texel = texture[rowShade + (uAcc >>> 25)]) != 0) {
                screen[index] = palette[texel];
            }
            index += 176;
            uAcc += uStep;
        }
        return;
    }

    private static final void fillSolidRows(int[] screen, int i, int color, int from, int to) {
        int index = i * 1 + from * 176;
        int count = (to - from) * 1;
        while (--count >= 0) {
            screen[index] = color;
            index += 176;
        }
        return;
    }

    private static final void drawTexturedTriangle(int x, int scaleStart, int xEnd, int scaleEnd, int floorHeight,
            int ceilingHeight, int worldXStart, int worldXEnd, int worldZStart, int worldZEnd, int floorTexture,
            int ceilingTexture, int light) {
        int spanW = cameraPosition[1];
        // 25088 is 98 << 8 and -22528 is -88 << 8. A height equal to the eye therefore lands on
        // row 98 after the >> 8 below, and rows are held with 8 fraction bits.
        int xl0 = fixedMul(-22528, fixedMul(floorHeight - spanW, scaleStart)) + 25088;
        int xl1 = fixedMul(-22528, fixedMul(floorHeight - spanW, scaleEnd)) + 25088;
        int xr0 = fixedMul(-22528, fixedMul(ceilingHeight - spanW, scaleStart)) + 25088;
        int xr1 = fixedMul(-22528, fixedMul(ceilingHeight - spanW, scaleEnd)) + 25088;
        int shA = 16 * cameraPosition[0];
        int u0 = fixedMul(16 * worldXStart - shA, scaleStart);
        int v0 = fixedMul(16 * worldXEnd - shA, scaleEnd);
        int shB = 16 * cameraPosition[2];
        int u1 = fixedMul(16 * worldZStart - shB, scaleStart);
        int v1 = fixedMul(16 * worldZEnd - shB, scaleEnd);
        int top;
        // Columns before clipTop are cut off by moving the start forward and interpolating every
        // per-column value by the same fraction of the span.
        if ((top = maxOf(x, clipTop)) != x) {
            int frac = fixedDiv((top - x), (xEnd - x));
            xl0 = interpolate(xl0, xl1, frac);
            xr0 = interpolate(xr0, xr1, frac);
            scaleStart = interpolate(scaleStart, scaleEnd, frac);
            u0 = interpolate(u0, v0, frac);
            u1 = interpolate(u1, v1, frac);
            x = top;
        }
        if (x >= xEnd || x == xEnd) {
            return;
        }
        int bottom;
        // The far end is cut at clipBottom the same way, interpolating back from the end values.
        if ((bottom = minOf(xEnd, clipBottom)) != xEnd) {
            int frac = fixedDiv((xEnd - bottom), (xEnd - x));
            xl1 = interpolate(xl1, xl0, frac);
            xr1 = interpolate(xr1, xr0, frac);
            scaleEnd = interpolate(scaleEnd, scaleStart, frac);
            v0 = interpolate(v0, u0, frac);
            v1 = interpolate(v1, u1, frac);
            xEnd = bottom;
        }
        if (xEnd < x || x == xEnd) {
            return;
        }
        int rows = xEnd - x;
        // rows is at least 1 here because of the returns above.
        int dxl = (xl1 - xl0) / rows;
        int dxr = (xr1 - xr0) / rows;
        int dv = (scaleEnd - scaleStart) / rows;
        int du0 = (v0 - u0) / rows;
        int du1 = (v1 - u1) / rows;
        // A plane exactly at eye height gets a zero step, which avoids a reciprocal of zero.
        int mA = (floorHeight - spanW) != 0 ? reciprocal(fixedMul(-5767168, (floorHeight - spanW))) : 0;
        int mB = (ceilingHeight - spanW) != 0 ? reciprocal(fixedMul(-5767168, (ceilingHeight - spanW))) : 0;
        int paletteA;
        byte[] texA = slotPixels((paletteA = lookupPaletteR(floorTexture)));
        int stepA = bulletX[floorTexture];
        int shadeA = getCachedShapeValue(paletteA, light);
        int paletteB;
        byte[] texB = slotPixels((paletteB = lookupPaletteR(ceilingTexture)));
        int stepB = bulletX[ceilingTexture];
        // Kind 2 is drawn at light 255 whatever the sector light.
        int shadeB = getCachedShapeValue(paletteB, stepB == 2 ? 255 : light);
        int[] animIdx = animIndexes;
        int[] palA = applyPaletteFx(shadeA);
        int[] palB = applyPaletteFx(shadeB);
        int typeA = getTypeValue(floorTexture, light);
        int typeB = getTypeValue(ceilingTexture, light);
        byte[] packed = packedData;
        short[][] edgesA = collisionMap;
        short[][] edgesB = edgeMax;
        while (--rows >= 0) {
            short sA = edgesA[x][packed[x]];
            short sB = edgesB[x][packed[x]];
            int yA;
            int leftEdge;
            // The ceiling runs from the top of the open span down to the ceiling edge, clamped
            // into the span.
            if ((leftEdge = clamp((yA = xr0 >> 8), sA, sB)) > sA) {
                if (stepB == 3) {
                    // The starting depth is extrapolated from the edge row back up to sA.
                    fillTextureRows(animIdx, x, sA, leftEdge, scaleStart - mB * (yA - sA), texB, palB, mB, u0, u1, shA, shB);
                } else if (stepB == 2) {
                    drawTexturedColumn(animIdx, x, sA, leftEdge, texB, palB);
                } else {
                    fillSolidRows(animIdx, x, typeB, sA, leftEdge);
                }
            }
            int yB;
            int rightEdge;
            // The floor starts no higher than where the ceiling ended and runs down to the bottom
            // of the span.
            if ((rightEdge = clamp((yB = xl0 >> 8), leftEdge, sB)) < sB) {
                if (stepA == 3) {
                    fillTextureRows(animIdx, x, rightEdge, sB, scaleStart + (mA * (rightEdge - yB)), texA, palA, mA, u0, u1, shA, shB);
                } else {
                    fillSolidRows(animIdx, x, typeA, rightEdge, sB);
                }
            }
            xl0 += dxl;
            xr0 += dxr;
            scaleStart += dv;
            u0 += du0;
            u1 += du1;
            x++;
        }
        return;
    }

    /**
     * Narrows the open span of each covered column once a wall has been drawn.
     */
    private static final void drawSpanEdges(int x, int scaleStart, int xEnd, int scaleEnd, int topHeight, int bottomHeight) {
        int spanW = cameraPosition[1];
        int xl0 = fixedMul(-22528, fixedMul(topHeight - spanW, scaleStart)) + 25088;
        int xr0 = fixedMul(-22528, fixedMul(bottomHeight - spanW, scaleStart)) + 25088;
        int xl1 = fixedMul(-22528, fixedMul(topHeight - spanW, scaleEnd)) + 25088;
        int xr1 = fixedMul(-22528, fixedMul(bottomHeight - spanW, scaleEnd)) + 25088;
        int top;
        if ((top = clampFirst(x)) != x) {
            int frac = fixedDiv((top - x), (xEnd - x));
            xl0 = interpolate(xl0, xl1, frac);
            xr0 = interpolate(xr0, xr1, frac);
            scaleStart = interpolate(scaleStart, scaleEnd, frac);
            x = top;
        }
        if (x >= xEnd || x == xEnd) {
            return;
        }
        int bottom;
        if ((bottom = clampLast(xEnd)) != xEnd) {
            int frac = fixedDiv((xEnd - bottom), (xEnd - x));
            xl1 = interpolate(xl1, xl0, frac);
            xr1 = interpolate(xr1, xr0, frac);
            scaleEnd = interpolate(scaleEnd, scaleStart, frac);
            xEnd = bottom;
        }
        if (xEnd < x || x == xEnd) {
            return;
        }
        int rows = xEnd - x;
        int dxl = (xl1 - xl0) / rows;
        int dxr = (xr1 - xr0) / rows;
        int dv = (scaleEnd - scaleStart) / rows;
        byte[] packed = packedData;
        short[][] edgesA = collisionMap;
        short[][] edgesB = edgeMax;
        int[][] levels = levelData;
        while (--rows >= 0) {
            int left = clamp(xl0 >> 8, 0, 196);
            int right = clamp(xr0 >> 8, 0, 196);
            // A column gets a new depth layer, copied from the current one, when this wall's depth
            // differs from the depth stored in that layer. There are at most 15 pushes, so each
            // column's layer arrays need at least 16 entries. Once they are full, later walls
            // narrow the last layer instead.
            if (levels[x][packed[x]] != scaleStart && packed[x] < 15) {
                packed[x]++;
                edgesA[x][packed[x]] = edgesA[x][packed[x] - 1];
                edgesB[x][packed[x]] = edgesB[x][packed[x] - 1];
            }
            byte slot = packed[x];
            if (left > edgesA[x][slot]) {
                edgesA[x][slot] = (short) left;
            }
            if (right < edgesB[x][slot]) {
                edgesB[x][slot] = (short) right;
            }
            levels[x][slot] = scaleStart;
            xl0 += dxl;
            xr0 += dxr;
            scaleStart += dv;
            x++;
        }
        if (advanceEdges()) {
            flushSpan(clipTop, clipBottom);
        }
        return;
    }

    private static final void drawTexturedQuad(int x, int scaleStart, int xEnd, int scaleEnd, int topHeight,
            int bottomHeight, int texUStart, int texUEnd, int texture, int light, int anchorHeight, int texVOffset,
            int line) {
        // Nothing is drawn unless topHeight is above bottomHeight, so an empty upper or lower
        // piece costs nothing.
        if (topHeight > bottomHeight) {
            int spanW = cameraPosition[1];
            int xl0 = fixedMul(-22528, fixedMul(topHeight - spanW, scaleStart)) + 25088;
            int xr0 = fixedMul(-22528, fixedMul(bottomHeight - spanW, scaleStart)) + 25088;
            int xl1 = fixedMul(-22528, fixedMul(topHeight - spanW, scaleEnd)) + 25088;
            int xr1 = fixedMul(-22528, fixedMul(bottomHeight - spanW, scaleEnd)) + 25088;
            int u0 = fixedMul(texUStart, scaleStart);
            int u1 = fixedMul(texUEnd, scaleEnd);
            int top;
            if ((top = clampFirst(x)) != x) {
                int frac = fixedDiv((top - x), (xEnd - x));
                xl0 = interpolate(xl0, xl1, frac);
                xr0 = interpolate(xr0, xr1, frac);
                u0 = interpolate(u0, u1, frac);
                scaleStart = interpolate(scaleStart, scaleEnd, frac);
                x = top;
            }
            if (x >= xEnd || x == xEnd) {
                return;
            }
            int bottom;
            if ((bottom = clampLast(xEnd)) != xEnd) {
                int frac = fixedDiv((xEnd - bottom), (xEnd - x));
                xl1 = interpolate(xl1, xl0, frac);
                xr1 = interpolate(xr1, xr0, frac);
                u1 = interpolate(u1, u0, frac);
                scaleEnd = interpolate(scaleEnd, scaleStart, frac);
                xEnd = bottom;
            }
            if (xEnd < x || x == xEnd) {
                return;
            }
            int rows = xEnd - x;
            int dxl = (xl1 - xl0) / rows;
            int dxr = (xr1 - xr0) / rows;
            int du = (u1 - u0) / rows;
            int dv = (scaleEnd - scaleStart) / rows;
            int paletteA;
            // This mask wraps the horizontal texture coordinate, which works only when
            // textureHeight is a power of two; for example, 64 gives 63 << 16.
            int shiftA = (textureHeight((paletteA = lookupPaletteR(texture))) - 1) << 16;
            byte[] texA = slotPixels(paletteA);
            int stepA = bulletX[texture];
            int shadeA = getCachedShapeValue(paletteA, stepA == 2 ? 255 : light);
            int paletteB;
            int shiftB = (textureHeight((paletteB = getTileValue(texture, isBlendable(line)))) - 1) << 16;
            byte[] texB = slotPixels(paletteB);
            int shadeB = getCachedShapeValue(paletteB, 255);
            int[] palA = applyPaletteFx(shadeA);
            int[] palB = applyPaletteFx(shadeB);
            int[] animIdx = animIndexes;
            int typeA = getTypeValue(texture, light);
            byte[] packed = packedData;
            short[][] edgesA = collisionMap;
            short[][] edgesB = edgeMax;
            // Puts the vertical texture origin at anchorHeight, shifted by texVOffset.
            int baseOffset = texVOffset + -16 * (spanW - anchorHeight);
            while (--rows >= 0) {
                short sA = edgesA[x][packed[x]];
                short sB = edgesB[x][packed[x]];
                int mid = clamp((xl0 >> 8), sA, sB);
                int yB;
                if ((yB = clamp((xr0 >> 8), mid, sB)) > mid) {
                    if (stepA == 3 || stepA == 4) {
                        int recip = reciprocal(scaleStart);
                        int shade = fixedMul(u0, recip) & shiftA;
                        // This is the vertical texel step per row. 360448 is 88 << 12.
                        int stepOff = fixedDiv(recip, 360448);
                        // v at the first drawn row is measured from row 98, the row at eye height.
                        int shadeOff = baseOffset + stepOff * (mid - 98);
                        fillShadedRows(animIdx, x, shadeOff, stepOff, mid, yB, shade, texA, palA);
                        // Kind 4 lays a second texture over the first, skipping that texture's
                        // zero texels.
                        if (stepA == 4) {
                            fillShadedRowsSkipZero(animIdx, x, shadeOff, stepOff, mid, yB, fixedMul(u0, recip) & shiftB, texB, palB);
                        }
                    } else if (stepA == 2) {
                        drawTexturedColumn(animIdx, x, mid, yB, texA, palA);
                    } else {
                        fillSolidRows(animIdx, x, typeA, mid, yB);
                    }
                    // Records that this wall drew at least one column. drawPrimitive turns this
                    // into bit 8 of faceFlags.
                    animLooping = true;
                }
                xl0 += dxl;
                xr0 += dxr;
                u0 += du;
                scaleStart += dv;
                x++;
            }
        }
        return;
    }

    private static boolean drawPrimitiveGroup(int group) {
        int first = nodeSize[group];
        int count = invertColor[group];
        while (--count >= 0) {
            drawPrimitive(group, first);
            first++;
        }
        // When clipTop has met clipBottom, no column is left open.
        if (clipTop >= clipBottom) {
            return true;
        }
        return false;
    }

    private static final void drawPrimitive(int group, int prim) {
        short link;
        if ((link = faceLink[prim]) == -1) {
            return;
        }
        int vertexA = bgShorts[prim << 1] << 1;
        int vertexB = bgShorts[(prim << 1) + 1] << 1;
        int x0 = nodeRight[vertexA] << 12;
        int y0 = nodeRight[vertexA + 1] << 12;
        int x1 = nodeRight[vertexB] << 12;
        int y1 = nodeRight[vertexB + 1] << 12;
        if (isEdgeClipped(x0, y0, x1, y1)) {
            return;
        }
        byte side = bgBytes[prim];
        short slot = link == -1 ? (short) -1 : levelHeights[(link << 1) + side];
        int d0 = (((x0 >> 12) * bufZ[2] + (y0 >> 12) * bufZ[8]) >> 4) + bufZ[11];
        int d1 = (((x1 >> 12) * bufZ[2] + (y1 >> 12) * bufZ[8]) >> 4) + bufZ[11];
        // Depth 8388 is the near limit. A segment with both ends nearer than that is skipped;
        // otherwise the near end is moved onto the limit.
        if (d0 >= 8388 || d1 >= 8388) {
            int p0 = (((x0 >> 12) * bufZ[0] + (y0 >> 12) * bufZ[6]) >> 4) + bufZ[9];
            int p1 = (((x1 >> 12) * bufZ[0] + (y1 >> 12) * bufZ[6]) >> 4) + bufZ[9];
            int hA;
            int hB;
            int sx0 = x0;
            int sx1 = x1;
            int sy0 = y0;
            int sy1 = y1;
            if (slot == -1) {
                hA = (hB = 0);
            } else {
                // hB is the texture u at the first end and hA the u at the second; they differ by
                // cornerA.
                hA = (hB = (cornerB[prim] + dataBytesB[slot]) * 65536) + cornerA[prim] * 65536;
            }
            if (d0 < 8388) {
                // d1 is at least 8388 here while d0 is below it, so the divisor is positive.
                int frac = fixedDiv((8388 - d0), (d1 - d0));
                d0 = 8388;
                p0 = interpolate(p0, p1, frac);
                sx0 = interpolate(sx0, sx1, frac);
                sy0 = interpolate(sy0, sy1, frac);
                hB = interpolate(hB, hA, frac);
            }
            if (d1 < 8388) {
                int frac = fixedDiv((8388 - d1), (d0 - d1));
                d1 = 8388;
                p1 = interpolate(p1, p0, frac);
                sx1 = interpolate(sx1, sx0, frac);
                sy1 = interpolate(sy1, sy0, frac);
                hA = interpolate(hA, hB, frac);
            }
            int xa;
            int xb;
            // Skips segments that lie wholly outside the open column range, and those whose
            // projected width is zero or reversed.
            if ((xa = fixedMul(88, fixedDiv(p0, d0)) + 88) >= clipBottom || (xb = fixedMul(88, fixedDiv(p1, d1)) + 88) <= clipTop || xa >= xb || xa == xb) {
                return;
            }
            int ra = reciprocal(d0);
            int rb = reciprocal(d1);
            // obj is the sector on the drawn side of the line.
            int obj = link == -1 ? defaultShape(group) : (int) bankData[slot];
            int colorVal = bulletData[obj] & 0xFF;
            int heapA = allocHeap[obj] << 12;
            int heapB = bulletShapes[obj] << 12;
            byte absVal = absValue[obj];
            drawTexturedTriangle(xa, ra, xb, rb, heapB, heapA, sx0, sx1, sy0, sy1, byteB[obj], absVal, colorVal);
            // A line with no side here, or one that isHidden rejects, only narrows the columns to
            // between the front ceiling and floor rows; no wall texture is drawn.
            if (slot == -1 || isHidden(x0, y0, x1, y1)) {
                drawSpanEdges(xa, ra, xb, rb, heapA, heapB);
                return;
            }
            // Reset so that the check below sees only this line's pieces.
            animLooping = false;
            int tailB = heapB;
            int tailA = heapA;
            short link2;
            // This is the other side of the line. When it exists, its ceiling (heapC) and floor
            // (heapD) shape the upper and lower pieces and the opening left for later walls.
            if ((link2 = levelHeights[(link << 1) + 1 - side]) != -1) {
                byte backSector = bankData[link2];
                int heapC = allocHeap[backSector] << 12;
                int heapD = bulletShapes[backSector] << 12;
                tailB = maxOf(tailB, heapD);
                tailA = minOf(tailA, heapC);
                byte upperTexture;
                if ((upperTexture = colorIndices[slot]) != -1) {
                    int offA = dataBytesC[slot] << 16;
                    // Flag bit 2 anchors the upper texture at the front ceiling; otherwise it is
                    // anchored at the back ceiling.
                    if ((faceFlags[link] & 2) != 0) {
                        drawTexturedQuad(xa, ra, xb, rb, heapA, maxOf(heapC, heapB), hB, hA, upperTexture, colorVal, heapA, offA, link);
                    } else {
                        drawTexturedQuad(xa, ra, xb, rb, heapA, maxOf(heapC, heapB), hB, hA, upperTexture, colorVal, heapC, offA, link);
                    }
                }
                byte lowerTexture;
                if ((lowerTexture = edgeB[slot]) != -1) {
                    int offB = dataBytesC[slot] << 16;
                    // Flag bit 4 anchors the lower texture at the front ceiling; otherwise it is
                    // anchored at the back floor.
                    if ((faceFlags[link] & 4) != 0) {
                        drawTexturedQuad(xa, ra, xb, rb, minOf(heapD, heapA), heapB, hB, hA, lowerTexture, colorVal, heapA, offB, link);
                    } else {
                        drawTexturedQuad(xa, ra, xb, rb, minOf(heapD, heapA), heapB, hB, hA, lowerTexture, colorVal, heapD, offB, link);
                    }
                }
            }
            byte middleTexture;
            if ((middleTexture = dataBytesA[slot]) != -1) {
                int offC = dataBytesC[slot] << 16;
                // Flag bit 4 anchors the middle texture at the floor instead of the ceiling.
                if ((faceFlags[link] & 4) != 0) {
                    drawTexturedQuad(xa, ra, xb, rb, heapA, heapB, hB, hA, middleTexture, colorVal, heapB, offC, link);
                } else {
                    drawTexturedQuad(xa, ra, xb, rb, heapA, heapB, hB, hA, middleTexture, colorVal, heapA, offC, link);
                }
            }
            if (animLooping) {
                faceFlags[link] |= 8;
            }
            if (middleTexture != -1) {
                // A solid middle texture closes the whole opening: the top bound moves down to the
                // floor row and the bottom bound moves up to the ceiling row, so each column's
                // span ends up empty.
                drawSpanEdges(xa, ra, xb, rb, heapB, heapA);
                return;
            }
            // With no middle texture, only the wall pieces are closed. The gap between the lower
            // of the two ceilings and the higher of the two floors stays open for walls drawn
            // later.
            drawSpanEdges(xa, ra, xb, rb, tailA, tailB);
        }
        return;
    }

    private static void readMeshData(DataInputStream stream) throws IOException {
        int count;
        // count is read as an unsigned 16-bit value. levelHeights and indexTable hold two entries
        // per face. The read order here must match the stream.
        faceFlags = new byte[(count = stream.readUnsignedShort())];
        faceKind = new byte[count];
        levelHeights = new short[count << 1];
        heights = new byte[count];
        indexTable = new short[count << 1];
        stream.readFully(faceFlags);
        int i;
        for (i = 0; i < levelHeights.length; i++) {
            // The value is stored minus one, so 0 in the stream becomes -1, meaning no side.
            levelHeights[i] = (short) (readInt32(stream) - 1);
        }
        for (i = 0; i < count; i++) {
            faceKind[i] = stream.readByte();
            if (faceKind[i] != 0) {
                // heights is read only for non-zero kinds and stays 0 otherwise.
                heights[i] = stream.readByte();
            }
        }
        for (i = 0; i < indexTable.length; i++) {
            indexTable[i] = (short) readInt32(stream);
        }
    }

    private static int getLinkedFace(int line, int side) {
        short sideIndex;
        // Returns -1 when the line has no such side.
        if ((sideIndex = levelHeights[(line << 1) + side]) == -1) {
            return -1;
        }
        return bankData[sideIndex];
    }

    private static int resolveFaceSide(int line) {
        // -1 in heights means the sector is taken from side 1 of the line.
        if (heights[line] == -1) {
            return getLinkedFace(line, 1);
        }
        return heights[line];
    }

    private static boolean isBlendable(int line) {
        int kind;
        // kind is bits 3 to 6 of faceKind, giving 0..15; for example, 0x10 gives 2.
        if ((kind = (faceKind[line] & 0x78) >> 3) == 0) {
            return true;
        }
        if (kind == 2) {
            int face = resolveFaceSide(line);
            byte tag;
            if ((tag = drawActors[face]) != -1) {
                // Returns true only when the tag's dataT entry is 0 or 1.
                if (dataT[tag] != 0 && dataT[tag] != 1) {
                    return false;
                }
                return true;
            }
            return false;
        } else if (kind == 3) {
            int face = resolveFaceSide(line);
            // Returns true when the sector's two heights differ.
            if (allocHeap[face] != bulletShapes[face]) {
                return true;
            }
            return false;
        } else if (kind == 8 || kind == 6 || kind == 5 || kind == 7) {
            int face = resolveFaceSide(line);
            if (drawActors[face] != -1) {
                return true;
            }
            return false;
        }
        return false;
    }
}
