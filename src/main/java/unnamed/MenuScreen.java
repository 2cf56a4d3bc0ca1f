/*
 * Runs the game's menu lists (main, pause and options), its pop-up message boxes with wrapped text
 * and a button row, and the on-screen keyboard used to type a name for the score table. All state
 * sits in public static fields shared with GameCanvas and GameUtil. setItems, openSelection and
 * openMainMenu build a list, updateMenu reads GameCanvas.keyMask each frame to move and animate
 * the selection, and drawScreen paints it. showMessage measures and wraps text, then setBox stores
 * the geometry and ORs the box's bits into GameCanvas.state; updateInput and drawBox serve the box
 * until those bits are cleared. Layout assumes a 240 by 320 pixel screen.
 */
package unnamed;

import game.ZMIDlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu lists, message boxes and the name entry of the game.
 */
public final class MenuScreen
{
    /**
     * Set to true by drawBox when it switches the display to the name form; nothing in this class
     * sets it back.
     */
    public static boolean nameFormOpen = false;

    /**
     * loadMenu copies this or soundOffLabel into soundLabel, depending on soundEnabled and whether
     * music is available.
     */
    public static String soundOnLabel;

    public static String soundOffLabel;

    public static String resetLabel;

    /**
     * List for the options screen (state low byte 141), rebuilt by loadMenu as sound, reset and
     * return.
     */
    public static String[] optionItems;

    /**
     * setItems centres the list block on this y: listBaseY is viewHeight minus half the block
     * height.
     */
    public static short viewHeight;

    /**
     * Height of one framed list row, used for its frame, its text centring and the visible-row
     * count.
     */
    public static int itemHeight;

    /**
     * Padding on each side of a label inside its row frame; also the gap between the frame and
     * each cursor sprite.
     */
    public static int textPadding;

    /**
     * Vertical distance from one list row to the next.
     */
    public static int itemStep;

    /**
     * Extra width subtracted when placing the left cursor sprite beside the selected row.
     */
    public static int tagWidth;

    /**
     * Index of the first visible list item; updateMenu moves it by one row whenever the selection
     * leaves the visible window.
     */
    public static int scrollTop;

    /**
     * scrollTop before the latest move; while it differs from scrollTop, drawScreen draws both
     * windows and listCurrentY slides.
     */
    public static int prevScrollTop;

    /**
     * Resting y of the first visible row, set by setItems.
     */
    public static short listBaseY;

    /**
     * y of the last visible row; with itemHeight it bounds the pause-screen clip.
     */
    public static short listLastY;

    /**
     * Animated y of the first visible row; equals listBaseY whenever no scroll is running.
     */
    public static short listCurrentY;

    /**
     * Rows that fit between listBaseY and the screen bottom, capped at itemCount.
     */
    public static int visibleCount;

    /**
     * Target selection; updateMenu changes it at once on a key press.
     */
    public static int selectedIndex;

    /**
     * Selection at the start of the running move animation; equal to selectedIndex at rest, and
     * only then does updateMenu accept new keys.
     */
    public static int lastSelectedIndex;

    /**
     * Horizontal offset of the left cursor sprite during a move; scrollOffsetY is its vertical
     * offset.
     */
    public static int scrollOffsetX;

    public static int scrollOffsetY;

    /**
     * Offsets of the right cursor sprite; during a move its x offset mirrors the left one.
     */
    public static int cursorOffsetX;

    public static int cursorOffsetY;

    /**
     * Milliseconds into the current selection move; updateMenu commits the move once it reaches
     * 500.
     */
    public static short transitionTime;

    /**
     * List currently shown and navigated; updateMenu picks actions by comparing these labels with
     * the label fields.
     */
    public static String[] items;

    public static int itemCount;

    public static int menuOffsetX;

    public static int menuOffsetY;

    /**
     * Horizontal centre of the list: 120, the screen centre, at rest, and centerLimit when fully
     * slid out.
     */
    public static int centerX;

    /**
     * Off-screen x for centerX, the negative width of the widest framed label.
     */
    public static int centerLimit;

    /**
     * Milliseconds into the list's slide in or out; the slide ends at 700.
     */
    public static short animTimer;

    /**
     * rowStep, cellHeight and cellPad only size the horizontal clip of the main menu strip in
     * drawScreen.
     */
    public static int rowStep;

    public static int cellHeight;

    public static int cellPad;

    public static int cellWidth;

    /**
     * Milliseconds accumulated while the box with bits -2146828288 is open; updateInput closes
     * that box after 7000.
     */
    public static long idleTime;

    /**
     * Sprite number for each of the ten sparkles, picked at random from sparkleFrames by setBox.
     */
    public static final int[] sparkleColors = new int[10];

    /**
     * Sparkle coordinates in pairs: entry 2i is the x and entry 2i+1 the y of sparkle i.
     */
    public static final short[] sparklePositions = new short[20];

    /**
     * Height cap for message boxes, and the space showMessage divides into text lines.
     */
    public static short maxBoxHeight;

    /**
     * Lower bound on a message box's width, whatever the text.
     */
    public static short minMessageWidth;

    /**
     * Horizontal margin added to the text width; twice this is added to the summed button widths.
     */
    public static int marginX;

    /**
     * Number of wrapped lines a box can show; showMessage recomputes it only when options are
     * given.
     */
    public static int maxLines;

    /**
     * Padding above the first and below the last text line in a box.
     */
    public static int lineGap;

    /**
     * y of every message box that has text.
     */
    public static int boxTop;

    /**
     * Milliseconds the box with bits -2146959360 has stayed open; it closes itself at 2000.
     */
    public static long holdTimer;

    public static int boxX;

    public static int boxY;

    public static int boxWidth;

    public static int boxHeight;

    /**
     * Height of the text part of the box; drawBox starts the button row at boxY plus this.
     */
    public static int titleOffset;

    /**
     * Buttons are centred at boxX + columnWidth*(i+1), so n buttons split the box into n+1 equal
     * spans.
     */
    public static int columnWidth;

    /**
     * Index of the highlighted button in buttons, not of a text line.
     */
    public static int selectedLine;

    public static String[] buttons;

    /**
     * Message text split by GameUtil.wrapText to fit the box; firstLine is the first line shown.
     */
    public static String[] wrappedLines;

    public static int wrappedCount;

    public static int firstLine;

    public static int visibleLines;

    public static String captionText;

    public static String footerText;

    /**
     * Drawn at the bottom-left of the screen when a box has exactly one button.
     */
    public static String confirmLabel;

    /**
     * Button set of yes/no style questions; confirmItems serves the help and about boxes.
     */
    public static String[] questionItems;

    public static String[] confirmItems;

    public static boolean soundEnabled;

    public static String currentTheme = null;

    /**
     * Sprites by number; this class reads the sizes of entries 6, 32, 223, 229 and 230.
     */
    public static SpriteFrame[] spriteTable;

    public static Hashtable resourceTable;

    public static Hashtable stringTable;

    /**
     * Size of one frame border tile, taken from sprite 32 by initBoxSprites.
     */
    public static int iconWidth;

    public static int iconHeight;

    /**
     * drawFrame draws nothing narrower or lower than these, one tile plus 6 pixels each way.
     */
    public static int minBoxWidth;

    public static int minBoxHeight;

    /**
     * Sprite numbers 39 to 51 that sparkles choose from, filled by initBoxSprites.
     */
    public static final int[] sparkleFrames = new int[13];

    /**
     * Main menu entries; loadMenu puts continueLabel first only when a save can be continued.
     */
    public static String[] menuItems;

    public static String continueLabel;

    public static String newGameLabel;

    public static String rankLabel;

    public static String settingsLabel;

    public static String helpOption;

    public static String aboutOption;

    public static String exitOption;

    public static String soundLabel;

    public static String resetOption;

    /**
     * Name being typed; it starts as defaultName and the first key on the keyboard replaces it.
     */
    public static String inputText;

    /**
     * False until the first letter or delete key, which then clears the default name instead of
     * editing it.
     */
    public static boolean inputStarted;

    /**
     * Column of the keyboard cursor within row inputRow.
     */
    public static int inputCursorIndex;

    public static int inputRow;

    /**
     * Letters offered on the on-screen keyboard, six per row.
     */
    public static String keyboardLetters;

    /**
     * Glyph numbers of each keyboard row; the last row holds the two control keys.
     */
    public static int[][] keyboardRows;

    public static String defaultName;

    public static String[] pauseItems;

    public static String returnLabel;

    public static String resumeLabel;

    public static String leftHint;

    public static String rightHint;

    public static String infoText;

    public static String aboutText;

    public static String helpText;

    public static byte[] resourceBytes;

    public static byte[] levelBytes;

    public static byte[] recordBytes;

    public static String statusText;

