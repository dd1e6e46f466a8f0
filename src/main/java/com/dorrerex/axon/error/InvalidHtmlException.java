/*
 * Checked exception type with no fields or constructors of its own.
 */
package com.dorrerex.axon.error;

public class InvalidHtmlException extends Exception {

	
	
}
