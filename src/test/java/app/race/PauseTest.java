/*
 * Pauses a practice race with the left soft key and checks that frames and the player's position
 * stop moving. The right soft key resumes the race. A second pause then takes the second item,
 * which leaves for the menu and clears the overlay.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
  @Test
  public void softKeyPausesResumeContinuesQuitLeaves() throws Exception {
    start();
    toMenu();
    race(0);
    waitFor(() -> num("RaceCanvas", "frameCounter") > 40, 10);
    tap(LEFT_SOFT);
    assertNotEquals(0, num("RaceCanvas", "overlay"));
    int frame = num("RaceCanvas", "frameCounter");
    int x = rider(0, "worldX");
    Thread.sleep(800);
    // After 800 ms the frame counter and worldX are unchanged, so the game loop is not stepping.
    assertEquals(frame, num("RaceCanvas", "frameCounter"));
    assertEquals(x, rider(0, "worldX"));
    tap(RIGHT_SOFT);
    assertEquals(0, num("RaceCanvas", "overlay"));
    steps(3);
    // Three steps after resuming, the rider has moved.
    assertNotEquals(x, rider(0, "worldX"));
    tap(RIGHT_SOFT);
    tap('8');
    // Key 8 moves the pause selection to its second item, the one that leaves the race.
    assertEquals(1, num("RaceCanvas", "pauseSelection"));
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
    assertEquals(0, num("RaceCanvas", "overlay"));
  }
}
