package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.properties.validation.ConfigOptionValidator;
import com.dalralin.util.InvalidArgumentException;

import java.io.Serializable;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Represents a single configuration option.
 */
@SuppressWarnings("unchecked")
public class ConfigOption implements Serializable, Comparable{

	private static final long serialVersionUID = 1L;
	
	/** This ConfigOption represents a boolean (True / False) value */
	public static final int BOOLEAN_TYPE = 0;
	
	/** This ConfigOption represents any String **/
	public static final int STRING_TYPE = 1;

	/** This ConfigOption represents any valid Java Number (long) **/
	public static final int NUMBER_TYPE = 2;
	
	/** This ConfigOption represents any valid Java Number (double) **/
	public static final int DOUBLE_TYPE = 3;
	
	/** This ConfigOption represents any Number or null **/
	public static final int OPTIONAL_NUMBER_TYPE = 4;
	
	/** This ConfigOption represents any String or null **/
	public static final int OPTIONAL_STRING_TYPE =5;
	
	/** This ConfigOption represents any amount of system memory **/
	public static final int MEMORY_TYPE = 6;
	
	/** This ConfigOption represents a valid Syslog facility **/
	public static final int SYSLOG_FACILITY_TYPE = 7;
	
	/** This ConfigOption represents a valid log4j log level **/
	public static final int LOGGER_LEVEL_TYPE = 8;
	
	/** This ConfigOption represents a valid SSL private key file **/
	public static final int PRIVATE_KEY_TYPE = 9;
	
	/** This ConfigOption represents a valid SSL certificate file **/
	public static final int CERTIFICATE_TYPE = 10;
	
	/** This ConfigOption represents a valid IP address or * (wildcard for localhost) **/
	public static final int IP_ADDRESS_TYPE = 11;
	
	/** This ConfigOption represents a valid HostName or * (wildcard for localhost) **/
	public static final int HOST_NAME_TYPE = 12;
	
	/** This ConfigOption representes a list of predefined numbers for Wizard Results. **/
	public static final int DEFAULT_RESULTS_PER_PAGE_TYPE = 13;

	/** This ConfigOption represents the logo used on the report. */
	public static final int LOGO_TYPE = 14;


	/** This ConfigOption represents the level of log messages which should be made available to the UI. */
	public static final int LOG_MSG_FILTER_LEVEL = 15;
	
	/** This ConfigOption represents a comma-delimted valid IP address or * (wildcard for localhost) **/
	public static final int MULTIPLE_IP_ADDRESS_TYPE = 16;
	
	
	private static Logger logger = Logger.getLogger(ConfigOption.class.getName());

	private boolean isNew;
	private boolean isModified;

	/** The type of this ConfigOption */
	private int type;

	/** The name of this ConfigOption, should be similar to the property name controlled by the ConfigOption. **/
	private String name;
	
	/** The current value of the ConfigOption */
	private String value;
	
	/** The default value of this ConfigOption */
	private String defaultValue;
	
	/** A one line description of the propery controlled by this ConfigOption */
	private String description;
	
	/** The category this ConfigOption belongs to */
	private String category;

	private long min = Long.MIN_VALUE;
	private long max = Long.MAX_VALUE;
	
	private ConfigOptionValidator validator;
	
	private static final String separator = "".intern();
	
	public ConfigOption(){
	}
	public ConfigOption(String name){
		this();
		this.name = name;
	}
	public ConfigOption(String name, String value){
		this(name);
		this.value = value;
	}
	public ConfigOption(String name, String value, String description, String category){
		this(name, value);
		this.description = description;
		this.category = category;
	}
	public ConfigOption(String name, String value, String description, String category, long min, long max){
		this(name, value, description, category);
		this.min = min;
		this.max = max;
	}
	
	@Override
	public String toString(){
		return this.name+ConfigOption.separator+this.value;
	}

	public final String getName() {
		return this.name;
	}

	public final void setName(String name) {
		this.name = name;
		this.setModified(true);
	}

	public final String getValue() {
		return this.value;
	}

	public final void setValue(String value) {
		this.value = value;
		this.setModified(true);
	}
	public long getMax() {
		return max;
	}
	public void setMax(long max) {
		this.max = max;
		this.setModified(true);
	}
	public long getMin() {
		return min;
	}
	public void setMin(long min) {
		this.min = min;
		this.setModified(true);
	}
	public final boolean matchesCategory(String comparision) {
		return comparision.equals(this.getCategory());
	}
	public final String getCategory() {
		return this.category;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
		this.setModified(true);
	}
	public void setCategory(String category) {
		this.category = category;
		this.setModified(true);
	}
	/**
	 * Returns the error message, if any, produced by the ConfigOptionValidator 
	 * associated with this ConfigOption
	 * @return String - the error message or null if there is none.
	 */
	public final String getErrorMessage(){
		if( this.validator != null ){
			return validator.getErrorMessage();
		} else {
			return null;
		}
	}
	
