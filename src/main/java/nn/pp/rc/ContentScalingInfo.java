package nn.pp.rc;

import java.awt.geom.Point2D;

/*
* An interface providing the scaling information.
*/
public interface ContentScalingInfo {

	/*
	* Get the scale values.
	* 
	* @return the scale info.
	*/
	public Point2D.Double getScale();

}
