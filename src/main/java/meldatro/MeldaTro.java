/*
 * Holds one static method that returns the program's version as a fixed string.
 */
package meldatro;

public class MeldaTro {
  /** MeldaTro Version
   */
  public static String getVersion() {
    return "2.0j";
  }
}
