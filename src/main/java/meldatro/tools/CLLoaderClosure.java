/*
 * Declares an empty package-private class without fields or methods.
 */
package meldatro.tools;

class CLLoaderClosure {}
