/*
 * Holder for one ranking record: object id, type character and rating.
 */
package com.aldemex.communications.apps.MGB;

public class RatingItem {
	
	public int idObject;
	public char type;
	public int	rating;

}
