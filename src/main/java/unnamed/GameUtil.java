/*
 * Static helpers for a MIDP game: they fill the per-stage level and map tables in GameCanvas, map
 * characters to sprite glyphs, and wrap, measure and draw bitmap text. They also keep a score
 * table and run progress in RMS record stores, load the text table and sprite atlas from
 * resources, and drive one MIDI Player. Each method first compares one static guard int with an
 * entry of Guards.values and returns a neutral value (0, null or nothing) on a mismatch. Texts
 * flow loadTexts → stringTable → getText, and sprites flow loadSpriteTable → resourceTable →
 * buildSpriteArray. wrapText sets chineseMode, which stringWidth and drawText then read, so call
 * order matters.
 */
package unnamed;

import game.ZMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameUtil {
    /**
     * The system small font. It supplies widths for characters without a bitmap glyph, and
     * drawText uses it for whole strings when it falls back from bitmap glyphs.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Shared state between drawSprite and drawClipped. drawSprite stores the id here before
     * calling drawClipped, and drawClipped reads it to choose the clip height, so drawClipped
     * depends on being reached through drawSprite.
     */
    public static int currentSpriteId = 0;
    /**
     * The single active player. loadMusic and stopMusic stop, deallocate and close it before
     * dropping it, so at most one MIDI player is held at a time.
     */
    public static Player musicPlayer;
    /**
     * Compared with Guards.values[9] by initLevelTables, glyphWidth, parseTexts, initSymbolGlyphs
     * and loadMusic. On a mismatch those methods return without touching any state.
     */
    public static int guardCostTables = 53684;
    /**
     * Set true by saveProgress after a record is written and by loadProgress after every field is
     * read. A save with levelIndex of 5 or more sets it false.
     */
    public static boolean saveLoaded;
    /**
     * No value is given here. randomRange dereferences it, so it must be assigned before the first
     * randomRange call.
     */
    public static Random random;
    /**
     * Checked against Guards.values[10] by wrapText, stringWidth and simulateMotion.
     */
    public static int guardWrap = 57520;
    /**
     * Recomputed by every wrapText call and read by stringWidth and drawText. While true, widths
     * come from the system font and drawText draws the whole string with the font instead of
     * sprites.
     */
    public static boolean chineseMode = false;
    /**
     * Checked against Guards.values[12] by initMapTables, deleteScores, saveProgress, clampValue,
     * loadTexts, getText, readIntLE and toggleSound.
     */
    public static int guardRecords = 8742;
    /**
     * Checked against Guards.values[13] by loadScores, storeScores, drawSprite and
     * buildSpriteArray.
     */
    public static int guardSaveSlots = 32208;
    /**
     * Checked against Guards.values[8] by charGlyphIndex, drawText, drawClipped, readUtf16Chars,
     * getTextChars, loadSpriteTable, readString and stopMusic.
     */
    public static int guardCharWidth = 57520;
    /**
     * Cleared when loadMusic fails. playMusic calls loadMusic only while this is true, and in this
     * class only loadMusic sets it back to true.
     */
    public static boolean musicAvailable = true;
    /**
     * Checked against Guards.values[11] by loadProgress, randomRange and playMusic.
     */
    public static int guardMusic = 5587;

    /**
     * Fills GameCanvas.levelData for five stages. Each stage gets stageSizes[s] rows of 19 bytes,
     * but only rows 0 to 5 are written, so each stageSizes entry must be at least 6. Any further
     * rows keep Java's default zeros.
     */
    public static void initLevelTables() {
        if (guardCostTables != Guards.values[9]) return;

        // Allocation and fill go stage by stage, so levelData[0] is replaced even if a later
        // stage's allocation fails. Every byte assigned below is below 128 and fits a signed byte.
        GameCanvas.levelData[0] = new byte[GameCanvas.stageSizes[0]][19];
        GameCanvas.levelData[0][0][0] = 8; GameCanvas.levelData[0][0][1] = 30; GameCanvas.levelData[0][0][2] = 30; GameCanvas.levelData[0][0][3] = 25; GameCanvas.levelData[0][0][4] = 5; GameCanvas.levelData[0][0][5] = 20; GameCanvas.levelData[0][0][6] = 0; GameCanvas.levelData[0][0][7] = 15; GameCanvas.levelData[0][0][8] = 0; GameCanvas.levelData[0][0][9] = 0; GameCanvas.levelData[0][0][10] = 20; GameCanvas.levelData[0][0][11] = 0; GameCanvas.levelData[0][0][12] = 5; GameCanvas.levelData[0][0][13] = 0; GameCanvas.levelData[0][0][14] = 10; GameCanvas.levelData[0][0][15] = 0; GameCanvas.levelData[0][0][16] = 10; GameCanvas.levelData[0][0][17] = 15; GameCanvas.levelData[0][0][18] = 0;
        GameCanvas.levelData[0][1][0] = 8; GameCanvas.levelData[0][1][1] = 35; GameCanvas.levelData[0][1][2] = 25; GameCanvas.levelData[0][1][3] = 25; GameCanvas.levelData[0][1][4] = 0; GameCanvas.levelData[0][1][5] = 0; GameCanvas.levelData[0][1][6] = 15; GameCanvas.levelData[0][1][7] = 15; GameCanvas.levelData[0][1][8] = 10; GameCanvas.levelData[0][1][9] = 5; GameCanvas.levelData[0][1][10] = 15; GameCanvas.levelData[0][1][11] = 0; GameCanvas.levelData[0][1][12] = 5; GameCanvas.levelData[0][1][13] = 5; GameCanvas.levelData[0][1][14] = 0; GameCanvas.levelData[0][1][15] = 0; GameCanvas.levelData[0][1][16] = 5; GameCanvas.levelData[0][1][17] = 15; GameCanvas.levelData[0][1][18] = 0;
        GameCanvas.levelData[0][2][0] = 10; GameCanvas.levelData[0][2][1] = 35; GameCanvas.levelData[0][2][2] = 30; GameCanvas.levelData[0][2][3] = 30; GameCanvas.levelData[0][2][4] = 0; GameCanvas.levelData[0][2][5] = 0; GameCanvas.levelData[0][2][6] = 20; GameCanvas.levelData[0][2][7] = 5; GameCanvas.levelData[0][2][8] = 0; GameCanvas.levelData[0][2][9] = 0; GameCanvas.levelData[0][2][10] = 20; GameCanvas.levelData[0][2][11] = 0; GameCanvas.levelData[0][2][12] = 0; GameCanvas.levelData[0][2][13] = 0; GameCanvas.levelData[0][2][14] = 10; GameCanvas.levelData[0][2][15] = 5; GameCanvas.levelData[0][2][16] = 10; GameCanvas.levelData[0][2][17] = 20; GameCanvas.levelData[0][2][18] = 10;
        GameCanvas.levelData[0][3][0] = 10; GameCanvas.levelData[0][3][1] = 40; GameCanvas.levelData[0][3][2] = 30; GameCanvas.levelData[0][3][3] = 30; GameCanvas.levelData[0][3][4] = 7; GameCanvas.levelData[0][3][5] = 20; GameCanvas.levelData[0][3][6] = 6; GameCanvas.levelData[0][3][7] = 7; GameCanvas.levelData[0][3][8] = 7; GameCanvas.levelData[0][3][9] = 0; GameCanvas.levelData[0][3][10] = 0; GameCanvas.levelData[0][3][11] = 0; GameCanvas.levelData[0][3][12] = 7; GameCanvas.levelData[0][3][13] = 7; GameCanvas.levelData[0][3][14] = 20; GameCanvas.levelData[0][3][15] = 6; GameCanvas.levelData[0][3][16] = 0; GameCanvas.levelData[0][3][17] = 7; GameCanvas.levelData[0][3][18] = 6;
        GameCanvas.levelData[0][4][0] = 10; GameCanvas.levelData[0][4][1] = 30; GameCanvas.levelData[0][4][2] = 25; GameCanvas.levelData[0][4][3] = 35; GameCanvas.levelData[0][4][4] = 0; GameCanvas.levelData[0][4][5] = 16; GameCanvas.levelData[0][4][6] = 15; GameCanvas.levelData[0][4][7] = 10; GameCanvas.levelData[0][4][8] = 7; GameCanvas.levelData[0][4][9] = 10; GameCanvas.levelData[0][4][10] = 10; GameCanvas.levelData[0][4][11] = 0; GameCanvas.levelData[0][4][12] = 7; GameCanvas.levelData[0][4][13] = 0; GameCanvas.levelData[0][4][14] = 0; GameCanvas.levelData[0][4][15] = 0; GameCanvas.levelData[0][4][16] = 6; GameCanvas.levelData[0][4][17] = 15; GameCanvas.levelData[0][4][18] = 6;
        GameCanvas.levelData[0][5][0] = 8; GameCanvas.levelData[0][5][1] = 40; GameCanvas.levelData[0][5][2] = 35; GameCanvas.levelData[0][5][3] = 30; GameCanvas.levelData[0][5][4] = 7; GameCanvas.levelData[0][5][5] = 0; GameCanvas.levelData[0][5][6] = 5; GameCanvas.levelData[0][5][7] = 7; GameCanvas.levelData[0][5][8] = 7; GameCanvas.levelData[0][5][9] = 0; GameCanvas.levelData[0][5][10] = 15; GameCanvas.levelData[0][5][11] = 14; GameCanvas.levelData[0][5][12] = 1; GameCanvas.levelData[0][5][13] = 1; GameCanvas.levelData[0][5][14] = 10; GameCanvas.levelData[0][5][15] = 6; GameCanvas.levelData[0][5][16] = 6; GameCanvas.levelData[0][5][17] = 15; GameCanvas.levelData[0][5][18] = 6;
        // Stage 1 rows follow the same 19-column layout as stage 0, so a column index means the
        // same thing in every stage.
        GameCanvas.levelData[1] = new byte[GameCanvas.stageSizes[1]][19];
        GameCanvas.levelData[1][0][0] = 10; GameCanvas.levelData[1][0][1] = 30; GameCanvas.levelData[1][0][2] = 40; GameCanvas.levelData[1][0][3] = 50; GameCanvas.levelData[1][0][4] = 0; GameCanvas.levelData[1][0][5] = 28; GameCanvas.levelData[1][0][6] = 0; GameCanvas.levelData[1][0][7] = 7; GameCanvas.levelData[1][0][8] = 0; GameCanvas.levelData[1][0][9] = 0; GameCanvas.levelData[1][0][10] = 10; GameCanvas.levelData[1][0][11] = 0; GameCanvas.levelData[1][0][12] = 7; GameCanvas.levelData[1][0][13] = 7; GameCanvas.levelData[1][0][14] = 0; GameCanvas.levelData[1][0][15] = 0; GameCanvas.levelData[1][0][16] = 16; GameCanvas.levelData[1][0][17] = 19; GameCanvas.levelData[1][0][18] = 6;
        GameCanvas.levelData[1][1][0] = 20; GameCanvas.levelData[1][1][1] = 11; GameCanvas.levelData[1][1][2] = 25; GameCanvas.levelData[1][1][3] = 20; GameCanvas.levelData[1][1][4] = 0; GameCanvas.levelData[1][1][5] = 7; GameCanvas.levelData[1][1][6] = 7; GameCanvas.levelData[1][1][7] = 7; GameCanvas.levelData[1][1][8] = 7; GameCanvas.levelData[1][1][9] = 7; GameCanvas.levelData[1][1][10] = 10; GameCanvas.levelData[1][1][11] = 7; GameCanvas.levelData[1][1][12] = 7; GameCanvas.levelData[1][1][13] = 7; GameCanvas.levelData[1][1][14] = 6; GameCanvas.levelData[1][1][15] = 6; GameCanvas.levelData[1][1][16] = 6; GameCanvas.levelData[1][1][17] = 10; GameCanvas.levelData[1][1][18] = 6;
        GameCanvas.levelData[1][2][0] = 10; GameCanvas.levelData[1][2][1] = 45; GameCanvas.levelData[1][2][2] = 25; GameCanvas.levelData[1][2][3] = 25; GameCanvas.levelData[1][2][4] = 7; GameCanvas.levelData[1][2][5] = 0; GameCanvas.levelData[1][2][6] = 7; GameCanvas.levelData[1][2][7] = 7; GameCanvas.levelData[1][2][8] = 7; GameCanvas.levelData[1][2][9] = 7; GameCanvas.levelData[1][2][10] = 20; GameCanvas.levelData[1][2][11] = 7; GameCanvas.levelData[1][2][12] = 7; GameCanvas.levelData[1][2][13] = 7; GameCanvas.levelData[1][2][14] = 6; GameCanvas.levelData[1][2][15] = 6; GameCanvas.levelData[1][2][16] = 6; GameCanvas.levelData[1][2][17] = 6; GameCanvas.levelData[1][2][18] = 0;
        GameCanvas.levelData[1][3][0] = 10; GameCanvas.levelData[1][3][1] = 50; GameCanvas.levelData[1][3][2] = 35; GameCanvas.levelData[1][3][3] = 25; GameCanvas.levelData[1][3][4] = 7; GameCanvas.levelData[1][3][5] = 10; GameCanvas.levelData[1][3][6] = 7; GameCanvas.levelData[1][3][7] = 7; GameCanvas.levelData[1][3][8] = 0; GameCanvas.levelData[1][3][9] = 0; GameCanvas.levelData[1][3][10] = 17; GameCanvas.levelData[1][3][11] = 7; GameCanvas.levelData[1][3][12] = 0; GameCanvas.levelData[1][3][13] = 7; GameCanvas.levelData[1][3][14] = 6; GameCanvas.levelData[1][3][15] = 6; GameCanvas.levelData[1][3][16] = 6; GameCanvas.levelData[1][3][17] = 10; GameCanvas.levelData[1][3][18] = 10;
        GameCanvas.levelData[1][4][0] = 15; GameCanvas.levelData[1][4][1] = 30; GameCanvas.levelData[1][4][2] = 30; GameCanvas.levelData[1][4][3] = 25; GameCanvas.levelData[1][4][4] = 7; GameCanvas.levelData[1][4][5] = 7; GameCanvas.levelData[1][4][6] = 7; GameCanvas.levelData[1][4][7] = 7; GameCanvas.levelData[1][4][8] = 10; GameCanvas.levelData[1][4][9] = 7; GameCanvas.levelData[1][4][10] = 7; GameCanvas.levelData[1][4][11] = 7; GameCanvas.levelData[1][4][12] = 7; GameCanvas.levelData[1][4][13] = 7; GameCanvas.levelData[1][4][14] = 6; GameCanvas.levelData[1][4][15] = 6; GameCanvas.levelData[1][4][16] = 6; GameCanvas.levelData[1][4][17] = 0; GameCanvas.levelData[1][4][18] = 10;
        GameCanvas.levelData[1][5][0] = 13; GameCanvas.levelData[1][5][1] = 40; GameCanvas.levelData[1][5][2] = 30; GameCanvas.levelData[1][5][3] = 25; GameCanvas.levelData[1][5][4] = 7; GameCanvas.levelData[1][5][5] = 0; GameCanvas.levelData[1][5][6] = 7; GameCanvas.levelData[1][5][7] = 7; GameCanvas.levelData[1][5][8] = 7; GameCanvas.levelData[1][5][9] = 7; GameCanvas.levelData[1][5][10] = 17; GameCanvas.levelData[1][5][11] = 7; GameCanvas.levelData[1][5][12] = 7; GameCanvas.levelData[1][5][13] = 0; GameCanvas.levelData[1][5][14] = 6; GameCanvas.levelData[1][5][15] = 6; GameCanvas.levelData[1][5][16] = 6; GameCanvas.levelData[1][5][17] = 10; GameCanvas.levelData[1][5][18] = 10;
        GameCanvas.levelData[2] = new byte[GameCanvas.stageSizes[2]][19];
        GameCanvas.levelData[2][0][0] = 10; GameCanvas.levelData[2][0][1] = 55; GameCanvas.levelData[2][0][2] = 30; GameCanvas.levelData[2][0][3] = 25; GameCanvas.levelData[2][0][4] = 7; GameCanvas.levelData[2][0][5] = 10; GameCanvas.levelData[2][0][6] = 7; GameCanvas.levelData[2][0][7] = 10; GameCanvas.levelData[2][0][8] = 10; GameCanvas.levelData[2][0][9] = 7; GameCanvas.levelData[2][0][10] = 7; GameCanvas.levelData[2][0][11] = 0; GameCanvas.levelData[2][0][12] = 7; GameCanvas.levelData[2][0][13] = 7; GameCanvas.levelData[2][0][14] = 6; GameCanvas.levelData[2][0][15] = 6; GameCanvas.levelData[2][0][16] = 6; GameCanvas.levelData[2][0][17] = 5; GameCanvas.levelData[2][0][18] = 10;
        GameCanvas.levelData[2][1][0] = 13; GameCanvas.levelData[2][1][1] = 40; GameCanvas.levelData[2][1][2] = 30; GameCanvas.levelData[2][1][3] = 30; GameCanvas.levelData[2][1][4] = 0; GameCanvas.levelData[2][1][5] = 0; GameCanvas.levelData[2][1][6] = 0; GameCanvas.levelData[2][1][7] = 0; GameCanvas.levelData[2][1][8] = 7; GameCanvas.levelData[2][1][9] = 7; GameCanvas.levelData[2][1][10] = 15; GameCanvas.levelData[2][1][11] = 17; GameCanvas.levelData[2][1][12] = 7; GameCanvas.levelData[2][1][13] = 7; GameCanvas.levelData[2][1][14] = 6; GameCanvas.levelData[2][1][15] = 6; GameCanvas.levelData[2][1][16] = 6; GameCanvas.levelData[2][1][17] = 16; GameCanvas.levelData[2][1][18] = 6;
        GameCanvas.levelData[2][2][0] = 10; GameCanvas.levelData[2][2][1] = 35; GameCanvas.levelData[2][2][2] = 30; GameCanvas.levelData[2][2][3] = 25; GameCanvas.levelData[2][2][4] = 7; GameCanvas.levelData[2][2][5] = 7; GameCanvas.levelData[2][2][6] = 7; GameCanvas.levelData[2][2][7] = 7; GameCanvas.levelData[2][2][8] = 7; GameCanvas.levelData[2][2][9] = 7; GameCanvas.levelData[2][2][10] = 7; GameCanvas.levelData[2][2][11] = 7; GameCanvas.levelData[2][2][12] = 7; GameCanvas.levelData[2][2][13] = 7; GameCanvas.levelData[2][2][14] = 6; GameCanvas.levelData[2][2][15] = 6; GameCanvas.levelData[2][2][16] = 6; GameCanvas.levelData[2][2][17] = 6; GameCanvas.levelData[2][2][18] = 6;
        GameCanvas.levelData[2][3][0] = 12; GameCanvas.levelData[2][3][1] = 55; GameCanvas.levelData[2][3][2] = 30; GameCanvas.levelData[2][3][3] = 20; GameCanvas.levelData[2][3][4] = 7; GameCanvas.levelData[2][3][5] = 7; GameCanvas.levelData[2][3][6] = 7; GameCanvas.levelData[2][3][7] = 0; GameCanvas.levelData[2][3][8] = 10; GameCanvas.levelData[2][3][9] = 7; GameCanvas.levelData[2][3][10] = 7; GameCanvas.levelData[2][3][11] = 7; GameCanvas.levelData[2][3][12] = 7; GameCanvas.levelData[2][3][13] = 7; GameCanvas.levelData[2][3][14] = 6; GameCanvas.levelData[2][3][15] = 6; GameCanvas.levelData[2][3][16] = 6; GameCanvas.levelData[2][3][17] = 16; GameCanvas.levelData[2][3][18] = 0;
        GameCanvas.levelData[2][4][0] = 10; GameCanvas.levelData[2][4][1] = 50; GameCanvas.levelData[2][4][2] = 25; GameCanvas.levelData[2][4][3] = 20; GameCanvas.levelData[2][4][4] = 7; GameCanvas.levelData[2][4][5] = 7; GameCanvas.levelData[2][4][6] = 7; GameCanvas.levelData[2][4][7] = 7; GameCanvas.levelData[2][4][8] = 7; GameCanvas.levelData[2][4][9] = 0; GameCanvas.levelData[2][4][10] = 7; GameCanvas.levelData[2][4][11] = 7; GameCanvas.levelData[2][4][12] = 7; GameCanvas.levelData[2][4][13] = 7; GameCanvas.levelData[2][4][14] = 6; GameCanvas.levelData[2][4][15] = 9; GameCanvas.levelData[2][4][16] = 6; GameCanvas.levelData[2][4][17] = 7; GameCanvas.levelData[2][4][18] = 10;
        GameCanvas.levelData[2][5][0] = 10; GameCanvas.levelData[2][5][1] = 65; GameCanvas.levelData[2][5][2] = 35; GameCanvas.levelData[2][5][3] = 30; GameCanvas.levelData[2][5][4] = 7; GameCanvas.levelData[2][5][5] = 13; GameCanvas.levelData[2][5][6] = 7; GameCanvas.levelData[2][5][7] = 0; GameCanvas.levelData[2][5][8] = 7; GameCanvas.levelData[2][5][9] = 7; GameCanvas.levelData[2][5][10] = 10; GameCanvas.levelData[2][5][11] = 7; GameCanvas.levelData[2][5][12] = 7; GameCanvas.levelData[2][5][13] = 7; GameCanvas.levelData[2][5][14] = 0; GameCanvas.levelData[2][5][15] = 6; GameCanvas.levelData[2][5][16] = 6; GameCanvas.levelData[2][5][17] = 16; GameCanvas.levelData[2][5][18] = 6;
        GameCanvas.levelData[3] = new byte[GameCanvas.stageSizes[3]][19];
        GameCanvas.levelData[3][0][0] = 10; GameCanvas.levelData[3][0][1] = 45; GameCanvas.levelData[3][0][2] = 25; GameCanvas.levelData[3][0][3] = 20; GameCanvas.levelData[3][0][4] = 7; GameCanvas.levelData[3][0][5] = 7; GameCanvas.levelData[3][0][6] = 0; GameCanvas.levelData[3][0][7] = 7; GameCanvas.levelData[3][0][8] = 7; GameCanvas.levelData[3][0][9] = 0; GameCanvas.levelData[3][0][10] = 10; GameCanvas.levelData[3][0][11] = 17; GameCanvas.levelData[3][0][12] = 7; GameCanvas.levelData[3][0][13] = 7; GameCanvas.levelData[3][0][14] = 6; GameCanvas.levelData[3][0][15] = 7; GameCanvas.levelData[3][0][16] = 6; GameCanvas.levelData[3][0][17] = 6; GameCanvas.levelData[3][0][18] = 6;
        GameCanvas.levelData[3][1][0] = 13; GameCanvas.levelData[3][1][1] = 55; GameCanvas.levelData[3][1][2] = 30; GameCanvas.levelData[3][1][3] = 20; GameCanvas.levelData[3][1][4] = 7; GameCanvas.levelData[3][1][5] = 7; GameCanvas.levelData[3][1][6] = 7; GameCanvas.levelData[3][1][7] = 10; GameCanvas.levelData[3][1][8] = 7; GameCanvas.levelData[3][1][9] = 7; GameCanvas.levelData[3][1][10] = 10; GameCanvas.levelData[3][1][11] = 4; GameCanvas.levelData[3][1][12] = 7; GameCanvas.levelData[3][1][13] = 10; GameCanvas.levelData[3][1][14] = 6; GameCanvas.levelData[3][1][15] = 6; GameCanvas.levelData[3][1][16] = 6; GameCanvas.levelData[3][1][17] = 6; GameCanvas.levelData[3][1][18] = 6;
        GameCanvas.levelData[3][2][0] = 10; GameCanvas.levelData[3][2][1] = 55; GameCanvas.levelData[3][2][2] = 15; GameCanvas.levelData[3][2][3] = 25; GameCanvas.levelData[3][2][4] = 7; GameCanvas.levelData[3][2][5] = 10; GameCanvas.levelData[3][2][6] = 7; GameCanvas.levelData[3][2][7] = 14; GameCanvas.levelData[3][2][8] = 7; GameCanvas.levelData[3][2][9] = 0; GameCanvas.levelData[3][2][10] = 10; GameCanvas.levelData[3][2][11] = 7; GameCanvas.levelData[3][2][12] = 7; GameCanvas.levelData[3][2][13] = 7; GameCanvas.levelData[3][2][14] = 0; GameCanvas.levelData[3][2][15] = 6; GameCanvas.levelData[3][2][16] = 6; GameCanvas.levelData[3][2][17] = 6; GameCanvas.levelData[3][2][18] = 6;
        GameCanvas.levelData[3][3][0] = 15; GameCanvas.levelData[3][3][1] = 25; GameCanvas.levelData[3][3][2] = 20; GameCanvas.levelData[3][3][3] = 15; GameCanvas.levelData[3][3][4] = 7; GameCanvas.levelData[3][3][5] = 7; GameCanvas.levelData[3][3][6] = 7; GameCanvas.levelData[3][3][7] = 7; GameCanvas.levelData[3][3][8] = 7; GameCanvas.levelData[3][3][9] = 7; GameCanvas.levelData[3][3][10] = 0; GameCanvas.levelData[3][3][11] = 7; GameCanvas.levelData[3][3][12] = 7; GameCanvas.levelData[3][3][13] = 7; GameCanvas.levelData[3][3][14] = 6; GameCanvas.levelData[3][3][15] = 6; GameCanvas.levelData[3][3][16] = 16; GameCanvas.levelData[3][3][17] = 0; GameCanvas.levelData[3][3][18] = 11;
        GameCanvas.levelData[3][4][0] = 10; GameCanvas.levelData[3][4][1] = 65; GameCanvas.levelData[3][4][2] = 30; GameCanvas.levelData[3][4][3] = 25; GameCanvas.levelData[3][4][4] = 7; GameCanvas.levelData[3][4][5] = 7; GameCanvas.levelData[3][4][6] = 10; GameCanvas.levelData[3][4][7] = 7; GameCanvas.levelData[3][4][8] = 7; GameCanvas.levelData[3][4][9] = 7; GameCanvas.levelData[3][4][10] = 7; GameCanvas.levelData[3][4][11] = 7; GameCanvas.levelData[3][4][12] = 0; GameCanvas.levelData[3][4][13] = 7; GameCanvas.levelData[3][4][14] = 6; GameCanvas.levelData[3][4][15] = 6; GameCanvas.levelData[3][4][16] = 0; GameCanvas.levelData[3][4][17] = 16; GameCanvas.levelData[3][4][18] = 6;
        GameCanvas.levelData[3][5][0] = 13; GameCanvas.levelData[3][5][1] = 40; GameCanvas.levelData[3][5][2] = 10; GameCanvas.levelData[3][5][3] = 20; GameCanvas.levelData[3][5][4] = 0; GameCanvas.levelData[3][5][5] = 14; GameCanvas.levelData[3][5][6] = 7; GameCanvas.levelData[3][5][7] = 14; GameCanvas.levelData[3][5][8] = 0; GameCanvas.levelData[3][5][9] = 7; GameCanvas.levelData[3][5][10] = 10; GameCanvas.levelData[3][5][11] = 5; GameCanvas.levelData[3][5][12] = 7; GameCanvas.levelData[3][5][13] = 0; GameCanvas.levelData[3][5][14] = 6; GameCanvas.levelData[3][5][15] = 6; GameCanvas.levelData[3][5][16] = 12; GameCanvas.levelData[3][5][17] = 6; GameCanvas.levelData[3][5][18] = 6;
        // Stage 4 is the last table built here, and saveProgress stores progress only while
        // levelIndex is below 5, which matches these five stages.
        GameCanvas.levelData[4] = new byte[GameCanvas.stageSizes[4]][19];
        GameCanvas.levelData[4][0][0] = 10; GameCanvas.levelData[4][0][1] = 70; GameCanvas.levelData[4][0][2] = 25; GameCanvas.levelData[4][0][3] = 20; GameCanvas.levelData[4][0][4] = 0; GameCanvas.levelData[4][0][5] = 7; GameCanvas.levelData[4][0][6] = 7; GameCanvas.levelData[4][0][7] = 7; GameCanvas.levelData[4][0][8] = 7; GameCanvas.levelData[4][0][9] = 7; GameCanvas.levelData[4][0][10] = 7; GameCanvas.levelData[4][0][11] = 10; GameCanvas.levelData[4][0][12] = 7; GameCanvas.levelData[4][0][13] = 7; GameCanvas.levelData[4][0][14] = 6; GameCanvas.levelData[4][0][15] = 0; GameCanvas.levelData[4][0][16] = 6; GameCanvas.levelData[4][0][17] = 16; GameCanvas.levelData[4][0][18] = 6;
        GameCanvas.levelData[4][1][0] = 12; GameCanvas.levelData[4][1][1] = 50; GameCanvas.levelData[4][1][2] = 20; GameCanvas.levelData[4][1][3] = 25; GameCanvas.levelData[4][1][4] = 7; GameCanvas.levelData[4][1][5] = 10; GameCanvas.levelData[4][1][6] = 7; GameCanvas.levelData[4][1][7] = 11; GameCanvas.levelData[4][1][8] = 7; GameCanvas.levelData[4][1][9] = 0; GameCanvas.levelData[4][1][10] = 7; GameCanvas.levelData[4][1][11] = 7; GameCanvas.levelData[4][1][12] = 7; GameCanvas.levelData[4][1][13] = 7; GameCanvas.levelData[4][1][14] = 6; GameCanvas.levelData[4][1][15] = 6; GameCanvas.levelData[4][1][16] = 6; GameCanvas.levelData[4][1][17] = 6; GameCanvas.levelData[4][1][18] = 6;
        GameCanvas.levelData[4][2][0] = 11; GameCanvas.levelData[4][2][1] = 68; GameCanvas.levelData[4][2][2] = 15; GameCanvas.levelData[4][2][3] = 25; GameCanvas.levelData[4][2][4] = 7; GameCanvas.levelData[4][2][5] = 7; GameCanvas.levelData[4][2][6] = 7; GameCanvas.levelData[4][2][7] = 7; GameCanvas.levelData[4][2][8] = 7; GameCanvas.levelData[4][2][9] = 7; GameCanvas.levelData[4][2][10] = 7; GameCanvas.levelData[4][2][11] = 7; GameCanvas.levelData[4][2][12] = 7; GameCanvas.levelData[4][2][13] = 0; GameCanvas.levelData[4][2][14] = 0; GameCanvas.levelData[4][2][15] = 6; GameCanvas.levelData[4][2][16] = 16; GameCanvas.levelData[4][2][17] = 6; GameCanvas.levelData[4][2][18] = 9;
        GameCanvas.levelData[4][3][0] = 10; GameCanvas.levelData[4][3][1] = 65; GameCanvas.levelData[4][3][2] = 20; GameCanvas.levelData[4][3][3] = 25; GameCanvas.levelData[4][3][4] = 7; GameCanvas.levelData[4][3][5] = 7; GameCanvas.levelData[4][3][6] = 7; GameCanvas.levelData[4][3][7] = 7; GameCanvas.levelData[4][3][8] = 7; GameCanvas.levelData[4][3][9] = 7; GameCanvas.levelData[4][3][10] = 7; GameCanvas.levelData[4][3][11] = 7; GameCanvas.levelData[4][3][12] = 7; GameCanvas.levelData[4][3][13] = 7; GameCanvas.levelData[4][3][14] = 6; GameCanvas.levelData[4][3][15] = 6; GameCanvas.levelData[4][3][16] = 6; GameCanvas.levelData[4][3][17] = 6; GameCanvas.levelData[4][3][18] = 6;
        GameCanvas.levelData[4][4][0] = 10; GameCanvas.levelData[4][4][1] = 70; GameCanvas.levelData[4][4][2] = 20; GameCanvas.levelData[4][4][3] = 25; GameCanvas.levelData[4][4][4] = 7; GameCanvas.levelData[4][4][5] = 10; GameCanvas.levelData[4][4][6] = 7; GameCanvas.levelData[4][4][7] = 7; GameCanvas.levelData[4][4][8] = 7; GameCanvas.levelData[4][4][9] = 7; GameCanvas.levelData[4][4][10] = 7; GameCanvas.levelData[4][4][11] = 7; GameCanvas.levelData[4][4][12] = 7; GameCanvas.levelData[4][4][13] = 0; GameCanvas.levelData[4][4][14] = 6; GameCanvas.levelData[4][4][15] = 0; GameCanvas.levelData[4][4][16] = 6; GameCanvas.levelData[4][4][17] = 6; GameCanvas.levelData[4][4][18] = 16;
        GameCanvas.levelData[4][5][0] = 10; GameCanvas.levelData[4][5][1] = 85; GameCanvas.levelData[4][5][2] = 10; GameCanvas.levelData[4][5][3] = 20; GameCanvas.levelData[4][5][4] = 7; GameCanvas.levelData[4][5][5] = 7; GameCanvas.levelData[4][5][6] = 7; GameCanvas.levelData[4][5][7] = 7; GameCanvas.levelData[4][5][8] = 7; GameCanvas.levelData[4][5][9] = 7; GameCanvas.levelData[4][5][10] = 7; GameCanvas.levelData[4][5][11] = 7; GameCanvas.levelData[4][5][12] = 7; GameCanvas.levelData[4][5][13] = 7; GameCanvas.levelData[4][5][14] = 6; GameCanvas.levelData[4][5][15] = 6; GameCanvas.levelData[4][5][16] = 6; GameCanvas.levelData[4][5][17] = 6; GameCanvas.levelData[4][5][18] = 6;
    }

    /**
     * Builds GameCanvas.stagePositions and the stageLabelPos values. Each stage array holds two
     * shorts per stageSizes row, and ten values are written per stage, so stageSizes[i] must be at
     * least 5. Any entries past index 9 stay zero; with a size of 6, indices 10 and 11 remain 0.
     */
    public static void initMapTables() {
        if (guardRecords != Guards.values[12]) return;

        // The shift doubles the row count, for example 6 rows giving a 12-short array, which
        // leaves room for two values per row.
        for (int i = 0; i < 5; i++) GameCanvas.stagePositions[i] = new short[GameCanvas.stageSizes[i] << 1];

        // The values alternate across the array; for stage 0, index 0 holds 88 and index 1 holds
        // 285, and so on up to index 9.
        GameCanvas.stagePositions[0][0] = 88; GameCanvas.stagePositions[0][1] = 285; GameCanvas.stagePositions[0][2] = 67; GameCanvas.stagePositions[0][3] = 281; GameCanvas.stagePositions[0][4] = 50; GameCanvas.stagePositions[0][5] = 274; GameCanvas.stagePositions[0][6] = 35; GameCanvas.stagePositions[0][7] = 265; GameCanvas.stagePositions[0][8] = 25; GameCanvas.stagePositions[0][9] = 250;
        GameCanvas.stagePositions[1][0] = 44; GameCanvas.stagePositions[1][1] = 221; GameCanvas.stagePositions[1][2] = 68; GameCanvas.stagePositions[1][3] = 214; GameCanvas.stagePositions[1][4] = 89; GameCanvas.stagePositions[1][5] = 211; GameCanvas.stagePositions[1][6] = 101; GameCanvas.stagePositions[1][7] = 195; GameCanvas.stagePositions[1][8] = 103; GameCanvas.stagePositions[1][9] = 178;
        GameCanvas.stagePositions[2][0] = 90; GameCanvas.stagePositions[2][1] = 142; GameCanvas.stagePositions[2][2] = 69; GameCanvas.stagePositions[2][3] = 132; GameCanvas.stagePositions[2][4] = 72; GameCanvas.stagePositions[2][5] = 114; GameCanvas.stagePositions[2][6] = 90; GameCanvas.stagePositions[2][7] = 106; GameCanvas.stagePositions[2][8] = 111; GameCanvas.stagePositions[2][9] = 106;
        GameCanvas.stagePositions[3][0] = 153; GameCanvas.stagePositions[3][1] = 110; GameCanvas.stagePositions[3][2] = 176; GameCanvas.stagePositions[3][3] = 110; GameCanvas.stagePositions[3][4] = 194; GameCanvas.stagePositions[3][5] = 100; GameCanvas.stagePositions[3][6] = 205; GameCanvas.stagePositions[3][7] = 84; GameCanvas.stagePositions[3][8] = 202; GameCanvas.stagePositions[3][9] = 66;
        GameCanvas.stagePositions[4][0] = 171; GameCanvas.stagePositions[4][1] = 45; GameCanvas.stagePositions[4][2] = 148; GameCanvas.stagePositions[4][3] = 40; GameCanvas.stagePositions[4][4] = 126; GameCanvas.stagePositions[4][5] = 37; GameCanvas.stagePositions[4][6] = 106; GameCanvas.stagePositions[4][7] = 31; GameCanvas.stagePositions[4][8] = 90; GameCanvas.stagePositions[4][9] = 22;

        // Writes indices 0 to 9 of stageLabelPos, so that array must already exist with at least
        // ten slots.
        GameCanvas.stageLabelPos[0] = 20; GameCanvas.stageLabelPos[1] = 227; GameCanvas.stageLabelPos[2] = 95; GameCanvas.stageLabelPos[3] = 154; GameCanvas.stageLabelPos[4] = 125; GameCanvas.stageLabelPos[5] = 103; GameCanvas.stageLabelPos[6] = 184; GameCanvas.stageLabelPos[7] = 49; GameCanvas.stageLabelPos[8] = 78; GameCanvas.stageLabelPos[9] = 0;
    }

    /**
     * Returns the sprite index of a character's bitmap glyph, or -1 when there is none. Upper and
     * lower case share an index. Cyrillic letters are resolved first; several Latin letters then
     * reuse a Cyrillic index, for example 'A' and its Cyrillic counterpart both give 182 and 'B'
     * and its counterpart both give 184. mode selects among digit and sign sets: '7' gives 113 in
     * mode 1, 60 in mode 2, 341 in mode 3 and -1 otherwise.
     */
    public static int charGlyphIndex(char ch, int mode) {
        if (guardCharWidth != Guards.values[8]) return 0;

        // The first switch covers the Cyrillic block. Both forms of the letter that shares 187
        // with the plain E, including the diaeresis variant, map to that same glyph.
        switch (ch) {
            case '\u0410':
            case '\u0430': return 182;
            case '\u0411':
            case '\u0431': return 183;
            case '\u0412':
            case '\u0432': return 184;
            case '\u0413':
            case '\u0433': return 185;
            case '\u0414':
            case '\u0434': return 186;
            case '\u0415':
            case '\u0435':
            case '\u0401':
            case '\u0451': return 187;
            case '\u0416':
            case '\u0436': return 188;
            case '\u0417':
            case '\u0437': return 189;
            case '\u0418':
            case '\u0438': return 190;
            case '\u0419':
            case '\u0439': return 191;
            case '\u041a':
            case '\u043a': return 192;
            case '\u041b':
            case '\u043b': return 193;
            case '\u041c':
            case '\u043c': return 194;
            case '\u041d':
            case '\u043d': return 195;
            case '\u041e':
            case '\u043e': return 196;
            case '\u041f':
            case '\u043f': return 197;
            case '\u0420':
            case '\u0440': return 198;
            case '\u0421':
            case '\u0441': return 199;
            case '\u0422':
            case '\u0442': return 200;
            case '\u0423':
            case '\u0443': return 201;
            case '\u0424':
            case '\u0444': return 202;
            case '\u0425':
            case '\u0445': return 203;
            case '\u0426':
            case '\u0446': return 204;
            case '\u0427':
            case '\u0447': return 205;
            case '\u0428':
            case '\u0448': return 206;
            case '\u0429':
            case '\u0449': return 207;
            // Cyrillic letters from this point onward map into the 117 to 122 range rather than
            // continuing after 207.
            case '\u042a':
            case '\u044a': return 117;
            case '\u042b':
            case '\u044b': return 118;
            case '\u042c':
            case '\u044c': return 119;
            case '\u042d':
            case '\u044d': return 120;
            case '\u042e':
            case '\u044e': return 121;
            case '\u042f':
            case '\u044f': return 122;
        }
        // Any character not matched by the first switch reaches this one. Cases with no mode
        // condition return the same index in every mode.
        switch (ch) {
            case '!': return 148;
            case '"':
            case '\'':
            case '\u00ab':
            case '\u00bb':
            case '\u2019': return 142;
            case '#': return 150;
            case '$': return 74;
            case '%': return 152;
            case '&': return 103;
            case '*': return 151;
            // '+' and '-' exist only in modes 1 and 3. In mode 2 they return -1, which makes
            // drawText fall back to the system font for the whole string.
            case '+': return (mode == 1) ? 147 : (mode == 3) ? 371 : -1;
            case ',': return 144;
            case '-': return (mode == 1) ? 153 : (mode == 3) ? 370 : -1;
            case '.': return 143;
            case '/': return 154;
            // Digits have three separate glyph runs: 107 to 116 for mode 1 (with '0' last at 116),
            // 53 to 62 for mode 2, and 335 to 344 for mode 3.
            case '0': return (mode == 1) ? 116 : (mode == 2) ? 53 : (mode == 3) ? 344 : -1;
            case '1': return (mode == 1) ? 107 : (mode == 2) ? 54 : (mode == 3) ? 335 : -1;
            case '2': return (mode == 1) ? 108 : (mode == 2) ? 55 : (mode == 3) ? 336 : -1;
            case '3': return (mode == 1) ? 109 : (mode == 2) ? 56 : (mode == 3) ? 337 : -1;
            case '4': return (mode == 1) ? 110 : (mode == 2) ? 57 : (mode == 3) ? 338 : -1;
            case '5': return (mode == 1) ? 111 : (mode == 2) ? 58 : (mode == 3) ? 339 : -1;
            case '6': return (mode == 1) ? 112 : (mode == 2) ? 59 : (mode == 3) ? 340 : -1;
            case '7': return (mode == 1) ? 113 : (mode == 2) ? 60 : (mode == 3) ? 341 : -1;
            case '8': return (mode == 1) ? 114 : (mode == 2) ? 61 : (mode == 3) ? 342 : -1;
            case '9': return (mode == 1) ? 115 : (mode == 2) ? 62 : (mode == 3) ? 343 : -1;
            case ':': return 145;
            case ';': return 146;
            case '<': return 83;
            case '=': return 102;
            case '>': return 81;
            case '?': return 149;
            case '@': return 392;
            case 'A':
            case 'a': return 182;
            case 'B':
            case 'b': return 184;
            case 'C':
            case 'c': return 199;
            case 'D':
            case 'd': return 180;
            case 'E':
            case 'e': return 187;
            case 'F':
            case 'f': return 181;
            case 'G':
            case 'g': return 123;
            case 'H':
            case 'h': return 195;
            case 'I':
            case 'i': return 124;
            case 'J':
            case 'j': return 125;
            case 'K':
            case 'k': return 192;
            case 'L':
            case 'l': return 126;
            case 'M':
            case 'm': return 194;
            case 'N':
            case 'n': return 127;
            case 'O':
            case 'o': return 196;
            case 'P':
            case 'p': return 198;
            case 'Q':
            case 'q': return 128;
            case 'R':
            case 'r': return 129;
            case 'S':
            case 's': return 130;
            case 'T':
            case 't': return 200;
            case 'U':
            case 'u': return 131;
            case 'V':
            case 'v': return 132;
            case 'W':
            case 'w': return 133;
            case 'X':
            case 'x': return 203;
            case 'Y':
            case 'y': return 134;
            case 'Z':
            case 'z': return 135;
            case '^': return 73;
            case '_': return 78;
            case '{': return 80;
            case '|': return 82;
            case '}': return 79;
            case '~': return 76;
            case '\u00a1': return 394;
            case '\u00a2': return 77;
            case '\u00a3': return 233;
            case '\u00a4': return 84;
            case '\u00a9': return (mode == 3) ? 364 : -1;
            case '\u00bf': return 393;
            case '\u00c0':
            case '\u00e0': return 136;
            case '\u00c1':
            case '\u00e1': return 158;
            case '\u00c2':
            case '\u00e2': return 137;
            case '\u00c4':
            case '\u00e4': return 155;
            case '\u00c7':
            case '\u00e7': return 138;
            case '\u00c8':
            case '\u00e8': return 162;
            case '\u00c9':
            case '\u00e9': return 163;
            case '\u00ca':
            case '\u00ea': return 160;
            case '\u00cc':
            case '\u00ec': return 166;
            case '\u00cd':
            case '\u00ed': return 167;
            case '\u00ce':
            case '\u00ee': return 164;
            case '\u00cf':
            case '\u00ef': return 165;
            case '\u00d1':
            case '\u00f1': return 177;
            case '\u00d2':
            case '\u00f2': return 169;
            case '\u00d3':
            case '\u00f3': return 168;
            case '\u00d4':
            case '\u00f4': return 225;
            case '\u00d6':
            case '\u00f6': return 170;
            case '\u00d9':
            case '\u00f9': return 171;
            case '\u00da':
            case '\u00fa': return 172;
            case '\u00db':
            case '\u00fb': return 139;
            case '\u00dc':
            case '\u00fc': return 157;
            case '\u00dd':
            case '\u00fd': return 174;
            case '\u00df': return 176;
            case '\u010c':
            case '\u010d': return 226;
            case '\u010e':
            case '\u010f': return 227;
            case '\u0112':
            case '\u0113': return 159;
            case '\u011a':
            case '\u011b': return 161;
            case '\u0147':
            case '\u0148': return 178;
            case '\u0152':
            case '\u0153': return 229;
            case '\u0158':
            case '\u0159': return 179;
            case '\u0160':
            case '\u0161': return 140;
            // This pair maps to 144, the same index as ','.
            case '\u0164':
            case '\u0165': return 144;
            case '\u016a':
            case '\u016b': return 173;
            case '\u016e': return 395;
            case '\u016f': return 395;
            case '\u017d':
            case '\u017e': return 175;
            case '\u2116': return 75;
        }
        // Every character not listed above, including '\n' and space, ends here. drawText handles
        // '\n' before calling this method.
        return -1;
    }

    /**
     * Greedy word wrap into lines no wider than width pixels. Widths come from glyphWidth in mode
     * 1, plus one pixel of spacing per character, or from font.charWidth when a character is not
     * in MenuScreen.glyphChars or chineseMode is set. Leading blanks of a line are dropped, a '\n'
     * forces a break, and each line is trimmed. A null text throws NullPointerException.
     */
    public static String[] wrapText(String text, int width) {
        if (guardWrap != Guards.values[10]) return null;

        int length = text.length();
        // An empty input yields a zero-length array, not an array holding one empty line.
        if (length == 0) return new String[0];

        // The flag is reset and re-derived on every call from whether a fixed marker string occurs
        // in text. The result persists for later stringWidth and drawText calls.
        chineseMode = false;
        if (text.indexOf("\u75af\u72c2\u7f8e\u5c11\u5973\u9f99\u73e0") != -1) chineseMode = true;

        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        int i = 0;

        // i marks the start of the next output line. Each pass of this loop emits one line and
        // moves i to where that line ended.
        while (i != length) {
            boolean done = false;
            // lastBreak is the position just after the last piece appended to the line. If a word
            // overflows, the scan rewinds there so the word starts the next line.
            int lineWidth = 0, charIdx = i, lastBreak = i;
            // The line buffer is reused across output lines, so it is emptied at the start of each
            // one.
            line.delete(0, line.toString().length());

            while (!done && charIdx != length) {
                int wordWidth = 0;
                word.delete(0, word.toString().length());

                // A run of spaces and tabs becomes one piece, with each tab turned into a space.
                // The width still uses the real character, and a character missing from glyphChars
                // gets index -1, for which glyphWidth returns the font-width fallback.
                if (text.charAt(charIdx) == ' ' || text.charAt(charIdx) == '\t') {
                    while (charIdx != length && (text.charAt(charIdx) == ' ' || text.charAt(charIdx) == '\t')) {
                        word.append(' ');
                        wordWidth += glyphWidth(MenuScreen.glyphChars.indexOf(text.charAt(charIdx)), 1) + 1;
                        charIdx++;
                    }
                } else {
                    // A word ends at a space, tab or newline. The newline is left unconsumed so
                    // the fit check below can see it and end the line.
                    while (charIdx != length && text.charAt(charIdx) != ' ' && text.charAt(charIdx) != '\n' && text.charAt(charIdx) != '\t') {
                        word.append(text.charAt(charIdx));
                        int sprIdx = MenuScreen.glyphChars.indexOf(text.charAt(charIdx));
                        if (sprIdx != -1 && !chineseMode) {
                            wordWidth += glyphWidth(sprIdx, 1) + 1;
                        } else {
                            // This path covers characters without a bitmap glyph, and every
                            // character while chineseMode is set.
                            wordWidth += font.charWidth(text.charAt(charIdx)) + 1;
                        }
                        charIdx++;
                        // Stopping once the word reaches width keeps one unbroken word from
                        // becoming unbounded; the cut piece is handled by the overflow branch
                        // below.
                        if (wordWidth >= width) {
                            break;
                        }
                    }
                }

                // The piece fits on the current line. Example at width 40, with every glyph 9 wide
                // plus 1: "ab" gives 20 and " " brings it to 30, but "cd" would make 50, so it
                // does not fit.
                if (lineWidth + wordWidth <= width) {
                    // A whitespace piece at the start of an empty line is skipped without moving
                    // lastBreak, so lines never begin with blanks.
                    if (line.length() != 0 || (word.length() > 0 && (word.charAt(0) != ' ' && word.charAt(0) != '\t'))) {
                        line.append(word);
                        lineWidth += wordWidth;
                        lastBreak = charIdx;
                    }
                    // A newline right after the piece ends the line and is consumed, so it never
                    // appears in the output.
                    if (charIdx != length && text.charAt(charIdx) == '\n') {
                        done = true;
                        charIdx++;
                    }
                } else {
                    // The else branch is reached only when lineWidth plus wordWidth exceeds width.
                    // With an empty line that means the word alone is wider than width, so this
                    // test holds exactly when the line already has content. In the "ab cd" example
                    // the scan rewinds to just after the space, giving lines "ab" and "cd".
                    if (line.toString().length() != 0 || wordWidth <= width) {
                        done = true;
                        charIdx = lastBreak;
                    } else {
                        // A single piece wider than the whole width, cut by the check above, is
                        // placed alone on its own line. The scan continues after it, so the rest
                        // of the word starts the next line.
                        line.append(word.toString());
                        done = true;
                    }
                }
            }
            // trim removes the trailing blanks kept before a break, such as the space after "ab"
            // in the example.
            lines.addElement(line.toString().trim());
            i = charIdx;
        }

        String[] result = new String[lines.size()];
        for (int j = 0; j < lines.size(); j++) result[j] = (String) lines.elementAt(j);
        return result;
    }

    /**
     * Pixel width of text drawn with drawText in the given mode. Each character adds its glyph
     * width plus one spacing pixel, and one pixel is taken back for the last character. For
     * example, three glyphs 5 wide give 3 × 6 − 1 = 17. An empty string yields -1. While
     * chineseMode is set, the system font's stringWidth is used instead.
     */
    public static int stringWidth(String text, byte mode) {
        if (guardWrap != Guards.values[10]) return 0;

        if (chineseMode) return font.stringWidth(text);

        int width = 0, length = text.length();
        for (int i = 0; i < length; i++) {
            width += glyphWidth(MenuScreen.glyphChars.indexOf(text.charAt(i)), mode) + 1;
        }
        return width - 1;
    }

    /**
     * Looks up a glyph width by its position in MenuScreen.glyphChars. Mode 1 uses glyphWidthsA,
     * mode 2 uses glyphWidthsB, and every other mode, 3 included, uses glyphWidthsC. An index
     * outside the chosen table, including -1 for an unlisted character, gets the system font's
     * width of one fixed character.
     */
    private static int glyphWidth(int index, int mode) {
        if (guardCostTables != Guards.values[9]) return 0;

        byte[] set;
        if (mode == 1) set = MenuScreen.glyphWidthsA;
        else if (mode == 2) set = MenuScreen.glyphWidthsB;
        else set = MenuScreen.glyphWidthsC;

        if (index < set.length && index >= 0) return set[index];
        return font.charWidth('\u732a');
    }

    /**
     * Reads the score table as a Vector of 16 elements alternating String name and Integer score,
     * eight pairs in all. On any failure, such as a missing store, an empty store, or data that
     * ends early, it returns eight pairs of text 19 and 0 instead. The store is opened without
     * create, so reading never creates it.
     */
    public static Vector loadScores() {
        if (guardSaveSlots != Guards.values[13]) return null;

        Vector slots = new Vector();
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("zmpplz", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            // Only the first record is read; storeScores always rebuilds the store with exactly
            // one record.
            byte[] data = re.nextRecord();
            re.destroy();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The layout must match storeScores: eight repetitions of writeUTF name then a
            // four-byte int score.
            for (int i = 0; i < 8; i++) {
                slots.addElement(dis.readUTF());
                slots.addElement(new Integer(dis.readInt()));
            }
            dis.close();
        } catch (Exception e) {
            // Any partial result is discarded and replaced with the default table, so callers
            // always receive a full 16-element Vector.
            slots = new Vector();
            for (int i = 0; i < 8; i++) {
                slots.addElement(getText(19, false));
                slots.addElement(new Integer(0));
            }
            // If openRecordStore failed, rs is still null; the NullPointerException from this
            // close is caught and ignored.
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
            return slots;
        }
        try { rs.closeRecordStore(); } catch (Exception ignored) {}
        return slots;
    }

    /**
     * Replaces the whole score store with one record built from slots. slots must hold at least 16
     * elements alternating String and Integer, as loadScores returns. Any failure after
     * deleteScores leaves the store missing or empty, so the next loadScores falls back to the
     * default table.
     */
    public static void storeScores(Vector slots) {
        if (guardSaveSlots != Guards.values[13]) return;

        RecordStore rs = null;
        try {
            // The old store is deleted before the new record is added, so the store never holds
            // more than the one record loadScores reads.
            deleteScores();
            rs = RecordStore.openRecordStore("zmpplz", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            for (int i = 0; i < 8; i++) {
                dos.writeUTF((String) slots.elementAt(i * 2));
                dos.writeInt(((Integer) slots.elementAt(i * 2 + 1)).intValue());
            }
            dos.close();
            byte[] data = bos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    /**
     * Deletes the score store. The exception thrown when the store does not exist is ignored, so
     * calling this with no store is harmless.
     */
    public static void deleteScores() {
        if (guardRecords != Guards.values[12]) return;

        try {
            RecordStore.deleteRecordStore("zmpplz");
        } catch (Exception e) {}
    }

    /**
     * Writes the current run to its own record store, always deleting the previous one first.
     * savedLevel is copied from levelIndex even when nothing is written. The record is 34 bytes:
     * five ints, one long and three shorts, in the order loadProgress reads them.
     */
    public static void saveProgress() {
        if (guardRecords != Guards.values[12]) return;

        RecordStore rs = null;
        try {
            try {
                RecordStore.deleteRecordStore("fkmsnlz");
            } catch (Exception e) {}

            GameCanvas.savedLevel = GameCanvas.levelIndex;
            // Only levels 0 to 4 are saved. For levelIndex 5 or more the old save stays deleted
            // and saveLoaded becomes false.
            if (GameCanvas.levelIndex < 5) {
                rs = RecordStore.openRecordStore("fkmsnlz", true);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeInt(GameCanvas.levelIndex);
                dos.writeInt(GameCanvas.stageIndex);
                dos.writeInt(GameCanvas.lives);
                dos.writeInt(GameCanvas.streak);
                dos.writeInt(GameCanvas.score);
                dos.writeLong(GameCanvas.totalLevelTime);
                // writeShort keeps only the low 16 bits, so these totals round-trip only while
                // they fit a signed short.
                dos.writeShort(GameCanvas.totalCombos);
                dos.writeShort(GameCanvas.totalMaxCombo);
                dos.writeShort(GameCanvas.totalBestRun);
                dos.close();
                byte[] data = bos.toByteArray();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
                saveLoaded = true;
            } else {
                saveLoaded = false;
            }
        } catch (Exception e) {
            try { rs.closeRecordStore(); } catch (Exception ignored) {}
        }
    }

    /**
     * Restores the run saved by saveProgress into GameCanvas, reading fields in the same order
     * they were written. firstBonusHint and saveLoaded are cleared before reading. saveLoaded
     * becomes true only after the last field is read. If reading stops early, the fields already
     * read keep their new values and the rest keep their previous ones.
     */
    public static void loadProgress() {
        if (guardMusic != Guards.values[11]) return;

        RecordStore rs = null;
        GameCanvas.firstBonusHint = false;
        saveLoaded = false;

        try {
            rs = RecordStore.openRecordStore("fkmsnlz", false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            byte[] data = re.nextRecord();
            re.destroy();

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            GameCanvas.levelIndex = dis.readInt();
            GameCanvas.savedLevel = GameCanvas.levelIndex;
            GameCanvas.stageIndex = dis.readInt();
            GameCanvas.lives = dis.readInt();
            GameCanvas.streak = dis.readInt();
            GameCanvas.score = dis.readInt();
            GameCanvas.totalLevelTime = dis.readLong();
            GameCanvas.totalCombos = dis.readShort();
            GameCanvas.totalMaxCombo = dis.readShort();
            GameCanvas.totalBestRun = dis.readShort();
            saveLoaded = true;
            dis.close();
            rs.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Position at time elapsed on a move from start to end that accelerates, cruises, then
     * decelerates. Values are scaled by 170000 so integer division keeps precision. factor must be
     * positive and duration·factor at least 20+factor, otherwise t is 0 and the accel division
     * throws ArithmeticException. start and end must stay within about ±12600 so the scaled
     * position fits the int cast on return.
     */
    public static int simulateMotion(long start, long end, long duration, long elapsed, long factor) {
        if (guardWrap != Guards.values[10]) return 0;

        int scale = 170000;
        start *= scale;
        end *= scale;
        // At or after duration the exact end value is returned, so rounding in the phase formulas
        // never leaves a move short of its target.
        if (elapsed >= duration) return (int) (end / scale);

        // The three phases last t1, t and t1, and 2·t1 + t = t·(20+factor)/factor = duration.
        // Example: duration 300 and factor 10 give t = 100, t1 = 100 and t2 = 200, so each phase
        // takes a third.
        long t = (duration * factor) / (20L + factor);
        // accel is chosen so the three phases together cover exactly end − start. Example: start 0
        // and end 90 scale to 15,300,000, and accel = 1,530,000,000 / 2,000,000 = 765.
        long accel = ((end - start) * factor * factor) / (t * t * 100L + t * t * 10L * factor);
        long decel = -accel;
        // vel equals accel·t1, the speed reached at the end of the acceleration phase; in the
        // example it is 76,500.
        long vel = (accel * t * 10L) / factor;
        long t1 = 10L * t / factor;
        long t2 = t + t1;
        long pos;

        // Example: at elapsed 100, pos = 765·100²/2 = 3,825,000, which returns 22. At elapsed 200
        // the cruise adds 76,500·100, giving 11,475,000, which returns 67. At 300 the early return
        // gives 90.
        if (elapsed > t1) pos = start + ((accel * t1 * t1) / 2L);
        else pos = start + ((accel * elapsed * elapsed) / 2L);

        if (elapsed > t1 && elapsed <= t2) pos += vel * (elapsed - t1);
        if (elapsed > t1 && elapsed > t2) pos += vel * (t2 - t1);
        // The deceleration uses the same magnitude as the acceleration, so the speed reaches zero
        // at duration and the position reaches end.
        if (elapsed > t2) pos += vel * (elapsed - t2) + ((decel * (elapsed - t2) * (elapsed - t2)) / 2L);

        return (int) pos / scale;
    }

    /**
     * Limits value to the range min to max. max is applied first and min second, so if min exceeds
     * max the result is min: clampValue(5, 10, 3) gives 3, then 10.
     */
    public static int clampValue(int value, int min, int max) {
        if (guardRecords != Guards.values[12]) return 0;

        int result = value;
        if (value > max) result = max;
        if (result < min) result = min;
        return result;
    }

    /**
     * Returns a value from min up to but not including max; randomRange(3, 7) gives 3 to 6. When
     * max is not above min, min itself is returned. The modulus is taken of the absolute value of
     * random.nextInt().
     */
    public static int randomRange(int min, int max) {
        if (guardMusic != Guards.values[11]) return 0;

        return (max <= min) ? min : (Math.abs(random.nextInt()) % (max - min)) + min;
    }

    /**
     * Draws text with bitmap glyphs from MenuScreen.spriteTable, advancing a cursor by glyph width
     * plus one pixel per character. If any character has no glyph index or frame, or chineseMode
     * is set, it draws the whole string with the system font at the original x and y and stops.
     * Glyphs already drawn stay on screen. A null or empty text draws nothing.
     */
    public static void drawText(Graphics g, String text, int mode, int x, int y) {
        if (guardCharWidth != Guards.values[8]) return;

        if (text != null && text.length() > 0) {
            // The height of the marker character's mode-1 glyph is the common reference height;
            // each glyph is shifted down by this height minus its own.
            int baseHeight = MenuScreen.spriteTable[charGlyphIndex(MenuScreen.marker, 1)].height;
            int cursorX = x;
            for (int i = 0; i != text.length(); i++) {
                char ch = text.charAt(i);
                if ('\n' != ch) {
                    int glyph;
                    SpriteFrame frame;
                    if ((glyph = charGlyphIndex(ch, mode)) != -1 && (frame = MenuScreen.spriteTable[glyph]) != null && !chineseMode) {
                        // align glyphs of different heights on a common baseline
                        int offset = baseHeight - frame.height;
                        // These three characters sit one pixel lower than the common alignment.
                        if (ch == '\u00e7' || ch == '\u00c7' || ch == '\u00df') {
                            offset++;
                        }
                        // drawSprite skips ids in several ranges, including 107 to 207, so glyphs
                        // in those ranges only advance the cursor here.
                        drawSprite(g, glyph, cursorX, y + offset - 1);
                    } else {
                        // The fallback resets the clip to a fixed 240×320 area before drawing, so
                        // any narrower clip left by drawClipped is discarded.
                        g.setClip(0, 0, 240, 320);
                        g.setColor(7482994);
                        g.setFont(font);
                        g.drawString(text, x, y, 0);
                        return;
                    }
                    // A character missing from glyphChars advances by the marker's glyph width,
                    // keeping spacing consistent with the marker-based baseline.
                    if (MenuScreen.glyphChars.indexOf(ch) != -1) {
                        cursorX += glyphWidth(MenuScreen.glyphChars.indexOf(ch), mode) + 1;
                    } else {
                        cursorX += glyphWidth(MenuScreen.glyphChars.indexOf(MenuScreen.marker), mode) + 1;
                    }
                } else {
                    // A newline returns to the starting x and moves down one GameCanvas.lineHeight
                    // plus one pixel.
                    cursorX = x;
                    y += GameCanvas.lineHeight + 1;
                }
            }
        }
    }

    /**
     * Draws one atlas frame from GameCanvas.ingameImage. Ids 0–4, 6–9, 39–52, 107–207 and 234–240
     * return without drawing, as do ids whose frame is null. An id at or beyond the table length
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void drawSprite(Graphics g, int spriteId, int x, int y) {
        if (guardSaveSlots != Guards.values[13]) return;

        if (spriteId >= 107 && spriteId <= 207) return;
        if (spriteId >= 39 && spriteId <= 52) return;
        if (spriteId >= 6 && spriteId <= 9) return;
        if (spriteId >= 234 && spriteId <= 240) return;
        if (spriteId >= 0 && spriteId <= 4) return;

        // Stored before drawClipped runs, because drawClipped reads it to choose between the
        // trimmed height and the full frame height.
        currentSpriteId = spriteId;
        SpriteFrame frame;
        if ((frame = MenuScreen.spriteTable[spriteId]) == null) return;
        drawClipped(g, GameCanvas.ingameImage, x, y, frame.x, frame.y, frame.width, frame.height);
    }

    /**
     * Draws the source rectangle at x, y by clipping the whole image to the destination area,
     * trimmed to GameCanvas.clipX/clipY and clipWidth/clipHeight. clipWidth and clipHeight are
     * compared with x+w and y+h, so they act as the right and bottom edges, not as sizes.
     */
    private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        if (guardCharWidth != Guards.values[8]) return;

        // drawX and drawY keep the untrimmed position, so the image offset stays right while only
        // the clip shrinks. Example: with x = −5, clipX = 0 and width 20, the clip becomes x 0 and
        // width 15. The image is still placed at −5 − srcX, so source column srcX+5 lands at
        // screen column 0.
        int drawX = x;
        int drawY = y;
        int w = width;
        int h = height;
        if (x < GameCanvas.clipX) {
            // A frame lying wholly left of or above the clip edge is skipped without drawing.
            if (w + x <= GameCanvas.clipX) return;
            w += x - GameCanvas.clipX;
            x = GameCanvas.clipX;
        }
        if (y < GameCanvas.clipY) {
            if (h + y <= GameCanvas.clipY) return;
            h += y - GameCanvas.clipY;
            y = GameCanvas.clipY;
        }
        if (h + y >= GameCanvas.clipHeight) h = GameCanvas.clipHeight - y;
        if (w + x >= GameCanvas.clipWidth) w = GameCanvas.clipWidth - x;
        if (x >= GameCanvas.clipWidth) return;
        if (y >= GameCanvas.clipHeight) return;

        // Ids 28, 29, 30 and 357 clip to their full frame height rather than the trimmed h.
        // loadSpriteTable gives these ids fixed 51×88 frames.
        if (currentSpriteId != 28 && currentSpriteId != 29 && currentSpriteId != 30 && currentSpriteId != 357) {
            g.setClip(x, y, w, h);
        } else {
            g.setClip(x, y, w, MenuScreen.spriteTable[currentSpriteId].height);
        }
        g.drawImage(image, drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilds MenuScreen.stringTable from the resource "/res" + path and returns how many entries
     * were parsed, or 0 on failure. The old table is replaced before reading, so a failed load
     * leaves an empty table, and getText then returns null for every id.
     */
    public static int loadTexts(String path) {
        if (guardRecords != Guards.values[12]) return 0;

        MenuScreen.stringTable = new Hashtable();
        int count = 0;
        try {
            // The path starts with "/", so the resource is looked up from the resource root rather
            // than relative to any class package.
            InputStream in = Class.forName("java.lang.Object").getResourceAsStream("/res" + path);
            count = parseTexts(readUtf16Chars(in));
            in.close();
        } catch (Exception e) {}
        return count;
    }

    // Skips the two-byte order mark, then reads little-endian UTF-16 units.
    private static char[] readUtf16Chars(InputStream in) throws IOException {
        // An odd final byte pairs with −1 from read(), which sets the high byte of that last char
        // to 0xFF.
        if (guardCharWidth != Guards.values[8]) return null;

        StringBuffer buffer = new StringBuffer();
        in.read();
        in.read();
        int low;
        while ((low = in.read()) != -1) {
            // Shift binds tighter than OR, so the second byte of each pair becomes the high byte
            // of the char.
            buffer.append((char) (low | in.read() << 8));
        }
        return buffer.toString().toCharArray();
    }

    /**
     * Returns a text as a String, or null if the id is not in the table. With remove set, the
     * entry is deleted, so a later request for the same id returns null.
     */
    public static String getText(int id, boolean remove) {
        if (guardRecords != Guards.values[12]) return null;

        char[] chars;
        if ((chars = getTextChars(id, remove)) == null) return null;
        return new String(chars);
    }

    /**
     * Returns the array stored in the table itself, so changing its contents changes the text for
     * every later caller. An id never loaded gives null.
     */
    public static char[] getTextChars(int id, boolean remove) {
        if (guardCharWidth != Guards.values[8]) return null;

        Integer key = new Integer(id);
        char[] chars = (char[]) MenuScreen.stringTable.get(key);
        if (remove) {
            MenuScreen.stringTable.remove(key);
        }
        return chars;
    }

    // Entries start with "[id]"; "[[" stands for a literal bracket.
    private static int parseTexts(char[] chars) {
        // Example: "[1]\nHi\n[2]\nYo" yields key 1 → "\nHi" and key 2 → "\nYo", and returns 2. The
        // character after each ']' is kept, so each text starts with the break after its tag.
        // Carriage returns are dropped everywhere. If no tag precedes the text, the final put with
        // a null key throws, is caught, and 0 is returned.
        if (guardCostTables != Guards.values[9]) return 0;

        int count = 0;
        Integer key = null;
        StringBuffer buffer = new StringBuffer();
        try {
            for (int i = 0; i < chars.length; i++) {
                // A single '[' ends the previous entry. One trailing '\n' is removed before
                // storing, but the last entry in the file is stored after the loop without that
                // trimming.
                if (chars[i] == '[' && chars[i + 1] != '[') {
                    if (key != null) {
                        if (buffer.charAt(buffer.length() - 1) == '\n') {
                            buffer.deleteCharAt(buffer.length() - 1);
                        }
                        MenuScreen.stringTable.put(key, buffer.toString().toCharArray());
                        key = null;
                        buffer = new StringBuffer();
                        count++;
                    }
                    for (int j = i + 1; j < chars.length; j++) {
                        if (chars[j] == ']') {
                            // i jumps to the character after ']', and the shared append step below
                            // adds that character unless it is '\r'. A non-numeric tag throws
                            // NumberFormatException, which ends parsing and returns the count so
                            // far.
                            key = Integer.valueOf(new String(chars, i + 1, j - i - 1));
                            i = j + 1;
                            break;
                        }
                    }
                } else if (chars[i] == '[' && chars[i + 1] == '[') {
                    // For "[[", the first bracket is skipped and the second is appended as literal
                    // text.
                    i++;
                }
                if (chars[i] != '\r') {
                    buffer.append(chars[i]);
                }
            }
            MenuScreen.stringTable.put(key, buffer.toString().toCharArray());
            // The +1 counts the final entry, which is stored outside the loop.
            return count + 1;
        } catch (Exception e) {}
        return count;
    }

    /**
     * Reads sprite rectangles from "/res/gfx.obj" into MenuScreen.resourceTable, keyed by id. The
     * file holds a length-prefixed header string and a group count, then for each group a name
     * string, a frame count, and per frame five little-endian ints: id, x, y, w, h. Several ids
     * get adjusted or fixed rectangles, and a repeated id overwrites the earlier entry. Any
     * failure prints a stack trace and leaves the entries read so far.
     */
    public static void loadSpriteTable() {
        if (guardCharWidth != Guards.values[8]) return;

        try {
            MenuScreen.resourceTable = new Hashtable();
            InputStream in = ZMIDlet.instance.getClass().getResourceAsStream("/res/gfx.obj");
            DataInputStream dis = new DataInputStream(in);
            // The header and group name strings are read only to skip past them.
            readString(dis);
            int groupCount = readIntLE(dis);
            for (int i = 0; i != groupCount; i++) {
                readString(dis);
                int frameCount = readIntLE(dis);
                for (int j = 0; j != frameCount; j++) {
                    int id = readIntLE(dis);
                    int x = readIntLE(dis);
                    int y = readIntLE(dis);
                    int w = readIntLE(dis);
                    int h = readIntLE(dis);
                    // Ids 89 and 100 are moved and enlarged relative to the file values; every
                    // other id not named below keeps its file rectangle.
                    if (id == 89) {
                        y -= 4;
                        w -= 2;
                        h += 2;
                    } else if (id == 100) {
                        y -= 4;
                        x -= 3;
                        w += 3;
                        h += 2;
                    } else if (id != 28 && id != 29 && id != 30) {
                        if (id == 357) {
                            x = 0;
                            y = 0;
                            w = 51;
                            h = 88;
                        } else if (id == 65) {
                            x = 270;
                            y = 0;
                            w = 47;
                            h = 47;
                        } else if (id != 64 && id != 66 && id != 67) {
                            if (id == 93) {
                                x = 186;
                                y = 153;
                                h = 16;
                                w = 16;
                            }
                        } else {
                            // Ids 64, 66 and 67 are shifted 9 pixels right and given width 40; 65
                            // and 93 get fixed rectangles.
                            x += 9;
                            w = 40;
                        }
                    } else {
                        x = 52;
                        y = 0;
                        w = 51;
                        h = 88;
                    }
                    MenuScreen.resourceTable.put(new Integer(id), new SpriteFrame(x, y, w, h));
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a string prefixed by a little-endian int length and decodes its bytes with the
     * platform default charset. A length of 0 gives an empty string; a negative length throws
     * NegativeArraySizeException.
     */
    private static String readString(DataInputStream dis) throws IOException {
        if (guardCharWidth != Guards.values[8]) return null;

        int length;
        byte[] bytes = new byte[length = readIntLE(dis)];
        for (int i = 0; i != length; i++) {
            bytes[i] = dis.readByte();
        }
        return new String(bytes);
    }

    // Reads a little-endian int.
    private static int readIntLE(DataInputStream dis) throws IOException {
        // Converts the big-endian value readInt produced into a little-endian one by swapping its
        // four bytes. Example: file bytes 01 00 00 00 read as 0x01000000 and swap to 1.
        if (guardRecords != Guards.values[12]) return 0;

        int value = dis.readInt();
        return (value & 0xff) << 24 | (value >> 8 & 0xff) << 16 | (value >> 16 & 0xff) << 8 | value >> 24 & 0xff;
    }

    /**
     * Turns resourceTable into an array indexed by sprite id, with null wherever no frame was
     * loaded. The first pass finds the largest id, and the second fills the slots. An empty table
     * gives a one-element array holding null. resourceTable is set to null afterwards, so
     * loadSpriteTable must run again before any second call.
     */
    public static SpriteFrame[] buildSpriteArray() {
        if (guardSaveSlots != Guards.values[13]) return null;

        int maxId = 0;
        Hashtable table = MenuScreen.resourceTable;
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            int id = ((Integer) keys.nextElement()).intValue();
            if (id > maxId) {
                maxId = id;
            }
        }
        SpriteFrame[] frames = new SpriteFrame[maxId + 1];
        Enumeration keys2 = table.keys();
        while (keys2.hasMoreElements()) {
            Integer key = (Integer) keys2.nextElement();
            frames[key.intValue()] = (SpriteFrame) table.get(key);
        }
        MenuScreen.resourceTable = null;
        return frames;
    }

    /**
     * Fills typeIcons slots 0 to 14 with sprite ids. These are the same ids charGlyphIndex returns
     * for the symbols ^ $ № ~ ¢ _ } { > | < ¤ = & £, in that order.
     */
    public static void initSymbolGlyphs() {
        if (guardCostTables != Guards.values[9]) return;

        GameCanvas.typeIcons[0] = 73;
        GameCanvas.typeIcons[1] = 74;
        GameCanvas.typeIcons[2] = 75;
        GameCanvas.typeIcons[3] = 76;
        GameCanvas.typeIcons[4] = 77;
        GameCanvas.typeIcons[5] = 78;
        GameCanvas.typeIcons[6] = 79;
        GameCanvas.typeIcons[7] = 80;
        GameCanvas.typeIcons[8] = 81;
        GameCanvas.typeIcons[9] = 82;
        GameCanvas.typeIcons[10] = 83;
        GameCanvas.typeIcons[11] = 84;
        GameCanvas.typeIcons[12] = 102;
        GameCanvas.typeIcons[13] = 103;
        GameCanvas.typeIcons[14] = 233;
    }

    /**
     * Records name as the current theme, releases any previous player, then creates, realizes and
     * prefetches a MIDI player for "/res" + name + ".mid". name must begin with "/" to form that
     * path. Any failure, including a missing resource, clears musicAvailable.
     */
    private static void loadMusic(String name, int loops) {
        if (guardCostTables != Guards.values[9]) return;

        MenuScreen.currentTheme = name;
        try {
            if (musicPlayer != null) {
                // stop, deallocate and close run in that order, and only for a player that is not
                // already closed.
                if (musicPlayer.getState() != Player.CLOSED) {
                    musicPlayer.stop();
                    musicPlayer.deallocate();
                    musicPlayer.close();
                }
                musicPlayer = null;
            }
            musicPlayer = Manager.createPlayer(ZMIDlet.instance.getClass()
                    .getResourceAsStream("/res" + name + ".mid"), "audio/midi");
            musicPlayer.realize();
            // loops is passed directly to the player's loop count, where −1 means loop
            // indefinitely under the Mobile Media API.
            musicPlayer.setLoopCount(loops);
            musicPlayer.prefetch();
            musicAvailable = true;
        } catch (Exception e) {
            musicAvailable = false;
        }
    }

    /**
     * Starts MenuScreen.currentTheme only when sound is enabled and music is still available. It
     * reloads the theme through loadMusic on every call, so each play starts from a freshly
     * created player. A MediaException from start is printed. Any other error leads to a 300 ms
     * pause instead.
     */
    public static void playMusic(int loops) {
        if (guardMusic != Guards.values[11]) return;

        if (MenuScreen.soundEnabled && musicAvailable) {
            try {
                loadMusic(MenuScreen.currentTheme, loops);
                try {
                    musicPlayer.start();
                    try {
                        // A short pause after start gives the player time to begin before the
                        // caller continues.
                        Thread.sleep(100L);
                    } catch (Exception e) {}
                } catch (MediaException e) {
                    System.out.println("MediaException: " + e);
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(300L);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Stops and closes the current player and clears the reference. If stop, deallocate or close
     * throws, musicPlayer is left set and the thread pauses for 300 ms.
     */
    public static void stopMusic() {
        if (guardCharWidth != Guards.values[8]) return;

        try {
            if (musicPlayer != null && musicPlayer.getState() != Player.CLOSED) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
            }
            musicPlayer = null;
        } catch (Exception e) {
            try {
                Thread.sleep(300L);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Flips MenuScreen.soundEnabled and rebuilds the menu through MenuScreen.loadMenu. It does not
     * stop or start music itself; playMusic checks the flag on its next call.
     */
    public static void toggleSound() {
        if (guardRecords != Guards.values[12]) return;

        MenuScreen.soundEnabled = !MenuScreen.soundEnabled;
        MenuScreen.loadMenu();
    }
}
