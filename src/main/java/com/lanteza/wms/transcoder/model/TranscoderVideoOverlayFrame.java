/*
 * Holds one overlay image as a 4-byte-per-pixel native video frame, along with its placement,
 * opacity and enabled flag. loadImage resolves the image path, reads the file with ImageIO,
 * converts each pixel and stores the bytes in videoFrame. isImageFileUpdated compares the file's
 * modification time with the one saved at the last load, so a caller can reload when the file
 * changes. Most fields are read and written under one private lock, and the placement accessors
 * forward to videoFrame. loadState tracks the last load outcome so each failure or recovery is
 * logged once rather than on every attempt.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Last outcome of loadImage; only changes between these states produce log messages.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cached result of resolveImagePath; cleared whenever imagePath changes so the next resolve
	 * recomputes it.
	 */
	private String resolvedImagePath = null;
	public int opacity = 100;
	/**
	 * Modification time of the file at the last successful load, -1 before any load.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True when opacity is zero or less, or when every loaded pixel ends up with zero alpha.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame() 
	{	
	}

	public TranscoderVideoOverlayFrame(String imagePath) 
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity) 
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent=true;
		}
	}

	/**
	 * Wraps pixel data the caller already has, laid out with 4 bytes per pixel, so no file is
	 * read. The stride is w*4 bytes (w<<2), for example 1280 for a width of 320. The destination
	 * size defaults to the image size.
	 */
	public TranscoderVideoOverlayFrame(int w, int h, byte[] bytes) 
	{		
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(bytes);
			videoFrame.setStride(w<<2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(w);
			videoFrame.setHeight(h);
			videoFrame.setDstWidth(w);
			videoFrame.setDstHeight(h);
		}
	}
	
	public boolean isGood()
	{
		boolean result = false;
		
		synchronized(lock)
		{
	    	result = videoFrame.hasFrameData();
		}
		
		return result;
	}
	
	/**
	 * Expands variables in imagePath using the virtual host name and home path, the application
	 * name and the instance name, then caches the result. imagePath must be non-null, and the
	 * callers check this. Callers already hold lock, and Java monitors are reentrant, so the
	 * nested synchronized block does not deadlock.
	 */
	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		String result = null;
		
		synchronized(lock)
		{
			result=this.resolvedImagePath;
			
			if(result == null)
			{
				result=this.imagePath;
				
				if(result.indexOf("") >= 0)
				{
					Map<String, String> envVars = new HashMap<String, String>();
					
					IVHost vhost = appInstance.getVHost();
					
					if(vhost != null)
					{
						envVars.put(JSON.endsWith("", 46-28), vhost.getName());
						envVars.put(Base64.getChars(12-33, ""), vhost.getHomePath());
					}
					
					envVars.put(JSON.endsWith("", 803/137), appInstance.getApplication().getName());
					if(this != null)
						envVars.put(JSON.endsWith("", 43*37), appInstance.getName());
					
					result=SystemUtils.expandEnvironmentVariables(result, envVars);
				}
				
				this.resolvedImagePath=result;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns false when no path is set, when the file is missing, or on any exception, which is
	 * logged. A file that has never been loaded counts as updated, because lastModDate is still
	 * -1.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean result = false;
	
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String resolvedImagePath = resolveImagePath(appInstance);
					
					File f = new File(resolvedImagePath);
					
					if (f.exists())
					{
						if (f.lastModified() != lastModDate)
							result = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.getChars(45+48, ""), e);
		}		
		
		return result;
	}

	/**
	 * Loads only when forced or when no frame data exists yet. Returns true only if a decoded
	 * image was stored in videoFrame. Failures are described in msg, and any exception is turned
	 * into that message instead of being thrown.
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean forceLoadImage)
	{
		boolean result = false;
		String resolvedImagePath = null;
		String msg = null;
		
		try
		{
			synchronized(lock)
			{
				if ((forceLoadImage || (videoFrame.hasFrameData()==false)) && imagePath != null)
				{
					resolvedImagePath = resolveImagePath(appInstance);
							
					File f = new File(resolvedImagePath);
					
					if (f.exists() == false)
					{
						msg=JSON.endsWith("", 28+54);
					}
					else
					{
						BufferedImage img = null;
						
						// ImageIO.read returns null when no installed reader can decode the file.
						img = ImageIO.read(f);
						
						if (img==null)
						{
							msg=Base64.getChars(-30-20, "");
						}
						else
						{
							lastModDate = f.lastModified();
											
							int w = img.getWidth();
							int h = img.getHeight();
	
							// Four bytes per pixel; the array size is w*h*4 computed in int
							// arithmetic.
							byte bytes[] = new byte[w * h *4];
							
							boolean transparent=true;
							
							int pi = 0;
							for (int y = 0; y < h; y++)
							{
								for (int x = 0; x < w; x++)
								{							
									// getRGB yields packed ARGB, which is stored as blue, green,
									// red, alpha bytes.
									int rgb = img.getRGB(x, y);
									
									bytes[(pi<<2)+0] = (byte)(rgb & 0xff);
									bytes[(pi<<2)+1] = (byte)(((rgb) >> 8) & 0xff);
									bytes[(pi<<2)+2] = (byte)(((rgb) >> 16) & 0xff);
									int alpha = ((rgb) >> 24) & 0xff;
									// Scales alpha by the opacity percentage: alpha 200 at opacity
									// 50 becomes 100.
									if(opacity < 100)
										alpha = (alpha*opacity)/100;
									
									if(alpha > 0)
										transparent=false;
									
									bytes[(pi<<2)+3] = (byte)(alpha);
									
									pi++;
								}
							}
							
							// Updates the transparency flag only when the image had at least one
							// pixel.
							if(pi > 0)
								this.transparent=transparent;
							
							// A destination size set earlier through setDstWidth or setDstHeight
							// is kept; only an unset one takes the image size.
							if(videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(w);
							
							if(videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(h);					
	
							videoFrame.setFourcc(1095911234L);
							videoFrame.setBytes(bytes);
							videoFrame.setStride(w<<2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(w);
							videoFrame.setHeight(h);
	
							result = true;
						}				
					}
				}
			}
		}
		catch (Exception e)
		{
			msg = e.toString();
		}
		
		
		// Logging happens after the lock is released. Success is logged only when it follows a
		// failure, and a failure only when it follows init or success, so repeated failures stay
		// quiet.
		if(result == true)
		{
			switch(loadState)
			{
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.getChars(-27-(-60), "")+resolvedImagePath+JSON.endsWith("", 34-9));
					break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch(loadState)
			{
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if(msg == null)
						msg = JSON.endsWith("", 25-45);
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.endsWith("", 46+7)+resolvedImagePath+JSON.endsWith("", 6-(-23))+msg);
					break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		
		
		
		return result;

	}
	public boolean isEnabled()
	{
		boolean result = false;
		synchronized(lock)
		{
			result=this.enabled;
		}
		
		return result;
	}
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		TranscoderNativeVideoFrame result = null;
		synchronized(lock)
		{
			result=this.videoFrame;
		}		
		return result;
	}
	public int getIndex()
	{
		int result = 0;
		
		synchronized(lock)
		{
			result=this.index;
		}
		
		return result;
	}
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}		
	}
	public String getImagePath()
	{
		String result = null;
		
		synchronized(lock)
		{
			result=this.imagePath;
		}
		
		return result;			
	}
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}
	public int getOpacity()
	{
		int result = 100;
		synchronized(lock)
		{
			result=this.opacity;
		}
		
		return result;
	}
	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}		
	}

	public int getDstX()
	{
		int result = 0;
		synchronized(lock)
		{
			result=this.videoFrame.getDstX();
		}	
		return result;
	}
	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstX(dstX);
		}	
	}
	public int getDstY()
	{
		int result = 0;
		synchronized(lock)
		{
			result=this.videoFrame.getDstY();
		}	
		return result;
	}
	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstY(dstY);
		}	
	}
	public int getDstWidth()
	{
		int result = 0;
		synchronized(lock)
		{
			result=this.videoFrame.getDstWidth();
		}	
		return result;
	}
	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstWidth(dstWidth);
		}	
	}
	public int getDstHeight()
	{
		int result = 0;
		synchronized(lock)
		{
			result=this.videoFrame.getDstHeight();
		}	
		return result;
	}
	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstHeight(dstHeight);
		}	
	}

	public int getDstAlign()
	{
		int result = 0;
		synchronized(lock)
		{
			result=this.videoFrame.getDstAlign();
		}	
		return result;
	}
	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			this.videoFrame.setDstAlign(dstAlign);
		}	
	}

	public long getLastModDate()
	{
		long result = 0;
		synchronized(lock)
		{
			result=this.lastModDate;
		}	
		return result;
	}
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}	
	}

	public boolean isCheckForUpdates()
	{
		boolean result = false;
		synchronized(lock)
		{
			result=this.checkForUpdates;
		}	
		return result;
	}
	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}	
	}

	public boolean isTransparent()
	{
		return this.transparent;
	}

}
