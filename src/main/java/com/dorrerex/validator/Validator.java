package com.dorrerex.validator;

import java.util.Stack;
import java.util.regex.Pattern;

public class Validator {
	private String[] _special_tags;
	private Pattern _tag_pattern;
	private Pattern _space_pattern;
	
	// constructor
	public Validator(String[] special_tags) {
		_special_tags = special_tags;
		// Splitting on ">text<" leaves only the tag texts. For example, "<p>hi</p>" gives "<p" and
		// "/p>". DOTALL lets a gap that holds a line break split too.
		_tag_pattern = Pattern.compile(">.*?<", Pattern.DOTALL);
		_space_pattern = Pattern.compile("[\\s=]");
	}
	
	// PUBLIC
	
	public boolean isValid(String xml) {
		boolean result = false;
		
		if (xml != null) {
			String[] tag_set = _tag_pattern.split(xml);
			result = validateTagSet(tag_set);
		}
		
		return result;
	}
	
	// PRIVATE
	
	private boolean validateTagSet(String[] tag_set) {
		// Empty pieces, void tags and special names are skipped. Every other closing tag must
		// match the last open one.
		Stack<String> tag_stack = new Stack<String>();
		
		for (String tag : tag_set) {
			if (isOpenTag(tag) && !isSpecialTag(tag)) {
				tag_stack.push(getTagText(tag));
			}
			else if (isTag(tag) && !isSpecialTag(tag)) {
				if (tag_stack.isEmpty()) return false;
				
				String matching_tag = getTagText(tag_stack.pop());
				if (matching_tag.compareTo(getTagText(tag)) != 0) {
					return false;
				}
			}
		}
		
		return (tag_stack.isEmpty());
	}
	
	private boolean isTag(String tag) {
		return (tag.length() > 0);
	}
	
	private boolean isOpenTag(String tag) {
		// Rejects pieces starting with '/' or "</", or ending with '/' or "/>".
		return (isTag(tag) && tag.charAt(tag.length()-1) != '/' && (tag.length() == 1 || tag.charAt(tag.length()-2) != '/') && 
				tag.charAt(0) != '/' && (tag.length() == 1 || tag.charAt(1) != '/'));
	}
	
	private boolean isSpecialTag(String tag) {
		return (isTag(tag) && (isVoidTag(tag) || isInSpecialSet(tag)));
	}
	
	private boolean isVoidTag(String tag) {
		return (tag.charAt(tag.length()-1) == '/' || (tag.length() > 1 && tag.charAt(tag.length()-1) == '>' && tag.charAt(tag.length()-2) == '/'));
	}
	
	private boolean isInSpecialSet(String tag) {
		String tag_text = getTagText(tag);
		
		for (String s : _special_tags) {
			if (tag_text.compareTo(s) == 0) {
				return true;
			}
		}
		
		// Void HTML element names from Constants are also exempt from matching.
		for (String s : Constants.VOID_HTML_ELEMENTS) {
			if (tag_text.compareTo(s) == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Keeps the name before the first white space or '='. For example, "repeatable name=x" gives
	 * "repeatable", and the last piece "/html>" with a final newline gives "html".
	 */
	private String getTagText(String tag) {
		tag = tag.replace(String.valueOf('<'), "");
		tag = tag.replace(String.valueOf('/'), "");
		tag = tag.replace(String.valueOf('>'), "");
		
		String[] tag_space_set = _space_pattern.split(tag);
		
		return tag_space_set[0];
	}
}
