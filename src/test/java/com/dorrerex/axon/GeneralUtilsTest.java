/*
 * Checks GeneralUtils' conversions between the compact stored forms (20140525, 183147,
 * 20140617.141832) and the dashed and coloned shown forms, in both directions. It also checks that
 * input in neither form comes back unchanged. Finally, getXMLAttribute must return the text
 * between an element's opening and closing tags.
 */
package com.dorrerex.axon;

import static org.junit.Assert.*;

import com.dorrerex.axon.util.GeneralUtils;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The stored and shown forms of dates and times, and the credential answer's fields. */
@RunWith(AxonTestRunner.class)
public class GeneralUtilsTest {

	@Test
	public void datesAndTimesConvertBothWays() {
		assertEquals("2014-05-25", GeneralUtils.convertDateToDisplayDate("20140525"));
		assertEquals("20140525", GeneralUtils.convertDisplayDateToDate("2014-05-25"));
		assertEquals("18:31:47", GeneralUtils.convertTimeToDisplayTime("183147"));
		assertEquals("183147", GeneralUtils.convertDisplayTimeToTime("18:31:47"));
		assertEquals("2014-06-17 14:18:32", GeneralUtils.convertDateTimeToDisplayDateTime("20140617.141832"));
		assertEquals("20140617.141832", GeneralUtils.convertDisplayDateTimeToTime("2014-06-17 14:18:32"));
	}

	@Test
	public void otherFormsPassUnchanged() {
		// Empty, wordy, trailing-space and date-only inputs each miss the expected pattern, so the
		// expected result is the input itself. The space after 2014-06-19 shows that the whole
		// string must match, not just a prefix.
		assertEquals("", GeneralUtils.convertDateToDisplayDate(""));
		assertEquals("soon", GeneralUtils.convertDisplayDateToDate("soon"));
		assertEquals("2014-06-19 ", GeneralUtils.convertDisplayDateToDate("2014-06-19 "));
		assertEquals("noon", GeneralUtils.convertTimeToDisplayTime("noon"));
		assertEquals("20140617", GeneralUtils.convertDateTimeToDisplayDateTime("20140617"));
		assertEquals("2014-06-17", GeneralUtils.convertDisplayDateTimeToTime("2014-06-17"));
	}

	@Test
	public void xmlValuesAreReadBetweenTheirTags() {
		// An empty element yields an empty string and an absent one yields null, so a caller can
		// tell a blank value from a missing field.
		String answer = "<Credentials><AccessKeyId>AK</AccessKeyId><SessionToken></SessionToken></Credentials>";
		assertEquals("AK", GeneralUtils.getXMLAttribute("AccessKeyId", answer));
		assertEquals("", GeneralUtils.getXMLAttribute("SessionToken", answer));
		assertNull(GeneralUtils.getXMLAttribute("SecretAccessKey", answer));
		// A document made of just the element still parses, so no enclosing root is needed.
		assertEquals("AK", GeneralUtils.getXMLAttribute("AccessKeyId", "<AccessKeyId>AK</AccessKeyId>"));
	}
}
