/*
 * Waits for the byte-array reply stored under one index in a shared map, holding the
 * CommandChannel lock meanwhile, and returns it as a Callable result.
 */
package cn.com.ralvivan.sdkdefault.mediator.impl;

import java.util.Map;
import java.util.concurrent.Callable;

public final class CardDataWaiter implements Callable {
	private CommandChannel readerLock;
	private int index;
	private Map responses;

	private int waitCount = 0;

	CardDataWaiter(CommandChannel owner,
			CommandChannel lock, Map responseMap, int responseIndex) {
		responses = responseMap;
		index = responseIndex;
		readerLock = lock;
	}

	// Waits briefly for the response at index; fails only if none arrived at all.
	@Override
	public final Object call() throws Exception {
		synchronized (readerLock) {
			// Each pass sleeps 12 ms and counts; the second counted pass breaks, so the wait lasts
			// about 24 ms, and a one-byte reply is still returned.
			while ((responses.get(index) == null)
					|| (((byte[]) responses.get(index)).length < 2)) {
				try {
					Thread.sleep(12);
					++waitCount;
					if (waitCount < 2) {
						continue;
					}
				} catch (InterruptedException err) {
					Log2.log("SENTER.NFC_CARD_LOG", "Interrupted!");
					continue;
				}
				break;
			}
			if (responses.get(index) == null)
				throw new Exception("NFC卡读取失败!");
		}
		return responses.get(index);
	}
}
