/*
 * An empty public class in the define package, with no members.
 */
package cms.tmx.neeq.define;

public class Test {
}
