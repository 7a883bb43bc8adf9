/*
 * Holds relations that link one page id (fromId) to another (toId), kept in three static indexes:
 * by node id, by fromId, and by toId. initTopics seeds the nodes and builds all three indexes
 * together, and the first call to any of the getters triggers it. Nodes order by rank, which is
 * how MemObjectDriver sorts the relations of an item.
 */
package app.memcache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicNode implements Comparable<TopicNode> {

  public TopicNode(int id, int fromId, int toId, String name, String backName, String description, String url, int level, int rank, String properties) {
    this.id=id;
    this.fromId=fromId;
    this.toId=toId;
    this.name=name;
    this.backName=backName;
    this.description=description;
    this.url=url;
    this.level=level;
    this.rank=rank;
    this.properties=properties;
  }
  
  /**
   * The three indexes are built together in initTopics. Each getter checks only its own field, but
   * the first call to any getter fills all three.
   */
  private static HashMap<Integer, TopicNode> topicsById=null;
  private static HashMap<Integer, List<TopicNode>> topicsByFromId=null;
  private static HashMap<Integer, List<TopicNode>> topicsByToId=null;
  
  /**
   * A counter separate from the one in HelpPage. When a getter is the first caller, the eleven
   * seeded nodes take ids 0 to 10.
   */
  private static int nextId=0;
  
  private int id=-1;    
  private int fromId=-1;    
  private int toId=-1;    
  private String name="";
  private String backName="";
  private String description="";
  private String url="";
  /**
   * Compared against the minimum level that listRelationsAtItem is given.
   */
  private int level=-1;
  /**
   * Read only by compareTo, to order the nodes that belong to one item.
   */
  private int rank=0;
  private String properties="";

  private static void initTopics() {

    // fromId and toId are page ids. For example, node 0 links page 0 to page 1, and pages 5 to 11
    // hang from page 4 with ranks 0 to 6.
    TopicNode[] topics={
      new TopicNode(TopicNode.nextId(), 0, 1, "Planning", "", "", "", 99, 0, ""),
      new TopicNode(TopicNode.nextId(), 0, 4, "Practice", "", "", "", 99, 1, ""),

      new TopicNode(TopicNode.nextId(), 1, 2, "Planning", "", "", "", 99, 0, ""),
      new TopicNode(TopicNode.nextId(), 1, 3, "Research", "", "", "", 99, 1, ""),

      new TopicNode(TopicNode.nextId(), 4, 5, "Practice", "", "", "", 99, 0, ""),
      new TopicNode(TopicNode.nextId(), 4, 6, "Deliver", "", "", "", 99, 1, ""),
      new TopicNode(TopicNode.nextId(), 4, 7, "Confident", "", "", "", 99, 2, ""),
      new TopicNode(TopicNode.nextId(), 4, 8, "Contact", "", "", "", 99, 3, ""),
      new TopicNode(TopicNode.nextId(), 4, 9, "Voice", "", "", "", 99, 4, ""),
      new TopicNode(TopicNode.nextId(), 4, 10, "Motions", "", "", "", 99, 5, ""),
      new TopicNode(TopicNode.nextId(), 4, 11, "Smile", "", "", "", 99, 6, "")
    };
    
    topicsById=new HashMap<Integer, TopicNode>();
    topicsByFromId=new HashMap<Integer, List<TopicNode>>();
    topicsByToId=new HashMap<Integer, List<TopicNode>>();
    
    // Each node is put in the id map and appended to its fromId and toId lists. A list is created
    // the first time its key appears.
    for(TopicNode topic: topics) {
      topicsById.put(topic.getId(), topic);
      List<TopicNode> list=topicsByFromId.get(topic.getFromId());
      if(list==null) {
        list=new ArrayList<TopicNode>();
        topicsByFromId.put(topic.getFromId(), list);
      }
      list.add(topic);
      
      list=topicsByToId.get(topic.getToId());
      if(list==null) {
        list=new ArrayList<TopicNode>();
        topicsByToId.put(topic.getToId(), list);
      }
      list.add(topic);
    }
  }

  public static HashMap<Integer, List<TopicNode>> getTopicsByFromId() {
    if(topicsByFromId==null) initTopics();
    return topicsByFromId;
  }
  
  public static HashMap<Integer, List<TopicNode>> getTopicsByToId() {
    if(topicsByToId==null) initTopics();
    return topicsByToId;
  }
  
  
  public static int nextId() { return nextId++; }
    
  public static HashMap<Integer, TopicNode> getTopicsById() {
    if(topicsById==null) initTopics();
    return topicsById;
  }
  
  public int compareTo(TopicNode other) {
    // Orders by ascending rank: rank 0 sorts before rank 1, and equal ranks compare as 0.
    return this.rank - other.rank;
  }
  
  public String getBackName() {
    return backName;
  }

  public void setId(int id) {
  }
  
  public void setBackName(String backName) {
    this.backName = backName;
  }

  public String getDescription() {
    return description;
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

  public int getFromId() {
    return fromId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getToId() {
    return toId;
  }

  public void setProperties(String properties) {
    this.properties = properties;
  }

  public String getName() {
    return name;
  }

  public String getProperties() {
    return properties;
  }

  public int getId() {
    return id;
  }

  public int getLevel() {
    return level;
  }
}
