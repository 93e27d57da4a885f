/*
 * Holds integer codes for four box types, each built once from its four-character name so that box
 * types can be compared as ints.
 */
package com.torvivio.lib.mp4;

import com.torvivio.lib.bytes.ByteUtils;

/**
 * 박스의 레퍼런스 타입을 모아놓는다.
 */
public class BoxTypes {
	
	public static final int mdatType = ByteUtils.stringToInt("mdat");
	public static final int moovType = ByteUtils.stringToInt("moov");
	public static final int stblType = ByteUtils.stringToInt("stbl");
	public static final int sttsType = ByteUtils.stringToInt("stts");

}
