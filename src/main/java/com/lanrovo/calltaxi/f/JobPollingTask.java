/*
 * Background thread that tracks a job's car. Every 30 seconds it sends a CarLocation command and
 * reads one reply while holding the NetworkService class lock, then passes the reply to the host
 * screen's handleResponse. Any failure closes the connection so the next round reconnects, and the
 * third consecutive failure shows a toast and ends the thread. stopPolling clears the flag and
 * interrupts the sleep so the loop ends promptly.
 */
package com.lanrovo.calltaxi.f;

import android.widget.Toast;

import com.lanrovo.calltaxi.activity.CarLocationActivity;
import com.lanrovo.calltaxi.service.NetworkService;

/**
 * 車輛追蹤 (與 MapMode.GetCarLocation 相同): 每 30 秒詢問一次訂單的車輛位置, 回應交給畫面的 handleResponse;
 * 連續三次傳輸失敗即停止並提示。
 */
public class JobPollingTask extends Thread {
	CarLocationActivity host;
	String jobId;
	volatile boolean running = true;

	public JobPollingTask(CarLocationActivity host, String jobId) {
		this.host = host;
		this.jobId = jobId;
	}

	/**
	 * Interrupting wakes the 30 second sleep so the loop can see the cleared flag.
	 */
	public void stopPolling() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		int errorTimes = 0;
		while (running) {
			String send = "%Act=CarLocation^JobID=" + jobId + "$";
			try {
				synchronized (NetworkService.class) {
					NetworkService.send(send);
					NetworkService.logError("Ask", send);
					String read = NetworkService.read(25000);
					NetworkService.logError("Receive", read);
					// Called on this background thread, not the UI thread.
					host.handleResponse(read, "CarLocation", send, false);
				}
				// A successful round resets the consecutive-failure count.
				errorTimes = 0;
			} catch (Exception e) {
				NetworkService.close();
				// The first two failures raise errorTimes from 0 to 2; the third failure sees 2
				// and stops.
				if (errorTimes >= 2) {
					host.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(host, "網路傳輸異常，請關開網路功能一次後再試。", Toast.LENGTH_LONG).show();
						}
					});
					return;
				}
				++errorTimes;
			}
			try {
				// An interrupt ends the sleep early and the loop re-checks running.
				Thread.sleep(30000);
			} catch (InterruptedException e) {
			}
		}
	}
}
