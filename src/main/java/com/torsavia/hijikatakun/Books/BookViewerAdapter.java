/*
 * An empty class with no fields or methods, so it has no behavior.
 */
package com.torsavia.hijikatakun.Books;

public class BookViewerAdapter {
}
