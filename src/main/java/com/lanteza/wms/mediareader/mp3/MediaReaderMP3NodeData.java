/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package com.lanteza.wms.mediareader.mp3;

public class MediaReaderMP3NodeData
{
}
