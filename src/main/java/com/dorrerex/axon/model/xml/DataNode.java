/*
 * Leaf of the XML tree holding a raw string: toXml returns it as is, getNextChild always answers
 * null so traversal climbs back to the parent, child calls are ignored, and clone copies only the
 * text.
 */
package com.dorrerex.axon.model.xml;

public class DataNode implements XmlNode {

	private XmlNode parent;
	private String data;
	
	public DataNode(String _data) {
		data = _data;
	}

	// getters
	public String getData() {
		return data;
	}
	
	// tree functions
	
	public String toXml() {
		return data;
	}

	@Override
	public XmlNode getNextChild() {
		return null;
	}

	@Override
	public XmlNode getParent() {
		return parent;
	}

	public void setParent(XmlNode _parent) {
		parent = _parent;		
	}

	@Override
	public XmlNode clone() {
		return new DataNode(data);
	}

	@Override
	public void toFirstChild() {
		//do nothing
	}

	@Override
	public void addChild(XmlNode child) {
		// do nothing
	}

}
