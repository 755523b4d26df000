import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    public static int[] fontInfo = new int[8];
    public static final int[] weights = new int[] { 10, 2, 3, 1 };
    public static final int[] colDeltas = new int[] { 1, 2, 1, 13 };

    private static int activeSlot;

    // when 0 the soft key labels are drawn
    public static int currentLevel;

    public static final int[] maxOfThree = new int[8];

    private static final int[] slotFrames = new int[] {
        0, 0, 1, 1, 2, 2, 1, 1
    };

    private static String titleText;
    private static String[] itemLabels;
    private static int[] itemIds2;

    /**
     * Item the selector scrolls toward. It is not bounded here, and readers pass it through
     * clampIndex.
     */
    private static int cursorIndex;
    private static int listOffset;

    /**
     * Selector position in 16.16 fixed point; score >> 16 is the item under the selector.
     */
    public static int score;
    private static String[][] slotLabels = new String[8][2];
    private static int[][] slotParams = new int[8][2];
    private static int[] slotCosts = new int[8];

    private static String statusText;
    /**
     * Ticks since the panel opened. Below 12 it fades in and ignores keys.
     */
    private static int slotDelay;

    private static String[] helpLines;
    private static String[] creditLines;
    private static int menuIndex;
    private static int menuScroll;
    private static int menuScrollTarget;
    private static boolean menuScrollable;
    private static int fadeStep;

    private static int dialogTimer;
    private static int dialogOffset;

    private static int shakeAmount;
    private static int flashTime;
    private static int statsTimer;
    
    private static int delayTicks;
    private static int pendingAction;
    private static int lastKey;
    private static int keyRepeat;

    // font used for the laid out text
    public static int cursor;
    // width of the laid out text
    public static int cursorY;
    // height of the laid out text
    public static int textHeight;

    // lines of the laid out text
    public static String[] labels;
    // scroll offset of the laid out text, 16.16 fixed point
    public static int menuIndex3;

    private static final String[] cheatCodes = new String[] {
        "JUDGEDREDD", 
        "TELEPORTER", 
        "KEYMASTER", 
        "GERONIMO",   
        "WARPNOW"     };

    private static final boolean[] flagStates = new boolean[2];
    private static final int[] cheatProgress = new int[5];
    private static int lastCheatIndex = -1;
    private static int lastScoreValue;

    private static int gameStarted;

    private static String currentScreenName;

    private static int[] eventQueue = new int[32];
    private static int eventHead;
    private static int eventTail;
    private static int eventsDone;
    private static int eventTotal;

    public static final int[] counters = new int[6];
    public static int[] indices;
    public static final int[] leftValues = new int[12];
    public static final int[] rightValues = new int[12];
    public static short[][] shortRows;
    public static short[][] shortColumns;
    public static int[][] intRows;
    public static byte[] byteFlags;
    public static int gridWidth;
    public static int gridHeight;
    public static int gridCount;
    public static GameObject primaryObject;
    public static int actionCount;
    public static int frameCount;
    public static int stageIndex;
    public static int stageCount;
    public static int enemyCount;
    public static int pointCount;
    public static int cameraY;
    public static int roomIndex;
    public static int[] tileIds;
    public static int[] tileXs;
    public static int[] tileYs;
    public static int[] tileFlags;
    public static final int[] activeValues = new int[3];
    public static GameObject secondaryObject;
    public static int advanceEdges;
    public static int frame;
    public static int[][] frameTables = new int[38][];
    public static int[] frameData;
    public static byte[] spriteBytes;
    public static short[] spriteShorts;
    public static byte[] animBytes;
    public static short[] animShorts;
    public static int animCount;
    public static short[] objectShorts;
    public static byte[] objectTypes;
    public static byte[] objectFlags;
    public static byte[] objectStates;
    public static byte[] objectLayers;
    public static byte[] objectGroups;
    public static byte[] objectLinks;
    public static int objectCount;
    public static final int[] palette = {-16777216, -65536, -256, -891614, -16711936};
    public static short[] pointXs;
    public static short[] pointYs;
    public static byte[] pointKinds;
    public static short[] pathXs;
    public static short[] pathYs;
    public static byte[] triggerTypes;
    public static byte[] triggerArgs;
    public static byte[] triggerStates;
    public static int effectCount;
    public static short[] triggerIds;
    public static int triggerCount;

    private static void removeItem(int id, int key) {
        // Searches from the end, so the last entry equal to key is the one selected.
        for (int i = itemIds2.length; --i >= 0;) {
            if (itemIds2[i] == key) {
                selectOptionValue(i);
                return;
            }
        }
    }

    private static final void drawSlot(Graphics graphics, int key, int command) {

        // A distance of 0..65536 between this slot and the selector position maps onto an arc
        // between the two angle limits. Each slot is placed on a circle of radius 118 around (88,
        // 270), and sin and cos return fixed-point values, hence the >> 16.
        int angle = lerp(-1966080, 1966080, (command - score + 65536) / 2);
        int pointerX = 88 + ((118 * sin(angle)) >> 16);
        int pointerY = 270 - ((118 * cos(angle)) >> 16);
        int i = ensureSpriteSlot(9);
        drawSpriteFrame(i, graphics, getMenuItemKind(itemIds2[clampIndex(key, 0, itemIds2.length)]), pointerX - getSpriteWidth(i) / 2, pointerY - getSpriteHeight(i) / 2);
    }

    private static void drawSelection(int x, Graphics g) {
        if (titleText != null) {
            drawTitleBar(g, titleText, 73);
        }

        // print selector's top-middle sprite
        int optionIterator = clampIndex(score >> 16, 0, itemIds2.length);

        int spr = ensureSpriteSlot(8);
        drawSpriteFrame(spr, g, slotFrames[listOffset % 8], 88 - getSpriteWidth(spr) / 2, 152 - getSpriteHeight(spr) / 2);

        drawSlot(g, optionIterator - 1, highWord(score - 65536));
        drawSlot(g, optionIterator, highWord(score));
        drawSlot(g, optionIterator + 1, highWord(score + 65536));
        drawSlot(g, optionIterator + 2, highWord(score + 131072));

        int font = ensureFont(58);
        //select color of text. 
        g.setColor(scrollDirection() == 0 ? isMenuItemLocked(itemIds2[optionIterator]) ? 16711680 : 16777215 : 11184793);
        drawText(font, g, itemLabels[optionIterator], 88, 110, 17);

        if (currentLevel == 0) {
            drawButton(g, 12, "Выбрать", 4);
        }

    }

    private static void handleKey(int key, int keyMask) {
        int btn;

        // Fire selects only once scrolling has settled. Left and right move the target and
        // scrollStep animates toward it.
        if ((btn = GameCanvas.getKeyMask(keyMask)) == 16) {
		if (scrollDirection() == 0) {
                	selectCurrent(key, 0);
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

    private static boolean selectCurrent(int x, int y) {
        if (y == 0) {
            int optionIndex;

            if (!isMenuItemLocked(optionIndex = itemIds2[clampIndex(cursorIndex, 0, itemIds2.length)])) {
                // Sound 74 plays on an accepted selection, 70 on a locked item.
                playSound(74);

                dispatchSlotEvent(x, optionIndex);
                return true;
            }
            playSound(70);
        }
        return false;

    }

    private static int scrollDirection() {
        int p = score - (cursorIndex << 16);

        if (p < 0) {
            return 1;
        }
        if (p > 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Eases score, the 16.16 selector position, toward cursorIndex << 16 by 10878 per tick, about
     * six ticks per item. Once the step lands within one step of the target it snaps exactly, so
     * scrollDirection reaches 0 and selection is allowed again.
     */
    private static void scrollStep() {
        listOffset++;
        if (scrollDirection() == 0) {
            return;
        }

        boolean inRange = false;
        if (scrollDirection() == 1) {
            score += 10878;

            inRange = isBetween(score, cursorIndex << 16, (cursorIndex << 16) + 10878);
        } else {
            if (scrollDirection() == -1) {

                score -= 10878;

                inRange = isBetween(score, (cursorIndex << 16) - 10878, cursorIndex << 16);
            }
        }

        if (inRange) {
            score = cursorIndex << 16;
        }
    }

    private static int allocSlot(int w) {
        int s = allocateSlot(3);
        slotLabels[s][0] = slotLabels[s][1] = null;
        slotParams[s][0] = slotParams[s][1] = -1;
        slotCosts[s] = -1;
        statusText = null;
        // 12 means the fade is already complete. clearPending sets it to 0 to replay the fade over
        // 12 ticks.
        slotDelay = 12;
        maxOfThree[s] = w;
        return s;
    }

    private static void clearPending() {
        slotDelay = 0;
    }

    private static void setMessage(String value) {
        statusText = value;
    }

    private static void releaseSlot(int x) {
        if (slotCosts[x] != -1) {
            freeSlot(slotCosts[x]);
            slotCosts[x] = -1;
        }
    }

    private static void drawPanel(int x, Graphics g) {

        drawImage(ensureImageLoaded(2), g, 0, 0, 20);

        drawHeaderText(g);

        if (statusText != null) {
            drawTitleBar(g, statusText, 6);
        }

        // A slotCosts entry of -1 means no sub-screen is attached to that slot.
        if (slotCosts[x] != -1) {
            drawSlotScreen(slotCosts[x], g);
        }

        if (slotDelay < 12) {
            drawFadeOverlay(g, 0, 12 - slotDelay, 12);
            return;
        }

        if (currentLevel == 0){
            if (slotLabels[x][0] != null) {
                drawButton(g, slotParams[x][0], slotLabels[x][0], 4);
            }

            if (slotLabels[x][1] != null) {
                drawButton(g, slotParams[x][1], slotLabels[x][1], 8);
            }
        }
    }

    private static void tryActivate(int x, int y) {
        if (slotDelay >= 12) {
            if (slotCosts[x] != -1) {
                updateSlot(slotCosts[x], y);
            }
        }
    }

    private static void advanceSlot(int x) {
        if (slotCosts[x] != -1) {
            tickSlot(slotCosts[x]);
        }

        slotDelay++;
    }

    private static boolean handleSlotKey2(int x, int x2) {
        // During the fade every key is consumed. After it the sub-screen gets the key first, then
        // the soft key bound to index x2 is dispatched.
        if (slotDelay < 12) {
            return true;
        }

        if (slotCosts[x] != -1) {
            if (handleSlotKey(slotCosts[x], x2)) {
                return true;
            }
        }

        if (slotParams[x][x2] != -1) {
            dispatchSlotEvent(x, slotParams[x][x2]);
        }
        return true;
    }
    
    private static void setSlotText(int i, int x, String v, int y) {
        slotLabels[i][x] = v;
        slotParams[i][x] = y;
    }

    /**
     * Any previous sub-screen is freed before the new one is attached.
     */
    private static void assignSlot(int x, int c) {
        if (slotCosts[x] != -1) {

            freeSlot(slotCosts[x]);
                
            slotCosts[x] = -1;
        }
        slotCosts[x] = c;
    }

    private static int openMenu(String[] data, String[] data2) {
        int menu = allocateSlot(4);

        helpLines = data;
        creditLines = data2;

        fadeStep = 0;

        selectMenuItem(0);

        return menu;
    }

    private static void selectMenuItem(int x) {
        menuIndex = x;
        menuScrollTarget = 0;
        menuScroll = 0;
        int m = getFontHeight(cursor);
        setupText(creditLines[x], 156, 154 - m);

        menuScrollable = (visibleLines() < lineCount());

        // leave room for the scroll bar
        if (menuScrollable) {
            // Lays the text out again 6 pixels narrower, because the scroll bar is drawn to its
            // right.
            setupText(creditLines[x], 156 - 6, 154 - m);
        }
    }

    private static void drawMenu(Graphics g) {

        // This centres the frame in the band from y 35, 162 high. The 8 is 4 pixels of padding on
        // each side, and one font line is reserved for the page header when there is more than one
        // page.
        int menuOffsetTop = (35 + (162 - (creditLines.length > 1 ? getFontHeight(cursor) : 0) - textHeight - 8) / 2);
        int m = creditLines.length > 1 ? getFontHeight(cursor) : 0;
        drawFrame(g, 6, menuOffsetTop, cursorY + 8 + (menuScrollable ? 6 : 0), textHeight + 8 + m);
        menuOffsetTop += 4;

        if (creditLines.length > 1) {
            // Over 12 ticks the colour blends from 3359778 to the final colour, a fade-in after
            // each page change.
            g.setColor(blendColor(3359778, 16777215, clampValue(fadeStep * 65536 / 12, 0, 65536)));
            drawText(cursor, g, new StringBuffer().append("< ").append(helpLines[menuIndex]).append(" >").toString(), 10, menuOffsetTop, 20);
            menuOffsetTop += m;
        }

        g.setColor(blendColor(3359778, 11184793, clampValue(fadeStep * 65536 / 12, 0, 65536)));
        setScrollOffset(menuScrollTarget);
        drawTextBlock(g, 10, menuOffsetTop);

        if (menuScrollable) {
            // The thumb spans a share of the track equal to the visible share of the text. With 10
            // lines, 5 visible, textHeight 50 and menuScroll 2 << 16 it runs from 10 to 35.
            int i1 = menuScroll * textHeight / lineCountFixed();
            int j1 = (menuScroll + visibleLinesFixed()) * textHeight / lineCountFixed();

            g.setColor(11184793);
            g.fillRoundRect(10 + cursorY + 2, menuOffsetTop, 4, textHeight, 4, 4);

            g.setColor(16777215);
            g.fillRoundRect(10 + cursorY + 2, menuOffsetTop + i1, 4, j1 - i1, 4, 4);
        }
    }

    private static void stepMenu() {
        fadeStep++;
        if (menuScrollTarget < menuScroll) {
            // menuScrollTarget is the shown offset and follows menuScroll a quarter line (16384)
            // per tick, so a key press scrolls smoothly.
            menuScrollTarget = minValue(menuScrollTarget + 16384, menuScroll);
        } else {
            if (menuScrollTarget > menuScroll) {
                menuScrollTarget = maxValue(menuScrollTarget - 16384, menuScroll);
            }
        }

    }

    private static void handleMenuKey(int x, int y) {
        int btn = GameCanvas.getKeyMask(y);
        
        if (menuScrollable) {
            // The largest offset is the line count minus the visible lines, both 16.16, so the
            // last page stays full.
            int j1 = lineCountFixed() - visibleLinesFixed();

            if (btn == 1) {
                menuScroll -= 65536;
                menuScroll = clampValue(menuScroll, 0, j1);
            }
            else if (btn == 2) {
                menuScroll += 65536;
                menuScroll = clampValue(menuScroll, 0, j1);
            }
        }
        
        if (helpLines != null) {
            if (helpLines.length > 1) {
                if (btn == 4) {
                    selectMenuItem(clampIndex(menuIndex - 1, 0, creditLines.length));
                }
                else if (btn == 8) {
                    selectMenuItem(clampIndex(menuIndex + 1, 0, creditLines.length));
                }
            }
        }
    }

    //Open dialog window
    private static int openDialog(int w, String str) {

        int dial = allocateSlot(6);

        int nw = 156;
        int nh = 107;

        setupText(str, nw, nh);

        // Starting one visible page of lines below the text area makes the text scroll in from the
        // bottom.
        dialogOffset = -((visibleLines()) << 16);

        dialogTimer = 0;

        maxOfThree[dial] = w;

        return dial;
    }

    private static void drawDialog(Graphics g) {

        fillRectColor(g, 0, 0, 176, 220, 0);

        drawHeaderText(g);

        setScrollOffset(dialogOffset);
        drawTextScrolled(g, 10, 90);

        if (dialogTimer < 12) {
            drawFadeOverlay(g, 0, 12 - dialogTimer, 12);
            return;
        }

        if (currentLevel == 0) {
            drawButton(g, 11, "Далее", 4);
        }
    }

    private static void handleDialogKey(int x, int btnMask) {
        if ((GameCanvas.getKeyMask(btnMask) & 16) != 0) {
            closeDialog(x);
        }
    }

    private static void tickDialog(int x) {
        dialogTimer++;
        if (dialogTimer >= 12) {
            // After the 12 tick fade the text scrolls 5461 per tick, about 12 ticks per line. The
            // dialog closes once the offset reaches the line count, when the last line has left
            // the top.
            dialogOffset += 5461;
            if (dialogOffset >= lineCount() << 16) {
                closeDialog(x);
            }
        }
    }

    private static boolean closeDialog(int x) {
        dispatchSlotEvent(x, 11);
        return true;
    }

    private static int openTimedPage(int n, boolean reset) {
        int page = allocateSlot(5);
        maxOfThree[page] = n;
        // Passing false starts the counter at 12, so the page skips its fade and is ready at once.
        shakeAmount = reset ? 0 : 12;
        return page;
    }

    private static void drawTimedPage(Graphics g) {

        drawImage(ensureImageLoaded(2), g, 0, 0, 20);

        if (shakeAmount < 12) {
            drawFadeOverlay(g, 0, 12 - shakeAmount, 12);
        }

        drawHeaderText(g);
        ensureFont(58);
        // Once the page is ready the button blinks, shown every other 4 tick period.
        if (isTimedPageReady() && (shakeAmount / 4 % 2 != 0)) {
            drawButton(g, 11, "Далее", 4);
        }
    }

    private static void handleTimedKey(int x, int y) {
        if ((isTimedPageReady()) && ((GameCanvas.getKeyMask(y) & 16) != 0)) {
            dispatchSlotEvent(x, 11);
        }
    }

    private static void tickTimedPage() {
        shakeAmount++;
    }

    private static boolean dismissTimedPage(int x) {
        dispatchSlotEvent(x, 11);
        return true;
    }

    private static boolean isTimedPageReady() {
        return shakeAmount >= 12;
    }
    
    private static int openStats(int w) {
        int n = allocateSlot(7);
        maxOfThree[n] = w;
        flashTime = 0;
        statsTimer = 0;
        keyRepeat = 0;
        lastKey = 0;
        pendingAction = 0;
        delayTicks = 0;
        return n;
    }

    private static void drawStats(Graphics g) {
        fillRectColor(g, 0, 0, 176, 220, 0);
        drawTitleBar(g, "\u0410\u043d\u0430\u043b\u0438\u0437...", 6);

        int j1 = ensureFont(58);
        // Bars are 146 pixels wide and percentages are out of 100, both scaled by the counted
        // value over its total. A zero total gives 0 instead of dividing by zero.
        int k1 = (frame > 0 ? delayTicks * 146 / frame : 0);
        int l1 = (frame > 0 ? delayTicks * 100 / frame : 0);
        int i2 = (advanceEdges > 0 ? pendingAction * 146 / advanceEdges : 0);
        int j2 = (advanceEdges > 0 ? pendingAction * 100 / advanceEdges : 0);
        int k2 = (effectCount > 0 ? lastKey * 146 / effectCount : 0);
        int l2 = (effectCount > 0 ? lastKey * 100 / effectCount : 0);
        int k3 = 40;
        int l = getFontHeight(j1);
        drawFrame(g, 6, 35, 164, 162);
        // Rows appear one by one as flashTime passes each state, each 19 pixels below the last.
        if (flashTime >= 1) {
            drawBevelBox(g, 15, k3 + 0, 146, l, k1, 5657671, 11054486, 16711680, 0);
            k3 += 0;
            g.setColor(14078658);
            drawText(j1, g, "\u0423\u0431\u0438\u0442\u043e", 15, k3, 20);
        }
        if (flashTime >= 2) {
            g.setColor(14078658);
            drawText(j1, g, new StringBuffer().append(Integer.toString(l1)).append("%").toString(), 161, k3, 24);
            k3 += 19;
        }
        if (flashTime >= 3) {
            drawBevelBox(g, 15, k3 + 0, 146, l, i2, 5657671, 11054486, 16711680, 0);
            k3 += 0;
            g.setColor(14078658);
            drawText(j1, g, "\u041f\u0443\u043d\u043a\u0442\u044b", 15, k3, 20);
        }
        if (flashTime >= 4) {
            g.setColor(14078658);
            drawText(j1, g, new StringBuffer().append(Integer.toString(j2)).append("%").toString(), 161, k3, 24);
            k3 += 19;
        }
        if (flashTime >= 5) {
            drawBevelBox(g, 15, k3 + 0, 146, l, k2, 5657671, 11054486, 16711680, 0);
            k3 += 0;
            g.setColor(14078658);
            drawText(j1, g, "\u0421\u0435\u043A\u0440\u0435\u0442\u044b", 15, k3, 20);
        }
        if (flashTime >= 6) {
            g.setColor(14078658);
            drawText(j1, g, new StringBuffer().append(Integer.toString(l2)).append("%").toString(), 161, k3, 24);
            k3 += 19;
        }
        if (flashTime >= 7) {
            g.setColor(14078658);
            drawText(j1, g, "\u0412\u0440\u0435\u043C\u044F", 15, k3, 20);
            drawText(j1, g, formatTime(keyRepeat), 161, k3, 24);
        }
        // While flashTime is 0 the screen fades in and the soft key stays hidden.
        if (flashTime == 0) {
            drawFadeOverlay(g, 0, 12 - statsTimer, 12);
            return;
        }
        if (currentLevel == 0) {
            drawButton(g, 11, "\u0414\u0430\u043B\u0435\u0435", 4);
        }
    }

    private static void advanceStats(int x3) {
        // first press shows the final values, the second one leaves the screen
        if (flashTime != 11) {
            delayTicks = enemyCount;
            pendingAction = pointCount;
            lastKey = cameraY;
            keyRepeat = actionCount;
            flashTime = 11;
        } else {
            finishStats(x3);
        }
    }

    /**
     * Odd states count a value up and even states pause 12 ticks before the next row. Each step is
     * 5% of that row's total with a minimum of 1, so with frame 200 delayTicks rises by 10 per
     * tick. After state 9 nothing changes.
     */
    private static void updateStats() {
        switch (flashTime) {
            case 0:
                statsTimer++;
                if (statsTimer >= 12) {
                    flashTime = 1;
                }
                break;
            case 1:
                delayTicks = minValue(delayTicks + maxValue(5 * frame / 100, 1), enemyCount);
                if (delayTicks >= enemyCount) {
                    playSound(74);
                    statsTimer = 0;
                    flashTime = 2;
                }
                break;
            case 2:
                statsTimer++;
                if (statsTimer >= 12) {
                    flashTime++;
                }
                break;
            case 3:
                pendingAction = minValue(pendingAction + maxValue(5 * advanceEdges / 100, 1), pointCount);
                if (pendingAction >= pointCount) {
                    playSound(74);
                    statsTimer = 0;
                    flashTime = 4;
                }
                break;
            case 4:
                statsTimer++;
                if (statsTimer >= 12) {
                    flashTime++;
                }
                break;
            case 5:
                lastKey = minValue(lastKey + maxValue(5 * effectCount / 100, 1), cameraY);
                if (lastKey >= cameraY) {
                    playSound(74);
                    statsTimer = 0;
                    flashTime = 6;
                }
                break;
            case 6:
                statsTimer++;
                if (statsTimer >= 12) {
                    flashTime++;
                }
                break;
            case 7:
                keyRepeat = minValue(keyRepeat + maxValue(5 * actionCount / 100, 1), actionCount);
                if (keyRepeat >= actionCount) {
                    playSound(74);
                    statsTimer = 0;
                    flashTime = 8;
                }
                break;
            case 8:
                statsTimer++;
                if (statsTimer >= 12) {
                    flashTime++;
                }
                break;
            default:
                break;
        }
    }

    private static boolean finishStats(int x3) {
        delayTicks = enemyCount;
        pendingAction = pointCount;
        lastKey = cameraY;
        keyRepeat = actionCount;

        dispatchSlotEvent(x3, 11);
        return true;
    }

    private static void setupText(String str, int w, int h) {
        cursorY = w;

        cursor = ensureFont(58);
        
        labels = splitString(wrapLines(str, cursor, w), '\n');
        
        textHeight = minValue(h, labels.length * getFontHeight(cursor));
    }

    private static void drawTextBlock(Graphics g, int x, int y) {
        
        g.setClip(x, y, cursorY, textHeight);
		
        // The integer part of the 16.16 offset is the first line and the fraction shifts it up by
        // part of a line. An offset of 0x18000 with a 12 pixel font starts at line 1, drawn 6
        // pixels above y.
        int ycord = y - (menuIndex3 & 0xffff) * getFontHeight(cursor) / 65536;
        
        int l1 = menuIndex3 >> 16;
		
        while (l1 < labels.length && ycord < y + textHeight) {
            // Negative line indices occur while a dialog starts scrolled below the area, and they
            // only advance the position.
            if(l1>=0){
                if (labels[l1] != null) {
                    drawText(cursor, g, labels[l1], x, ycord, 20);
                }
            }
            ycord += getFontHeight(cursor);
            l1++;
        }
        // The clip goes back to the full 176 x 220 screen, not to whatever clip the caller had.
        g.setClip(0, 0, 176, 220);
    }

    // lines fade out towards the top and bottom edges of the text area
    private static void drawTextScrolled(Graphics g, int x2, int y2) {
	g.setClip(x2, y2, cursorY, textHeight);
	
        // The blend factor is 0 at the middle of the area and grows to 65536 at the top and bottom
        // edges.
        int yOfs = y2 - (menuIndex3 & 0xffff) * getFontHeight(cursor) / 65536;
        int l1 = menuIndex3 >> 16;
        while (l1 < labels.length && yOfs < y2 + textHeight) {
            if (l1 >= 0 && labels[l1] != null) {
                g.setColor(
                        blendColor(16777215, 0,
                        minValue(
                            absValue(yOfs - y2 - (textHeight / 2))
                                * 65536 / (textHeight / 2), 65536)));
                
                drawText(cursor, g, labels[l1], x2, yOfs, 20);
                
            }
            yOfs += getFontHeight(cursor);
            l1++;
        }
	g.setClip(0, 0, 176, 220);
    }

    private static int lineCount() {
        return labels.length;
    }

    private static int lineCountFixed() {
        return labels.length << 16;
    }

    private static int visibleLines() {
        return textHeight / getFontHeight(cursor);
    }
    
    private static int visibleLinesFixed() {
        return (textHeight << 16) / getFontHeight(cursor);
    }
    
    private static void setScrollOffset(int offset) {
	menuIndex3 = offset;
    }
    
    // key code of the keypad digit that carries the given letter
    private static final int charIndex(char ch) {
	// Letters map to the standard phone keypad: A-C give '2', P-S give '7', T-V give '8' and W-Z
	// give '9'. For example 'J' gives 50 + 9 / 3 = 53, the '5' key. Only upper case A-Z is
	// expected.
	if (ch >= 87) {
            return 57;
	}
	if (ch >= 80) {
            return 55 + (ch - 80) / 4;
	}
	return 50 + (ch - 65) / 3;
    }
    
    private static void matchCheat(int x) {
	for (int i = 5; --i >= 0;) {
            // Each code tracks its own progress. A wrong key resets that code to 0 without
            // checking the key against the first letter again, so a key that breaks a code never
            // starts it.
            if (charIndex(cheatCodes[i].charAt(cheatProgress[i])) == x) {
                if (++cheatProgress[i] == cheatCodes[i].length()) {
                    cheatProgress[i] = 0;
                    // Codes 0 and 1 toggle a flag and the rest trigger an action. The notice is
                    // shown only when the option accepts the code.
                    if ((i < 2) ? toggleOption(i) : activateOption2(i)
                    ) {

                        lastCheatIndex = i;
                        lastScoreValue = 12;
                    }
                }
            } else {
                cheatProgress[i] = 0;
            }
        }
    }

    private static void drawCheatNotice(Graphics g) {
        if (lastScoreValue > 0) {
            // The counter drops once per draw, so the notice stays for 12 drawn frames after a
            // code is accepted.
            lastScoreValue--;
            updateCheatNotice();
            fillRectColor(g, 0, 0, 176, 220, 0);

            StringBuffer s = new StringBuffer(achievementNames[lastCheatIndex]);

            if (lastCheatIndex < 2) {
                s.append(' ').append(flagStates[lastCheatIndex] ? "\u0432\u043a\u043b." : "\u0432\u044b\u043a\u043b.");
            }

            g.setColor(16777215);
            drawText(ensureFont(58), g, s.toString(), 88, 110, 65);
        }
    }

    public static final boolean isOptionOn(int i) {
        return flagStates[i];
    }

    private static final boolean activateOption2(int i) {
        // Index 2 applies option 3 and index 3 clears options. Any other index unlocks the next
        // level, and all of these work only in phase 2.
        if (getPhase() == 2) {
            if (i == 2) {
                applyOption(3);
                return true;
            }
            if (i == 3) {
                clearOptions();
                return true;
            }
            unlockNextLevel();
            return true;
        }
        return false;
    }

    private static final boolean toggleOption(int i) {
        // Flag 1 toggles at any time, flag 0 only while getPhase() is 2.
        if (i == 1) {
            flagStates[i] = !flagStates[i];
            return true;
        }
        if (getPhase() == 2) {
            flagStates[i] = !flagStates[i];
            return true;
        }
        return false;
    }

    private static void queueBlanks(int n2) {
        while (--n2 >= 0) {
            enqueueEvent(0);
        }
    }

    /**
     * The event queue is a ring of 32 entries. Each enqueue restarts the done count and recomputes
     * the total from the head and tail distance.
     */
    private static void enqueueEvent(int x) {
        eventQueue[eventTail] = x;
        eventTail = (eventTail + 1) % 32;
        eventsDone = 0;
        eventTotal = clampIndex(eventTail - eventHead, 0, 32);
        setScreenState(1);
    }

    private static void pumpEvents() {
        dequeueEvent();
    }

    /**
     * Only one event is handled per call. When the queue is empty the screen state switches to 2.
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

    private static void drawQueueBar(Graphics g) {
        // Progress counts the current event as done. For 15 events with 5 done it is 6 * 146 / 15
        // = 58 pixels.
        int n = (eventTotal > 0) ? (eventsDone + 1) * 146 / eventTotal : 0;
        if (gameStarted == 0) {
            fillRectColor(g, 0, 0, 176, 220, 0);
            drawBevelBox(g, 15, 199, 146, 6, n, 5657671, 11054486, 7697252, 0);
        } else {
            fillRectColor(g, 0, 0, 176, 220, 16777215);
            drawImage(ensureImageLoaded(0), g, 88, 110, 3);
            drawBevelBox(g, 15, 199, 146, 6, n, 491968, 7785976, 173033, 16777215);
        }

        if (currentScreenName != null) {
            drawTitleBar(g, currentScreenName, 110);
        }
    }

    // the high 16 bits select the kind of event, the low 16 bits carry its argument
    private static final void dispatchEvent(int x2) {
        if (x2 == 0) {
            return;
        }
        if ((x2 & 0xffff0000) == 65536) {
            ensureImageLoaded(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 131072) {
            releaseTexture(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 196608) {
            ensureTile(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 262144) {
            ensureFont(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 393216) {
            setBackgroundLayer(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 458752) {
            onMenuAction(x2 & 0xffff);
			return;
        }
        if ((x2 & 0xffff0000) == 327680) {
            ensureSpriteSlot(x2 & 0xffff);
			return;
        }
        if (x2 == 1) {
            resetStage();
            loadProgress();
			return;
        }
        if (x2 == 2) {
            releaseImage(0);
            openScreen(14, 204);
			return;
        } 
		{
			showMainMenu2();
		}
    }

    private static final void resetAll() {
        resetSlots(-1);
        releaseImage(1);
        releaseImage(2);
        releaseSpriteSlot(7);
        releaseSpriteSlot(8);
        releaseSpriteSlot(9);
    }

    private static void startGame() {
        gameStarted = 1;
        currentScreenName = null;
        // Twelve blank events let the loading bar run for twelve pumps before the reset and load
        // events run.
        queueBlanks(12);
        enqueueEvent(1);
        enqueueEvent(2);
    }
}
