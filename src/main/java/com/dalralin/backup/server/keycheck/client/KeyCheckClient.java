package com.dalralin.backup.server.keycheck.client;

import com.dalralin.backup.server.om.Host;
import com.dalralin.util.key.KeyException;

/**
 * The licence questions any server asks; the control or standalone server
 * answers them from its licence checker.
 */
public interface KeyCheckClient {

	/**
	 * Whether the licence grants the module (a feature id).
	 */
	boolean isModuleEnabled(long feature) throws KeyException;

	/**
	 * Whether the host may be added within the licence.
	 *
	 * @param checkAgentSlots whether the licence must have a slot for one more host of its type
	 * @param checkMySqlAddonSlots whether the licence must have a slot for one more host with the MySQL module
	 * @return false when no slot is left for its host type
	 * @throws LicenseFeatureExceededException when no slot is left for the MySQL module
	 */
	boolean addAgent(Host host, boolean checkAgentSlots, boolean checkMySqlAddonSlots) throws KeyException, LicenseFeatureExceededException;

	/**
	 * Whether the disk usage of all volumes is within the licence.
	 */
	boolean checkDiskUsageOK() throws KeyException;
}
