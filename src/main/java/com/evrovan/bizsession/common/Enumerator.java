package com.evrovan.bizsession.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Enumeration over a collection; with clone it walks a copy, so later changes to the collection
 * do not show.
 */
@SuppressWarnings(value = { "rawtypes", "unchecked" })
public class Enumerator implements Enumeration
{
  private Iterator iterator;

  // Without clone, changing a fail-fast collection such as ArrayList during the walk makes
  // nextElement throw ConcurrentModificationException.
  public Enumerator(Collection collection, boolean clone)
  {
    iterator = (clone ? new ArrayList(collection) : collection).iterator();
  }

  @Override
  public boolean hasMoreElements()
  {
    return iterator.hasNext();
  }

  @Override
  public Object nextElement()
  {
    return iterator.next();
  }
}
