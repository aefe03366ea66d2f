/*
 * Sets four insets and reads them back reordered, 1,2,3,4 as {2,3,4,1}, in one array that the next
 * set overwrites.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DeviceInsetsTest {
	@Test
	public void insetsComeBackBottomLeftRightTopInOneSharedArray() {
		DeviceInsets.setInsets(1, 2, 3, 4);
		int[] first = DeviceInsets.getSafeInsets();
		assertArrayEquals(new int[] {2, 3, 4, 1}, first);

		DeviceInsets.setInsets(5, 6, 7, 8);
		assertSame(first, DeviceInsets.getSafeInsets());
		assertArrayEquals(new int[] {6, 7, 8, 5}, first);
	}
}
