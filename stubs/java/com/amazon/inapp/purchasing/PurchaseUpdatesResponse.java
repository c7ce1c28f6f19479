// Stand-in for Amazon's In-App Purchasing client (v1, com.amazon.inapp.purchasing): the answer to a purchase
// updates request, the receipts of what the user holds and the skus taken back. The stand-in answers all of
// them at once, so there is no further page to ask for.
package com.amazon.inapp.purchasing;

import java.util.Set;

public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus
	{
		SUCCESSFUL,
		FAILED
	}

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus)
	{
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus()
	{
		return status;
	}

	public Set<Receipt> getReceipts()
	{
		return receipts;
	}

	public Set<String> getRevokedSkus()
	{
		return revokedSkus;
	}
}
