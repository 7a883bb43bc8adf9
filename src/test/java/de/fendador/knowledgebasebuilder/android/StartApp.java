package de.fendador.knowledgebasebuilder.android;

import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command (README): MainActivity under Robolectric, driven the way the page drives it.
// Not a test: it runs only when named, with -Dtest=StartApp -Dactions=FILE (one action JSON a line).
@RunWith(RobolectricTestRunner.class)
public class StartApp {

   @Test
   public void run() throws Exception {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      JsBridge bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
      bridge.openDatabaseAtStartup();
      for (String line : Files.readAllLines(Paths.get(System.getProperty("actions", "examples/actions.jsonl")))) {
         if (!line.trim().isEmpty()) {
            System.out.println("> " + line);
            System.out.println(bridge.processAction(line));
         }
      }
   }
}
