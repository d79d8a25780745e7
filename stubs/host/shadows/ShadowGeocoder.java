// Stand-in for the platform geocoding service under Robolectric: place names (case-insensitive)
// resolve to the coordinates listed in places.txt of the backend data folder (-Dbackend.data).
package shadows;

import android.location.Address;
import android.location.Geocoder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(Geocoder.class)
public class ShadowGeocoder {
	@RealObject
	private Geocoder realGeocoder;

	/**
	 * Always true in this shadow, unlike the platform Geocoder, which reports whether the device
	 * has a geocoding implementation.
	 */
	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
		if (locationName == null)
			throw new IllegalArgumentException("locationName == null");
		if (maxResults < 1)
			throw new IllegalArgumentException("maxResults out of range");
		Locale locale = ReflectionHelpers.getField(realGeocoder, "mLocale");
		List<Address> found = new ArrayList<>();
		boolean header = true;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("backend.data", "stubs/backend"), "places.txt"), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] cells = line.split("\\|");
			if (header) {
				header = false; // Place|Lat|Lng
				continue;
			}
			if (!cells[0].trim().equalsIgnoreCase(locationName.trim()) || found.size() == maxResults)
				continue;
			Address address = new Address(locale);
			address.setFeatureName(cells[0].trim());
			address.setLocality(cells[0].trim());
			// The country code is fixed to IT here, while the platform takes it from the geocoding
			// service's answer.
			address.setCountryCode("IT");
			address.setLatitude(Double.parseDouble(cells[1].trim()));
			address.setLongitude(Double.parseDouble(cells[2].trim()));
			found.add(address);
		}
		return found;
	}

	@Implementation
	protected void getFromLocationName(String locationName, int maxResults, Geocoder.GeocodeListener listener) {
		try {
			listener.onGeocode(getFromLocationName(locationName, maxResults));
		} catch (IOException e) {
			listener.onError(e.getMessage());
		}
	}
}
