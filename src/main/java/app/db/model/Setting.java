/*
 * Holds a template id and name pair, the element type of DatabaseAccess.findTemplates results. The
 * id starts at -1 and the name as "".
 */
package app.db.model;

public class Setting {
   private int templateId = -1;
   private String templateName = "";

   public int getTemplateId() {
      return this.templateId;
   }

   public void setTemplateId(int templateId) {
      this.templateId = templateId;
   }

   public void setTemplateName(String templateName) {
      this.templateName = templateName;
   }

   public String getTemplateName() {
      return this.templateName;
   }
}
