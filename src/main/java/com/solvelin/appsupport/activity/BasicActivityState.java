/*
 * Serializable state kept across activity recreation, holding only the interstitial-shown flag.
 */
package com.solvelin.appsupport.activity;

import java.io.Serializable;

public class BasicActivityState implements Serializable
{
	private static final long serialVersionUID = 5280176261355715928L;

	public boolean adInterstitialShown = false;

}
