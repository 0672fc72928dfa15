package com.zentetor.mobile.xmlmenu.parser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds the condition tree from XML: each node may hold a Comparison, an And or an Or, and And
 * and Or recurse through createCondition.
 */
public class ConditionFactory {

	/// <summary>
	/// Creates a condition from the childNodes of a node
	/// </summary>
	/// <param name="conditionsNodeList">The children of the node we parse</param>
	/// <param name="controlsReferencesStorage">The storage for controls references</param>
	/// <returns>The created ConditionItem</returns>
	public static ConditionItem createCondition(NodeList conditionsNodeList, ControlsReferencesStorage controlsReferencesStorage)
	{
		ConditionItem conditionItem = null;
		
		// Check whether we have a condition
		if(conditionsNodeList != null)
		{
			// An item is created even when no child matches, and an empty item evaluates to true.
			conditionItem = new ConditionItem();
			
			for(int i=0; i < conditionsNodeList.getLength(); i++){
				
				if(conditionsNodeList.item(i) != null)
				{
					conditionsNodeList.item(i).normalize();
					
					// Check we have a comparison
					if (conditionsNodeList.item(i).getNodeName().equals("Comparison"))
					{
						// When several Comparison, And or Or children exist, the last of each kind
						// wins.
						conditionItem.setComparison(createComparison(conditionsNodeList.item(i), controlsReferencesStorage));
					}
					
					// Check we have an AND
					if (conditionsNodeList.item(i).getNodeName().equals("And"))
					{
						conditionItem.setAnd(createBinaryConditionalOperator(conditionsNodeList.item(i), controlsReferencesStorage));
					}
					
					// Check we have an OR
					if (conditionsNodeList.item(i).getNodeName().equals("Or"))
					{
						conditionItem.setOr(createBinaryConditionalOperator(conditionsNodeList.item(i), controlsReferencesStorage));
					}
				}
			}
		}

		return conditionItem;
	}

	/// <summary>
	/// Creates a comparison
	/// </summary>
	/// <param name="comparisonNode">The node we parse</param>
	/// <param name="controlsReferencesStorage">The storage for controls references</param>
	/// <returns>The created comparison</returns>
	private static Comparison createComparison(Node comparisonNode, ControlsReferencesStorage controlsReferencesStorage)
	{
		Comparison comparison = null;
		
		// Operator and Type are both required; otherwise the comparison stays null, and a null
		// comparison lets evaluate fall through to And or Or.
		if(comparisonNode != null && comparisonNode.hasAttributes() && comparisonNode.getAttributes().getNamedItem("Operator") != null && comparisonNode.getAttributes().getNamedItem("Type") != null)
		{
			comparisonNode.normalize();
			
			comparison = new Comparison();
			
			comparison.setOperator(comparisonNode.getAttributes().getNamedItem("Operator").getNodeValue());
			comparison.setType(comparisonNode.getAttributes().getNamedItem("Type").getNodeValue());
			
			// Generate the left and right comparisonOperand
			if(comparisonNode.getChildNodes() != null)
			{
				for(int i=0; i < comparisonNode.getChildNodes().getLength(); i++)
				{
					if(comparisonNode.getChildNodes().item(i) != null)
					{
						comparisonNode.getChildNodes().item(i).normalize();
						
						// Left and Right are resolved as operands, unlike the Left and Right of
						// And or Or, which hold nested conditions.
						if ((comparisonNode.getChildNodes().item(i).getNodeName().equals("Left")))
	                    {
							comparison.setLeft(createComparisonOperand(comparisonNode.getChildNodes().item(i), controlsReferencesStorage));
	                    }
						
						if ((comparisonNode.getChildNodes().item(i).getNodeName().equals("Right")))
	                    {
							comparison.setRight(createComparisonOperand(comparisonNode.getChildNodes().item(i), controlsReferencesStorage));
	                    }
					}
				}
			}
		}
		
		return comparison;
	}

	/// <summary>
	/// Creates a ComparisonOperand
	/// </summary>
	/// <param name="comparisonOperandNode">The node we parse</param>
	/// <param name="controlsReferencesStorage">The storage for controls references</param>
	/// <returns>The created comparison operand</returns>
	private static ComparisonOperand createComparisonOperand(Node comparisonOperandNode, ControlsReferencesStorage controlsReferencesStorage)
	{
		ComparisonOperand comparisonOperand = null;
		
		// An operand element without attributes yields null, which evaluate later dereferences.
		if(comparisonOperandNode != null && comparisonOperandNode.hasAttributes())
		{
			comparisonOperandNode.normalize();
			
			// Create the comparison operand
			comparisonOperand = new ComparisonOperand();
			
			// Either Value is given for a constant, or CommandId with ParameterName to read a
			// command output parameter.
			if(comparisonOperandNode.getAttributes().getNamedItem("CommandId") != null)
			{
				comparisonOperand.setCommandId(comparisonOperandNode.getAttributes().getNamedItem("CommandId").getNodeValue());
			}
			
			if(comparisonOperandNode.getAttributes().getNamedItem("ParameterName") != null)
			{
				comparisonOperand.setParameterName(comparisonOperandNode.getAttributes().getNamedItem("ParameterName").getNodeValue());
			}
			
			if(comparisonOperandNode.getAttributes().getNamedItem("Value") != null)
			{
				comparisonOperand.setValue(comparisonOperandNode.getAttributes().getNamedItem("Value").getNodeValue());
			}
			
			// Register the comparison operand as we know that later on its references will be set
			controlsReferencesStorage.registerElementForUpdatingReferences(comparisonOperand);
		}
		
		return comparisonOperand;
	}

	/// <summary>
	/// Creates a BinaryConditionalOperator
	/// </summary>
	/// <param name="binaryConditionalOperatorNode">The node we parse</param>
	/// <param name="controlsReferencesStorage">The storage for controls references</param>
	/// <returns>The created binary conditional operator</returns>
	private static BinaryConditionalOperator createBinaryConditionalOperator(Node binaryConditionalOperatorNode, ControlsReferencesStorage controlsReferencesStorage)
	{
		BinaryConditionalOperator binaryConditionalOperator = null;
		
		// Sides not given stay null, and evaluate dereferences both sides without checks.
		if(binaryConditionalOperatorNode != null && binaryConditionalOperatorNode.getChildNodes() != null)
		{
			binaryConditionalOperatorNode.normalize();
			
			// generate the binary conditional operator
			binaryConditionalOperator = new BinaryConditionalOperator();
			
			// Parse the left and right children
			for(int i=0; i < binaryConditionalOperatorNode.getChildNodes().getLength(); i++)
			{
				if(binaryConditionalOperatorNode.getChildNodes().item(i) != null)
				{
					binaryConditionalOperatorNode.getChildNodes().item(i).normalize();
					
					// Check we've got left child
					if (binaryConditionalOperatorNode.getChildNodes().item(i).getNodeName().equals("Left") && binaryConditionalOperatorNode.getChildNodes().item(i).getChildNodes() != null)
		            {
						binaryConditionalOperator.setLeft(createCondition(binaryConditionalOperatorNode.getChildNodes().item(i).getChildNodes(), controlsReferencesStorage));
		            }

					// Check we've got the right child
					if (binaryConditionalOperatorNode.getChildNodes().item(i).getNodeName().equals("Right") && binaryConditionalOperatorNode.getChildNodes().item(i).getChildNodes() != null)
		            {
						binaryConditionalOperator.setRight(createCondition(binaryConditionalOperatorNode.getChildNodes().item(i).getChildNodes(), controlsReferencesStorage));
		            }
				}
			}
		}
		
		return binaryConditionalOperator;
	}
}
