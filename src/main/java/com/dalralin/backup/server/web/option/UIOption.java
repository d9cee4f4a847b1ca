package com.dalralin.backup.server.web.option;

/**
 * A value asked of the user on a form. Its parameter name is also the name of
 * the field the validated value is stored in.
 */
public interface UIOption {

	/**
	 * @return the form parameter name
	 */
	String getParamName();

	/**
	 * @param value the value given on the form, or null
	 * @return the value to store
	 * @throws UIInputValidationException if the value is not acceptable
	 */
	Object validate(String value) throws UIInputValidationException;
}
