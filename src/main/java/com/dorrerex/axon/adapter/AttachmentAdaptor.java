/*
 * Supplies list rows for a vector of attachment fields, each row showing the field's prompt beside
 * an icon picked from its attachment type. The vector is held by reference, so the adapter reads
 * the caller's vector each time it is asked for a count or a row.
 */
package com.dorrerex.axon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.model.Transaction.Field;

import java.util.Vector;

public class AttachmentAdaptor extends BaseAdapter
{
    private final Context mContext;
    private final Vector<Field> mFields;

    public AttachmentAdaptor(Context context, Vector<Field> fields)
    {
        mContext = context;
        mFields = fields;
    }
    @Override
    public int getCount() {
        // Row count follows the vector's current size.
        return mFields.size();
    }
    @Override
    public Object getItem(int position) {
        return mFields.get(position);
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as is; only a null convertView inflates a new cell, which takes
        // the parent's layout params but is not added to it.
        final Field field = mFields.get(position);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.cell_attachment, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.text_attachment);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.image_attachment);
        textView.setText(field.prompt);
        // The type is lower-cased before comparison, so "PDF" and "pdf" pick the same icon; jpg
        // and jpeg share one icon, and any unmatched type falls back to the txt icon.
        if (field.getS3KeyType().toLowerCase().equals(Field.ATTACHMENT_TYPE_JPG)) {
            imageView.setImageResource(R.drawable.type_jpg);
        } else if (field.getS3KeyType().toLowerCase().equals(Field.ATTACHMENT_TYPE_JPEG)) {
            imageView.setImageResource(R.drawable.type_jpg);
        } else if (field.getS3KeyType().toLowerCase().equals(Field.ATTACHMENT_TYPE_PNG)) {
            imageView.setImageResource(R.drawable.type_png);
        } else if (field.getS3KeyType().toLowerCase().equals(Field.ATTACHMENT_TYPE_PDF)) {
            imageView.setImageResource(R.drawable.type_pdf);
        } else if (field.getS3KeyType().toLowerCase().equals(Field.ATTACHMENT_TYPE_TXT)) {
            imageView.setImageResource(R.drawable.type_txt);
        } else {
            imageView.setImageResource(R.drawable.type_txt);
        }

        return convertView;
    }
}