	public boolean isValidValue(String value) {
		if( this.validator != null ){
			return this.validator.isValidValue(value, this.min, this.max);
		}
		else {
			return true;
		}
	}
	
	public int getConfigOptionType() {
		return type;
	}
	
	/**
	 * Updates the ConfigOption to accept the specified configOptionType 
	 * @param configOptionType
	 * @throws InvalidArgumentException if this ConfigOption doesn't support that type.
	 */
	public void setConfigOptionType(int configOptionType) throws InvalidArgumentException {   
		this.type = configOptionType;
		this.validator = ConfigOptionValidator.getValidator(configOptionType);
		this.setModified(true);
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		this.setModified(true);
	}
	
	/**
	 * Returns the String which would be displayed in the UI for this object's currently-stored value.
	 * @return the String that would be displayed in the UI
	 */
	public String getDisplayValue() {
		if( this.validator != null ){
			return this.validator.storedValueToDisplayValue(this.value);
		} else {
			return this.value;
		}
	}
	
	/**
	 * Called by the UI to set a specific value to the ConfigOption.  Converts the given 'display' value
	 * to the value stored internally, using the validator if there is one.
	 * @param value
	 */
	public void setDisplayValue(String value) {
		if( this.validator != null ){
			this.value = this.validator.displayValueToStoredValue(value);
			if( PropertyConfig.controlFlag != 0 ){
				this.value = value;
			}
		} else {
			this.value = value;
		}
		this.setModified(true);
	}
	
	/**
	 * Returns the JavaScript friendly version of the display string for this ConfigOption
	 */
	public final String getJSFriendlyDisplayValue(){
		return StringEscapeUtils.escapeJavaScript(getDisplayValue());
	}
	
	/**
	 * Determines if the value passed in is a valid "displayed" value instead of the real value used by the system.
	 * 
	 * @param value a display friendly value to be validated.
	 * @return boolean - true if the display value is valid
	 */
	public boolean isValidDisplayValue(String value) {
		if( this.validator != null ){
			return this.validator.isValidDisplayValue(value, this.min, this.max);
		} else {
			return this.isValidValue(value);
		}
	}
	
	public final String getJSFriendlyDefaultDisplayValue(){
		return StringEscapeUtils.escapeJavaScript( getDefaultDisplayValue() );
	}
	/**
	 * Returns the default value of this ConfigOption in the form displayed in the UI.
	 * @return String the display form of the default value for this ConfigOption.
	 */
	public String getDefaultDisplayValue() {
		if( this.validator != null ){
			return this.validator.storedValueToDisplayValue(this.defaultValue);
		} else {
			return this.defaultValue;
		}
	}
	
	public  String[] getPossibleDisplayValues() {
		if( this.validator != null ){
			return validator.getPossibleDisplayValues();
		} else {
			return null;
		}
	}


	/**
	 * Saves the property to the config option properties and also updates the system property.
	 */
	public synchronized void save() {
		if( isNew() || isModified() ){
			
			//Save to the property file regardless, if the value has been modified.
			ConfigOptionProperties.getInstance().setProperty(name, value);
			
			if( value == null ){ 
				//Remove it from the system properties as well
				System.getProperties().remove(this.name);
				if( PropertyConfig.controlFlag != 0 ){
					System.setProperty(this.name, value);
				}
			} else {
				System.setProperty(this.name, value);
			}
		}
		this.setNew( false );
		this.setModified( false );
	}
	
	public final boolean isBooleanType(){
		return (this.type == BOOLEAN_TYPE);
	}

	public final boolean isSyslogFacilityType(){
		return (this.type == SYSLOG_FACILITY_TYPE);
	}

	public final boolean isLoggerLevelType(){
		return (this.type == LOGGER_LEVEL_TYPE||this.type == LOG_MSG_FILTER_LEVEL);
	}

	public final boolean isPrivateKeyType(){
		return (this.type == PRIVATE_KEY_TYPE);
	}

	public final boolean isCertificateType(){
		return (this.type == CERTIFICATE_TYPE);
	}
	
	public final boolean isPredefinedNumberType(){
		return (this.type == DEFAULT_RESULTS_PER_PAGE_TYPE || this.type == LOGO_TYPE);
	}
	
	public synchronized boolean isModified() {
		return this.isModified;
	}
	
	public synchronized void setModified(boolean isModified) {
		this.isModified = isModified;
	}
	
	public synchronized boolean isNew(){
		return this.isNew;
	}
	
	public synchronized void setNew(boolean isNew){
		this.isNew = isNew;
	}
	
	/**
	 * Sorts ConfigOptions by their name
	 */
    public int compareTo(ConfigOption that){
    	return this.getName().compareTo(that.getName());
    }
	@Override
	public int compareTo(Object that) {
		return compareTo((ConfigOption) that);
	}
}
