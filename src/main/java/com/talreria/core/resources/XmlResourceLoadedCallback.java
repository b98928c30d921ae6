package com.talreria.core.resources;

/**
 * Receives a resource that was loaded from the content server.
 */
public interface XmlResourceLoadedCallback<T> {

	void xmlResourceLoaded(T resource);
}
