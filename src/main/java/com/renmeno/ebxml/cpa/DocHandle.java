/*
 * Holds a file name in a serializable handle; getName returns it unchanged.
 */
package com.renmeno.ebxml.cpa;

import java.io.Serializable;

public class DocHandle implements Serializable {
  private String _fileName;

  public DocHandle(String fileName) {
    _fileName = fileName;
  }

  public String getName() {
    return _fileName;
  }
}
