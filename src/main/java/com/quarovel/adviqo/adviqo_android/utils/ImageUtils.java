package com.quarovel.adviqo.adviqo_android.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageUtils {

	/**
	 * roundedBitmapProcessor for Image loader
	 */
	public static BitmapProcessor roundedBitmapProcessor = new BitmapProcessor() { 
	    @Override
	    public Bitmap process(Bitmap bmp) { 
	    		return getRoundedBitmap(bmp);
	    	}
	};
	
	/**
	 * Default display options: disk and memory cache, reset view, respect EXIF
	 */
	public static DisplayImageOptions defaultDisplayOptions = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.resetViewBeforeLoading(true)
						.considerExifParams(true)
			.build();
	
	/**
	 * Default display options that additionally crop the image to a circle
	 */
	public static DisplayImageOptions roundedDisplayOptions = new DisplayImageOptions.Builder()
			.cloneFrom(defaultDisplayOptions)
			.preProcessor(roundedBitmapProcessor)
			.build();
	
	/**
	* initialize the imageloader - with the default display options
	*/
	public static void initImageLoader(Application app) {
	        // Custom configuration: default display options, limited memory cache and debug logs
	        ImageLoaderConfiguration.Builder conf = new ImageLoaderConfiguration.Builder(app);
			conf.defaultDisplayImageOptions(defaultDisplayOptions)
					.memoryCache(new UsingFreqLimitedMemoryCache(5 * 1024 * 1024))
					.writeDebugLogs();

	        // Initialize ImageLoader with configuration.
	        ImageLoader.getInstance().init(conf.build());
	 }
	
	/**
	* display image only using the given url in round format
	* @param imageview imageview that will show the image
	* @param url the url itself
	*/
	public static void displayRoundedImage(ImageView imageview,String url){
		ImageLoader.getInstance().displayImage(
				url,
				imageview,
				roundedDisplayOptions
		);
	}
	
	
	
	/**
	 * Give back a circular image clipped from a square image
	 * @param b square source image
	 * @return circular cutout from center
	 */
	public static Bitmap getRoundedBitmap(Bitmap b){
		float w = b.getWidth();
		float h = b.getHeight();
		// Uses the shorter side, so a non-square source is cropped to its centered square.
		int rad = (int) (Math.min(w, h)/2);
		return getRoundedBitmap(b,rad);
	}
	
	
	/**
	 * Give back a circular image clipped from a square image
	 * @param b square source image
	 * @param rad radius to cutout
	 * @return circular cutout from center
	 */
	public static Bitmap getRoundedBitmap(Bitmap b, int rad){
		
		
		 // The output is always square with side 2*rad in ARGB_8888, so pixels outside the clipped
		 // circle stay transparent.
		 Bitmap target = Bitmap.createBitmap(rad * 2, rad * 2,
		      Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(target);
		    final Path path = new Path();
		    path.addCircle(rad,
		        rad, rad, Path.Direction.CCW);
		    canvas.clipPath(path);

		    int cropWidth = rad * 2;
		    // Centers the crop. An odd size difference rounds startX down, so the source rect can
		    // be one pixel wider than cropWidth before scaling.
		    int startX = (b.getWidth() - cropWidth) / 2;
		    int startY = (b.getHeight() - cropWidth) / 2;
		    canvas.drawBitmap(b, new Rect(startX, startY, b.getWidth() - startX, b.getHeight() - startY),
		      new Rect(0, 0, rad * 2, rad * 2),
		      null);
		    return target;
	}
}
