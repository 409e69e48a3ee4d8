/*
 * A BaseData subtype that adds no fields and no parsing of its own.
 */
package com.torsavia.hijikatakun.DataContainer;

public class Wallpaper extends BaseData {

}
