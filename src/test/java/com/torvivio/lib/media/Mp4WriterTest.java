package com.torvivio.lib.media;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4WriterTest {
	@Test public void placeholder() { assertTrue(true); }
}
