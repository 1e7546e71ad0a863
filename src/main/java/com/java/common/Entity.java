/*
 * Holds one public int field, type, and has no behaviour.
 */
package com.java.common;

public class Entity {

	public int type;

}
