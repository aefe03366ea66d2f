package com.helpshift;

import java.util.Comparator;
import java.util.HashMap;

class ScoreComparator implements Comparator<Object>{
	
	HashMap<String, Double> scores;
	
	public int compare(Object obj1, Object obj2){
		return compareByScore((String)obj1, (String)obj2);
	}
	
	public ScoreComparator(HashMap<String, Double> s){
		scores = s;
	}
	
	/**
	 * Higher scores sort first; both keys must be present in scores, and equal scores give 0.
	 */
	public int compareByScore(String o1, String o2){
		Double score_o1 = this.scores.get(o1);
		Double score_o2 = this.scores.get(o2);
		return Double.compare(score_o2.doubleValue(), score_o1.doubleValue()); 
	}
	
}
