/*
 * Turns a transaction's HTML print template into an XmlTree and fills its placeholders with the
 * transaction's field values. populateXmlTreeData checks the template with a Validator and builds
 * two static maps from the transaction's groups. It then parses the template character by
 * character into TagNode, SpecialNode and DataNode children and walks the result. During the walk,
 * repeatable nodes are replicated once per extra group of their name, and fieldname nodes get a
 * DataNode holding a field value. The maps are shared static state, so populateGroupMap and
 * populateFieldMap must run before populateXmlNode or populateFieldData, and filling advances the
 * field indexes, so each fill needs freshly built maps.
 */
package com.dorrerex.axon.util;

import android.content.Context;
import android.util.Pair;

import com.dorrerex.axon.app.AppConfig;
import com.dorrerex.axon.error.InvalidHtmlException;
import com.dorrerex.axon.model.Transaction.Field;
import com.dorrerex.axon.model.Transaction.Group;
import com.dorrerex.axon.model.Transaction.Transaction;
import com.dorrerex.axon.model.xml.DataNode;
import com.dorrerex.axon.model.xml.SpecialNode;
import com.dorrerex.axon.model.xml.TagNode;
import com.dorrerex.axon.model.xml.XmlNode;
import com.dorrerex.axon.model.xml.XmlTree;
import com.dorrerex.validator.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import velnolix.pushinteractions.com.velnolix.VelnoLix;

public class PrintTemplateUtils {
	/**
	 * Group name to every group with that name, in the order the transaction lists them; replaced
	 * on each populateGroupMap call.
	 */
	private static HashMap<String, List<Group>> groupMap;
	/**
	 * Field name, the text before any ':', to the group name and the index of the group instance
	 * whose value the next matching fieldname node receives.
	 */
	private static HashMap<String, Pair<String, Integer>> fieldMap;
	private static final String[] SPECIAL_TAGS = {AppConfig.TAG_REPEATABLE, AppConfig.TAG_FIELDNAME};
	
	public static HashMap<String, List<Group>> getGroupMap() {return groupMap;}
	
	public static XmlTree populateXmlTreeData(Context context, Transaction t) throws InvalidHtmlException {
		XmlTree xml_tree;
		
		if (t == null) {
			xml_tree = new XmlTree(new TagNode("html"));
		}
		else {
			// check validity
			Validator validator = new Validator(SPECIAL_TAGS);
			if (!validator.isValid(t.getHtmlTemplate())) {
				VelnoLix.log("Validator picked out the invalid html template");
				throw new InvalidHtmlException();
			}
			
			populateGroupMap(t);
			populateFieldMap(t);
			xml_tree = generateXmlTree(t.getHtmlTemplate());	
			populateXmlNode(context, xml_tree.getRootNode());
			xml_tree.resetTraversal();
		}
		
		return xml_tree;
	}
	
	public static void populateXmlNode(Context context, XmlNode node) {
		if (node instanceof SpecialNode) {
			if (((SpecialNode) node).isRepeatable()) {
				// One node already exists, so replicating size - 1 times gives one copy per group;
				// with three groups named item, numRepeats is 2.
				int numRepeats = groupMap.get(((SpecialNode) node).getKeyValue()).size() - 1;
				((SpecialNode) node).replicate(numRepeats);
			}
			else {
				populateFieldData(context, (SpecialNode)node);
			}
		}
		
		XmlNode child = node.getNextChild();
		
		while (child != null) {
			populateXmlNode(context, child);
			child = node.getNextChild();
		}
	}
	
	public static void populateFieldData(Context context, SpecialNode node) {
		Pair<String, Integer> meta_field = fieldMap.get(node.getKeyValue());
		
		if (meta_field != null) {
			List<Group> group_list = groupMap.get(meta_field.first);
			Group data_group = group_list.get(meta_field.second);
			Field f = data_group.getFieldByName(node.getKeyValue());
			
			node.addChild(new DataNode(f.getValueString(context)));
			
			// Advancing the index sends the next node with this key to the next group of the same
			// name: with three item groups, three price fieldname nodes read groups 0, 1 and 2.
			Pair<String, Integer> updated_field_meta = new Pair<String, Integer>(meta_field.first, meta_field.second + 1);
			fieldMap.put(node.getKeyValue(), updated_field_meta);
		}
	}
	
