package com.dalralin.backup.server.web.rpc.test;

/**
 * A call that hands its argument back: shows that a node's cluster RPC service
 * is up and answers.
 */
public interface Echo {

	String echo(String message);
}
