package com.velledex.common.config;

/**
 * The label is the only field checked; name, friendly name and required flag are accepted as
 * given.
 */
public class UserDefinedProperty implements MoboConfigBase {
	private static final long serialVersionUID = 626758387865579149L;
	private static final int PROPERTY_LABEL_MAX_LEN = 20;

	private String _propertyName;
	private String _propertyFriendlyName;
	private String _propertyLabel;
	private boolean _required;
	
	@Override
	public void validate() throws IllegalArgumentException {
		// The label is limited to PROPERTY_LABEL_MAX_LEN, 20 characters.
		ConfigUtils.validateFieldLength("propertyLabel", _propertyLabel, PROPERTY_LABEL_MAX_LEN);
	}	

	/**
	 * @param propertyName the propertyName to set
	 */
	public void setPropertyName(final String propertyName) {
		_propertyName = propertyName;
	}
	
	/**
	 * @return the propertyName
	 */
	public String getPropertyName() {
		return _propertyName;
	}

	/**
	 * @param propertyFriendlyName the propertyFriendlyName to set
	 */
	public void setPropertyFriendlyName(final String propertyFriendlyName) {
		_propertyFriendlyName = propertyFriendlyName;
	}

	/**
	 * @return the propertyFriendlyName
	 */
	public String getPropertyFriendlyName() {
		return _propertyFriendlyName;
	}

	/**
	 * @param propertyLabel the propertyLabel to set
	 */
	public void setPropertyLabel(final String propertyLabel) {
		_propertyLabel = propertyLabel;
	}

	/**
	 * @return the propertyLabel
	 */
	public String getPropertyLabel() {
		return _propertyLabel;
	}

	/**
	 * @param required the required to set
	 */
	public void setRequired(final boolean required) {
		_required = required;
	}

	/**
	 * @return the required
	 */
	public boolean isRequired() {
		return _required;
	}

}
