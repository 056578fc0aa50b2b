/*
 * Mutable holder for the x and y differences between two points.
 */
package cms.tmx.app.models;

public class Delta {

	//计算的两个点之间的差值
	public Double x;
	public Double y = null;

}
