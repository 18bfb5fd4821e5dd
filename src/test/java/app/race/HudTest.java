/*
 * Holds a race, paints the speedometer into an off-screen image, and reads the four digit fields
 * that drawSpeedometer sets. The first test checks the lap timer; the second checks the gap to the
 * rider ahead, then the gap behind, and the blinking of a fresh gap.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class HudTest {
  static Object canvas;
  static Graphics g;

  @BeforeClass
  public static void race() throws Exception {
    heldRace(1);
    canvas = get("RaceCanvas", "instance");
    g = Image.createImage(176, 205).getGraphics();
    set("RaceCanvas", "screenGfx", g);
    set("RaceCanvas", "frameCounter", 41);
  }

  static String timer() throws Exception {
    call(canvas, canvas.getClass(), "drawSpeedometer", g);
    // Joins the digits as minutes, tens of seconds, seconds and tenths.
    return "" + canvas("minutesDigit") + canvas("tenSecondsDigit") + canvas("secondsDigit") + canvas("tenthsDigit");
  }

  @Test
  public void timerShowsMinutesSecondsAndTenths() throws Exception {
    set("RaceCanvas", "bonusCountdown", (short) 0);
    // 83456 is 1 min 23.456 s, which shows as 1, 2, 3, 4 when bonusCountdown is 0.
    setRider(0, "lapTime", 83456);
    assertEquals("1234", timer());
  }

  @Test
  public void gapsGoToTheRiderAheadThenBehind() throws Exception {
    set("Car", "carOrder", new byte[] {1, 0, 2, 3, 4, 5});
    for (int i = 0; i < 6; i++) {
      // Rider 0 has 100000 and rider 1 has 112345, so with the player second the gap ahead is
      // 12345, shown as 0:12.3.
      setRider(i, "totalTime", 100000 + i * 12345);
      setRider(i, "lapCount", (byte) 2);
    }
    set("RaceCanvas", "gapMode", (short) 0);
    set("RaceCanvas", "bonusCountdown", (short) 1);
    assertEquals("0123", timer());
    assertEquals(1, num("RaceCanvas", "gapMode"));
    // A fresh gap blinks on even frames.
    set("RaceCanvas", "frameCounter", 42);
    // On an even frame each digit is -1, which blanks the gap.
    assertEquals("-1-1-1-1", timer());
    set("RaceCanvas", "frameCounter", 41);
    set("RaceCanvas", "bonusCountdown", (short) 1);
    // Rider 2, behind, has 124690, a gap of 24690, shown as 0:24.6; gapMode then moves on to 2.
    assertEquals("0246", timer());
    assertEquals(2, num("RaceCanvas", "gapMode"));
    // The leader sees the gap behind only to a rider on the same lap.
    set("Car", "carOrder", new byte[] {0, 1, 2, 3, 4, 5});
    set("RaceCanvas", "gapMode", (short) 0);
    set("RaceCanvas", "bonusCountdown", (short) 1);
    // With the rider behind a lap down, no gap is shown and gapMode stays 0.
    setRider(1, "lapCount", (byte) 1);
    timer();
    assertEquals(0, num("RaceCanvas", "gapMode"));
  }
}
