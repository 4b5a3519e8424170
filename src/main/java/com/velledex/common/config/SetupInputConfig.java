package com.velledex.common.config;

/**
 * Defines the input fields required during setup.
 * 
 */
public class SetupInputConfig implements MoboConfigBase {
	/**
	 * List of input fields.
	 * 
	 */
	public enum SetupInputConfigField {
		EMAIL, FULL_NAME
	};

	/**
	 * Default is empty array.
	 */
	private SetupInputConfigField[] requiredInputFields = new SetupInputConfigField[0];

	/**
	 * @return requiredInputFields
	 */
	public SetupInputConfigField[] getRequiredInputFields() {
		return requiredInputFields;
	}

	public void setRequiredInputFields(SetupInputConfigField[] requiredInputFields) {
		this.requiredInputFields = requiredInputFields;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// A configuration that requires no input fields is rejected, not treated as "nothing
		// needed".
		if (this.requiredInputFields == null || this.requiredInputFields.length == 0) {
			throw new IllegalArgumentException("requiredInputFields cannot be null or empty");
		}
	}
}
