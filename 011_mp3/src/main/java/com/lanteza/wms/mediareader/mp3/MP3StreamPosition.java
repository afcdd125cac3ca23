package com.lanteza.wms.mediareader.mp3;

public class MP3StreamPosition
{
}
