/*
 * Static registry that maps category names to PropertyConfig instances and routes requests to
 * them. The static initializer decides which configs to create from the server mode reported by
 * BUServer and from LicenseOptions, so the set is fixed once the class loads. Callers list
 * categories, fetch options or apply submitted Properties by category name. initProperties can
 * wipe stored options when a system property is present, then invokes a named method on each
 * registered config by reflection. The shared PropertyConfig.controlFlag changes how
 * applyProperties and the all-category loop behave.
 */
package com.dalralin.backup.server.properties;

import com.dalralin.backup.server.BUServer;
import com.dalralin.backup.server.LicenseConfig;
import com.dalralin.backup.server.SnapshotConfig;
import com.dalralin.backup.server.NetworkConfig;
import com.dalralin.backup.server.cluster.client.ClusterAuthPropertyConfig;
import com.dalralin.backup.server.cron.CronScheduleConfig;
import com.dalralin.backup.server.filelayer.FileLayerConfig;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Peer;
import com.dalralin.backup.server.web.WebSessionConfig;
import com.dalralin.backup.server.web.WebAuthConfig;
import com.dalralin.backup.server.web.ScreenDefaults;
import com.dalralin.backup.server.web.WebSslConfig;
import com.dalralin.backup.server.web.WebLogConfig;
import com.dalralin.backup.server.web.WebDefaultConfig;
import com.dalralin.util.LicenseOptions;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class PropertyConfigurator {
    private static Logger logger = Logger.getLogger(PropertyConfigurator.class.getName());
    /**
     * Maps a category name to its PropertyConfig. It is written only in the static initializer and
     * read everywhere else.
     */
    private final static Hashtable propertyConfigHashtable = new Hashtable();
    private static final String[] STRINGS;

    static{
        // Each entry passes through prepare and then decode, in that order, since decode XORs the
        // array that prepare returns.
        STRINGS = new String[] {
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare("")),
            decode(prepare(""))
        };

        // register the property configurators available in the current server mode
        if(BUServer.isUnlicensed() || BUServer.isClusterMember() || BUServer.isControlServer()){
            // The web categories are created for unlicensed, cluster member and control servers.
            propertyConfigHashtable.put(decode(prepare("")), new WebDefaultConfig());
            propertyConfigHashtable.put(decode(prepare("")), new WebSslConfig());
            propertyConfigHashtable.put(decode(prepare("")), new WebLogConfig());
            propertyConfigHashtable.put(decode(prepare("")), new ScreenDefaults());
            propertyConfigHashtable.put(decode(prepare("")), new WebAuthConfig());
        }
        if(BUServer.isUnlicensed() || BUServer.isClusterMember() || BUServer.isWorkerServer()){
            // Cluster members skip cron scheduling, so within this block it is registered only on
            // unlicensed or worker servers.
            if(!BUServer.isClusterMember()){
                propertyConfigHashtable.put(decode(prepare("")), new CronScheduleConfig());
            }
            // File layer and session configs need an unlicensed or cluster member server, so a
            // worker that is neither gets no file layer or session config.
            if(BUServer.isUnlicensed() || BUServer.isClusterMember()){
                propertyConfigHashtable.put(decode(prepare("")), new FileLayerConfig());
                propertyConfigHashtable.put(decode(prepare("")), new WebSessionConfig());
            }
        }
        if(BUServer.isUnlicensed() || BUServer.isClusterMember() || BUServer.isWorkerServer()){
            propertyConfigHashtable.put(decode(prepare("")), new LicenseConfig());
        }
        if(BUServer.isClusterMember()){
            propertyConfigHashtable.put(decode(prepare("")), new ClusterAuthPropertyConfig());
        }
        // Registered in every server mode.
        propertyConfigHashtable.put(decode(prepare("")), new NetworkConfig());
        // Snapshot options exist only when this license option is enabled.
        if(LicenseOptions.isEnabled()){
            propertyConfigHashtable.put(decode(prepare("")), new SnapshotConfig());
        }
    }

    /**
     * Keys come back in natural String order, which puts uppercase first, so "B" sorts before "a".
     */
    public static Object[] getAvailableCategories() {
        Object[] categories =  propertyConfigHashtable.keySet().toArray();
        Arrays.sort(categories);
        return categories;
    }

    public static PropertyConfig getPropertyConfig(String category) {
        // Returns null for an unknown category.
        PropertyConfig config = (PropertyConfig)propertyConfigHashtable.get(category);
        return config;
    }

    public static Collection getConfigOptions(String category) {
        // A null or unknown category gives an empty list instead of an exception.
        if ((category != null) && (propertyConfigHashtable.containsKey(category))) {
            PropertyConfig net = (PropertyConfig)propertyConfigHashtable.get(category);
            return net.getConfigOptions();
        }

        return new ArrayList();
    }

    /**
     * description is passed as the key to PropertyConfig.getConfigOption, which looks up by option
     * name. A missing category or a missing option both end in the exception from Peer.getOMNFE.
     */
    public static ConfigOption getConfigOption(String category, String description) throws OMNotFoundException {
        ConfigOption opt = null;
        if ((category != null) && (propertyConfigHashtable.containsKey(category))) {
            PropertyConfig config = (PropertyConfig)propertyConfigHashtable.get(category);
            opt = config.getConfigOption(description);
        }

        if (opt == null) {
            throw Peer.getOMNFE();
        }
        return opt;
    }

    public static void applyProperties(String category, Properties p, Hashtable results)
    {
        if ((category != null) && (propertyConfigHashtable.containsKey(category)))
        {
            PropertyConfig config = (PropertyConfig)propertyConfigHashtable.get(category);
            config.applyProperties(p, results);
            // controlFlag is read after applyProperties returns. When it is nonzero, or when the
            // category is null or unknown, one entry naming the category is added under
            // STRINGS[1].
            if (PropertyConfig.controlFlag == 0)
            {
                return;
            }
        }
        // With a null category, string concatenation puts the text "null" into the message.
        results.put(STRINGS[1], "" + category + STRINGS[0]);
    }

    public static void initProperties()
    {
        // Only the presence of this system property triggers the wipe; its value is never read.
        if(System.getProperties().containsKey(STRINGS[10])){
          ConfigOptionProperties.getInstance().removeAll();
          logger.warn(STRINGS[9]);
        }
        // Null parameter types make getDeclaredMethod look for a method with no parameters, and
        // invoke with null arguments calls it with none.
        callMethodOnAll(STRINGS[11], null, null);
    }

    private static void callMethodOnAll(String methodName, Object[] methodParameters, Class[] methodParameterTypes)
    {
        // Sampled once. When it is nonzero, the loop stops after the first category, and which
        // category that is depends on Hashtable enumeration order.
        int flag = PropertyConfig.controlFlag;
        Enumeration propertyCategories = propertyConfigHashtable.keys();
        Object categoryKey = null;
        while (propertyCategories.hasMoreElements()) {
            categoryKey = propertyCategories.nextElement();
            callMethodOnCategory((String)categoryKey, methodName, methodParameters, methodParameterTypes);
            if (flag != 0) {
                break;
            }
        }
    }

    private static void callMethodOnCategory(String category, String methodName, Object[] methodParameters, Class[] methodParameterTypes)
    {
        Object results = null;
        Object obj = null;
        PropertyConfig config = (PropertyConfig)propertyConfigHashtable.get(category);
        if(logger.isDebugEnabled()){
            logger.debug(STRINGS[6]+methodName+STRINGS[3]+category+STRINGS[5]);
        }
        if (config != null) {
            try
            {
                // getDeclaredMethod searches only the concrete class, not its superclasses, so a
                // config that does not declare the method itself lands in the catch block.
                Method m = config.getClass().getDeclaredMethod(methodName, methodParameterTypes);
                obj = m.invoke(config, methodParameters);
            }
            catch (Exception e)
            {
                // Any failure, including an exception thrown inside the invoked method and wrapped
                // as InvocationTargetException, is logged only when debug is enabled, and the
                // calling loop moves on.
                if(logger.isDebugEnabled()){
                    logger.error(STRINGS[4]+methodName+STRINGS[8]+config.getClass().getName(), e);
                }
            }
        }
        else if(logger.isDebugEnabled()) {
            logger.error(STRINGS[2]+category+STRINGS[7]);
        }
    }

    // first step of decoding an obfuscated string literal
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        // Only a one-character input is changed here: its single char is XORed with 5. Empty and
        // longer inputs pass through unchanged.
        if (chars.length == 1) {
            chars[0] ^= 5;
        }
        return chars;
    }

    // XOR-decodes the characters of an obfuscated string literal
    private static String decode(char[] chars) {
        // Uses a five-position key cycle like PropertyConfig.decode, with different keys, and
        // changes the array in place. An empty array gives the empty string, and the result is
        // interned.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 27;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 5;
                    break;
            }
            chars[i] ^= key;
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
