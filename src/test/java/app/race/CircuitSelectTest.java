/*
 * Checks the circuit-select screen. Keys 8 and 2 step through circuits 0 to 5, wrapping past the
 * seventh circuit while flags[6] is 0 and listing it once the flag is set. The right soft key on a
 * locked circuit leaves the screen in place, and the left soft key goes back to the menu.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class CircuitSelectTest {
  @Test
  public void listWrapsLockedCircuitsDoNotStartAndBackReturns() throws Exception {
    start();
    toMenu();
    tap(RIGHT_SOFT);
    tap(RIGHT_SOFT);
    waitFor(() -> num("RaceCanvas", "phase") == 3, 5);
    // Each tap of 8 moves one circuit down, from 0 up to 5.
    for (int level = 1; level <= 5; level++) {
      tap('8');
      assertEquals(level, num("RaceCanvas", "selectedLevel"));
    }
    // The seventh circuit is locked: the list wraps past it both ways.
    tap('8');
    assertEquals(0, num("RaceCanvas", "selectedLevel"));
    tap('2');
    assertEquals(5, num("RaceCanvas", "selectedLevel"));
    // Circuit 5 is locked in the default store (flags[5] is 0), so the right soft key leaves the
    // phase at 3.
    tap(RIGHT_SOFT);
    steps(3);
    assertEquals(3, num("RaceCanvas", "phase"));
    // Once open, it is in the list.
    ((byte[]) get("MainClass", "flags"))[6] = 1;
    tap('8');
    assertEquals(6, num("RaceCanvas", "selectedLevel"));
    tap('8');
    assertEquals(0, num("RaceCanvas", "selectedLevel"));
    tap('2');
    assertEquals(6, num("RaceCanvas", "selectedLevel"));
    ((byte[]) get("MainClass", "flags"))[6] = 0;
    tap(LEFT_SOFT);
    // Going back to the menu also resets selectedLevel to 0.
    waitFor(() -> num("RaceCanvas", "phase") == 1, 5);
    assertEquals(0, num("RaceCanvas", "selectedLevel"));
  }
}
