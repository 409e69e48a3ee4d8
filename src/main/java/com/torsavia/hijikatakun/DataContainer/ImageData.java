/*
 * Declares an empty class with no fields or methods.
 */
package com.torsavia.hijikatakun.DataContainer;

public class ImageData {

}
