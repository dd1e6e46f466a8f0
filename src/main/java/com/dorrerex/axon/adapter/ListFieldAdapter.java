/*
 * Adapts a vector of strings for a selection list whose closed view uses the read-only text
 * layout, while each drop-down entry uses the list-value layout.
 */
package com.dorrerex.axon.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrerex.axon.activity.R;

import java.util.Vector;

public class ListFieldAdapter extends ArrayAdapter<String>{
    private Vector<String> strings;
    private Activity context;

    public ListFieldAdapter(Activity context, Vector<String> strings) {
        super(context, R.layout.edit_field_readonly_text, strings);
        this.strings = strings;
        this.context = context;
    
    }
    
    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
    	// A passed-in entry is reused and only given new text; otherwise a new entry is inflated
    	// without a parent.
    	TextView result = (TextView) view;
    	if(result == null){
    		result = (TextView)context.getLayoutInflater().inflate(R.layout.edit_field_list_value, null);
        }
    	result.setText(strings.elementAt(position));
    	return result;
    }
}
