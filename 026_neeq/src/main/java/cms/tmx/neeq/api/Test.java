/*
 * Declares an empty public class with no fields or methods.
 */
package cms.tmx.neeq.api;

public class Test {
}
