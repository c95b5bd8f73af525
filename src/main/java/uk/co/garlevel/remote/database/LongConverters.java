/*
 * Static converters that store DateTime and BigInteger values as nullable longs, in both
 * directions.
 */
package uk.co.garlevel.remote.database;

import java.math.BigInteger;

/**
 * Nullable conversions between Long and DateTime or BigInteger. Null always maps to null.
 */
public class LongConverters {
    public static Long toLong(com.google.api.client.util.DateTime dateTime) {
        // getValue gives the time as milliseconds since the epoch, and toDateTime rebuilds the
        // value from those milliseconds.
        return dateTime == null ? null : dateTime.getValue();
    }

    public static com.google.api.client.util.DateTime toDateTime(Long millis) {
        return millis == null ? null : new com.google.api.client.util.DateTime(millis);
    }

    public static BigInteger toBigInteger(Long value) {
        return value == null ? null : BigInteger.valueOf(value);
    }

    public static Long fromBigInteger(BigInteger bigInt) {
        // longValue keeps only the low 64 bits, so a value outside the long range does not
        // round-trip.
        return bigInt == null ? null : bigInt.longValue();
    }
}
