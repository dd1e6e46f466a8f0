/*
 * Base for messages that round-trip through JSON. The parsing constructor reads the shared fields:
 * type, id, delete flag, creation date and submission date. toJSON writes those same fields back
 * out, and subclasses add their own on both sides. Dates use AppConfig.DATE_TIME_FORMAT, and
 * getMessageType lets a caller pick a subclass before building one.
 */
package com.dorrerex.axon.model;

import android.text.format.DateFormat;

import com.dorrerex.axon.app.AppConfig;
import com.dorrerex.axon.util.GeneralUtils;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AxonSQSMessage {
	
	//Message types
	
	public static final int AXON_DRIVER_TRANSACTION = 1;

	public static final int AXON_CMD_LOCATION_TRACKING = 2;
	
	protected static final String TAG_MSG_TYPE = "MsgType";
	protected static final String TAG_UNIQUE_ID = "UniqueId";
	protected static final String TAG_DELETE = "Delete";
	protected static final String TAG_CREATION_DATE = "CreationDate";
	protected static final String TAG_SUBMISSION_DATE = "SubmissionDate";

	// attributes common to all messages
	private int msgType;
	private String uniqueId;
	private boolean delete;
	private Date creationDate;
	private Date submissionDate;
	
	// used to quickly read the type of the message without parsing the whole message
	public static int getMessageType(JSONObject jObject) {
		// Yields -1 when MsgType is absent or not numeric, so a caller can route the object
		// without catching a JSONException.
		return jObject.optInt(TAG_MSG_TYPE, -1);
	}
	
	public AxonSQSMessage() {

	}

	public AxonSQSMessage(JSONObject jObject) throws JSONException, ParseException {
		
		// MsgType is optional on input; without it msgType keeps its default of 0.
		if(jObject.has(TAG_MSG_TYPE)){
			setMsgType(jObject.getInt(TAG_MSG_TYPE));
		}
		
		// UniqueId, Delete and CreationDate are required: missing keys throw JSONException, and a
		// badly formed date throws ParseException.
		setUniqueId(jObject.getString(TAG_UNIQUE_ID));
		setDelete(jObject.getInt(TAG_DELETE) == 1 ? true : false);
		setCreationDate(GeneralUtils.convertStringToDate(
				jObject.getString(TAG_CREATION_DATE), AppConfig.DATE_TIME_FORMAT));
		
		if(jObject.has(TAG_SUBMISSION_DATE)) {
			String subDate = jObject.getString(TAG_SUBMISSION_DATE);
			// An empty SubmissionDate string counts as no date, so the field stays null instead of
			// being parsed.
			if(!subDate.equals("")) {
				setSubmissionDate(GeneralUtils.convertStringToDate(subDate,
						AppConfig.DATE_TIME_FORMAT));
			}
		} else {
			setSubmissionDate(null);
		}
	}
	
	public String getUniqueId() {
		return uniqueId;
	}
	
	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}
	
	public Date getCreationDate() {
		return creationDate;
	}
	
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Date getSubmissionDate() {
		return submissionDate;
	}
	
	public void setSubmissionDate(Date submissionDate) {
		this.submissionDate = submissionDate;
	}
	
	public boolean isDelete() {
		return delete;
	}
	
	public void setDelete(boolean delete) {
		this.delete = delete;
	}
	
	public JSONObject toJSON() throws JSONException {
		JSONObject jObject = new JSONObject();
		
		jObject.put(TAG_MSG_TYPE, getMsgType());
		jObject.put(TAG_UNIQUE_ID, getUniqueId());
		// Delete goes out as the string "1" or "0"; the constructor's getInt reads either form
		// back as a number.
		jObject.put(TAG_DELETE, isDelete() ? "1" : "0");
		jObject.put(TAG_CREATION_DATE, GeneralUtils.convertDateToString(
				getCreationDate(), AppConfig.DATE_TIME_FORMAT));

		// SubmissionDate is left out entirely when unset, which the constructor reads back as
		// null.
		if(submissionDate != null) {
			String subDate = DateFormat.format(AppConfig.DATE_TIME_FORMAT, submissionDate).toString();
			jObject.put(TAG_SUBMISSION_DATE, subDate);
		}

		return jObject;
	}
	
	public int getMsgType() {
		return msgType;
	}
	
	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}
	
}
