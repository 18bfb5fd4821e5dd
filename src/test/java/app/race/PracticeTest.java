/*
 * Rides a practice race by keys until the results, then checks the finish, the lap count and the
 * best lap. The best lap must beat the circuit's default and fit three times into the total time.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {
  @Test
  public void riderSteeredThroughTheCornersCompletesTheLaps() throws Exception {
    start();
    toMenu();
    race(0);
    // Practice puts the player on the circuit alone.
    assertEquals(1, num("Car", "carCount"));
    ride(false, 150);
    assertEquals(9, num("RaceCanvas", "phase"));
    assertEquals(1, rider(0, "finished"));
    // Three laps done leave lapCount at 4.
    assertEquals(4, rider(0, "lapCount"));
    // The results list the best lap, which beats the circuit's default best lap.
    int best = rider(0, "bestLap");
    assertTrue(best > 0 && best < ((int[]) get("GameConstants", "BASE_LAP_TIMES"))[0]);
    // None of the three laps is shorter than the best one, so three best laps cannot exceed the
    // total time.
    assertTrue(best * 3 <= rider(0, "totalTime"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
  }
}
