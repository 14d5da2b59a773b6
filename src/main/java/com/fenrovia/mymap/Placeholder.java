/*
 * Empty public class with no fields or methods.
 */
package com.fenrovia.mymap;

public class Placeholder
{
}
