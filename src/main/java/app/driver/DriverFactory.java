package app.driver;

import app.db.DatabaseAccess;
import app.jdbc.oracle.OracleDatabaseAdapter;
import app.jdbc.sqlite.SqliteDriver;
import app.memcache.MemObjectDriver;

public class DriverFactory {

  public static DatabaseAccess driverFor(String url) {
    DatabaseAccess driver=null;
    
    if(url.indexOf("sqlite://")==0) {
      driver=new SqliteDriver();
    } else if(url.indexOf("sqldroid://")==0) {
      driver=new SqliteDriver();
    } else if(url.indexOf("oracle://")==0) {
      driver=new OracleDatabaseAdapter();
    } else if(url.indexOf("memobject://")==0) {
      driver=new MemObjectDriver();
    }

    return driver;
  }
}
