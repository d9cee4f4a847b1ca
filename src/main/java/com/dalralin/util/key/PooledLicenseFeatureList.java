package com.dalralin.util.key;

import java.util.ArrayList;

/**
 * The features a pooled licence grants this server, as the licence service
 * hands them out.
 */
public class PooledLicenseFeatureList extends ArrayList<Feature> {

	private static final long serialVersionUID = 1L;
}
