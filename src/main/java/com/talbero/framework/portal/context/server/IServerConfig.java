package com.talbero.framework.portal.context.server;

/**
 * How the server was started.
 */
public interface IServerConfig {
}
