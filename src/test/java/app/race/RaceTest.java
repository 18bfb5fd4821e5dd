/*
 * Rides a full race slowly, so the player finishes last. It checks that all six riders finish with
 * ranks equal to their places and that their times never decrease. Leaving the results must store
 * the player's time as the new three-lap best and open the second circuit.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class RaceTest {
  @Test
  public void otherRidersFinishAndABetterTimeIsTheNewBestAndOpensTheNextCircuit() throws Exception {
    start();
    toMenu();
    int[][] best = (int[][]) get("MainClass", "bestTimes");
    // Raising the stored best from the default 150000 (50000 * 3) lets even a slow ride beat it.
    best[0][0] = 600000;
    race(1);
    assertEquals(6, num("Car", "carCount"));
    // Ridden slowly, the player is the last to finish, after all five others.
    ride(true, 300);
    assertEquals(9, num("RaceCanvas", "phase"));
    byte[] order = (byte[]) get("Car", "carOrder");
    int previous = 0;
    for (int place = 0; place < 6; place++) {
      assertEquals(1, rider(order[place], "finished"));
      assertEquals(place, rider(order[place], "rank"));
      int time = rider(order[place], "totalTime");
      // Each place's total time is no less than the one before it.
      assertTrue(time >= previous);
      previous = time;
    }
    int time = rider(0, "totalTime");
    assertTrue(time < 600000);
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 5, 5);
    // Row 0 of bestTimes holds the three-lap times, and column 0 is this circuit.
    assertEquals(time, best[0][0]);
    assertEquals(1, ((byte[]) get("MainClass", "flags"))[1]);
    steps(5);
    // Key 5 leaves the record screen (phase 5) for the menu.
    tap('5');
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
  }
}
