/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.fenrovia.engine;

class EmptyMarker {}
