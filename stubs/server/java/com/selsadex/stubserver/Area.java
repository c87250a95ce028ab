/*
 * Part of the stand-in for the apps' web service (stubs/server): a group of calls.
 */
package com.selsadex.stubserver;

/**
 * A group of handlers. An area registers its method names once at start; StubServer.AREAS lists
 * the areas.
 */
public interface Area {
	void register(Routes routes);
}
