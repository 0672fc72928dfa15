package com.zentetor.mobile.xmlmenu.parser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Builds Command objects from XML and registers each one so calls and comparison operands can look
 * it up by id.
 */
public class CommandFactory {

	/// <summary>
	/// Creates a Command 
	/// </summary>
	/// <returns>The command</returns>
	/// <param name="commandNode">Node from which we retrieve data</param>
	public static Command createCommand(Node commandNode, ControlsReferencesStorage controlsReferencesStorage)
	{
		Command command = null;
		
		if(commandNode != null)
		{
			command = new Command();
			
			commandNode.normalize();

			// Retrieve the commandId attribute
			command.setCommandId(commandNode.getAttributes().getNamedItem("Id").getNodeValue());

			// Retrieve the command expression CGI
			command.setAction(commandNode.getAttributes().getNamedItem("Action").getNodeValue());

			boolean tokenRequired = true;
			
			// Retrieve the TokenRequired attribute if it exists
			if (commandNode.getAttributes().getNamedItem("TokenRequired") != null)
			{
				// Any text other than "true", ignoring case, gives false; a missing attribute
				// keeps the default true.
				tokenRequired = Boolean.parseBoolean(commandNode.getAttributes().getNamedItem("TokenRequired").getNodeValue());
			}
			
			command.setTokenRequired(tokenRequired);

			// Get the parameters list
			List<Parameter> commandParameters = createCommandParameters(commandNode.getChildNodes());
			
			List<Parameter> outputParameters = null;
			List<Parameter> inputParameters = null;

			// Split the parameter between input and output, other types are ignored
			for (Parameter commandParameter : commandParameters)
			{
				// Filter output and input parameters
				if (commandParameter.getType().equals("Input"))
				{
					if (inputParameters == null)
					{
						inputParameters = new ArrayList<Parameter>();
					}
					
					inputParameters.add(commandParameter);
				}
				else if (commandParameter.getType().equals("Output"))
				{
					if (outputParameters == null)
					{
						outputParameters = new ArrayList<Parameter>();
					}
					
					outputParameters.add(commandParameter);
				}
			}

			// Either list stays null when no parameter of that type exists.
			command.setInputParameters(inputParameters);
			command.setOutputParameters(outputParameters);
			
			// Add the command to the references storage
			controlsReferencesStorage.registerCommand(command);
		}
		
		return command;
	}

	/// <summary>
	/// Creates the list of parameters for the command 
	/// </summary>
	/// <returns>The command parameters.</returns>
	/// <param name="parametersNodeList">The node containing the parameters</param>
	private static List<Parameter> createCommandParameters(NodeList parametersNodeList)
	{
		List<Parameter> parameters = null;
		
		if(parametersNodeList != null)
		{
			parameters = new ArrayList<Parameter>();
			
			for(int i=0; i < parametersNodeList.getLength(); i++){
				
				parametersNodeList.item(i).normalize();
				
				// Text and comment children have no attributes and are skipped; any element with
				// attributes becomes a parameter, whatever its name.
				if(parametersNodeList.item(i).getAttributes() != null)
				{
					// Begin by retrieving the Parameter name
					Parameter parameter = new Parameter();

					if(parametersNodeList.item(i).getAttributes().getNamedItem("Name") != null)
					{
						parameter.setName(parametersNodeList.item(i).getAttributes().getNamedItem("Name").getNodeValue());
					}
					
					// Retrieve the parameter type
					if(parametersNodeList.item(i).getAttributes().getNamedItem("Type") != null)
					{
						parameter.setType(parametersNodeList.item(i).getAttributes().getNamedItem("Type").getNodeValue());
					}
					
					// Then retrieve the corresponding default Value
					if(parametersNodeList.item(i).getAttributes().getNamedItem("DefaultValue") != null)
					{
						parameter.setDefaultValue(parametersNodeList.item(i).getAttributes().getNamedItem("DefaultValue").getNodeValue());
					}

					parameters.add(parameter);
				}
			}
		}
		
		return parameters;
	}
}
