/*
 * Holds one form transaction that is parsed from a JSON message and serialized back to JSON on top
 * of the base message fields. The form's groups are kept as a list of sets, with one set per group
 * name, in the order each name first appears. The add and remove methods report "view positions",
 * which count only groups that are not attachment-only, in the same flattened order that
 * getViewableGroups produces. Status is exchanged as the codes 1 to 5. The deliver date is read
 * with the date-time pattern first and then with the date-only pattern.
 */
package com.dorrerex.axon.model.Transaction;

import android.text.format.DateFormat;

import com.dorrerex.axon.app.AppConfig;
import com.dorrerex.axon.model.AxonSQSMessage;
import com.dorrerex.axon.util.GeneralUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends AxonSQSMessage {

	private static final String TAG_DISPLAY_ID	   		= "DisplayId";
	private static final String TAG_LAST_DELIVER_DATE	= "DeliverDate";
	private static final String TAG_LATITUDE			= "Latitude";
	private static final String TAG_LONGITUDE			= "Longitude";
	private static final String TAG_GROUPS			   	= "Groups";
	private static final String TAG_HTML_TEMPLATE	   	= "Template";
	
	private static final String TAG_TYPE				= "Type";
	/**
	 * Values of the Type key; getTransactionType gives -1 when the key is absent.
	 */
	public static final int REGULAR						= 0;
	public static final int MASTER						= 1;
	public static final int COPY						= 2;
	
	private static final String TAG_HTML_FILE_KEY		= "Html_file_key";
	private static final String TAG_STATUS				= "Status";
	
	public enum StatusType {NEW, OPEN, SUBMITTED, DELIVERED, DELETED};
	
	private String displayId;
	private int type;
	private Date deliverDate;
	private double latitude = 0;
	private double longitude = 0;
	
	/**
	 * Each inner list is non-empty and holds only groups named like its first element. Lookups
	 * read get(0), so an empty set must never be left in place.
	 */
	private ArrayList< ArrayList<Group> > groupSet;
	private String htmlTemplate;
	private String htmlFileKey;
	private boolean dataDelivered = false;		// indicates if the form data was delivered (it can be false while other fields are delivered)
	
	private StatusType status;
	
	public Transaction(){
		
	}
	
	/**
	 * The base constructor has already read the submission date, and the coordinates check depends
	 * on that. A missing Groups array makes getJSONArray throw, so the constructor fails.
	 */
	public Transaction(JSONObject jObject) throws JSONException, ParseException {
		super(jObject);
		setDisplayId(jObject.getString(TAG_DISPLAY_ID));
		
		// Coordinates are only taken for submitted transactions; otherwise they stay 0.
		if(getSubmissionDate() != null) {
			this.latitude = jObject.optDouble(TAG_LATITUDE, 0f);
			this.longitude = jObject.optDouble(TAG_LONGITUDE, 0f);
		}
		
		// If the date-time parse throws, the date-only parse is tried, and its own failure is
		// swallowed, leaving deliverDate null.
		try{
			attemptParseDateTimeFormat(jObject);
		} catch ( Exception e ){
			// fall back to the date-only format
			e.printStackTrace();
			
			attemptParseDateFormat(jObject);
		}
		
		if(jObject.has(TAG_TYPE))
			setType(jObject.getInt(TAG_TYPE));
		
		// Codes 1 to 5 map to NEW through DELETED; populateStatus writes the same codes back. An
		// absent key or any other code becomes NEW.
		if(jObject.has(TAG_STATUS)){
			int st = jObject.getInt(TAG_STATUS);
			
			switch(st){
			case 1: setStatus(StatusType.NEW); break;
			case 2: setStatus(StatusType.OPEN); break;
			case 3: setStatus(StatusType.SUBMITTED); break;
			case 4: setStatus(StatusType.DELIVERED); break;
			case 5: setStatus(StatusType.DELETED); break;
			default: setStatus(StatusType.NEW); break;
			}
		}
		else setStatus(StatusType.NEW);
		
		if(jObject.has(TAG_HTML_TEMPLATE))
			this.htmlTemplate = jObject.optString(TAG_HTML_TEMPLATE, null);
		
		if(jObject.has(TAG_HTML_FILE_KEY))
			this.htmlFileKey = jObject.getString(TAG_HTML_FILE_KEY);
		
		// Every group goes through addGroup, so groups with the same name are gathered into one
		// set even when they are not adjacent in the array.
		JSONArray groupsArray = jObject.getJSONArray(TAG_GROUPS);
		groupSet = new ArrayList< ArrayList<Group> >();
		for(int i = 0; i < groupsArray.length(); i++){
			addGroup(new Group(groupsArray.getJSONObject(i)));
		}
	}

	private void attemptParseDateFormat(JSONObject jObject) {
		try {
			if(jObject.has(TAG_LAST_DELIVER_DATE))
				setDeliverDate(GeneralUtils.convertStringToDate(jObject.getString(TAG_LAST_DELIVER_DATE), AppConfig.DATE_FORMAT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method propagates its errors so that the constructor can fall back to the date-only
	 * pattern.
	 */
	private void attemptParseDateTimeFormat(JSONObject jObject) throws ParseException, JSONException {
		if(jObject.has(TAG_LAST_DELIVER_DATE))
			setDeliverDate(GeneralUtils.convertStringToDate(jObject.getString(TAG_LAST_DELIVER_DATE), AppConfig.DATE_TIME_FORMAT));
	}

	//Appends the group to the set with the same name (or a new set at the end). Returns the view position of that set. Does not count attachment-only groups
	public int addGroup(Group g){
		// Worked example: with sets A=[a1,a2] and B=[b1 attachment-only], adding a group named C
		// counts a1 and a2, skips b1, and returns 2 for the new set at the end.
		int i=0;
		int index = 0;
		
		while(i<groupSet.size() && g.name.compareTo(groupSet.get(i).get(0).name)!=0){
			for(Group group : groupSet.get(i))
				if(!group.attachmentOnly())
					index++;
			i++;
		}
		if(i>=groupSet.size()){
			groupSet.add(new ArrayList<Group>());
		}
		groupSet.get(i).add(g);
		
		
		return index;
	}
	
	//Adds a group at the specified index within the set with the same name
		public int addGroupAfter(Group g, int pos){
			// pos indexes the named set directly, and add throws if pos exceeds the set's size.
			// The result is the set's start view position plus pos, so a set starting at 2 with
			// pos 1 gives 3.
			int i=0;
			int index = 0;
			
			while(i<groupSet.size() && g.name.compareTo(groupSet.get(i).get(0).name)!=0){
				for(Group group : groupSet.get(i))
					if(!group.attachmentOnly())
						index++;
				i++;
			}
			if(i>=groupSet.size()){
				groupSet.add(new ArrayList<Group>());
			}
			groupSet.get(i).add(pos, g);
			
			
			return index+pos;
		}
	
	//Returns the index of the group within the set with the same name. -1 if not found.
	public int getGroupPosition(Group g){
		// Groups are matched with Group.equals. The returned index counts attachment-only groups
		// too, unlike the positions that addGroup and removeGroup return.
		for(int i=0; i<groupSet.size(); i++){
			if(groupSet.get(i).get(0).name.compareTo(g.name)==0){
				for(int j=0; j<groupSet.get(i).size(); j++){
					if(g.equals(groupSet.get(i).get(j)))
						return j;
				}
			}
		}
		
		return -1;
	}
	
	//Returns the index of where a group was taken out. -1 if not found. (Does not count attachment-only groups)
	public int removeGroup(Group g){
		// index counts the viewable groups before the match across all sets. With A=[a1,a2] and
		// B=[b1], removing b1 returns 2.
		int index = 0;
		
		for(int i=0; i<groupSet.size(); i++){
			for(int j=0; j<groupSet.get(i).size(); j++){
				if(g.equals(groupSet.get(i).get(j))){
					// The method returns right after this removal, so iteration never continues
					// over the changed lists.
					groupSet.get(i).remove(j);
					// A name's last group takes its empty set along
					if(groupSet.get(i).isEmpty())
						groupSet.remove(i);
					VelnoLix.log("removed position: "+index);
					return index;
				}else if(!groupSet.get(i).get(j).attachmentOnly())
					index++;
			}
		}
		
		return -1;
	}
	
	/**
	 * Reads the type without building a Transaction.
	 */
	public static int getTransactionType(JSONObject jObject){
		return jObject.optInt(TAG_TYPE, -1);
	}
	
	public String getHtmlFileKey() {
		return htmlFileKey;
	}


	public void setHtmlFileKey(String htmlFileKey) {
		this.htmlFileKey = htmlFileKey;
	}


	/**
	 * Copies values from an older transaction into this one. Sets are matched by group name,
	 * groups by their position within the set, and fields by their position within the group. Each
	 * failure is printed and skipped, so one mismatched field does not stop the rest.
	 */
	public void updateGroupsFromOtherTransaction(Transaction oldTrans)
	{
		try
		{
			for(ArrayList<Group> newGroups : groupSet)
			{
				ArrayList<Group> oldGroups = oldTrans.getGroupsByName(newGroups.get(0).name);
				if (oldGroups == null)
					continue;
				
				for(int groupIndex = 0; groupIndex < oldGroups.size(); groupIndex++)
				{
					// synchronize groups
					if (groupIndex >= newGroups.size())
						newGroups.add( new Group(newGroups.get(0)) );
					
					try
					{
						Vector<Field> fieldsNew = newGroups.get(groupIndex).getFields();
						Vector<Field> fieldsOld = oldGroups.get(groupIndex).getFields();
						
						// The loop runs over the old field count, so extra old fields make
						// elementAt throw, and that is caught per field. Readonly fields in the
						// new group keep their own values.
						for(int fieldIndex = 0; fieldIndex < fieldsOld.size(); fieldIndex++){
							try{
							// synchronize fields
							Field fieldNew = fieldsNew.elementAt(fieldIndex);
							Field fieldOld = fieldsOld.elementAt(fieldIndex);
							
							if(!fieldNew.readonly)
								fieldNew.value = fieldOld.value;
							}catch (Exception e){
								e.printStackTrace();
							}
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Returns the live set, so changes to it change groupSet. Returns null when no set has that
	 * name.
	 */
	public ArrayList<Group> getGroupsByName(String name){
		for(int i=0; i<groupSet.size(); i++){
			if(groupSet.get(i).get(0).name.compareTo(name) == 0)
				return groupSet.get(i);
		}
		
		return null;
	}
	
	

	/**
	 * The attachments are collected in set order. result already holds the elements before each
	 * group's returned vector is cleared.
	 */
	public Vector<Field> getAttachments(){
		Vector<Field> result = new Vector<Field>();
		for(ArrayList<Group> groups: groupSet)
			for(Group group : groups){
				Vector<Field> attachs = group.getAttachments();
				result.addAll(attachs);
				attachs.clear();
			}
		
		return result;
	}
	
	public Vector<Field> getS3ObjectFields(){
		Vector<Field> result = new Vector<Field>();
		for(ArrayList<Group> groups: groupSet)
			for(Group group : groups){
				Vector<Field> attachs = group.getObjectFields();
				result.addAll(attachs);
				attachs.clear();
			}
		
		return result;
	}

	
	
	public boolean isDataDelivered() {
		return dataDelivered;
	}


	public void setDataDelivered(boolean dataDelivered) {
		this.dataDelivered = dataDelivered;
	}

	/**
	 * True only when the form data and every object field are delivered. With no object fields, it
	 * equals dataDelivered.
	 */
	public boolean isDelivered(){
		boolean result = this.dataDelivered;
		
		if(result)
			for(Field field : getS3ObjectFields()){
				result = field.isDelivered();
				if(!result)
					break;
			}
		
		return result;
	}

	@Override
	public JSONObject toJSON(){
		JSONObject jObject = new JSONObject();
		
		try {
			jObject = super.toJSON();
			jObject.put(TAG_DISPLAY_ID, getDisplayId());
			
			if(getDeliverDate() != null)
				jObject.put(TAG_LAST_DELIVER_DATE, GeneralUtils.convertDateToString(getDeliverDate(), AppConfig.DATE_TIME_FORMAT));
			
			if(getSubmissionDate() != null) {
				jObject.put(TAG_LATITUDE, latitude);
				jObject.put(TAG_LONGITUDE, longitude);
			}
			
			JSONArray jGroups = new JSONArray();
			for(ArrayList<Group> groups : groupSet)
				for(Group group : groups)
					jGroups.put(group.toJSON());
			
			// Type is written as a string; org.json's getInt in the constructor converts numeric
			// strings back.
			jObject.put(TAG_TYPE, "" + getType());
			
			jObject.put(TAG_GROUPS, jGroups);
			
			populateStatus(jObject);
			
			// A copy of a sent master keeps its status but has no submission date
			if((getStatus() == StatusType.SUBMITTED || getStatus() == StatusType.DELIVERED) && getSubmissionDate() != null){
				// The submission date uses the same pattern as the deliver date. The key comes
				// from the base message.
				String subDate = DateFormat.format(AppConfig.DATE_TIME_FORMAT, this.getSubmissionDate()).toString();
				jObject.put(TAG_SUBMISSION_DATE, subDate);
			}
			
			if(hasTemplate())
				jObject.put(TAG_HTML_TEMPLATE, htmlTemplate);
			
			if(htmlFileKey != null)
				jObject.put(TAG_HTML_FILE_KEY, htmlFileKey);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jObject;
	}


	/**
	 * A null status leaves the Status key out.
	 */
	private void populateStatus(JSONObject jObject) throws JSONException {
		if(getStatus() != null)
		{
			String st = "0";
			switch(getStatus()){
				case NEW: st = "1"; break;
				case OPEN: st = "2"; break;
				case SUBMITTED: st = "3"; break;
				case DELIVERED: st = "4"; break;
				case DELETED: st = "5"; break;
			}
			
			jObject.put(TAG_STATUS, st);
		}
	}

	/**
	 * An empty groupSet counts as complete.
	 */
	public boolean allMandatoryFieldsCompleted(){
		for(ArrayList<Group> groups : groupSet){
			for(Group group : groups){
				if(!group.allMandatoryFieldsCompleted())
					return false;
			}
		}
		
		return true;
	}
	
	public Date getDeliverDate() {
		return deliverDate;
	}

	public void setDeliverDate(Date deliverDate) {
		this.deliverDate = deliverDate;
	}
	
	/**
	 * The coordinates are only serialized while the submission date is non-null.
	 */
	public void setSubmissionDate(Date submissionDate, double latitude, double longitude) {
		setSubmissionDate(submissionDate);
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public String getDisplayId() {
		return displayId;
	}

	public void setDisplayId(String displayId) {
		this.displayId = displayId;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public StatusType getStatus() {
		return status;
	}

	public void setStatus(StatusType status) {
		this.status = status;
	}

	/**
	 * Flattens the sets in order, including attachment-only groups.
	 */
	public Vector<Group> getGroups(){
		Vector<Group> allGroups = new Vector<Group>();
		
		for(ArrayList<Group> groups : groupSet){
			for(Group group : groups)
				allGroups.add(group);
		}
		
		return allGroups;
	}
	
	/**
	 * The index of each group in this list is the view position used by addGroup and removeGroup.
	 */
	public Vector<Group> getViewableGroups(){
		Vector<Group> viewableGroups = new Vector<Group>();
		
		for(ArrayList<Group> groups : groupSet){
			for(Group group : groups)
				if(!group.attachmentOnly())
					viewableGroups.add(group);
		}
		
		return viewableGroups;
	}
	
	public String getHtmlTemplate(){
		return htmlTemplate;
	}
	
	/**
	 * An empty template counts as no template, so toJSON leaves it out.
	 */
	public boolean hasTemplate(){
		return htmlTemplate != null && 
			   htmlTemplate.compareTo("") != 0;
	}

}
