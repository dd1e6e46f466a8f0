/*
 * Element node that renders as an opening tag, then its children's XML in insertion order, then a
 * closing tag, e.g. type "str" with one text child "x" gives "<str>x</str>". A per-node cursor
 * hands out children one at a time for XmlTree traversal.
 */
package com.dorrerex.axon.model.xml;

import java.util.ArrayList;
import java.util.List;

public class TagNode implements XmlNode {

	private XmlNode parent;

	private String type; // <str> or <arr> or <br> or another XML type
	private int child_cursor;
	private List<XmlNode> children;

	public TagNode(String _type) {
		type = _type;
		child_cursor = 0;
		children = new ArrayList<XmlNode>();
	}
	
	// for building tree

	@Override
	public void addChild(XmlNode child) {
		children.add(child);
		// Setting the back link lets traversal climb from this child to this node once the child
		// is exhausted.
		child.setParent(this);
	}
	
	// getter and setter

	public String getTagType() {
		return type;
	}
	
	@Override
	public void setParent(XmlNode _parent) {
		parent = _parent;
	}

	@Override
	public XmlNode getParent() {
		return parent;
	}

	@Override
	// this function is used for tree traversal
	public XmlNode getNextChild() {
		XmlNode node = null;
		// Once the cursor reaches the size, every later call returns null until toFirstChild
		// resets it.
		if (child_cursor < children.size()) {
			child_cursor++;
			node = children.get(child_cursor-1);
		}
		return node;
	}

	@Override
	public void toFirstChild() {
		child_cursor = 0;
		for (XmlNode child: children) {
			child.toFirstChild();
		}
	}

	@Override
	public String toXml() {
		String xml = "<" + type + ">";
		for (int i = 0; i < children.size(); i++) {
			xml += children.get(i).toXml();
		}
		xml += "</" + type + ">";
		return xml;
	}

	@Override
	public XmlNode clone() {
		TagNode clone = new TagNode(type);
		for(XmlNode child : children) {
			clone.addChild(child.clone());
		}
		return clone;
	}

}
