package com.zentetor.mobile.xmlmenu.parser;

/**
 * Holds the two sub conditions of an And or Or node; either side stays null when the matching Left
 * or Right child is absent from the XML.
 */
public class BinaryConditionalOperator {

	/// Stores the left side of the binary conditional operator
	/// This represents the left side of the Operator, it is a Condition
	private ConditionItem left = null;
	
	/// Stores the right side of the binary conditional operator
	/// This represents the right side of the Operator, it is a Condition
	private ConditionItem right = null;
	
	/// <summary>
	/// Public constructor
	/// </summary>
	public BinaryConditionalOperator()
	{}
	
	public ConditionItem getLeft() {
		return left;
	}
	
	public void setLeft(ConditionItem left) {
		this.left = left;
	}
	
	public ConditionItem getRight() {
		return right;
	}
	
	public void setRight(ConditionItem right) {
		this.right = right;
	}
}