	public static void populateGroupMap(Transaction t) {
		groupMap = new HashMap<String, List<Group>>();
		
		for (Group g : t.getGroups()) {
			if (groupMap.containsKey(g.name)) {
				groupMap.get(g.name).add(g);
			}
			else {
				List<Group> groups = new ArrayList<Group>();
				groups.add(g);
				groupMap.put(g.name, groups);
			}
		}
	}
	
	public static void populateFieldMap(Transaction t) {
		fieldMap = new HashMap<String, Pair<String, Integer>>();
		// Never changes, so every entry starts at the first group instance; when a name appears in
		// several groups, the first group met keeps the entry.
		int currentFieldIndex = 0;
		
		for (Group g : t.getGroups()) {
			for (Field f : g.fields) {
				if (!fieldMap.containsKey(parseFieldName(f.name))) {
					fieldMap.put(parseFieldName(f.name), new Pair<String, Integer>(g.name, currentFieldIndex));
				}
			}
		}
	}
	
	private static String parseFieldName(String name) {
		// For example, "qty:2" gives "qty"; a name with no ':' is kept whole.
		String[] fieldName = name.split(":");
		return fieldName[0];
	}
	
	public static XmlTree generateXmlTree(String template) throws InvalidHtmlException {
		XmlTree xml_tree = null;
		XmlNode currentNode = null;
		// White space after the root, such as a final newline, is no part of the tree
		char[] template_buffer = template.replaceFirst("\\s+$", "").toCharArray();
		
		for (int buffer_index = 0; buffer_index < template_buffer.length; buffer_index++) {
			Pair<XmlNode, Integer> result;
			
			if (isXmlTag(template_buffer, buffer_index)) {
				// The pre-increment moves past '<', so the closing, special and regular handlers
				// all read from the character after it.
				if (isClosingXmlTag(template_buffer[++buffer_index])) {
					result = closeTag(currentNode, template_buffer, buffer_index);
				}
				else if (isSpecialTag(template_buffer, buffer_index)) {
					result = addSpecialXmlTag(currentNode, template_buffer, buffer_index);
				}
				else {
					result = addRegularXmlTag(currentNode, template_buffer, buffer_index);
					// The first regular tag becomes the root; special tags and text never do.
					if (xml_tree == null) xml_tree = new XmlTree(result.first);
				}
				
				currentNode = result.first;
				// result.second is the index of the '>', and the loop's increment then moves past
				// it.
				buffer_index = result.second;
			}
			else {
				buffer_index = addXmlData(currentNode, template_buffer, buffer_index);
			}
		}
		
		// An unclosed tag leaves a node here, and the template is rejected.
		if (currentNode != null) 
			throw new InvalidHtmlException();
		
		xml_tree.resetTraversal();
		return xml_tree;
	}
	
	// *** Method to add XML Data Node ***
	private static int addXmlData(XmlNode currentNode, char[] buffer, int buffer_index) throws InvalidHtmlException {
		int buffer_increment;
		int end_of_data;
		
		// A br tag counts as text: it is stored with its brackets in a DataNode, and the index of
		// its '>' is returned.
		if (isDataTag(buffer, buffer_index)) {
			end_of_data = findTagEndPosition(buffer, buffer_index);
			buffer_increment = end_of_data - buffer_index + 1;
		} else {
			end_of_data = findDataEndPosition(buffer, buffer_index);
			buffer_increment = end_of_data - buffer_index;
			// Returns the index just before the next '<' so the loop's increment lands on it; for
			// "ab<p>" at index 0, the end is 2, "ab" is stored and 1 is returned.
			end_of_data -= 1;
		}
		
		// Text before the first tag has no node to go in
		if (currentNode == null)
			throw new InvalidHtmlException();
			
		currentNode.addChild(new DataNode(getSubstring(buffer, buffer_index, buffer_increment)));
		// Keeps the child cursor on the newest child, as addRegularXmlTag and addSpecialXmlTag
		// expect getNextChild to return the child they have just added.
		currentNode.getNextChild();
		
		return end_of_data;
	}
	
	// *** Methods to handle regular XML tags ***
	private static Pair<XmlNode, Integer> addRegularXmlTag(XmlNode currentNode, char[] buffer, int buffer_index) throws InvalidHtmlException {
		// The tag text runs from after '<' to before '>', so "<p class=x>" gives "p class=x".
		int end_of_tag = findTagEndPosition(buffer, buffer_index);
		int buffer_increment = end_of_tag - buffer_index;
		XmlNode node;
		
		if (currentNode == null) {
			node = new TagNode(getSubstring(buffer, buffer_index, buffer_increment));
		}
		else {
			currentNode.addChild(new TagNode(getSubstring(buffer, buffer_index, buffer_increment)));
			node = currentNode.getNextChild();
		}
		
		return new Pair<XmlNode, Integer>(node, end_of_tag);
	}
	
