package com.jalbedor.sdk;

/**
 * Callbacks for pop-up ad events.
 */
public interface PopADListener {
	public void popADClosed();

	public void popADClicked();
	
	public void noAdFound();
	
	public void adpageClosed();
	
	public void networkNotAvailable();

	public void qtClicked(String channelId);

	public void popADImpression();
}
