/*
 * Builds an editing form for one group of a stored transaction, adding one row per field with a
 * widget chosen by the field's type. When the screen pauses, widget contents are copied back into
 * the fields and the transaction manager saves everything to disk. Date and time buttons open
 * picker dialogs whose listeners write formatted text onto the button, and for combined date-time
 * fields the date listener chains into the time picker through two shared flags. Photo and
 * signature fields launch other activities; the field is queued first so onActivityResult can
 * match the returned request code to it and store the resulting image file name in its value.
 */
package com.dorrerex.axon.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorrerex.axon.R;
import com.dorrerex.axon.adapter.ListFieldAdapter;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.ImageFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class TransactionEditActivity extends Activity {
    public static final String REQUESTCODE_KEY = "filed";
    public static final String FIELD_KEY = "filed";

    /**
     * Picker modes kept in _timePickDialogToShow by dateButtonClicked and passed to
     * temporalCaseSetup; in DATE_AND_TIME mode the date listener appends a space and then opens
     * the time picker.
     */
    private static final int DATE_ONLY = 0;
    private static final int TIME_ONLY = 1;
    private static final int DATE_AND_TIME = 2;
    private final String OUT_OF_MEMORY_TITLE = "Insufficient Memory";
    private final String OUT_OF_MEMORY_MSG = "There is not enough space on the device to hold this photo";

    private LinearLayout layout;
    // Group being edited
    private Group group;
    // True if a time picker dialog is appearing
    private boolean _timePickerAppearing;
    /**
     * Holds the mode of the date button tapped last; both listeners read it, so only one picker
     * flow is expected to be active at a time.
     */
    private int _timePickDialogToShow;
    // Keep quick reference to current context
    private Context _context;
    // Request queue
    private ArrayList<Field> mRequestQueue;

    // Uri to store photos on the device
    private Uri mMakePhotoUri;

    /**
     * Writes the chosen date onto the button as year-month-day with two-digit month and day;
     * picking 5 March 2024 arrives as month index 2 and is shown as "2024-03-05", with a trailing
     * space in date-and-time mode so the time can be appended.
     */
    private class dateButtonUpdater implements DatePickerDialog.OnDateSetListener
    {
        private final Button button;

        public dateButtonUpdater(final Button button)
        {
            this.button = button;
        }

        @Override
        public void onDateSet(final DatePicker picker, final int year, final int month, final int day)
        {
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            // DatePicker months are zero-based, so January arrives as 0 and must be shown as "01".
            int adjustedMonth = month + 1;

            // month should be 2 digits, if it is a single digit add a 0 in front of it.
            String _year = Integer.toString(year);
            if (_year.length() == 1) _year = "0" + _year;

            String _month = Integer.toString(adjustedMonth);
            if (_month.length() == 1) _month = "0" + _month;

            String _day = Integer.toString(day);
            if (_day.length() == 1) _day = "0" + _day;

            this.button.setText(_year + "-" + _month + "-" + _day + (_timePickDialogToShow == DATE_AND_TIME ? " " : ""));

            VelnoLix.log("About to ask for time, if necessary");

            // Checking the flag keeps a second time picker from opening while one set up by
            // askForTime is still pending.
            if (_timePickDialogToShow == DATE_AND_TIME && !_timePickerAppearing)
                askForTime(this.button);
        }
    };


    /**
     * Appends the chosen time as HH:mm:ss to the button text; the seconds come from the clock
     * because the picker only supplies hour and minute.
     */
    private class timeButtonUpdater implements TimePickerDialog.OnTimeSetListener
    {
        private final Button button;

        public timeButtonUpdater(final Button button)
        {
            this.button = button;
        }

        @Override
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute)
        {
            Calendar calender = Calendar.getInstance();

            VelnoLix.log("Setting the time");

            // The flag is cleared before writing, so any further set callback arriving before the
            // next askForTime is ignored and the time is appended only once.
            if (_timePickerAppearing)
            {
                _timePickerAppearing = false;

                // For time-only buttons the old text is wiped first; in date-and-time mode the
                // text just written by the date listener is kept, so "2024-03-05 " becomes
                // "2024-03-05 14:07:33".
                if (_timePickDialogToShow != DATE_AND_TIME)
                    this.button.setText("");

                String _hour = Integer.toString(hourOfDay);
                if (_hour.length() == 1) _hour = "0" + _hour;

                String _minute = Integer.toString(minute);
                if (_minute.length() == 1) _minute = "0" + _minute;

                // Seconds are taken from the current time
                String _second = Integer.toString(calender.get(Calendar.SECOND));
                if (_second.length() == 1) _second = "0" + _second;

                // Every part is zero-padded to two digits, so 9 hours, 5 minutes and 3 seconds
                // gives "09:05:03".
                this.button.setText(this.button.getText() + _hour + ":" + _minute + ":" + _second);
            }
        }
    };


    /**
     * One listener serves the photo capture, photo clear, map and signature buttons; all but the
     * map button carry their Field in the view tag, set by the setup methods.
     */
    View.OnClickListener mOnButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.photo_capture:
                    if (view.getTag() != null) { // The field is passed in the view tag
                        Field field = (Field) view.getTag();
                        if (GeneralUtils.hasAnyCamera(TransactionEditActivity.this)) {
                            // The field is queued before the camera starts so onActivityResult can
                            // find it; without a camera the click does nothing.
                            mRequestQueue.add(field);
                            makePhoto(field);
                        }
                    }
                    break;
                case R.id.photo_clear:
                    // remove image
                    final ImageView imageView = (ImageView) ((Field) view.getTag()).getView().findViewById(R.id.image_view);
                    if (imageView != null) {
                        imageView.setImageBitmap(null);
                        imageView.invalidate();
                        imageView.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                        // Remove image from the disk
                        if (view.getTag() != null) { // The field is passed in the view tag
                            Field field = (Field) view.getTag();
                            // The image file is deleted and the value emptied here because onPause
                            // skips photo fields, so this empty value is what gets saved.
                            ImageFileUtils.deleteImageFile(_context, field.value);
                            field.value = "";
                        }
                    }
                    break;
                case R.id.btn_show_map:
                    try {
                        // The coordinates text is looked up through the button's parent, which is
                        // the address row inflated in setupAddressView.
                        TextView mLatLog = (TextView) ((View) view.getParent()).findViewById(R.id.lat_long);
                        // The letters N and W are stripped and the text split on commas; only
                        // exactly two parts opens the map, so "40.1N,75.2W" is passed on as
                        // "40.1,75.2".
                        String location = mLatLog.getText().toString()
                                .replaceAll("N", "")
                                .replaceAll("W", "");
                        String [] latlong = location.split(",");

                        if(latlong.length == 2)
                        {
                            Intent intent = new Intent(TransactionEditActivity.this, MapActivity.class);
                            intent.putExtra("location_on_map", location);
                            startActivity(intent);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case R.id.btn_signature:
                    if (view.getTag() != null) {
                        Field field = (Field) view.getTag();
                        mRequestQueue.add(field);
                        Intent intent = new Intent(TransactionEditActivity.this, SignatureActivity.class);
                        // The request code is the hash of the Field class, identical for every
                        // field, so onActivityResult depends on the queue order to know which
                        // field the result belongs to.
                        intent.putExtra(FIELD_KEY, field.getClass().hashCode());
                        startActivityForResult(intent, field.getClass().hashCode());
                    } else {
                        VelnoLix.log("Cannot find the filed object");
                    }
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.transaction_edit_screen);

        layout = (LinearLayout) findViewById(R.id.layout);

        _context = this;

        // The transaction id and the index of the group within its viewable groups come from the
        // launching intent; a missing position selects the first group.
        String id = getIntent().getStringExtra("uniqueId");
        Transaction trans = TransactionManager.getInstance().getRegularTransactionById(id);
        int position = getIntent().getIntExtra("position", 0);

        group = trans.getViewableGroups().elementAt(position);
        this._timePickerAppearing = false;
        mRequestQueue = new ArrayList<Field>();
        setupSubviews();

        // if the group name equals to Order# or Bill To Name, don't show keyboard
        if (group.name.equals("Order#") || group.name.equals("Bill To Name")) {
            VelnoLix.log("Group name is order# or bill to name, don't show keyboard");
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Copies each editable widget back into its field and then saves all transactions, so edits
     * persist whenever the screen leaves the foreground, including the self-restart in
     * handleImageCapture.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        for (int i = 0; i < group.fields.size(); ++i)
        {
            Field field = group.fields.elementAt(i);

            // Read-only fields have disabled widgets, so their stored values are kept as they are.
            if (field.readonly)
            {
                // Dont do anything if it is read only
                continue;
            }

            // Photo, address and signature fields are not read back from their views
            if (field.type == Field.TYPE_ADDRESS) {
                continue;
            }

            if (field.type == Field.TYPE_PHOTO) {
                continue;
            }

            if (field.type == Field.TYPE_SIGNATURE) {
                continue;
            }

            // These types are skipped above, so every field reaching here has had setView
            // called in setupSubviews. Unlisted types fall through the switch with their value
            // unchanged.
            View value = field.getView();

            switch(field.type)
            {
                case Field.TYPE_SINGLE_TEXT:
                case Field.TYPE_MULTI_TEXT:
                case Field.TYPE_NUMBER:
                    EditText edittext = (EditText) value;
                    field.value = edittext.getText().toString();
                    break;



                case Field.TYPE_DATE:
                    temporalCaseSetup(field, value, DATE_ONLY);
                    break;

                case Field.TYPE_TIME:
                    temporalCaseSetup(field, value, TIME_ONLY);
                    break;

                case Field.TYPE_DATE_TIME:
                    temporalCaseSetup(field, value, DATE_AND_TIME);
                    break;

                case Field.TYPE_LIST:
                    Spinner spinner = (Spinner) value;
                    // The selected list item is cast to String, so the list adapter must hold
                    // strings.
                    field.value = (String) spinner.getSelectedItem();
                    break;

                case Field.TYPE_CHECKBOX:
                    CheckBox checkbox = (CheckBox) value;
                    // Stores "Yes" or "No", while setupCheckboxView also accepts "1" and "0" when
                    // reading.
                    field.value = checkbox.isChecked() ? "Yes" : "No";
                    break;
            }
        }

        TransactionManager.getInstance().saveTransactionsToDisk();
    }

    /**
     * Stores the text of a date, time or date/time button into its field
     * @param field - the one to update
     * @param value - the date view
     * @param type - which kind of button it is (date, time or date/time?)
     */
    private void temporalCaseSetup(Field field, View value, int type)
    {
        Button button = (Button) value;

        VelnoLix.log("Setting field value date to Axon format");

        String buttonText = (String) button.getText();

        if (type == DATE_ONLY)
            field.value = GeneralUtils.convertDisplayDateToDate(buttonText);
        else if (type == TIME_ONLY)
            field.value = GeneralUtils.convertDisplayTimeToTime(buttonText);
        else if (type == DATE_AND_TIME)
            field.value = GeneralUtils.convertDisplayDateTimeToTime(buttonText);
        else
            field.value = (String) button.getText();
    }

    /**
     * For each field a row is inflated with the prompt as caption, prefixed with "* " when the
     * field is mandatory, followed by the type's widget and a one-pixel light grey separator.
     * Every widget helper registers its view on the field except the address one.
     */
    private void setupSubviews()
    {
        // Get the layout inflater
        LayoutInflater inflater = this.getLayoutInflater();

        for(int i = 0; i < group.fields.size(); ++i)
        {
            Field field = group.fields.elementAt(i);

            LinearLayout linLayout = (LinearLayout) inflater.inflate(R.layout.cell_container_transaction, null);
            layout.addView(linLayout);

            TextView caption = (TextView) linLayout.findViewById(R.id.name);
            String prompt = field.prompt;
            if(field.mandatory)
            {
                prompt = "* " + field.prompt;
            }
            caption.setText(prompt);

            View view = null;
            switch(field.type)
            {
                case Field.TYPE_SINGLE_TEXT:
                case Field.TYPE_MULTI_TEXT:
                case Field.TYPE_NUMBER:
                    view = setupEditTextView(field);
                    break;

                case Field.TYPE_LIST:
                    view = setupSpinnerView(field);
                    break;

                case Field.TYPE_DATE:
                    view = setupDateView(field);
                    break;

                case Field.TYPE_TIME:
                    view = setupTimeField(field);
                    break;

                case Field.TYPE_DATE_TIME:
                    view = setupDateTimeField(field);
                    break;

                case Field.TYPE_CHECKBOX:
                    view = setupCheckboxView(field);
                    break;

                case Field.TYPE_PHOTO:
                    view = setupPhotoView(field);
                    break;

                case Field.TYPE_ADDRESS:
                    view = setupAddressView(field);
                    break;

                case Field.TYPE_SIGNATURE:
                    view = setupSignatureView(field);
                    break;
            }

            // Field types with no case here get a row with only a caption and a separator.
            if (view != null)
                linLayout.addView(view);

            // Add separator line
            View line = new View(this);
            line.setBackgroundColor(Color.LTGRAY);
            // TableLayout.LayoutParams extends LinearLayout.LayoutParams, so the row's
            // LinearLayout accepts it; a height of 1 draws a hairline across the full width.
            TableLayout.LayoutParams l = new TableLayout.LayoutParams();
            l.width = TableLayout.LayoutParams.FILL_PARENT;
            l.height = 1;
            line.setLayoutParams(l);
            linLayout.addView(line);
        }
    }



	/**
	 * Reads the tag set by setupDateView, setupTimeField or setupDateTimeField and records the
	 * mode before opening a dialog, because the listeners read that mode when the user confirms;
	 * other tags open nothing.
	 */
	public void dateButtonClicked(View view)
	{
		String tag = (String) view.getTag();

		// Date: 0, time: 1, date & time: 2
		if (tag.equals("DATE"))
		{
			_timePickDialogToShow = TransactionEditActivity.DATE_ONLY;

			VelnoLix.log("The date button is for promping DATE only");

			askForDate((Button) view);
		}
		else if (tag.equals("TIME"))
		{
			_timePickDialogToShow = TransactionEditActivity.TIME_ONLY;

			VelnoLix.log("The date button is for promping TIME only");

			askForTime((Button) view);
		}
		else if (tag.equals("DATETIME"))
		{
			_timePickDialogToShow = TransactionEditActivity.DATE_AND_TIME;

			VelnoLix.log("The date button is for promping DATE and TIME only");

			askForDate((Button) view);
		}
	}


	/**
	 * The dialog starts on today's date rather than on the date shown on the button.
	 */
	private void askForDate(Button button)
	{
		Calendar calendar = Calendar.getInstance();

		DatePickerDialog dialog =  new DatePickerDialog(
				this, new dateButtonUpdater(button),
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH));

		dialog.show();
	}
	
	/**
	 * Sets the flag before showing the dialog so the time listener accepts the result; the dialog
	 * shows a 12-hour clock but still reports hours 0 to 23.
	 */
	public void askForTime(Button button)
	{
		this._timePickerAppearing = true;
		
		Calendar calendar = Calendar.getInstance();
		
		TimePickerDialog dialog =  new TimePickerDialog(
					this, new timeButtonUpdater(button), 
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), 
					false);
		// Dismissed without a time, the flag is cleared so the next date and time asks again.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				_timePickerAppearing = false;
			}
		});
		
		dialog.show();
	}
	
	
	
	/**
	 * Single-line text by default, up to five lines for multi-line text, and numeric input
	 * allowing a decimal point for number fields.
	 */
	private View setupEditTextView(final Field field)
	{
		EditText editTextView = new EditText(this);
		editTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int maxLines = 1;
		int inputType = InputType.TYPE_CLASS_TEXT;
		if(field.type == Field.TYPE_MULTI_TEXT)
		{
			maxLines = 5;
			inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		else if(field.type == Field.TYPE_NUMBER)
		{
			inputType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		editTextView.setMaxLines(maxLines);
		editTextView.setInputType(inputType);
		editTextView.setText(field.value);
		editTextView.setEnabled(!field.readonly);
		field.setView(editTextView);
		return editTextView;
	}
	
	/**
	 * The date, time and date-time helpers share one button layout and differ only in the tag that
	 * dateButtonClicked dispatches on and in the conversion used for display.
	 */
	private View setupDateView(final Field field)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_field_date, null);
		field.setView(view);
		Button dateBtn = (Button)view;
		dateBtn.setTag("DATE");
		dateBtn.setText(GeneralUtils.convertDateToDisplayDate(field.value));
		dateBtn.setEnabled(!field.readonly);
		return view;
	}
	
	private View setupTimeField(final Field field)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_field_date, null);
		field.setView(view);
		Button timeBtn = (Button)view;
		timeBtn.setTag("TIME");
		timeBtn.setText(GeneralUtils.convertTimeToDisplayTime(field.value));
		timeBtn.setEnabled(!field.readonly);
		return view;
	}
	
	private View setupDateTimeField(final Field field)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_field_date, null);
		field.setView(view);
		Button dateTimeBtn = (Button)view;
		dateTimeBtn.setTag("DATETIME");
		dateTimeBtn.setText(GeneralUtils.convertDateTimeToDisplayDateTime(field.value));
		dateTimeBtn.setEnabled(!field.readonly);
		return view;
	}
	
	private View setupCheckboxView(final Field field)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_field_checkbox, null);
		field.setView(view);
		CheckBox checkBox = (CheckBox)view;

		// "Yes" or "1" checks the box; every other value, including "0" and "No", leaves it
		// unchecked.
		if (field.value.equals("Yes") || field.value.equals("1"))
		{
			checkBox.setChecked(true);
		}
		else if (field.value.equals("0") || field.value.equals("No"))
		{
			checkBox.setChecked(false);
		}
		else
		{
			checkBox.setChecked(false);
		}
		
		checkBox.setEnabled(!field.readonly);
		return view;
	}
	
	private View setupSpinnerView(final Field field)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.edit_field_list, null);
		field.setView(view);
		Spinner spinner = (Spinner)view;
		spinner.setAdapter(new ListFieldAdapter(this, field.list));
		// A value missing from the list gives index -1, so the first item is selected instead.
		int selected = field.listIndexForString(field.value);
		if(selected == -1) { selected = 0; }
		
		spinner.setSelection(selected);
		
		spinner.setEnabled(!field.readonly);
		return view;
	}

    // Set up signature field
    private View setupSignatureView(final Field field) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.transaction_edit_signature, null);
        field.setView(view);
        ImageButton imgButton = (ImageButton) view.findViewById(R.id.btn_signature);
        imgButton.setTag(field);
        imgButton.setOnClickListener(mOnButtonClick);

        // An empty value or the text "null" means no signature has been captured, so the button
        // keeps its default image.
        if (field.value != null && !field.value.equals("") && !field.value.equals("null")) {
            Bitmap bitmap = ImageFileUtils.readImageFromFile(this, field.value);
            ImageFileUtils.loadImage(bitmap, imgButton);
        }
        return view;
    }

    // Set up Address field
    private View setupAddressView(final Field field) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.transaction_edit_address, null);
        View showImgButton = view.findViewById(R.id.btn_show_map);
        showImgButton.setOnClickListener(mOnButtonClick);


        TextView lat_log = (TextView) view.findViewById(R.id.lat_long);
        lat_log.setText(field.value);
        return view;
    }

    // Set up Photo field
    private View setupPhotoView(final Field field) {

        VelnoLix.log("Setting up photo view for field named: " + field.prompt);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.transaction_edit_imagecapture, null);
        field.setView(view);

        // Capture button
        Button btn = (Button) view.findViewById(R.id.photo_capture);
        btn.setOnClickListener(mOnButtonClick);
        btn.setTag(field); // For reference in the listener

        // Clear button
        Button clear_btn = (Button) view.findViewById(R.id.photo_clear);
        clear_btn.setOnClickListener(mOnButtonClick);
        clear_btn.setTag(field);

        // Check if we have an existing bitmap saved for the current field
        if (field.value != null && !field.value.equals("") && !field.value.equals("null")) {
            // read the current image and restore to field
            ImageView imageview = (ImageView)view.findViewById(R.id.image_view);
            imageview.setVisibility(View.VISIBLE);
            clear_btn.setVisibility(View.VISIBLE);
            Bitmap bitmap = ImageFileUtils.readImageFromFile(this, field.value);
            ImageFileUtils.loadImage(bitmap, imageview);
        }

        return view;
    }

    /**
     * Get messaged when activity with RESULT_OK finished
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Every request code is the hash of the Field class, so each queued field has the same
            // code and the first queued field is the one handled.
            for (Field f :mRequestQueue) {
                int hashcode = f.getClass().hashCode();
                if (requestCode == hashcode) {
                    handleActivityResult(data, f);
                    // We are done with this field, remove it from the queue
                    mRequestQueue.remove(f);
                    return;
                }
            }
        } else {
            // A cancelled request leaves nothing queued, so the next result reaches its own field.
            mRequestQueue.clear();
        }
    }

    /**
     * Take care of completed request
     * @param data
     * @param f
     */
    private void handleActivityResult(Intent data, Field f) {
        switch (f.type) {
            case Field.TYPE_PHOTO:
                handleImageCapture(data, f);
                break;
            case Field.TYPE_SIGNATURE:
                handleSignatureCapture(data, f);
                break;
            default:
                break;
        }
    }

    /**
     * Handle signature capture
     * @param data
     * @param f
     */
    private void handleSignatureCapture(Intent data, Field f) {
        if (data == null || f == null) {
            return; // Request canceled
        }
        // The signature screen returns an image file name, which becomes the field value and is
        // decoded with readImageFromFile for display.
        f.value = data.getStringExtra(SignatureActivity.IMAGE_KEY);
        // The delivered flag is reset so the changed value counts as not yet delivered.
        f.setDelivered(false);
        if (f.getView() != null) {
            Bitmap bmp = ImageFileUtils.readImageFromFile(this, f.value);
            if (bmp != null) {
                ImageFileUtils.loadImage(bmp, (ImageButton) f.getView().findViewById(R.id.btn_signature));
            }
        }
    }

    /**
     * Handle photo capture
     * @param data
     * @param f
     */
    private void handleImageCapture(Intent data, Field f) {
        try {
            // The field takes the new photo only now, so a cancelled camera keeps the old one
            f.value = mMakePhotoUri.getLastPathSegment();
            if (f.getView() != null) {
                final ImageView imageView = (ImageView) f.getView().findViewById(R.id.image_view);
                if (imageView != null) {
                    Bitmap bmp = ImageFileUtils.readImageFromFile(this, f.value);
                    if (bmp != null) {
                        ImageFileUtils.loadImage(bmp, imageView);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            // Set clear button
            final Button clear_btn = (Button) findViewById(R.id.photo_clear);
            if (clear_btn != null) {
                clear_btn.setVisibility(View.VISIBLE);
                clear_btn.setOnClickListener(mOnButtonClick);
            }

            // Resets the delivered flag for the new photo before the screen reloads.
            f.setDelivered(false);
            // Restart the activity
            finish();
            startActivity(getIntent());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            GeneralUtils.showAlert(TransactionEditActivity.this, OUT_OF_MEMORY_TITLE, OUT_OF_MEMORY_MSG);
        }
    }

    // Open camera to take photo
    private void makePhoto(Field f) {
        // generate new file name by time stamp
        String fileName = "Image" + System.currentTimeMillis() + "Android.png";
        ImageFileUtils.deleteImageFile(this, fileName); // Delete any existing file with this name
        // Prepare to save image file to the disk
        File imgFile = new File(ImageFileUtils.getPathToImageFile(this) + fileName);
        mMakePhotoUri = Uri.fromFile(imgFile);
        if (!imgFile.exists()) {
            try {
                imgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                VelnoLix.log("Failed to create image file...");
            }
        }

        Intent imgCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imgCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mMakePhotoUri);
        // Uses the same class-hash request code as the signature flow, so the result is matched
        // through mRequestQueue.
        this.startActivityForResult(imgCaptureIntent, f.getClass().hashCode());
    }
}
