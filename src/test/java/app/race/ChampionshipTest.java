/*
 * Plays a championship through the emulated phone: a one-lap qualifying ride, a three-lap race
 * ridden slowly, a points check against pointsTable, a standings check, and the final screen. A
 * second run uses reflection to mark the player finished in a five-lap race with a set time. It
 * checks that the time is stored as the circuit's best and that the next circuit's flag is set.
 */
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
    // Championship mode opens with a single qualifying lap, marked by raceStartFlag 1.
    assertEquals(1, num("RaceCanvas", "raceStartFlag"));
    assertEquals(1, num("RaceCanvas", "totalLaps"));
    ride(false, 100);
    assertEquals(9, num("RaceCanvas", "phase"));
    // Finishing the one qualifying lap leaves lapCount at 2.
    assertEquals(2, rider(0, "lapCount"));
    tap(RIGHT_SOFT);
    // From the qualifying results, the right soft key leads to circuit select (phase 3) and clears
    // the qualifying flag.
    waitFor(() -> num("RaceCanvas", "phase") == 3, 5);
    assertEquals(0, num("RaceCanvas", "raceStartFlag"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 4, 5);
    // The race itself runs the default three laps.
    assertEquals(3, num("RaceCanvas", "totalLaps"));
    ride(true, 300);
    // Points by finishing place.
    byte[] order = (byte[]) get("Car", "carOrder");
    short[] points = (short[]) get("GameConstants", "pointsTable");
    for (int place = 0; place < 6; place++) {
      // order[place] is the index of the rider in that place, so the winner must hold 10 points
      // and the sixth 1.
      assertEquals(points[place], rider(order[place], "score"));
    }
    assertEquals(0, num("RaceCanvas", "resultsPage"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "resultsPage") == 1, 5);
    byte[] standings = (byte[]) get("Car", "sortOrder");
    // After one race, the standings equal the finishing order because the points fall strictly by
    // place: 10, 6, 4, 3, 2, 1.
    assertArrayEquals(order, Arrays.copyOf(standings, 6));
    // Only the first circuit is open: the championship ends.
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 8, 5);
    steps(5);
    // Key 5 leaves the final screen (phase 8) for the main menu.
    tap('5');
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
    // A five-lap record, settled by hand, still counts after the results have been painted a few
    // times: it is stored and opens the next circuit.
    Object game = get("MainClass", "instance");
    // A lap count of 5 selects row 1 of bestTimes, since each row holds 3 + 2 * row laps.
    field(game.getClass(), "lapCount").set(game, (byte) 5);
    race(2);
    set("RaceCanvas", "overlay", (byte) 127);
    // With overlay at 127 the race is held, so the fields set below are not overwritten by game
    // steps.
    steps(1);
    set("RaceCanvas", "raceStartFlag", (byte) 0);
    set("RaceCanvas", "resultsPage", (byte) 0);
    setRider(0, "finished", (byte) 1);
    setRider(0, "totalTime", 1000);
    set("Car", "finishTimer", (short) 2);
    // One direct updateRace call with the player finished at 1000 and finishTimer at 2; the phase
    // 9 wait shows that this reaches the results.
    call(get("RaceCanvas", "instance"), type("RaceCanvas"), "updateRace");
    set("RaceCanvas", "overlay", (byte) 0);
    waitFor(() -> num("RaceCanvas", "phase") == 9, 5);
    steps(5);
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 5, 5);
    // 1000 beats the five-lap default of 250000 (50000 * 5) for circuit 0.
    assertEquals(1000, ((int[][]) get("MainClass", "bestTimes"))[1][0]);
    assertEquals(1, ((byte[]) get("MainClass", "flags"))[1]);
  }
}
