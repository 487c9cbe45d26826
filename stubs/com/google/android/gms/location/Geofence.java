// Stand-in for Google Play services' Geofence, which needs Google Play services on a device.
// Only the members that the app calls, plus getters for whoever plays the device.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String requestId;
    private final double latitude, longitude;
    private final float radius;
    private final int transitionTypes;

    private Geofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " " + radius + " m, transitions " + transitionTypes + "]";
    }

    public static final class Builder {
        private String requestId;
        private double latitude, longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** A stand-in geofence never expires. */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /** A stand-in geofence is reported by whoever plays the device, at once. */
        public Builder setNotificationResponsiveness(int responsivenessMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * This stub builds with whatever has been set, using null and zeros for anything missing.
         * Play services' Geofence.Builder.build() instead throws IllegalArgumentException when
         * required settings such as the request id, region or transition types are missing.
         */
        public Geofence build() {
            return new Geofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
