/*
 * Holds a race and calls Car.checkCollisions directly on riders 0 and 1, placed a chosen gap apart
 * at chosen speeds, with riders 2 to 5 far away. The tests check three outcomes: a large speed
 * difference throws both riders off (phase 1); a small one slows the rider behind to 1600 and
 * leaves the other in place; a faster rider close behind in the same lane gets blockLevel 8.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollisionTest {
  @BeforeClass
  public static void race() throws Exception {
    heldRace(1);
  }

  /** Riders 0 and 1 gap pixels apart, the others far away. */
  static void pair(int gap, int speed0, int speed1) throws Exception {
    int x = rider(0, "worldX");
    int y = rider(0, "worldY");
    for (int i = 0; i < 6; i++) {
      // Positions are 16.16 fixed point, and the shift binds after the multiply: with gap 3, rider
      // 1 sits at x + (3 << 16), rider 2 at x + (1000 << 16).
      setRider(i, "worldX", x + (i < 2 ? i * gap << 16 : i * 500 << 16));
      setRider(i, "worldY", y);
      setRider(i, "phase", (byte) 0);
      setRider(i, "penaltyTimer", (byte) 0);
      // Rider 1 is given rank 0 and rider 0 rank 1, so rider 0 counts as the one behind.
      setRider(i, "rank", (byte) (i == 0 ? 1 : i == 1 ? 0 : i));
    }
    setRider(0, "speed", speed0);
    setRider(1, "speed", speed1);
    call(null, type("Car"), "checkCollisions");
  }

  @Test
  public void aHardKnockThrowsBothOff() throws Exception {
    // A speed difference of 1400.
    pair(3, 3000, 1600);
    assertEquals(1, rider(0, "phase"));
    assertEquals(1, rider(1, "phase"));
  }

  @Test
  public void aLightTouchPushesBackTheOneBehind() throws Exception {
    // Only 100 apart: rider 0, ranked behind, is cut to 1600, while rider 1 keeps both its speed
    // and its position.
    pair(3, 2000, 2100);
    int x = rider(1, "worldX");
    assertEquals(0, rider(0, "phase"));
    assertEquals(0, rider(1, "phase"));
    assertEquals(1600, rider(0, "speed"));
    assertEquals(2100, rider(1, "speed"));
    assertEquals(x, rider(1, "worldX"));
  }

  @Test
  public void aFasterRiderCloseBehindInTheSameLaneIsHeldBack() throws Exception {
    ((int[]) field(type("Car"), "laneDistance").get(rider(0)))[0] = 0;
    ((int[]) field(type("Car"), "laneDistance").get(rider(1)))[0] = 0;
    // The lane distances are zeroed above, so both riders share a lane; rider 0 is 200 faster and
    // 20 pixels away.
    pair(20, 2000, 1800);
    assertEquals(8, rider(0, "blockLevel"));
  }
}
