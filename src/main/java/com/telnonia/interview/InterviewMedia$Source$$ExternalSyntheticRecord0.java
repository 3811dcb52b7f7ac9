/*
 * Builds text such as "Type[a=1, b=2]" from parallel values and semicolon-separated names; empty
 * names give "Type[]".
 */
package com.telnonia.interview;

public final class InterviewMedia$Source$$ExternalSyntheticRecord0
{
  public static String m(Object[] values, Class type, String names) {
    int i = 0;
    String[] fields = (names.length() == 0) ? new String[0] : names.split(";");
    StringBuilder builder = new StringBuilder().append(type.getSimpleName()).append("[");
    while (i < fields.length) {
      builder.append(fields[i]).append("=").append(values[i]);
      if (i != fields.length - 1) {
        builder.append(", ");
      }
      i++;
    }
    return builder.append("]").toString();
  }
}
