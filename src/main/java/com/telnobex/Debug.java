/*
 * Holds one compile-time flag, ON, which is set to false.
 */
package com.telnobex;

public final class Debug
{
    public final static boolean ON = false;
}
