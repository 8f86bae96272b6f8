/*
 * Holds one static method whose body is empty, so calling it has no effect.
 */
package com.fensaria;

public abstract class NoOpHelper
{
    public static void doNothing() {}
}
