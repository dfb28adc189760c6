package ini.dcm.mediaplayer.ibis.js;

import ini.dcm.mediaplayer.plugin.PluginException;

/**
 * The JavaScript doesn't define a function that is required.
 */
public class FunctionNotDefinedException extends PluginException {
	final String functionName;

  /**
   * @param functionName The name of the function that is not defined.
   * @param cause - The throwable that caused this throwable to get thrown.
   */
	public FunctionNotDefinedException(String functionName, Throwable cause) {
		super("Function " + functionName + " is not defined.",cause);
		this.functionName = functionName;
	}

	/**
	 * Returns the bare name, so callers need not parse it out of the message text.
	 */
	public String getFunctionName() {
		return functionName;
	}
}
