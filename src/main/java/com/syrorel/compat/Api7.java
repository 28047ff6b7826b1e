/*
 * Declares no fields or methods; the class body holds only a comment.
 */
package com.syrorel.compat;

public class Api7 {
	
	//API 7
	


}
