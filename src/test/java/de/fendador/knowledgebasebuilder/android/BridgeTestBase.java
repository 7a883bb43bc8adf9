package de.fendador.knowledgebasebuilder.android;

import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// MainActivity started under Robolectric with the empty knowledge base open, as the page finds it.
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

   protected MainActivity activity;

   protected JsBridge bridge;

   @Before
   public void openTheEmptyKnowledgeBase() {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("Android");
      bridge.openDatabaseAtStartup();
   }

   // processAction with JSON written in single quotes; the answer parsed.
   protected JsonElement call(String json) {
      return JsonParser.parseString(bridge.processAction(json.replace('\'', '"')));
   }
}
