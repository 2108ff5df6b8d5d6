package net.dordalix.offlineCirc.util;

import netscape.javascript.JSObject;

/**
 * Hands results from Java back to the page's JavaScript callbacks.
 */
public class Java2JavascriptUtils {

  /**
   * Calls the JavaScript function with the elements of args as its arguments, through the
   * function's own call method, with null as this.
   */
  public static void call(JSObject callbackfunction, Object... args) {
    Object[] callArgs = new Object[args.length + 1];
    System.arraycopy(args, 0, callArgs, 1, args.length);
    callbackfunction.call("call", callArgs);
  }
}
