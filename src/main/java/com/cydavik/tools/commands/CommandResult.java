package com.cydavik.tools.commands;

/**
 * The outcome of a command: success or failure, a status message for the user and, on failure,
 * the description of the error.
 */
public class CommandResult {

	private boolean success;

	private String statusMessage;

	private Object[] errorDescription;

	/**
	 * A success with an empty status message.
	 */
	public CommandResult() {
		this(true, "");
	}

	public CommandResult(boolean success, String statusMessage) {
		this.success = success;
		this.statusMessage = statusMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setIsSuccess(boolean success) {
		this.success = success;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public void setErrorDescription(Object[] errorDescription) {
		this.errorDescription = errorDescription;
	}
}
