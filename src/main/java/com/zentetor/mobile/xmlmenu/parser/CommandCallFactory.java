/*
 * Turns DOM child nodes into CommandCall objects: each element named "CommandCall" that has
 * attributes becomes one call, with its CommandId attribute and the InputData elements among its
 * children. Every created call is registered with the ControlsReferencesStorage, so its Command
 * reference is filled in later through updateReferences, not during parsing; until then getCommand
 * returns null. Both methods create their lists lazily and return null, not an empty list, when
 * nothing matches.
 */
package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.NodeList;

public class CommandCallFactory {

	/**
	 * The storage must be non-null whenever at least one matching node exists, because each
	 * created call is registered on it.
	 */
	public static List<CommandCall> createCommandCalls(NodeList commandCallsNodeList, ControlsReferencesStorage controlsReferencesStorage)
	{		
		List<CommandCall> commandCalls = null;
		
		if(commandCallsNodeList != null)
		{
			for(int i=0; i < commandCallsNodeList.getLength(); i++){
				
				if(commandCallsNodeList.item(i) != null)
				{
					commandCallsNodeList.item(i).normalize();
				
					// Elements with no attributes at all are skipped entirely, even if they have
					// InputData children.
					if(commandCallsNodeList.item(i).getNodeName().equals("CommandCall") && commandCallsNodeList.item(i).hasAttributes())
					{
						CommandCall commandCall = new CommandCall();
						
						if(commandCallsNodeList.item(i).getAttributes().getNamedItem("CommandId") != null)
						{
							commandCall.setCommandId(commandCallsNodeList.item(i).getAttributes().getNamedItem("CommandId").getNodeValue());
						}
						
						if(commandCallsNodeList.item(i).getChildNodes() != null)
						{
							// A call with no usable InputData children gets a null list.
							// getNexusCgiArgumentsString then falls back to each parameter's
							// default value.
							commandCall.setCommandInputData(createInputDatas(commandCallsNodeList.item(i).getChildNodes()));		 
						}
						
						if(commandCalls == null)
						{
							commandCalls = new ArrayList<CommandCall>();
						}
						
						commandCalls.add(commandCall);
						
						// Before we return the list lest register the element so its references are updated later
						controlsReferencesStorage.registerElementForUpdatingReferences(commandCall);
					}
				}
			}
		}
		
		return commandCalls;
	}
	
	/// <summary>
	/// Creates the list of InputData from the given nodes
	/// </summary>
	/// <param name="inputDatasNodeList">The nodes containing the data</param>
	/// <returns>The created InputData list, or null if there is none</returns>
	private static List<InputData> createInputDatas(NodeList inputDatasNodeList)
	{
		List<InputData> inputDatas = null;
		
		if(inputDatasNodeList != null)
		{
			for(int i=0; i < inputDatasNodeList.getLength(); i++){
				
				if(inputDatasNodeList.item(i) != null)
				{
					inputDatasNodeList.item(i).normalize();
					
					// Check whether this is a child we handle
					if(inputDatasNodeList.item(i).getNodeName().equals("InputData") && inputDatasNodeList.item(i).hasAttributes())
					{
						// An InputData element that lacks ParameterName is dropped, since it could
						// not be matched to any command parameter by name.
						if(inputDatasNodeList.item(i).getAttributes().getNamedItem("ParameterName") != null)
						{
							InputData inputData = new InputData();
							
							inputData.setParameterName(inputDatasNodeList.item(i).getAttributes().getNamedItem("ParameterName").getNodeValue());
							
							if(inputDatasNodeList.item(i).getAttributes().getNamedItem("ParameterValue") != null)
							{
								inputData.setParameterValue(inputDatasNodeList.item(i).getAttributes().getNamedItem("ParameterValue").getNodeValue());
							}
							
							// Check for provided itemId and itemProperty
							if(inputDatasNodeList.item(i).getAttributes().getNamedItem("ItemId") != null && inputDatasNodeList.item(i).getAttributes().getNamedItem("ItemProperty") != null)
							{
								// ItemId and ItemProperty are only taken as a pair. If just one is
								// present, neither is stored and useItemProperty stays false, so
								// the fixed ParameterValue is sent instead.
								inputData.setItemId(inputDatasNodeList.item(i).getAttributes().getNamedItem("ItemId").getNodeValue());
								inputData.setItemProperty(inputDatasNodeList.item(i).getAttributes().getNamedItem("ItemProperty").getNodeValue());
								inputData.setUseItemProperty(true);
							}
							
							if(inputDatas == null)
							{
								inputDatas = new ArrayList<InputData>();
							}
							
							inputDatas.add(inputData);
						}
					}
				}
			}
		}
		
		return inputDatas;
	}
}
