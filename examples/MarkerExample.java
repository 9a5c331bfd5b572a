/*
 * Registers a console listener on the process-wide MarkerRegistry, creates two problem markers on
 * one EMF resource, lists them, then deletes one and counts what is left. The listener is attached
 * before anything else, so both creations and the deletion are printed. The deletion is reported
 * with the removed marker's attribute map.
 */
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;

import com.dalrono.markers.IMarkerListener;
import com.dalrono.markers.MarkerRegistry;

/** A caller of the library: marks problems on an EMF resource, finds them and deletes one. */
public class MarkerExample {

	public static void main(String[] args) throws Exception {
		MarkerRegistry registry = MarkerRegistry.getInstance();
		registry.addMarkerListener(new IMarkerListener() {
			public void onMarkerAdded(IMarker marker) {
				System.out.println("added #" + marker.getId() + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
			}

			public void onMarkerRemoved(IMarker marker, Map<String, Object> attributes) {
				System.out.println("removed #" + marker.getId() + ": " + attributes);
			}
		});

		Resource model = new ResourceImpl(URI.createURI("platform:/resource/shop/orders.model"));
		IMarker missing = registry.createMarker(model, IMarker.PROBLEM,
				Map.of(IMarker.MESSAGE, "Order has no customer", IMarker.SEVERITY, IMarker.SEVERITY_ERROR));
		registry.createMarker(model, IMarker.PROBLEM,
				Map.of(IMarker.MESSAGE, "Order total is zero", IMarker.SEVERITY, IMarker.SEVERITY_WARNING));

		// The -1 default is printed only if a marker has no severity, and both markers here set
		// one.
		for (IMarker marker : registry.findMarkers(model, IMarker.PROBLEM))
			System.out.println("found #" + marker.getId() + ": severity " + marker.getAttribute(IMarker.SEVERITY, -1)
					+ ", " + marker.getAttribute(IMarker.MESSAGE, ""));

		missing.delete();
		// Only the warning marker is left, so in a fresh process this prints one problem.
		System.out.println("left: " + registry.findMarkers(model, IMarker.PROBLEM).size() + " problem(s)");
	}
}
