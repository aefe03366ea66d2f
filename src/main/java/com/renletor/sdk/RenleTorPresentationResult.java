/*
 * Holds a presentation outcome: success and visitedStore flags set within the package, with data
 * and zoneId read from the args.
 */
package com.renletor.sdk;

public class RenleTorPresentationResult {
  boolean success;
  boolean visitedStore;

  RenleTorPresentationArgs args;

  RenleTorPresentationResult(RenleTorPresentationArgs args) {
    this.args = args;
  }

  public Object data() {
    return args.data;
  }

  public boolean success() {
    return success;
  }

  public boolean visitedStore() {
    return visitedStore;
  }

  public String zoneId() {
    return args.zoneId;
  }
}
