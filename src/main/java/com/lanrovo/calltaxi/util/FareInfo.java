package com.lanrovo.calltaxi.util;

import com.lanrovo.calltaxi.service.NetworkService;

/**
 * 預估車資 (與 CalDestActivity 同算法): 費率取 MTPInfoList 第 mtpIndex 行的欄位 1..6 (起跳金額, 起跳公里, 續跳金額,
 * 續跳公里, 上限倍數, 下限倍數; 欄位 0 為車型), mtpIndex 為 -1 時取登入的 TaxiBasicFee..TaxiFeeBottomFactor。
 */
public class FareInfo {
	public double estimatedFee = 0;
	public double maxFee = 0;
	public double minFee = 0;

	public FareInfo(int mtpIndex, int distanceMeters) {
		double[] factors = {NetworkService.baseFare, NetworkService.basicDistance, NetworkService.unitFee,
				NetworkService.unitDistance, NetworkService.feeTopFactor, NetworkService.feeBottomFactor};
		if (mtpIndex != -1) {
			// Fields are split on backticks; a line with fewer than seven fields throws.
			String[] split = NetworkService.mtpInfoList.get(mtpIndex).split("\\`");
			for (int i = 0; i < factors.length; i++) {
				factors[i] = Double.parseDouble(split[i + 1]);
			}
		}
		double fee = factors[0];
		// Only the distance beyond the starting kilometres is charged in steps.
		double km = (distanceMeters - 1000 * factors[1]) / 1000;
		if (km > factors[3]) {
			// Example: 5000 m, 1 km start and 0.5 km steps give km = 4 and floor(4/0.5)+1 = 9
			// steps. At or below one step nothing is added.
			fee += (Math.floor(km / factors[3]) + 1) * factors[2];
		}
		estimatedFee = Math.round(fee);
		// The bounds scale the already rounded estimate and are not rounded themselves.
		maxFee = estimatedFee * factors[4];
		minFee = estimatedFee * factors[5];
	}
}
