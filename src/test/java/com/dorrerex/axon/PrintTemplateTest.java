/*
 * Checks how PrintTemplateUtils fills print templates and how the Validator judges them. fill
 * builds a transaction with one Head group and three repeatable Item groups, attaches the given
 * template, and renders the populated tree back to XML, so each case compares finished markup.
 * Broken templates are expected to throw InvalidHtmlException. The Validator cases show which
 * elements need no closing tag.
 */
package com.dorrerex.axon;

import static com.dorrerex.axon.AxonTestSupport.*;
import static org.junit.Assert.*;

import com.dorrerex.axon.error.InvalidHtmlException;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.model.xml.SpecialNode;
import com.dorrerex.axon.util.PrintTemplateUtils;
import com.dorrerex.validator.Validator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** How a print template is checked and filled with a transaction's values. */
@RunWith(AxonTestRunner.class)
public class PrintTemplateTest {

	private static String fill(String template) throws Exception {
		// The field named ref:1 fills fieldname ref, as the expected R-1 shows, so only the part
		// before the colon is matched. The three Item groups supply the three list items, in
		// order.
		JSONObject json = transaction("P", "Print", Transaction.REGULAR,
				group("Head", false, field(1, "ref:1", "R-1"), field(5, "hot", "Yes")),
				group("Item", true, field(1, "sku", "A"), field(4, "qty", "1")),
				group("Item", true, field(1, "sku", "B"), field(4, "qty", "2")),
				group("Item", true, field(1, "sku", "C"), field(4, "qty", "3")));
		json.put("Template", template);
		return PrintTemplateUtils.populateXmlTreeData(RuntimeEnvironment.getApplication(), new Transaction(json)).toXml();
	}

	@Test
	public void repeatableGroupsAndFieldnamesAreFilled() throws Exception {
		// fieldname accepts both double and single quotes. The repeatable body is written out once
		// per Item group, giving A x1, B x2 and C x3.
		assertEquals("<html><p>R-1 Yes</p><ul><li>A x1</li><li>B x2</li><li>C x3</li></ul><br></html>",
				fill("<html><p><fieldname=\"ref\"> <fieldname='hot'></p><ul><repeatable name=\"Item\">"
						+ "<li><fieldname=\"sku\"> x<fieldname=\"qty\"></li></repeatable></ul><br></html>"));
		// a name no field has stays empty
		assertEquals("<html><p></p></html>", fill("<html><p><fieldname=\"nothing\"></p></html>"));
		// line breaks between tags stay, a final one is dropped
		assertEquals("<html>\n<p>R-1</p>\n</html>", fill("<html>\n<p><fieldname=\"ref\"></p>\n</html>\n"));
		// a copy of a repeatable, as a repeatable around it makes, repeats too
		assertTrue(((SpecialNode) new SpecialNode("repeatable name=\"Item\"").clone()).isRepeatable());
	}

	@Test
	public void invalidTemplatesAreRefused() throws Exception {
		// A mismatched close, an unclosed p, and a missing closing html tag are each refused.
		for (String broken : new String[] {"<html><p>x</b></html>", "<html><p>x</html>", "<html><p>x</p>"}) {
			try {
				fill(broken);
				fail(broken);
			} catch (InvalidHtmlException expected) {
			}
		}
		try {
			// generateXmlTree on its own also refuses text placed before the root element.
			PrintTemplateUtils.generateXmlTree("Load <html></html>");
			fail("text before the root");
		} catch (InvalidHtmlException expected) {
		}
	}

	@Test
	public void voidElementsNeedNoClosingTag() {
		// The constructor's array names the template's own tags, which the validator then accepts
		// alongside HTML elements.
		Validator validator = new Validator(new String[] {"repeatable", "fieldname"});
		assertTrue(validator.isValid("<html><p>a<br>b</p><img src=\"logo.png\"><hr/><input name=\"x\"></html>"));
		assertTrue(validator.isValid("<html><repeatable name=\"Item\"><p><fieldname=\"sku\"></p></repeatable></html>"));
		assertFalse(validator.isValid("<html><p>a</html>"));
		assertFalse(validator.isValid("<html><div></p></html>"));
		// null is reported as invalid; the call must not throw for the assertion to pass.
		assertFalse(validator.isValid(null));
	}
}
