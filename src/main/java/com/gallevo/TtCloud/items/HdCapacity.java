/*
 * Declares an empty class with no fields or methods.
 */
package com.gallevo.TtCloud.items;

public class HdCapacity {

}
