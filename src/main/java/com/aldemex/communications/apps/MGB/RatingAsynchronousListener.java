/*
 * Callback that receives rankings the facade parses from asynchronous RNK replies.
 */
package com.aldemex.communications.apps.MGB;

import java.util.Vector;

public interface RatingAsynchronousListener {
	public void handleRankingCallback(Vector<RatingItem> ranking);
}
