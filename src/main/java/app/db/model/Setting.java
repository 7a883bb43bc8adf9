package app.db.model;

public class Setting {
   private int settingId = -1;
   private String value = "";

   public int getSettingId() {
      return this.settingId;
   }

   public void setSettingId(int settingId) {
      this.settingId = settingId;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return this.value;
   }
}
