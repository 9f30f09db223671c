/*
 * Stand-in for Android's Geocoder, a service that can't be had here: a Robolectric shadow that answers a
 * latitude and longitude with the place of stubs/host/places.tsv whose area (a circle of the radius given
 * there) holds the point, the nearest one where several do, and with no address where none does, as a
 * geocoder knows no place in open sea.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    private static final double EARTH_RADIUS_KM = 6371;

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        double nearest = Double.MAX_VALUE;
        // place, administrative area, latitude, longitude, radius (km)
        for (String line : Files.readAllLines(Paths.get("stubs/host/places.tsv"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            double lat = Double.parseDouble(f[2]);
            double lon = Double.parseDouble(f[3]);
            double km = distanceKm(latitude, longitude, lat, lon);
            if (km <= Double.parseDouble(f[4]) && km < nearest) {
                nearest = km;
                Address address = new Address(Locale.getDefault());
                address.setLocality(f[0]);
                address.setAdminArea(f[1]);
                address.setLatitude(lat);
                address.setLongitude(lon);
                found.clear();
                found.add(address);
            }
        }
        return found;
    }

    /** The great-circle distance between two points (haversine). */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }
}
