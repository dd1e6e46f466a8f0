/*
 * Shows one transaction's viewable groups as a list and lets the user open a group for editing,
 * duplicate or delete repeatable groups, open attachments or a print view, and submit. onCreate
 * loads the transaction through the TransactionManager singleton using the "uniqId" extra. Every
 * later change rebuilds the list adapter from transaction.getViewableGroups(). Changes to a
 * transaction whose status is SUBMITTED or DELIVERED go through an edit confirmation first, which
 * reopens the transaction and then runs the stored action. All dialog answers arrive at one
 * onClick, which tells the dialogs apart by comparing references, so the position and edit-type
 * fields must be set before a dialog is shown.
 */
package com.dorrerex.axon.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrerex.axon.R;
import com.dorrerex.axon.adapter.AddDeleteGroupDelegate;
import com.dorrerex.axon.adapter.TransactionAdapter;
import com.dorrerex.axon.controller.TransactionManager;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.GeneralUtils;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

/**
 * Acts as listener for its own confirmation dialogs and as the adapter's delegate for add and
 * delete group buttons.
 */
public class TransactionActivity extends ListActivity implements
        DialogInterface.OnClickListener, AddDeleteGroupDelegate {

    /**
     * Intent extra keys read by the print screen: the HTML template and the transaction's unique
     * id.
     */
    public static final String TRANSACTION_PRINT_DATA_TAG = "com.dorrerex.print.tag";
    public static final String TRANSACTION_UNIQUE_ID = "com.dorrerex.transaction.id.tag";

    /**
     * Scroll state saved in onPause and restored in onResume: the pixel top offset of the first
     * visible row and that row's index.
     */
    private int currentGroupPosition = 0;
    private int currentGroupIndex = 0;

    Transaction transaction;
    private TextView title;
    private String uniqIdOfTrans;
    /**
     * Kept only to identify which dialog sent a click in onClick; each new show replaces the
     * reference.
     */
    private DialogInterface deleteDialog;
    private DialogInterface submitDialog;
    private DialogInterface editDialog;
    /**
     * Viewable-list positions saved when a dialog is shown, read back once the user confirms.
     */
    private int deletePosition;
    private int editPosition;
    private int editType; // EDIT_DELETE = 0 ; EDIT_DUPLICATE = 1; EDIT_GROUP = 2;
    public static final String TRANSACTION_ID_KEY = "transaction_id";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_screen);

        title = (TextView) findViewById(R.id.title);
        submissionTime = (TextView) findViewById(R.id.submissionTime);
        listView = getListView();

        // Read before the manager lookup; an id with no matching transaction is passed on as
        // given.
        uniqIdOfTrans = getIntent().getStringExtra("uniqId");

        // The context is set on the shared manager before the lookup and before viewTransaction.
        TransactionManager transManager = TransactionManager.getInstance();
        transManager.setContext(this);
        transaction = transManager.getRegularTransactionById(uniqIdOfTrans);
        // If viewTransaction throws NullPointerException, the activity finishes and returns before
        // any view setup, so no other method runs against a half-built screen.
        try {
            transManager.viewTransaction(transaction);
        } catch (NullPointerException e) {
            e.printStackTrace();
            finish();
            return;
        }
        // Read-only mode hides submit, suppresses the list's context menu and blocks editing on
        // item click.
        readonly = getIntent().getBooleanExtra("readonly", false);

        if (readonly) {
            findViewById(R.id.submit).setVisibility(View.GONE);
        }

        title.setText("Axon Trucking Link");
        updateSubmissionDate();
        setTransactionsAdapter();


        // A normal click on this button opens its context menu through mOnClick; both views are
        // registered so onCreateContextMenu handles each.
        attachmentBtn = findViewById(R.id.btn_attachment);
        attachmentBtn.setOnClickListener(mOnClick);
        registerForContextMenu(attachmentBtn);
        registerForContextMenu(listView);
    }

    private void setTransactionsAdapter() {
        try {
            VelnoLix.log("Transaction type: " + this.transaction.getType());

            // A master switches the adapter's variant. An IllegalArgumentException is only logged,
            // leaving the list without a new adapter.
            this.setListAdapter(new TransactionAdapter(this, transaction.getViewableGroups(), this, this.transaction.getType() == Transaction.MASTER));

        } catch (IllegalArgumentException e) {
            VelnoLix.log("Not enough viewable groups to show... viewTypeCount < 1");
        }
    }

    /**
     * Values stored in editType by askEditConfirmation and dispatched on in onClick.
     */
    private final int EDIT_DELETE = 0;
    private final int EDIT_DUPLICATE = 1;
    private final int EDIT_GROUP = 2;
    private boolean readonly;

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the first visible row index and its top offset, which is negative once the row is
        // partly scrolled off. Example: row 3 scrolled 20px up gives index 3, top -20.
        currentGroupIndex = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        this.currentGroupPosition = (v == null) ? 0 : v.getTop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Rebuilt on every resume so group changes made while paused show, then the saved
            // offset is reapplied. On IllegalArgumentException both the scroll restore and the
            // date refresh are skipped.
            this.setListAdapter(new TransactionAdapter(this, transaction.getViewableGroups(), this, this.transaction.getType() == Transaction.MASTER));
            this.getListView().setSelectionFromTop(currentGroupIndex, currentGroupPosition);

            updateSubmissionDate();
        } catch (IllegalArgumentException e) {
            VelnoLix.log("Unable to set adapter on resume, not enough viewGroupTypeCount ( < 1 not allowed)");
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For the attachment button menu getMenuInfo is null; info is read only in the list item
        // branches.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // Dispatch is by title text, so these strings must match exactly those added in
        // onCreateContextMenu.
        if (item.getTitle().equals("Delete")) {
            // A sent transaction gets the edit confirmation with EDIT_DELETE; confirming it
            // reopens the transaction and then shows the delete confirmation, so deletion takes
            // two dialogs.
            if (transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED) {
                this.askEditConfirmation(info.position, EDIT_DELETE);
            } else {
                this.askDeleteConfirmation(info.position);
            }
        } else if (item.getTitle().equals("Duplicate")) {
            if (transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED) {
                askEditConfirmation(info.position, EDIT_DUPLICATE);
            } else {
                duplicate(info.position);
            }
        } else if (item.getTitle().equals("Attachments")) {
            VelnoLix.log("Attachments option selected");

            Intent intent = new Intent(this, AttachmentActivity.class);
            intent.putExtra(TRANSACTION_ID_KEY, uniqIdOfTrans);

            try {
                this.startActivity(intent);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                GeneralUtils.showAlert(this, "Insufficient Memory",
                        "Your device does not have enough memory to generate the print preview.");
            }


        } else if (item.getTitle().equals("Print Transaction")) {
            VelnoLix.log("Print transaction option selected");

            Intent intent = new Intent(this, PrintTransactionActivity.class);
            // The print screen receives the transaction's HTML template and its unique id.
            String htmlTemplate = this.transaction.getHtmlTemplate();
            intent.putExtra(TRANSACTION_PRINT_DATA_TAG, htmlTemplate);
            intent.putExtra(TRANSACTION_UNIQUE_ID, this.transaction.getUniqueId());
            this.startActivity(intent);

        } else if (item.getTitle().equals("Cancel")) {
            VelnoLix.log("Cancel button pressed, doing nothing for the context menu");
        }

        // Returns true for every item, so the selection counts as handled even for "Cancel" or an
        // unmatched title.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The list menu is built only when not read-only, and only repeatable groups get one.
        if (v.getId() == listView.getId() && !readonly) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Group group = transaction.getViewableGroups().elementAt(
                    info.position);
            if (group.repeatable) {
                menu.setHeaderTitle(group.name);
                menu.add("Duplicate");
                List<Group> dupeList = transaction.getGroupsByName(group.name);
                // Delete appears only when another group shares the name and an adjacent viewable
                // group has it too. Example: names A,B,C,B give no Delete for the B at position 1,
                // but A,B,B offer it at positions 1 and 2.
                if (dupeList.size() > 1 && hasDuplication(info.position))
                    menu.add("Delete");
            }
        } else if (v == attachmentBtn) {
            menu.setHeaderTitle("Transaction");

            // The button's id is used as item id, but onContextItemSelected dispatches on titles
            // only.
            menu.add(0, v.getId(), 0, "Attachments");
            if (this.transaction.hasTemplate()) {
                menu.add(0, v.getId(), 0, "Print Transaction");
            }

            menu.add(0, v.getId(), 0, "Cancel");
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        Group group = transaction.getViewableGroups().elementAt(position);
        VelnoLix.log("Clicked group " + group.name + " which is position: " + position);

        Iterator<Field> iter = group.fields.iterator();
        while (iter.hasNext() && iter.next().readonly) {
        }

        // In read-only mode a click only moves the selection.
        if (!readonly) {
            // Sent transactions need confirmation first; the edit view then opens from onClick
            // after reopening.
            if (transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED) {
                askEditConfirmation(position, EDIT_GROUP);
            } else {
                if (transaction.getStatus() == Transaction.StatusType.DELIVERED) {
                    TransactionManager.getInstance().reopenTransaction(transaction);
                }

                startEditView(position);
            }
        }

        // Runs whether or not an edit view or dialog was started.
        this.setSelection(position);
        super.onListItemClick(l, v, position, id);
    }

    public void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the adapter with a fresh one over the current viewable groups. A negative position
     * leaves the selection unchanged; delete and duplicate pass the index returned by the
     * transaction.
     */
    public void refreshList(int positionModifier) {
        setListAdapter(new TransactionAdapter(this, transaction
                .getViewableGroups(), this, this.transaction.getType() == Transaction.MASTER));
        if (positionModifier >= 0) {
            setSelection(positionModifier);
        }
    }

    private void submit() {
        // Checks the mandatory fields again even when called from submitClicked; after
        // submitTransaction the date label is refreshed to show the new submission.
        if (this.transaction.allMandatoryFieldsCompleted()) {
            TransactionManager transManager = TransactionManager.getInstance();
            transManager.submitTransaction(this.transaction);
            updateSubmissionDate();
        } else {
            showToast("Not all mandatory fields have been filled in.");
        }
    }

    private void delete(int position) {
        // Looks up the group by its viewable position; the index removeGroup returns becomes the
        // new list selection.
        Group group = transaction.getViewableGroups().get(position);
        int itemPosition = transaction.removeGroup(group);

        refreshList(itemPosition);
    }

    /**
     * True when the group's name equals that of the next or the previous viewable group. A
     * missing neighbour at either end stays a new Group().
     */
    private boolean hasDuplication(int position) {
        boolean isDuplicate = true;
        // Ends of the list keep these placeholders, so only real neighbours can match by name.
        Group previousGroup = new Group();
        Group nextGroup = new Group();
        if (position > 0) {
            previousGroup = transaction.getViewableGroups()
                    .elementAt(position - 1);
        }
        // For the last position there is no next group, so the placeholder is compared instead.
        if (position != transaction.getViewableGroups().size() - 1) {
            nextGroup = transaction.getViewableGroups().elementAt(position + 1);
        }
        Group currentgroup = transaction.getViewableGroups()
                .elementAt(position);

        // Example: names A,B,B at position 1 compare with A and B; B matches the next, so true.
        if (!currentgroup.name.equals(previousGroup.name)
                && !currentgroup.name.equals(nextGroup.name))
            isDuplicate = false;

        return isDuplicate;
    }

    private void duplicate(int position) {
        Group group = transaction.getViewableGroups().elementAt(position);
        // The copy is built from the selected group and placed in the slot after the original's
        // position in the transaction, which getGroupPosition returns.
        Group dupeGroup = new Group(group);

        int groupPosition = transaction.getGroupPosition(group);

        // The returned index is used as the list selection after the rebuild.
        int itemPosition = transaction.addGroupAfter(dupeGroup, groupPosition + 1);

        refreshList(itemPosition);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VelnoLix.log("Deleting something");
        // Only positive buttons reach here, since every negative button has a null listener.
        if (dialog == deleteDialog) {
            delete(deletePosition);
        } else if (dialog == submitDialog) {
            submit();
        } else if (dialog == editDialog) {
            // The transaction is reopened before the stored action runs, and stays reopened even
            // if a following delete confirmation is cancelled.
            TransactionManager.getInstance().reopenTransaction(this.transaction);

            VelnoLix.log("Clicked the screen");



            if (editType == EDIT_GROUP) {
                startEditView(editPosition);
            } else if (editType == EDIT_DUPLICATE) {
                duplicate(editPosition);
            } else if (editType == EDIT_DELETE) {
                // Deletion is not done directly; a second, delete-specific confirmation is shown
                // for the same position.
                askDeleteConfirmation(editPosition);
            }
        }
        VelnoLix.log("Clicked the Activity");
    }

    /**
     * Without all mandatory fields a toast is shown; otherwise it submits with no confirmation
     * dialog.
     */
    public void submitClicked(View view) {
        if (this.transaction.allMandatoryFieldsCompleted()) {
            submit();
        } else {
            showToast("Not all mandatory fields have been filled in.");
        }
    }

    private View attachmentBtn;
    private ListView listView;
    private TextView submissionTime;

    /**
     * Turns a normal click on the attachment button into its context menu, built by the
     * attachmentBtn branch of onCreateContextMenu.
     */
    private final View.OnClickListener mOnClick = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.btn_attachment:
                    VelnoLix.log("Clicked attachments button");

                    TransactionActivity.this.openContextMenu(attachmentBtn);

                    break;
            }
        }
    };

    private void updateSubmissionDate() {
        // The label is cleared unless the transaction exists, has a submission date and is
        // SUBMITTED or DELIVERED.
        if (transaction == null || transaction.getSubmissionDate() == null || !(transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED)) {
            submissionTime.setText("");
        } else {
            // Unpadded month and day, two-digit year and 12-hour time with an AM/PM marker, using
            // the device locale.
            SimpleDateFormat sdf = new SimpleDateFormat("M/d/yy h:mm aa", Locale.getDefault());
            submissionTime.setText("Last submit: " + sdf.format(transaction.getSubmissionDate()));
        }
    }

    private void askEditConfirmation(int position, int type) {
        // Stored before showing so onClick can replay the chosen action at the chosen position.
        editType = type;
        editPosition = position;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Are you certain?");
        alertBuilder.setMessage("You are about to edit a transaction that has already been sent. After editing you will need to submit it again.");
        alertBuilder.setPositiveButton("Okay", this);
        alertBuilder.setNegativeButton("Cancel", null);
        editDialog = alertBuilder.show();
    }

    private void askDeleteConfirmation(int position) {
        // Read by delete() once "Delete group" is pressed.
        deletePosition = position;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Are you certain you want to delete this group?");
        alertBuilder.setMessage("This operation cannot be undone.");
        alertBuilder.setPositiveButton("Delete group", this);
        alertBuilder.setNegativeButton("Cancel", null);
        deleteDialog = alertBuilder.show();
    }

    public void showOnMap(double latitude, double longitude) {
        Intent intent = new Intent(this, MapActivity.class);
        String key = "location_on_map";
        // Coordinates are joined as "lat,long", e.g. 45.5 and -73.6 give "45.5,-73.6", the same
        // key and format showAddressOnMap uses.
        String value = latitude + "," + longitude;
        intent.putExtra(key, value);
        startActivity(intent);
    }

    private void startEditView(int position) {
        // Address-only groups open the map for their first field instead of the edit screen.
        if (transaction.getViewableGroups().get(position).isAddressOnly()) {
            showAddressOnMap(transaction.getViewableGroups().get(position).fields.get(0));
        } else {
            Intent intent = new Intent(this, TransactionEditActivity.class);
            // The edit screen gets the transaction's unique id and the group's viewable position.
            intent.putExtra("uniqueId", transaction.getUniqueId());
            intent.putExtra("position", position);

            // The list is rebuilt before leaving, keeping the first visible row selected.
            refreshList(this.getListView().getFirstVisiblePosition());

            startActivity(intent);
            VelnoLix.log("Showing edit view");
        }
    }

    private void showAddressOnMap(Field field) {
        LatLng geoLocation = field.getGeoLocation();

        // Without a geolocation nothing happens and no screen opens.
        if (geoLocation != null) {
            VelnoLix.log("Problem is here?");
            String[] latlong = {Double.toString(geoLocation.latitude), Double.toString(geoLocation.longitude)};

            String value = latlong[0] + "," + latlong[1];
            Intent intent = new Intent(this, MapActivity.class);
            String latlongkey = "location_on_map";
            intent.putExtra(latlongkey, value);
            startActivity(intent);
        }
    }

    @Override
    public void addGroupClicked(int groupIndex) {
        VelnoLix.log("Clicked the add group, this is the callback for group: " + groupIndex);

        if (transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED) {
            askEditConfirmation(groupIndex, EDIT_DUPLICATE);
        } else {
            duplicate(groupIndex);
        }
    }

    @Override
    public void deleteGroupClicked(int groupIndex) {
        VelnoLix.log("Clicked the delete group, this is the callback for group: " + groupIndex);
        VelnoLix.log("This many groups: " + transaction.getViewableGroups().size());

        if (transaction.getStatus() == Transaction.StatusType.SUBMITTED || transaction.getStatus() == Transaction.StatusType.DELIVERED) {
            askEditConfirmation(groupIndex, EDIT_DELETE);
        } else {
            this.askDeleteConfirmation(groupIndex);
        }
    }
}
