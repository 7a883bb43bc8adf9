package app.outline;

import static org.junit.Assert.assertEquals;

import app.db.DatabaseAccess;
import app.driver.DriverFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;

public class ClueSearchTest {

   private static JsonArray hits(DatabaseAccess db, String search) {
      return new Gson().fromJson(ClueSearch.searchClues(db, null, search, 10), JsonObject.class).getAsJsonArray("h");
   }

   @Test
   public void theDemoDriverAnswersANameSearchFromItsOwnData() {
      DatabaseAccess db = DriverFactory.driverFor("memobject://demo");
      JsonArray hits = hits(db, "Pres");
      assertEquals(4, hits.size());
      JsonObject first = hits.get(0).getAsJsonObject();
      assertEquals("Delivering the Presentation", first.get("v").getAsString());
      assertEquals("Delivering the <span class=\"searchhit\">Pres</span>entation", first.get("n").getAsString());
      // no name holds "presx": the search term is shortened until one does
      assertEquals(hits, hits(db, "presx"));
   }
}
