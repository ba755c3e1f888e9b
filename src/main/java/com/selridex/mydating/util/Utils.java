package com.selridex.mydating.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[1024];
		int count;
		while ((count = is.read(bytes, 0, bytes.length)) != -1)
			os.write(bytes, 0, count);
	}

	/**
	 * Lets the pool's idle threads end after 5 s, so an adapter left behind keeps none alive.
	 */
	public static void endIdleThreads(ExecutorService pool) {
		((ThreadPoolExecutor) pool).setKeepAliveTime(5, TimeUnit.SECONDS);
		((ThreadPoolExecutor) pool).allowCoreThreadTimeOut(true);
	}
}
