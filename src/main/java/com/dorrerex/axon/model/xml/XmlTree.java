/*
 * Walks an XmlNode tree depth first and keeps the current position; each node's own child cursor
 * records which of its children were already visited.
 */
package com.dorrerex.axon.model.xml;

public class XmlTree {

	private XmlNode root;
	private XmlNode currentNode;

	public XmlTree(XmlNode _root) {
		root = _root;
		currentNode = root;
	}

	public boolean isEmpty() {
		return root == null ? true : false;
	}

	// getters
	public XmlNode getRootNode() {
		return root;
	}
	
	// depth first: next unvisited child, otherwise continue from the parent
	private XmlNode nextNode(XmlNode node) {
		XmlNode next;
		if (node == null) {
			next = null;			
		} else {
			// Example: root R with children A (holding text T) and B yields A, T, B, then null
			// once R is exhausted and has no parent.
			next = node.getNextChild();
			if (next == null) {
				if (node.getParent() == null) {
					next = null;
				} else {
					next = nextNode(node.getParent());
				}
			}
		}			
		return next;
	}

	public XmlNode getCurrentNode() {
		return currentNode;
	}
	public XmlNode traverseToNextNode() {
		currentNode = nextNode(currentNode);
		return currentNode;
	}
	
	public void resetTraversal() {
		root.toFirstChild();
	}

	public String toXml() {
		return root.toXml();
	}

}
