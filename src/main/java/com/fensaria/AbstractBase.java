/*
 * Empty abstract class with no fields or methods of its own.
 */
package com.fensaria;

public abstract class AbstractBase {}
