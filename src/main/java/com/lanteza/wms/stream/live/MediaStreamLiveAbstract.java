package com.lanteza.wms.stream.live;

/**
 * A live stream whose receiver is chosen by its subclass (a live repeater's receiver, or none): the
 * subclass sets liveReceiver before init.
 */
public class MediaStreamLiveAbstract extends MediaStreamLive
{
}
