/*
 * Declares a single method that returns a String label for implementers.
 */
package app.text;

public abstract interface Labeled
{
  public abstract String getLabel();
}
