package com.dorrerex.axon.model.xml;

public interface XmlNode {
	public void addChild(XmlNode _child);
	public void setParent(XmlNode _parent);
	public XmlNode getParent();
	
	// visit all nodes
	public XmlNode clone();
	/**
	 * Returns each child once per pass. toFirstChild rewinds this node and all of its descendants.
	 */
	public XmlNode getNextChild();
	public void toFirstChild();
	
	public String toXml(); // calls descendants recursively, returns xml
	
}
