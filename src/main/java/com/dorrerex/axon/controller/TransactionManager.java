/*
 * Keeps the app's transactions in memory in one shared manager. Masters sit in their own map, and
 * every other transaction sits in one map per status: new, open, submitted or delivered. Incoming
 * JSON messages are parsed either into transactions, which are inserted, replaced or removed, or
 * into a location-tracking command, which is handed to the location-tracking manager. The public
 * move methods shift a transaction between status maps as it is viewed, submitted, reopened or
 * delivered, and they set its status to match its new map. Masters hold a list of copy ids, which
 * is how copies are created, listed and unlinked. The whole state can be turned into JSON strings
 * in display order and written to a file named by the login id.
 */
package com.dorrerex.axon.controller;

import android.content.Context;
import android.location.Location;

import com.amazonaws.services.s3.AmazonS3Client;
import com.dorrerex.axon.activity.R;
import com.dorrerex.axon.app.AxonApplication;
import com.dorrerex.axon.controller.Server.ServerConstants;
import com.dorrerex.axon.location.LocationHandler;
import com.dorrerex.axon.model.AxonSQSMessage;
import com.dorrerex.axon.model.LocationTracking.LocationTrackingMessage;
import com.dorrerex.axon.model.Transaction.CopyTransaction;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.MasterTransaction;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.util.GeneralUtils;
import com.dorrerex.axon.util.InternalFileUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactionManager {
    /**
     * Created lazily by getInstance and set back to null by clearAll, so the next getInstance call
     * builds a fresh manager.
     */
    private static TransactionManager manager = null;

    /**
     * Masters keyed by unique id; insertion order is kept and becomes the order in which masters
     * are listed by getAllTransactionInDisplayOrder.
     */
    private final LinkedHashMap<String,Transaction> masterQueue = new LinkedHashMap<String, Transaction>();

    /**
     * Non-master transactions are filed by status, and the move methods look them up through the
     * map that matches their current status, so the status field and the containing map must
     * agree.
     */
    private final LinkedHashMap<String,Transaction> newQueue = new LinkedHashMap<String, Transaction>();
    private final LinkedHashMap<String,Transaction> openQueue = new LinkedHashMap<String, Transaction>();
    private final LinkedHashMap<String,Transaction> submittedQueue = new LinkedHashMap<String, Transaction>();
    private final LinkedHashMap<String,Transaction> deliveredQueue = new LinkedHashMap<String, Transaction>();

    /**
     * Latest location-tracking command, as returned by LocationTrackingManager; it is serialized
     * after the transactions.
     */
    private LocationTrackingMessage locationTrackingMessage;

    /**
     * Builds the instance on the first call, or on the first call after clearAll.
     */
    public static TransactionManager getInstance(){
        if (manager == null){
            manager = new TransactionManager();
        }

        return manager;
    }

    public void setContext(Context c) {
        return;
    }

    /**
     * Restores a message from JSON text and files a transaction under the status it already
     * carries, instead of resetting it to NEW as createSQSMessage does. Malformed JSON is printed
     * and ignored, and a message whose id is already stored is skipped, so the first stored copy
     * wins.
     */
    public void resumeSQSMessage(String jsonMsg) {
        AxonSQSMessage sqsMessage = null;
        try {
            sqsMessage = parseSQSMessage(new JSONObject(jsonMsg));
        } catch (JSONException e) {
            e.printStackTrace();
        }


        if (sqsMessage != null && !hasTransactionWithId(sqsMessage.getUniqueId())) {
            switch(sqsMessage.getMsgType()) {

                case AxonSQSMessage.AXON_DRIVER_TRANSACTION:
                    // parseSQSMessage builds a Transaction for this message type, so the cast
                    // holds.
                    Transaction trans = (Transaction)sqsMessage;

                    LinkedHashMap<String,Transaction> queue = queueForTransaction(trans);

                    // The map is chosen by the transaction's status, or the master map for a
                    // master.
                    queue.put(trans.getUniqueId(), trans);
                    break;
                case AxonSQSMessage.AXON_CMD_LOCATION_TRACKING:
                    updateLocationTrackingMessage((LocationTrackingMessage)sqsMessage);
                    break;


                default:
                    break;
            }

        }
    }

    /**
     * Handles a freshly received message; unlike resumeSQSMessage, duplicates are not skipped and
     * transactions go through the delete-or-insert path, which puts non-masters back in NEW.
     */
    public void createSQSMessage(JSONObject jObject) {
        AxonSQSMessage sqsMessage = parseSQSMessage(jObject);
        if (sqsMessage != null) {
            switch(sqsMessage.getMsgType()) {
                case AxonSQSMessage.AXON_DRIVER_TRANSACTION:
                    handleNormalTransaction(sqsMessage);
                    break;
                case AxonSQSMessage.AXON_CMD_LOCATION_TRACKING:
                    updateLocationTrackingMessage((LocationTrackingMessage)sqsMessage);
                    break;

                default:
                    // parseSQSMessage parses unknown message types as transactions too, so they
                    // take the same path; one that parsed to null never reaches here.
                    handleNormalTransaction(sqsMessage);
                    break;
            }

        }
    }

    /**
     * A delete-flagged message removes the stored transaction with the same id, if any, including
     * its S3 HTML object and local files; any other message inserts or replaces.
     */
    private void handleNormalTransaction(AxonSQSMessage sqsMessage) {
        Transaction transMsg = (Transaction)sqsMessage;
        if (transMsg.isDelete()) {
            Transaction trans = getTransactionById(transMsg.getUniqueId());
            if (trans != null) {
                removeTransaction(trans);
            }
        }
        else {
            insertTransaction(transMsg);
        }
    }

    /**
     * Picks a parser from the type read from the JSON; everything except location tracking is
     * parsed as a transaction. JSON or date parse errors are printed and yield null.
     */
    private AxonSQSMessage parseSQSMessage(JSONObject jObject) {
        AxonSQSMessage result = null;

        int messageType = AxonSQSMessage.getMessageType(jObject);
        switch (messageType) {
            case AxonSQSMessage.AXON_DRIVER_TRANSACTION:

                result = parseTransactionJSON(jObject);

                break;

            case AxonSQSMessage.AXON_CMD_LOCATION_TRACKING:
                try {
                    result = new LocationTrackingMessage(jObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            default:
                result = parseTransactionJSON(jObject);
                break;
        }


        return result;
    }

    public void insertTransaction(Transaction trans) {

        // A null transaction, such as a failed parse, is ignored.
        if (trans != null) {
            // A master goes to the master queue. Everything else is placed by status.
            if (trans.getType() == Transaction.MASTER) {
                insertMasterTransaction((MasterTransaction) trans);
            } else {
                insertRegularTransaction(trans);
            }

        }
    }

    /**
     * Only a transaction still in the new map moves, and only to OPEN; containsValue scans all
     * values, so the check is linear in the map's size.
     */
    public void viewTransaction(Transaction trans) {
        if (newQueue.containsValue(trans)) {
            newQueue.remove(trans.getUniqueId());
            openQueue.put(trans.getUniqueId(), trans);
            trans.setStatus(Transaction.StatusType.OPEN);
        }
    }

    /**
     * Accepts open, submitted or delivered transactions and moves them to the submitted map,
     * recording the time and last known location. A NEW transaction is left alone, so it must be
     * viewed first.
     */
    public void submitTransaction(Transaction trans) {
        LinkedHashMap<String,Transaction> tmp;
        switch (trans.getStatus()) {
            case OPEN:
                tmp = openQueue;
                break;
            case SUBMITTED:
                tmp = submittedQueue;
                break;
            case DELIVERED:
                tmp = deliveredQueue;
                break;
            default:
                tmp = null;
                break;
        }

        if (tmp != null && tmp.containsValue(trans)) {
            Location location = LocationHandler.getLastKnownLocation(AxonApplication.getInstance().getApplicationContext());
            // Without a known location the submission is recorded at 0.0, 0.0.
            double latitude  = 0.0;
            double longitude = 0.0;
            if(location != null){
                latitude  = location.getLatitude();
                longitude = location.getLongitude();
            }

            // Removing before the put matters when tmp is the submitted map itself: resubmitting
            // moves the entry to the end of that map's order and refreshes its submission time.
            tmp.remove(trans.getUniqueId());
            submittedQueue.put(trans.getUniqueId(), trans);
            trans.setStatus(Transaction.StatusType.SUBMITTED);
            trans.setSubmissionDate(Calendar.getInstance().getTime(), latitude, longitude);
        }
    }

    /**
     * Marks a transaction delivered only if it sits in the submitted map, its JSON data was
     * delivered and every S3 attachment reports delivered; otherwise nothing changes and the call
     * can be repeated. A null transaction is ignored, so deliverTransactionById does nothing for
     * an unknown id.
     */
    public void deliverTransaction(Transaction trans) {
        if(trans != null) {
            boolean jsonWasUploaded = trans.isDataDelivered();
            boolean attachmentsAreUploaded = attachmentsAreAllUploaded(trans);

            VelnoLix.log("Attempting to mark transaction [" + trans.getDisplayId() + "] as delivered...");
            // we need to also check to make sure any attachments have all been uploaded
            // before we mark this transaction as delivered
            if (submittedQueue.containsValue(trans) && jsonWasUploaded && attachmentsAreUploaded) {
                VelnoLix.log("Transaction [" + trans.getDisplayId() + "] has been marked as delivered.");
                submittedQueue.remove(trans.getUniqueId());
                deliveredQueue.put(trans.getUniqueId(), trans);
                trans.setDeliverDate(Calendar.getInstance().getTime());

                trans.setStatus(Transaction.StatusType.DELIVERED);
            }
        }
    }

    /**
     * Returns true when there are no S3 fields, and false at the first field not yet delivered.
     */
    private boolean attachmentsAreAllUploaded(Transaction trans){
        boolean everythingWasUploaded = true;
        Vector<Field> attachments = trans.getS3ObjectFields();
        for (Field field : attachments){
            if(field.isDelivered() == false){
                everythingWasUploaded = false;
                break;
            }
        }

        return everythingWasUploaded;
    }

    public void deliverTransactionById(String id) {
        deliverTransaction(getTransactionById(id));
    }

    // Check for deletion on open / submitted / new / master
    public void removeTransaction(Transaction trans) {
        LinkedHashMap<String, Transaction> queue = queueForTransaction(trans);

        // The S3 delete runs before any map is checked, so it happens even when the transaction is
        // not stored here; the bucket name comes from app resources.
        if(trans.getHtmlFileKey() != null){
            AmazonS3Client s3 = new AmazonS3Client(ServerManager.credentials);
            s3.setEndpoint(ServerConstants.S3_ENDPOINT);
            // Remove from AWS s3
            String bucketName = AxonApplication.getInstance().getResources().getString(R.string.bucket);
            s3.deleteObject(bucketName, trans.getHtmlFileKey());
        }

        // Only non-master transactions are marked DELETED and unlinked from their master.
        if (trans.getType() != Transaction.MASTER) {
            // Local files and status are touched only when the transaction is found in the map for
            // its current status.
            if (queue != null && queue.containsKey(trans.getUniqueId())) {
                removeFieldResources(trans);
                queue.remove(trans.getUniqueId());

                if (trans.getType() == Transaction.COPY) {
                    CopyTransaction copy = (CopyTransaction) trans;
                    MasterTransaction master = getMasterTransactionById(copy.uniqueIdOfMaster);
                    // the master may already have been removed
                    if (master != null) {
                        // Unlinks the copy so that getCopiesForMasterTransaction no longer looks
                        // it up.
                        master.copies.remove(copy.getUniqueId());
                    }
                }

                // With status DELETED, queueForTransaction returns null for this transaction from
                // now on.
                trans.setStatus(Transaction.StatusType.DELETED);
            }
        }
        else {
            MasterTransaction master = (MasterTransaction)trans;
            removeFieldResources(master);
            queue.remove(master.getUniqueId());
        }
    }

    /**
     * Deletes the local file behind every attachment and every S3 object field, skipping null
     * fields and fields without a file; the result of each delete is ignored.
     */
    private void removeFieldResources(Transaction transaction) {
        for (Field f : transaction.getAttachments()) {
            if ( f != null &&
                 f.getFile() != null) {
                f.getFile().delete();
            }
        }

        for( Field f : transaction.getS3ObjectFields()){
            if ( f != null &&
                 f.getFile() != null) {
                f.getFile().delete();
            }
        }
    }

    /**
     * Only submitted or delivered transactions go back to OPEN, and they are appended at the end
     * of the open map's order; any other status leaves the transaction where it is.
     */
    public void reopenTransaction(Transaction trans) {
        LinkedHashMap<String, Transaction> tmp = null;
        switch(trans.getStatus()) {
            case SUBMITTED:
                tmp = submittedQueue;
                break;
            case DELIVERED:
                tmp = deliveredQueue;
                break;
            default:
                break;
        }

        if (tmp != null && tmp.containsKey(trans.getUniqueId())) {
            tmp.remove(trans.getUniqueId());
            trans.setStatus(Transaction.StatusType.OPEN);
            openQueue.put(trans.getUniqueId(), trans);

        }
    }

    public CopyTransaction generateCopyForMaster(MasterTransaction master) {
        return copyTransFromMaster(master);
    }

    /**
     * Returns a new vector ordered new, open, submitted, delivered; copies are included and
     * masters are not.
     */
    public Vector<Transaction> getTransactions() {
        Vector<Transaction> transactions = new Vector<Transaction>();
        transactions.addAll(newQueue.values());
        transactions.addAll(openQueue.values());
        transactions.addAll(submittedQueue.values());
        transactions.addAll(deliveredQueue.values());

        return transactions;
    }

    /**
     * Serializes every transaction in display order, skipping any whose unique id is null, and
     * appends the location command last. A JSONException from the command is printed and the
     * command is left out.
     */
    public Vector<String> getSerializableTrans() {

        Vector<String> serTrans = new Vector<String>();

        // Handle Transactions
        Vector<Transaction> trans = getAllTransactionInDisplayOrder();
        if(trans != null){
            for(Iterator<Transaction> iter = trans.iterator(); iter.hasNext();){
                Transaction tmp = iter.next();

                if(tmp.getUniqueId() != null){
                    serTrans.add(tmp.toJSON().toString());
                }
            }
        }

        // Handle CMD Messages
        AxonSQSMessage cmdMsg = getCMDMessage();
        if(cmdMsg != null) {
            try { serTrans.add(cmdMsg.toJSON().toString()); } catch (JSONException e) {e.printStackTrace();}
        }

        return serTrans;
    }

    public Transaction getTransactionById(String id) {
        // Masters are looked up first, then the status maps.
        Transaction trans = getMasterTransactionById(id);

        if (trans == null)
            trans = getRegularTransactionById(id);

        return trans;
    }

    public Transaction getRegularTransactionById(String id) {
        Transaction trans = null;

        // Checks the maps in the order new, open, submitted, delivered, master; the first hit
        // wins.
        if (newQueue.containsKey(id))
            trans = newQueue.get(id);
        else if (openQueue.containsKey(id))
            trans = openQueue.get(id);
        else if (submittedQueue.containsKey(id))
            trans = submittedQueue.get(id);
        else if (deliveredQueue.containsKey(id))
            trans = deliveredQueue.get(id);
        else if (masterQueue.containsKey(id))
            trans = masterQueue.get(id);

        return trans;
    }

    public boolean hasTransactionWithId(String id) {
        return (getTransactionById(id) != null);
    }

    public Vector<Transaction> getSubmittedTransactions() {
        Vector<Transaction> trans = new Vector<Transaction>();
        trans.addAll(submittedQueue.values());

        return trans;
    }

    /**
     * Empties the four status maps and drops the shared instance. The master map and the location
     * command stay on this object, but the next getInstance call builds a new manager without
     * them.
     */
    public void clearAll() {
        newQueue.clear();
        openQueue.clear();
        submittedQueue.clear();
        deliveredQueue.clear();
        manager = null;
    }

    /**
     * Only regular transactions are kept, so copies, which are listed under their master, are
     * excluded.
     */
    public Vector<Transaction> getRegularTransactions() {
        // Results follow the status order new, open, submitted, delivered, each keeping its map's
        // insertion order.
        Vector<Transaction> trans = new Vector<Transaction>();
        trans.addAll(getRegularTransFromQueue(newQueue.values()));
        trans.addAll(getRegularTransFromQueue(openQueue.values()));
        trans.addAll(getRegularTransFromQueue(submittedQueue.values()));
        trans.addAll(getRegularTransFromQueue(deliveredQueue.values()));

        return trans;
    }

    public Vector<Transaction> getMasterTransactions() {

        // Returns a copy of the values, so changing the vector does not change the map.
        return new Vector<>(masterQueue.values());
    }

    /**
     * Orders copies by status, NEW first and then OPEN, SUBMITTED and DELIVERED, keeping the
     * master's list order within each group. Each counter marks the end of its group. For example,
     * copies A (OPEN) then B (NEW): A gets openLocation 0 and raises the open, submitted and
     * delivered counters to 1, giving [A]; B gets newLocation 0 and is inserted at 0, giving [B,
     * A].
     */
    public Vector<Transaction> getCopiesForMasterTransaction(MasterTransaction master) {
        Vector<Transaction> copies = new Vector<Transaction>();

        int newLocation = 0, openLocation = 0, submittedLocation = 0, deliveredLocation = 0;

        for(Iterator<String> it = master.copies.iterator(); it.hasNext();) {
            // Copy ids resolve through getTransactionById, so the copies must be stored in the
            // manager.
            Transaction trans = getTransactionById(it.next());
            int location = -1;

            // cases fall through so that each copy counts toward all later status groups
            switch (trans.getStatus()) {
                case NEW:
                    if (location == -1)
                        location = newLocation;
                    ++newLocation;
                case OPEN:
                    if (location == -1)
                        location = openLocation;
                    ++openLocation;
                case SUBMITTED:
                    if (location == -1)
                        location = submittedLocation;
                    ++submittedLocation;
                case DELIVERED:
                    if (location == -1)
                        location = deliveredLocation;
                    ++deliveredLocation;
                    break;
                default:
                    break;
            }

            // The location stays -1 only for a status outside the four groups, such as DELETED,
            // and such copies are left out.
            if (location != -1)
                copies.add(location, trans);
        }

        return copies;
    }

    /**
     * Lists each master followed by its copies, then a spacer if both masters and regulars exist,
     * then the regular transactions.
     */
    public Vector<Transaction> getAllTransactionInDisplayOrder() {
        Vector<Transaction> ret = new Vector<Transaction>();

        for(Iterator<Transaction> iter = getMasterTransactions().iterator(); iter.hasNext();) {
            MasterTransaction tmp = (MasterTransaction)iter.next();
            ret.add(tmp);
            ret.addAll(getCopiesForMasterTransaction(tmp));
        }

        Vector<Transaction> regulars = getRegularTransactions();
        if (regulars.size() > 0 && ret.size() > 0) {
            // The spacer is a fresh empty MasterTransaction that marks the boundary between the
            // two groups; it is not stored in any map.
            ret.add(getSpacerTransaction());
        }
        ret.addAll(regulars);

        return ret;
    }


    public AxonSQSMessage getCMDMessage(){
        return locationTrackingMessage;
    }

    /**
     * Writes the strings from getSerializableTrans, taken from the shared instance, to the file
     * for the current login.
     */
    public void saveTransactionsToDisk() {
        // Saved per login id, so each user has their own file; nothing is written once logged out.
        if (AxonApplication.getInstance().loginId != null)
            InternalFileUtils.writeToFile(getInstance().getSerializableTrans(), AxonApplication.getInstance().loginId);
    }

    // Internal Helpers
    private Transaction parseTransactionJSON(JSONObject jObject) {
        // JSON or date parse errors are printed, and the method returns null.
        Transaction result = null;

        try {
            int type = Transaction.getTransactionType(jObject);
            switch(type) {
                case Transaction.REGULAR:
                    result = new Transaction(jObject);
                    break;

                case Transaction.MASTER:
                    result = new MasterTransaction(jObject);
                    break;

                case Transaction.COPY:
                    result = new CopyTransaction(jObject);
                    break;

                // Any other type yields null.
                default:
                    break;
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Keeps the message if none is held yet, then stores whatever LocationTrackingManager returns
     * for it, which replaces the held message.
     */
    private void updateLocationTrackingMessage(LocationTrackingMessage msg){
        if(locationTrackingMessage == null){
            locationTrackingMessage = msg;
        }

        locationTrackingMessage = LocationTrackingManager.getInstance().handleLocationTrackingMessage(msg);
    }

    /**
     * Private so that the only instance comes from getInstance.
     */
    private TransactionManager(){

    }

    private MasterTransaction getMasterTransactionById(String id) {
        // Returns null when the id is not a stored master.
        return (masterQueue.containsKey(id)) ? (MasterTransaction)masterQueue.get(id) : null;
    }

    /**
     * Keeps only REGULAR entries in their existing order; copies and masters are dropped.
     */
    private Vector<Transaction> getRegularTransFromQueue(Collection<Transaction> queue) {
        Vector<Transaction> trans = new Vector<Transaction>();

        for (Iterator<Transaction> iter = queue.iterator(); iter.hasNext();) {
            Transaction tmp = iter.next();
            if (tmp.getType() == Transaction.REGULAR) {
                trans.add(tmp);
            }
        }

        return trans;
    }

    /**
     * Asks the master for a copy, links it back to the master and gives it a fresh id. The new id
     * is the copy's id plus the current epoch milliseconds, for example "abc" plus 5000 becomes
     * "abc5000"; random strings are appended until the id is unused. The id is added to the
     * master's copy list, but the copy is not placed in any map here.
     */
    private CopyTransaction copyTransFromMaster(MasterTransaction master) {
        CopyTransaction copy = master.createCopy();
        if (copy != null) {

            copy.uniqueIdOfMaster = master.getUniqueId();
            copy.setType(Transaction.COPY);

            String newUniqueId = copy.getUniqueId() + Calendar.getInstance().getTimeInMillis();
            while (hasTransactionWithId(newUniqueId)) {
                newUniqueId += GeneralUtils.generateRandomString();
            }

            copy.setUniqueId(newUniqueId);
            master.copies.add(newUniqueId);
        }

        return copy;
    }

    /**
     * When a master with this id already exists, a delete-flagged message removes it from the map
     * without touching files. Any other message replaces the master, after merging groups from the
     * old one and keeping the old copy list.
     */
    private void insertMasterTransaction(MasterTransaction trans) {
        MasterTransaction oldTrans = getMasterTransactionById(trans.getUniqueId());
        if (oldTrans != null) {
            if (trans.isDelete()) {
                masterQueue.remove(trans.getUniqueId());
            }
            else {
                trans.updateGroupsFromOtherTransaction(oldTrans);
                trans.copies = oldTrans.copies;
                masterQueue.put(trans.getUniqueId(), trans);
            }
        }
        else {
            masterQueue.put(trans.getUniqueId(), trans);
        }
    }

    /**
     * A transaction with a known id replaces the stored one after merging groups from it. The old
     * entry leaves its status map, and unless the new one is flagged delete, the new one is filed
     * as NEW. An unknown id is simply added as NEW.
     */
    private void insertRegularTransaction(Transaction trans) {
        Transaction oldTrans = getRegularTransactionById(trans.getUniqueId());
        if (oldTrans != null) {
            trans.updateGroupsFromOtherTransaction(oldTrans);

            LinkedHashMap<String, Transaction> searchQueue = null;
            switch(oldTrans.getStatus()) {
                case NEW:
                    searchQueue = newQueue;
                    break;
                case OPEN:
                    searchQueue = openQueue;
                    break;
                case SUBMITTED:
                    searchQueue = submittedQueue;
                    break;
                case DELIVERED:
                    searchQueue = deliveredQueue;
                    break;
                default:
                    break;
            }

            if (searchQueue != null) {
                searchQueue.remove(oldTrans.getUniqueId());

                // A delete-flagged replacement only drops the old entry.
                if (!trans.isDelete()) {
                    newQueue.put(trans.getUniqueId(), trans);
                    trans.setStatus(Transaction.StatusType.NEW);
                }
            }
        }
        else {
            newQueue.put(trans.getUniqueId(), trans);
            trans.setStatus(Transaction.StatusType.NEW);
        }

    }

    /**
     * Returns the master map for a master, otherwise the map for the status; any other status,
     * such as DELETED, yields null.
     */
    private LinkedHashMap<String, Transaction> queueForTransaction(Transaction transaction){
        LinkedHashMap<String, Transaction> result = null;

        if (transaction.getType() == Transaction.MASTER) {
            result = masterQueue;
        } else {
            Transaction.StatusType status = transaction.getStatus();

            switch(status) {
                case OPEN:
                    result = openQueue;
                    break;
                case SUBMITTED:
                    result = submittedQueue;
                    break;
                case DELIVERED:
                    result = deliveredQueue;
                    break;
                case NEW:
                    result = newQueue;
                    break;

                default:
                    break;
            }
        }

        return result;
    }

    private Transaction getSpacerTransaction(){
        return new MasterTransaction();
    }

}
