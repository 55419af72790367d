package com.velsavo.android.oreilly.isbn9781449392277.atom.parser;

/**
 * Specifies a context in which an Atom extension element can occur, and how it
 * should be handled.
 */
public interface ExtensionPoint {

    /**
     * Gets the namespace of the extension element. Elements with a different
     * namespace are ignored.
     * 
     * @return The namespace.
     */
    String getNamespace();

    /**
     * Gets the local name of the extension element. Elements with a different
     * name are ignored.
     * 
     * @return The local name.
     */
    String getLocalName();

    /**
     * Gets the qualified name (prefix:LocalName) of the extension element. The
     * prefix must consistently refer to the namespace of the extension element
     * throughout the document. If this is not the case, you should use local
     * name and namespace instead of a qualified name.
     * 
     * @return The qualified name.
     */
    String getQualifiedName();

    /**
     * Gets the handler for a matching extension element.
     * 
     * @return The {@link ElementHandler} for the matching extension element.
     */
    ElementHandler getHandler();
}
