package com.dorrerex.axon.model.xml;

import com.dorrerex.axon.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Marker node whose own key is never written out. Only its children's XML is rendered, and the key
 * is kept for lookup.
 */
public class SpecialNode implements XmlNode {
	private XmlNode parent;
	private boolean isRepeatable = false;
	private boolean isFieldname = false;
	private String key_value;
	private int child_cursor;

	private List<XmlNode> children;
	
	public SpecialNode(String _key_value) {
		setType(_key_value);
		key_value = parseKey(_key_value);
		child_cursor = 0;
		children = new ArrayList<XmlNode>();
	}
	
	// helper function - set the special node type
	private void setType(String key) {
		// Key text containing "repeatable" makes the node repeatable. Any other text makes it a
		// field name, so exactly one flag is true.
		if (key.contains(AppConfig.TAG_REPEATABLE)) {
			isRepeatable = true;
		} else {
			isFieldname = true;
		}
	}
	
	// helper function - just extract the substring between quotation marks
	private String parseKey(String key) {
		// Example: {repeatable: "items:3"} splits on quotes into "{repeatable: ", "items:3", "}"
		// and yields "items". Without quotes, the whole text up to the first colon is used.
		String[] s = key.split("[\"']");
		return s.length > 1 ? s[1].split(":")[0] : s[0].split(":")[0]; 
	}

	// getters and setters
	public boolean isRepeatable() {
		return isRepeatable;
	}
	public boolean isFieldname() {
		return isFieldname;
	}

	public void addChild(XmlNode child) {
		children.add(child);
		child.setParent(this);
	}

	public XmlNode getParent() {
		return parent;
	}

	public void setParent(XmlNode _parent) {
		parent = _parent;
		
	}

	/**
	 * Each call returns the next child once, then null until toFirstChild rewinds the cursor.
	 */
	public XmlNode getNextChild() {
		XmlNode node = null;
		if (child_cursor < children.size()) {
			child_cursor++;
			node = children.get(child_cursor-1);
		}
		return node;
	}

	public void toFirstChild() {
		child_cursor = 0;
		for (XmlNode child: children) {
			child.toFirstChild();
		}		
	}
	
	public String getKeyValue() {
		return key_value;
	}
	public String toXml() {
		String xml = "";
		// instead of actually typing in "{repeatable: "foo"}",
		// just simply go into all of its children and print out their xml
		for (int i = 0; i < children.size(); i++) {
			xml += children.get(i).toXml();
		}
		return xml;
	}

	/**
	 * Appends times copies of the current children after the originals, e.g. [a,b] with times 2
	 * gives [a,b,a',b',a'',b'']. Times of 0 or less changes nothing.
	 */
	public void replicate(int times) {
		ArrayList<XmlNode> clones = new ArrayList<XmlNode>();
		while(times > 0) {
			for(XmlNode child : children) {
				clones.add(child.clone());
			}
			times--;
		}
		for(XmlNode clone : clones) {
			addChild(clone);
		}
	}

	@Override
	public XmlNode clone() {
		SpecialNode clone = new SpecialNode(key_value);
		// The parsed key has lost the marker, so the clone takes this node's type
		clone.isRepeatable = isRepeatable;
		clone.isFieldname = isFieldname;
		for(XmlNode child : children) {
			clone.addChild(child.clone());
		}
		return clone;
	}

}
