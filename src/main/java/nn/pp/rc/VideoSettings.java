/*
 * A mutable holder of video adjustment values, all ints starting at 0, that callers read and write
 * directly. toString prints every field in declaration order.
 */
package nn.pp.rc;

public class VideoSettings {
	public int type = 0;

	public int brightnessRed = 0;
	public int brightnessGreen = 0;
	public int brightnessBlue = 0;

	public int contrast_red = 0;
	public int contrast_green = 0;
	public int contrast_blue = 0;

	public int autoColorCalib = 0;
	public int autoAutoAdjust = 0;

	public int clock = 0;
	public int phase = 0;
	public int x_offset = 0;
	public int y_offset = 0;

	public int x_res = 0;
	public int y_res = 0;
	public int refresh = 0;
	public int noiseFilter = 0;
	public int brightness = 0;
	public int y_max_offset = 0;

	public void VideoSettings()
	{
	}

	/**
	 * For a new instance every pair reads 0, as in [type=0, brightnessRed=0, ...]. The printed
	 * names match the field names exactly, including the mix of camel-case and underscore styles.
	 */
	public String toString()
	{
		return
			"[type=" + type
			+ ", brightnessRed=" + brightnessRed
			+ ", brightnessGreen=" + brightnessGreen
			+ ", brightnessBlue=" + brightnessBlue
			+ ", contrast_red=" + contrast_red
			+ ", contrast_green=" + contrast_green
			+ ", contrast_blue=" + contrast_blue
			+ ", autoColorCalib=" + autoColorCalib
			+ ", autoAutoAdjust=" + autoAutoAdjust
			+ ", clock=" + clock
			+ ", phase=" + phase
			+ ", x_offset=" + x_offset
			+ ", y_offset=" + y_offset
			+ ", x_res=" + x_res
			+ ", y_res=" + y_res
			+ ", refresh=" + refresh
			+ ", noiseFilter=" + noiseFilter
			+ ", brightness=" + brightness
			+ ", y_max_offset=" + y_max_offset
			+ "]";
	}
}
