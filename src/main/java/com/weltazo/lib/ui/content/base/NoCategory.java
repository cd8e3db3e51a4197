/*
 * Placeholder category with fixed values: the id is Long.MIN_VALUE, the cell id is 0, and the
 * title, description, URL and coordinates are null. NULL is one shared instance.
 */
package com.weltazo.lib.ui.content.base;

import android.graphics.Point;

import com.weltazo.wflibrary.content.WFCategory;

public class NoCategory implements WFCategory
{
  public static final NoCategory NULL      = new NoCategory();
  private static final long      serialVersionUID = 4865378464125441983L;

  @Override
  public long getId()
  {
    return Long.MIN_VALUE;
  }

  @Override
  public String getTitle()
  {
    return null;
  }

  @Override
  public String getDescription()
  {
    return null;
  }

  @Override
  public String getDescriptionUrl()
  {
    return null;
  }

  @Override
  public long getCellId()
  {
    return 0;
  }

  @Override
  public Point getCoordinates()
  {
    return null;
  }
}
