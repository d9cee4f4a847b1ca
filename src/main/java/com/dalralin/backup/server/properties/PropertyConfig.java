/*
 * Base for categories of configuration options. Each subclass registers its options through
 * initConfigOption, which takes the stored value from ConfigOptionProperties when one exists and
 * is valid, and otherwise uses the given default; it then saves the option and keeps it in
 * configOptions under its name. updateConfigOption later validates a new display value from a
 * form, saves it and reports whether the stored value changed, writing error text into the
 * caller's Hashtable. The static helpers read JVM system properties. The static controlFlag is
 * shared by every instance and by PropertyConfigurator, and it changes branches in both the init
 * and update paths.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.rpc.ClusterProperties;
import com.dalralin.backup.server.web.screens.BackupStats.ScreenState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public abstract class PropertyConfig {
    private Logger logger = Logger.getLogger(PropertyConfig.class.getName());
    /**
     * Maps each option name to its ConfigOption. It is filled by initConfigOption, emptied by
     * initProperties and read by the two getters.
     */
    protected HashMap configOptions = null;
    /**
     * Shared across all subclasses and read by PropertyConfigurator. Only updateConfigOption
     * assigns it here, and a nonzero value changes which branch runs in initConfigOption and
     * updateConfigOption.
     */
    public static int controlFlag;
    /**
     * Message fragments built once at class load by decode. Indexes 0 to 8 are used in the log and
     * result messages below.
     */
    private static final String[] STRINGS = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    protected PropertyConfig() {
        this.configOptions = new HashMap();
    }

    public static boolean isPropertySet(String key){
        return System.getProperties().containsKey(key);
    }
    public static long getLongProperty(String key){
        // Long.getLong returns the default when the property is absent or does not parse as a
        // long, so both cases yield -1.
        return Long.getLong(key, -1);
    }
    public static int getIntegerProperty(String key){
        return Integer.getInteger(key, -1);
    }
    public static boolean getBooleanProperty(String key){
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so an
        // absent key gives false.
        return Boolean.getBoolean(key);
    }
    public static boolean getBooleanProperty(String key, boolean defaultValue){
        // Presence is checked first, so an absent key yields defaultValue, while a present value
        // other than "true" still yields false.
        if( System.getProperties().containsKey(key) ){
            return  Boolean.getBoolean(key);
        }else{
            return defaultValue;
        }
    }
    public static String getStringProperty(String key){
        return System.getProperty(key, null);
    }

    protected final void initConfigOption(final String name, final String description, String defaultValue, int type, long minValue, long maxValue) {
        // The flag is sampled at entry, so a change to controlFlag during this call does not
        // affect the pendingChanges step at the end.
        int flag = controlFlag;
        ConfigOption config = null;
        try{
            // A stored value takes precedence over the default, but description, category, range
            // and type are still set from this call's arguments.
            if(ConfigOptionProperties.getInstance().containsKey(name)){
                config = new ConfigOption(name, ConfigOptionProperties.getInstance().getProperty(name,  null));
                config.setDescription(description);
                config.setCategory(getCategory());
                config.setMin(minValue);
                config.setMax(maxValue);
                config.setConfigOptionType(type);
                // fall back to the default when the stored value is not valid
                if(!config.isValidValue(config.getValue())){
                    config.setValue(defaultValue);
                }
                config.setDefaultValue(defaultValue);
            }else{
                config = new ConfigOption(name, defaultValue, description, getCategory(), minValue, maxValue);
                config.setConfigOptionType(type);
                config.setDefaultValue(defaultValue);
            }
            // Both branches reach save(), so a default chosen for a new entry or an invalid stored
            // value goes through the same save as a reused value.
            config.save();
            if(logger.isDebugEnabled()){
                logger.debug(STRINGS[2]+config);
            }
        }catch(Exception e) {
            // If the exception came after construction, config is non-null and is still registered
            // below. On a control or worker server the default is also written to the JVM system
            // properties, but only when cluster property STRINGS[0] is unset.
            logger.error(STRINGS[1] + name + "", e);
            if( BUServer.isControlServer() || BUServer.isWorkerServer()){
               if (ClusterProperties.getInstance().getProperty(STRINGS[0]) == null) {
                    System.setProperty(name, defaultValue);
                }
            }
        }
        if(config!=null){
            configOptions.put(config.getName(), config);
        }
        if(flag != 0){
           // Counts a pending change whenever controlFlag was nonzero at entry, whether or not the
           // option loaded.
           ScreenState.pendingChanges++;
        }
    }

    public abstract String getCategory();

    /**
     * @param name name of the option to update
     * @param value new display value of the option
     * @param results collects error messages keyed by option name
     * @return whether the stored value of the option changed
     */
    public final boolean updateConfigOption(final String name, String value, Hashtable results) {
        int flag = controlFlag;
        boolean ok = false;
        // The labeled block lets success paths skip the error entry at its end. Any path that
        // reaches the results.put line records a failure message for this option.
        updated: {
            try {
                ConfigOption config = (ConfigOption)this.configOptions.get(name);

                if(config == null){
                    throw Peer.getOMNFE();
                }
                if( config.isBooleanType() && value == null // HTML check boxes send no value when unchecked
                ){
                    value = STRINGS[5];
                }
                String originalValue = config.getValue();
                if(config.isValidDisplayValue(value)){
                    config.setDisplayValue(value);
                    config.save();
                    if(logger.isDebugEnabled()){
                        logger.debug(STRINGS[4]+config);
                    }

                    // With controlFlag 0, a non-null old value makes ok mean the value changed, so
                    // "5" to "7" gives true. A null old value gives true when the new value is
                    // non-null and false when it is null. With a nonzero flag and a non-null new
                    // value, control falls through to the error entry after the save.
                    if(originalValue!=null){
                        ok = !originalValue.equals(config.getValue());
                        if(flag == 0){
                            break updated;
                        }
                    }
                    if(config.getValue()==null){
                        break updated;
                    }
                    ok = !config.getValue().equals(originalValue);
                    if(flag == 0){
                        break updated;
                    }
                }
                // Reached when validation fails, and in the nonzero-flag case above. The message
                // joins the option's description with its error text.
                results.put(name, STRINGS[6]+config.getDescription()+STRINGS[7]+config.getErrorMessage());

            }catch (OMNotFoundException e) {
                // An unknown name is reported under its own key instead of propagating, and ok
                // stays false.
                logger.error(STRINGS[3] + name + "", e);
                results.put(name, STRINGS[8]);
            }
        }

        // Runs on every path, errors included. Once any pending change has been counted,
        // controlFlag becomes the value sampled at entry plus one, so 0 becomes 1.
        if(ScreenState.pendingChanges != 0){
            flag++;
            controlFlag = flag;
        }
        return ok;
    }

    public Collection getConfigOptions() {
        // Returns a sorted copy, so callers cannot change configOptions through it.
        // Collections.sort needs ConfigOption to be Comparable, or it throws ClassCastException.
        ArrayList list = new ArrayList();
        list.addAll(this.configOptions.values());
        Collections.sort(list);
        return list;
    }

    public ConfigOption getConfigOption(String name) {
        // Returns null when no option has that name.
        ConfigOption config = (ConfigOption)this.configOptions.get(name);
        return config;
    }

    public void  initProperties(){
        // Removes only the registered options; ConfigOptionProperties and controlFlag are not
        // touched.
        this.configOptions.clear();
    }

    public abstract void applyProperties(final Properties properties, Hashtable results);

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, cycling through five
        // fixed values. An empty input returns the empty string at once, and the result is
        // interned.
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
