/*
 * Holds two lazily created static string maps: one for general settings, and one for database ids
 * that starts with a fixed "_database_id" entry. The getters return the live maps, so callers
 * change them directly.
 */
package app.memcache;

import java.util.HashMap;

public class SettingsStore {

  private static HashMap<String, String> databaseIds=null;
  private static HashMap<String, String> settings=null;
  
  private static void initSettings() {
    settings=new HashMap<String, String>();
  }
  
  private static void initDatabaseIds() {
    databaseIds=new HashMap<String, String>();
    
    databaseIds.put("_database_id", "6763dae4-0038-47ea-aac5-348b5d8730ca");
  }
  
  public static HashMap<String, String> getSettings() {
    if(settings==null) initSettings();
    return settings;
  }
  
  public static HashMap<String, String> getDatabaseIds() {
    if(databaseIds==null) initDatabaseIds();
    return databaseIds;
  }
}
