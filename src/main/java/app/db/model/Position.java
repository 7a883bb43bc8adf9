/*
 * Pairs an item id with a start offset; TextHelper.findBestMatchId treats a startPos of 0 as the
 * best match.
 */
package app.db.model;

public class Position {
   private int itemId = -1;
   private int startPos = 0;

   public int getItemId() {
      return this.itemId;
   }

   public void setItemId(int itemId) {
      this.itemId = itemId;
   }

   public int getStartPos() {
      return this.startPos;
   }

   public void setStartPos(int startPos) {
      this.startPos = startPos;
   }
}
