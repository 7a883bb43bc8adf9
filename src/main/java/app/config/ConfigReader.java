package app.config;

import b.a.b.e;
import b.a.b.g;
import b.a.b.k;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigReader {
   public static double readDouble(k json, String key, double defaultValue) {
      if(json.d(key)) {
         String text = json.a(key).d();
         if(text != null) {
            try {
               double parsed = Double.parseDouble(text);
               return parsed;
            } catch (NumberFormatException ignored) {
               // not a number: keep the default
            }
         }
      }

      return defaultValue;
   }

   public static int readInt(k json, String key, int defaultValue) {
      if(json.d(key)) {
         String text = json.a(key).d();
         if(text != null) {
            try {
               int parsed = Integer.parseInt(text);
               return parsed;
            } catch (NumberFormatException ignored) {
               // not a number: keep the default
            }
         }
      }

      return defaultValue;
   }

   public static String readString(k json, String key, String defaultValue) {
      if(json.d(key)) {
         String text = json.a(key).d();
         if(text != null) {
            return text;
         }
      }

      return defaultValue;
   }

   public static List<Integer> readIntList(k json, String key) {
      List<Integer> values = new ArrayList<>();
      g array = json.b(key);
      if(array != null) {
         for(int index = 0; index < array.size(); ++index) {
            String text = array.a(index).d();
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
   public static Map<Integer, Integer> readIntMap(k json, String key) {
      Map<Integer, Integer> values = new HashMap<>();
      String text = readString(json, key, "");
      if(!text.isEmpty()) {
         g array = (new e()).a(text, g.class);
         if(array != null) {
            for(int index = 0; index < array.size(); ++index) {
               String entry = array.a(index).d();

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

   public static List<String> readStringList(k json, String key) {
      List<String> values = new ArrayList<>();
      g array = json.b(key);
      if(array != null) {
         for(int index = 0; index < array.size(); ++index) {
            String text = array.a(index).d();
            if(text != null) {
               values.add(text);
            }
         }
      }

      return values;
   }
}
