package cc.privarel.travel.util;

/**
 * A latitude/longitude pair. UNDEFINED stands for "no position known"; it is the only instance
 * with NaN values, and equals() treats two NaN positions as the same.
 */
public class Coordinates {

    public static final Coordinates UNDEFINED = new Coordinates(Double.NaN, Double.NaN);

    public final double lat;
    public final double lng;

    public Coordinates(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Coordinates)) {
            return false;
        }
        Coordinates other = (Coordinates) o;
        return Double.compare(lat, other.lat) == 0 && Double.compare(lng, other.lng) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lng);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
