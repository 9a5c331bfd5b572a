/*
 * Tests the MarkerRegistry singleton end to end: creating markers on resources and on URIs,
 * listener callbacks, lookup by URI and type, typed attribute access and deletion. The registry
 * outlives each test, so every test uses a URI of its own. The recorder listener turns each
 * callback into a string in events and is removed after every test. JUnit builds a new instance
 * for each test, so events always starts empty.
 */
package com.dalrono.markers;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.After;
import org.junit.Test;

public class MarkerRegistryTest {

	private static final String PROBLEM = "test.problem";
	private static final String TASK = "test.task";

	private final MarkerRegistry registry = MarkerRegistry.getInstance();
	private final List<String> events = new ArrayList<>();
	/**
	 * Added events show the message attribute and removed events show the attribute map given to
	 * the listener, so the order and content of callbacks can be compared as one list.
	 */
	private final IMarkerListener recorder = new IMarkerListener() {
		public void onMarkerAdded(IMarker marker) {
			events.add("added " + marker.getAttribute("message", null));
		}

		public void onMarkerRemoved(IMarker marker, Map<String, Object> attributes) {
			events.add("removed " + attributes);
		}
	};

	@After
	public void removeRecorder() {
		registry.removeMarkerListener(recorder);
	}

	/** The registry lives for the whole process: each test works on a URI of its own. */
	private static URI uri(String name) {
		return URI.createURI("platform:/resource/test/" + name + ".model");
	}

	@Test
	public void createsOnResourceAndUriAndTellsListenersWithAttributes() {
		registry.addMarkerListener(recorder);
		IMarker onResource = registry.createMarker(new ResourceImpl(uri("create")), PROBLEM, Map.of("message", "first"));
		// This uses the same URI as the resource above, so both ways of creating a marker are
		// tried on one location.
		IMarker onUri = registry.createMarker(uri("create"), TASK, Map.of("message", "second"));

		assertTrue(registry.contains(onResource) && registry.contains(onUri));
		assertEquals(List.of("added first", "added second"), events);
	}

	@Test
	public void identityAndState() throws Exception {
		long before = System.currentTimeMillis();
		IMarker first = registry.createMarker(uri("identity"), PROBLEM, Map.of());
		IMarker second = registry.createMarker(uri("identity"), TASK, Map.of());

		// Ids come from one counter, so the next marker created gets the previous id plus one.
		assertEquals(first.getId() + 1, second.getId());
		assertTrue(first.getCreationTime() >= before && first.getCreationTime() <= System.currentTimeMillis());
		assertEquals(PROBLEM, first.getType());
		// getURI is read through the Marker class because IMarker does not declare it.
		assertEquals(uri("identity"), ((Marker) first).getURI());
		assertTrue(first.exists());
		first.delete();
		assertFalse(first.exists());
		assertTrue(second.exists());
	}

	@Test
	public void findsOnlyMarkersOfThatUriAndType() {
		IMarker wanted = registry.createMarker(uri("find"), PROBLEM, Map.of());
		registry.createMarker(uri("find"), TASK, Map.of());
		registry.createMarker(uri("find-other"), PROBLEM, Map.of());

		assertEquals(List.of(wanted), registry.findMarkers(uri("find"), PROBLEM));
		assertEquals(List.of(wanted), registry.findMarkers(new ResourceImpl(uri("find")), PROBLEM));
		// An unknown URI gives an empty list, not null.
		assertEquals(List.of(), registry.findMarkers(uri("find-none"), PROBLEM));
	}

	@Test
	public void readsAndWritesAttributes() throws Exception {
		// The values are given as strings, the typed getters parse them, and the default is used
		// only for absent keys.
		IMarker marker = registry.createMarker(uri("attributes"), PROBLEM, Map.of("line", "17", "done", "TRUE", "bad", "x"));

		assertEquals(17, marker.getAttribute("line", 0));
		assertEquals(5, marker.getAttribute("missing", 5));
		assertThrows(NumberFormatException.class, () -> marker.getAttribute("bad", 0));
		assertTrue(marker.getAttribute("done", false));
		// For booleans an unparsable string gives false rather than the default true, while the
		// int getter throws on the same value.
		assertFalse(marker.getAttribute("bad", true));
		assertTrue(marker.getAttribute("missing", true));
		assertEquals("17", marker.getAttribute("line", "none"));
		assertEquals("none", marker.getAttribute("missing", "none"));

		marker.setAttribute("severity", 2);
		marker.setAttribute("open", true);
		marker.setAttribute("message", (Object) "text");
		marker.setAttributes(new String[] { "a", "b" }, new Object[] { 1, "two" });
		marker.setAttributes(Map.of("c", 3L));
		// Values set directly come back with their own types, such as Integer 2, Boolean true and
		// Long 3, and an absent key gives null.
		assertArrayEquals(new Object[] { 2, true, "text", 1, "two", 3L, null },
				marker.getAttributes(new String[] { "severity", "open", "message", "a", "b", "c", "missing" }));
	}

	@Test
	public void deletesThroughMarkerAndRegistryWithSnapshot() throws Exception {
		registry.addMarkerListener(recorder);
		IMarker marker = registry.createMarker(uri("delete"), PROBLEM, Map.of("message", "gone"));
		// A HashMap is used here because Map.of rejects null values.
		Map<String, Object> nullMessage = new HashMap<>();
		nullMessage.put("message", null);
		IMarker withNull = registry.createMarker(uri("delete"), PROBLEM, nullMessage);
		events.clear();

		marker.delete();
		registry.delete(withNull);
		// This Marker was never created through the registry, but deleting it still notifies the
		// listener, with an empty map.
		registry.delete(new Marker(uri("delete"), TASK));

		assertEquals(List.of(), registry.findMarkers(uri("delete"), PROBLEM));
		assertEquals(List.of("removed {message=gone}", "removed null", "removed {}"), events);
	}

	@Test
	public void listenerAddedTwiceHearsOnceAndRemovedHearsNothing() {
		registry.addMarkerListener(recorder);
		// The second add of the same listener must not double the callback.
		registry.addMarkerListener(recorder);
		registry.createMarker(uri("listen"), PROBLEM, Map.of("message", "once"));
		registry.removeMarkerListener(recorder);
		registry.createMarker(uri("listen"), PROBLEM, Map.of("message", "unheard"));

		assertEquals(List.of("added once"), events);
	}
}
