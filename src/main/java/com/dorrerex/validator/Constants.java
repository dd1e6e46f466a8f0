package com.dorrerex.validator;

public class Constants {
	
	// HTML elements that never take a closing tag
	public static final String[] VOID_HTML_ELEMENTS = {"area", "base", "br", "col", "embed", "hr",
		"img", "input", "keygen", "link", "meta", "param", "source", "track", "wbr"};
}
