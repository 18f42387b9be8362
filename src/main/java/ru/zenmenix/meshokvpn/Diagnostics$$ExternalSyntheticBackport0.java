/*
 * Hash and string helpers for value types. Each hash starts from the first value's hash, then
 * repeatedly multiplies by 31 and adds the next one, with Objects.hashCode giving 0 for null;
 * hashTwoObjects(null, "a") is 0*31 + 97 = 97.
 */
package ru.zenmenix.meshokvpn;

import java.util.Objects;

public final class Diagnostics$$ExternalSyntheticBackport0 {
  public static int hashIntAndObject(int hash, Object value) {
    return hash * 31 + Objects.hashCode(value);
  }

  public static int hashLongsAndObjects(long first, long second, long third, Object fourth, Object fifth, Object sixth) {
    return (((((Long.hashCode(first) * 31) + Long.hashCode(second)) * 31 + Long.hashCode(third)) * 31 + Objects.hashCode(fourth)) * 31 + Objects.hashCode(fifth)) * 31 + Objects.hashCode(sixth);
  }

  public static int hashTwoObjects(Object first, Object second) {
    return Objects.hashCode(first) * 31 + Objects.hashCode(second);
  }

  public static int hashBooleanIntObject(boolean flag, int number, Object value) {
    return ((((Boolean.hashCode(flag) * 31) + number) * 31) + Objects.hashCode(value));
  }

  public static int hashBooleansIntObject(boolean first, boolean second, boolean third, int number, Object value) {
    return ((((Boolean.hashCode(first) * 31) + Boolean.hashCode(second)) * 31 + Boolean.hashCode(third)) * 31 + number) * 31 + Objects.hashCode(value);
  }

  public static String recordToString(Object[] values, Class<?> recordClass, String fieldNames) {
    // Field names are separated by semicolons and matched to values by index; for class Point,
    // "x;y" and {1, 2} give "Point[x=1, y=2]", and an empty name list gives "Point[]".
    String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
    StringBuilder builder = new StringBuilder();
    builder.append(recordClass.getSimpleName());
    builder.append("[");
    for (int i = 0; i < names.length; i++) {
      builder.append(names[i]);
      builder.append("=");
      builder.append(values[i]);
      if (i != names.length - 1) {
        builder.append(", ");
      }
    }
    builder.append("]");
    return builder.toString();
  }
}
