package com.zentetor.mobile.xmlmenu.parser;

import java.util.List;

/**
 * Camera communication command storage class internal to the application.
 */
public class Command {

    /// <summary>
    /// Stores the command expression
    /// </summary>
    private String action = "";

    /// <summary>
    /// Stores the command id
    /// </summary>
    private String commandId = "";

    /// <summary>
    /// Stores whether a token is required for this command
    /// </summary>
    private boolean tokenRequired = true;

    /// <summary>
    /// Stores the list of output parameters
    /// </summary>
    private List<Parameter> outputParameters = null;

    /// <summary>
    /// Stores the list of input parameters
    /// </summary>
    private List<Parameter> inputParameters = null;

    /// <summary>
    /// Public constructor
    /// </summary>
    public Command() {
    }

    /// <summary>
    /// Gets or sets the cgi expression
    /// </summary>
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }

    public boolean isTokenRequired() {
        return tokenRequired;
    }

    public void setTokenRequired(boolean tokenRequired) {
        this.tokenRequired = tokenRequired;
    }

    /// <summary>
    /// Gets or sets the list of input parameters
    /// </summary>
    public List<Parameter> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(List<Parameter> inputParameters) {
        this.inputParameters = inputParameters;
    }

    /// <summary>
    /// Gets or sets the list of output parameters
    /// </summary>
    public List<Parameter> getOutputParameters() {
        return outputParameters;
    }

    public void setOutputParameters(List<Parameter> outputParameters) {
        this.outputParameters = outputParameters;
    }

    /// <summary>
    /// Gets the output parameter with name parameterName
    /// If there isn't any then just returns null
    /// </summary>
    /// <param name="parameterName">Parameter we retrieve</param>
    /// <returns>The retrieved Parameter</returns>
    public Parameter getOutputParameter(String parameterName) {
        Parameter returnValue = null;

        // The list stays null until one "Output" parameter exists, so that case returns null.
        if (outputParameters != null) {
            for (Parameter outputParameter : outputParameters) {
                // Check if we've found the right output Parameter
                if (outputParameter.getName().equals(parameterName)) {
                    returnValue = outputParameter;
                    break;
                }
            }
        }

        return returnValue;
    }

    /// <summary>
    /// Check whether the command has an output parameter with this name
    /// </summary>
    /// <param name="parameterName">Parameter that we check</param>
    /// <returns>True if it has, false otherwise</returns>
    public boolean hasOutputParameter(String parameterName) {
        boolean hasOutputParameter = false;

        if (outputParameters != null) {
            // Search the output parameters
            for (Parameter outputParameter : outputParameters) {
                // Check if we've found the Parameter if we haven't already found it
                if (hasOutputParameter || outputParameter.getName().equals(parameterName)) {
                    hasOutputParameter = true;
                } else {
                    hasOutputParameter = false;
                }
            }
        }

        return hasOutputParameter;
    }

    /// <summary>
    /// Returns the string containing all the parameters to send
    /// </summary>
    /// <returns>The parameters</returns>
    public String getNexusCgiArgumentsString() {
        // Each argument is prefixed with "&" so the result can be appended directly after an
        // "action=..." part; no input parameters gives an empty string.
        String nexusCgiArguments = "";

        if (inputParameters != null) {
            for (Parameter inputParameter : inputParameters) {
                // Names and values are appended as they are, with no URL encoding.
                nexusCgiArguments += "&" + inputParameter.getName() + "=" + inputParameter.getDefaultValue();
            }
        }

        return nexusCgiArguments;
    }
}
