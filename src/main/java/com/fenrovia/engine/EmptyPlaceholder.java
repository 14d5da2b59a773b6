/*
 * Declares a package-private class with no members.
 */
package com.fenrovia.engine;

class EmptyPlaceholder {


}
