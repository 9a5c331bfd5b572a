/*
 * Keeps a single process-wide set of markers and a list of listeners told about changes to it.
 * Creating a marker builds a Marker, copies the given attributes into it, adds it to the set and
 * then fires the added event. Deleting snapshots the attributes, removes the marker and fires the
 * removed event with that snapshot. Lookups filter the set by exact URI and type, and the
 * singleton, the set and the listener list are each created on first access.
 */
package com.dalrono.markers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

public class MarkerRegistry {

	private static MarkerRegistry instance;
	public static MarkerRegistry getInstance()
	{
		if(instance == null)
			instance = new MarkerRegistry();
		return instance;
	}
	
	private Set<IMarker> markers;
	/**
	 * The default ListenerList ignores a listener that is already present, so each registered
	 * listener gets one call per event.
	 */
	private ListenerList<IMarkerListener> listeners;
	
	private MarkerRegistry() {}
	
	public ListenerList<IMarkerListener> getListeners() {
		if(listeners == null)
			listeners = new ListenerList<>();
		return listeners;
	}
	
	/**
	 * The live set is returned; adding to or removing from it directly fires no listener events.
	 */
	public Set<IMarker> getMarkers()
	{
		if(markers == null)
			markers = new HashSet<>();
		return markers;
	}
	
	public IMarker createMarker(Resource target, String type,Map<String,Object> attributes)
	{
		return createMarker(target.getURI(),type,attributes);
	}
	
	public IMarker createMarker(URI uri,String type,Map<String,Object> attributes)
	{
		Marker marker = new Marker(uri,type);
		// Attributes are copied before registration so onMarkerAdded already sees them; a null map
		// throws before anything is added.
		marker.setAttributes(attributes);
		addMarker(marker);
		return marker;
	}
	
	private void addMarker(Marker marker) {
		getMarkers().add(marker);
		// Fired after the add, so exists() is already true inside listener callbacks.
		fireMarkerAddedEvent(marker);
	}

	private void fireMarkerAddedEvent(Marker marker) {
		for(IMarkerListener listener : getListeners())
			listener.onMarkerAdded(marker);
	}

	public void delete(IMarker marker) {
		
		Map<String,Object> attributes = null;
		
        try {
			// Map.copyOf rejects null keys or values, so a marker holding a null attribute value
			// leads to a null snapshot for listeners.
			attributes = Map.copyOf(marker.getAttributes());
		} catch (Exception e) {
			// attributes stay null if they cannot be read or copied
		}
        
		getMarkers().remove(marker);
		// Fired after removal, so exists() is already false when listeners run.
		fireMarkerRemovedEvent(marker,attributes);
	}

	private void fireMarkerRemovedEvent(IMarker marker,Map<String,Object> attributes) {
		for(IMarkerListener listener : getListeners())
			listener.onMarkerRemoved(marker,attributes);
	}

	public boolean contains(IMarker marker) {
		return getMarkers().contains(marker);
	}

	public List<IMarker> findMarkers(Resource target,String type) {
		return findMarkers(target.getURI(), type);
	}
	
	public List<IMarker> findMarkers(URI uri, String type) {
		List<IMarker> result = new ArrayList<>();
		for(IMarker imarker : getMarkers()) {
			// The cast holds for markers added by createMarker; any other IMarker put into the
			// live set throws ClassCastException here.
			Marker marker = (Marker)imarker;
			// Both must match exactly, and a null uri or type argument throws
			// NullPointerException.
			if(uri.equals(marker.getURI()) && type.equals(marker.getType()))
				result.add(marker);
		}
		return result;
	}

	public void addMarkerListener(IMarkerListener listener) {
		getListeners().add(listener);
	}

	public void removeMarkerListener(IMarkerListener listener) {
		getListeners().remove(listener);
	}
}
