/*
 * Static helpers that build a hash code and a text form from a fixed set of field values. The hash
 * overloads fold their arguments left to right with the usual multiply-by-31 scheme, and describe
 * pairs a semicolon-separated name list with a parallel value array.
 */
package com.garretor.droidsounde.plugins;

import java.util.Objects;

final class RecordSupport {

    private RecordSupport() {
        // Private constructor to prevent class from being instantiated
    }

    static int hash(
            int first, int second,
            long i0, long i1, long i2,
            Object o0, Object o1, Object o2, Object o3
    ) {
        // Each step multiplies the running value by 31 and adds the next field's hash, wrapping on
        // int overflow. For example, first=1, second=2 and every other argument zero or null gives
        // 1, then 33, then 1023, and so on. Longs use Long.hashCode and null objects count as 0.
        int result = first;
        result = 31 * result + second;
        result = 31 * result + (Long.hashCode(i0));
        result = 31 * result + (Long.hashCode(i1));
        result = 31 * result + (Long.hashCode(i2));
        result = 31 * result + (Objects.hashCode(o0));
        result = 31 * result + (Objects.hashCode(o1));
        result = 31 * result + (Objects.hashCode(o2));
        result = 31 * result + (Objects.hashCode(o3));
        return result;
    }

    static int hash(
            int first, int second,
            Object o0, Object o1, Object o2
    ) {
        // Uses the same folding as the wider overload. With first=1, second=2 and three nulls, the
        // result runs 1, 33, 1023, 31713, 983103.
        int result = first;
        result = 31 * result + second;
        result = 31 * result + (Objects.hashCode(o0));
        result = 31 * result + (Objects.hashCode(o1));
        result = 31 * result + (Objects.hashCode(o2));
        return result;
    }

    static String describe(Object[] args, Class<?> repr, String stashedNames) {
        // An empty name string gives no fields, so the output is just "Name[]". Otherwise the i-th
        // name labels args[i], so args needs at least as many entries as there are names. For
        // example, "a;b" with {1, "x"} and repr Point gives "Point[a=1, b=x]".
        final var names = stashedNames.length() == 0 ? new String[0] : stashedNames.split(";");
        final var sb = new StringBuilder();
        sb.append(repr.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(args[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        return sb.append("]").toString();
    }
}
