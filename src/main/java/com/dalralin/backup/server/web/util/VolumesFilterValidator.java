/*
 * Turns request parameters into a VolumesFilter covering the cp-module flag, volume name, storage
 * pool, and order-by column and direction. The storage pool parameter may hold either a UUID or a
 * pool name. A name is resolved to its ID through the storage pool peer client, and a failed
 * lookup is rethrown as a WebException. getVolumesFilter builds the filter on its first call and
 * then keeps returning that instance, while each direct call to validateVolumesFilter replaces it.
 */
package com.dalralin.backup.server.web.util;

import com.dalralin.backup.server.om.OMException;
import com.dalralin.backup.server.om.OMNotFoundException;
import com.dalralin.backup.server.om.Volume;
import com.dalralin.backup.server.om.VolumesFilter;
import com.dalralin.backup.server.om.client.PeerClientFactory;
import com.dalralin.backup.server.web.BackupRequest;
import com.dalralin.util.uuid.UUID;
import com.dalralin.util.uuid.UUIDFormatException;
import com.dalralin.util.web.WebException;
import com.dalralin.util.web.util.Errortable;
import com.dalralin.util.web.util.Parameters;

import org.apache.log4j.Logger;

public class VolumesFilterValidator {

	private static Logger logger;

	private VolumesFilter volumesFilter;

	private Volume volume;

	private BackupRequest data;

	private Parameters params;

	private Errortable errors;

	/**
	 * Only stores references; no parameter is read until validateVolumesFilter runs.
	 */
	public VolumesFilterValidator(Volume volume, BackupRequest data) {
		this.volume = volume;
		this.data = data;
		this.params = data.getParameters();
		this.errors = data.getErrors();
	}

	public void validateVolumesFilter() throws WebException {
		volumesFilter = new VolumesFilter();

		volumesFilter.setCpModuleEnabled(params.getBoolean(CP_MODULE_ENABLED_FILTER_PARAM_NAME));
		// Records whether the parameter was sent at all, so the filter can tell an absent
		// parameter apart from an explicit value.
		volumesFilter.setUseCpModuleEnabled(params.getString(CP_MODULE_ENABLED_FILTER_PARAM_NAME, null) != null);
		volumesFilter.setVolumeName(params.getString(VOLUME_NAME_FILTER_PARAM_NAME, null));

		String storagePoolIdOrName = params.getString(STORAGE_POOL_NAME_FILTER_PARAM_NAME, null);
		UUID storagePoolID = null;

		if (storagePoolIdOrName != null) {
			try {
				// A value in UUID form is used as the ID directly, with no remote lookup.
				storagePoolID = UUID.fromString(storagePoolIdOrName);
			} catch (UUIDFormatException e) {
				// assume it's a name

				try {
					// Reached only when UUID parsing fails, so the whole string is then taken as a
					// pool name.
					storagePoolID = PeerClientFactory.getPeerClientFactory().getStoragePoolPeerClient()
							.doGetByStoragePoolName(storagePoolIdOrName).getStoragePoolID();
				} catch (OMException e1) {

					// strings[1] goes with a general lookup failure and strings[0] with a pool
					// that was not found.
					throw new WebException(strings[1], e1);

				} catch (OMNotFoundException e1) {

					throw new WebException(strings[0], e1);

				}
			}
		}

		volumesFilter.setStoragePoolID(storagePoolID);

		// Both the column and the direction default to 0 when their parameter is absent.
		volumesFilter.setOrderByCol(params.getInt(ORDER_BY_COL_PARAM_NAME, 0));
		volumesFilter.setOrderByDir(params.getInt(ORDER_BY_DIR_PARAM_NAME, 0));
	}

	public VolumesFilter getVolumesFilter() throws WebException {
		// Builds the filter on first use only; later calls return the stored instance.
		if (volumesFilter == null)
			validateVolumesFilter();
		return volumesFilter;
	}

	/**
	 * static param names
	 */
	public final static String VOLUME_NAME_FILTER_PARAM_NAME;
	public final static String STORAGE_POOL_NAME_FILTER_PARAM_NAME;
	public final static String CP_MODULE_ENABLED_FILTER_PARAM_NAME;

	public final static String ORDER_BY_COL_PARAM_NAME;

	public final static String ORDER_BY_DIR_PARAM_NAME;

	private static final String[] strings;
	static {
		VOLUME_NAME_FILTER_PARAM_NAME = unscramble("");
		CP_MODULE_ENABLED_FILTER_PARAM_NAME = unscramble("");
		STORAGE_POOL_NAME_FILTER_PARAM_NAME = unscramble("");
		ORDER_BY_COL_PARAM_NAME = unscramble("");
		ORDER_BY_DIR_PARAM_NAME = unscramble("");

		String[] values = new String[2];
		values[0] = unscramble("");
		values[1] = unscramble("");
		strings = values;

		logger = Logger.getLogger(VolumesFilterValidator.class.getName());
	}

	/**
	 * XORs each character with a key that repeats every five characters.
	 */
	private static String unscramble(String scrambled) {
		char[] chars = scrambled.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the index modulo 5, so index 7 gives 7 % 5 = 2 and is XORed with
			// 70.
			switch (i % 5) {
			case 0:
				key = 100;
				break;
			case 1:
				key = 21;
				break;
			case 2:
				key = 70;
				break;
			case 3:
				key = 87;
				break;
			default:
				key = 118;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
