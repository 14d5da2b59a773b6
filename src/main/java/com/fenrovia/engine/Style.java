/*
 * A named set of paints for stroke, fill, shadow and text, with drawing levels. Styles sort by
 * name, so both names must be non-null to compare.
 */
package com.fenrovia.engine;

import android.graphics.Paint;

public class Style
  implements Comparable
{
  public byte level = 0;
  public Paint strokePaint;
  public String name;
  public Paint shadowPaint;
  public byte textLevel = 0;
  public Paint fillPaint;
  public Paint textPaint;

  public int compareByName(Style other)
  {
    return this.name.compareTo(other.name);
  }

  public int compareTo(Object object)
  {
    return compareByName((Style)object);
  }
}
