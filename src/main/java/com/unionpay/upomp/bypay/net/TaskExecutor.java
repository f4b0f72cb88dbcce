/*
 * Runs Task objects on a shared thread pool and keeps the Context it was built with. Calls to
 * execute() queue work until shutdown() interrupts the running threads and drops the queued ones.
 */
package com.unionpay.upomp.bypay.net;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	private static final int CORE_POOL_SIZE = 3;
	private static final int MAX_POOL_SIZE = 5;// 线程池最大线程数
	private static final int KEEP_ALIVE = 3;// 线程池中超过corePoolSize数目的空闲线程最大存活时间；可以allowCoreThreadTimeOut(true)使得核心线程有效时间
	/**
	 * Tasks wait here in priority order. The queue has no upper bound, so work beyond the three
	 * core threads waits instead of starting extra threads.
	 */
	private BlockingQueue<Runnable> queue = new PriorityBlockingQueue<Runnable>(
			MAX_POOL_SIZE);
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, queue,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	protected Context ctx;
	protected ConnectivityManager manager;

	public TaskExecutor(Context ctx) {
		this.ctx = ctx;
	}

	public void execute(Task<?> task) {
		executor.execute(task);
	}

	public void shutdown() {
		executor.shutdownNow();// 立即关闭，并挑选正在运行的线程中断。。注意，此方法不保证能够停止正在处理的活动执行任务
	}
}
