/*
 * Instrumentation tests that read JSON text assets from the app under test and check how a
 * Transaction is built from them. loadTransaction stores its result in the shared transaction
 * field, which tearDown clears. Each test loads first and then asserts the field is non-null,
 * because read and parse failures are only printed. The assertions pin field order, raw field
 * values and group layout for each asset.
 */
package com.dorrerex.axon.tests;

import android.test.InstrumentationTestCase;

import com.dorrerex.axon.AxonTestRunner;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.model.Transaction.Transaction;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AxonTestRunner.class)
public class TransactionTests extends InstrumentationTestCase
{	
	/**
	 * Set only by loadTransaction; stays null if the asset is missing or the JSON fails to parse.
	 */
	private Transaction transaction;
	
    public TransactionTests()
    {
        super();
    }

    @Override
    protected void setUp () throws Exception
    {
        super.setUp();
    }

    @Override
    protected void tearDown () throws Exception
    {
        super.tearDown();
        // Cleared so a failed load in a later test cannot see an earlier test's transaction.
        transaction = null;
    }
    
    public String loadJSONFromAsset(String fileName) 
    {
        String json = null;
        try {
 
            // The target context supplies the assets of the application under test, not those of
            // the test package.
            InputStream is = getInstrumentation().getTargetContext().getResources().getAssets().open(fileName);
 
            // The buffer size comes from available() and a single read fills it; the bytes are
            // decoded as UTF-8, and any exception yields null.
            int size = is.available();
 
            byte[] buffer = new byte[size];
 
            is.read(buffer);
 
            is.close();
 
            json = new String(buffer, "UTF-8");
 
 
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return json;
    }
    
    private void loadTransaction(String transactionFileName)
    {
    	String jsonString = loadJSONFromAsset(transactionFileName);
    	if(jsonString != null)
    	{
    		try
    		{
    			JSONObject json = new JSONObject(jsonString);
    			// Any exception from the constructor is printed and leaves the field unchanged.
    			transaction = new Transaction(json);
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    }
    
    @Test
    public void testParsedTransactionJson()
    {
    	loadTransaction("transaction.txt");
    	
    	// make sure the transaction loaded properly
    	assertTrue("Failed to properly parse transaction json into a transaction object... transaction is null", transaction != null);
    	
    	// delete flag
    	assertTrue(transaction.isDelete() == false);
    	
    	// display Id check
    	assertTrue(transaction.getDisplayId().equals("Test Everything"));
    	
    	// group checks
    	assertTrue(transaction.getGroups().size() == 1);
    	Vector<Field> fields = transaction.getGroups().get(0).fields;
    	// Fields are checked by position, so the asset's order of twelve fields matters.
    	assertTrue(fields.size() == 12);
    	assertTrue(fields.get(0).name.equals("testfield_textsingle") && fields.get(0).value.equals("test value"));
    	assertTrue(fields.get(1).name.equals("testfield_multiline") && fields.get(1).value.equals("test value"));
    	// Dates, times and date-times stay in their compact forms, yyyyMMdd, HHmmss and date.time,
    	// rather than display forms.
    	assertTrue(fields.get(2).name.equals("testfield_date") && fields.get(2).value.equals("20140618"));
    	assertTrue(fields.get(3).name.equals("testfield_number") && fields.get(3).value.equals("42"));
    	assertTrue(fields.get(4).name.equals("testfield_checkbox") && fields.get(4).value.equals("true"));
    	assertTrue(fields.get(5).name.equals("testfield_chooselist") && fields.get(5).value.equals("one"));
    	// Empty photo values and, below, empty signature values parse to empty strings, not null.
    	assertTrue(fields.get(6).name.equals("testfield_photo") && fields.get(6).value.equals(""));
    	assertTrue(fields.get(7).name.equals("testfield_address") && fields.get(7).value.equals("52.123922,-106.671417"));
    	assertTrue(fields.get(8).name.equals("testfield_signature") && fields.get(8).value.equals(""));
    	// Attachment values pair a file name and a type separated by a slash.
    	assertTrue(fields.get(9).name.equals("testfield_attachment") && fields.get(9).value.equals("AxonChristmasInvoiceAXONUID0000223606Orders20130502123530859.png/png"));
    	assertTrue(fields.get(10).name.equals("testfield_time") && fields.get(10).value.equals("141832"));
    	assertTrue(fields.get(11).name.equals("testfield_datetime") && fields.get(11).value.equals("20140617.141832"));

    	// msg type
    	assertTrue(transaction.getMsgType() == 1);
    	
    	// the html template
        assertTrue(transaction.getHtmlTemplate().equals("<html><h1>Test</h1></html>"));
        
        // transaction type
        assertTrue(transaction.getType() == 0);
        
        // unique id test
        assertTrue(transaction.getUniqueId().equals("TEST_ID_40063"));
    }
    
    @Test
    public void testParsedBadAttachmentFileName()
    {
    	// load transaction with a known attachment field that has uppercase in the attachment type
    	loadTransaction("transactionAttachmentTest.txt");
    	
    	// make sure the transaction loaded properly
    	assertTrue("Failed to properly parse transaction json into a transaction object... transaction is null", transaction != null);
    	
    	// group checks
    	Vector<Group> groups = transaction.getGroups();
    	// The second asset holds ten groups, and its attachment fields sit in group index 8.
    	assertTrue(groups.size() == 10);
    	
    	// grab the attachment fields list
    	Vector<Field> attachmentFields = transaction.getGroups().get(8).fields;
    	assertTrue(attachmentFields.size() == 2);
    	
    	// grab the bad attachment field
    	Field badAttachmentField = attachmentFields.get(1);
    	// The raw value keeps its uppercase type; only getS3KeyType is expected to lowercase it.
    	assertTrue(badAttachmentField.value.equals("Ticket9085.PNG/PNG"));
    	
    	// make sure it was converted to lowercase before getting the s3key type!
    	assertTrue("Attachment field had uppercase attachment type, it was not converted to lowercase when it SHOULD be.", badAttachmentField.getS3KeyType().equals("png"));
    }
}