    /**
     * On the box with bits -2146435072, the last button is shifted right by twice this character's
     * width.
     */
    public static char currencyChar;

    /**
     * Blink timers; updateTimers adds the frame time to each and restarts them after random
     * pauses.
     */
    public static short timerA;

    public static long nextTimeA;

    public static long delayA;

    public static short timerB;

    public static long nextTimeB;

    public static long delayB;

    public static short timerC;

    public static long nextTimeC;

    public static long delayC;

    public static short timerD;

    public static long nextTimeD;

    public static long delayD;

    public static short timerE;

    /**
     * Seven frames in one strip from /res/mm.png, one per main menu entry.
     */
    public static ImageStrip menuFrame;

    /**
     * Eight frames from /res/gm.png for the pause screen rows, frames 4 to 7 being the selected
     * forms of 0 to 3.
     */
    public static ImageStrip iconFrame;

    /**
     * Two frames from /res/b2.png, the left and right edges of the pause panel; null means the
     * pause images are not yet loaded.
     */
    public static ImageStrip cellFrame;

    /**
     * Fill colour of every frame interior drawn by drawFrame.
     */
    public static int highlightColor = 16766349;

    public static char marker;

    public static String glyphChars;

    public static byte[] glyphWidthsA;

    public static byte[] glyphWidthsB;

    public static byte[] glyphWidthsC;

    public static String okLabel;

    public static String cancelLabel;

    public static String loadingText;

    public static int savedMenuIndex;

    public static int savedMenuState;

    public static boolean isPortrait;

    // Integrity keys: a method only runs while its key matches the one in BuildCheck.
    public static int gateKey14 = 12090;

    /**
     * Checked by loadMenu, computeWidth, showMessage, updateTimers, updateInput, initKeyboard,
     * drawBackground and saveScore.
     */
    public static int gateKey15 = 58490;

    /**
     * Checked only by setItems.
     */
    public static int gateKey16 = 56619;

    /**
     * Checked by openSelection, openMainMenu and drawScreen; gateKey14 guards the box, frame and
     * keyboard methods and updateMenu.
     */
    public static int gateKey17 = 47454;

