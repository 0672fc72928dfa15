/*
 * Holds one parsed comparison as plain data: an operator string, a type string and a left and a
 * right operand. The strings start empty and the operands start null until their setters run, so
 * readers must check the operands for null.
 */
package com.zentetor.mobile.xmlmenu.parser;

public class Comparison {
	
	private String operator="";
	private String type="";
	private ComparisonOperand left=null;
	private ComparisonOperand right=null;
	
	public String getOperator() {
		return operator;
	}
	
	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public ComparisonOperand getLeft() {
		return left;
	}
	
	public void setLeft(ComparisonOperand left) {
		this.left = left;
	}
	
	public ComparisonOperand getRight() {
		return right;
	}
	
	public void setRight(ComparisonOperand right) {
		this.right = right;
	}
}
