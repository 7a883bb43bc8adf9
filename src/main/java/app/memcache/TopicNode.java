package app.memcache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TopicNode implements Comparable<TopicNode> {

  public TopicNode(int id, int parentId, int rootId, String name, String description, String summary, String note, int level, int rank, String extraText) {
    this.id=id;
    this.parentId=parentId;
    this.rootId=rootId;
    this.name=name;
    this.description=description;
    this.summary=summary;
    this.note=note;
    this.level=level;
    this.rank=rank;
    this.extraText=extraText;
  }
  
  private static HashMap<Integer, TopicNode> topicsById=null;
  private static HashMap<Integer, List<TopicNode>> topicsByParent=null;
  private static HashMap<Integer, List<TopicNode>> topicsByRoot=null;
  
  private static int nextId=0;
  
  private int id=-1;    
  private int parentId=-1;    
  private int rootId=-1;    
  private String name="";
  private String description="";
  private String summary="";
  private String note="";
  private int level=-1;
  private int rank=0;
  private String extraText="";

  private static void initTopics() {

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
    topicsByParent=new HashMap<Integer, List<TopicNode>>();
    topicsByRoot=new HashMap<Integer, List<TopicNode>>();
    
    for(TopicNode topic: topics) {
      topicsById.put(topic.getId(), topic);
      List<TopicNode> list=topicsByParent.get(topic.getParentId());
      if(list==null) {
        list=new ArrayList<TopicNode>();
        topicsByParent.put(topic.getParentId(), list);
      }
      list.add(topic);
      
      list=topicsByRoot.get(topic.getRootId());
      if(list==null) {
        list=new ArrayList<TopicNode>();
        topicsByRoot.put(topic.getRootId(), list);
      }
      list.add(topic);
    }
  }

  public static HashMap<Integer, List<TopicNode>> getTopicsByParent() {
    if(topicsByParent==null) initTopics();
    return topicsByParent;
  }
  
  public static HashMap<Integer, List<TopicNode>> getTopicsByRoot() {
    if(topicsByRoot==null) initTopics();
    return topicsByRoot;
  }
  
  
  public static int nextId() { return nextId++; }
    
  public static HashMap<Integer, TopicNode> getTopicsById() {
    if(topicsById==null) initTopics();
    return topicsById;
  }
  
  public int compareTo(TopicNode other) {
    return this.rank - other.rank;
  }
  
  public String getDescription() {
    return description;
  }

  public void setId(int id) {
  }
  
  public void setDescription(String description) {
    this.description = description;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public String getNote() {
    return note;
  }

  public void setNote(String note) {
    this.note = note;
  }

  public int getParentId() {
    return parentId;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getRootId() {
    return rootId;
  }

  public void setExtraText(String extraText) {
    this.extraText = extraText;
  }

  public String getName() {
    return name;
  }

  public String getExtraText() {
    return extraText;
  }

  public int getId() {
    return id;
  }

  public int getLevel() {
    return level;
  }
}
