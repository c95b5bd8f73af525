package uk.co.garlevel.remote.database;

import java.math.BigInteger;

/**
 * Nullable conversions between Long and other numeric types. Null always maps to null.
 */
public class LongConverters {
    public static Long toLong(com.google.api.client.util.DateTime unsignedLong) {
        return unsignedLong == null ? null : unsignedLong.getValue();
    }

    public static com.google.api.client.util.DateTime toUnsignedLong(Long long_) {
        return long_ == null ? null : new com.google.api.client.util.DateTime(long_);
    }

    public static BigInteger toBigInteger(Long long_) {
        return long_ == null ? null : BigInteger.valueOf(long_);
    }

    /**
     * longValue keeps only the low 64 bits, so values outside the long range wrap. For example,
     * 2^64 becomes 0.
     */
    public static Long fromBigInteger(BigInteger bigInt) {
        return bigInt == null ? null : bigInt.longValue();
    }
}
