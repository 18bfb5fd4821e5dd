/*
 * Checks the start-up sequence: the title screen (phase 7) waits for key 5, loading (phase 2)
 * follows, then the main menu (phase 1) opens on level 0, item 1.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
  @Test
  public void titleThenLoadingThenMainMenu() throws Exception {
    start();
    assertEquals(7, num("RaceCanvas", "phase"));
    steps(5);
    // The key stays held until loading is seen, then is let go.
    press('5');
    waitFor(() -> num("RaceCanvas", "phase") == 2, 5);
    release('5');
    waitFor(() -> num("RaceCanvas", "phase") == 1, 10);
    // The loading steps read every sprite and table before the menu opens.
    assertNotNull(get("RaceCanvas", "riderSprite"));
    assertNotNull(get("RaceCanvas", "cosSinTable"));
    assertEquals(0, canvas("menuLevel"));
    // Item 1 is the main menu's entry in defaultMenuItems.
    assertEquals(1, canvas("menuIndex"));
  }
}
