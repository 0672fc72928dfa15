package com.zentetor.mobile.xmlmenu.parser;

import com.zentetor.mobile.xmlmenu.runtime.IXmlItemPropertyProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A call to the command from within a menu item.
 */
public class CommandCall implements IElementWithReferences {

    /// <summary>
    /// Stores the unique command id
    /// </summary>
    private String commandId = "";

    /// <summary>
    /// Stores the reference to the command
    /// </summary>
    private Command command = null;

    /// <summary>
    /// Stores the list of command input data
    /// </summary>
    private List<InputData> commandInputData = null;

    /// <summary>
    /// Public constructor
    /// </summary>
    public CommandCall() {
    }

    /// <summary>
    /// Gets or sets the command Id
    /// </summary>
    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    /// <summary>
    /// Gets or sets the command reference
    /// </summary>
    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    /// <summary>
    /// Gets or sets the list of command input data
    /// </summary>
    public List<InputData> getCommandInputData() {
        return commandInputData;
    }

    public void setCommandInputData(List<InputData> commandInputData) {
        this.commandInputData = commandInputData;
    }

    /// <summary>
    /// Returns the cgi formatted command and its arguments
    /// </summary>
    /// <returns>The final nexus cgi url part to use when communicating with nexus</returns>
    public String getNexusCgiCommandUrl(IXmlItemPropertyProvider provider) {
        // Requires updateReferences to have resolved the command first; getCommand() is null
        // before that and this line then throws.
        String returnValue = "action=" + getCommand().getAction();

        // Add the argument string
        returnValue += getNexusCgiArgumentsString(provider);

        return returnValue;
    }

    /// <summary>
    /// Returns the string containing all the parameters to send
    /// </summary>
    /// <param name="provider">The feeder providing item properties</param>
    /// <returns>The arguments string</returns>
    private String getNexusCgiArgumentsString(IXmlItemPropertyProvider provider) {
        String returnValue = "";

        // Get all the input data parameters
        List<Parameter> parameters = getCommand().getInputParameters();

        // Define a temporary list of all the inputData
        List<InputData> inputDataList = getCommandInputData();

        // Use a dictionary to store the parameters and their values
        HashMap<String, String> cgiParameters = new HashMap<>();

        if (parameters != null) {
            for (Parameter parameter : parameters) {
                // Get the parameter name
                String name = parameter.getName();

                InputData inputData = null;

                if (inputDataList != null) {
                    // Only the first InputData with a matching parameter name is used.
                    for (InputData inputDataEntry : inputDataList) {
                        // Check if this entry has the same parameter name
                        if (inputDataEntry.getParameterName().equals(name)) {
                            inputData = inputDataEntry;
                            break;
                        }
                    }
                }

                if (inputData != null) {
                    // Check whether we use the ItemProperty or the simple ParameterValue
                    if (inputData.isUseItemProperty() && provider != null) {
                        // Retrieve the ItemProperty
                        cgiParameters.put(name, provider.getProperty(inputData.getItemProperty(), inputData.getItemId()));
                    } else {
                        // Reuse the parameter name associated value
                        cgiParameters.put(name, inputData.getParameterValue());
                    }
                } else {
                    // Use the default value
                    cgiParameters.put(name, parameter.getDefaultValue());
                }
            }
        }

        // HashMap iteration order is not defined, so the arguments may not follow the order of the
        // parameters in the XML.
        for (Map.Entry<String, String> entry : cgiParameters.entrySet()) {
            // Add the current parameter
            returnValue += "&" + entry.getKey() + "=" + entry.getValue();
        }

        return returnValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateReferences(ControlsReferencesStorage controlsReferencesStorage) {
        // Check to make sure we have commandIds
        if (getCommandId() != null && !getCommandId().equals("")) {
            // Retrieve the corresponding command
            setCommand(controlsReferencesStorage.getCommand(getCommandId()));
        }
    }
}
