package com.ge.dspmicro.tcpsocketserver.api;

/**
 * An empty marker interface for all handler types.
 *
 */
@Deprecated
public interface ITCPSocketHandler
{


}
