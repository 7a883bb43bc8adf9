/*
 * Reads typed values out of a Gson JsonObject and falls back to a default or an empty collection
 * when a key is absent or its text does not parse as a number. Each scalar and list entry is read
 * through getAsString first, so a JSON number and a numeric JSON string give the same result. The
 * text is then parsed with the Integer or Double parsers. readIntMap calls readString and then
 * parses that string a second time as a JSON array.
 */
package app.config;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigReader {
   /**
    * Example: {"scale":"1.5"} and {"scale":1.5} both give 1.5, while {"scale":"abc"} or a missing
    * "scale" key returns defaultValue.
    */
   public static double readDouble(JsonObject json, String key, double defaultValue) {
      if(json.has(key)) {
         String text = json.get(key).getAsString();
         if(text != null) {
            try {
               return Double.parseDouble(text);
            } catch (NumberFormatException ignored) {
               // not a number: keep the default
            }
         }
      }

      return defaultValue;
   }

   /**
    * Integer.parseInt rejects decimals and values outside int range, so "3.0" and "3000000000"
    * both fall back to defaultValue.
    */
   public static int readInt(JsonObject json, String key, int defaultValue) {
      if(json.has(key)) {
         String text = json.get(key).getAsString();
         if(text != null) {
            try {
               return Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
               // not a number: keep the default
            }
         }
      }

      return defaultValue;
   }

   /**
    * Any JSON scalar comes back as its text, so {"n":5} gives "5"; only an absent key yields
    * defaultValue.
    */
   public static String readString(JsonObject json, String key, String defaultValue) {
      if(json.has(key)) {
         String text = json.get(key).getAsString();
         if(text != null) {
            return text;
         }
      }

      return defaultValue;
   }

   /**
    * Returns an empty, mutable list when the key is absent. Entries that do not parse are dropped
    * while the order of the rest is kept, so ["1","x",3] gives [1, 3].
    */
   public static List<Integer> readIntList(JsonObject json, String key) {
      List<Integer> values = new ArrayList<>();
      JsonArray array = json.getAsJsonArray(key);
      if(array != null) {
         for(int index = 0; index < array.size(); ++index) {
            String text = array.get(index).getAsString();
            if(text != null) {
               try {
                  values.add(Integer.valueOf(Integer.parseInt(text)));
               } catch (NumberFormatException ignored) {
                  // skip entries that are not numbers
               }
            }
         }
      }

      return values;
   }

   // The value under the key is a JSON array stored as a string; every number in it maps to 1.
   public static Map<Integer, Integer> readIntMap(JsonObject json, String key) {
      Map<Integer, Integer> values = new HashMap<>();
      // An absent key yields "" here, which skips the second parse and returns an empty map.
      String text = readString(json, key, "");
      if(!text.isEmpty()) {
         // Example: the stored text "[4, 7, 4]" gives {4=1, 7=1}; the repeated 4 overwrites the
         // same key, so duplicates collapse.
         JsonArray array = (new Gson()).fromJson(text, JsonArray.class);
         if(array != null) {
            for(int index = 0; index < array.size(); ++index) {
               String entry = array.get(index).getAsString();

               try {
                  values.put(Integer.parseInt(entry), 1);
               } catch (NumberFormatException ignored) {
                  // skip entries that are not numbers
               }
            }
         }
      }

      return values;
   }

   /**
    * Absent keys are handled the same way as in readIntList, but every entry is kept as its string
    * form, so [1,"a"] gives ["1","a"].
    */
   public static List<String> readStringList(JsonObject json, String key) {
      List<String> values = new ArrayList<>();
      JsonArray array = json.getAsJsonArray(key);
      if(array != null) {
         for(int index = 0; index < array.size(); ++index) {
            String text = array.get(index).getAsString();
            if(text != null) {
               values.add(text);
            }
         }
      }

      return values;
   }
}
