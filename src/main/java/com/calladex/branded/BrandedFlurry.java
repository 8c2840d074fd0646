package com.calladex.branded;

import java.util.HashMap;
import java.util.Map;

public class BrandedFlurry {
	
	// Builds the event parameters for an affiliate game click; the event itself is not sent
	public static void logAffiliateGameClicked(String gameName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Game", gameName);
	}
	
}
