/*
 * Calls Car's sort methods directly on six riders with chosen fields. It checks three orders: race
 * order by laps, then segment, then segment step, with finishers keeping their place; results
 * order by totalTime; standings order by score, then wins.
 */
package app.race;

import static app.race.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class OrderTest {
  @BeforeClass
  public static void menu() throws Exception {
    start();
    toMenu();
    set("Car", "carCount", (byte) 6);
  }

  static void riders(String name, int... values) throws Exception {
    for (int i = 0; i < 6; i++) {
      Class<?> kind = field(type("Car"), name).getType();
      // Field.set does not narrow an Integer to byte or short, so each value is boxed to the
      // field's own type.
      setRider(i, name, kind == byte.class ? (Object) (byte) values[i] : kind == short.class ? (Object) (short) values[i] : values[i]);
    }
  }

  @Test
  public void racePlacesByLapThenSegmentThenProgressAndFinishersStay() throws Exception {
    set("Car", "carOrder", new byte[] {0, 1, 2, 3, 4, 5});
    riders("finished", 0, 0, 0, 0, 0, 0);
    riders("lapCount", 2, 3, 2, 2, 1, 3);
    riders("segment", 4, 1, 4, 6, 8, 2);
    riders("segmentStep", 5, 0, 9, 0, 0, 0);
    call(null, type("Car"), "sortByLap", (byte) 1);
    // Riders 5 and 1 are on lap 3, and rider 5 leads on segment 2 against 1. On lap 2, rider 3 is
    // on segment 6, and riders 2 and 0 share segment 4 with steps 9 and 5. Rider 4, on lap 1, is
    // last.
    assertArrayEquals(new byte[] {5, 1, 3, 2, 0, 4}, (byte[]) get("Car", "carOrder"));
    // rank is the place in carOrder: rider 0 is fifth, index 4.
    assertEquals(4, rider(0, "rank"));
    // A rider who has finished keeps his place.
    riders("finished", 0, 0, 0, 0, 0, 1);
    riders("lapCount", 2, 3, 2, 2, 1, 0);
    call(null, type("Car"), "sortByLap", (byte) 1);
    // Rider 5 would be last on lap 0, but having finished he stays first.
    assertArrayEquals(new byte[] {5, 1, 3, 2, 0, 4}, (byte[]) get("Car", "carOrder"));
  }

  @Test
  public void resultsPlaceByTotalTime() throws Exception {
    set("Car", "carOrder", new byte[] {0, 1, 2, 3, 4, 5});
    riders("totalTime", 500, 300, 600, 100, 400, 200);
    call(null, type("Car"), "sortByLap", (byte) 0);
    // Ascending total times: 100 for rider 3, 200 for rider 5, 300 for rider 1, 400 for rider 4,
    // 500 for rider 0, 600 for rider 2.
    assertArrayEquals(new byte[] {3, 5, 1, 4, 0, 2}, (byte[]) get("Car", "carOrder"));
  }

  @Test
  public void standingsPlaceByPointsThenWins() throws Exception {
    set("Car", "sortOrder", new byte[] {0, 1, 2, 3, 4, 5});
    riders("score", 10, 16, 16, 4, 0, 7);
    riders("wins", 0, 0, 1, 0, 0, 0);
    call(null, type("Car"), "sortByScore");
    // Riders 1 and 2 both have 16 points, and rider 2's one win puts him first.
    assertArrayEquals(new byte[] {2, 1, 0, 5, 3, 4}, (byte[]) get("Car", "sortOrder"));
  }
}
