/*
 * Wraps another AMFPacket and attaches a UTC time to it. Every packet accessor and mutator
 * forwards to the wrapped packet, so writes change that packet and not the state this object
 * inherits. Only utcTime, getPacket, clone and toString are specific to the wrapper.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {
	
	private AMFPacket packet;
	/**
	 * Held only by the wrapper and never passed to the wrapped packet.
	 */
	private long utcTime;

	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		// The packet reference is kept as given, so changes made through either reference are seen
		// by both. A null packet makes every forwarding method throw NullPointerException.
		this.packet = packet;
		this.utcTime = utcTime;
	}

	public AMFPacket clone() {
		// Clones the wrapped packet and copies utcTime into a new wrapper, so the two wrappers
		// share no packet.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}
	
	public long getUtcTime(){
		return utcTime;
	}
	
	public void setUtcTime(long utcTime){
		this.utcTime=utcTime;
	}
	
	public AMFPacket getPacket(){
		return packet;	
	}
	
	public int getSize() {
		return packet.getSize();
	}

	public void setSize(int size) {
		packet.setSize(size);
	}

	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	public int getMissing() {
		return packet.getMissing();
	}

	public void setDataBuffer(ByteBuffer buffer) {
		packet.setDataBuffer(buffer);
	}
	public void setDataBuffer(byte[] data) {
		packet.setDataBuffer(data);
	}

	public int addData(byte[] buffer, int length, int capacity) {
		return packet.addData(buffer, length, capacity);
	}

	public int getType() {
		return packet.getType();
	}

	public void setType(int type) {
		packet.setType(type);
	}

	public int getSrc() {
		return packet.getSrc();
	}

	public void setSrc(int src) {
		packet.setSrc(src);
	}


	public long getTimecode() {
		return packet.getTimecode();
	}

	public void setTimecodes(long timecode, long timecodeAbs) {
		packet.setTimecodes(timecode, timecodeAbs);
	}
	
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	public void setAbsTimecode(long timecodeAbs) {
		packet.setAbsTimecode(timecodeAbs);
	}

	public long getSeq() {
		return packet.getSeq();
	}

	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	public boolean isAudio() {
		return packet.isAudio();
	}

	public boolean isVideo() {
		return packet.isVideo();
	}

	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	public byte[] getData() {
		return packet.getData();
	}

	public int getFirstByte() {
		return packet.getFirstByte();
	}
	
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	public int addDataEx(byte[] buffer, int length, int capacity, int offset) {
		return packet.addDataEx(buffer, length, capacity, offset);
	}
	
    public String toString()
    {
        String outStr;
        // Formats six values taken from the wrapped packet (size, type, src, seq, absolute
        // timecode, timecode), followed by this wrapper's utcTime.
        outStr = String.format(JSON.endsWith("", 263 / 59), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
        return outStr;
    }

}
