package com.dalralin.util.web.util;

/**
 * A record that a select box of the UI can offer: the value sent back and the label shown.
 */
public interface Option {

	String getValue();

	String getLabel();
}
