/*
 * Holds an in-memory IMarker tied to an EMF URI instead of a workspace resource, with a type, a
 * sequential id, a creation time and an attribute map created lazily. Existence and deletion are
 * delegated to the MarkerRegistry singleton, so a marker exists only while the registry's set
 * holds this instance, and deleting through the registry lets listeners hear of it. Typed
 * attribute getters convert the stored value's string form and return the default only when the
 * value is absent or null.
 */
package com.dalrono.markers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.emf.common.util.URI;

public class Marker extends PlatformObject implements IMarker {

	/**
	 * Shared by all instances: each constructor takes the current value and then increments it, so
	 * ids start at 0 and rise in creation order.
	 */
	private static int nextID = 0;
	
	private URI uri;
	private String type;
	private int id;
	private long creationTime;
	/**
	 * Stays null until getAttributes first creates it.
	 */
	private Map<String,Object> attributes;
	
	public Marker(URI uri, String type)
	{
		this.uri = uri;
		this.type = type;
		this.id = nextID++;
		this.creationTime = System.currentTimeMillis();
	}
	
	@Override
	public void delete() throws CoreException {
		MarkerRegistry.getInstance().delete(this);
	}

	@Override
	public boolean exists() {
		// True only while the registry's set contains this instance, so it turns false after
		// delete.
		return MarkerRegistry.getInstance().contains(this);
	}

	@Override
	public Object getAttribute(String attributeName) {
		return getAttributes().get(attributeName);
	}

	@Override
	public int getAttribute(String attributeName, int defaultValue) {
		Object value = getAttribute(attributeName);
		// The string form is parsed, so a stored Integer 5 or the String "5" both give 5, while
		// "abc" throws NumberFormatException.
		if(value != null)
			return Integer.valueOf(value.toString());
		return defaultValue;
	}

	@Override
	public String getAttribute(String attributeName, String defaultValue) {
		Object value = getAttribute(attributeName);
		if(value != null)
			return value.toString();
		return defaultValue;
	}

	@Override
	public boolean getAttribute(String attributeName, boolean defaultValue) {
		Object value = getAttribute(attributeName);
		// Only the text "true", in any letter case, gives true; a stored "yes" gives false rather
		// than the default.
		if(value != null)
			return Boolean.valueOf(value.toString());
		return defaultValue;
	}

	@Override
	public Object[] getAttributes(String[] attributeNames) throws CoreException {
		// The result has one slot per name, in the same order, with null for names that have no
		// attribute.
		Object[] values = new Object[attributeNames.length];
		for(int i=0; i<attributeNames.length; ++i)
			values[i] = getAttribute(attributeNames[i]);
		return values;
	}

	@Override
	public Map<String,Object> getAttributes() {
		if(attributes == null)
			attributes = new HashMap<>();
		// Returns the live map, so callers' changes alter this marker directly;
		// MarkerRegistry.delete copies it before removal.
		return attributes;
	}

	@Override
	public long getCreationTime() {
		return creationTime;
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public IResource getResource() {
		// Markers are identified by URI and not bound to a workspace resource
		return null;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public boolean isSubtypeOf(String superType) throws CoreException {
		// Marker type hierarchies are not supported
		return false;
	}

	@Override
	public void setAttribute(String attributeName, int value) {
		getAttributes().put(attributeName,value);
	}

	@Override
	public void setAttribute(String attributeName, Object value) {
		getAttributes().put(attributeName,value);
	}

	@Override
	public void setAttribute(String attributeName, boolean value) {
		getAttributes().put(attributeName,value);
	}

	@Override
	public void setAttributes(String[] attributeNames, Object[] values) {
		// Parallel arrays: values must be at least as long as attributeNames, or
		// ArrayIndexOutOfBoundsException is thrown after the earlier pairs were stored.
		for(int i=0; i<attributeNames.length; ++i)
			getAttributes().put(attributeNames[i],values[i]);
	}

	@Override
	public void setAttributes(Map<String, ? extends Object> attributes) {
		// A null map throws NullPointerException here; each entry goes through the Object overload
		// of setAttribute.
		for(Map.Entry<String,? extends Object> entry : attributes.entrySet())
			setAttribute(entry.getKey(),entry.getValue());
	}

	/**
	 * Not part of IMarker; findMarkers matches markers on this value together with the type.
	 */
	public URI getURI() {
		return uri;
	}

}
