/*
 * Declares an empty public class with no fields or methods.
 */
package cms.tmx.jxb;

public class Cert {
}
