/*
 * Holds an ordered vector of fields under a name and a repeatable flag. A group is built from
 * JSON, deep-copied field by field, or merged with a newer definition by updateReadonlyFields. The
 * remaining methods scan the fields to find them by name or to pick out attachments, image fields,
 * visibility and mandatory completion.
 */
package com.dorrerex.axon.model.Transaction;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group
{
	private static final String TAG_NAME = "Name";
	private static final String TAG_REPEATABLE = "Repeatable";
	private static final String TAG_FIELDS = "Fields";
	
	public String name;
	public boolean repeatable;
	public Vector<Field> fields;
	
	public Group()
	{
		
	}
	/**
	 * Copies each field with Field's copy constructor, so each copied value follows that field's
	 * repeat style.
	 */
	public Group(Group group)
	{
		this.name = new String(group.name);
		this.repeatable = group.repeatable;
		
		this.fields = new Vector<Field>();
		
		for (Field field : group.fields)
		{
			Field dupeField = new Field(field);
			this.fields.add(dupeField);
		}
	}
	
	public Group(JSONObject jObject) throws JSONException
	{
		this.fields = new Vector<Field>();
		
		this.name = jObject.getString(TAG_NAME);
		
		// Name, Repeatable and Fields are required. Repeatable is true only for 1, matching the
		// "1"/"0" string that toJSON writes.
		this.repeatable = jObject.getInt(TAG_REPEATABLE) == 1;
		
		this.fields = new Vector<Field>();
				
		JSONArray fieldsArray = jObject.getJSONArray(TAG_FIELDS);
		for (int i = 0; i < fieldsArray.length(); ++i)
		{
			this.fields.add(new Field(fieldsArray.getJSONObject(i)));
		}
	}
	
	public JSONObject toJSON()
	{
		JSONObject jObject = new JSONObject();
		
		try
		{
			jObject.put(TAG_NAME, name);
					
			jObject.put(TAG_REPEATABLE, repeatable ? "1" : "0");
			
			JSONArray jFields = new JSONArray();
			
			for (Field field : fields)
			{
				jFields.put(field.toJSON());
			}
			
			jObject.put(TAG_FIELDS, jFields);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		
		return jObject;
	}
	
	// Updates the fields of this group from the given group, which holds the newest data.
	// Fields not present yet are added.
	public void updateReadonlyFields(Group group)
	{
		this.repeatable = group.repeatable;
		
		this.name = group.name;
		
		for (Field newField : group.fields)
		{
			// Matches by exact name, so every existing field with that name is updated. An
			// unmatched field is added as the same object, not a copy.
			Vector <Field> fieldList = getFieldsByName(newField.name);
			if (fieldList.size() > 0)
			{
				for (Field oldField : fieldList)
				{
					oldField.updateInfo(newField);
				}
			}
			else
			{
				this.fields.add(newField);
			}
		}
	}
	
	public Vector<Field> getFieldsByName (String name)
	{
		Vector<Field> foundFields = new Vector<Field>();
				
		for (Field field : fields)
		{
			if (field.name.equals(name))
			{
				foundFields.add(field);
			}
		}
		return foundFields;
	}
	
	/**
	 * Compares only the part of each name before the first colon, so "Address:2" matches
	 * "Address". Returns the first match, or null.
	 */
	public Field getFieldByName(String name) 
	{
		Field retrievedField = null;

		for (Field field : fields) 
		{
			String[] fieldNameParts = field.name.split(":");
			if (fieldNameParts[0].equals(name)) 
			{
				retrievedField = field;
				break;
			}
		}
		return retrievedField;
	}
	
	public Vector<Field> getFields()
	{
		// Returns the live vector, so callers that add or remove fields change this group.
		return this.fields;
	}
	
	public Vector <Field> getAttachments()
	{
		Vector<Field> files = new Vector<Field>();
		
		for (Field field: fields)
		{
			if (field.type == Field.TYPE_ATTACHMENT)
			{
				files.add(field);
			}
		}
		return files;
	}
	
	/**
	 * True when every field is an attachment, which includes an empty group.
	 */
	public boolean attachmentOnly() {
		boolean attachmentonly = true;
		
		for (Field field: fields) {
			if (field.type != Field.TYPE_ATTACHMENT) {
				attachmentonly =  false;
				break;
			}
		}
		
		return attachmentonly;
	}
	
	public Vector <Field> getObjectFields()
	{
		Vector<Field> fieldsWithFile = new Vector<Field>();
		
		for (Field field: fields)
		{
			if ((field.type == Field.TYPE_PHOTO) || (field.type == Field.TYPE_SIGNATURE))
			{
				fieldsWithFile.add(field);
			}
		}
		return fieldsWithFile;
	}
	
	/**
	 * True when at least one field is not an attachment, so an empty group is not visible.
	 */
	public boolean isVisible() {
		boolean visible =  false;
		
		for (Field field: fields) {
			if (field.type != Field.TYPE_ATTACHMENT) {
				visible = true;
				break;
			}
		}
		
		return visible;
	}
	
	/**
	 * An empty group counts as complete.
	 */
	public boolean allMandatoryFieldsCompleted()
	{
		boolean mandatoryFieldsCompleted = true;
		
		for (Field field : fields)
		{
			if (!field.isFilledInMandatory())
			{
				mandatoryFieldsCompleted = false;
				break;
			}
		}
		
		return mandatoryFieldsCompleted;
	}
	
	public boolean isAddressOnly()
	{
		return (fields.size() == 1 && fields.get(0).type == Field.TYPE_ADDRESS);
	}
}
