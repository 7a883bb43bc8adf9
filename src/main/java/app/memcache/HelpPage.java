/*
 * Keeps a fixed set of help pages in one lazily built static map keyed by page id. Ids come from a
 * static counter that is shared by the seeded pages and by pages added later through
 * MemObjectDriver.insertItem. A lowercase copy of each title is kept in step with the title so
 * that title search can match without regard to case.
 */
package app.memcache;

import java.util.HashMap;

public class HelpPage {

  public HelpPage(int id, String title, String description, String url, String properties) {
    this.id=id;
    this.title=title;
    // The lowercase title is computed here and again in setTitle, so the title must be non-null or
    // toLowerCase throws NullPointerException.
    this.lowerTitle=title.toLowerCase();
    this.description=description;
    this.url=url;
    this.properties=properties;
  }
  
  /**
   * Stays null until the first getPages call builds it, so code should reach the map through
   * getPages and never through this field.
   */
  private static HashMap<Integer, HelpPage> pagesById=null;
  
  /**
   * When getPages is the first caller, the twelve seeded pages take ids 0 to 11 in array order,
   * and the next page inserted gets 12.
   */
  private static int nextId=0;
  
  private int id=-1;    

  private String title="";
  private String lowerTitle="";
  private String description="";
  private String url="";
  private String properties="";


  private static void initPages() {

    // Array order decides the ids. Two pages share the title "Practice", which is allowed because
    // the map is keyed by id and not by title.
    HelpPage[] pages={
      new HelpPage(HelpPage.nextId(), "Mind Maps for Presentations", "Key things you have to consider", "", ""),
      new HelpPage(HelpPage.nextId(), "Plannning", "", "", ""),
      new HelpPage(HelpPage.nextId(), "Planning the Presentation", "Write note cards on index cards. Write main ideas on your index cards.", "", ""),
      new HelpPage(HelpPage.nextId(), "Do your research", "In order to give an engaging presentation, you need to know what you're talking about.", "", ""),
      new HelpPage(HelpPage.nextId(), "Practice", "", "", ""),
      new HelpPage(HelpPage.nextId(), "Practice", "In most presentations, it is pretty obvious who has practiced and who hasn't.", "", ""),
      new HelpPage(HelpPage.nextId(), "Delivering the Presentation", "Smile at your audience. When it comes time to present, there's nothing that draws your audience into your presentation than a good old fashioned smile.", "", ""),
      new HelpPage(HelpPage.nextId(), "Feel confident about your presentation", "When you give your class a presentation, your teacher is essentially having you take over their job for a little while.", "", ""),
      new HelpPage(HelpPage.nextId(), "Make eye contact", "Nothing is more boring than listening to a presenter who looks at the floor or at note-cards. Relax. Your audience is made up of your friends and you talk to them all the time; talk the same way now.", "", ""),
      new HelpPage(HelpPage.nextId(), "Be sure to have inflection in your voice", "Your goal is to engage your audience, not put them to sleep. Be animated about your topic. Talk about it as if it was the most interesting thing in the world. Your classmates will thank you for it.", "", ""),
      new HelpPage(HelpPage.nextId(), "Use hand motions", "Move your hands along as you talk, using them to emphasize points and keep the audience interested. It will also channel your nervous energy into a better place.", "", ""),
      new HelpPage(HelpPage.nextId(), "Walk back to your seat with a smile", "Know that you just aced your report and that you just did something that many people would never be able to do. Don't be disappointed if you don't get applause.", "", "")
    };
    
    pagesById=new HashMap<Integer, HelpPage>();
    
    // Every seeded page is entered under its own id. No two ids repeat, so no entry overwrites
    // another.
    for(HelpPage page: pages) {
      pagesById.put(page.getId(), page);
    }
  }
  
  /**
   * Post-increment hands out the current value and then advances it, so successive calls return 0,
   * 1, 2 and so on.
   */
  public static int nextId() { return nextId++; }
    
  /**
   * Returns the live map, not a copy, so callers add and remove pages in it directly.
   */
  public static HashMap<Integer, HelpPage> getPages() {
    if(pagesById==null) initPages();
    return pagesById;
  }
  
  public String getDescription() {
    return description;
  }

  public void setId(int id) {
  }
  
  public void setDescription(String description) {
    this.description = description;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public int getId() {
    return id;
  }

  public void setTitle(String title) {
    this.title = title;
    // The lowercase copy is refreshed together with the title, so searches see a renamed page
    // under its new name.
    this.lowerTitle=title.toLowerCase();
  }

  public String getTitle() {
    return title;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }

  /**
   * Used by MemObjectDriver.findItemsByName both to match the query and to sort the hits.
   */
  public String getLowerTitle() {
    return lowerTitle;
  }

  public String getProperties() {
    return properties;
  }
}
