/*
 * Calls MainClass.layoutFrames to check how a frame table and an image become (w, h, x, y)
 * entries. It also calls RaceCanvas.readTextLine on a small text to check how a line is found by
 * block and index.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class LayoutTest {
  static Image image;

  @BeforeClass
  public static void phone() throws Exception {
    start();
    // A 10 x 60 image keeps the worked numbers small.
    image = Image.createImage(10, 60);
  }

  static short[] layout(short[] frames, int count, Image tex) throws Exception {
    return (short[]) call(null, type("MainClass"), "layoutFrames", frames, count, tex);
  }

  @Test
  public void framesAreStripsSizesOrColumns() throws Exception {
    // With no table, count 3 splits the image into 3 strips of 60 / 3 = 20 pixels.
    assertArrayEquals(new short[] {10, 20, 0, 0, 10, 20, 0, 20, 10, 20, 0, 40}, layout(null, 3, image));
    // A count of 0 returns the whole image as one frame at the origin.
    assertArrayEquals(new short[] {10, 60, 0, 0}, layout(null, 0, image));
    // A table starting with -1 gives back only the image's width and height.
    assertArrayEquals(new short[] {10, 60}, layout(new short[] {-1, 0}, 2, image));
    // Count 1 gives back the first pair alone.
    assertArrayEquals(new short[] {4, 30}, layout(new short[] {4, 30, 6, 30}, 1, image));
    // A frame that passes the bottom starts a new column beside the widest one above.
    assertArrayEquals(new short[] {4, 30, 0, 0, 6, 30, 0, 30, 5, 30, 6, 0},
        layout(new short[] {4, 30, 6, 30, 5, 30}, 3, image));
    // Pairs are used again from the start.
    assertArrayEquals(new short[] {4, 20, 0, 0, 6, 20, 0, 20, 4, 20, 0, 40}, layout(new short[] {4, 20, 6, 20}, 3, image));
    // No image: a 1 x 1 base.
    assertArrayEquals(new short[] {1, 1, 0, 0}, layout(null, 1, null));
  }

  @Test
  public void textLinesAreFoundByBlockAndLine() throws Exception {
    byte[] text = (byte[]) get("RaceCanvas", "textBytes");
    // textBytes is static and shared with the running game, so the finally block puts the game's
    // text back.
    try {
      set("RaceCanvas", "textBytes", "A\r\nBC\r\n|D\r\n\u00e9F\r\n".getBytes("ISO-8859-1"));
      String[] lines = new String[3];
      // Lines starting with "|" separate the blocks: block 0 holds "A" and "BC", block 1 holds "D"
      // and "éF". The first argument is the line and the second the block, so (1, 0) gives "BC".
      lines[0] = (String) call(null, type("RaceCanvas"), "readTextLine", (byte) 1, (byte) 0);
      lines[1] = (String) call(null, type("RaceCanvas"), "readTextLine", (byte) 0, (byte) 1);
      lines[2] = (String) call(null, type("RaceCanvas"), "readTextLine", (byte) 1, (byte) 1);
      // é is the single byte 233 in ISO-8859-1 and must come back as the same character.
      assertArrayEquals(new String[] {"BC", "D", "\u00e9F"}, lines);
    } finally {
      set("RaceCanvas", "textBytes", text);
    }
  }
}
