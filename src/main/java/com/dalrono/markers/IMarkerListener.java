/*
 * Callback told of each marker the registry adds or removes; removal also passes an attribute
 * copy, or null.
 */
package com.dalrono.markers;

import java.util.Map;

import org.eclipse.core.resources.IMarker;

public interface IMarkerListener {

	public void onMarkerAdded(IMarker marker);

	public void onMarkerRemoved(IMarker marker, Map<String, Object> attributes);

}