    /**
     * Initialize menu page state after resources are loaded.
     */
    public static void loadMenu()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        // The Continue entry is offered only with a loaded save below level 5. This makes the list
        // seven entries long instead of six, which drawScreen uses to map selectedIndex onto
        // menuFrame frames.
        if (GameUtil.saveLoaded && GameCanvas.savedLevel < 5)
        {
            menuItems = (new String[] {continueLabel, newGameLabel, rankLabel, settingsLabel, helpOption, aboutOption, exitOption});
        }
        else
        {
            menuItems = (new String[] {newGameLabel, rankLabel, settingsLabel, helpOption, aboutOption, exitOption});
        }
        if (soundEnabled && GameUtil.musicAvailable)
        {
            soundLabel = soundOnLabel;
        }
        else
        {
            // Music is stopped here whenever the off label is chosen, so the label and playback
            // agree.
            GameUtil.stopMusic();
            soundLabel = soundOffLabel;
        }
        // A failed image load is caught and printed, so the lists below are still built.
        Image menuImage = null;
        try
        {
            menuImage = Image.createImage("/res/mm.png");
        }
        catch (IOException menuError)
        {
            menuError.printStackTrace();
        }
        menuFrame = new ImageStrip(menuImage, 1, 7);
        // Both lists are rebuilt on every call so they carry the current soundLabel; this is why a
        // sound toggle goes through openSelection.
        pauseItems = (new String[] {resumeLabel, soundLabel, returnLabel});
        optionItems = (new String[] {soundLabel, resetLabel, returnLabel});
        // Keeps the selection valid when the list shrinks: index 6 on a seven-entry list becomes 5
        // once Continue is dropped.
        selectedIndex = GameUtil.clampValue(selectedIndex, 0, menuItems.length - 1);
    }

    /**
     * Rebuilds the list for the current screen (pause 140 or options 141) and installs it; any
     * other screen gets an empty list.
     */
    public static void openSelection()
    {
        if (gateKey17 != BuildCheck.gateKeys[17])
        {
            return;
        }
        // An empty default, so a screen other than pause or options installs a zero-length list.
        String[] selection = new String[0];
        loadMenu();
        if ((GameCanvas.state & 255) == 140)
        {
            selection = pauseItems;
            // The pause images load once; a failure leaves cellFrame null and the load is tried
            // again on the next call.
            if (cellFrame == null)
            {
                try
                {
                    iconFrame = new ImageStrip(Image.createImage("/res/gm.png"), 1, 8);
                    cellFrame = new ImageStrip(Image.createImage("/res/b2.png"), 2, 1);
                }
                catch (Exception iconError)
                {
                    iconError.printStackTrace();
                }
            }
        }
        else if ((GameCanvas.state & 255) == 141)
        {
            selection = optionItems;
        }
        setItems(selection, 0);
        // When the phase byte is exactly 256, the list is sliding in, so both cursors start 550
        // pixels above and drop in with it.
        if ((GameCanvas.state & 65280) == 256)
        {
            cursorOffsetY = -550;
            scrollOffsetY = -550;
        }
    }

    /**
     * revealPercent sets the highest y the list may start at, as a percentage of the 320 pixel
     * height: 42 gives 134.
     */
    private static void setItems(String[] newItems, int revealPercent)
    {
        if (gateKey16 != BuildCheck.gateKeys[16])
        {
            return;
        }
        items = newItems;
        itemCount = items.length;
        short topLimit = (short) (320 * revealPercent / 100);
        // Equal indices mark the list as at rest, so the new list shows no move animation.
        lastSelectedIndex = selectedIndex;
        transitionTime = 0;
        // The block spans (itemCount-1)*itemStep+itemHeight and is centred on viewHeight. With 6
        // items, step 30 and height 24 the block is 174 high; viewHeight 160 gives 73, which a
        // revealPercent of 42 raises to 134.
        listBaseY = (short) (viewHeight - ((itemCount - 1) * itemStep + itemHeight >> 1));
        if (listBaseY < topLimit)
        {
            listBaseY = topLimit;
        }
        listCurrentY = listBaseY;
        prevScrollTop = scrollTop;
        // Rows whose whole height fits above y 320: base 134, height 24 and step 30 give
        // (320-134-24)/30+1 = 6.
        visibleCount = (320 - listBaseY - itemHeight) / itemStep + 1;
        if (visibleCount > itemCount)
        {
            visibleCount = itemCount;
        }
        // Used with itemHeight to clip the pause list vertically.
        listLastY = (short) (listBaseY + (visibleCount - 1) * itemStep);
        // Clears cursor offsets left over from an earlier animation.
        scrollOffsetY = 0;
        scrollOffsetX = 0;
    }

    /**
     * Compute the maximum item label width and the off-screen sliding position.
     */
    public static void computeWidth()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        // Restarting animTimer starts updateMenu's 700 ms slide from the beginning.
        animTimer = 0;
        int maxWidth = 0;
        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++)
        {
            // Measures each label in font 1 to find the widest.
            if (maxWidth < GameUtil.stringWidth(items[itemIndex], (byte) 1))
            {
                maxWidth = GameUtil.stringWidth(items[itemIndex], (byte) 1);
            }
        }
        // The off-screen centre is the negative width of the widest framed label: widest 80 and
        // padding 8 give -96.
        centerLimit = -(maxWidth + textPadding * 2);
        // When sliding in (bit 256) the list starts off-screen; otherwise it starts at rest at the
        // screen centre.
        if ((GameCanvas.state & 256) == 256)
        {
            centerX = centerLimit;
        }
        else
        {
            centerX = 120;
        }
    }

    /**
     * Sets up the main menu: level, cover image, spawns, theme and music, then installs menuItems
     * no higher than y 134.
     */
    public static void openMainMenu()
    {
        if (gateKey17 != BuildCheck.gateKeys[17])
        {
            return;
        }
        GameCanvas.levelIndex = GameCanvas.savedLevel;
        GameCanvas.loadImage("/cover.png");
        GameCanvas.updateTimers();
        // Initial spawns are created only when none exist, so returning to the menu keeps the
        // current ones.
        if (GameCanvas.spawnLen == 0)
        {
            GameCanvas.spawnInitial();
        }
        if (currentTheme == null || !currentTheme.equals("/gameTheme"))
        {
            currentTheme = "/gameTheme";
        }
        GameUtil.playMusic(-1);
        loadMenu();
        setItems(menuItems, 42);
    }

    /**
     * Sizes and opens a box. With a message, the width is the longest wrapped line plus marginX,
     * at least minMessageWidth and at least the summed button labels plus two margins, capped at
     * 240 and centred. The height fits at most maxLines lines. nextState is ORed into
     * GameCanvas.state by setBox.
     */
    public static void showMessage(String message, String[] options, int nextState, boolean direct)
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        int x = 0;
        int y = 0;
        short w = 0;
        short h = 0;
        GameCanvas.clearingFlag = direct;
        GameCanvas.clearingFlag = false;
        if (message != null)
        {
            y = boxTop;
            selectedLine = 0;
            firstLine = 0;
            // Wrap width stays inside a 234 pixel span minus the margin; with clearingFlag set,
            // sprite 6's width is reserved on the left for a picture.
            int availableWidth = 234 - marginX - 1;
            if (GameCanvas.clearingFlag)
            {
                availableWidth -= spriteTable[6].width;
            }
            wrappedLines = GameUtil.wrapText(message, availableWidth);
            wrappedCount = wrappedLines.length;
            short textWidth = 0;
            // The box fits the longest wrapped line, not the unwrapped message.
            for (int lineIndex = 0; lineIndex < wrappedCount; lineIndex++)
            {
                short lineWidth;
                if ((lineWidth = (short) GameUtil.stringWidth(wrappedLines[lineIndex], (byte) 1)) > textWidth)
                {
                    textWidth = lineWidth;
                }
            }
            short contentWidth = (short) (textWidth + marginX);
            if (GameCanvas.clearingFlag)
            {
                contentWidth += spriteTable[6].width;
            }
            short minWidth = (short) Math.max(contentWidth, minMessageWidth);
            int optionsWidth = 0;
            if (options != null)
            {
                for (int optionIndex = 0; optionIndex < options.length; optionIndex++)
                {
                    optionsWidth += GameUtil.stringWidth(options[optionIndex], (byte) 1);
                }
                // Adds one margin on each side of the button row.
                optionsWidth += marginX << 1;
            }
            w = (short) Math.max(minWidth, optionsWidth);
            if (w > 240)
            {
                w = 240;
            }
            // Centres the box: a width of 200 gives x = (240-200)>>1 = 20.
            x = 240 - w >> 1;
            if (options != null)
            {
                // One button leaves the whole height for text; more buttons reserve four line
                // heights for the row that setBox adds. With maxBoxHeight 200, lineGap 8 and
                // lineHeight 16 that is (200-16)/18 = 10 lines, or (200-16-64)/18 = 6.
                if (options.length == 1)
                {
                    maxLines = (maxBoxHeight - lineGap * 2) / (GameCanvas.lineHeight + 2);
                }
                else
                {
                    maxLines = (maxBoxHeight - lineGap * 2 - GameCanvas.lineHeight * 4) / (GameCanvas.lineHeight + 2);
                }
            }
            visibleLines = Math.min(maxLines, wrappedCount);
            // Six lines with lineGap 8 and lineHeight 16 give 16 + 18*6 + 2 = 126 pixels.
            h = (short) (lineGap * 2 + (GameCanvas.lineHeight + 2) * visibleLines + 2);
        }
        else if (nextState == -2147221504)
        {
            inputStarted = false;
            y = 3;
            x = 3;
            h = 314;
            w = 234;
            inputText = defaultName;
        }
        setBox(x, y, w, h, options, nextState);
    }

    /**
     * Stores the box geometry and buttons, scatters the sparkles and ORs nextState into
     * GameCanvas.state. msgHeight becomes titleOffset, where drawBox starts the button row.
     */
    public static void setBox(int x, int y, int w, int msgHeight, String[] content, int nextState)
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        // updateInput ignores confirm keys until 800 ms after this time.
        GameCanvas.boxOpenTime = GameCanvas.elapsedGame;
        boxX = x;
        boxY = y;
        boxWidth = w;
        titleOffset = msgHeight;
        boxHeight = msgHeight;
        buttons = content;
        if (content != null)
        {
            // A single button adds no height, since drawBox draws its label at the screen bottom.
            // Two buttons in a 200 pixel box give columnWidth 66, so the labels are centred at 66
            // and 132.
            if (content.length != 1)
            {
                boxHeight += (short) (GameCanvas.lineHeight * 4);
                columnWidth = (short) (boxWidth / (buttons.length + 1));
            }
        }
        else
        {
            // No buttons also restarts the 2000 ms hold timer.
            columnWidth = 0;
            holdTimer = 0L;
        }
        // Height is capped at maxBoxHeight except for the box with bits -2146631680.
        if (boxHeight > maxBoxHeight && (nextState & 2031616 | -2147483648) != -2146631680)
        {
            boxHeight = maxBoxHeight;
        }
        // Ten sparkles get a random sprite from sparkleFrames and a random point inside the box.
        for (int sparkleIndex = 0; sparkleIndex < 10; sparkleIndex++)
        {
            sparkleColors[sparkleIndex] = sparkleFrames[GameUtil.randomRange(0, 13)];
            sparklePositions[sparkleIndex << 1] = (short) GameUtil.randomRange(boxX, boxX + boxWidth);
            sparklePositions[(sparkleIndex << 1) + 1] = (short) GameUtil.randomRange(boxY, boxY + boxHeight);
        }
        // When a box is already open, the mask 2145386751 keeps only bits 0 to 7 and 21 to 30,
        // dropping the old box bits, the phase byte and the sign bit before the new bits are ORed
        // in.
        if ((GameCanvas.state & -2147483648) == -2147483648)
        {
            GameCanvas.state &= 2145386751;
        }
        GameCanvas.changeState(GameCanvas.state | nextState);
    }

    /**
     * Advances five blink timers by the frame time. timerA wraps each second. B, C and D restart
     * once past 800 ms and once totalTime has gone a random 1000 to 5000 ms past their next time;
     * E does the same with 300 ms and 2000 to 4000 ms.
     */
    public static void updateTimers()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        timerB += (short) GameCanvas.frameDelta;
        timerC += (short) GameCanvas.frameDelta;
        timerD += (short) GameCanvas.frameDelta;
        timerE += (short) GameCanvas.frameDelta;
        timerA += (short) GameCanvas.frameDelta;
        if (timerA >= 1000)
        {
            timerA = 0;
        }
        if (timerB > 800 && GameCanvas.totalTime - nextTimeA > delayA)
        {
            timerB = 0;
            // The next pause is counted from 800 ms ahead, so the random delay starts after the
            // blink ends.
            nextTimeA = GameCanvas.totalTime + 800L;
            delayA = GameUtil.randomRange(1000, 5000);
        }
        if (timerC > 800 && GameCanvas.totalTime - nextTimeB > delayB)
        {
            timerC = 0;
            nextTimeB = GameCanvas.totalTime + 800L;
            delayB = GameUtil.randomRange(1000, 5000);
        }
        if (timerD > 800 && GameCanvas.totalTime - nextTimeC > delayC)
        {
            timerD = 0;
            nextTimeC = GameCanvas.totalTime + 800L;
            delayC = GameUtil.randomRange(1000, 5000);
        }
        if (timerE > 300 && GameCanvas.totalTime - nextTimeD > delayD)
        {
            timerE = 0;
            nextTimeD = GameCanvas.totalTime + 300L;
            delayD = GameUtil.randomRange(2000, 4000);
        }
    }

    /**
     * Draw the menu page: selected item and slide animation.
     */
    public static void drawScreen(Graphics paint)
    {
        if (gateKey17 != BuildCheck.gateKeys[17])
        {
            return;
        }
        // On the main menu only the selected strip frame is drawn, and nothing while a box is open
        // (sign bit set).
        if ((GameCanvas.state & 255) == 130)
        {
            if ((GameCanvas.state & -2147483648) != -2147483648)
            {
                // One more frame than fits in the strip width, so the clip also covers a partly
                // visible frame.
                int frameCount = menuFrame.width / rowStep;
                frameCount++;
                // Although named a height, this is the clip's horizontal span: twice (cellPad + 3
                // + cellHeight) plus frameCount rows, centred on centerX.
                int totalHeight = (cellPad + 3 + cellHeight << 1) + frameCount * rowStep;
                short startX = (short) (centerX - (totalHeight >> 1));
                int oldClipX = GameCanvas.clipX;
                int oldClipW = GameCanvas.clipWidth;
                short leftX;
                GameCanvas.clipX = leftX = (short) (startX + (cellPad + 3));
                short rightX = (short) (leftX + cellHeight);
                // Equals leftX + cellHeight + frameCount*rowStep.
                for (int columnIndex = 0; columnIndex < frameCount; columnIndex++)
                {
                    rightX += rowStep;
                }
                // clipWidth holds a right-edge x, as in drawBox and drawFrame, not a width.
                GameCanvas.clipWidth = (short) ((short) (rightX + (cellHeight + 3)) - 3);
                int prevIndex;
                // With seven entries the index maps straight onto frames 0 to 6; with six,
                // Continue is missing and the index is shifted by one so each label keeps its
                // frame.
                if (items.length == 7)
                {
                    prevIndex = selectedIndex;
                }
                else
                {
                    prevIndex = selectedIndex + 1;
                }
                // The frame sits 3 pixels above the screen bottom at menuX, which updateMenu
                // animates.
                menuFrame.draw(paint, prevIndex, GameCanvas.menuX, 320 - menuFrame.height - 3);
                GameCanvas.clipX = oldClipX;
                GameCanvas.clipWidth = oldClipW;
            }
            return;
        }
        int oldClipY = GameCanvas.clipY;
        int oldClipH = GameCanvas.clipHeight;
        // The pause list is clipped to the band of its visible rows.
        if ((GameCanvas.state & 255) == 140)
        {
            GameCanvas.clipY = listBaseY;
            GameCanvas.clipHeight = listLastY + itemHeight;
        }
        if ((GameCanvas.state & 255) == 141)
        {
            try
            {
                // Draws the union of the old and new windows so a row scrolling in or out stays
                // drawn while listCurrentY slides: prevScrollTop 0, scrollTop 1 and 5 visible draw
                // items 0 to 5.
                for (int visibleIndex = Math.min(scrollTop, prevScrollTop); visibleIndex < Math.max(scrollTop, prevScrollTop) + visibleCount; visibleIndex++)
                {
                    int rowX;
                    // While sliding, odd rows use the mirrored centre 240 - centerX, so alternate
                    // rows come in from opposite sides.
                    if (visibleIndex % 2 != 0 && (GameCanvas.state & 65280) != 0 && (GameCanvas.state & -2147483648) != -2147483648)
                    {
                        rowX = 240 - centerX;
                    }
                    else
                    {
                        rowX = centerX;
                    }
                    int labelWidth = GameUtil.stringWidth(items[visibleIndex], (byte) 1);
                    // Each row is framed around its own label, label width plus twice textPadding,
                    // centred on rowX.
                    drawFrame(paint, (-labelWidth - textPadding * 2 >> 1) + rowX, listCurrentY + itemStep * (visibleIndex - scrollTop), labelWidth + textPadding * 2, itemHeight);
                    // Text is centred vertically within the row height.
                    GameUtil.drawText(paint, items[visibleIndex], 1, (-labelWidth >> 1) + rowX, listCurrentY + itemStep * (visibleIndex - scrollTop) + (itemHeight - GameCanvas.lineHeight >> 1));
                }
                // The clip is restored before the cursors so they are not cut to the list band.
                GameCanvas.clipY = oldClipY;
                GameCanvas.clipHeight = oldClipH;
                // Cursors follow lastSelectedIndex plus the animated offsets, so they glide from
                // the old row to the new one.
                short selectedY = (short) (listCurrentY + itemStep * (lastSelectedIndex - scrollTop));
                int selectedWidth = GameUtil.stringWidth(items[lastSelectedIndex], (byte) 1) + textPadding * 2;
                GameUtil.drawSprite(paint, 106, -2 + ((240 - selectedWidth >> 1) - tagWidth - textPadding) + scrollOffsetX, selectedY + scrollOffsetY + 5);
                GameUtil.drawSprite(paint, 106, -2 + (240 + selectedWidth >> 1) + textPadding + cursorOffsetX, selectedY + cursorOffsetY + 5);
                // Scroll arrows appear only at rest: no scroll running, and no slide unless a box
                // is open.
                if (prevScrollTop == scrollTop && ((GameCanvas.state & 65280) == 0 || (GameCanvas.state & -2147483648) == -2147483648))
                {
                    // Up arrow above the list when items are hidden above; the next test draws a
                    // down arrow when items are hidden below.
                    if (scrollTop > 0)
                    {
                        GameUtil.drawSprite(paint, 230, -spriteTable[230].width / 2 + centerX, listCurrentY - spriteTable[230].height - 2);
                    }
                    if (scrollTop < itemCount - visibleCount)
                    {
                        GameUtil.drawSprite(paint, 229, -spriteTable[229].width / 2 + centerX, listCurrentY + itemStep * (visibleCount - 1) + itemHeight + 2);
                    }
                }
            }
            catch (Exception drawError)
            {
            }
        }
        else if ((GameCanvas.state & 255) == 140)
        {
            // Pause panel: a 110 by 120 area at (65,100) tiled with footerImage, edge tiles along
            // the top and bottom and header sprites at the corners.
            GameCanvas.drawBorder(paint);
            paint.setClip(65, 100, 110, 120);
            for (int scanY = 100; scanY < 220; scanY += GameCanvas.footerImage.getHeight())
            {
                paint.drawImage(GameCanvas.footerImage, 32, scanY, 0);
            }
            for (int scanX = 69; scanX < 175; scanX += GameCanvas.tileSprite.width)
            {
                GameCanvas.tileSprite.draw(paint, 0, scanX, 100);
                GameCanvas.tileSprite.draw(paint, 1, scanX, 220 - GameCanvas.tileSprite.height);
            }
            GameCanvas.headerSprite.draw(paint, 0, 65, 100);
            GameCanvas.headerSprite.draw(paint, 0, 65, 220 - GameCanvas.headerSprite.height);
            GameCanvas.headerSprite.draw(paint, 1, 175 - GameCanvas.headerSprite.width, 100);
            GameCanvas.headerSprite.draw(paint, 1, 175 - GameCanvas.headerSprite.width, 220 - GameCanvas.headerSprite.height);
            // The narrower clip keeps the side cells from covering the top and bottom edge tiles.
            paint.setClip(65, 104, 110, 112);
            for (int scanY = 100; scanY < 220; scanY += cellFrame.height)
            {
                cellFrame.draw(paint, 0, 65, scanY);
                cellFrame.draw(paint, 1, 175 - cellFrame.width, scanY);
            }
            // Three icon rows at y 122, 152 and 182 for resume, sound and return. The sound row
            // uses frame 1 when sound is on and 2 when off; a selected row uses its frame plus 4.
            int iconLeft = 240 - iconFrame.width >> 1;
            int rowOffset;
            if (soundEnabled)
            {
                rowOffset = 1;
            }
            else
            {
                rowOffset = 2;
            }
            if (selectedIndex == 0)
            {
                iconFrame.draw(paint, 4, iconLeft, 122);
                iconFrame.draw(paint, rowOffset, iconLeft, 152);
                iconFrame.draw(paint, 3, iconLeft, 182);
            }
            else if (selectedIndex == 1)
            {
                iconFrame.draw(paint, 0, iconLeft, 122);
                iconFrame.draw(paint, rowOffset + 4, iconLeft, 152);
                iconFrame.draw(paint, 3, iconLeft, 182);
            }
            else if (selectedIndex == 2)
            {
                iconFrame.draw(paint, 0, iconLeft, 122);
                iconFrame.draw(paint, rowOffset, iconLeft, 152);
                iconFrame.draw(paint, 7, iconLeft, 182);
            }
        }
        // Softkey hints show only at rest with no box open. rightHint lands 3 pixels from the left
        // edge and leftHint ends 3 pixels from the right edge, both one pixel above a bottom line
        // of text.
        if ((GameCanvas.state & -2147483648) != -2147483648)
        {
            if ((GameCanvas.state & 65280) == 0)
            {
                int hintWidth;
                int hintIconsWidth = (hintWidth = GameUtil.stringWidth(rightHint, (byte) 1)) + iconWidth * 2;
                int hintIconX = hintWidth - hintIconsWidth >> 1;
                int hintIconsHeight = GameCanvas.lineHeight + iconHeight;
                int hintY = 320 - hintIconsHeight + (hintIconsHeight - GameCanvas.lineHeight >> 1);
                GameUtil.drawText(paint, rightHint, 1, hintIconX + (hintIconsWidth - hintWidth >> 1) + 3, hintY + (hintIconsHeight - GameCanvas.lineHeight >> 1) - 1);
                int optionsWidth;
                int optionsIconsWidth = (optionsWidth = GameUtil.stringWidth(leftHint, (byte) 1)) + iconWidth * 2;
                int optionsIconX = 240 - optionsIconsWidth + (optionsIconsWidth - optionsWidth >> 1);
                int optionsIconsHeight = GameCanvas.lineHeight + iconHeight;
                int optionsY = 320 - optionsIconsHeight + (optionsIconsHeight - GameCanvas.lineHeight >> 1);
                GameUtil.drawText(paint, leftHint, 1, optionsIconX + (optionsIconsWidth - optionsWidth >> 1) - 3, optionsY + (optionsIconsHeight - GameCanvas.lineHeight >> 1) - 1);
            }
        }
    }

    /**
     * At rest (phase byte 0) draws the full box with sparkles, text and buttons; otherwise draws
     * only a frame growing or shrinking around the box centre.
     */
    public static void drawBox(Graphics paint)
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        int textOffsetX = 0;
        if ((GameCanvas.state & 65280) == 0)
        {
            int panelY = boxY;
            drawFrame(paint, boxX, panelY, boxWidth, boxHeight);
            int oldClipX = GameCanvas.clipX;
            int oldClipW = GameCanvas.clipWidth;
            int oldClipY = GameCanvas.clipY;
            int oldClipH = GameCanvas.clipHeight;
            // Sparkles are clipped 4 pixels inside the frame; clipWidth and clipHeight hold right
            // and bottom edges.
            GameCanvas.clipX = boxX + 3 + 1;
            GameCanvas.clipWidth = GameCanvas.clipX + boxWidth - 6 - 1;
            GameCanvas.clipY = boxY + 3 + 1;
            GameCanvas.clipHeight = GameCanvas.clipY + boxHeight - 6 - 1;
            for (int sparkleIndex = 0; sparkleIndex < 10; sparkleIndex++)
            {
                GameUtil.drawSprite(paint, sparkleColors[sparkleIndex], sparklePositions[sparkleIndex << 1], sparklePositions[(sparkleIndex << 1) + 1]);
            }
            GameCanvas.clipX = oldClipX;
            GameCanvas.clipWidth = oldClipW;
            GameCanvas.clipY = oldClipY;
            GameCanvas.clipHeight = oldClipH;
            // The name-entry value hands input to a NameForm made current on the MIDlet's display
            // instead of drawing text.
            if ((GameCanvas.state & 2031616 | -2147483648) == -2147221504)
            {
                NameForm form = new NameForm("\u8bf7\u8f93\u5165\u59d3\u540d");
                nameFormOpen = true;
                Display.getDisplay(ZMIDlet.instance).setCurrent(form);
            }
            else if ((GameCanvas.state & 2031616 | -2147483648) == -2146828288)
            {
                // This box value draws GameCanvas.drawPanel instead of wrapped text.
                GameCanvas.drawPanel(paint);
            }
            else if (wrappedLines != null)
            {
                // Text leaves room on the left for sprite 6 when clearingFlag is set.
                if (GameCanvas.clearingFlag)
                {
                    textOffsetX = spriteTable[6].width;
                }
                if (firstLine > 0)
                {
                    // Up arrow when lines are scrolled off the top, centred on the screen plus
                    // half the offset.
                    GameUtil.drawSprite(paint, 230, 240 + textOffsetX - spriteTable[230].width >> 1, panelY + 3 + 2);
                }
                int textY = panelY + lineGap;
                for (int lineIndex = firstLine; lineIndex < visibleLines + firstLine; lineIndex++)
                {
                    // Each line is centred in the box width minus the picture offset.
                    GameUtil.drawText(paint, wrappedLines[lineIndex], 1, boxX + (boxWidth - textOffsetX - GameUtil.stringWidth(wrappedLines[lineIndex], (byte) 1) >> 1) + textOffsetX, textY);
                    textY += GameCanvas.lineHeight + 2;
                }
                int bottomY = textY + lineGap;
                // Down arrow when more lines remain below than fit.
                if (wrappedCount - firstLine > maxLines)
                {
                    GameUtil.drawSprite(paint, 229, 240 + textOffsetX - spriteTable[229].width >> 1, bottomY - 2 - spriteTable[229].height);
                }
            }
            if (buttons != null)
            {
                int actionY = boxY + titleOffset;
                paint.setColor(2181510);
                paint.setClip(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
                int buttonCount;
                if ((buttonCount = buttons.length) != 1)
                {
                    paint.drawLine(boxX, actionY, boxX + boxWidth - 1, actionY);
                    actionY += 3;
                    paint.drawLine(boxX, actionY, boxX + boxWidth - 1, actionY);
                    int centerY = actionY + (GameCanvas.lineHeight * 3 >> 1);
                    paint.setColor(1407933);
                    int signOffset = 0;
                    for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++)
                    {
                        int buttonWidth = GameUtil.stringWidth(buttons[buttonIndex], (byte) 1);
                        // On box -2146435072 the last button and its highlight clip shift right by
                        // twice the width of currencyChar.
                        if ((GameCanvas.state & 2031616 | -2147483648) == -2146435072 && buttonIndex == buttonCount - 1)
                        {
                            signOffset += GameUtil.stringWidth(String.valueOf(currencyChar), (byte) 1) << 1;
                        }
                        if (buttonIndex == selectedLine)
                        {
                            paint.setClip(boxX + 3 + signOffset, boxY + 3, boxWidth - 6, boxHeight - 6);
                            paint.setColor(1407933);
                            paint.fillRect(boxX + columnWidth * (buttonIndex + 1) - (buttonWidth >> 1) - 3 + signOffset, centerY - 6, buttonWidth + 6, GameCanvas.lineHeight + 6);
                        }
                        GameUtil.drawText(paint, buttons[buttonIndex], 1, boxX + columnWidth * (buttonIndex + 1) + signOffset - (buttonWidth >> 1), centerY);
                    }
                }
                // One button: confirmLabel is drawn at the bottom-left and the method returns.
                if (buttonCount == 1)
                {
                    int centerY = 320 - GameCanvas.lineHeight;
                    GameUtil.drawText(paint, confirmLabel, 1, 2, centerY - 1);
                    return;
                }
                // Two buttons also get rightHint at the bottom-left, placed as in drawScreen.
                if (buttonCount == 2)
                {
                    int rightWidth;
                    int rightIconsWidth = (rightWidth = GameUtil.stringWidth(rightHint, (byte) 1)) + iconWidth * 2;
                    int rightIconX = rightWidth - rightIconsWidth >> 1;
                    int rightIconsHeight = GameCanvas.lineHeight + iconHeight;
                    int rightY = 320 - rightIconsHeight + (rightIconsHeight - GameCanvas.lineHeight >> 1);
                    GameUtil.drawText(paint, rightHint, 1, rightIconX + (rightIconsWidth - rightWidth >> 1) + 3, rightY + (rightIconsHeight - GameCanvas.lineHeight >> 1) - 1);
                }
            }
            return;
        }
        short startX;
        short startY;
        short startW;
        short startH;
        // Opening (bit 256) grows from the box centre to full size over 700 ms of boxAnimTime;
        // closing runs the same values in reverse.
        if ((GameCanvas.state & 256) == 256)
        {
            startX = (short) GameUtil.simulateMotion(boxX + (boxWidth >> 1), boxX, 700L, GameCanvas.boxAnimTime, 20L);
            startY = (short) GameUtil.simulateMotion(boxY + (boxHeight >> 1), boxY, 700L, GameCanvas.boxAnimTime, 20L);
            startW = (short) GameUtil.simulateMotion(0L, boxWidth, 700L, GameCanvas.boxAnimTime, 20L);
            startH = (short) GameUtil.simulateMotion(0L, boxHeight, 700L, GameCanvas.boxAnimTime, 20L);
        }
        else
        {
            startX = (short) GameUtil.simulateMotion(boxX, boxX + (boxWidth >> 1), 700L, GameCanvas.boxAnimTime, 20L);
            startY = (short) GameUtil.simulateMotion(boxY, boxY + (boxHeight >> 1), 700L, GameCanvas.boxAnimTime, 20L);
            startW = (short) GameUtil.simulateMotion(boxWidth, 0L, 700L, GameCanvas.boxAnimTime, 20L);
            startH = (short) GameUtil.simulateMotion(boxHeight, 0L, 700L, GameCanvas.boxAnimTime, 20L);
        }
        // drawFrame skips sizes below minBoxWidth or minBoxHeight, so the frame appears only after
        // the first few milliseconds.
        drawFrame(paint, startX, startY, startW, startH);
    }

    /**
     * Draws a tiled frame: corners 31, 33, 38 and 36, side tiles 34 and 35, top and bottom tiles
     * 32 and 37, and an interior filled with highlightColor. Needs initBoxSprites to have set the
     * tile size.
     */
    private static void drawFrame(Graphics paint, int panelX, int panelY, int panelWidth, int panelHeight)
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        if (panelWidth < minBoxWidth || panelHeight < minBoxHeight)
        {
            return;
        }
        // Edge tiles needed to cover the space between the corners, rounded up. Height 100 with 16
        // pixel tiles gives (100-32-1)/16+1 = 5 tiles (80 pixels), which verticalPadding centres
        // at an offset of 10, overlapping the corners.
        int middleRows = (panelHeight - iconHeight * 2 - 1) / iconHeight + 1;
        int middleColumns = (panelWidth - iconWidth * 2 - 1) / iconWidth + 1;
        // Clamped so very small panels draw no edge tiles.
        if (middleRows < 0)
        {
            middleRows = 0;
        }
        if (middleColumns < 0)
        {
            middleColumns = 0;
        }
        int verticalPadding = panelHeight - iconHeight * middleRows >> 1;
        int horizontalPadding = panelWidth - iconWidth * middleColumns >> 1;
        // The fill is clipped to the intersection of the interior and GameCanvas's clip; since
        // clipWidth and clipHeight are edges, width is edge minus x plus 1.
        int innerClipX = Math.max(panelX + iconWidth, GameCanvas.clipX);
        int innerClipY = Math.max(panelY + iconHeight, GameCanvas.clipY);
        paint.setColor(highlightColor);
        paint.setClip(innerClipX, innerClipY, Math.min(panelWidth - (iconWidth << 1), GameCanvas.clipWidth - innerClipX + 1), Math.min(panelHeight - (iconHeight << 1), GameCanvas.clipHeight - innerClipY + 1));
        paint.fillRect(panelX + iconWidth, panelY + iconHeight, panelWidth - (iconWidth << 1), panelHeight - (iconHeight << 1));
        // Corners are drawn after the fill so they cover its edges.
        GameUtil.drawSprite(paint, 31, panelX, panelY);
        GameUtil.drawSprite(paint, 33, panelX + panelWidth - iconWidth, panelY);
        GameUtil.drawSprite(paint, 38, panelX + panelWidth - iconWidth, panelY + panelHeight - iconHeight);
        GameUtil.drawSprite(paint, 36, panelX, panelY + panelHeight - iconHeight);
        for (int row = 0; row < middleRows; row++)
        {
            GameUtil.drawSprite(paint, 34, panelX, panelY + verticalPadding + iconHeight * row);
            GameUtil.drawSprite(paint, 35, panelX + panelWidth - iconWidth, panelY + verticalPadding + iconHeight * row);
        }
        for (int column = 0; column < middleColumns; column++)
        {
            GameUtil.drawSprite(paint, 32, panelX + horizontalPadding + iconWidth * column, panelY);
            GameUtil.drawSprite(paint, 37, panelX + horizontalPadding + iconWidth * column, panelY + panelHeight - iconHeight);
        }
    }

    /**
     * Must run before any frame is drawn: it sets the tile size from sprite 32, the minimum frame
     * size and the 13 sparkle sprite numbers 39 to 51.
     */
    public static void initBoxSprites()
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        iconWidth = spriteTable[32].width;
        iconHeight = spriteTable[32].height;
        minBoxWidth = iconWidth + 6;
        minBoxHeight = iconHeight + 6;
        sparkleFrames[0] = 39;
        sparkleFrames[1] = 40;
        sparkleFrames[2] = 41;
        sparkleFrames[3] = 42;
        sparkleFrames[4] = 43;
        sparkleFrames[5] = 44;
        sparkleFrames[6] = 45;
        sparkleFrames[7] = 46;
        sparkleFrames[8] = 47;
        sparkleFrames[9] = 48;
        sparkleFrames[10] = 49;
        sparkleFrames[11] = 50;
        sparkleFrames[12] = 51;
    }

    /**
     * Handle key input on the menu lists and run their slide animations.
     */
    public static void updateMenu()
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        // New keys count only at rest: no move in progress and no slide phase.
        if (lastSelectedIndex == selectedIndex && (GameCanvas.state & 65280) == 0)
        {
            // The main menu (130) steps with keyMask 4 and 8 and wraps around at both ends; other
            // lists use 1 and 2 and stop at their ends.
            if (GameCanvas.keyMask == 1 && (GameCanvas.state & 255) != 130 || GameCanvas.keyMask == 4 && (GameCanvas.state & 255) == 130)
            {
                selectedIndex--;
            }
            else if (GameCanvas.keyMask == 2 && (GameCanvas.state & 255) != 130 || GameCanvas.keyMask == 8 && (GameCanvas.state & 255) == 130)
            {
                selectedIndex++;
            }
            if ((GameCanvas.state & 255) != 130)
            {
                selectedIndex = GameUtil.clampValue(selectedIndex, 0, itemCount - 1);
            }
            else if (selectedIndex < 0)
            {
                selectedIndex = itemCount - 1;
            }
            else if (selectedIndex >= itemCount)
            {
                selectedIndex = 0;
            }
            // The selection moves one step per press, so scrolling one row is enough to keep it
            // inside the visible window.
            prevScrollTop = scrollTop;
            if (selectedIndex >= scrollTop + visibleCount)
            {
                scrollTop++;
            }
            else if (selectedIndex < scrollTop)
            {
                scrollTop--;
            }
            // keyMask 16 and 32 confirm on every list; 64 resumes on the pause screen and returns
            // from the options screen. Actions go by label, so they work whether or not Continue
            // is listed.
            if (GameCanvas.keyMask == 16 || GameCanvas.keyMask == 32 || GameCanvas.keyMask == 64)
            {
                if ((GameCanvas.state & 255) == 130 && (GameCanvas.keyMask == 16 || GameCanvas.keyMask == 32))
                {
                    if (items[selectedIndex].equals(newGameLabel))
                    {
                        GameUtil.loadProgress();
                        GameCanvas.updateTimers();
                        // Existing progress first asks for confirmation; otherwise run totals are
                        // reset and level 0 starts directly.
                        if (GameCanvas.levelIndex > 0 || GameCanvas.stageIndex > 0)
                        {
                            showMessage(GameUtil.getText(90, false), questionItems, -2146304000, false);
                        }
                        else
                        {
                            GameCanvas.firstBonusHint = true;
                            GameCanvas.totalLevelTime = 0L;
                            GameCanvas.totalCombos = 0;
                            GameCanvas.totalMaxCombo = 0;
                            GameCanvas.totalBestRun = 0;
                            GameCanvas.startLevel(0, 0);
                        }
                    }
                    else if (items[selectedIndex].equals(continueLabel))
                    {
                        GameUtil.loadProgress();
                        GameCanvas.updateTimers();
                        // Negative lives restart the saved level; otherwise the saved game is
                        // resumed through the loading screen.
                        if (GameCanvas.lives < 0)
                        {
                            GameCanvas.startLevel(GameCanvas.levelIndex, 0);
                        }
                        else
                        {
                            GameCanvas.showLoading();
                        }
                    }
                    else if (items[selectedIndex].equals(settingsLabel))
                    {
                        GameCanvas.changeState(141);
                    }
                    else if (items[selectedIndex].equals(rankLabel))
                    {
                        GameCanvas.showScores(false);
                    }
                    else if (items[selectedIndex].equals(helpOption))
                    {
                        showMessage(helpText, confirmItems, -2147483648, false);
                    }
                    else if (items[selectedIndex].equals(aboutOption))
                    {
                        showMessage(aboutText, confirmItems, -2147483648, false);
                    }
                    else if (items[selectedIndex].equals(resetOption))
                    {
                        showMessage(GameUtil.getText(62, false) + " " + GameUtil.getText(63, false), questionItems, -2146500608, false);
                    }
                    else if (items[selectedIndex].equals(exitOption))
                    {
                        showMessage(GameUtil.getText(28, false), questionItems, -2147418112, false);
                    }
                }
                else if ((GameCanvas.state & 255) == 140)
                {
                    if (items[selectedIndex].equals(resumeLabel) || GameCanvas.keyMask == 64)
                    {
                        GameCanvas.changeState(1);
                    }
                    else if (items[selectedIndex].equals(soundLabel))
                    {
                        // Toggling sound rebuilds the list through openSelection so the row shows
                        // the new label; selectedIndex is kept.
                        GameUtil.toggleSound();
                        openSelection();
                    }
                    else if (items[selectedIndex].equals(returnLabel))
                    {
                        showMessage(GameUtil.getText(13, false), questionItems, -2147352576, false);
                    }
                }
                else if ((GameCanvas.state & 255) == 141)
                {
                    if (items[selectedIndex].equals(returnLabel) || GameCanvas.keyMask == 64)
                    {
                        GameCanvas.changeState(130);
                    }
                    else if (items[selectedIndex].equals(resetLabel))
                    {
                        showMessage(GameUtil.getText(62, false), questionItems, -2146369536, false);
                    }
                    else if (items[selectedIndex].equals(soundLabel))
                    {
                        GameUtil.toggleSound();
                        openSelection();
                    }
                }
            }
        }
        // During a slide, animTimer runs to 700 ms. Bit 256 brings the list from centerLimit to
        // the centre and drops the cursors from above; bit 512 does the reverse. Then
        // GameCanvas.nextState is entered.
        if ((GameCanvas.state & 65280) != 0 && (GameCanvas.state & -2147483648) != -2147483648)
        {
            animTimer += (short) GameCanvas.frameDelta;
            if (animTimer < 700)
            {
                short tagSelectedY = (short) (listBaseY + itemStep * (lastSelectedIndex - scrollTop));
                if ((GameCanvas.state & 256) == 256)
                {
                    centerX = GameUtil.simulateMotion(centerLimit, 120L, 700L, animTimer, 20L);
                    // The cursor starts a whole sprite 223 height above the screen, so it is
                    // hidden at the start.
                    scrollOffsetY = GameUtil.simulateMotion(-tagSelectedY - spriteTable[223].height, 0L, 700L, animTimer, 20L);
                }
                else if ((GameCanvas.state & 512) == 512)
                {
                    centerX = GameUtil.simulateMotion(120L, centerLimit, 700L, animTimer, 20L);
                    scrollOffsetY = GameUtil.simulateMotion(0L, -tagSelectedY - spriteTable[223].height, 700L, animTimer, 20L);
                }
                // Both cursors share the vertical offset during the slide.
                cursorOffsetY = scrollOffsetY;
            }
            else
            {
                GameCanvas.changeState(GameCanvas.nextState);
            }
        }
        else if (lastSelectedIndex != selectedIndex)
        {
            transitionTime += (short) GameCanvas.frameDelta;
            // The main menu spends 250 ms sliding the old frame out and 250 ms sliding the new one
            // in. Forward moves, including the wrap from the last entry to 0, exit left and enter
            // from the right; backward moves go the other way.
            if ((GameCanvas.state & 255) == 130)
            {
                if (transitionTime < 250)
                {
                    int labelWidth = GameUtil.stringWidth(items[lastSelectedIndex], (byte) 1);
                    if (selectedIndex == 0 && lastSelectedIndex == itemCount - 1 || selectedIndex >= lastSelectedIndex && (selectedIndex != itemCount - 1 || lastSelectedIndex != 0))
                    {
                        GameCanvas.menuX = (short) GameUtil.simulateMotion(centerX - (labelWidth >> 1), centerX - 2 * labelWidth, 250L, transitionTime, 20L);
                    }
                    else
                    {
                        GameCanvas.menuX = (short) GameUtil.simulateMotion(centerX - (labelWidth >> 1), centerX + 3 * labelWidth / 2, 250L, transitionTime, 20L);
                    }
                }
                else
                {
                    int labelWidth = GameUtil.stringWidth(items[selectedIndex], (byte) 1);
                    if (selectedIndex == 0 && lastSelectedIndex == itemCount - 1 || selectedIndex >= lastSelectedIndex && (selectedIndex != itemCount - 1 || lastSelectedIndex != 0))
                    {
                        GameCanvas.menuX = (short) GameUtil.simulateMotion(centerX + 2 * labelWidth, centerX - (labelWidth >> 1), 250L, transitionTime - 250, 20L);
                    }
                    else
                    {
                        GameCanvas.menuX = (short) GameUtil.simulateMotion(centerX - 2 * labelWidth, centerX - (labelWidth >> 1), 250L, transitionTime - 250, 20L);
                    }
                }
            }
            else
            {
                // Lists move the cursors in thirds. cursorStep runs 0 to 6 over 500 ms; the left
                // cursor uses (step+1)>>1 and the right step>>1, so the left leads. At 300 ms,
                // step 3 puts the left cursor two thirds and the right one third of the way.
                short selectedRight = (short) (GameUtil.stringWidth(items[selectedIndex], (byte) 1) + textPadding * 2);
                short lastRight = (short) (GameUtil.stringWidth(items[lastSelectedIndex], (byte) 1) + textPadding * 2);
                int selTagX = (240 - selectedRight >> 1) - tagWidth - textPadding;
                int lastTagX = (240 - lastRight >> 1) - tagWidth - textPadding;
                int selTagY = listBaseY + itemStep * selectedIndex;
                int lastTagY = listBaseY + itemStep * lastSelectedIndex;
                int cursorStep = transitionTime * 6 / 500;
                scrollOffsetX = (selTagX - lastTagX) * (cursorStep + 1 >> 1) / 3;
                // The right cursor's x offset is mirrored, since it sits on the other side of the
                // centred label.
                cursorOffsetX = (lastTagX - selTagX) * (cursorStep >> 1) / 3;
                scrollOffsetY = (selTagY - lastTagY) * (cursorStep + 1 >> 1) / 3;
                cursorOffsetY = (selTagY - lastTagY) * (cursorStep >> 1) / 3;
                // After a scroll the list block slides one itemStep back to listBaseY over 500 ms.
                if (prevScrollTop != scrollTop)
                {
                    if (prevScrollTop > scrollTop)
                    {
                        listCurrentY = (short) GameUtil.simulateMotion(listBaseY - itemStep, listBaseY, 500L, transitionTime, 20L);
                    }
                    else
                    {
                        listCurrentY = (short) GameUtil.simulateMotion(listBaseY + itemStep, listBaseY, 500L, transitionTime, 20L);
                    }
                }
            }
            // After 500 ms the move is committed and every offset returns to rest.
            if (transitionTime >= 500)
            {
                lastSelectedIndex = selectedIndex;
                scrollOffsetX = 0;
                scrollOffsetY = 0;
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                transitionTime = 0;
                prevScrollTop = scrollTop;
                listCurrentY = listBaseY;
            }
            // On the pause screen a move is committed on the same frame, so its list does not
            // glide.
            if ((GameCanvas.state & 255) == 140 || (GameCanvas.state & 255) == 652)
            {
                lastSelectedIndex = selectedIndex;
                scrollOffsetX = 0;
                scrollOffsetY = 0;
                cursorOffsetX = 0;
                cursorOffsetY = 0;
                transitionTime = 0;
                prevScrollTop = scrollTop;
                listCurrentY = listBaseY;
            }
        }
        // At rest the final menuX centres the strip in a 190 pixel span: (190 - width) >> 1.
        if (lastSelectedIndex == selectedIndex)
        {
            GameCanvas.menuX = (short) (centerX - (GameUtil.stringWidth(items[selectedIndex], (byte) 1) >> 1));
            GameCanvas.menuX = (short) (190 - menuFrame.width >> 1);
        }
        // The key is consumed so each press acts only once.
        GameCanvas.keyMask = 0;
    }

    /**
     * At rest, handles keys and timers for the open box by its bits; during the open or close
     * animation, advances boxAnimTime and enters nextState after 700 ms. Also runs the
     * clearingFlag picture timers.
     */
    public static void updateInput()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        if ((GameCanvas.state & 65280) == 0)
        {
            // This box closes on the first update after it opens.
            if ((GameCanvas.state & 2031616 | -2147483648) == -2146631680)
            {
                GameCanvas.clearStateBits(-2146631680);
            }
            else if ((GameCanvas.state & 2031616 | -2147483648) == -2146828288)
            {
                // This box closes after 7 seconds or on key 16.
                idleTime += GameCanvas.frameDelta;
                if (idleTime > 7000L || GameCanvas.keyMask == 16)
                {
                    GameCanvas.clearStateBits(GameCanvas.state & 2031616 | -2147483648);
                }
            }
            else if ((GameCanvas.state & 2031616 | -2147483648) == -2146435072 && GameCanvas.elapsedGame - GameCanvas.lastTick > 3700L)
            {
                if (buttons[1].equals(exitOption))
                {
                    selectedLine = 1;
                }
                else
                {
                    selectedLine = 0;
                }
                GameCanvas.clearStateBits(GameCanvas.state & 2031616 | -2147483648);
            }
            else if ((GameCanvas.state & 2031616 | -2147483648) == -2147221504)
            {
                // Name entry has its own key handling.
                updateTextInput();
            }
            else
            {
                // Keys 4 and 8 move the button highlight and restart the auto-close clock; 1 and 2
                // scroll the text.
                if (GameCanvas.keyMask == 4)
                {
                    GameCanvas.lastTick = GameCanvas.elapsedGame;
                    selectedLine--;
                }
                else if (GameCanvas.keyMask == 8)
                {
                    GameCanvas.lastTick = GameCanvas.elapsedGame;
                    selectedLine++;
                }
                else if (GameCanvas.keyMask == 2)
                {
                    firstLine++;
                }
                else if (GameCanvas.keyMask == 1)
                {
                    firstLine--;
                }
                if (buttons != null)
                {
                    selectedLine = GameUtil.clampValue(selectedLine, 0, buttons.length - 1);
                }
                firstLine = GameUtil.clampValue(firstLine, 0, wrappedCount - maxLines);
                // Confirm keys count only 800 ms after the box opened, so a press carried over
                // from the previous screen cannot close it. Box -2146959360 ignores keys and
                // closes after 2 seconds.
                if (GameCanvas.elapsedGame - GameCanvas.boxOpenTime > 800L && (GameCanvas.keyMask == 16 || GameCanvas.keyMask == 32 || buttons != null && buttons.length == 2 && GameCanvas.keyMask == 32) && (GameCanvas.state & 2031616 | -2147483648) != -2146959360)
                {
                    if ((GameCanvas.state & 2031616 | -2147483648) != -2146828288 || idleTime > 2000L)
                    {
                        GameCanvas.clearStateBits(GameCanvas.state & 2031616 | -2147483648);
                    }
                }
                else if ((GameCanvas.state & 2031616 | -2147483648) == -2146959360)
                {
                    holdTimer += GameCanvas.frameDelta;
                    if (holdTimer >= 2000L)
                    {
                        GameCanvas.clearStateBits(GameCanvas.state & 2031616 | -2147483648);
                    }
                }
            }
            GameCanvas.keyMask = 0;
        }
        else
        {
            // Open or close animation: after 700 ms the state moves to nextState.
            GameCanvas.boxAnimTime += (short) GameCanvas.frameDelta;
            if (GameCanvas.boxAnimTime >= 700)
            {
                GameCanvas.changeState(GameCanvas.nextState);
            }
        }
        if (GameCanvas.clearingFlag)
        {
            GameCanvas.scoreOffset += (short) GameCanvas.frameDelta;
            // The picture's score animation restarts after a random 2 to 4 second pause.
            if (GameCanvas.totalTime - GameCanvas.hudTimer > GameCanvas.hudTimer2)
            {
                GameCanvas.scoreOffset = 0;
                GameCanvas.hudTimer = GameCanvas.totalTime + 500L;
                GameCanvas.hudTimer2 = GameUtil.randomRange(2000, 4000);
            }
            GameCanvas.comboIndex += (short) GameCanvas.frameDelta;
            // Every 1 to 3 seconds after a 1 second wait, two spawns are placed at fixed offsets
            // from the box corner.
            if (GameCanvas.totalTime - GameCanvas.cooldown > GameCanvas.comboTimer)
            {
                GameCanvas.clearSpawns();
                GameCanvas.addSpawn((short) (boxX + 53), (short) (boxY + 34), 1);
                GameCanvas.addSpawn((short) (boxX + 57), (short) (boxY + 36), 1);
                GameCanvas.comboIndex = 0;
                GameCanvas.cooldown = GameCanvas.totalTime + 1000L;
                GameCanvas.comboTimer = GameUtil.randomRange(1000, 3000);
            }
        }
    }

    /**
     * Moves the keyboard cursor and applies a key. The key's flat index is the column plus the
     * lengths of all earlier rows; letters take 0 to length-1, and the control row gives delete at
     * length and done at length+1. With 14 letters (rows 6, 6, 2), row 3 column 1 gives 15, the
     * done key.
     */
    private static void updateTextInput()
    {
        if (gateKey14 != BuildCheck.gateKeys[14])
        {
            return;
        }
        if (GameCanvas.keyMask == 16)
        {
            int tempI = inputCursorIndex;
            for (int rowIndex = 0; rowIndex < inputRow; rowIndex++)
            {
                tempI += keyboardRows[rowIndex].length;
            }
            // Delete needs a non-empty name; the first key press clears the default name instead
            // of trimming it.
            if (tempI == keyboardLetters.length() && inputText.length() > 0)
            {
                if (!inputStarted)
                {
                    inputStarted = true;
                    inputText = "";
                }
                if (inputText.length() > 0)
                {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
            }
            else if (tempI == keyboardLetters.length() + 1 && inputText.length() > 0)
            {
                saveScore();
                GameCanvas.updateTimers();
                GameCanvas.clearStateBits(-2147221504);
            }
            else if (tempI < keyboardLetters.length() && (!inputStarted || GameUtil.stringWidth(inputText + keyboardLetters.charAt(tempI) + "888888888", (byte) 1) + marginX < boxWidth))
            {
                if (!inputStarted)
                {
                    inputStarted = true;
                    inputText = "";
                }
                inputText += keyboardLetters.charAt(tempI);
            }
        }
        else if (GameCanvas.keyMask == 1 || GameCanvas.keyMask == 2)
        {
            int oldInputRow = inputRow;
            if (GameCanvas.keyMask == 1)
            {
                if (inputRow > 0)
                {
                    inputRow--;
                }
            }
            else if (inputRow < keyboardRows.length - 1)
            {
                inputRow++;
            }
            int lenDelta;
            // Changing rows shifts the column by half the length difference to keep the cursor
            // near the same x, then clamps it. From a 6-key row to a 2-key row, column 5 becomes 3
            // and is clamped to 1.
            if ((lenDelta = keyboardRows[oldInputRow].length - keyboardRows[inputRow].length) != 0)
            {
                inputCursorIndex -= lenDelta >> 1;
                if (inputCursorIndex < 0)
                {
                    inputCursorIndex = 0;
                }
                else if (inputCursorIndex >= keyboardRows[inputRow].length)
                {
                    inputCursorIndex = keyboardRows[inputRow].length - 1;
                }
            }
        }
        else if (GameCanvas.keyMask == 8)
        {
            // Right and left stop at the row ends without wrapping.
            if (inputCursorIndex < keyboardRows[inputRow].length - 1)
            {
                inputCursorIndex++;
            }
        }
        else if (GameCanvas.keyMask == 4 && inputCursorIndex > 0)
        {
            inputCursorIndex--;
        }
    }

    public static void initKeyboard()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        // Letter rows are (length-1)/6+1, plus one control row: 14 letters give four rows (6, 6, 2
        // and control), 12 letters give three (6, 6 and control).
        keyboardRows = new int[(keyboardLetters.length() - 1) / 6 + 2][];
        int keyboardRowCount = keyboardRows.length;
        for (int rowIndex = 0; rowIndex < keyboardRowCount - 1; rowIndex++)
        {
            if (rowIndex < keyboardRows.length - 2)
            {
                keyboardRows[rowIndex] = new int[6];
            }
            else
            {
                // The last letter row takes whatever letters remain after the full rows of six.
                keyboardRows[rowIndex] = new int[keyboardLetters.length() - rowIndex * 6];
            }
            int rowSize = keyboardRows[rowIndex].length;
            for (int columnIndex = 0; columnIndex < rowSize; columnIndex++)
            {
                // Rows store glyph numbers of font 1 instead of characters.
                keyboardRows[rowIndex][columnIndex] = GameUtil.charGlyphIndex(keyboardLetters.charAt(rowIndex * 6 + columnIndex), 1);
            }
        }
        // The control row's two entries sit at flat indexes length and length+1, which
        // updateTextInput treats as delete and done.
        keyboardRows[keyboardRows.length - 1] = new int[2];
        keyboardRows[keyboardRows.length - 1][0] = 333;
        keyboardRows[keyboardRows.length - 1][1] = 334;
        // The score table is loaded here so saveScore can insert into it.
        GameCanvas.scores = GameUtil.loadScores();
        GameCanvas.updateTimers();
    }

    public static void drawBackground(Graphics paint)
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        // The background image is centred on the 240 by 320 screen whenever one is set.
        if (GameCanvas.background != null)
        {
            if ((GameCanvas.state & 255) != 1 && (GameCanvas.state & 255) != 140)
            {
                paint.drawImage(GameCanvas.background, 240 - GameCanvas.background.getWidth() >> 1, 320 - GameCanvas.background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                paint.drawImage(GameCanvas.background, 240 - GameCanvas.background.getWidth() >> 1, 320 - GameCanvas.background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            if ((GameCanvas.state & 255) == 130 || (GameCanvas.state & 255) == 141)
            {
                return;
            }
        }
    }

    /**
     * scores holds name and Integer score pairs, highest first. The walk stops at the first score
     * strictly lower than the new one and inserts the name and score there, then drops the last
     * pair to keep the size. Equal scores keep the older entry ahead, and if none is lower the
     * table is unchanged.
     */
    public static void saveScore()
    {
        if (gateKey15 != BuildCheck.gateKeys[15])
        {
            return;
        }
        int idx = 0;
        while (idx != GameCanvas.scores.size() >> 1)
        {
            if (((Integer)GameCanvas.scores.elementAt(idx * 2 + 1)).intValue() >= GameCanvas.score)
            {
                idx++;
                continue;
            }
            // The score goes in first and the name then at the same index, so the name lands
            // before its score. For [A,500,B,300,C,100] and 300 the insert happens at pair 2, and
            // dropping the last pair gives [A,500,B,300,name,300].
            GameCanvas.scores.insertElementAt(new Integer(GameCanvas.score), idx * 2);
            GameCanvas.scores.insertElementAt(inputText, idx * 2);
            GameCanvas.scores.removeElementAt(GameCanvas.scores.size() - 1);
            GameCanvas.scores.removeElementAt(GameCanvas.scores.size() - 1);
            break;
        }
        // The table is stored whether or not a row was inserted.
        GameUtil.storeScores(GameCanvas.scores);
        GameCanvas.updateTimers();
    }
}