	private static Pair<XmlNode, Integer> addSpecialXmlTag(XmlNode currentNode, char[] buffer, int buffer_index) throws InvalidHtmlException {
		int end_of_tag = findTagEndPosition(buffer, buffer_index);
		int buffer_increment = end_of_tag - buffer_index;
		String key_value = getSubstring(buffer, buffer_index, buffer_increment);	
		currentNode.addChild(new SpecialNode(key_value));
		
		// A repeatable node becomes current, so everything up to its closing tag is nested under
		// it.
		XmlNode node = currentNode.getNextChild();
		
		// fieldname tags have no closing tag, so stay on the current node
		if (isFieldnameTag(buffer, buffer_index)) {
			node = currentNode;
		}
		
		return new Pair<XmlNode, Integer>(node, end_of_tag);
	}
	
	// *** Methods to handle ending XML tags ***
	private static Pair<XmlNode, Integer> closeTag(XmlNode currentNode, char[] buffer, int buffer_index) throws InvalidHtmlException {
		XmlNode node;
		
		if (currentNode == null)
			throw new InvalidHtmlException();
		
		// The closing tag's name is not read; it only moves up one level.
		node = currentNode.getParent();
		int end_of_tag = findTagEndPosition(buffer, buffer_index);
		
		return new Pair<XmlNode, Integer>(node, end_of_tag);	
	}
	
	// *** Methods to test and verify XML content***
	private static boolean isXmlTag(char[] buffer, int position) {
		return (buffer[position]=='<' && !isDataTag(buffer, position));
	}
	
	private static boolean isClosingXmlTag(char c) {
		return (c=='/');
	}
	
	public static String getSubstring(char[] buffer, int position, int chars_to_read) {
		String substring = "";
		// A range that runs past the end gives an empty string rather than an exception.
		if(buffer != null && position + chars_to_read <= buffer.length) {
			for (int i = position; i < position + chars_to_read; i++) {
				substring += buffer[i];
			}
		}
		return substring;
	}
	
	public static int findDataEndPosition(char[] buffer, int position) throws InvalidHtmlException {
		if(buffer == null) throw new InvalidHtmlException();
		
		while(position < buffer.length && buffer[position]!='<') {
			position++;
		}
		
		// Text with no later '<' cannot be closed by a tag and is rejected.
		if (position >= buffer.length)
			throw new InvalidHtmlException();

		return position;
	}
	
	public static int findTagEndPosition(char[] buffer, int position) throws InvalidHtmlException {
		if(buffer == null) throw new InvalidHtmlException();
		
		while(position < buffer.length && buffer[position]!='>') {
			position++;
		}
		
		// A '<' with no later '>' is rejected.
		if (position >= buffer.length) 
			throw new InvalidHtmlException();
		
		return position;
	}
	
	public static boolean isDataTag(char[] buffer, int position) {
		char[] br_tag = AppConfig.TAG_BR.toCharArray();
		return isSubstringAt(buffer, position, br_tag);
	}
	
	public static boolean isSpecialTag(char[] buffer, int position) {
		return (isRepeatableTag(buffer, position) || isFieldnameTag(buffer, position));
	}
	
	/**
	 * Matches only when "repeatable name=" directly follows '<', with no extra space.
	 */
	public static boolean isRepeatableTag(char[] buffer, int position) {
		char[] repeatable_tag = "repeatable name=".toCharArray();
		return isSubstringAt(buffer, position, repeatable_tag);
	}
	
	public static boolean isFieldnameTag(char[] buffer, int position) {
		char[] fieldname_tag = "fieldname=".toCharArray();
		return isSubstringAt(buffer, position, fieldname_tag);
	}
	
	public static boolean isSubstringAt(char[] buffer, int position, char[] substring) {
		boolean is_substring = false;
		
		// A pattern that would run past the buffer's end never matches, so callers testing near
		// the end need no bounds check.
		if (buffer != null && substring != null && buffer.length >= substring.length + position) {
			is_substring = true;
			int buffer_index = position;
			
			for (int i = 0; i < substring.length; i++) {
				if (buffer[buffer_index] != substring[i]) {
					is_substring = false;
					break;
				}
			
				buffer_index++;
			}
		}
		
		return is_substring;
	}
}
