/*
 * Empty class with no fields or methods, so an instance holds no data.
 */
package cms.tmx.http.data;

public class Underlying {
}
