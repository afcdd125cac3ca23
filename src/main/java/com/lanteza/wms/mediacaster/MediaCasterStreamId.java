package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**		
 * MediaCasterStreamId MediaCasterStreamId base object.
 */
public class MediaCasterStreamId {
	
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	/**		
	 * getName Returns the name of the live stream.
	 *		
	 * @return String
	**/
	public String getName() {
		return name;
	}
	
	/**		
	 * setName Sets the name of the live stream.
	 *		
	 * @param name String
	**/
	public void setName(String name) {
		this.name = name;
	}
	
	/**		
	 * getLiveStreamPacketizer Returns the name of the live stream packetizer.
	 *		
	 * @return String
	**/
	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}
	
	/**		
	 * setLiveStreamPacketizer Sets the name of the live stream packetizer.
	 *		
	 * @param liveStreamPacketizer String
	**/
	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	/**		
	 * getLiveStreamRepeater Returns the name of the live stream repeator.
	 *		
	 * @return String
	**/
	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}
	
	/**		
	 * setLiveStreamRepeater Sets the name of the live stream repeator.
	 *		
	 * @param liveStreamRepeater String
	**/
	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
    @Override
    public String toString()
    {
		StringBuilder modResp = new StringBuilder();
		modResp.append(JSON.endsWith("", 557 / 89));
		modResp.append(name);
		modResp.append(Base64.getChars(36 - -36, ""));
		modResp.append(liveStreamPacketizer);
		modResp.append(JSON.endsWith("", 27 + 103));
		modResp.append(liveStreamRepeater);
		modResp.append("");
		return modResp.toString();
    }
    
}
