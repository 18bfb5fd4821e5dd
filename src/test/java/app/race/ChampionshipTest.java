package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ChampionshipTest {
  @Test
  public void qualifyingRacePointsStandingsAndFinalScreen() throws Exception {
    start();
    toMenu();
    race(2);
    assertEquals(1, num("RaceCanvas", "raceStartFlag"));
    assertEquals(1, num("RaceCanvas", "totalLaps"));
    ride(false, 100);
    assertEquals(9, num("RaceCanvas", "phase"));
    assertEquals(2, rider(0, "lapCount"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 3, 5);
    assertEquals(0, num("RaceCanvas", "raceStartFlag"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 4, 5);
    assertEquals(3, num("RaceCanvas", "totalLaps"));
    ride(true, 300);
    // Points by finishing place.
    byte[] order = (byte[]) get("Car", "carOrder");
    short[] points = (short[]) get("GameConstants", "pointsTable");
    for (int place = 0; place < 6; place++) {
      assertEquals(points[place], rider(order[place], "score"));
    }
    assertEquals(0, num("RaceCanvas", "resultsPage"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "resultsPage") == 1, 5);
    byte[] standings = (byte[]) get("Car", "sortOrder");
    assertArrayEquals(order, Arrays.copyOf(standings, 6));
    // Only the first circuit is open: the championship ends.
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 8, 5);
    steps(5);
    tap('5');
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
  }
}
