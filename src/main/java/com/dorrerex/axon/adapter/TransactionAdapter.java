/*
 * Builds the rows of a transaction form, one row per group in the shared vector, each row holding
 * a header, an add and delete button row and one inflated cell per field. Buttons and field cells
 * are built only when getView gets no recycled view; later calls just retitle the row and set its
 * padding. Each field cell is shaped by ViewHolder.setAsCustomField and filled by the matching
 * set...Value method, with photos and signatures loaded in the background by LoadImageTask. Add
 * and delete taps go to the AddDeleteGroupDelegate with the group's index, and map taps go to the
 * TransactionActivity.
 */
package com.dorrerex.axon.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.activity.TransactionActivity;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.task.LoadImageTask;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.ImageFileUtils;

import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class TransactionAdapter extends BaseAdapter {
    private final Activity mContext;
    private final LayoutInflater mInflater;
    /**
     * Held by reference and never changed here; indexes passed to the delegate are positions in
     * this same vector.
     */
    private final Vector<Group> mViewableGroups;
    private AddDeleteGroupDelegate _addDeleteGroupDelegate;
    /**
     * When true, the add and delete button row is never added to a group.
     */
    private boolean isMasterTrans;
    /**
     * Last coordinates parsed from an address field; they are written here but used only by
     * handing them to the holder.
     */
    private double mLat;
    private double mLon;

    public TransactionAdapter(Activity context, Vector<Group> groups, AddDeleteGroupDelegate delegate, boolean isMaster)
    {
        mLat = 0.0;
        mLon = 0.0;
        isMasterTrans = isMaster;
        mContext = context;
        mInflater = context.getLayoutInflater();
        mViewableGroups = groups;
        _addDeleteGroupDelegate = delegate;
    }

    @Override
    public int getCount()
    {
        return mViewableGroups.size();
    }
    /**
     * A null convertView inflates a new row and builds its buttons and field cells once; a
     * recycled row keeps the cells it already has, and only its title and padding are updated.
     * Since every position has its own view type, a recycled row comes back only for the same
     * position.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
    	ViewHolder holder;
    	final Group groupItem = mViewableGroups.elementAt(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.cell_container_transaction, null);

            holder = new ViewHolder();
            holder.mTitle = (TextView)convertView.findViewById(R.id.name);
            // The cast requires the hosting activity to be a TransactionActivity, because the
            // holder later calls showOnMap on it.
            holder.mContext = (TransactionActivity)mContext;
            holder.mICOAdd = (ImageView)convertView.findViewById(R.id.ico_add);
            holder.mICODel = (ImageView)convertView.findViewById(R.id.ico_del);
            holder.mContainer = ((LinearLayout)convertView.findViewById(R.id.cell_parent_container));

            convertView.setTag(holder);
            LinearLayout viewContainer = ((LinearLayout)convertView.findViewById(R.id.cell_main_container));
            addBodyViews(groupItem, holder, viewContainer, position);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }

        // A repeatable group's title carries the count of groups sharing its name, e.g. three
        // groups named Parts give "Parts (3)".
        final int numGroupsWithName = numGroupsOfName(groupItem.name);

        if (groupItem.repeatable) {
        	holder.setTitle(groupItem.name + " (" + numGroupsWithName + ")");
        } else {
        	holder.setTitle(groupItem.name);
        }
        // A group that directly follows one of the same name drops its title and top padding, so
        // repeated copies read as one block under the first copy's title.
        if(isDuplicated(position)==true){
        	convertView.setPadding(20, 0, 20, 0);
        	holder.setTitleInvisible();
        } else {
        	convertView.setPadding(20, 20, 20, 0);
        }
        return convertView;
    }
    
    /**
     * Counts every group whose name equals the given one anywhere in the list, not just adjacent
     * ones.
     */
    private int numGroupsOfName(String name)
    {
        int count = 0;
        for (Group group : mViewableGroups)
            if (group.name.equals(name))
                count++;
        
        return count;
    }
	/**
	 * True only when the group at this position has the same name as the group just before it;
	 * position 0 is never a duplicate.
	 */
	private boolean isDuplicated(int position){
		boolean result = false;
		if(position >= 1){
			Group Currentgroup = mViewableGroups.elementAt(position);
			Group PreviousGroup = mViewableGroups.elementAt(position-1);
			if(Currentgroup.name.equals(PreviousGroup.name)){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Inflates the add and delete button row for one group and wires both taps to the delegate
	 * with the index this row was built for.
	 */
	private void addDuplicateAndDeleteButtonsToGroup(LinearLayout container, final int groupIndex)
    {
        final View view = mInflater.inflate(R.layout.group_add_delete_buttons, null);
        final ImageView addButton = (ImageView) view.findViewById(R.id.ico_add);
        final ImageView deleteButton = (ImageView) view.findViewById(R.id.ico_del);
        final Group groupItem = mViewableGroups.elementAt(groupIndex);

        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                _addDeleteGroupDelegate.addGroupClicked(groupIndex);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                VelnoLix.log("ADD ITEM CLICKED");
                _addDeleteGroupDelegate.deleteGroupClicked(groupIndex);
            }
        });
        // A master transaction gets hidden buttons and the button row is not added to the
        // container, so its groups cannot be added or deleted from this list.
        if(isMasterTrans == true){
        	addButton.setVisibility(View.INVISIBLE);
        	deleteButton.setVisibility(View.INVISIBLE);
        	
        } else {
        	// Add is made visible for repeatable groups, and delete only while another group
        	// shares this name; otherwise each keeps the visibility the layout gives it.
        	if (groupItem.repeatable) {
                addButton.setVisibility(View.VISIBLE);
            }
            if (numGroupsOfName(groupItem.name) > 1) {
                deleteButton.setVisibility(View.VISIBLE);
            }

            container.addView(view);
        }
       
        
	}
	/**
	 * Adds the button row first, then one cell per field in field order, so the buttons sit above
	 * the fields. The holder's cell fields are overwritten for each field, so setAsCustomField
	 * acts on the cell just inflated, and after the loop the holder points at the last field's
	 * cell.
	 */
	private void addBodyViews(Group group, ViewHolder holder, LinearLayout container, int groupIndex)
	{
		addDuplicateAndDeleteButtonsToGroup(container, groupIndex);
		
        for (int i = 0; i < group.fields.size(); i++)
        {
            Field field = group.fields.elementAt(i);
            
            final View view = mInflater.inflate(R.layout.cell_body_transaction, null);
            holder.mImageInfo = (ImageView)view.findViewById(R.id.cell_info_img);
            holder.mTextInfo = (TextView)view.findViewById(R.id.cell_info_txt);
            holder.mbuttomLine = (LinearLayout)view.findViewById(R.id.cell_bottom_img);
            holder.mButtomImageText = (TextView)view.findViewById(R.id.cell_bottom_txtimg);
            
        	// Text-like types share the plain text cell; the date and time types differ only in
        	// the converter used for display.
        	switch (field.type) {
        	case Field.TYPE_SINGLE_TEXT:
        	case Field.TYPE_MULTI_TEXT:
        	case Field.TYPE_NUMBER:
        	case Field.TYPE_LIST:
        		holder.setAsCustomField(ViewHolder.FieldTypes.TEXT);
        		setTextfieldValue((TextView)view.findViewById(R.id.cell_info_txt), field);
        		break;
        	case Field.TYPE_DATE:
        		holder.setAsCustomField(ViewHolder.FieldTypes.TEXT);
        		setDateValue((TextView)view.findViewById(R.id.cell_info_txt), field);
        		break;
        	case Field.TYPE_DATE_TIME:
        		holder.setAsCustomField(ViewHolder.FieldTypes.TEXT);
        		setDateTimeValue((TextView)view.findViewById(R.id.cell_info_txt), field);
        		break;
        	case Field.TYPE_TIME:
        		holder.setAsCustomField(ViewHolder.FieldTypes.TEXT);
        		setTimeValue((TextView)view.findViewById(R.id.cell_info_txt), field);
        		break;
        	case Field.TYPE_CHECKBOX:
        		holder.setAsCustomField(ViewHolder.FieldTypes.CHECKBOX);
        		setCheckboxValue(view, field);
        		break;
        	case Field.TYPE_PHOTO:
        		holder.setAsCustomField(ViewHolder.FieldTypes.PICTURE);
        		setImageValue(view, field);
        		break;
        	case Field.TYPE_SIGNATURE:
        		holder.setAsCustomField(ViewHolder.FieldTypes.SIGNATURE);
        		setImageValue(view, field);
        		break;
            case Field.TYPE_ADDRESS:
            	holder.setAsCustomField(ViewHolder.FieldTypes.ADDRESS);
            	// An address value is read as "lat,lon": "12.5,-3.25" gives a latitude of 12.5 and
            	// a longitude of -3.25. A value with no comma leaves the map button with whatever
            	// coordinates the holder already has, and an empty value hides the button.
            	if(!(field.value.equals(""))){
            		String[] geoValues = field.value.split(",");
                	if(geoValues.length > 1){
                		// Parsed as float before widening to double, so the coordinates keep only
                		// float precision.
                		mLat = Float.valueOf(geoValues[0]);
                    	mLon = Float.valueOf(geoValues[1]);
                    	// The holder points at this cell, so its map button keeps these coordinates.
                    	holder.setLatLng(mLat, mLon);
                	}
            	} else {
            		holder.killAddressButton();
            	}
            	setTextfieldValue((TextView)view.findViewById(R.id.cell_info_txt), field);
            	break;
            default:
            	break;
        	}
        	TextView tv_name = (TextView)view.findViewById(R.id.cell_title);
        	// The prompt replaces the cell title only when it differs from the group name,
        	// ignoring case, so a field named like its group does not repeat the header text.
        	if (!field.prompt.equalsIgnoreCase(group.name)){
        		tv_name.setText(field.prompt);
        	}
        	
        	// Mandatory fields get a leading asterisk, e.g. prompt "Serial" becomes "*Serial";
        	// when the prompt was skipped above, the asterisk goes before the layout's own title
        	// text.
        	if(field.mandatory == true){
				tv_name.setText("*" + tv_name.getText());
			}

            container.addView(view);
        }
	}

	/**
	 * Values of one character or less are treated as empty and nothing is loaded. Otherwise a
	 * spinner shows while LoadImageTask works from the field value; both callbacks hide it, and
	 * success puts the bitmap into the cell's image view.
	 */
	private void setImageValue(final View view, Field field) {
		if(field == null || field.value.length() <= 1) return;

		view.findViewById(R.id.image_progress).setVisibility(View.VISIBLE);
		
		LoadImageTask loadImageTask = new LoadImageTask(mContext, field.value, new LoadImageTask.LoadingDelegate(){
			@Override
			public void onSuccessfulImageLoad(Bitmap bmp) {
				ImageFileUtils.loadImage(bmp, (ImageView)view.findViewById(R.id.cell_info_img));
				
				view.findViewById(R.id.image_progress).setVisibility(View.GONE);
			}
			
			@Override
			public void onFailedImageLoad() {
				view.findViewById(R.id.image_progress).setVisibility(View.GONE);
				Toast.makeText(mContext, "There was an error loading your image!", Toast.LENGTH_SHORT).show();
			}
			
		});
		loadImageTask.execute();			
	}

	/**
	 * Shows the raw value; read-only fields get the readonly colour, while editable ones keep the
	 * layout's colour.
	 */
	private void setTextfieldValue(TextView view, Field field) {
		view.setText(field.value);
		if(field.readonly == true){
    		view.setTextColor(mContext.getResources().getColor (R.color.readonly));
    	}
	}

	/**
	 * A null or empty value hands an empty string to the display converter; readonly colouring
	 * matches setTextfieldValue.
	 */
	private void setDateValue(TextView view, Field field) {
		String dateString = "";
    	if (field.value != null && !field.value.equals("")) {
    		try{
    			dateString = field.value;
    		} catch (Exception e){
    			e.printStackTrace();
    			dateString = "";
    		}
    	}
    	view.setText(GeneralUtils.convertDateToDisplayDate(dateString));
    	if(field.readonly == true){
    		view.setTextColor(mContext.getResources().getColor (R.color.readonly));
    	}
	}
	
	/**
	 * Same flow as setDateValue, but formatted by the time converter.
	 */
	private void setTimeValue(TextView view, Field field) {
		String dateString = "";
    	if (field.value != null && !field.value.equals("")) {
    		try{
    			dateString = field.value;
    		} catch (Exception e){
    			e.printStackTrace();
    			dateString = "";
    		}
    	}
    	view.setText(GeneralUtils.convertTimeToDisplayTime(dateString));
    	if(field.readonly == true){
    		view.setTextColor(mContext.getResources().getColor (R.color.readonly));
    	}
	}
	
	/**
	 * Same flow as setDateValue, but formatted by the date-time converter.
	 */
	private void setDateTimeValue(TextView view, Field field) {
		String dateString = "";
    	if (field.value != null && !field.value.equals("")) {
    		try{
    			dateString = field.value;
    		} catch (Exception e){
    			e.printStackTrace();
    			dateString = "";
    		}
    	}
    	view.setText(GeneralUtils.convertDateTimeToDisplayDateTime(dateString));
    	if(field.readonly == true){
    		view.setTextColor(mContext.getResources().getColor (R.color.readonly));
    	}
	}
	
	/**
	 * The text view was hidden by setAsCustomField for checkbox cells, so it is made visible again
	 * here and resized to wrap its Yes or No text.
	 */
	private void setCheckboxValue(View view, Field field){
		TextView yesOrNoTV = (TextView) view.findViewById(R.id.cell_info_txt);
		yesOrNoTV.setVisibility(View.VISIBLE);
		yesOrNoTV.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
		// "1" and "Yes" read as Yes, "0" and "No" as No; anything else goes through
		// Boolean.parseBoolean, so "TRUE" shows Yes while "Y" or an empty value shows No.
		if(field.value.equals("1") || field.value.equals("Yes")){
			yesOrNoTV.setText("Yes");
		} else if (field.value.equals("0") || field.value.equals("No")){
			yesOrNoTV.setText("No");
		} else {
			Boolean check = Boolean.parseBoolean(field.value);
			if(check == true){
				yesOrNoTV.setText("Yes");
			} else {
				yesOrNoTV.setText("No");
			}
		}
	}
	
	/**
	 * One view type per group, matched by getItemViewType returning the position, keeps each built
	 * row from being recycled into a different group.
	 */
	@Override
	public int getViewTypeCount()
	{
		return getCount();
	}

	@Override
	public Object getItem(int position)
	{
		final Group object = mViewableGroups.elementAt(position);
	    return null;
	}

	@Override
	public int getItemViewType(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	/**
	 * Holds a row's header and button views, the views of the field cell currently being set up
	 * while the body is built, and the coordinates used by that row's map button.
	 */
	public static class ViewHolder {
		/**
		 * Set by setLatLng and read by showOnMap; both start at zero.
		 */
		double mLat;
		double mLon;
    	ImageView mICOAdd;
    	ImageView mICODel;
    	ImageView mImageInfo;
    	TextView mTitle;
    	TextView mTextInfo;
    	LinearLayout mbuttomLine;
    	TextView mButtomImageText;
    	LinearLayout mContainer;
    	TransactionActivity mContext;
    	
    	public void setContext(TransactionActivity context){
    		mContext = context;
    	}
    	
    	public void setDisabled(){
			if(mContainer != null){
				mContainer.setEnabled(false);
			}
    	}
    	public void setInvisible(){
			if(mContainer != null){
				mContainer.setVisibility(View.GONE);
			}
    	}
    	public void setTitleInvisible(){
    		if(mTitle != null) mTitle.setVisibility(View.GONE);
    	}
    	public void setImageInfoInvisible(){
    		if(mImageInfo != null) mImageInfo.setVisibility(View.GONE);
    	}
    	public void setTextInfoInvisible(){
    		if(mTextInfo != null) mTextInfo.setVisibility(View.GONE);
    	}
    	public void setButtomLineInvisible(){
    		if(mbuttomLine != null) mbuttomLine.setVisibility(View.GONE);
    	}
    	public void setImageInfoVisible(){
    		if(mImageInfo != null) mImageInfo.setVisibility(View.VISIBLE);
    	}
    	
    	public void setTitle(String title){
    		if(mTitle != null) mTitle.setText(title);
    	}
    	public void setTextInfo(String info){
    		if(mTextInfo != null) mTextInfo.setText(info);
    	}
    	public void setImageInfo(int resid){
    		if(mImageInfo != null) mImageInfo.setImageResource(resid);
    	}
    	
    	/**
    	 * Sets the label and background of the cell's bottom button, and does nothing if the cell
    	 * has no such view.
    	 */
    	public void setButtomTextImage(String text, int resid, final FieldTypes type){
    		if(mButtomImageText != null) {
    			mButtomImageText.setText(text);
    			mButtomImageText.setBackgroundResource(resid);
    			
    			// Only address cells get a click listener, which opens the map at the holder's
    			// coordinates until setLatLng gives the cell its own.
    			if(type == FieldTypes.ADDRESS) {
    				mButtomImageText.setOnClickListener(new View.OnClickListener() {
    					public void onClick(View v) {
    						showOnMap();
    	            	}
    	        	});
    			}
    		}
    	}
    	
    	
    	private void showOnMap(){
    		mContext.showOnMap(mLat, mLon);
    	}
    	
    	/**
    	 * Stores the coordinates and replaces any earlier map listener with one that passes
    	 * exactly these values, so later changes to the holder's fields do not move this cell's
    	 * map.
    	 */
    	public void setLatLng(final double lat, final double lon){
    		mLat = lat;
    		mLon = lon;
    		if(mButtomImageText != null) {
    			mButtomImageText.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					mContext.showOnMap(lat, lon);
    				}
    			});
    		}
    	}
    	
    	/**
    	 * Cell shapes the adapter applies; several field types map to TEXT.
    	 */
    	public static enum FieldTypes {
    		ADDRESS, PICTURE, SIGNATURE, CHECKBOX, TEXT 
    	}
    	
    	/**
    	 * Picture and signature cells hide the text and show the image with a labelled bottom
    	 * button; address cells hide the image and get the map button; text and checkbox cells
    	 * hide the bottom line, and checkbox also hides the text that setCheckboxValue shows
    	 * again.
    	 */
    	public void setAsCustomField(FieldTypes type){
    		switch(type){
    		case PICTURE:
    			setTextInfoInvisible();
        		setImageInfoVisible();
        		setButtomTextImage("Take a Picture", R.drawable.rounded_corner_image_down, type);
        		break;
        	case SIGNATURE:
        		setTextInfoInvisible();
        		setImageInfoVisible();
        		setButtomTextImage("Signature", R.drawable.axon_capture_signature, type);
        		break;
        	case ADDRESS:
        		setImageInfoInvisible();
        		setButtomTextImage("Show on Map", R.drawable.rounded_corner_map_down, type);
        		break;
        	case TEXT:
        		setImageInfoInvisible();
        		setButtomLineInvisible();
        		break;
        	case CHECKBOX:
        		setTextInfoInvisible();
        		setButtomLineInvisible();
        		break;
    		}
    	}
    	
    	/**
    	 * Hides the map button but keeps its space in the layout.
    	 */
    	public void killAddressButton(){
    		mButtomImageText.setVisibility(View.INVISIBLE);
    	}
    };
}
