package com.sydadex.fastfield.utility;

public class GPS {
    /**
     * One builder is shared by every call; the synchronized block keeps concurrent callers from
     * mixing their output.
     */
    private static StringBuilder sb = new StringBuilder(20);

    /**
     * Returns the latitude and longitude in format suitable as GPS EXIF tag
     *
     * @param latLong a coordinate double numeric value
     * @return Latitude and longitude in the format DD/1,MM/1,SSSS/1000,
     */
    public static final String convert(double latLong) {
        synchronized (GPS.class) {
            // The sign is dropped; latitudeRef and longitudeRef supply the hemisphere.
            latLong = Math.abs(latLong);
            int degree = (int) latLong;
            latLong *= 60;
            latLong -= (degree * 60.0d);
            int minute = (int) latLong;
            latLong *= 60;
            latLong -= (minute * 60.0d);
            // Seconds are kept in thousandths and truncated. For example, 37.7749 gives
            // 37/1,46/1,29640/1000, (floating-point error can lower the last value by one).
            int second = (int) (latLong * 1000);

            sb.setLength(0);
            sb.append(degree);
            sb.append("/1,");
            sb.append(minute);
            sb.append("/1,");
            sb.append(second);
            sb.append("/1000,");
            return sb.toString();
        }
    }

    /**
     * Returns the latitude as a string alphabet (north / south hemisphere)
     *
     * @param latitude a coordinate double numeric value
     * @return The latitude as either N or S
     */
    public static String latitudeRef(double latitude) {
        // Zero and -0.0 are not less than 0.0, so both give "N"; the same holds for "E" below.
        return latitude < 0.0d ? "S" : "N";
    }

    /**
     * Returns the longitude as a string alphabet (east / west hemisphere)
     *
     * @param longitude a coordinate double numeric value
     * @return The longitude as either E or W
     */
    public static String longitudeRef(double longitude) {
        return longitude < 0.0d ? "W" : "E";
    }
}
