/*
 * Holds one plan's metadata, which fromJson fills from a JSON object using the key constants
 * below. While parsing, the start date is moved back to the Monday of its week. The length in
 * weeks comes from a week count or, failing that, from a day count. A plan keeps its group flag
 * only when a group id is also present. The copy constructor makes its own Date, so later changes
 * to one plan's start date do not reach the other.
 */
package com.elvalio.kit.plan;

import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class Plan {
    /**
     * JSON keys read by fromJson; the stored id comes from the "plan_path" key.
     */
    private static final String WLplanName = "name";
    private static final String WLplanId = "plan_path";
    private static final String WLplanType = "plan_type";
    private static final String WLplanLength = "item_weeks_length";
    private static final String WLplanLengthInDays = "duration_days"; //used if WLplanLength missing
    private static final String WLstartDate = "start_date";
    private static final String WLisPublic = "is_public";
    private static final String WLauthorId = "author_id";
    private static final String WLisGroup = "is_plan_parent_a_group";
    private static final String WLgroupId = "group_pipe_path";
    private static final String WLdescription = "description";
    
	private String id;
	private String name;
	private String type;
	private String category;
    private String description;
	private String authorId;
    private String moreInfoLink;
    private Date startDate;
    /**
     * Defaults to 10 in fromJson when neither length key parses as an integer.
     */
    private int length; //in 7 day weeks
    private boolean isPublic;
    private boolean isGroup;
    private String groupId;
    
    public Plan() { }
    
    /**
     * The start date is copied into a new Date because fromJson adjusts dates in place with
     * setTime. The source plan must have a non-null start date.
     */
    public Plan(Plan plan) {
    	this.id = plan.id;
    	this.name = plan.name;
    	this.type = plan.type;
    	this.category = plan.category;
    	this.moreInfoLink = plan.moreInfoLink;
    	this.description = plan.description;
    	this.authorId = plan.authorId;
    	this.isPublic = plan.isPublic;
    	this.length = plan.length;
    	this.isGroup = plan.isGroup;
    	this.groupId = plan.groupId;
    	this.startDate = new Date(plan.startDate.getTime());
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAuthor() {
		return authorId;
	}

	public void setAuthor(String authorId) {
		this.authorId = authorId;
	}

	public String getMoreInfoLink() {
		return moreInfoLink;
	}

	public void setMoreInfoLink(String moreInfoLink) {
		this.moreInfoLink = moreInfoLink;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
    
    void fromJson(JSONObject jobj) {
    	setId(JSONUtils.getString(jobj, WLplanId));
    	setName(JSONUtils.getString(jobj, WLplanName));
    	setType(JSONUtils.getString(jobj, WLplanType));
    	setDescription(JSONUtils.getString(jobj, WLdescription));
    	setAuthor(JSONUtils.getString(jobj, WLauthorId));
    	setPublic(JSONUtils.getBoolean(jobj, WLisPublic));
    	
    	startDate = DateUtil.dateFromString(JSONUtils.getString(jobj, WLstartDate), 
    			"yyyy-MM-dd"); 

		// Calendar numbers Sunday as 1 and Monday as 2, so Tuesday through Saturday go back (day -
		// 2) days, and Thursday (5) goes back 3 days. Sunday is the only day after Monday in its
		// week, so it goes back 6. Six days is 518,400,000 ms, which still fits in the int
		// arithmetic.
		Calendar cal = Calendar.getInstance();
		cal.setTime(startDate);
		int day_of_week = cal.get(Calendar.DAY_OF_WEEK);
		//align the start date to a Monday
		if (day_of_week != Calendar.MONDAY) {
			if (day_of_week == Calendar.SUNDAY) {
				startDate.setTime(startDate.getTime() - 6 * 24 * 60 * 60 * 1000); //go back six days
			}
			else {
				// The shift works in whole 24-hour blocks of milliseconds on the same Date object
				// that startDate already refers to.
				startDate.setTime(startDate.getTime() - (day_of_week - 2) * 24 * 60 * 60 * 1000); //go back to the last Monday
			}
		}

		
    	// lengthInDays records which key supplied the value, so only the day count is divided by
    	// 7.
    	String plan_length = JSONUtils.getString(jobj, WLplanLength);
    	boolean lengthInDays = false;
    	//See if the new WLplanLength parameter is present.
    	if (plan_length == null) {
    		//fall back on the older number of days if it isn't.
    		plan_length = JSONUtils.getString(jobj, WLplanLengthInDays);
    		lengthInDays = true;
    	}
    	// A day count is divided by 7 with truncation, so 30 gives 4. A missing value reaches
    	// parseInt as null and, like non-numeric text, throws NumberFormatException, which gives
    	// the default of 10.
    	try {
    		int planDays = Integer.parseInt(plan_length);
			this.length = lengthInDays ? planDays / 7 : planDays;
		} catch (NumberFormatException e) {
			this.length = 10;
		}
    	setIsGroup(JSONUtils.getBoolean(jobj, WLisGroup));
    	
    	// The group id is read only when the flag is set, and clearing the flag on a null id keeps
    	// isGroup and groupId consistent for callers.
    	if (isGroup) {
    		setGroupId(JSONUtils.getString(jobj, WLgroupId));
    		if (groupId == null) {
    			//doesn't seem valid.  Should be treated as a normal plan.
        		setIsGroup(false);
    		}
    	}
    }
    void toJson(JSONObject jobj) { }

}
