/*
 * Holds a practice race, turns every tile of the circuit into one surface type, and puts the
 * player back on the grid at speed 3000. Each test then steps the player's Car by hand: grass
 * slows and then throws the rider off, gravel throws him off at once and he restarts near his
 * saved point, a wall turns him to heading 31 and cuts his speed.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class SurfaceTest {
  static short[] tiles;
  static short[] saved;

  @BeforeClass
  public static void practice() throws Exception {
    heldRace(0);
    tiles = (short[]) get("RaceCanvas", "tileMap");
    saved = tiles.clone();
  }

  /** Rider 0 back on the grid, every tile of the circuit turned to the given type. */
  static void onGrid(int type) throws Exception {
    for (int cell = 0; cell < tiles.length; cell++) {
      // The low 5 bits hold the surface type; the mask keeps the rest of each tile from the saved
      // copy.
      tiles[cell] = (short) (saved[cell] & ~0x1F | type);
    }
    Object canvas = get("RaceCanvas", "instance");
    short x = (short) call(canvas, canvas.getClass(), "gridCoordinate", (byte) 0, 5, (byte) 0);
    // The last argument picks the coordinate: 0 for x, 1 for y.
    short y = (short) call(canvas, canvas.getClass(), "gridCoordinate", (byte) 0, 5, (byte) 1);
    call(rider(0), type("Car"), "initCar", x, y, (byte) 0, (byte) 24, (byte) 0);
    setRider(0, "speed", 3000);
  }

  @Test
  public void grassSlowsThenThrowsTheRiderOff() throws Exception {
    onGrid(2);
    step(0, 1);
    assertEquals(2, rider(0, "terrainType"));
    int speed = rider(0, "speed");
    assertTrue(speed < 3000);
    // Five more steps on grass keep him riding, but slower still.
    step(0, 5);
    assertEquals(0, rider(0, "phase"));
    assertTrue(rider(0, "speed") < speed);
    step(0, 2);
    // Two steps later he is thrown off (phase 1).
    assertEquals(1, rider(0, "phase"));
  }

  @Test
  public void gravelThrowsTheRiderOffAndHeRestartsOnTheLine() throws Exception {
    onGrid(1);
    step(0, 1);
    assertEquals(1, rider(0, "phase"));
    // The road is restored first, so the restart lands on road.
    System.arraycopy(saved, 0, tiles, 0, tiles.length);
    // At most 80 steps, so a rider who never restarts fails the asserts below instead of looping
    // forever.
    for (int i = 0; i < 80 && rider(0, "phase") != 0; i++) {
      step(0, 1);
    }
    // Back on the road at the point saved on the racing line, blinking, and ridden on from there.
    assertEquals(0, rider(0, "phase"));
    assertEquals(0, rider(0, "terrainType"));
    // After the restart, penaltyTimer is 36.
    assertEquals(36, rider(0, "penaltyTimer"));
    // worldX and worldY are 16.16, so shifting by 16 gives pixels to compare with savedX and
    // savedY; the restart must fall within 13 pixels.
    int dx = (rider(0, "worldX") >> 16) - rider(0, "savedX");
    int dy = (rider(0, "worldY") >> 16) - rider(0, "savedY");
    assertTrue(dx * dx + dy * dy <= 13 * 13);
  }

  @Test
  public void wallTurnsTheRiderBack() throws Exception {
    onGrid(3);
    step(0, 1);
    assertEquals(3, rider(0, "terrainType"));
    assertEquals(31, rider(0, "heading"));
    // The wall also caps the speed at 2000.
    assertTrue(rider(0, "speed") <= 2000);
  }
}
