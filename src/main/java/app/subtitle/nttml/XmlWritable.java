/*
 * A node that appends its own XML markup to a shared StringBuilder.
 */
package app.subtitle.nttml;

abstract interface XmlWritable
{
  public abstract void writeTo(StringBuilder builder);
}
