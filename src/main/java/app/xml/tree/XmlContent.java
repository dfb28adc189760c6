/*
 * A node of an XML tree that writes itself into a shared StringBuilder.
 */
package app.xml.tree;

public interface XmlContent {
    void appendTo(StringBuilder builder);
}
