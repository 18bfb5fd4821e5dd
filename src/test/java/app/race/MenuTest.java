/*
 * Checks that keys 6 and 4 move and wrap the main menu index, and that each item opens its menu
 * level, help mode or exit. At the end it waits for MainClass.instance to become null.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
  @Test
  public void movesWrapAndItemsOpenWhatTheyName() throws Exception {
    start();
    toMenu();
    // Starting from item 1, moving right four times wraps round the four items back to 1.
    int[] right = {2, 3, 0, 1};
    for (int expected : right) {
      tap('6');
      assertEquals(expected, canvas("menuIndex"));
    }
    tap('4');
    assertEquals(0, canvas("menuIndex"));
    // Moving left from 0 wraps to 3.
    tap('4');
    assertEquals(3, canvas("menuIndex"));
    tap('4');
    tap('4');
    // Three more moves left bring the index from 3 down to 0.
    tap('4');
    // Help pages.
    tap(RIGHT_SOFT);
    assertEquals(1, canvas("menuMode"));
    tap(LEFT_SOFT);
    assertEquals(0, canvas("menuMode"));
    // Play opens the modes, options the options.
    tap(RIGHT_SOFT);
    assertEquals(2, canvas("menuLevel"));
    tap('6');
    tap('6');
    // In the modes, two moves right from the default item 1 reach item 3, which goes back to level
    // 0.
    tap(RIGHT_SOFT);
    assertEquals(0, canvas("menuLevel"));
    tap('6');
    tap(RIGHT_SOFT);
    assertEquals(1, canvas("menuLevel"));
    tap('4');
    tap(RIGHT_SOFT);
    assertEquals(0, canvas("menuLevel"));
    // Exit ends the MIDlet.
    tap('6');
    tap('6');
    assertEquals(3, canvas("menuIndex"));
    // A press alone is enough, because the test then waits only for the instance to clear.
    press(RIGHT_SOFT);
    waitFor(() -> get("MainClass", "instance") == null, 5);
  }
}
